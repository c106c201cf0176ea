/*
 * Holds one stage of a stored time series sample as a value vector plus a name-to-index map.
 * Expected future states are read from the owning sample's precomputed means rather than
 * simulated.
 */
package com.lanvorio.quasar.stochastic.process;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

final class SampleState implements State, Serializable {

	private static final long serialVersionUID = 7975609685343093262L;

	private Map<String, Integer> stateVariables;

	private double[] values;

	private TimeSeriesSample sample;

	private int stage;

	SampleState() {
	}

	public SampleState(TimeSeriesSample sample, Map<String, Integer> stateVariables, double[] values, int stage) {

		this.sample = sample;
		this.stateVariables = stateVariables;
		this.values = values;
		this.stage = stage;
	}

	@Override
	public final State nextState() {
		return null;
	}

	@Override
	public final double getValue(String stateVariable) {
		if (!this.stateVariables.containsKey(stateVariable)) {
			throw new IllegalStateException("The state variable '" + stateVariable + "' is unknown.");
		}
		return this.values[this.stateVariables.get(stateVariable)];
	}

	@Override
	public final Map<String, Integer> getStateVariables() {
		return this.stateVariables;
	}

	@Override
	public final double[] getValues() {
		// Returns the stored array itself, so writes by a caller change this state.
		return this.values;
	}

	@Override
	public final State getExpectedState(int periodsAhead) {
		// Looks up the sample's mean state at the absolute stage, so stage 3 with two periods
		// ahead reads entry 5.
		return this.sample.meanStates.get(this.stage + periodsAhead);
	}

	@Override
	public final String toString() {
		return Arrays.toString(this.values);
	}

}
