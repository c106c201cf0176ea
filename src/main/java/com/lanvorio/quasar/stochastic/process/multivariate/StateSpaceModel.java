package com.lanvorio.quasar.stochastic.process.multivariate;

import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateNormal;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.stochastic.process.TimeSeriesModel;
import com.lanvorio.quasar.stochastic.process.TimeSeriesState;
import com.lanvorio.quasar.tools.io.Log;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A state model has two essential equations:
 * 
 * <pre>
 * State equation: x_t = A*x_{t-1} + e_t
 * Output (or observation) equation: y_t = B*x_t + d_t
 * </pre>
 * 
 * where <code>e_t</code> is the process noise and <code>d_t</code> the observation noise. The state variables are kept separately from the
 * measurement (observation) values in the state vector.
 *
 */
public class StateSpaceModel implements TimeSeriesModel {

	/**
	 * Number of state variables and number of measurement variables.
	 */
	private int numStates, numMeasurements;

	private Map<String, Integer> variableIndices;

	/**
	 * Process noise distributions per stage.
	 */

	private MultivariateNormal[] processNoise;

	/** Observation noise distributions per stage. */

	private MultivariateNormal[] observationNoise;

	/** Apply exponential transformation */
	private boolean[] logtransformed;

	private boolean[] multiplied;

	/**
	 * State transition matrices A, indexed by stage.
	 */
	private double[][][] transitionMatrices;

	/**
	 * Output matrices B, indexed by stage.
	 */
	private double[][][] outputMatrices;

	private double[] initialVector;

	private static Logger logger = Log.getLogger();

	private boolean[] truncated;

	private double[] lowerBounds;

	private double[] upperBounds;

	private int warmUpStages;

	private int initialStage;

	/**
	 * The number of stages, used primarily to get the correct transition matrices.
	 */
	private int numStages;

	/**
	 * For stationary state space models, the input matrices A and B are of dimension 1 in their time index t.
	 */
	public StateSpaceModel(int numStages, int numStates, int numMeasurements, String[] stateNames, String[] measurementNames, double[] initialState,
					double[] initialMeasurement, double[][][] transitionMatrix, double[][][] outputMatrix, double[][] mean1, double[][][] covariance1,
					double[][] mean2, double[][][] covariance2) {

		this.numStages = numStages;
		this.numStates = numStates;
		this.numMeasurements = numMeasurements;

		if (this.numStages == outputMatrix.length && this.numStages == mean1.length && this.numStages == mean2.length && this.numStages == covariance1.length) {
			// all ok
		} else {
			throw new IllegalArgumentException("Parameter arrays must have the same length in the time dimension.");
		}

		this.numStates = initialState.length;
		this.numMeasurements = initialMeasurement.length;

		this.truncated = new boolean[this.numMeasurements];
		this.logtransformed = new boolean[this.numMeasurements];

		this.multiplied = new boolean[this.numStates];

		this.lowerBounds = new double[this.numMeasurements];
		this.upperBounds = new double[this.numMeasurements];

		// Initialize process noise

		this.processNoise = new MultivariateNormal[numStages];

		for (int i = 0; i < numStages; i++) {
			if (this.numStates != initialState.length || this.numStates != transitionMatrix[i].length || this.numStates != mean1[i].length
							|| this.numStates != covariance1[i].length) {
				throw new IllegalArgumentException("Make sure that all parameter vectors are of the same dimension.");
			}

			this.processNoise[i] = MultivariateNormal.create(mean1[i], covariance1[i]);
		}

		// Initialize observation noise

		this.observationNoise = new MultivariateNormal[numStages];

		for (int i = 0; i < numStages; i++) {
			if (this.numMeasurements != initialMeasurement.length || this.numMeasurements != mean2[i].length || this.numMeasurements != outputMatrix[i].length
							|| (covariance2 != null && covariance2[i] != null && this.numMeasurements != covariance2[i].length)) {
				throw new IllegalArgumentException("Make sure that all parameter vectors are of the same dimension.");
			}

			if (covariance2 == null || covariance2[i] == null) {
				this.observationNoise[i] = MultivariateNormal.create(mean2[i], null);
			} else {
				this.observationNoise[i] = MultivariateNormal.create(mean2[i], covariance2[i]);
			}
		}

		// Initialize mappings for variable names

		this.variableIndices = new LinkedHashMap<>();

		for (int i = 0; i < stateNames.length; i++) {
			this.variableIndices.put(stateNames[i], i);
		}

		// Add measurement names and likewise store their indices

		for (int i = 0; i < measurementNames.length; i++) {

			this.variableIndices.put(measurementNames[i], i + this.numStates);
		}

		this.initialVector = ArrayUtils.addAll(initialState, initialMeasurement);

		this.transitionMatrices = transitionMatrix;
		this.outputMatrices = outputMatrix;
	}

