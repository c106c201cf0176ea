package test.com.lanvorio.quasar.lattice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateEmpirical;
import com.lanvorio.quasar.stochastic.lattice.GROWTHRATE;
import com.lanvorio.quasar.stochastic.lattice.Lattice;
import com.lanvorio.quasar.stochastic.lattice.LatticeBuilder;
import com.lanvorio.quasar.stochastic.lattice.Node;
import com.lanvorio.quasar.stochastic.lattice.SCENRED;
import com.lanvorio.quasar.stochastic.lattice.SparseLattice;
import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.stochastic.process.TimeSeriesSample;
import com.lanvorio.quasar.stochastic.process.TimeSeriesState;
import com.lanvorio.quasar.stochastic.process.multivariate.MultivariateGBM;
import com.lanvorio.quasar.stochastic.process.multivariate.MultivariateIndependent;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class LatticeBuilderTest {

	static MarkovProcess gbm() {
		return MultivariateGBM.create(new String[] { "a", "b" }, new double[] { 100, 50 }, new double[] { 0, 0 },
				new double[] { 0.1, 0.3 }, new double[][] { { 1, 0 }, { 0, 1 } }).generator(new Random());
	}

	/**
	 * A process whose n-th path takes, at each stage, the next of that stage's values once every earlier
	 * stage has gone through all of its own, so each run of as many paths as there are value combinations
	 * takes every combination once. Its states have no expectation.
	 */
	static MarkovProcess cycle(double[]... values) {
		AtomicLong paths = new AtomicLong();
		Random random = new Random(1);
		return new MarkovProcess() {
			public Random getGenerator() { return random; }
			public State getInitialState() { return state(values, paths.getAndIncrement(), 0); }
			public Map<String, Integer> getStateVariables(int stage) { return Map.of("x", 0); }
		};
	}

	static State state(double[][] values, long path, int stage) {
		long turn = path;
		for (int t = 0; t < stage; t++)
			turn /= values[t].length;
		double[] x = { values[stage][(int) (turn % values[stage].length)] };
		return new State() {
			public double getValue(String name) { return x[0]; }
			public State getExpectedState(int n) { throw new UnsupportedOperationException("No expectation."); }
			public State nextState() { return state(values, path, stage + 1); }
			public Map<String, Integer> getStateVariables() { return Map.of("x", 0); }
			public double[] getValues() { return x; }
		};
	}

	/** Every stage's probabilities and every inner node's transition probabilities sum to one. */
	static void assertProbabilities(Lattice lattice) {
		for (int t = 0; t < lattice.getNumStages(); t++) {
			double stage = 0;
			for (Node node : lattice.getNodes(t)) {
				stage += node.getUnconditionalProbability();
				double row = 0;
				for (Node successor : node.getSuccessors())
					row += node.getTransitionProbability(successor);
				if (!node.isLeafNode())
					assertEquals(1, row, 1e-9);
			}
			assertEquals(1, stage, 1e-9);
		}
	}

	/** The sorted values of variable v over the nodes of a stage. */
	static double[] values(Lattice lattice, int stage, int v) {
		return lattice.getNodes(stage).stream().mapToDouble(n -> n.getValues()[v]).sorted().toArray();
	}

	@Test
	public void buildsFromSimulationWithEachReductionMethodSeeded() {
		for (SCENRED method : SCENRED.values()) {
			SparseLattice[] lattices = new SparseLattice[2];
			for (int k = 0; k < 2; k++)
				lattices[k] = LatticeBuilder.createLatticeFromSimulation(gbm(), 5).avgNumNodes(4, GROWTHRATE.LINEAR)
						.sampleSize(2000).numberOfThreads(1).setSeed(7).scenarioReductionMethod(method).build();
			int[] counts = new int[5];
			for (int t = 0; t < 5; t++) {
				counts[t] = lattices[0].getNodes(t).size();
				assertArrayEquals(method.toString(), values(lattices[0], t, 1), values(lattices[1], t, 1), 1e-12);
			}
			assertArrayEquals(method.toString(), new int[] { 1, 2, 3, 5, 6 }, counts);
			assertProbabilities(lattices[0]);
		}
	}

	/** Generated weights: stage 0 of the GBM has no variance, its weights stay 0, and a FUZZY lattice builds. */
	@Test
	public void generatedWeightsWithAFixedFirstStage() {
		SparseLattice lattice = LatticeBuilder.createLatticeFromSimulation(gbm(), 3, 4).sampleSize(500).generateWeights(400)
				.scenarioReductionMethod(SCENRED.FUZZY).numberOfThreads(1).build();
		assertProbabilities(lattice);
		assertEquals(1, lattice.getNodes(0).size());
	}

	@Test
	public void zeroWeightIsIgnoredInNodeLookUp() {
		SparseLattice lattice = LatticeBuilder.createLatticeFromSimulation(gbm(), 3, 4).sampleSize(500)
				.weights(new double[] { 1, 0 }).build();
		for (Node node : lattice.getNodes(2))
			assertSame(node, lattice.getNode(2, new TimeSeriesState(null, null, new double[] { node.getValues()[0], 1e6 }, 2)));
	}

	@Test
	public void buildsFromSampleUsingEveryPathAndLeavesItUnchanged() {
		// Even paths stay near 0, odd paths near 10: both halves must reach the lattice.
		double[][][] paths = new double[1000][3][];
		for (int i = 0; i < paths.length; i++)
			for (int t = 0; t < 3; t++)
				paths[i][t] = new double[] { t == 0 ? 0 : 10 * (i % 2) + 0.001 * i + t };
		for (SCENRED method : new SCENRED[] { SCENRED.UNCONDITIONAL, SCENRED.FUZZY }) {
			TimeSeriesSample sample = TimeSeriesSample.createFromKeyValueSample(paths, new String[] { "x" });
			String before = sample.getCSV();
			SparseLattice lattice = LatticeBuilder.createLatticeFromSample(sample, 2).scenarioReductionMethod(method)
					.numberOfThreads(1).build();
			assertProbabilities(lattice);
			for (int t = 1; t < 3; t++) {
				assertEquals(method.toString(), 2, lattice.getNodes(t).size());
				for (Node node : lattice.getNodes(t))
					assertEquals(method.toString(), 0.5, node.getUnconditionalProbability(), 0.1);
			}
			assertEquals(before, sample.getCSV());
		}
	}

	/** A lattice of an empirical process moves its own centres, not the distribution's rows. */
	@Test
	public void buildsFromEmpiricalProcessLeavingItsRowsUnchanged() {
		double[][] rows = { { 0 }, { 1 }, { 10 } };
		MarkovProcess process = MultivariateIndependent.createStationary(new String[] { "x" }, MultivariateEmpirical.create(rows))
				.generator(new Random(1));
		LatticeBuilder.createLatticeFromSimulation(process, 3, 2).sampleSize(500).numberOfThreads(1).build();
		assertArrayEquals(new double[][] { { 0 }, { 1 }, { 10 } }, rows);
	}

	/** Counting paths on 2 threads loses none: each root and each transition takes exactly half of them. */
	@Test
	public void randomLatticeOnTwoThreadsCountsEveryPath() {
		SparseLattice lattice = LatticeBuilder.createLatticeFromSimulation(cycle(new double[] { 0, 1 }, new double[] { 10, 11 }), 2,
				new int[] { 2, 2 }).sampleSize(400000).numberOfThreads(2).scenarioReductionMethod(SCENRED.RANDOM).build();
		for (Node root : lattice.getNodes(0)) {
			assertEquals(0.5, root.getUnconditionalProbability(), 1e-12);
			for (Node next : root.getSuccessors())
				assertEquals(0.5, root.getTransitionProbability(next), 1e-12);
		}
	}

	/** Fuzzy memberships sum to one: a fifth of the paths end on 100, so the node there has probability 1/5. */
	@Test
	public void fuzzyLatticeGivesEachPathTheSameMass() {
		SparseLattice lattice = LatticeBuilder.createLatticeFromSimulation(cycle(new double[] { 0 }, new double[] { 100, 0, 10, 4.9, 5.1 }),
				2, new int[] { 1, 3 }).sampleSize(5000).numberOfThreads(1).scenarioReductionMethod(SCENRED.FUZZY).build();
		assertProbabilities(lattice);
		Node far = lattice.getNodes(1).stream().filter(n -> n.getValues()[0] > 50).findFirst().get();
		assertEquals(0.2, far.getUnconditionalProbability(), 0.005);
	}

	/** Matching means where no state has an expectation: every row fails, and the build ends with the failure. */
	@Test(timeout = 20000, expected = IllegalStateException.class)
	public void matchMeansEndsWhenRowsFail() {
		LatticeBuilder.createLatticeFromSimulation(cycle(new double[] { 0 }, new double[] { 0, 10 }, new double[] { 0, 10 }), 3, 2)
				.sampleSize(200).numberOfThreads(1).matchMeans().build();
	}
}
