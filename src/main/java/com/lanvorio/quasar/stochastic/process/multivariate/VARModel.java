package com.lanvorio.quasar.stochastic.process.multivariate;

import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateDistribution;
import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateLognormal;
import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateNormal;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.stochastic.process.TimeSeriesModel;
import com.lanvorio.quasar.stochastic.process.TimeSeriesState;
import com.lanvorio.quasar.tools.io.Log;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Implementation of a multivariate SSM for generic multivariate model.
 * A generic model with N variables and m lags includes all possible lags
 * for all variables.
 * However, not all coefficients have to be set (by default they are zero)
 * which means that there is only limited impact of a lagged value x_{j,l}
 * on x_{i,t}.
 * <br>
 * A VARModel is created with an array of attribute names.
 * It does not store the time series data.
 * The time series data has to be given to the VARModelBuilder first.
 * Then the VARModelBuilder will determine all the coefficients.
 *
 */
public class VARModel implements TimeSeriesModel {
	private int variableCount;
	private int stateDim;
	private Random generator;

	/**
	 * Mapping between the name of a column / input vector and its index
	 */
	private Map<String, Integer> stateVariables;
	/**
	 * An array of multivariate error distributions that are used to generate the error terms
	 * that are added to the autocorrelations in each step.
	 */
	private MultivariateDistribution errorDistributions[];
	/**
	 * An array of boolean values (depending on whether an attribute uses logarithmic transformation or not)
	 */
	private boolean[] logTransformed;

	/**
	 * An nxnxm array containing coefficients that can be used to compute the next state given the previous state
	 */
	private double[][][] coefficients;

	/**
	 * Number of lagged values
	 */
	private int[] lagCounts;

	/**
	 * Starting indices for each variable
	 */
	private int[] offsets;

	/**
	 * An array containing the values of the state vector
	 */
	private double[] stateValues;

	private static Logger logger = Logger.getLogger(VARModel.class.getName());

	/**
	 * An array defining for each variable whether it is truncated to a range or not
	 */
	private boolean[] truncated;

	/**
	 * An array with lower bounds for truncated variables
	 */
	private double[] lowerBound;

	/**
	 * An array with upper bounds for truncated variables
	 */
	private double[] upperBound;

	/**
	 * Number of stages that are being used until the model is initialized
	 */
	private int warmUpStages;

	/**
	 * Stage when the initial state is set up
	 */
	private int initialStage;

	/**
	 * Creates a multivariate SSM for a generic multivariate model that can have
	 * a different number of lags for each variable.
	 * <br>
	 * This class will set up all arrays and sizes that are required to represent
	 * the different lags. The number of lags of each variable is derived from
	 * the last non-zero coefficient.
	 *
	 * @param stateVariables   an array that defines the name of each variable
	 * @param coefficients     the coefficients set up for the lagged values
	 * @param errorDistributions the error distributions, used cyclically by stage
	 */
	public VARModel(String[] stateVariables, double[][][] coefficients, MultivariateDistribution... errorDistributions) {
		super();
		// Only the outer two dimensions are checked. computeNextState reads coefficients[d][a] up
		// to lagCounts[a] entries, so every inner array must be at least that long.
		if (stateVariables.length != coefficients.length || coefficients[0].length != coefficients.length)
			throw new IllegalArgumentException("Input parameter vectors invalid. Make sure that all parameter vectors are of the same dimension.");
		logger.setParent(Log.getLogger());
		variableCount = stateVariables.length;
		this.errorDistributions = errorDistributions;
		this.truncated = new boolean[variableCount];
		this.lowerBound = new double[variableCount];
		this.upperBound = new double[variableCount];
		// Create the map for the state
		this.stateVariables = new LinkedHashMap<>();

		offsets = new int[variableCount];
		lagCounts = new int[variableCount];
		// Every variable keeps at least one slot, its current value, even when no coefficient
		// refers to it. This also makes stateDim at least variableCount, so the later minimum
		// check never changes it.
		Arrays.fill(lagCounts, 1);

		// Count the number of lagged values for each variable to compute the state dimension
		for (int d = 0; d < variableCount; d++) {
			for (int attr = 0; attr < variableCount; attr++) {
				// This scans column d over all rows, so the lag count of variable d is the largest
				// lag at which any variable depends on it. If row 0 uses d up to lag 3 and row 1
				// up to lag 1, lagCounts[d] is 3.
				int lag = effectiveLag(coefficients[attr][d]);
				if (lagCounts[d] < lag) lagCounts[d] = lag;
			}
			stateDim += lagCounts[d];
			// Variables occupy consecutive blocks of the state vector. With lagCounts {2,1,3} the
			// offsets are {0,2,3} and stateDim is 6.
			if (d > 0) offsets[d] = offsets[d - 1] + lagCounts[d - 1];
			// Define a name for each variable
			this.stateVariables.put(stateVariables[d], offsets[d]);
			// ..., and for each lagged value
			for (int l = 1; l < lagCounts[d]; l++) {
				// Lag slots are named "name:l" for l from 1. Slot 0 of each block carries the bare
				// name.
				this.stateVariables.put(stateVariables[d] + ":" + l, offsets[d] + l);
			}
		}
		this.coefficients = coefficients;

		if (stateDim < variableCount) stateDim = variableCount;

		this.logTransformed = new boolean[variableCount];

		this.stateValues = new double[stateDim];
	}

