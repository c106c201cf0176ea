package test.com.lanvorio.quasar.process;

import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.stochastic.process.TimeSeriesSample;

import java.io.IOException;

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
					sample[i][j][k] = j + 1;
					
				}
				
			}
			
		}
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
		System.out.println(series.getCSV());
	}
	
	@Test
	public void testFromCSV() {
		TimeSeriesSample sample = null;
		try {
			sample = TimeSeriesSample.createSampleFromCSV("misc/price_sample_13-14");
		} catch (IOException e) {
			e.printStackTrace();
		}
		final State initialState = sample.getInitialState();
	}

}
