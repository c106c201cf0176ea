/*
 * Builds one coarse state out of a window of consecutive states of a finer process, where window
 * lengths and variable counts repeat cyclically over the stages. The constructor walks the wrapped
 * state forward through the window and keeps the last state it reached. Each nextState therefore
 * starts the next window one step past that state, so windows never overlap.
 */
package com.lanvorio.quasar.stochastic.process;

import java.util.List;
import java.util.Map;

final class AggregatedState implements State {


	/**
	 * For n variables and p periods, the first n slots hold each variable's mean over the window,
	 * followed by p blocks of n raw values, one block per period.
	 */
	private double[] values; 
	private int stage;
	private int[] periodsPerStage;
	private int[]variableCounts;
	private State state;
	private List<Map<String,Integer>> stateVariableMaps;

	/**
	 * The wrapped state must deliver exactly n values per period and p must be at least 1, or the
	 * writes run past the array.
	 */
	AggregatedState(State state,int stage,List<Map<String,Integer>> stateVariableMaps,int[] periodsPerStage,int[] variableCounts) {
		this.stage=stage;
		this.periodsPerStage=periodsPerStage;
		this.variableCounts=variableCounts;
		this.stateVariableMaps=stateVariableMaps;
		// Both arrays are indexed by stage modulo their length, so stage patterns repeat
		// cyclically.
		values=new double[this.variableCounts[stage%this.variableCounts.length]*(1+this.periodsPerStage[stage%this.periodsPerStage.length])];
		int index=0;
		for (Double value:state.getValues()) {
			values[index]=value;
			values[index+this.variableCounts[stage%this.variableCounts.length]]=value;

			index++;
		}
		// Starts at step 1 because the first period was already placed above. index keeps
		// counting, so index modulo n picks the variable to add to and index+n picks the raw slot.
		// With n=2, p=3 and states (1,2),(3,4),(5,6), the sums end at 9 and 12.
		for (int step=1;step<this.periodsPerStage[stage%this.periodsPerStage.length];step++) {
			state = state.nextState();
			for (Double value:state.getValues()) {
				values[index%this.variableCounts[stage%this.variableCounts.length]]+=value;
				values[index+this.variableCounts[stage%this.variableCounts.length]]=value;
				index++;
			}
		}
		// Turns the sums into means, 9/3=3 and 12/3=4 in the example, giving values
		// 3,4,1,2,3,4,5,6.
		for (int i=0;i<this.variableCounts[stage%this.variableCounts.length];i++) values[i]/=this.periodsPerStage[stage%this.periodsPerStage.length];
		this.state=state;
	}

	@Override
	public final double getValue(String stateVariableName) {
		Map<String,Integer> variables=stateVariableMaps.get(stage%this.periodsPerStage.length);
		if (!variables.containsKey(stateVariableName)) throw new IllegalStateException("The state variable '"+stateVariableName+"' is unknown.");
		int index=variables.get(stateVariableName);
		return values[index];	
	}

	@Override
	public final State nextState() {		
		return new AggregatedState(state.nextState(), stage+1,stateVariableMaps,periodsPerStage,variableCounts);
	}

	@Override
	public final Map<String,Integer> getStateVariables() {
		return stateVariableMaps.get(stage%periodsPerStage.length);
	}

	@Override
	public final double[] getValues() {
		return values;
	}

	@Override
	public final State getExpectedState(int periodsAhead) {
		throw new IllegalStateException("The method getExpectedStates(int) ist not implemented for the class AggregatedProcess.");
	}
}
