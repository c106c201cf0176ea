package test.com.lanvorio.quasar.process;

import com.lanvorio.quasar.stochastic.lattice.LatticeBuilder;
import com.lanvorio.quasar.stochastic.lattice.SparseLattice;
import com.lanvorio.quasar.stochastic.process.TimeSeriesSample;
import com.lanvorio.quasar.stochastic.process.multivariate.MultivariateGBM;
import com.lanvorio.quasar.tools.math.DISTANCE;

import java.util.Random;

import org.junit.Test;

public class LatticeTest {

	@Test
	public void test() {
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
		
		final SparseLattice lattice = LatticeBuilder.createLatticeFromCSV("latticetest", DISTANCE.SQUARED, new Random(1) );
		
		System.out.println(TimeSeriesSample.createSampleFromSimulation(lattice, 5, 1).getCSV());

	}

}
