package test.com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.model.DecisionVariable;
import com.lanvorio.quasar.model.RandomVariable;
import com.lanvorio.quasar.optimizer.DynamicOptimizer;
import com.lanvorio.quasar.optimizer.DynamicOptimizerBuilder;
import com.lanvorio.quasar.optimizer.LINEARSOLVER;
import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateNormal;
import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.stochastic.process.univariate.UnivariateIndependent;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class NewsvendorTest {
	
	DecisionProblem _problem;
	DecisionVariable _buy;

	MarkovProcess _process;
	
	@Before
	public void createProblem() {
		_problem = new DecisionProblem("Newsvendor");
		_buy  = _problem.addVariable(0,"buy").obj(-0.2);
		DecisionVariable _sell = _problem.addVariable(1,"sell").obj(1.);
	
		_problem.addConstraint(_sell.leq().add(_buy));
		_problem.addConstraint(_sell.leq().add("demand"));
	}
	
	@Before
	public void createProcess() {
		_process = UnivariateIndependent.createStationary("demand",UnivariateNormal.create(20., 5)).truncate();
	}
	
	@Test
	public void testModel() {
		System.out.println(_problem);
		
		System.out.println(_problem.toString(_process));
		
	}
	
	@Test
	public void testCLP() {
		
		DynamicOptimizer optimizer = DynamicOptimizerBuilder.create(_problem, _process, 50).linearSolver(LINEARSOLVER.CLP).build();
	
		optimizer.solve();
	
		optimizer.getPolicy().simulate(10);
		
		Assert.assertEquals(optimizer.getExpectedReward(), 14.64, 1.);
		
		System.out.println(optimizer.getPolicy().getFirstStageSolution());		
	}

	@Test
	public void testSulum()  {
		
		_buy.setBounds(0., 1000);
		
		DynamicOptimizer optimizer = DynamicOptimizerBuilder.create(_problem, _process, 50).linearSolver(LINEARSOLVER.SULUM).build();
	
		optimizer.solve();

		Assert.assertEquals(optimizer.getExpectedReward(), 14.64, 1.);
		
		optimizer.getPolicy().getFirstStageSolution();	
		
	}

	@Test(expected = IllegalStateException.class)
	public void testIllegalStateVariable() {

		DynamicOptimizer optimizer = DynamicOptimizerBuilder.create(_problem, _process, 5).build();

		UnivariateIndependent process = UnivariateIndependent.createStationary("demands",UnivariateNormal.create(20., 5)).truncate();

		optimizer.getPolicy().numberOfThreads(1).markovProcess(process).simulate(1);
	}

	@Test(expected = IllegalStateException.class)
	public void testUnbounded() {

	    DecisionProblem problem = new DecisionProblem("Newsvendor");
		DecisionVariable buy  = problem.addVariable(0,"buy").obj(+0.2);  // buying is rewarded, so the problem is unbounded
		DecisionVariable sell = problem.addVariable(1,"sell").obj(1.);

		problem.addConstraint(sell.leq().add(buy));
		problem.addConstraint(sell.leq().add("demand"));

		DynamicOptimizer optimizer = DynamicOptimizerBuilder.create(problem, _process, 5).build();

		optimizer.solve();
	}

	@Test(expected = IllegalStateException.class)
	public void testInfeasible() {

		DecisionProblem problem = new DecisionProblem("Newsvendor");
		DecisionVariable buy  = problem.addVariable(0,"buy").obj(-0.2);
		DecisionVariable sell = problem.addVariable(1,"sell").obj(1.);

		problem.addConstraint(sell.leq().add(buy));
		problem.addConstraint(sell.leq().add(new RandomVariable("demand").mul(-1.))); // negated demand makes the problem infeasible

		DynamicOptimizer optimizer = DynamicOptimizerBuilder.create(problem, _process, 5).build();

		optimizer.solve();
	}
}
