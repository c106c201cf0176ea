package test.com.lanvorio.quasar.process;

import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateEmpirical;
import com.lanvorio.quasar.stochastic.process.TimeSeriesSample;
import com.lanvorio.quasar.stochastic.process.multivariate.MultivariateIndependent;

import org.junit.Test;

public class Independent {

	@Test
	public void test() {
		DecisionProblem problem = new DecisionProblem("Newsvendor");
		
		double[][] data = new double[1][2];
		data[0][0] = 20;
		data[0][1] = 20;
		
		MultivariateEmpirical distribution = MultivariateEmpirical.create(data);
		MultivariateIndependent independent = MultivariateIndependent.createStationary(new String[] { "demand", "price" }, distribution).truncate();
		
		final TimeSeriesSample sample = TimeSeriesSample.createSampleFromSimulation(independent, 10, 10);
		System.out.println(sample.getStateVariablesCSV("k"));
	}

}
