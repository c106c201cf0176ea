package test.com.lanvorio.quasar.process;

import static org.junit.Assert.assertEquals;

import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.stochastic.process.multivariate.VARModel;
import com.lanvorio.quasar.stochastic.process.multivariate.VARModelBuilder;
import com.lanvorio.quasar.stochastic.process.univariate.ARModel;
import com.lanvorio.quasar.stochastic.process.univariate.ARModelBuilder;

import java.util.Random;

import org.junit.Test;

public class ModelBuilderTest {

	/** 240 observations of a = 6 + 2 sin(2 pi t/12) + N(0, 0.5) and b = 15 + N(0, 1). */
	private static double[][] data() {
		Random random = new Random(1);
		double[][] data = new double[240][];
		for (int t = 0; t < data.length; t++)
			data[t] = new double[] {6 + 2 * Math.sin(2 * Math.PI * t / 12) + 0.5 * random.nextGaussian(), 15 + random.nextGaussian()};
		return data;
	}

	/** AR(1) with a 12-phase cycle, normal and bootstrapped errors: the level of phase 3 is 8. */
	@Test
	public void arFromData() {
		double[][] data = data();
		double[] a = new double[data.length];
		for (int t = 0; t < a.length; t++) a[t] = data[t][0];
		for (ARModelBuilder builder : new ARModelBuilder[] { ARModelBuilder.createFromData("a", a),
				ARModelBuilder.createFromData("a", a).bootstrapErrors(3) }) {
			ARModel model = builder.setLags(1).seasonalCycle(12).build();
			assertEquals(8, model.getInitialState().getExpectedState(27).getValue("a"), 0.3);
			double sum = 0;
			for (int i = 0; i < 1000; i++) sum += model.getInitialState().getExpectedState(26).nextState().getValue("a");
			assertEquals(8, sum / 1000, 0.3);
		}
	}

	/** VAR with two lags of a, fitted with normal, bootstrapped, periodic and log-space errors: simulated means match the data. */
	@Test
	public void varFromData() {
		for (int mode = 0; mode < 4; mode++) {
			VARModelBuilder builder = VARModelBuilder.createFromData(new String[] {"a", "b"}, data()).seasonalCycle(12, 0)
					.setDependency(0, 0, 1, 2).setDependency(1, 1, 1);
			if (mode == 1) builder.bootstrapErrors();
			if (mode == 2) builder.periodicBootstrap(3);
			if (mode == 3) builder.logTransform(0, 1);
			State state = builder.build().getInitialState();
			double a = 0, b = 0;
			for (int t = 1; t <= 2400; t++) {
				state = state.nextState();
				a += state.getValue("a") / 2400;
				b += state.getValue("b") / 2400;
			}
			assertEquals("mode " + mode, 6, a, 0.3);
			assertEquals("mode " + mode, 15, b, 0.3);
		}
		// build with a new data matrix fits that matrix
		double[][] shifted = data();
		for (double[] row : shifted) row[1] += 100;
		State state = VARModelBuilder.createFromData(new String[] {"a", "b"}, data()).setDependency(1, 1, 1).build(shifted).getInitialState();
		assertEquals(115, state.getExpectedState(50).getValue("b"), 0.3);
	}

	/** A 12-phase cycle of a with all its harmonics: the fit ends before harmonic 6, whose sine column is 0. */
	@Test
	public void varAllHarmonics() {
		double[][] data = data();
		for (int t = 0; t < data.length; t++)
			for (int k = 2; k <= 6; k++) data[t][0] += 2 * Math.cos(2 * Math.PI * k * t / 12 + k);
		VARModel model = VARModelBuilder.createFromData(new String[] {"a", "b"}, data).seasonalCycle(12, 0).build();
		double level = 8;
		for (int k = 2; k <= 5; k++) level += 2 * Math.cos(2 * Math.PI * k * 3 / 12 + k);
		assertEquals(level, model.getErrorDistribution(3).getExpectedValue()[0], 0.3);
	}
}
