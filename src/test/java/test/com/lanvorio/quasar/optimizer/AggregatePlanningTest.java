/*
 * Builds a four-stage production and sales problem in which capacity bought once at stage 0 caps
 * production in every stage. Sales from stage 1 on are limited by the previous stock and by a
 * random "demand", and demand follows a log-transformed autoregressive process. The two @Before
 * methods rebuild the problem and the process for each test. The tests solve this pair with the
 * CLP, GLOP and SULUM solvers, compare shared and separate subproblems on one lattice, and
 * simulate policy variants on the process itself. They also check that a process with the wrong
 * variable name is rejected.
 */
package test.com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.model.DecisionVariable;
import com.lanvorio.quasar.optimizer.DynamicOptimizer;
import com.lanvorio.quasar.optimizer.DynamicOptimizerBuilder;
import com.lanvorio.quasar.optimizer.DynamicPolicy;
import com.lanvorio.quasar.optimizer.LINEARSOLVER;
import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateNormal;
import com.lanvorio.quasar.stochastic.lattice.Lattice;
import com.lanvorio.quasar.stochastic.lattice.LatticeBuilder;
import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.stochastic.process.univariate.ARModel;
import com.lanvorio.quasar.stochastic.process.univariate.UnivariateIndependent;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class AggregatePlanningTest {

	DecisionProblem _problem;
	MarkovProcess _process;
	
	
	@Before
	public void createProblem() {
		
		_problem = new DecisionProblem("AggregatePlanning");
		
		// Capacity is decided once at stage 0 at a cost of 1 per unit and bounds produce in all
		// four stages, which ties every stage to this first decision.
		DecisionVariable supply = _problem.addVariable(0,"capacity").obj(-1.);
		DecisionVariable inventory0 = null;
		for (int s = 0; s < 4; ++s){
			// inventory0 still holds the previous stage's stock here; at s == 0 it is null, which
			// is why the sale and its two limits are only built for s > 0.
			DecisionVariable inventory = _problem.addVariable(s,"inventory").obj(-0.2);
			
			DecisionVariable produce = _problem.addVariable(s,"produce").obj(-2.);
			_problem.addConstraint(produce.leq().add(supply)); // produce <= supply
			if (s > 0) {
				DecisionVariable sell = _problem.addVariable(s,"sell").obj(5);
				_problem.addConstraint(sell.leq().add(inventory0)); //sell <= inventory0
				_problem.addConstraint(sell.leq().add("demand"));   //sell <= demand

				// Stock balance inventory = inventory0 + produce - sell. A unit produced at stage
				// s and sold at s+1 earns 5 - 2 - 0.2 = 2.8 before its share of capacity cost.
				_problem.addConstraint(inventory.eq().add(inventory0).add(produce).add(-1., sell));
			}
			else _problem.addConstraint(inventory.eq().add(produce));
			
			inventory0 = inventory;
		}
	}

	@Before
	public void createProcess() {

		// The process must carry the name "demand" that the sale constraints refer to;
		// testIllegalStateVariable shows what happens when the names differ.
		_process = ARModel.create("demand", 0.3, 0.2, 0.8).initialState(5.).logtransform();

	}

	@Test
	public void testCLP() {
					
		DynamicOptimizer optimizer = DynamicOptimizerBuilder.create(_problem, _process, 50).linearSolver(LINEARSOLVER.CLP).numberOfThreads(1).build();
	
		optimizer.solve();
		
		// each run samples a new lattice, whose optimum lies within about 0.8 of 32.4
		Assert.assertEquals(optimizer.getExpectedReward(), 32.4, 1.);
	}


	@Test(expected = IllegalStateException.class)
	public void testGLOP() {

		// GLOP reports the unbounded first iterations as infeasible
		DynamicOptimizer optimizer = DynamicOptimizerBuilder.create(_problem, _process, 5).linearSolver(LINEARSOLVER.GLOP).numberOfThreads(1).build();

		optimizer.solve();
	}
	
	@Test
	public void testSulum() {
					
		DynamicOptimizer optimizer = DynamicOptimizerBuilder.create(_problem, _process, 50).linearSolver(LINEARSOLVER.SULUM).numberOfThreads(1).build();
	
		optimizer.solve();
		
		Assert.assertEquals(optimizer.getExpectedReward(), 32.4, 1.);
	}

	@Test
	public void testIdenticalSubProblems() {

		// One lattice feeds both optimizers, so any gap in reward can only come from the
		// identicalSubProblems setting, which must keep it below 0.1 after 30 iterations.
		Lattice lattice = LatticeBuilder.createLatticeFromSimulation(_process, 4, 5).build();
		DynamicOptimizer separate = DynamicOptimizerBuilder.createFromLattice(_problem, lattice).numberOfThreads(2).build();
		DynamicOptimizer shared = DynamicOptimizerBuilder.createFromLattice(_problem, lattice).identicalSubProblems(true).numberOfThreads(2).build();

		separate.iterate(30);
		shared.iterate(30);

		Assert.assertEquals(separate.getExpectedReward(), shared.getExpectedReward(), 0.1);
	}

	@Test
	public void testPolicyModes() {

		DynamicOptimizer optimizer = DynamicOptimizerBuilder.create(_problem, _process, 20).numberOfThreads(2).build();
		optimizer.iterate(30);

		// the process' own states lie off the lattice
		for (DynamicPolicy policy : new DynamicPolicy[] { optimizer.getPolicy(), optimizer.getPolicy().nearestProblemRounding(),
				optimizer.getPolicy().syntheticValueFunction(100) }) {
			// Each policy variant is simulated on 200 paths of the process and must stay within
			// 2.5 of the lattice's expected reward. Each must also invest a positive capacity at
			// the first stage.
			Assert.assertEquals(optimizer.getExpectedReward(), policy.markovProcess(_process).simulate(200).getTotalReward().getMean(), 2.5);
			Assert.assertTrue(policy.getFirstStageSolution().getDecision("capacity") > 0);
		}
	}

	@Test(expected = IllegalStateException.class)
	public void testIllegalStateVariable() {

		DynamicOptimizer optimizer = DynamicOptimizerBuilder.create(_problem, _process, 5).build();

		// This process is named "demands", not "demand", so the policy cannot match it to the
		// problem's random variable and simulate throws IllegalStateException.
		UnivariateIndependent process = UnivariateIndependent.createStationary("demands",UnivariateNormal.create(20., 5)).truncate();

		optimizer.getPolicy().numberOfThreads(1).markovProcess(process).simulate(1);
	}
	
}
