/*
 * Tests a two-stage newsvendor in which an order is bought at stage 0 and sold against a truncated
 * normal "demand" at stage 1. The problem and process are rebuilt for each test. The tests solve
 * with several solvers, with a discount factor, and with Bayesian and perturbed forward passes,
 * whose iterate calls return JSON statistics. They check that runs on one and two threads give the
 * same result and that the iterate call works after exit. Further tests build unbounded,
 * infeasible, partly infeasible and mismatched variants and expect IllegalStateException,
 * including when the failure happens inside a worker thread.
 */
package test.com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.model.DecisionVariable;
import com.lanvorio.quasar.model.RandomVariable;
import com.lanvorio.quasar.optimizer.DynamicOptimizer;
import com.lanvorio.quasar.optimizer.DynamicOptimizerBuilder;
import com.lanvorio.quasar.optimizer.DynamicProgram;
import com.lanvorio.quasar.optimizer.FORWARDPASS;
import com.lanvorio.quasar.optimizer.LINEARSOLVER;
import com.lanvorio.quasar.optimizer.Solution;
import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateNormal;
import com.lanvorio.quasar.stochastic.lattice.Lattice;
import com.lanvorio.quasar.stochastic.lattice.LatticeBuilder;
import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.stochastic.process.univariate.UnivariateIndependent;

