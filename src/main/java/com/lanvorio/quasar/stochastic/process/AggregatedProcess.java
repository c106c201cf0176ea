package com.lanvorio.quasar.stochastic.process;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * This class is a wrapper around a markov process which aggregates forecasted values for
 * certain periods.
 * 
 */
public class AggregatedProcess implements MarkovProcess {
	private MarkovProcess process;
	private int[] periodsPerStage;
	private int[] variableCounts; 
	private List<Map<String,Integer>> stateVariableMaps;
	
	
	/**
	 * Constructs a process in which several periods are aggregated into single stages.
	 * @param process The underlying Markov process.
	 * @param periodsPerStage The number of periods that is aggregated into one stage.
	 * @return A new Markov process with aggregated stages.
	 */
	public static AggregatedProcess createFixedLength(MarkovProcess process, int periodsPerStage) {
		return new AggregatedProcess(process, new int[]{periodsPerStage});
	}

	
	/**
	 * Constructs a process in which several periods are aggregated in a variable number of periods 
	 * per stage.
	 * @param process The underlying Markov process.
	 * @param periodsPerStage The number of periods that is aggregated into one stage for each stage.
	 * E.g. if you want to aggregate 12 periods into the first stage, 2 periods into the second and
	 * 5 into the last stage, this array should look as follows: <code>new int[] {12,2,5}</code>
	 */
	public static AggregatedProcess createVariableLength(MarkovProcess process, int[] periodsPerStage) {
		return new AggregatedProcess(process, periodsPerStage);
	}	
	
	
	private AggregatedProcess(MarkovProcess process, int[] periodsPerStage) {
		stateVariableMaps = new ArrayList<>(periodsPerStage.length);
		// initialize state variable map
		State state = process.getInitialState();
		variableCounts = new int[periodsPerStage.length];
		for (int i = 0; i < periodsPerStage.length; i++) {
			Map<String,Integer> innerMap = state.getStateVariables();
			List<String> nameSet = new ArrayList<>(innerMap.keySet());
			// names in the order of their inner index, the order in which AggregatedState fills the values
			nameSet.sort(Comparator.comparing(innerMap::get));
			variableCounts[i] = nameSet.size();
			Map<String,Integer> stateVariableMap = new LinkedHashMap<>();
			stateVariableMaps.add(stateVariableMap);
			int index = 0;
			// mean values first
			for (String name: nameSet) {
				stateVariableMap.put(name + "_mean", index++);
			}
			// period-specific values
			for (int j = 0; j < periodsPerStage[i]; j++) {
				for (String name: nameSet) {
					stateVariableMap.put(name + "_" + j, index++);
				}
			}
			if (i < periodsPerStage.length-1) {
				// iterate to next stage unless we are on the last period
				state = state.nextState();
			}
		}
		
		this.periodsPerStage = periodsPerStage;
		this.process = process;
	}
	
	@Override
	public Random getGenerator() {
		return process.getGenerator();
	}

	@Override
	public State getInitialState() {
		State initialState = process.getInitialState();
		return new AggregatedState(initialState, 0, stateVariableMaps, periodsPerStage, variableCounts);
	}

	@Override
	public Map<String, Integer> getStateVariables(int stage) {
		return stateVariableMaps.get(stage % stateVariableMaps.size());
	}

}
