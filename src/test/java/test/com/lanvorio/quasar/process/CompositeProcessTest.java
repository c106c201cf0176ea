/*
 * Runs combined, aggregated and interpolated processes over counters whose values can be worked
 * out by hand. It checks the values read by name against those counts and against the raw value
 * array.
 */
package test.com.lanvorio.quasar.process;

import static org.junit.Assert.assertEquals;

import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateNormal;
import com.lanvorio.quasar.stochastic.process.AggregatedProcess;
import com.lanvorio.quasar.stochastic.process.CombinedProcess;
import com.lanvorio.quasar.stochastic.process.InterpolatedProcess;
import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.stochastic.process.multivariate.MultivariateIndependent;
import com.lanvorio.quasar.stochastic.process.univariate.ARModel;

import java.util.Map;
import java.util.Random;

import org.junit.Test;

public class CompositeProcessTest {

	/** Combined, aggregated and interpolated processes over deterministic counters x = t and y = 10 t. */
	@Test
	public void combinedAggregatedInterpolated() {
		ARModel x = ARModel.create("x", 1, 0, 1.0);
		CombinedProcess combined = new CombinedProcess(x, ARModel.create("y", 10, 0, 1.0));
		// Two steps of +1 and +10 from the start give x = 2 and y = 20.
		State state = combined.getInitialState().nextState().nextState();
		assertEquals(2, state.getValue("x"), 0);
		assertEquals(20, state.getValue("y"), 0);
		// Its state variable at stage t is named "x" + t at index 0, so the combined process has
		// to look names up per stage; at stage 2, "x2" reads x's value 2.
		MarkovProcess named = new MarkovProcess() {
			public Random getGenerator() { return null; }
			public State getInitialState() { return x.getInitialState(); }
			public Map<String, Integer> getStateVariables(int stage) { return Map.of("x" + stage, 0); }
		};
		assertEquals(2, new CombinedProcess(named).getInitialState().getExpectedState(2).getValue("x2"), 0);

		AggregatedProcess aggregated = AggregatedProcess.createFixedLength(x, 3);
		assertEquals(aggregated.getStateVariables(0), aggregated.getStateVariables(1));
		// With length 3, one aggregated step covers inner stages 3, 4 and 5: x_mean = (3 + 4 + 5)
		// / 3 = 4, and x_2, the last of the three, is 5.
		state = aggregated.getInitialState().nextState();
		assertEquals(4, state.getValue("x_mean"), 1e-12);
		assertEquals(5, state.getValue("x_2"), 0);
		// the inner names in another order than their values
		MultivariateIndependent pair = MultivariateIndependent.createStationary(new String[] {"demand", "price"},
				MultivariateNormal.create(new double[] {20, 7}, null));
		state = AggregatedProcess.createFixedLength(pair, 2).getInitialState();
		assertEquals(20, state.getValue("demand_mean"), 0);
		assertEquals(7, state.getValue("price_mean"), 0);
		assertEquals(20, state.getValue("demand_1"), 0);
		assertEquals(7, state.getValue("price_0"), 0);

		for (InterpolatedProcess interpolated : new InterpolatedProcess[] { InterpolatedProcess.createLinearInterpolation(combined, 2, 5),
				InterpolatedProcess.createSplineInterpolation(combined, 2, 5) }) {
			state = interpolated.getInitialState().nextState().nextState();
			// The index that getStateVariables gives for each name must point to the same number
			// in getValues() that getValue returns for that name.
			for (Map.Entry<String, Integer> entry : interpolated.getStateVariables(2).entrySet())
				assertEquals(entry.getKey(), state.getValue(entry.getKey()), state.getValues()[entry.getValue()], 0);
		}
	}
}
