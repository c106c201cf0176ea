/*
 * Builds lattices from a synthetic two-regime series, once plain and once with fuzzy transitions,
 * and checks that probabilities sum correctly, that the mass below 5 is near one half and
 * identical at every stage, and that staying in a regime keeps a transition probability near 0.8.
 */
package test.com.lanvorio.quasar.lattice;

import static org.junit.Assert.assertEquals;

import com.lanvorio.quasar.stochastic.lattice.DataDrivenLattice;
import com.lanvorio.quasar.stochastic.lattice.Node;
import com.lanvorio.quasar.stochastic.lattice.SparseLattice;

import java.util.Random;

import org.junit.Test;

public class DataDrivenLatticeTest {

	@Test
	public void plainAndFuzzyLatticesAreStationary() {
		// A two-regime chain near 0 and 10 that stays in its regime with probability 0.8.
		Random random = new Random(5);
		double[][] data = new double[400][];
		boolean high = false;
		for (int i = 0; i < data.length; i++) {
			// The regime is kept with probability 0.8 from either side: when low, high becomes
			// true only for a draw of 0.8 or more; when high, it stays true for a draw under 0.8.
			high = (random.nextDouble() < 0.8) == high;
			data[i] = new double[] { (high ? 10 : 0) + 0.1 * random.nextGaussian() };
		}
		for (boolean fuzzy : new boolean[] { false, true }) {
			DataDrivenLattice builder = DataDrivenLattice.createLatticeFromData(data, new String[] { "x" }, 4, 2);
			SparseLattice lattice = (fuzzy ? builder.fuzzyTransitions() : builder).build();
			LatticeBuilderTest.assertProbabilities(lattice);
			double low = probabilityBelow5(lattice, 0);
			// Switching is symmetric (0.2 each way), so the two regimes share the mass about
			// evenly; the tolerance is 0.1.
			assertEquals(0.5, low, 0.1);
			for (int t = 1; t < 4; t++)
				assertEquals("fuzzy " + fuzzy, low, probabilityBelow5(lattice, t), 1e-9);
			for (Node node : lattice.getNodes(1))
				for (Node next : node.getSuccessors())
					if ((node.getValues()[0] < 5) == (next.getValues()[0] < 5))
						assertEquals(0.8, node.getTransitionProbability(next), 0.1);
		}
	}

	static double probabilityBelow5(SparseLattice lattice, int stage) {
		return lattice.getNodes(stage).stream().filter(n -> n.getValues()[0] < 5).mapToDouble(Node::getUnconditionalProbability).sum();
	}
}
