package com.lanvorio.quasar.stochastic.process;

import java.util.Map;
import java.util.Random;

/**
 * Represents a stochastic process that evolves over stages with a Markov property.
 * 
 */
public interface MarkovProcess {
	/**
	 * @return The Random object used to produce random numbers.
	 */
	public Random getGenerator();
	/**
	 * The initial state of the process.
	 * @return A new state instance. Subsequent stages can be derived by calling <code>getInitialState().nextState()</code>.
	 */
	public State getInitialState();
	/**
	 * The variable names in a state at a particular stage. 
	 * @param stage The stage index (>=0) in the process.
	 * @return A map with the variable names (key) and the index in a double array (value).
	 */
	public Map<String,Integer> getStateVariables(int stage);

}
