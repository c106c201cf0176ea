/*
 * Builds a two-product correlated GBM and reduces 5000 simulated paths into a two-stage lattice
 * with matched means. The test then checks each root node: its own one-step expectation must equal
 * the process expectation started from that node's values.
 */
package test.com.lanvorio.quasar.process;

import static org.junit.Assert.assertArrayEquals;

import com.lanvorio.quasar.stochastic.lattice.GROWTHRATE;
import com.lanvorio.quasar.stochastic.lattice.LatticeBuilder;
import com.lanvorio.quasar.stochastic.lattice.Node;
import com.lanvorio.quasar.stochastic.lattice.SCENRED;
import com.lanvorio.quasar.stochastic.lattice.SparseLattice;
import com.lanvorio.quasar.stochastic.process.multivariate.MultivariateGBM;

import org.junit.Test;

public class Futures {

	@Test
	public void test() {
		final int numProducts = 2;
		String[] labels = new String[numProducts];
		for (int i = 0; i < numProducts; i++) {
			labels[i] = "Price_" + (i + 1);
		}
		
		double[][] corr = { { 1, 0.6 }, { 0.6, 1 } };
		// The volatilities come to about 0.1155 and 0.0722.
		double[] vola = { 0.4 / Math.sqrt(12d), 0.25 / Math.sqrt(12d) };
		double[] initial = { 48.5, 52.1 };
		
		final MultivariateGBM gbm = MultivariateGBM
				.create(labels, initial, new double[] { 0 ,0}, vola, corr);
		final SparseLattice lattice = LatticeBuilder.createLatticeFromSimulation(gbm, 2)
				.avgNumNodes(5, GROWTHRATE.SQUARE_ROOT).markovianStateVariables(labels).sampleSize(5000).numberOfThreads(1)
				.scenarioReductionMethod(SCENRED.CONDITIONAL).matchMeans()
				.build();
		// Off, so that node.getExpectedState below uses the lattice's means; otherwise the check
		// would compare the process with itself.
		lattice.useProcessExpectation(false);

		// The lattice's own conditional means match the process's at the root.
		for (Node node : lattice.getNodes(0)) {
			// This changes the shared process's initial state for each node in turn, so the next
			// line gets the expectation from this node.
			gbm.initialState(0, node.getValues());
			double[] expected = gbm.getInitialState().getExpectedState(1).getValues();
			// The tolerance scales with the first price, e.g. about 4.85e-5 for a value near 48.5.
			assertArrayEquals(expected, node.getExpectedState(1).getValues(), 1e-6 * expected[0]);
		}
	}
}
