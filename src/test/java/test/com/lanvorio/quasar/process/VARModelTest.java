package test.com.lanvorio.quasar.process;

import com.lanvorio.quasar.stochastic.process.TimeSeriesSample;
import com.lanvorio.quasar.stochastic.process.multivariate.VARModel;
import com.lanvorio.quasar.stochastic.process.multivariate.VARModelBuilder;
import com.lanvorio.quasar.tools.io.CSVReader;

import org.junit.Test;

public class VARModelTest {

	@Test
	public void test() {
		String path = "misc/preismodell-2010-2012.csv";
		
		String[] header = CSVReader.readHeader(path, ",");
		int[][] dependency = new int[header.length][header.length];

		for (int i = 0; i < 24; i++) {
			for (int j = 24; j < header.length; j++) {
				dependency[i][j] = 1;
			}
		}
		
		final VARModel model = VARModelBuilder.createFromData(header, CSVReader.readMatrix(path, ",", 1))
				.seasonalCycle(7, 0,1,2,3,4,5,6, 7 ,8,9,10,11,12,13,14, 15,16,17,18,19,20, 21,22,23)
				.seasonalCycle(365, 24, 25, 26, 27)
				.setDependency(dependency)
				.setDependency(24, 24, 1)
				.setDependency(25, 25, 1)
				.setDependency(25, 24, 1)
				.setDependency(25, 27, 1)
				.setDependency(26, 26, 1)
				.setDependency(27, 27, 1)
				.setDependency(27, 24, 1)
				.linearTrend(24, 25)
				.build();
		
		final TimeSeriesSample sample = TimeSeriesSample.createSampleFromSimulation(model, 365, 1);
		System.out.println(sample.getCSV());
	}

}
