package test.com.lanvorio.quasar.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvorio.quasar.stochastic.process.TimeSeriesRegression;
import com.lanvorio.quasar.stochastic.process.TimeSeriesSmoothing;
import com.lanvorio.quasar.tools.io.CSVReader;
import com.lanvorio.quasar.tools.io.Log;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.junit.Test;

public class TimeSeriesToolsTest {

	/** Seasonal regression with five harmonics of a 12-cycle and a missing value, then its forecast. */
	@Test
	public void regressionWithForecast() {
		double[] data = new double[48];
		for (int t = 0; t < data.length; t++) {
			data[t] = 10 + 0.01 * Math.sin(t * t);
			for (int k = 1; k <= 5; k++) data[t] += Math.sin(2 * Math.PI * k * t / 12);
		}
		data[7] = Double.NaN;
		TimeSeriesRegression.Result result = TimeSeriesRegression.create(data).seasonalCycles(12).fit();
		assertTrue(result.getR2() > 0.99);
		double[] forecast = result.getForecast(12);
		for (int t = 0; t < 12; t++) assertEquals(data[t + 36], forecast[t], 0.05);

		// 54 values, not a whole number of cycles: the forecast goes on from t = 54
		data = new double[54];
		for (int t = 0; t < data.length; t++) data[t] = 10 + 3 * Math.sin(2 * Math.PI * t / 12) + Math.cos(2 * Math.PI * t / 12);
		forecast = TimeSeriesRegression.create(data).seasonalCycles(12).fourierOff().fit().getForecast(4);
		for (int t = 0; t < 4; t++) assertEquals(10 + 3 * Math.sin(2 * Math.PI * (t + 54) / 12) + Math.cos(2 * Math.PI * (t + 54) / 12), forecast[t], 0.05);

		// two cycles, 12 and 7: 48 values are whole 12-cycles but not whole 7-cycles
		data = new double[48];
		for (int t = 0; t < data.length; t++) data[t] = 10 + 3 * Math.sin(2 * Math.PI * t / 12) + 2 * Math.sin(2 * Math.PI * t / 7);
		forecast = TimeSeriesRegression.create(data).seasonalCycles(12, 7).fourierOff().fit().getForecast(4);
		for (int t = 0; t < 4; t++) assertEquals(10 + 3 * Math.sin(2 * Math.PI * (t + 48) / 12) + 2 * Math.sin(2 * Math.PI * (t + 48) / 7), forecast[t], 0.05);
	}

	/** The trend of a straight line is the line itself, ends included, for odd and even bandwidths. */
	@Test
	public void smoothing() {
		double[] line = new double[20];
		for (int t = 0; t < line.length; t++) line[t] = 3 + 2 * t;
		assertArrayEquals(line, TimeSeriesSmoothing.create(line).bandwidth(5).fit().getTrend(), 1e-9);
		assertArrayEquals(line, TimeSeriesSmoothing.create(line).bandwidth(6).fit().getTrend(), 1e-9);
	}

	/** Empty cells, trailing ones included, are read as NaN. */
	@Test
	public void csvReading() throws Exception {
		File file = File.createTempFile("csv", ".csv");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "a,b,c\n1,2,3\n7,8,\n");
		String path = file.getPath();
		assertArrayEquals(new double[] {7, 8, Double.NaN}, CSVReader.readMatrix(path, ",", 1)[1], 0);
		assertArrayEquals(new double[] {8, Double.NaN}, CSVReader.readMatrix(path, ",", 1, 1)[1], 0);
		assertArrayEquals(new double[] {8, Double.NaN}, CSVReader.readMatrix(path, ",", 1, 1, 3)[1], 0);
		assertArrayEquals(new double[] {3, Double.NaN}, CSVReader.readColumn(path, ",", 1, 2), 0);
		assertArrayEquals(new double[] {7, 8, Double.NaN}, CSVReader.readRow(path, ",", 2), 0);

		// a short row cuts only itself, the rows after it keep their columns
		Files.writeString(file.toPath(), "a,b,c\n1,2\n7,8,9\n");
		assertArrayEquals(new double[] {8, 9}, CSVReader.readMatrix(path, ",", 1, 1, 3)[1], 0);
	}

	/** The debug log file takes FINER messages too. */
	@Test
	public void debugLog() throws Exception {
		File file = File.createTempFile("debug", ".log");
		file.deleteOnExit();
		Level level = Log.getLogger().getLevel();
		Log.writeLogDebug(file.getPath());
		try {
			Log.getLogger().finer("finer trace");
			Log.getLogger().info("info line");
			String text = Files.readString(file.toPath());
			assertTrue(text, text.contains("finer trace") && text.contains("info line"));
		} finally {
			Log.getLogger().setLevel(level);
			for (Handler handler : Log.getLogger().getHandlers())
				if (handler instanceof FileHandler) Log.getLogger().removeHandler(handler);
		}
	}

	/** A missing CSV file fails with the I/O error instead of giving an empty matrix. */
	@Test(expected = UncheckedIOException.class)
	public void csvMissingFile() throws Exception {
		File file = File.createTempFile("csv", ".csv");
		file.delete();
		CSVReader.readMatrix(file.getPath(), ",", 1);
	}

	/** A log file in a missing folder fails with the I/O error. */
	@Test(expected = UncheckedIOException.class)
	public void logToMissingFolder() throws Exception {
		File dir = Files.createTempDirectory("log").toFile();
		dir.deleteOnExit();
		Log.writeLog(new File(dir, "missing/quasar.log").getPath());
	}
}
