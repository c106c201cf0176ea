/*
 * Builds a VAR, a multivariate GBM and a state-space model from fixed coefficients. It checks
 * their next and expected states against values worked out by hand, and uses sample means where
 * the GBM is random.
 */
package test.com.lanvorio.quasar.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateNormal;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.stochastic.process.multivariate.MultivariateGBM;
import com.lanvorio.quasar.stochastic.process.multivariate.StateSpaceModel;
import com.lanvorio.quasar.stochastic.process.multivariate.VARModel;

import org.junit.Test;

public class MultivariateProcessTest {

	/** VAR with two lags of a (plain and log-transformed), and the multivariate GBM's expected state against its simulation. */
	@Test
	public void varAndGbm() {
		// coefficients[i][j] holds the lags of variable j in the equation of variable i: a depends
		// on its own two lags, and b on its one lag with weight 1.
		double[][][] coefficients = { { {0.5, 0.3}, {0, 0} }, { {0, 0}, {1, 0} } };
		VARModel var = VARModel.create(new String[] {"a", "b"}, coefficients, MultivariateNormal.create(new double[2], null))
				.initialState(0, new double[] {10, 100}).initialState(1, new double[] {20});
		State state = var.getInitialState();
		assertEquals(100, state.getValue("b"), 0);
		// With zero error mean, a = 0.5·10 + 0.3·20 = 11, where 20 is a's second lag value, given
		// by initialState(1, ...).
		assertEquals(11, state.nextState().getValue("a"), 1e-12);
		assertEquals(10, state.nextState().getValue("a:1"), 0);
		// A second step gives 0.5·11 + 0.3·10 = 8.5.
		assertEquals(8.5, state.getExpectedState(2).getValue("a"), 1e-12);
		// by name as by number, behind a's lag slot
		assertArrayEquals(coefficients[1][1], var.getCoefficients("b", "b"), 0);
		assertArrayEquals(var.getCoefficients(1, 0), var.getCoefficients("b", "a"), 0);

		coefficients[0][0] = new double[] {0.5, 0.5};
		VARModel log = VARModel.create(new String[] {"a", "b"}, coefficients, MultivariateNormal.create(new double[] {1, 0}, null))
				.initialState(0, new double[] {Math.exp(2), 1}).logTransform(0);
		assertEquals(Math.E, log.getInitialState().nextState().getValue("a"), 1e-12);

		MultivariateGBM gbm = MultivariateGBM.create(new String[] {"p", "q"}, new double[] {100, 50}, new double[] {0.03, 0.02},
				new double[] {0.2, 0.1}, new double[][] { {1, 0.5}, {0.5, 1} });
		State expected = gbm.getInitialState().getExpectedState(1);
		// Worked: 0.05 = 0.03 + 0.2²/2.
		assertEquals(100 * Math.exp(0.05), expected.getValue("p"), 1e-9);
		double sum = 0;
		for (int i = 0; i < 20000; i++) sum += gbm.getInitialState().nextState().getValue("q");
		// q's expected value is 50·e^0.025 ≈ 51.3; with a spread near 5, the mean of 20000 draws
		// is off by about 0.04, well inside 0.3.
		assertEquals(expected.getValue("q"), sum / 20000, 0.3);
	}

	/** Stationary state-space model without observation noise: random steps, expected states, a log-transformed measurement. */
	@Test
	public void stateSpaceModel() {
		StateSpaceModel model = StateSpaceModel.createStationary(1, 1, new String[] {"x"}, new String[] {"y"}, new double[] {1},
				new double[] {2}, new double[][] { {0.9} }, new double[][] { {2} }, new double[] {0}, new double[][] { {0.01} },
				new double[] {0}, null);
		State state = model.getInitialState();
		for (int i = 0; i < 3; i++) {
			state = state.nextState();
			assertEquals(2 * state.getValue("x"), state.getValue("y"), 1e-12);
		}
		State expected = model.getInitialState().getExpectedState(2);
		// In the expectation, x = 0.9²·1 = 0.81 and y = 2·0.81 = 1.62.
		assertEquals(0.81, expected.getValue("x"), 1e-12);
		assertEquals(1.62, expected.getValue("y"), 1e-12);
		model.logtransform("y");
		// After the log transform, y is the exponential of the measurement: exp(2·0.9·1) =
		// exp(1.8).
		assertEquals(Math.exp(1.8), model.getInitialState().getExpectedState(1).getValue("y"), 1e-12);
		// a multiplied error of mean 0 takes the state to about 0
		model.multiplyAllErrors();
		assertEquals(0, model.getInitialState().getExpectedState(1).getValue("x"), 1e-12);
		assertEquals(0, model.getInitialState().nextState().getValue("x"), 0.5);
		// a truncated measurement is redrawn with the noise of its own stage, here N(0, 1) at stage 1
		model = StateSpaceModel.createStationary(1, 1, new String[] {"x"}, new String[] {"y"}, new double[] {0}, new double[] {0},
				new double[][] { {0} }, new double[][] { {1} }, new double[] {0}, new double[][] { {1} }, new double[] {0}, null)
				.processNoise(new MultivariateNormal[] {MultivariateNormal.create(new double[] {5}, null),
						MultivariateNormal.create(new double[] {0}, new double[][] { {1} })}).truncate(0, 0, Double.POSITIVE_INFINITY);
		double sum = 0;
		for (int i = 0; i < 2000; i++) sum += model.getInitialState().nextState().nextState().getValue("y") / 2000;
		// sqrt(2/π) ≈ 0.80 is the mean of N(0, 1) cut below 0; redraws from the stage-0 noise,
		// whose mean is 5, would push the average far above it.
		assertEquals(Math.sqrt(2 / Math.PI), sum, 0.1);
	}
}