	// Factory methods

	/**
	 * @return a stationary state space model
	 */
	public static StateSpaceModel createStationary(int numStates, int numMeasurements, String[] stateNames, String[] measurementNames, double[] initialState,
					double[] initialMeasurement, double[][] transitionMatrix, double[][] outputMatrix, double[] mean1, double[][] covariance1, double[] mean2,
					double[][] covariance2) {

		return new StateSpaceModel(1, numStates, numMeasurements, stateNames, measurementNames, initialState, initialMeasurement, new double[][][] { transitionMatrix },
						new double[][][] { outputMatrix }, new double[][] { mean1 }, new double[][][] { covariance1 }, new double[][] { mean2 },
						new double[][][] { covariance2 });
	}

	/**
	 * @return a non-stationary state space model
	 */
	public static StateSpaceModel createNonstationary(int numStages, int numStates, int numMeasurements, String[] stateNames, String[] measurementNames,
					double[] initialState, double[] initialMeasurement, double[][][] transitionMatrix, double[][][] outputMatrix, double[][] mean1,
					double[][][] covariance1, double[][] mean2, double[][][] covariance2) {

		return new StateSpaceModel(numStages, numStates, numMeasurements, stateNames, measurementNames, initialState, initialMeasurement, transitionMatrix,
						outputMatrix, mean1, covariance1, mean2, covariance2);
	}

	public StateSpaceModel logtransformAll() {

		for (int i = 0; i < this.numMeasurements; i++) {
			this.logtransform(i);
		}
		return this;
	}

	public StateSpaceModel multiplyAllErrors() {

		for (int i = 0; i < this.numStates; i++) {
			this.multiplyError(i);
		}
		return this;
	}

	public StateSpaceModel multiplyError(int index) {
		this.multiplied[index] = true;
		return this;
	}

	public StateSpaceModel logtransform(String name) {
		this.logtransform(this.variableIndices.get(name) - this.numStates);
		return this;
	}

	public StateSpaceModel logtransform(int index) {
		this.logtransformed[index] = true;
		return this;
	}

	/**
	 * Determines whether there are any non-linear transformations.
	 */
	public boolean hasLogtransform() {
		for (int i = 0; i < this.numMeasurements; i++) {
			if (this.logtransformed[i]) {
				return true;
			}
		}
		return false;
	}

	public StateSpaceModel processNoise(MultivariateNormal[] dist) {
		this.processNoise = dist;
		return this;
	}

	public StateSpaceModel observationNoise(MultivariateNormal[] dist) {
		this.observationNoise = dist;
		return this;
	}

	public StateSpaceModel truncateZero() {
		Arrays.fill(this.truncated, true);
		this.upperBounds = new double[this.numMeasurements];
		Arrays.fill(this.upperBounds, Double.POSITIVE_INFINITY);
		return this;
	}

	public StateSpaceModel truncate(int index, double min, double max) {
		this.truncated[index] = true;
		this.lowerBounds[index] = min;
		this.upperBounds[index] = max;
		return this;
	}

	public StateSpaceModel setInitialStage(int stage) {
		this.initialStage = stage;
		return this;
	}

	@Override
	public State getInitialState() {

		State state = new TimeSeriesState(this, this.variableIndices, this.initialVector, this.initialStage);

		// Travel forward in time after the initial state

		for (int i = 0; i < this.warmUpStages; i++) {
			state = state.nextState();
		}

		return state;
	}

	/**
	 * Sets the number of stages that are simulated before the initial state is returned.
	 */
	public StateSpaceModel warmUpPhase(int numStages) {
		if (numStages < 0) {
			throw new IllegalArgumentException("The number of stages used for the warmup phase has to be greater or equal to zero.");
		}
		this.warmUpStages = numStages;
		return this;
	}

