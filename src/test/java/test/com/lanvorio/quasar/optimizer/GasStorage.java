/*
 * Builds a six-stage gas storage problem that trades injection against withdrawal at a random
 * price. The price follows a geometric Brownian motion named "price". The problem is solved once
 * by a dynamic optimizer under a nested CVaR objective, and that policy is simulated in-sample.
 * The same problem then goes through the static optimizer's expected-value, simulated and
 * clairvoyant calls. The assertions bound the risk-adjusted reward and require that the static
 * policy has first-stage decisions.
 */
package test.com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.model.Constraint;
import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.model.DecisionVariable;
import com.lanvorio.quasar.model.Expression;
import com.lanvorio.quasar.model.RandomVariable;
import com.lanvorio.quasar.optimizer.DynamicOptimizer;
import com.lanvorio.quasar.optimizer.DynamicOptimizerBuilder;
import com.lanvorio.quasar.optimizer.DynamicPolicy;
import com.lanvorio.quasar.optimizer.Policy;
import com.lanvorio.quasar.optimizer.Simulation;
import com.lanvorio.quasar.optimizer.StaticOptimizer;
import com.lanvorio.quasar.optimizer.StaticOptimizerBuilder;
import com.lanvorio.quasar.stochastic.process.univariate.UnivariateGBM;

import org.junit.Assert;
import org.junit.Test;

public class GasStorage {

	@Test
	public void test(){
		
		DecisionProblem problem = new DecisionProblem("Gas");
		
		Expression reward = new Expression();
		
		DecisionVariable[] storage = new DecisionVariable[6];
		for (int i = 0; i < storage.length; ++i){
			// Storage is capped at 1, and each of inject and withdraw at 0.3 a stage, so filling
			// from empty takes at least four stages.
			storage[i] = problem.addVariable(i,"storage").ub(1.);
			DecisionVariable inject = problem.addVariable(i, "inject").ub(.3);
			DecisionVariable withdraw = problem.addVariable(i, "withdraw").ub(.3);
		
			// At a price of 28, withdrawing 0.3 earns 0.99*28*0.3 = 8.316, while injecting 0.3
			// costs 1.01*28*0.3 = 8.484. A round trip at an unchanged price therefore loses, and
			// only a rise in price pays.
			reward.add(new RandomVariable("price").mul(.99), withdraw).add(new RandomVariable("price").mul(-1.01), inject);
			
			Constraint con = problem.addConstraint(storage[i].eq().add(1., inject).add(-1., withdraw));
			// storage[i] = storage[i-1] + inject - withdraw; stage 0 has no predecessor, so it
			// starts empty.
			if (i > 0) con.rhs().add(1., storage[i-1]);

		}
		problem.maximize(reward);
		
		System.out.println(problem);

		UnivariateGBM price = UnivariateGBM.create("price", 28, .1, .1);
		
		System.err.println(problem.toString(price));

		DynamicOptimizer dp = DynamicOptimizerBuilder.create(problem, price, 5).nestedCVaR(.05, 1., 10).build();

		dp.solve();
		
		DynamicPolicy dPolicy = dp.getPolicy();
		
		Simulation dSim = dPolicy.markovProcess(price).simulate(1000); //in-sample simulation

		// an empty storage earns 0 on every path; the nested CVaR of the best policy lies between that and its mean
		Assert.assertTrue(dp.getExpectedReward() >= 0);
		// The strict inequality requires the simulated mean to lie above the nested CVaR value,
		// not merely equal to it.
		Assert.assertTrue(dSim.getTotalReward().getMean() > dp.getExpectedReward());
		
		StaticOptimizer sp = StaticOptimizerBuilder.create(problem, price).build();

		// The results of these calls are not checked. Only their completion and, below, the
		// first-stage decisions of the static policy are asserted.
		sp.getExpectedValueSolution();
		
		sp.getPolicy().simulate(100); //in-sample simulation
		
		sp.getClairvoyantSolution(100);
		
		Policy sPolicy = sp.getPolicy();
		
		Assert.assertTrue(sPolicy.getFirstStageSolution().hasDecisions());
		
	}

}
