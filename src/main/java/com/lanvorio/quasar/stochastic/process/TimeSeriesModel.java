package com.lanvorio.quasar.stochastic.process;

/**
 * A Markov process which allows interim magnitudes of the uncertainty to be 
 * randomized. This makes it possible to support a wider range of time
 * series modeling techniques.
 * 
 *
 */
public interface TimeSeriesModel extends MarkovProcess {

	/**
	 * Retrieves a new stochastic beyond the given state.
	 * @param state The current state.
	 * @return A new random state which may be a future value to the given state
	 * or an interim value (depending on the level of looking ahead during sampling).
	 */
	public TimeSeriesState nextRandomState(TimeSeriesState state);
	/**
	 * Retrieves the expected future state of a given state. For example, if variance reduction
	 * is enabled.
	 * @param state The current state.
	 * @return The expected state.
	 */
	public TimeSeriesState nextExpectedState(TimeSeriesState state);
	/**
	 * Retrieves the number of stages in each period.
	 * @return dim in {1,2,...}
	 */
	public int getDim();
}
