/*
 * Builds small lattices by hand and checks their queries, probabilities, expectations, sampling
 * and transforms, plus a CSV round trip that keeps the chosen distance. Each lattice follows the
 * same order: nodes first, then the root's probability, then the transitions, then finalizeLattice
 * before any query.
 */
package test.com.lanvorio.quasar.lattice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanvorio.quasar.stochastic.lattice.LatticeBuilder;
import com.lanvorio.quasar.stochastic.lattice.LatticeNode;
import com.lanvorio.quasar.stochastic.lattice.Node;
import com.lanvorio.quasar.stochastic.lattice.SparseLattice;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.stochastic.process.TimeSeriesState;
import com.lanvorio.quasar.tools.math.DISTANCE;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

public class SparseLatticeTest {

	@Test
	public void queriesAndUseAsMarkovProcess() {
		Map<String, Integer> keys = Map.of("x", 0);
		SparseLattice lattice = new SparseLattice(3, DISTANCE.SQUARED, new double[][] { { 1 }, { 1 }, { 1 } }, new Random(1));
		LatticeNode root = lattice.addNode(0, new double[] { 0 }, keys);
		LatticeNode up = lattice.addNode(1, new double[] { 1 }, keys), down = lattice.addNode(1, new double[] { -1 }, keys);
		LatticeNode upUp = lattice.addNode(2, new double[] { 2 }, keys), downDown = lattice.addNode(2, new double[] { -2 }, keys);
		LatticeNode middle = lattice.addNode(2, new double[] { 0 }, keys);
		root.setUnconditionalProbability(1);
		// The transition weights 1 and 3 are normalised per node, giving up 1/4 and down 3/4;
		// middle then gets 0.75 * 1/2 = 0.375.
		lattice.addTransition(root, up, 1);
		lattice.addTransition(root, down, 3);
		lattice.addTransition(up, upUp, 2);
		lattice.addTransition(down, downDown, 1);
		lattice.addTransition(down, middle, 1);
		lattice.finalizeLattice();

		assertEquals(6, lattice.getNumNodes());
		assertEquals(3, lattice.getLeafNodes().size());
		assertSame(root, lattice.getRootNode());
		assertEquals(0.75, down.getUnconditionalProbability(), 1e-12);
		assertEquals(0.375, middle.getUnconditionalProbability(), 1e-12);
		assertEquals(1, middle.getPosteriorProbability(down), 1e-12);
		assertSame(up, lattice.getNode(1, up));
		assertSame(upUp, lattice.getNode(up, state(1.8)));

		lattice.useProcessExpectation(false);
		// Without the process expectation the lattice supplies its own: stage 1 gives 0.25 * 1 +
		// 0.75 * (-1) = -0.5, and stage 2 gives 0.25 * 2 + 0.375 * (-2) + 0.375 * 0 = -0.25.
		assertEquals(-0.5, root.getExpectedState(1).getValue("x"), 1e-12);
		assertEquals(-0.25, root.getExpectedState(2).getValue("x"), 1e-12);

		int ups = 0;
		for (int i = 0; i < 4000; i++)
			if (lattice.getInitialState().nextState() == up)
				ups++;
		// Up is drawn with probability 0.25, and over 4000 draws a tolerance of 0.03 leaves a wide
		// margin.
		assertEquals(0.25, ups / 4000., 0.03);

		// Adding 1 and exponentiating maps the root 0 to e and down -1 to e^0 = 1, so state(1) now
		// matches down exactly.
		lattice.add(new double[][] { { 1 }, { 1 }, { 1 } }).exp();
		assertEquals(Math.E, root.getValue("x"), 1e-12);
		assertSame(down, lattice.getNode(1, state(1)));
	}

	@Test
	public void csvLatticeUsesRequestedDistance() throws Exception {
		// From (0,0) node (3,0) is nearest by Manhattan distance, node (2,2) by squared distance.
		Map<String, Integer> keys = Map.of("x", 0, "y", 1);
		double[][] w = { { 1, 1 }, { 1, 1 } };
		// From (0,0) the Manhattan distances are 3 to (3,0) and 4 to (2,2), while the squared
		// distances are 9 and 8, so the two distances pick different nodes.
		SparseLattice lattice = new SparseLattice(2, DISTANCE.MANHATTAN, w, new Random(1));
		LatticeNode root = lattice.addNode(0, new double[] { 0, 0 }, keys);
		root.setUnconditionalProbability(1);
		lattice.addTransition(root, lattice.addNode(1, new double[] { 3, 0 }, keys), 1);
		lattice.addTransition(root, lattice.addNode(1, new double[] { 2, 2 }, keys), 1);
		lattice.finalizeLattice();
		String file = new File(Files.createTempDirectory("lattice").toFile(), "l").getPath();
		lattice.storeCSV(file);
		// The assertion holds only if the loaded lattice searches with the distance given here and
		// not with the squared one.
		SparseLattice loaded = LatticeBuilder.createLatticeFromCSV(file, DISTANCE.MANHATTAN, new Random(1));
		assertArrayEquals(new double[] { 3, 0 }, loaded.getNode(1, root).getValues(), 0);
	}

	static State state(double x) {
		return new TimeSeriesState(null, Map.of("x", 0), new double[] { x }, 0);
	}
}
