/*
 * Holds one stage's values of a TimeSeriesModel together with the map from variable names to
 * positions. Moving forward, whether random or expected, is left to the model.
 */
package com.lanvorio.quasar.stochastic.process;

import java.util.Arrays;
import java.util.Map;

public class TimeSeriesState implements State {


	private TimeSeriesModel model;
	private Map<String,Integer> stateVariableIndices;
	private double[] values;
	private int stage;	


	public TimeSeriesState(TimeSeriesModel model,Map<String,Integer> stateVariables, double[] values,int stage) {
		this.model=model;
		this.stateVariableIndices=stateVariables;
		// The array is kept as given and getValues hands out that same array, so changes made by
		// either side show in this state.
		this.values=values;
		this.stage=stage;
	}

	public int getStage() {return stage;}


	@Override
	public double[] getValues() { return values;}

	@Override
	public double getValue(String stateVariableName) {	
		// Unknown names throw instead of returning a default.
		if (!stateVariableIndices.containsKey(stateVariableName)) throw new IllegalStateException("The state variable '"+stateVariableName+"' is unknown.");
		int index = stateVariableIndices.get(stateVariableName);		
		return values[index];
	}

	@Override
	public State nextState() {
		return model.nextRandomState(this);
	}

	@Override
	public Map<String, Integer> getStateVariables() {
		return stateVariableIndices;
	}

	@Override
	public String toString() {
		return Arrays.toString(values);				
	}
	
	@Override
	public State getExpectedState(int periodsAhead) {
		// With 0 periods the state itself is returned; otherwise the model is applied once per
		// period.
		TimeSeriesState state=this;
		for (int i=0;i<periodsAhead;i++) {
			state = model.nextExpectedState(state);  // retrieve path according to the drift of the process
		}
		return state;
	}


}
