package test.com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.model.DecisionVariable;
import com.lanvorio.quasar.model.Relation;
import com.lanvorio.quasar.optimizer.LINEARSOLVER;
import com.lanvorio.quasar.optimizer.LPConstraint;
import com.lanvorio.quasar.optimizer.LPSolver;
import com.lanvorio.quasar.optimizer.LPVariable;
import com.lanvorio.quasar.optimizer.Policy;
import com.lanvorio.quasar.optimizer.Simulation;
import com.lanvorio.quasar.optimizer.Solution;
import com.lanvorio.quasar.optimizer.StaticOptimizer;
import com.lanvorio.quasar.optimizer.StaticOptimizerBuilder;
import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateNormal;
import com.lanvorio.quasar.stochastic.process.univariate.UnivariateIndependent;

import java.io.File;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A store over a few stages: buy at 1 (at most maxBuy), sell at 2 up to the demand d, carry the rest.
 * Storing costs 0.1 a unit. The demand d is independent, normal with mean 5 within [4.5, 7]; it starts at 6.
 */
public class StaticOptimizerTest {

	private static final double EPS = 1e-6;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final UnivariateIndependent process = UnivariateIndependent
			.createStationary("d", UnivariateNormal.create(5, 1)).initialState(6).truncate(4.5, 7).generator(new Random(7));

	private static DecisionProblem store(int stages, double maxBuy) {
		DecisionProblem p = new DecisionProblem("store");
		DecisionVariable previous = null;
		for (int t = 0; t < stages; t++) {
			DecisionVariable buy = p.addVariable(t, "buy").ub(maxBuy).obj(-1.0);
			DecisionVariable sell = p.addVariable(t, "sell").obj(2.0);
			DecisionVariable level = p.addVariable(t, "level").ub(10).obj(-0.1);
			p.addConstraint(sell.leq().add("d")).storeSolution("demand");
			// level = previous level + buy - sell
			Relation balance = level.mul(1.0).add(-1.0, buy).add(1.0, sell).eq();
			if (previous != null)
				balance.add(previous);
			p.addConstraint(balance).storeSolution("balance");
			previous = level;
		}
		return p.maximize();
	}

	private StaticOptimizer optimizer(DecisionProblem p, int threads) {
		return StaticOptimizerBuilder.create(p, process).numberOfThreads(threads).build();
	}

	/** Every stage sells its demand, bought in the same stage: the reward of a stage is its demand. */
	private static void assertRewardsAreDemands(Simulation sim) {
		List<List<Double>> rewards = sim.getRewards();
		List<List<Double>> demands = sim.getStateVariables("d");
		double total = 0;
		for (int i = 0; i < rewards.size(); i++)
			for (int t = 0; t < rewards.get(i).size(); t++) {
				Assert.assertEquals(demands.get(i).get(t), rewards.get(i).get(t), EPS);
				Assert.assertEquals(demands.get(i).get(t), sim.getDecisions("sell").get(i).get(t), EPS);
				total += rewards.get(i).get(t);
			}
		Assert.assertEquals(rewards.size(), sim.getTotalReward().size());
		Assert.assertEquals(total / rewards.size(), sim.getTotalReward().getMean(), EPS);
	}

	@Test
	public void expectedValueSolution() {
		Simulation sim = optimizer(store(3, 100), 1).getExpectedValueSolution();
		// demand 6 now, expected 5 later
		Assert.assertEquals(16.0, sim.getTotalReward().getMean(), EPS);
		Assert.assertEquals("[[6.0, 5.0, 5.0]]", sim.getDecisions("buy").toString());
		// with GLOP and from a later state
		sim = StaticOptimizerBuilder.create(store(3, 100), process).linearSolver(LINEARSOLVER.GLOP).build()
				.getExpectedValueSolution(process.getInitialState(), 2);
		Assert.assertEquals("[[6.0]]", sim.getDecisions("sell").toString());
	}

	@Test
	public void clairvoyantSolution() {
		Simulation sim = optimizer(store(3, 100), 2).getClairvoyantSolution(4);
		Assert.assertEquals(4, sim.getSample().size());
		assertRewardsAreDemands(sim);
	}

	@Test
	public void policySimulation() {
		Policy policy = optimizer(store(3, 100), 2).getPolicy();
		assertRewardsAreDemands(policy.simulate(3));
		Simulation sim = policy.numberOfThreads(1).simulate(2, 2);
		Assert.assertEquals(2, sim.getSolutionSeries(1).size());
		assertRewardsAreDemands(sim);

		Solution first = policy.getFirstStageSolution();
		Assert.assertEquals(6.0, first.getDecision("buy"), EPS);
		Assert.assertEquals(6.0, first.getReward(), EPS);
		// one more unit carried to stage 1 saves its purchase there
		Assert.assertEquals(1.0, first.getShadowPrice("level"), EPS);
	}

