/*
 * Models a storage fed by wind and grid that serves a fixed, sine-shaped demand and trades at
 * random prices over _numStages stages. createProblem builds a combined wind and price process and
 * one objective expression, and adds each stage's flow, level and limit constraints to it. Because
 * createProblem reads _numStages, the tests set that field and call createProblem again before
 * building an optimizer. testCLP checks that oversized problems are refused when the optimizer is
 * built. testSulum compares the dynamic policy, a synthetic-value-function policy and a static
 * optimizer on a 6-stage instance.
 */
package test.com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.model.DecisionVariable;
import com.lanvorio.quasar.model.Expression;
import com.lanvorio.quasar.model.RandomVariable;
import com.lanvorio.quasar.optimizer.DynamicOptimizer;
import com.lanvorio.quasar.optimizer.DynamicOptimizerBuilder;
import com.lanvorio.quasar.optimizer.LINEARSOLVER;
import com.lanvorio.quasar.optimizer.StaticOptimizer;
import com.lanvorio.quasar.optimizer.StaticOptimizerBuilder;
import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateDistribution;
import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateNormal;
import com.lanvorio.quasar.stochastic.process.CombinedProcess;
import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.stochastic.process.TimeSeriesSample;
import com.lanvorio.quasar.stochastic.process.univariate.ARModel;
import com.lanvorio.quasar.stochastic.process.univariate.UnivariateIndependent;

import org.junit.Before;
import org.junit.Assert;
import org.junit.Test;

public class EnergyStorageTest {

	int _numStages = 30;
	
	MarkovProcess _process;
	DecisionProblem _problem;
	
	@Before
	public void createProblem() {
	
		int T = _numStages;

		ARModel wind = ARModel.create("wind", 0., 1., 1.).initialState(4.).truncate(1.,7.);
		
		// There is one price distribution per stage, so the non-stationary price process has
		// exactly T entries and matches the stage count.
		UnivariateDistribution[] prices = new UnivariateDistribution[T];
		for (int i = 0; i < prices.length; ++i){
			prices[i]  = UnivariateNormal.createTruncated(30. - Math.sin(5*Math.PI*i/2./T), 25., 30., 70.);
		}

		UnivariateIndependent pr = UnivariateIndependent.createNonStationary("price", prices);

		// Combining both processes gives each node a "wind" and a "price" value, the two names the
		// constraints and the reward refer to.
		_process = new CombinedProcess(wind, pr);
		
		DecisionProblem problem = new DecisionProblem("EnergyStorage");
		
		Expression objective = new Expression();
		
		DecisionVariable R_0 = null;
		for (int t = 0; t < T; ++t){
			
			DecisionVariable xwr = problem.addVariable(t, "xWR");
			DecisionVariable xwd = problem.addVariable(t, "xWD");
			DecisionVariable xgd = problem.addVariable(t, "xGD");
			DecisionVariable xgr = problem.addVariable(t, "xGR");
			DecisionVariable xrg = problem.addVariable(t, "xRG");
			DecisionVariable xrd = problem.addVariable(t, "xRD");
			
			DecisionVariable R = problem.addVariable(t, "R");
			DecisionVariable D = problem.addVariable(t, "D");
			
			//demands
			double demand = Math.floor(Math.max(0., 3 - 4.*Math.sin(2*Math.PI*t/T)));

			// The fixed demand is floor(max(0, 3 - 4 sin(2πt/T))). For T = 6: t = 0 gives 3, t = 1
			// gives floor(max(0, -0.46)) = 0, and t = 4 gives floor(6.46) = 6.
			problem.addConstraint(D.eq().add(demand));

			// Demand must be met exactly from the three delivering flows xWD, xRD and xGD.
			problem.addConstraint(xwd.__add__(xrd).add(xgd).eq().add(demand));
			
			//state transitions
			if (t == 0)
				problem.addConstraint(R.eq().add(25.).add(1., xgr).add(1., xwr).add(-1., xrg).add(-1., xrd));
			else
				problem.addConstraint(R.eq().add(1,R_0).add(1., xgr).add(1., xwr).add(-1., xrg).add(-1., xrd));
			
			// R_0 carries this stage's level into the next stage's transition; stage 0 starts from
			// a level of 25 instead.
			R_0 = R;
			
			//production limits
			problem.addConstraint(xwr.add(1, xgr).leq().add(30.).add(-1.,R));
			// Flows out of storage cannot exceed the level R, and the previous line keeps inflows
			// within the room left below 30.
			problem.addConstraint(xrd.add(1, xrg).leq().add(R));

			//technological restrictions
			problem.addConstraint(xwr.add(1, xgr).leq().add(5.));
			problem.addConstraint(xrd.add(1, xrg).leq().add(5.));

			// Only the flows xWR and xWD draw on the random wind value of the stage.
			problem.addConstraint(xwr.add(1, xwd).leq().add("wind"));	
			
			//reward
			Expression reward = objective;
			
			RandomVariable price     = new RandomVariable("price");
			RandomVariable neg_price = new RandomVariable("price").mul(-1.);
			
			// reward is the same Expression object as objective, so each stage adds its terms to
			// the single objective maximised after the loop. Price is earned on D and xRG and paid
			// on xGR and xGD.
			reward.add(price, D).add(neg_price, xgr).add(price, xrg).add(neg_price, xgd);

			double c = 0.001;
			// A cost of 0.001 on R and on every flow.
			reward.add(-c,R).add(-c,xwr).add(-c,xwd).add(-c,xgd).add(-c,xgr).add(-c,xrg).add(-c,xrd);

		}
		
		problem.maximize(objective);
		
		_problem = problem;
	}
	
	@Test
	public void testCLP() {
					
		// the trial limits refuse 30 stages, and 60 nodes a stage
		for (int[] size : new int[][] { { 30, 2 }, { 2, 60 } }) {
			// createProblem is rerun so the problem and process have the requested stage count
			// before the builder sees them.
			_numStages = size[0];
			createProblem();
			try {
				DynamicOptimizerBuilder.create(_problem,_process, size[1]).build();
				Assert.fail();
			} catch (IllegalStateException e) {
				// Both sizes must fail with the same message about 24 stages. One case has 30
				// stages, and the other has only 2 stages but 60 nodes.
				Assert.assertTrue(e.getMessage().contains("limited to problems with 24 stages"));
			}
		}
	}

	@Test
	public void testSulum() {
		
		// within the trial limit
		_numStages = 6;
		createProblem();
					
		DynamicOptimizer optimizer = DynamicOptimizerBuilder.create(_problem,_process, 5).linearSolver(LINEARSOLVER.SULUM).numberOfThreads(2).build();
	
		optimizer.solve();

		// A sample of 100 paths over _numStages stages is shared by the synthetic policy and the
		// static optimizer, so both are judged on the same paths.
		TimeSeriesSample agg = TimeSeriesSample.createSampleFromSimulation(_process, _numStages, 100);

		double plain = optimizer.getPolicy().simulate(1000).getTotalReward().getMean();

		double synthetic = optimizer.getPolicy().syntheticValueFunction(100).markovProcess(agg).simulate(100).getTotalReward().getMean();

		StaticOptimizer sp = StaticOptimizerBuilder.create(_problem, agg).build();

		double stat = sp.getPolicy().simulate(100).getTotalReward().getMean();
		// Both comparisons allow a relative gap of 2 %: the expected reward against the plain
		// policy's 1000-path mean, and the static policy against the synthetic one.
		Assert.assertEquals(optimizer.getExpectedReward(), plain, 0.02 * plain);
		Assert.assertEquals(stat, synthetic, 0.02 * stat);
	}
}