	/**
	 * Add measurements with the given observation noise to a state vector.
	 * 
	 * @return true if the result is consistent with the boundaries.
	 */
	public boolean addMeasurements(int stage, double[] next, double[] shock) {

		for (int i = 0; i < this.numMeasurements; i++) {
			next[i + this.numStates] = shock == null ? 0 : shock[i];
			for (int j = 0; j < this.numStates; j++) {
				next[i + this.numStates] += this.outputMatrices[stage % this.numStages][i][j] * next[j];
			}

			// Log-transformation

			if (this.logtransformed[i]) {
				next[i + this.numStates] = Math.exp(next[i + this.numStates]);
			}

			// Check, if observation is within the boundaries

			if (this.truncated[i]) {
				if (next[i + this.numStates] < this.lowerBounds[i] || next[i + this.numStates] > this.upperBounds[i]) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Add the expected measurements (observations) to a state vector.
	 * 
	 * @return true if the result is consistent with the boundaries.
	 */
	public boolean addMeasurements(int stage, double[] next) {

		final double[] shock = this.observationNoise[stage % this.observationNoise.length].getExpectedValue();

		for (int i = 0; i < this.numMeasurements; i++) {
			next[i + this.numStates] = shock == null ? 0 : shock[i];
			for (int j = 0; j < this.numStates; j++) {
				next[i + this.numStates] += this.outputMatrices[stage % this.numStages][i][j] * next[j];
			}

			// Log-transformation

			if (this.logtransformed[i]) {
				next[i + this.numStates] = Math.exp(next[i + this.numStates]);
			}

			// Check, if observation is within the boundaries

			if (this.truncated[i]) {
				if (next[i + this.numStates] < this.lowerBounds[i] || next[i + this.numStates] > this.upperBounds[i]) {
					return false;
				}
			}
		}
		return true;
	}

	/** Generate a randomized state from a given one */
	@Override
	public TimeSeriesState nextRandomState(TimeSeriesState s) {

		final int stage = s.getStage();

		double[] processShock = this.processNoise[stage % this.processNoise.length].getRandomNumber(null);
		double[] measurementNoise = this.observationNoise[stage % this.observationNoise.length].getRandomNumber(null);

		// Linear transformation of the state vector using the state matrix plus random noise.

		if (this.numStages > 1 && stage >= this.numStages) {
			throw new ArrayIndexOutOfBoundsException("The number of simulated stages exceeds the number of time-dependent parameters.");
		}

		double[] next = new double[this.numStates + this.numMeasurements];

		double[] values = s.getValues();

		int iterations = 0;

		while (true) {

			boolean discard = false;
			iterations++;

			if (iterations % 1000 == 0) {
				logger.warning(String.format("An element of the random vector is still negative after %d iterations. ", iterations));
			}

			// linear transformation of the state variable

			for (int i = 0; i < this.numStates; i++) {

				next[i] = 0;

				for (int j = 0; j < this.numStates; j++) {
					next[i] += this.transitionMatrices[stage % this.numStages][i][j] * values[j];
				}

				next[i] = this.multiplied[i] ? next[i] * processShock[i] : next[i] + processShock[i];

			}

			// Draw new noise if a measurement lies outside the given bounds

			if (!this.addMeasurements(stage, next, measurementNoise)) {
				discard = true;
				processShock = this.processNoise[stage % this.processNoise.length].getRandomNumber(ThreadLocalRandom.current());
				measurementNoise = this.observationNoise[stage % this.observationNoise.length].getRandomNumber(ThreadLocalRandom.current());
			}

			if (!discard) {
				break;
			}

		}

		return new TimeSeriesState(this, this.variableIndices, next, stage + 1);

	}

	@Override
	public TimeSeriesState nextExpectedState(TimeSeriesState s) {
		final int stage = s.getStage();
		double[] processShock = this.processNoise[stage % this.processNoise.length].getExpectedValue();
		double[] next = new double[this.numStates + this.numMeasurements];
		for (int i = 0; i < this.numStates; i++) {
			for (int j = 0; j < this.numStates; j++) {
				next[i] += this.transitionMatrices[stage % this.numStages][i][j] * s.getValues()[j];
			}
			next[i] = this.multiplied[i] ? next[i] * processShock[i] : next[i] + processShock[i];
		}
		this.addMeasurements(stage, next);
		return new TimeSeriesState(this, this.variableIndices, next, stage + 1);
	}

	@Override
	public Random getGenerator() {
		logger.fine(StateSpaceModel.class.getSimpleName()
						+ ": The random number generator used in state space models is thread-dependent. Initial random seeds will be ignored.");
		return new Random();
	}

	@Override
	public int getDim() {
		return 0;
	}

	@Override
	public Map<String, Integer> getStateVariables(int stage) {
		return this.variableIndices;
	}

}
