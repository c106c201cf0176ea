package test.com.lanvorio.quasar.process;

import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateDistribution;
import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateEmpirical;
import com.lanvorio.quasar.stochastic.lattice.DataDrivenLattice;
import com.lanvorio.quasar.stochastic.lattice.Node;
import com.lanvorio.quasar.stochastic.lattice.SparseLattice;
import com.lanvorio.quasar.stochastic.process.TimeSeriesRegression;
import com.lanvorio.quasar.stochastic.process.TimeSeriesSample;
import com.lanvorio.quasar.tools.io.CSVReader;
import com.lanvorio.quasar.tools.math.Matrix;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class EPEXModel {

	@Test
	public void test() {
		String path = "misc/epex_prices-2014-09-09.csv";
		
		double[][] errors = new double[24][];
		double[][] trends = new double[24][];
		double[][] seasons= new double[24][];

		for (int i=0; i < 24; i++) {
			final TimeSeriesRegression.Result result = TimeSeriesRegression.create(CSVReader.readColumn(path, ",", 1, i+1))
					.bic().seasonalCycles(7d).localTrend(7)
					.fit();
			trends[i] = result.getTrend();
			errors[i] = result.getErrors();
			seasons[i] = Arrays.copyOfRange(result.getSeason(),  251, 251+365); // offset here
		}
		
		double[][] terrors = new double[24][];
		double[][] tforecasts = new double[24][];
		for (int i=0; i < 24; i++) {
			final TimeSeriesRegression.Result result = TimeSeriesRegression.create(trends[i]).bic().seasonalCycles(365d).fit();
			terrors[i] = result.getErrors();
			tforecasts[i] = Arrays.copyOfRange(result.getForecast(616),  251, 251+365); // offset here
		}
		
		
		errors = new Matrix(errors).transpose().getData();
		terrors = new Matrix(terrors).transpose().getData();
		seasons = new Matrix(seasons).transpose().getData();
		tforecasts = new Matrix(tforecasts).transpose().getData();
		
		final SparseLattice lattice = DataDrivenLattice
				.createLatticeFromData(terrors, CSVReader.readHeader(path, ",", 1, 25), 365, 10)
				.initialState(terrors[terrors.length-1])
				.skip(251)
				.periodic(7, 0).build();
		
		final MultivariateDistribution[] distributions = new MultivariateDistribution[7];
		final Random random = new Random();
		for (int i = 0; i < 7; i++) {
			distributions[i] = MultivariateEmpirical.create(DataDrivenLattice.makeBin(errors, i, 7, 0));
		}
		
		
		double[][][] simulated = new double[365][10][];
		for (int i = 0; i < 365; i++) {
			int n = 0;
			for (Node node : lattice.getNodes(i)) {
				simulated[i][n++] = distributions[i % 7].getRandomNumber(random);
			}
		}
		lattice.add(simulated);
		lattice.add(seasons);
		lattice.add(tforecasts);
		
		final TimeSeriesSample sample = TimeSeriesSample.createSampleFromSimulation(lattice, 365, 1);
		sample.print();
		
	}

}
