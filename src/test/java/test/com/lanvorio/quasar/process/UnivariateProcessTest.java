/*
 * Checks AR, ARMA, GBM and independent univariate processes. Expected states are compared with
 * values worked out by hand, simulated means with expectations, and truncated draws with the range
 * of their own stage.
 */
package test.com.lanvorio.quasar.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateDistribution;
import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateNormal;
import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateUniform;
import com.lanvorio.quasar.stochastic.process.univariate.ARMAModel;
import com.lanvorio.quasar.stochastic.process.univariate.ARModel;
import com.lanvorio.quasar.stochastic.process.univariate.UnivariateGBM;
import com.lanvorio.quasar.stochastic.process.univariate.UnivariateIndependent;

import org.junit.Test;

public class UnivariateProcessTest {

	/** AR and ARMA: expected path, and a truncated draw is redrawn from the distribution of its own stage. */
	@Test
	public void arAndArma() {
		// From 0, x goes to 1 and then to 1 + 0.5·1 = 1.5.
		assertEquals(1.5, ARModel.create("x", 1, 0.5, 0.5).getInitialState().getExpectedState(2).getValue("x"), 1e-12);
		UnivariateDistribution[] phases = { UnivariateUniform.create(-1, 1, null), UnivariateUniform.create(5, 6, null) };
		ARModel[] models = { new ARModel("x", new double[] {0}, phases).truncateZero(),
				new ARMAModel("x", new double[] {0}, new double[] {0}, phases).truncateZero() };
		for (ARModel model : models) {
			for (int i = 0; i < 200; i++) {
				// Stage 2 uses the first phase, uniform on [-1, 1]; cut at zero and redrawn there,
				// x lies in [0, 1], while a draw from [5, 6] would fail the check.
				double x = model.getInitialState().nextState().nextState().getValue("x");
				assertTrue(x >= 0 && x <= 1);
			}
		}
	}

	/** GBM: the expected state holds the drift, as the simulated mean does; independent values cycle their distributions. */
	@Test
	public void gbmAndIndependent() {
		UnivariateGBM gbm = UnivariateGBM.create("s", 100, 0.05, 0.2);
		double expected = gbm.getInitialState().getExpectedState(1).getValue("s");
		// Worked: 0.07 = 0.05 + 0.2²/2. The sample mean below, with a spread near 20 over 20000
		// draws, has an error near 0.15, well inside 1.
		assertEquals(100 * Math.exp(0.07), expected, 1e-9);
		double sum = 0;
		for (int i = 0; i < 20000; i++) sum += gbm.getInitialState().nextState().getValue("s");
		assertEquals(expected, sum / 20000, 1);

		UnivariateIndependent independent = UnivariateIndependent.createNonStationary("d",
				new UnivariateDistribution[] { UnivariateNormal.create(1, 0.1), UnivariateNormal.create(5, 0.1) }).initialState(0);
		// The two distributions alternate by stage: stage 1 has mean 5, and stage 2 is back to
		// mean 1.
		assertEquals(5, independent.getInitialState().getExpectedState(1).getValue("d"), 0);
		assertEquals(1, independent.getInitialState().getExpectedState(2).getValue("d"), 0);
		assertEquals(5, independent.getInitialState().nextState().getValue("d"), 1);
	}
}