	/**
	 * Returns the 1-based position of the last nonzero coefficient, or 0 if all are zero. {0.5, 0,
	 * 0.2, 0} gives 3, because interior zeros still count toward the lag.
	 */
	private static int effectiveLag(double[] coeffs) {
		int lag = 0;
		for (int i = 0; i < coeffs.length; i++) if (coeffs[i] != 0) lag = i + 1;
		return lag;
	}

	/**
	 * Returns a state space model with normal distributed errors and a given covariance matrix.
	 *
	 * @param stateVariables   the array of state variables
	 * @param offset           the mean of the error distribution
	 * @param covariance       an nxn matrix containing the covariances of the i-th error term with the j-th error term
	 * @param coefficients     an nxnxm vector containing the coefficients
	 * @param toBeLogTransformed true, if the variables of this state representation should be log transformed
	 * @return                 the state space model
	 */
	public static VARModel create(String[] stateVariables, double[] offset, double[][] covariance, double[][][] coefficients, boolean toBeLogTransformed) {
		MultivariateNormal distribution = null;
		// MultivariateLognormal is assignable to MultivariateNormal here. Lognormal errors go with
		// the log transform because computeNextState multiplies log-transformed values by their
		// error term instead of adding it.
		if (toBeLogTransformed) distribution = MultivariateLognormal.create(offset, covariance);
		else distribution = MultivariateNormal.create(offset, covariance);
		VARModel model = new VARModel(stateVariables, coefficients, distribution);
		if (toBeLogTransformed) return model.logTransformAll();
		return model;
	}

	/**
	 * Returns a state space model with a reduced normal error distribution and a given covariance matrix.
	 *
	 * @param stateVariables   the array of state variables
	 * @param offset           the mean of the error distribution
	 * @param covariance       an nxn matrix containing the covariances of the i-th error term with the j-th error term
	 * @param coefficients     an nxnxm vector containing the coefficients
	 * @param toBeLogTransformed true, if the variables of this state representation should be log transformed
	 * @return                 the state space model
	 */
	public static VARModel createReduced(String[] stateVariables, double[] offset, double[][] covariance, double[][][] coefficients, boolean toBeLogTransformed) {
		MultivariateNormal distribution = null;
		if (toBeLogTransformed) distribution = MultivariateLognormal.createReduced(offset, covariance);
		else distribution = MultivariateNormal.createReduced(offset, covariance);
		VARModel model = new VARModel(stateVariables, coefficients, distribution);
		if (toBeLogTransformed) return model.logTransformAll();
		return model;
	}

	/**
	 * Creates a multivariate autoregressive process with a given number of attributes
	 * and a different number of for the lagged values of each variable.
	 * To determine the coefficients see the VARModelBuilder.
	 *
	 * @param stateVariables   the array of state variables
	 * @param coefficients     the coefficients set up for the lagged values
	 * @param errorDistributions the error distributions, used cyclically by stage
	 * @return                 a multivariate SSM representation of the model
	 */
	public static VARModel create(String[] stateVariables, double[][][] coefficients, MultivariateDistribution... errorDistributions) {
		return new VARModel(stateVariables, coefficients, errorDistributions);
	}