	@Test
	public void simulationOutputs() throws Exception {
		// buying is capped at 4: stage 0 sells 4, stage 1 sells 4 of the expected 5
		Simulation sim = optimizer(store(2, 4), 1).getPolicy().simulate(2);
		Assert.assertEquals(Set.of("buy", "sell", "level"), Set.of(sim.getAllDecisionNames()));
		Assert.assertEquals(2, sim.getAllDualNames().length);
		Assert.assertArrayEquals(new String[] { "level" }, sim.getAllShadowPriceNames());
		Assert.assertArrayEquals(new String[] { "d" }, sim.getAllStateVariableNames());
		Assert.assertEquals(8.0, sim.getTotalReward().getMean(), EPS);
		Assert.assertEquals(0.0, sim.getTotalReward().getStandardDeviation(), EPS);
		Assert.assertEquals(0.0, sim.getTotalReward().getHalfwidth(0.95), EPS);

		Assert.assertEquals("[[4.0, 4.0], [4.0, 4.0]]", sim.getRewards().toString());
		Assert.assertEquals("[[4.0, 8.0], [4.0, 8.0]]", sim.getRewardsCumulated().toString());
		// the demand doesn't bind (d > 4), and a unit more in store sells at 2; the last stage has no later stage to price
		Assert.assertEquals("[[0.0, 0.0], [0.0, 0.0]]", sim.getDualSolutions("demand").toString());
		Assert.assertEquals("[[2.0, 2.0], [2.0, 2.0]]", sim.getDualSolutions("balance").toString());
		Assert.assertEquals("[[2.0, NaN], [2.0, NaN]]", sim.getShadowPrices("level").toString());
		Assert.assertEquals(6.0, sim.getStateVariables("d").get(1).get(0), EPS);
		Assert.assertEquals(sim.getStateVariables("d"), sim.getProcessSample().getStateVariables("d"));

		Assert.assertEquals("index/stage,0,1\n0,4.0,4.0\n1,4.0,4.0\n", sim.getDecisionsCSV("buy"));
		Assert.assertEquals("index/stage,0,1\n0,4.0,8.0\n1,4.0,8.0\n", sim.getRewardsCumulatedCSV());
		Assert.assertTrue(sim.getRewardsCSV().endsWith("1,4.0,4.0\n"));
		Assert.assertTrue(sim.getStateVariablesCSV("d").startsWith("index/stage,0,1\n0,6.0,"));
		Assert.assertTrue(sim.getDualSolutionsCSV("demand").endsWith("1,0.0,0.0\n"));
		Assert.assertTrue(sim.getShadowPricesCSV("level").endsWith(",NaN\n"));

		String out = dir.getRoot().getPath() + File.separator;
		sim.storeRewardsCSV(out);
		sim.storeRewardsCumulatedCSV(out);
		sim.storeDecisionsCSV(out, "buy");
		Assert.assertEquals(sim.getRewardsCSV(), read(out + "rewards.csv"));
		Assert.assertEquals(sim.getRewardsCumulatedCSV(), read(out + "rewardsCumulated.csv"));
		Assert.assertEquals(sim.getDecisionsCSV("buy"), read(out + "buy.csv"));
		try {
			sim.storeRewardsCSV(out + "missing" + File.separator);
			Assert.fail();
		} catch (UncheckedIOException e) {
		}
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	/** Buying at most 1 can't meet "buy >= d": no stage model solves, and no run waits for a lost model. */
	@Test(timeout = 20000)
	public void errorPaths() {
		DecisionProblem infeasible = store(2, 1);
		DecisionVariable buy = infeasible.getVariables().get(0).get("buy");
		infeasible.addConstraint(buy.geq().add("d"));
		StaticOptimizer opt = optimizer(infeasible, 2);
		try {
			opt.getExpectedValueSolution();
			Assert.fail();
		} catch (IllegalStateException e) {
		}
		// parallel runs fail as the sequential one does
		try {
			opt.getClairvoyantSolution(4);
			Assert.fail();
		} catch (IllegalStateException e) {
		}
		Policy policy = opt.getPolicy();
		try {
			policy.simulate(3);
			Assert.fail();
		} catch (IllegalStateException e) {
		}
		try {
			policy.numberOfThreads(1).simulate(1);
			Assert.fail();
		} catch (IllegalStateException e) {
		}

		try {
			policy.simulate(1, 3);
			Assert.fail();
		} catch (IllegalArgumentException e) {
		}

		try {
			StaticOptimizerBuilder.create(store(25, 1), process);
			Assert.fail();
		} catch (IllegalStateException e) {
			Assert.assertTrue(e.getMessage().contains("24 stages"));
		}
		Assert.assertNotNull(StaticOptimizerBuilder.create(store(24, 1), process).build());
	}

	/** A copy of a model keeps the coefficients set on the solver, also of a constraint without its own map, and keeps a free constraint free. */
	@Test
	public void lpSolverCopy() throws Exception {
		Constructor<?> c = Class.forName("com.lanvorio.quasar.optimizer.LPSolverImpl")
				.getDeclaredConstructor(String.class, boolean.class, LINEARSOLVER.class);
		c.setAccessible(true);
		LPSolver lp = (LPSolver) c.newInstance("lp", true, LINEARSOLVER.CLP);
		LPVariable x = new LPVariable("x"), y = new LPVariable("y");
		x.setBounds(0, 10);
		y.setBounds(0, 10);
		x.setObj(2);
		y.setObj(1);
		lp.addVariable(x);
		lp.addVariable(y);
		// x <= 2, its coefficient only on the solver
		LPConstraint bare = new LPConstraint();
		bare.setRhs(2);
		lp.addConstraint(bare);
		lp.setLHS(bare, x, 1);
		// x + y <= 3, y only on the solver
		LPConstraint sum = new LPConstraint();
		sum.setRhs(3);
		sum.setLhs(x, 1);
		lp.addConstraint(sum);
		lp.setLHS(sum, y, 1);
		// x = 0, set free
		LPConstraint free = new LPConstraint();
		free.setType('E');
		free.setLhs(x, 1);
		lp.addConstraint(free);
		lp.setFree(free);
		LPSolver copy = lp.instanceOf("copy");
		copy.solve();
		// 2x + y is largest at x = 2, y = 1
		Assert.assertEquals(5.0, copy.getObjectiveValue(), EPS);
	}
}
