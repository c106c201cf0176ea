/*
 * Generates CSV data of 24 hourly prices and 4 drivers, and fits a VAR model to it. The model gets
 * a cycle of 7 on the prices and of 365 on the drivers, chosen dependencies, and a linear trend on
 * driver0 and driver1. One simulated 365-stage path is then checked for its CSV row count, the
 * mean of h5, and driver1's expected level.
 */
package test.com.lanvorio.quasar.process;

import static org.junit.Assert.assertEquals;

import com.lanvorio.quasar.stochastic.process.TimeSeriesSample;
import com.lanvorio.quasar.stochastic.process.multivariate.VARModel;
import com.lanvorio.quasar.stochastic.process.multivariate.VARModelBuilder;
import com.lanvorio.quasar.tools.io.CSVReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

public class VARModelTest {

	/**
	 * Writes 400 days of 24 hourly prices with a weekly cycle that follow 4 daily drivers (the first two with
	 * a trend) to a temporary CSV file.
	 */
	private static String writeData() throws IOException {
		StringBuilder csv = new StringBuilder();
		// Writes the header h0 to h23, then driver0 to driver3, with no comma before the first
		// column.
		for (int i = 0; i < 28; i++) csv.append(i == 0 ? "" : ",").append(i < 24 ? "h" + i : "driver" + (i - 24));
		Random random = new Random(1);
		for (int t = 0; t < 400; t++) {
			// Only driver0 and driver1 grow with t, by 0.01 and 0.02 per row.
			double[] drivers = { 20 + 0.01 * t + random.nextGaussian(), 10 + 0.02 * t + random.nextGaussian(), 5 + random.nextGaussian(), 8 + random.nextGaussian() };
			csv.append('\n');
			// Hour i is 30 + i + 5·sin(2πt/7) + driver0 + noise; the trailing comma is needed
			// because the driver columns follow.
			for (int i = 0; i < 24; i++) csv.append(30 + i + 5 * Math.sin(2 * Math.PI * t / 7) + drivers[0] + random.nextGaussian()).append(',');
			csv.append(drivers[0] + "," + drivers[1] + "," + drivers[2] + "," + drivers[3]);
		}
		File file = File.createTempFile("preismodell-2010-2012", ".csv");
		file.deleteOnExit();
		Files.writeString(file.toPath(), csv);
		return file.getPath();
	}

	@Test
	public void test() throws IOException {
		String path = writeData();
		
		String[] header = CSVReader.readHeader(path, ",");
		// One row and one column per header entry, 28 in all; entries left at 0 mark no
		// dependency.
		int[][] dependency = new int[header.length][header.length];

		// Sets entry [i][j] for each hour i and each driver j.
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
		String[] rows = sample.getCSV().split("\n");
		// One header row plus one row per stage.
		assertEquals(1 + 365, rows.length);
		double mean = 0;
		// Column 5 is h5; each stage's mean is divided by 365 to build the average over the path.
		for (int stage = 0; stage < 365; stage++) mean += sample.getStats(stage).getMean()[5] / 365;
		// h5 is built as 30 + 5 + driver0, and driver0 is about 20 + 0.01 * 400 at the data's end,
		// so 59 ± 3; the sine averages near zero over 365 stages.
		assertEquals(30 + 5 + 20 + 0.01 * 400, mean, 3);
		// driver1's trend reaches 10 + 0.02 * 400 = 18 by row 400, checked within 1.
		assertEquals(10 + 0.02 * 400, model.getInitialState().getExpectedState(365).getValue("driver1"), 1);
	}

}