	/**
	 * Sets the logarithmic transform flag for a state
	 * @param index of the state
	 * @return this
	 */
	public VARModel logTransform(int index) {
		this.logTransformed[index] = true;
		// computeNextState takes Math.log of the lagged values of log-transformed variables, and a
		// zero start value would give negative infinity. It is therefore replaced by 1, whose
		// logarithm is 0. Nonzero values are kept, and a zero set later through initialState is
		// not replaced.
		for (int l = 0; l < lagCounts[index]; l++) if (stateValues[offsets[index] + l] == 0) stateValues[offsets[index] + l] = 1;
		return this;
	}

	/**
	 * Sets the logarithmic transform flag for all states
	 * @return this
	 */
	public VARModel logTransformAll() {
		for (int i = 0; i < variableCount; i++) this.logTransform(i);
		return this;
	}

	/** Sets the multivariate array of error distributions that is used to generate model errors */
	public VARModel distribution(MultivariateDistribution[] distribution) {
		this.errorDistributions = distribution;
		return this;
	}

	/**
	 * Sets the random number generator used to sample the error terms.
	 *
	 * @param generator the random number generator
	 * @return this
	 */
	public VARModel generator(Random generator) {
		this.generator = generator;
		return this;
	}

	/**
	 * Sets a number of stages with an automatically generated warm-up phase
	 * that is used for the initialization of the generator.
	 *
	 * @param stages number of stages
	 * @return this
	 */
	public VARModel warmUpPhase(int stages) {
		if (stages < 0) throw new IllegalArgumentException("The number of stages used for the warmup phase has to be greater or equal to zero.");
		// getInitialState advances this many times through nextState before returning the state.
		this.warmUpStages = stages;
		return this;
	}

	/**
	 * Truncates all values below the lower bound (zero by default) and removes the upper bounds.
	 * @return this
	 */
	public VARModel truncateZero() {
		Arrays.fill(truncated, true);
		// Lower bounds are left as they are: zero, unless truncate set them earlier for a
		// variable. Any previous upper bounds are discarded.
		upperBound = new double[variableCount];
		Arrays.fill(upperBound, Double.POSITIVE_INFINITY);
		return this;
	}

	/**
	 * Truncates a value such that it is within a given range.
	 *
	 * @param index of the state
	 * @param lowerBound of the state
	 * @param upperBound of the state
	 * @return this
	 */
	public VARModel truncate(int index, double lowerBound, double upperBound) {
		this.truncated[index] = true;
		// The lower bound is tested first, so if lowerBound is greater than upperBound, a value
		// below the lower bound still ends at the lower bound.
		this.lowerBound[index] = lowerBound;
		this.upperBound[index] = upperBound;
		return this;
	}

	/**
	 * Sets the initial values of all variables for a given lag.
	 * Variables with fewer lagged values are skipped.
	 *
	 * @return this
	 */
	public VARModel initialState(int lag, double[] initialState) {
		// Slot 0 is the current value and slot l is the value l steps further back. A lag at or
		// beyond a variable's lag count is ignored for that variable. initialState may be shorter
		// than variableCount but not longer.
		for (int d = 0; d < initialState.length; d++)
			if (lag < lagCounts[d])
				stateValues[offsets[d] + lag] = initialState[d];
		return this;
	}

	/**
	 * Sets the initial stage to be used for the state space model.
	 * @param stage
	 * @return this
	 */
	public VARModel setInitialStage(int stage) {
		this.initialStage = stage;
		return this;
	}

	/**
	 * Returns the number of a variable from its name
	 * @param variableName
	 * @return index
	 */
	private int indexOf(String variableName) {
		return Arrays.binarySearch(offsets, this.stateVariables.get(variableName));
	}

	/**
	 * Returns the error distribution
	 * @param index of the stage
	 * @return distribution
	 */
	public MultivariateDistribution getErrorDistribution(int index) {
		// Stage indices wrap around. With 12 distributions, stage 13 uses distribution 1.
		return errorDistributions[index % errorDistributions.length];
	}

	/**
	 * Returns the coefficient vector for a given attribute
	 * @param affectedAttribute variable in which the value is affected
	 * @param causedByAttribute variable from which the value comes
	 * @return the coefficients for a given attribute
	 */
	public double[] getCoefficients(String affectedAttribute, String causedByAttribute) {
		return getCoefficients(indexOf(affectedAttribute), indexOf(causedByAttribute));
	}

	/**
	 * Returns the coefficient vectors where the values of one variable
	 * affect the next state of another variable.
	 * @param affectedAttribute index of the variable in which the value is affected
	 * @param causedByAttribute index of the variable from which the value comes
	 * @return the coefficients of a given attribute
	 */
	public double[] getCoefficients(int affectedAttribute, int causedByAttribute) {
		return coefficients[affectedAttribute][causedByAttribute];
	}

