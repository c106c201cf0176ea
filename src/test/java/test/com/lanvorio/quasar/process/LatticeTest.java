/*
 * Round-trips a lattice through CSV. Three uncorrelated GBMs are simulated into a lattice, stored
 * to a temporary file and read back. The loaded lattice must match the stored one node by node in
 * stage sizes, values, unconditional probabilities and transition probabilities. A path simulated
 * through the loaded lattice must then only take values held by its nodes.
 */
package test.com.lanvorio.quasar.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvorio.quasar.stochastic.lattice.LatticeBuilder;
import com.lanvorio.quasar.stochastic.lattice.Node;
import com.lanvorio.quasar.stochastic.lattice.SparseLattice;
import com.lanvorio.quasar.stochastic.process.TimeSeriesSample;
import com.lanvorio.quasar.stochastic.process.multivariate.MultivariateGBM;
import com.lanvorio.quasar.tools.math.DISTANCE;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class LatticeTest {

	@Test
	public void test() throws Exception {
		// Only the diagonal is set, so the off-diagonal correlations keep Java's default of 0.
		double[][] corr = new double[3][3];
		String[] labels = new String[3];
		double[] vola = new double[3];
		double[] drift = new double[3];
		double[] initial = new double[3];
		for (int i = 0; i < 3; i++) {
			vola[i] = 0.33;
			drift[i] = 0;
			initial[i] = 100;
			labels[i] = "demand" + i;
			corr[i][i] = 1;
		}
		
		final MultivariateGBM gbm = MultivariateGBM.create(labels, initial, drift, vola, corr );
		
		// A fresh temporary directory keeps repeated runs from reading an older file.
		final String file = new File(Files.createTempDirectory("lattice").toFile(), "latticetest").getPath();
		final SparseLattice stored = LatticeBuilder.createLatticeFromSimulation(gbm, 5, 3).build().storeCSV(file);
		final SparseLattice lattice = LatticeBuilder.createLatticeFromCSV(file, DISTANCE.SQUARED, new Random(1) );
		for (int t = 0; t < 5; t++) {
			assertEquals(stored.getNodes(t).size(), lattice.getNodes(t).size());
			for (Node node : stored.getNodes(t)) {
				// Matches the loaded counterpart of a stored node; values must agree exactly, with
				// tolerance 0.
				Node loaded = lattice.getNode(t, node);
				assertArrayEquals(node.getValues(), loaded.getValues(), 0);
				assertEquals(node.getUnconditionalProbability(), loaded.getUnconditionalProbability(), 1e-12);
				// Each successor is looked up again in stage t + 1 of the loaded lattice, so the
				// transition probability is asked for with that lattice's own node.
				for (Node successor : node.getSuccessors())
					assertEquals(node.getTransitionProbability(successor), loaded.getTransitionProbability(lattice.getNode(t + 1, successor)), 1e-12);
			}
		}

		final List<List<Double>> path = TimeSeriesSample.createSampleFromSimulation(lattice, 5, 1).getStateVariables("demand1");
		for (int t = 0; t < 5; t++) {
			// Declared final so the lambda below can capture it; equality is exact because path
			// values must be node values.
			final double value = path.get(0).get(t);
			assertTrue(lattice.getNodes(t).stream().anyMatch(n -> n.getValue("demand1") == value));
		}

	}

}
