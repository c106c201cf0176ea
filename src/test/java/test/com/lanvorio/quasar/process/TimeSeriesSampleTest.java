/*
 * Tests TimeSeriesSample built three ways: from a key-value array indexed [sample][stage][label],
 * from a stored CSV file, and from simulating an AR model. The checks cover per-stage and overall
 * statistics, expected states, and the CSV text.
 */
package test.com.lanvorio.quasar.process;

import static org.junit.Assert.assertEquals;

import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.stochastic.process.TimeSeriesSample;
import com.lanvorio.quasar.stochastic.process.univariate.ARModel;
import com.lanvorio.quasar.tools.math.MultivariateStatistics;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class TimeSeriesSampleTest {

	@Test
	public void test() {
		double[][][] sample = new double[50][12][5];
		String[] labels = new String[5];
		for (int l = 0; l < 5; l++) {
			labels[l] = "state__" + l;
		}
		for (int i = 0; i < 50; i++) {
			for (int j = 0; j < 12; j++) {
				for (int k = 0; k < 5; k++) {
					// Every label at stage j holds j + 1, the same in all 50 samples.
					sample[i][j][k] = j + 1;
					
				}
				
			}
			
		}
		final TimeSeriesSample series = TimeSeriesSample.createFromKeyValueSample(sample, labels);
		// Stage 3 holds 3 + 1 = 4 in every sample, so its mean is exactly 4.
		assertEquals(4, series.getStats(3).getMean()[2], 0);
		// Over all stages the mean is (1 + ... + 12) / 12 = 78 / 12 = 6.5.
		assertEquals(6.5, series.getStats().getMean()[4], 1e-12);
		// The expected state at stage 2 is the stage-2 value, 2 + 1 = 3.
		assertEquals(3, series.getInitialState().getExpectedState(2).getValue("state__1"), 0);
	}
	
	@Test
	public void testSingleSeries() {
		double[][][] sample = new double[1][1][1];
		String[] labels = new String[1];
		for (int l = 0; l < 1; l++) {
			labels[l] = "state__" + l;
		}
		for (int i = 0; i < 1; i++) {
			for (int j = 0; j < 1; j++) {
				for (int k = 0; k < 1; k++) {
					sample[i][j][k] = j + 1;
					
				}
				
			}
			
		}
		
		final TimeSeriesSample series = TimeSeriesSample.createFromKeyValueSample(sample, labels );
		// One sample at stage 0 gives a header row plus the single row "0,0,1.0".
		assertEquals("sample,stage,state__0\n0,0,1.0\n", series.getCSV());
	}
	
	@Test
	public void testFromCSV() throws IOException {
		File misc = Files.createTempDirectory("misc").toFile();
		// A directory is only removed on exit when it is empty.
		misc.deleteOnExit();
		String name = new File(misc, "price_sample_13-14").getPath();
		// Registered after the directory, so it is deleted first, since deleteOnExit works in
		// reverse order of registration.
		new File(name + ".csv").deleteOnExit();
		// Two samples of two stages over price and volume, e.g. sample 1 at stage 1 is {6, 60}.
		TimeSeriesSample stored = TimeSeriesSample.createFromKeyValueSample(new double[][][] { { {1, 10}, {2, 20} }, { {3, 30}, {6, 60} } },
				new String[] {"price", "volume"}).storeCSV(name);
		TimeSeriesSample sample = TimeSeriesSample.createSampleFromCSV(name);
		final State initialState = sample.getInitialState();
		assertEquals(stored.getCSV(), sample.getCSV());
		// At stage 1 the volume is 20 in sample 0 and 60 in sample 1, whose mean is 40.
		assertEquals(40, initialState.getExpectedState(1).getValue("volume"), 0);
	}

	/** Simulated sample: each scenario of getStats() is the mean of its own path. */
	@Test
	public void testFromSimulation() {
		// Simulates 2000 paths of 5 stages each.
		TimeSeriesSample sample = TimeSeriesSample.createSampleFromSimulation(ARModel.create("x", 0, 1, 1.0), 5, 2000);
		List<List<Double>> paths = sample.getStateVariables("x");
		MultivariateStatistics stats = sample.getStats();
		for (int i = 0; i < 2000; i++)
			assertEquals(paths.get(i).stream().mapToDouble(x -> x).average().getAsDouble(), stats.getDataPoint(i)[0], 1e-9);
	}

}
