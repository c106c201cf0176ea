/*
 * Generates a vector of random numbers per stage, each drawn independently of the previous state.
 * The draws come from one distribution for all stages or from a list cycled by stage. Optional
 * per-component bounds turn sampling into rejection sampling, and an optional fixed initial vector
 * replaces the first random draw. Configuration methods return this so they can be chained before
 * states are generated.
 */
package com.lanvorio.quasar.stochastic.process.multivariate;

import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateDistribution;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.stochastic.process.TimeSeriesModel;
import com.lanvorio.quasar.stochastic.process.TimeSeriesState;
import com.lanvorio.quasar.tools.io.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Represents a vector of random numbers.
 * 
 */
public class MultivariateIndependent implements TimeSeriesModel {

	private static final Logger logger = Log.getLogger();

	private Map<String, Integer> stateIndices;

	private double[] initialValues;

	private MultivariateDistribution[] distributions;

	private Random generator;

	private boolean[] truncated;

	private double[] lowerBounds;

	private double[] upperBounds;

	/**
	 * Maps each name to its position. The bound arrays are sized by the name count, so a draw
	 * longer than that would index past them. Truncation starts off for every component.
	 */
	private MultivariateIndependent(String[] varnames, MultivariateDistribution... distributions) {
		this.distributions = distributions;
		this.stateIndices = new HashMap<>();
		for (int i = 0; i < varnames.length; i++) {
			this.stateIndices.put(varnames[i], i);
		}
		this.generator = new Random();
		this.truncated = new boolean[varnames.length];
		this.lowerBounds = new double[varnames.length];
		this.upperBounds = new double[varnames.length];
	}

	public static MultivariateIndependent createStationary(String[] varnames, MultivariateDistribution dist) {
		return new MultivariateIndependent(varnames, dist);
	}

	/**
	 * Stage k uses dist[k % dist.length], so with three distributions stage 4 uses dist[1]; the
	 * stationary factory is the single-entry case.
	 */
	public static MultivariateIndependent createNonStationary(String[] varnames,
	        MultivariateDistribution[] dist) {
		return new MultivariateIndependent(varnames, dist);
	}

	public MultivariateIndependent generator(Random generator) {
		this.generator = generator;
		return this;
	}

	public MultivariateIndependent initialState(double[] init) {
		this.initialValues = init;
		return this;
	}

	public MultivariateIndependent truncate() {
		// Bounds each component of the first distribution to [0, +inf). Lower bounds keep their
		// current value, which is 0 unless set earlier by the three-argument form.
		for (int i = 0; i < this.distributions[0].getDim(); i++) {
			this.truncated[i] = true;
			this.upperBounds[i] = Double.POSITIVE_INFINITY;
		}
		return this;
	}

	public MultivariateIndependent truncate(int dim, double min, double max) {
		this.truncated[dim] = true;
		this.lowerBounds[dim] = min;
		this.upperBounds[dim] = max;
		return this;
	}

	@Override
	public State getInitialState() {
		if (this.initialValues != null) {
			return new TimeSeriesState(this, this.stateIndices, this.initialValues, 0);
		}
		// Without fixed values, the initial vector is drawn from the first distribution, so it
		// differs between calls.
		return new TimeSeriesState(this, this.stateIndices, this.distributions[0].getRandomNumber(this.generator), 0);
	}

	@Override
	public TimeSeriesState nextExpectedState(TimeSeriesState state) {

		int stage = state.getStage() + 1;

		return new TimeSeriesState(this,
		                this.stateIndices,
		                this.distributions[stage % this.distributions.length].getExpectedValue(),
		                stage);
	}

	@Override
	public TimeSeriesState nextRandomState(TimeSeriesState state) {

		int stage = state.getStage() + 1;

		int attempts = 0;

		double[] r;

		while (true) {
			boolean found = true;
			attempts++;

			if (attempts % 10_000 == 0) {
				logger.warning(String.format("An element of the random vector is still negative after %d iterations. ", attempts));
			}

			// The whole vector is redrawn when any truncated component falls outside its bounds.
			// The loop has no attempt limit and only logs a warning every 10,000 tries.
			r = this.distributions[stage % this.distributions.length].getRandomNumber(this.generator);
			for (int j = 0; j < r.length; j++) {
				if (this.truncated[j] && (r[j] < this.lowerBounds[j] || r[j] > this.upperBounds[j])) {
					found = false;
				}
			}
			if (found) {
				break;
			}
		}

		return new TimeSeriesState(this, this.stateIndices, r, stage);
	}

	@Override
	public Random getGenerator() {

		// Falls back to a new unseeded Random only when generator(null) has cleared the field.
		if (this.generator != null) {
			return this.generator;
		}

		logger.fine(MultivariateIndependent.class.getSimpleName()
		            + ": The random number generator used is thread-dependent. Initial random seeds will be ignored.");

		return new Random();
	}

	@Override
	public int getDim() {
		return this.distributions.length;
	}

	@Override
	public Map<String, Integer> getStateVariables(int stage) {
		return this.stateIndices;
	}

}
