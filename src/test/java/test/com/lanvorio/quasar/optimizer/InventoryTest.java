/*
 * Builds a four-stage, single-resource inventory problem: buy, hold and sell against a GBM demand
 * named "demand0". The problem is solved by a static optimizer (expected value, policy simulation,
 * clairvoyant) and by a dynamic optimizer on a scenario-reduced lattice with discount 0.95. The
 * assertions require that perfect foresight beats the expected-value policy. They also require
 * that the lattice policy, simulated on the process itself, earns within 10 % of its expected
 * reward.
 */
package test.com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.model.Constraint;
import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.model.DecisionVariable;
import com.lanvorio.quasar.model.ExpectedValue;
import com.lanvorio.quasar.model.Expression;
import com.lanvorio.quasar.model.RandomVariable;
import com.lanvorio.quasar.optimizer.DynamicOptimizer;
import com.lanvorio.quasar.optimizer.DynamicOptimizerBuilder;
import com.lanvorio.quasar.optimizer.Simulation;
import com.lanvorio.quasar.optimizer.StaticOptimizer;
import com.lanvorio.quasar.optimizer.StaticOptimizerBuilder;
import com.lanvorio.quasar.stochastic.lattice.LatticeBuilder;
import com.lanvorio.quasar.stochastic.lattice.SCENRED;
import com.lanvorio.quasar.stochastic.process.multivariate.MultivariateGBM;

import org.junit.Assert;
import org.junit.Test;

public class InventoryTest {

	@Test
	public void test() {

		int tMax = 4;

		double[][] rho = new double[1][1];
		String[] rvNames = new String[1];
		double[] volatilities = new double[1];
		double[] drifts = new double[1];
		double[] initials = new double[1];
		// These loops run for index 0 only, giving one resource whose demand variable is named
		// "demand0" with initial value 25.
		for (int l = 0; l <= 0; ++l) {
			volatilities[l] = .2;
			drifts[l] = 0;
			initials[l] = 25;
			rvNames[l] = "demand" + l;
			rho[l][l] = 1;
		}

		MultivariateGBM markovProcess = MultivariateGBM.create(rvNames, initials, drifts, volatilities, rho);

		DecisionProblem model = new DecisionProblem("inventory" + tMax + "_1");

		DecisionVariable[][] buy = new DecisionVariable[tMax][1];
		DecisionVariable[][] sell = new DecisionVariable[tMax][1];
		DecisionVariable[][] inventory = new DecisionVariable[tMax][1];

		for (int t = 0; t < tMax; ++t) {
			for (int res = 0; res <= 0; ++res) {
				// The variables are unnamed, so they are known only through these arrays.
				buy[t][res] = model.addVariable(t);
				sell[t][res] = model.addVariable(t);
				inventory[t][res] = model.addVariable(t);
			}
		}

		Constraint[][] inventoryEquations = new Constraint[tMax][1];

		RandomVariable[][] demand = new RandomVariable[tMax][1];
		Expression reward = new Expression();

		for (int t = 0; t < tMax; ++t) {
			for (int res = 0; res <= 0; ++res) {
				// A unit bought at t, held one stage and sold at t+1 earns 5 - 3 - 0.5 = 1.5.
				reward.add(-3., buy[t][res]).add(5., sell[t][res]).add(-.5, inventory[t][res]);

				// The name "demand0" must match the process's variable built above.
				demand[t][res] = new ExpectedValue("demand" + res, 4);

				if (t > 0) {
					inventoryEquations[t][res] = model
							.addConstraint(inventory[t][res].mul(1.).eq().add(1., inventory[t - 1][res])
									.add(1., buy[t][res]).add(-1., sell[t][res]));
				} else {
					// At t = 0 the stock starts from 0, so inventory is just buy minus sell.
					inventoryEquations[t][res] = model.addConstraint(inventory[t][res].mul(1.).eq()
							.add(0.0).add(buy[t][res].mul(1.)).add(sell[t][res].mul(-1.0)));
				}

				model.addConstraint(sell[t][res].mul(1.).leq().add(demand[t][res]));

				if (t > 0) {
					model.addConstraint(sell[t][res].mul(1.).leq().add(inventory[t - 1][res].mul(1)));
				} else {
					// Nothing can be sold at t = 0. Together with the limit above, a unit bought
					// at t is sold at t+1 at the earliest, and a buy at the last stage is never
					// sold.
					model.addConstraint(sell[t][res].mul(1.).leq().add(0.0));
				}

			}
		}

		model.maximize(reward);
		
		StaticOptimizer sp = StaticOptimizerBuilder.create(model, markovProcess).build();

		sp.getExpectedValueSolution();

		Simulation clairvoyant = sp.getClairvoyantSolution(100); 

		Simulation evpSim = sp.getPolicy().simulate(100);
		
		// The CSV text is returned and discarded; only the call itself is exercised.
		evpSim.getDecisionsCSV(model.getName());
				
		DynamicOptimizer dp = DynamicOptimizerBuilder.createFromLattice(model,
				LatticeBuilder.createLatticeFromSimulation(markovProcess, tMax, 10).scenarioReductionMethod(SCENRED.UNCONDITIONAL).build()).discountFactor(0.95).numberOfThreads(2).build();

		dp.solve();
		
		Simulation sim = dp.getPolicy().markovProcess(markovProcess).simulate(100);

		sim.getDecisionsCSV(model.getName());

		// perfect foresight earns at least what the expected-value policy earns
		Assert.assertTrue(clairvoyant.getTotalReward().getMean() > evpSim.getTotalReward().getMean());
		// the lattice policy keeps on the process' own paths what the lattice promises
		Assert.assertEquals(dp.getExpectedReward(), sim.getTotalReward().getMean(), 0.1 * dp.getExpectedReward());

	}

}
