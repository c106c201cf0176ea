/*
 * Checks that a lattice built from seventy rows of two-column price errors keeps the data's
 * seven-day pattern. The data are fed to DataDrivenLattice, each stage's nodes are checked against
 * the matching data row, and then a per-stage offset is added. One simulated path must then show
 * the same pattern once that offset is taken off.
 */
package test.com.lanvorio.quasar.process;

import static org.junit.Assert.assertEquals;

import com.lanvorio.quasar.stochastic.lattice.DataDrivenLattice;
import com.lanvorio.quasar.stochastic.lattice.Node;
import com.lanvorio.quasar.stochastic.lattice.SparseLattice;
import com.lanvorio.quasar.stochastic.process.TimeSeriesSample;

import java.util.List;
import java.util.Random;

import org.junit.Test;

public class EPEXModel {

	@Test
	public void test() {
		// Ten weeks of two hourly price errors, near 0 on weekdays and near 10 on the weekend (days 5 and 6).
		final Random random = new Random(3);
		double[][] errors = new double[70][];
		// Row i is a weekend row when i % 7 is 5 or 6. For example, row 69 gives 69 % 7 = 6, so
		// the initial state below starts from a weekend row.
		for (int i = 0; i < errors.length; i++)
			errors[i] = new double[] { (i % 7 >= 5 ? 10 : 0) + 0.1 * random.nextGaussian(), 0.1 * random.nextGaussian() };
		
		final SparseLattice lattice = DataDrivenLattice
				.createLatticeFromData(errors, new String[] { "h1", "h2" }, 14, 2)
				.initialState(errors[errors.length-1])
				.skip(69)
				.periodic(7, 0).build();

		// Stage t follows data row 69 + t.
		for (int i = 0; i < 14; i++)
			for (Node node : lattice.getNodes(i))
				assertEquals((69 + i) % 7 >= 5, node.getValue("h1") > 5);
		
		// Each inner array holds one value per label, h1 then h2, so stage i's h1 gets the offset
		// 100 * i and h2 gets none.
		double[][][] seasons = new double[14][2][];
		for (int i = 0; i < 14; i++) {
			for (int n = 0; n < 2; n++) {
				seasons[i][n] = new double[] { 100 * i, 0 };
			}
		}
		lattice.add(seasons);
		
		// Only scenario 0 exists. At stage 6, (69 + 6) % 7 = 5 is a weekend, so its h1 must exceed
		// 600 + 5.
		final List<List<Double>> path = TimeSeriesSample.createSampleFromSimulation(lattice, 14, 1).getStateVariables("h1");
		for (int i = 0; i < 14; i++)
			assertEquals((69 + i) % 7 >= 5, path.get(0).get(i) - 100 * i > 5);
	}

}
