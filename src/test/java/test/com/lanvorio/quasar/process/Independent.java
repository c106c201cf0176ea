/*
 * Builds a stationary independent process from a one-row empirical distribution. With the single
 * data point {20, 7}, every simulated value is fixed: ten paths of ten stages of price are all
 * 7.0, and the expected demand is 20.
 */
package test.com.lanvorio.quasar.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateEmpirical;
import com.lanvorio.quasar.stochastic.process.TimeSeriesSample;
import com.lanvorio.quasar.stochastic.process.multivariate.MultivariateIndependent;

import java.util.Collections;

import org.junit.Test;

public class Independent {

	@Test
	public void test() {
		DecisionProblem problem = new DecisionProblem("Newsvendor");
		
		// Column order follows the labels given below: column 0 is demand, column 1 is price.
		double[][] data = new double[1][2];
		data[0][0] = 20;
		data[0][1] = 7;
		
		MultivariateEmpirical distribution = MultivariateEmpirical.create(data);
		MultivariateIndependent independent = MultivariateIndependent.createStationary(new String[] { "demand", "price" }, distribution).truncate();
		
		final TimeSeriesSample sample = TimeSeriesSample.createSampleFromSimulation(independent, 10, 10);
		assertEquals(Collections.nCopies(10, Collections.nCopies(10, 7.0)), sample.getStateVariables("price"));
		assertEquals(20, sample.getInitialState().getExpectedState(1).getValue("demand"), 0);
		// The last CSV line belongs to sample 9, the tenth path, and holds ten demand values of
		// 20.0.
		assertTrue(sample.getStateVariablesCSV("demand").endsWith("\n9" + ",20.0".repeat(10) + "\n"));
	}

}