import java.util.Arrays;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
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
		// The string "demand" makes the sale limit random; it is resolved against the process
		// variable of the same name.
		_problem.addConstraint(_sell.leq().add("demand"));
	}
	
	@Before
	public void createProcess() {
		_process = UnivariateIndependent.createStationary("demand",UnivariateNormal.create(20., 5)).truncate();
	}
	
	@Test
	public void testModel() {
		Assert.assertTrue(_problem.toString().contains("demand"));
		// the random demand is replaced by its value in the process' states
		Assert.assertFalse(_problem.toString(_process).contains("demand"));
	}
	
	@Test
	public void testCLP() {
		
		DynamicOptimizer optimizer = DynamicOptimizerBuilder.create(_problem, _process, 50).linearSolver(LINEARSOLVER.CLP).build();
	
		optimizer.solve();
	
		// The expected reward at the best order is 20 - 5*0.112 - 0.2*24.2 ≈ 14.6, where 0.112 is
		// the standard normal loss at z ≈ 0.84. Simulating 100 paths of the policy must land
		// within 1.5 of that value.
		Assert.assertEquals(14.64, optimizer.getPolicy().simulate(100).getTotalReward().getMean(), 1.5);
		
		Assert.assertEquals(optimizer.getExpectedReward(), 14.64, 1.);
		
		// the optimal order is the 0.8-quantile of the demand, where a unit more is worth its cost
		Solution first = optimizer.getPolicy().getFirstStageSolution();
		// The 0.8-quantile is 1 - 0.2/1 of the demand distribution, 20 + 0.84*5 ≈ 24.2.
		Assert.assertEquals(24.2, first.getDecision("buy"), 1.5);
		// The test expects the shadow price of buy near its unit cost of 0.2.
		Assert.assertEquals(0.2, first.getShadowPrice("buy"), 0.1);
	}

	@Test
	public void testSulum()  {
		
		// The upper bound of 1000 lies far above any useful order, so it leaves the optimum of
		// 14.64 unchanged.
		_buy.setBounds(0., 1000);
		
		// GLOP as well: it reports unbounded problems as infeasible, so the order is bounded here
		for (LINEARSOLVER solver : new LINEARSOLVER[] { LINEARSOLVER.SULUM, LINEARSOLVER.GLOP }) {
			DynamicOptimizer optimizer = DynamicOptimizerBuilder.create(_problem, _process, 50).linearSolver(solver).build();
	
			optimizer.solve();

			Assert.assertEquals(optimizer.getExpectedReward(), 14.64, 1.);
		}
	}

	@Test
	public void testDynamicProgram() {
		
		// with discount 0.5 the optimal order is the 0.6-quantile: -0.2*21.27 + 0.5*E[min(21.27, demand)]
		DynamicProgram program = DynamicProgram.createByDecomposition(_problem, LINEARSOLVER.CLP, null).discountFactor(0.5);
		
		DynamicOptimizer optimizer = DynamicOptimizerBuilder.createFromDynamicProgram(program, 
				LatticeBuilder.createLatticeFromSimulation(_process, 2, 20).build()).numberOfThreads(1).build();
	
		optimizer.solve();

		// At the 0.6-quantile 20 + 0.25*5 ≈ 21.27: E[min] ≈ 20 - 5*0.285 = 18.58, so 0.5*18.58 -
		// 0.2*21.27 ≈ 5.03.
		Assert.assertEquals(5.03, optimizer.getExpectedReward(), 0.5);
	}

	@Test
	public void testBayesian() {
		
		// the forward pass reports the discounted expected reward of its policy
		DynamicOptimizer optimizer = DynamicOptimizerBuilder.create(_problem, _process, 10).samplingStrategy(FORWARDPASS.BAYESIAN)
				.discountFactor(0.5).numberOfThreads(2).minIterations(100).windowSize(5).build();
	
		// iterate returns its statistics as a JSON string; expReward and simReward are read from
		// it as doubles.
		JSONObject json = (JSONObject) JSONValue.parse(optimizer.iterate(20));

		Assert.assertEquals(5.03, (Double) json.get("expReward"), 0.5);
		Assert.assertEquals((Double) json.get("expReward"), (Double) json.get("simReward"), 0.2);
	}

	/** Bayesian passes on two threads, run after run, solve as often as on one and reach the optimum of a 4-stage storage. */
	@Test(timeout = 300000)
	public void testBayesianThreads() {

		DecisionProblem problem = new DecisionProblem("Storage");
		DecisionVariable level = null;
		for (int t = 0; t < 4; t++) {
			DecisionVariable buy = problem.addVariable(t, "buy").obj(new RandomVariable("price").mul(-1.)).ub(1.);
			DecisionVariable sell = problem.addVariable(t, "sell").obj("price").ub(1.);
			DecisionVariable next = problem.addVariable(t, "level").ub(1.);
			// The level balance is level_t = level_{t-1} + buy - sell, and stage 0 starts from 0.
			// Buy is paid and sell earned at the random price, each capped at 1.
			problem.addConstraint((level == null ? next.eq() : next.eq().add(level)).add(buy).add(-1., sell));
			level = next;
		}
		Lattice lattice = LatticeBuilder.createLatticeFromSimulation(UnivariateIndependent.createStationary("price",
				UnivariateNormal.create(5., 2.)), 4, 3).numberOfThreads(1).setSeed(3).build();

		DynamicOptimizer reference = DynamicOptimizerBuilder.createFromLattice(problem, lattice).discountFactor(0.8).numberOfThreads(1).build();
		reference.solve();
		// The single-thread Bayesian run gives the number of solves that every two-thread run must
		// repeat exactly.
		JSONObject one = (JSONObject) JSONValue.parse(DynamicOptimizerBuilder.createFromLattice(problem, lattice)
				.samplingStrategy(FORWARDPASS.BAYESIAN).discountFactor(0.8).numberOfThreads(1).build().iterate(30));
		for (int run = 0; run < 50; run++) {
			DynamicOptimizer optimizer = DynamicOptimizerBuilder.createFromLattice(problem, lattice).samplingStrategy(FORWARDPASS.BAYESIAN)
					.discountFactor(0.8).numberOfThreads(2).build();
			JSONObject json = (JSONObject) JSONValue.parse(optimizer.iterate(30));
			Assert.assertEquals("run " + run, one.get("numSolves"), json.get("numSolves"));
			// Each of the 50 runs must also reach the reference optimum from the default sampling
			// to within 1e-6.
			Assert.assertEquals("run " + run, reference.getExpectedReward(), (Double) json.get("expReward"), 1e-6);
		}
	}

	@Test
	public void testIterateAfterExit() {
		
		DynamicOptimizer optimizer = DynamicOptimizerBuilder.create(_problem, _process, 10).numberOfThreads(1).build();
	
		optimizer.exit();
		// exit is called before solve, so solve runs a single iteration and returns.
		optimizer.solve(); // stops after its first iteration
		
		JSONObject json = (JSONObject) JSONValue.parse(optimizer.iterate(1));

		// The iteration count is 2 because solve ran one iteration and iterate(1) added one more.
		Assert.assertEquals(2L, json.get("iter"));
		Assert.assertEquals(optimizer.getExpectedReward(), (Double) json.get("expReward"), 1e-9);
		Assert.assertTrue(json.keySet().containsAll(Arrays.asList("numHyperplanes", "numSolves", "simReward", "stdError", "sampleSize", "convergence")));
	}

	@Test
	public void testNestedCVaRMinimisation() {

		DecisionProblem problem = new DecisionProblem("NewsvendorCost");
		DecisionVariable buy  = problem.addVariable(0,"buy").obj(0.2);
		DecisionVariable sell = problem.addVariable(1,"sell").obj(-1.);

		problem.addConstraint(sell.leq().add(buy));
		problem.addConstraint(sell.leq().add("demand"));
		problem.minimize();

		// the perturbed forward pass samples the worst outcomes that the CVaR weighs
		DynamicOptimizer optimizer = DynamicOptimizerBuilder.create(problem, _process, 10).nestedCVaR(0.5, 1., 100)
				.perturbation(0.5).windowSize(40).numberOfThreads(2).build();
	
		// With minimize, costs are positive and the revenue negative, so the CVaR here weighs the
		// costliest outcomes.
		JSONObject json = (JSONObject) JSONValue.parse(optimizer.iterate(60));

		Assert.assertEquals((Double) json.get("expReward"), (Double) json.get("simReward"), 1.4);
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
		// buy has no upper bound and no constraint limits it from above, so its positive reward
		// grows without limit.
		DecisionVariable buy  = problem.addVariable(0,"buy").obj(+0.2);  // buying is rewarded, so the problem is unbounded
		DecisionVariable sell = problem.addVariable(1,"sell").obj(1.);

		problem.addConstraint(sell.leq().add(buy));
		problem.addConstraint(sell.leq().add("demand"));

		DynamicOptimizer optimizer = DynamicOptimizerBuilder.create(problem, _process, 5).build();

		optimizer.solve();
	}

	@Test(expected = IllegalStateException.class)
	public void testUnboundedBelow() {

		DecisionProblem problem = new DecisionProblem("Newsvendor");
		// Shorting one unit earns 1.2 at stage 0 and costs 1 when sell follows it below zero, a
		// net gain of 0.2 per unit with no limit.
		DecisionVariable buy  = problem.addVariable(0,"buy").obj(-1.2).makeFree();  // selling short pays more than the sale costs
		DecisionVariable sell = problem.addVariable(1,"sell").obj(1.).makeFree();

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

	/** Sales of at least demand-20 cannot be met from an empty stock: the stage-1 nodes of a high demand fail in a worker. */
	private DynamicOptimizerBuilder partlyInfeasible() {

		DecisionProblem problem = new DecisionProblem("Newsvendor");
		DecisionVariable buy  = problem.addVariable(0,"buy").obj(-0.2);
		DecisionVariable sell = problem.addVariable(1,"sell").obj(1.);

		problem.addConstraint(sell.leq().add(buy));
		// Sales must reach at least demand - 20 but cannot exceed buy, so any node with a demand
		// above 20 needs a positive order.
		problem.addConstraint(sell.geq().add("demand").add(-20.));

		// Two threads make the node solves run in workers, whose failure solve must report.
		return DynamicOptimizerBuilder.create(problem, _process, 10).numberOfThreads(2);
	}

	/** The forward pass meets only a low demand; the backward pass then fails at a high one, which solve reports. */
	@Test(timeout = 20000, expected = IllegalStateException.class)
	public void testWorkerFailsInBackwardPass() {

		// Forward demand near 5 needs only sell ≥ -15, which an order of 0 meets. The backward
		// pass then reaches lattice nodes above 20 that this order cannot serve.
		partlyInfeasible().forwardSampling(UnivariateIndependent.createStationary("demand", UnivariateNormal.create(5., 1.))).build().solve();
	}

	/** The Bayesian sampling pass solves every node, so it fails at a high demand, which solve reports. */
	@Test(timeout = 20000, expected = IllegalStateException.class)
	public void testWorkerFailsInBayesianPass() {

		partlyInfeasible().samplingStrategy(FORWARDPASS.BAYESIAN).build().solve();
	}
}
