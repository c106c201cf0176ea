package com.lanvorio.quasar.stochastic.process;

import java.util.Map;

/**
 * A state in a stochastic process. This is a wrapper around a just an array of double
 * numbers which provides utility functions such as the retrieval of a value using a
 * variable name.
 * 
 */
public interface State {
	/**
	 * Retrieves a value of a stage variable by name.
	 * @param varName The variable name. The list of variable names can be retrieved using {@link #getStateVariables()}.
	 * @return The value associated with the variable name.
	 */
	public double getValue(String varName);
	/**
	 * Generates the expected value of the wrapped underlying stochastic process (which can be nested) in a future stage.
	 * This is basically a variance reduction techniques that helps generating scenario trees in which a
	 * recombination before the last stage is possible. However, it should not be used without a detailed understanding
	 * how the process works.
	 * @param nStages The number of stages to skip (>=1)
	 * @return The expected state after calling <code>nextState</code> nStages times.
	 */
	public State getExpectedState(int nStages);
	/**
	 * Retrieves the next state in the stochastic process using a randomly drawn number.
	 * @return The next state in the process.
	 */
	public State nextState();
	/**
	 * Retrieves a map of variable names by index in the array of underlying values (see {@link #getValues()}).
	 * @return A map with the variable names (key) and the index in the value array (value).
	 */
	public Map<String,Integer> getStateVariables();
	/**
	 * Retrieve the underlying state values. Note that to avoid confusion, do not use this call if your stochastic
	 * process contains derived variables.
	 * @return A double array with the state variables.
	 */
	public double[] getValues();
}
