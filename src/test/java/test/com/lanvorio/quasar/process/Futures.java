package test.com.lanvorio.quasar.process;

import com.lanvorio.quasar.stochastic.lattice.GROWTHRATE;
import com.lanvorio.quasar.stochastic.lattice.LatticeBuilder;
import com.lanvorio.quasar.stochastic.lattice.Node;
import com.lanvorio.quasar.stochastic.lattice.SCENRED;
import com.lanvorio.quasar.stochastic.lattice.SparseLattice;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.stochastic.process.multivariate.MultivariateGBM;
import com.lanvorio.quasar.tools.io.CSVReader;
import com.lanvorio.quasar.tools.io.Log;
import com.lanvorio.quasar.tools.math.Matrix;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class Futures {

	@Test
	public void test() {
		final int numProducts = 2, N = 2;
		String[] labels = new String[numProducts];
		for (int i = 0; i < numProducts; i++) {
			labels[i] = "Price_" + (i + 1);
		}
		
		double[][] corr = CSVReader.readMatrix("misc/correlation.csv", ",", 1, 1);
		double[][] vola = new Matrix(CSVReader.readMatrix("misc/volatility.csv", ",", 1, 1)).transpose().getData();
		for (int i = 0; i < vola.length; i++) {
			for (int j = 0; j < vola[i].length; j++) {
				vola[i][j] /= Math.sqrt(12d);
			}
		}
		double[][] data = new Matrix(CSVReader.readMatrix("misc/forwards.csv", ",", 1, 1)).transpose().getData();
		double[] initial = new double[numProducts];
		for (int i = 0; i < numProducts; i++) {
			initial[i] = data[0][i + 1];
		}
		
		final MultivariateGBM gbm = MultivariateGBM
				.create(labels, initial, new double[] { 0 ,0}, vola[0], corr);
		Log.consoleFine();
		long time = System.nanoTime();
		final SparseLattice lattice = LatticeBuilder.createLatticeFromSimulation(gbm, 2)
				.avgNumNodes(5, GROWTHRATE.SQUARE_ROOT).markovianStateVariables(labels).sampleSize(50000).numberOfThreads(1)
				.scenarioReductionMethod(SCENRED.CONDITIONAL).matchMeans()
				.build();
		lattice.useProcessExpectation(false);
		
		System.out.println("Seconds: " + ((System.nanoTime() - time) / 1e9));
		System.out.println(lattice.getNumNodes());

		for (int st = 0; st <= N-2; st++) {
			for (Node node : lattice.getNodes(st) ) {
				State state = node;
				if (!node.isLeafNode()) {
					int time2Go = lattice.getNumStages() - node.getStage() - 1;
					gbm.initialState(0, state.getValues());
					gbm.getInitialState();

					double maxDiff = 0;
					for (int i = 1; i < 3; i++) {
						double oldv = state.getValues()[i - 1];

						for (int t = 0; t < time2Go; t++) {
							State expected = state.getExpectedState(t + 1);
							double value = state.getExpectedState(t + 1).getValue("Price_" + i);
							double valuer = expected.getValue("Price_" + i);
							double diff = oldv - expected.getValue("Price_" + i);
							oldv =  expected.getValue("Price_" + i); 
							if (diff > maxDiff) {
								maxDiff = diff;
							}
						}
						if (maxDiff > 0) {
							System.out.print(state.getValues()[i - 1]+ "\t");
							for (int t = 0; t < time2Go; t++) {
								State expected = state.getExpectedState(t + 1);
								System.out.print(expected.getValue("Price_" + i)  + "\t");
								
							}
							System.out.println();

							break;
						}
					}
				}
			}
		}
		System.out.println(0);
		Log.consoleOff();

		for (int i = 0; i <= 0; i++) {
			State state = null;
			List<Double> paths = new ArrayList<Double>(N);
			for (int t = 0; t < N - 0; t++) {
				state = (t > 0) ? state.nextState() : lattice.getInitialState();
				double value = state.getValue("Price_1");
				for (Double path : paths) {
					System.out.print(path + "\t");
				}
				System.out.print(value);
				paths.add(value);
				for (int tt = 1; tt < (N - t); tt++) {
					State expected = state.getExpectedState(tt);
					double vv = expected.getValue("Price_1");
					System.out.print("\t" + vv);
				}
				System.out.println();
			}
		}
	}
}
