package com.lanvorio.quasar.stochastic.process;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * A collection of several stochastic processes that box several underlying processes. This is useful if the
 * uncertainty basis is comprised of independent stochastic sub-processes.
 * 
 */
public class CombinedProcess implements MarkovProcess {
	private Random generator;
	private MarkovProcess[] processes;
	private Map<Integer,Map<String,Integer>> stageVariableCache; 
	
	/**
	 * Constructs a new combined process based on a list of processes. The first process in the array determines which Random
	 * generator is used.
	 * @param processes The sub-processes which are subsumed in the new markov process. 
	 */
	public CombinedProcess(MarkovProcess... processes) {
		this.generator = processes[0].getGenerator();
		this.processes = processes;
		stageVariableCache = new HashMap<>();
	}
	
	@Override
	public Random getGenerator() {
		return generator;
	}

	@Override
	public State getInitialState() {
		State[] states = new State[processes.length];
		for (int i = 0; i < processes.length; i++) {
			states[i] = processes[i].getInitialState();
		}
		return new CombinedState(this, states, 0);
	}

	@Override
	public Map<String, Integer> getStateVariables(int stage) {
		if (!stageVariableCache.containsKey(stage)) {
			Map<String, Integer> variables = new LinkedHashMap<>();
			int offset = 0;
			for (int i = 0; i < processes.length; i++) {
				Map<String,Integer> subVariables = processes[i].getStateVariables(stage);
				for (String variableName : subVariables.keySet()) {
					variables.put(variableName, offset + subVariables.get(variableName));
				}
				offset += subVariables.size();
			}
			stageVariableCache.put(stage, variables);
		}
		return stageVariableCache.get(stage);
	}

}