	@Override public State getInitialState() {
		// The state is built on stateValues itself, as set through initialState and logTransform.
		State state = new TimeSeriesState(this, stateVariables, stateValues, initialStage);
		for (int stage =0; stage < warmUpStages; stage++)
			state = state.nextState();
		return state;
	}

	/**
	 * Slot offsets[a]+l of the previous state holds the value l+1 steps back from the new state
	 * and is weighted by coefficients[d][a][l]. Log-transformed inputs enter as logarithms. A
	 * log-transformed output is exp of the weighted sum times its error term; other outputs add
	 * the error term. There is no intercept, so a constant or seasonal level reaches the state
	 * only through the error distribution's mean.
	 */
	private TimeSeriesState computeNextState(TimeSeriesState state, double[] errorTerms) {
		int stage = state.getStage();
		double[] stateVector = new double[stateDim];

		// Set the current state that is passed to the recent state
		double[] previousState = state.getValues();
		// Shift the previous values and leave the current values empty
		for (int d = 0; d < this.variableCount; d++) {
			for (int l = 2; l <= lagCounts[d]; l++)
				stateVector[offsets[d] + l - 1] = previousState[offsets[d] + l - 2];
		}
		// Compute the new state from all variables (considering the ones with lagged values)
		for (int d = 0; d < this.variableCount; d++) {
			// Set the current value to zero first
			stateVector[offsets[d]] = 0;
			// Loop over all variables
			for (int a = 0; a < this.variableCount; a++){
				// Loop over the number of lagged values for each variable
				for (int l = 0; l < lagCounts[a]; l++)
					// Add the product of coefficients and their associated lagged values
					if (this.coefficients[d][a][l] != 0) stateVector[offsets[d]] += this.coefficients[d][a][l] * (this.logTransformed[a] ? Math.log(previousState[offsets[a] + l]) : previousState[offsets[a] + l]);
			}
			// Include the error terms into the computation of the next random state
			if (this.logTransformed[d]) stateVector[offsets[d]] = Math.exp(stateVector[offsets[d]]) * errorTerms[d];
			else stateVector[offsets[d]] = stateVector[offsets[d]] + errorTerms[d];
			// Truncation is applied after the error term. A NaN, such as the logarithm of a
			// negative lagged value, fails both comparisons and passes through unchanged.
			if (this.truncated[d]) {
				if (stateVector[offsets[d]] < lowerBound[d]) stateVector[offsets[d]] = lowerBound[d];
				else if (stateVector[offsets[d]] > upperBound[d]) stateVector[offsets[d]] = upperBound[d];
			}
		}
		return new TimeSeriesState(this, stateVariables, stateVector, stage + 1);
	}

	@Override public TimeSeriesState nextRandomState(TimeSeriesState state) {
		// The distribution is chosen by the stage of the state being produced. Moving from stage 0
		// to 1 uses errorDistributions[1 % length].
		int stage = state.getStage() + 1;
		double[] errorTerms = errorDistributions[stage % errorDistributions.length].getRandomNumber(this.generator);
		return computeNextState(state, errorTerms);
	}

	@Override public TimeSeriesState nextExpectedState(TimeSeriesState state) {
		// Uses the same index as nextRandomState, with the expected error in place of a sample.
		// For a log-transformed variable this is a factor rather than an offset.
		double[] errorTerms = errorDistributions[(state.getStage() + 1) % errorDistributions.length].getExpectedValue();
		return computeNextState(state, errorTerms);
	}

	@Override
	public Random getGenerator() {
		// Without a set generator, each call returns a fresh unseeded Random, so draws are not
		// reproducible and no two calls share a stream. nextRandomState passes the field itself,
		// not this result.
		if (this.generator != null) return this.generator;
		else {
			logger.fine(VARModel.class.getSimpleName() + ": The random number generator used in state space models is thread-dependent. Initial random seeds will be ignored.");
			return new Random();
		}
	}

	/**
	 * @return the dimension of the state
	 */
	@Override
	public int getDim() {
		return stateDim;
	}

	@Override
	public Map<String, Integer> getStateVariables(int stage) {
		// The same internal map is returned for every stage, so changes through it affect every
		// state built from this model.
		return this.stateVariables;
	}

}
