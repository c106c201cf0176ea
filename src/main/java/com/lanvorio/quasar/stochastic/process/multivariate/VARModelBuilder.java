package com.lanvorio.quasar.stochastic.process.multivariate;

import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateDistribution;
import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateEmpirical;
import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateNormal;
import com.lanvorio.quasar.tools.io.Log;
import com.lanvorio.quasar.tools.math.Matrix;
import com.lanvorio.quasar.tools.math.MultivariateStatistics;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * The class defines the builder for a multivariate autoregressive process.
 * It estimates the coefficients using a linear regression model.
 * To be able to model mean reverting behaviour and
 * to decrease the number of coefficients one should start with a
 * very simple setup with a first order autoregressive process.
 */
public class VARModelBuilder {
	
	/** Number of samples / time steps */
	int sampleSize, variableCount;
	
	/** The maximum lag of the autoregressive dependencies (at least 1) */
	int maxLag;
	
	String[] variableNames;
	
	/** The data matrix with the time as the first index and the variable as the second index */
	double[][] data;
	
	/** Seasonal period of each variable */
	int[] seasonalPeriods;
	
	/** Period for repeating the seasonal cycle */
	int maxPeriod;
	
	/** Additional regressor vectors for each variable */
	Map<Integer, List<double[]>> extraRegressors;
	
	/** A mapping that determines for each variable by which other variables and lagged values it is affected */
	Map<Integer, Set<Integer>> lagDependencies;
	
	/** If the i-th entry of this array is true then the residuals of the i-th variable are marked for deseasonalizing */
	boolean[] deseasonalize;
	
	/** Selects the variables for which the logarithms are modeled, one can also give all for all */
	boolean[] logTransform;
	
	/** Selects the variables for which the trend is modeled, one can also give all for all */
    boolean[] linearTrend;
    
    /** When this flag is set, the residuals are interpreted as error distributions and sampled unconditionally from the VARModel at simulation time. */
    private boolean bootstrapErrors;
    
    /** Set this flag for periodic bootstrapping */
    private boolean periodic;
    
    /** The distribution is estimated then periodically from residuals sampled in the range of ...periodicWidth/2...t...+periodicWidth/2... */
    private int periodicHalfWidth;
    
    /** The coefficients estimated by the build */
    private double[][][] coefficients;
    
    /** The residuals of the regression computed by the build */
    private double[][] residuals;
    
    /**
     * When building the VARModel the resulting error distribution has to be kept in memory.
     * Later, it can be flushed into the VARModel that is used as a stepping class for the simulation.
     */
    private MultivariateDistribution[] errorDistributions;
    
    static final Logger logger = Logger.getLogger(VARModelBuilder.class.getName());
    
    public static VARModelBuilder createFromData(String[] names, double[][] samples) {
    	// Double-brace initialization: an anonymous subclass whose instance initializer fills the
    	// fields. samples needs at least one row, and only the width of the first row is checked.
    	return new VARModelBuilder() {{
    		if (names.length != samples[0].length)
    			throw new IllegalArgumentException("Number of variables and dimension of the data arrays do not match.");
    		logger.setParent(Log.getLogger());
    		this.variableCount = names.length;
    		this.variableNames = names;
    		this.sampleSize = samples.length;
    		this.data = samples;
    		// maxLag starts at 1, so the first data row only ever serves as a lagged regressor,
    		// even before any dependency is set. maxPeriod 1 gives a single error distribution
    		// unless a seasonal cycle is set.
    		this.maxLag = 1;
    		this.deseasonalize = new boolean[variableCount];
    		this.logTransform = new boolean[variableCount];
    		this.linearTrend = new boolean[variableCount];
    		this.seasonalPeriods = new int[variableCount];
    		this.lagDependencies = new HashMap<>();
    		this.extraRegressors = new HashMap<>();
    		for (int v = 0; v < variableCount; v++) {
    			lagDependencies.put(v, new HashSet<>());
    			extraRegressors.put(v, new LinkedList<>());
    		}
    		maxPeriod = 1;
    	}};
    }
    
    private int indexOf(String variableName) {
    	// Names are compared with String.matches, so variableName is a regular expression that
    	// must match a whole name, and the first match wins; "a.b" matches "axb". An unmatched
    	// name runs past the end and throws ArrayIndexOutOfBoundsException.
    	int index = -1;
    	while (!variableNames[++index].matches(variableName));
    	return index;
    }
    
    /**
     * Indicates which variable (or sequence of variables) uses a linear trend.
     * @param index (or sequence of indices) of the variables for which the trend is defined
     * @return the builder
     */
    public VARModelBuilder linearTrend(Integer... indices) {
    	for (Integer i : indices) linearTrend[i] = true;
    	return this;
    }
    
    /**
     * Defines a trend.
     * @param index (or sequence of indices) of the variables for which the trend is defined
     * @return the builder
     */
    public VARModelBuilder linearTrend(int[] indices) {
    	for (Integer i : indices) linearTrend[i] = true;
    	return this;
    }
    
    /**
     * Defines a logarithmical transformation.
     * @param index (or sequence of indices) of the variables for which the logarithmical transformation is defined
     * @return the builder
     */
    public VARModelBuilder logTransform(Integer... indices) {
    	for (Integer i : indices) logTransform[i] = true;
    	return this;
    }
    
    /**
     * Defines a logarithmical transformation.
     * @param index (or sequence of indices) of the variables for which the logarithmical transformation is defined
     * @return the builder
     */
    public VARModelBuilder logTransform(int[] indices) {
    	for (Integer i : indices) logTransform[i] = true;
    	return this;
    }
    
    /**
     * Marks variables whose residuals are to be deseasonalized.
     * 
     * @param index (or sequence of indices) of the variables for which the residuals are marked
     * @return the builder
     */
    public VARModelBuilder deseasonalizeResiduals(Integer... indices) {
    	for (Integer i : indices) deseasonalize[i] = true;
    	return this;
    }
    
    /**
     * Routine that sets the period of the seasonal cycle.
     * This can be useful to automatically generate a periodic dependence
     * of the model parameter on the month or the year.
     * The number of harmonics that is used is selected by the AIC.
     * 
     * @param period length in which the fluctuations occur
     * @param index (or sequence of indices) of the variables for which the seasonal cycle is to be tried
     * @return the builder
     */
    public VARModelBuilder seasonalCycle(int period, Integer... indices) {
    	for (Integer i : indices) {
    		// Only the upper end is checked; a negative index fails on the array access. maxPeriod
    		// keeps the largest period and sets how many error distributions build creates.
    		if (i >= variableNames.length) throw new ArrayIndexOutOfBoundsException("Variable with index " + i + " not found.");
    		seasonalPeriods[i] = period;
    		if (maxPeriod < seasonalPeriods[i]) maxPeriod = seasonalPeriods[i];
    	}
    	return this;
    }
    
    /**
     * Routine that sets the period of the seasonal cycle for each variable.
     * This can be useful to automatically generate a periodic dependence
     * of the model parameter on the month or the year.
     * The number of harmonics that is used is selected by the AIC.
     * 
     * @param periods the seasonal period of each variable, in the order of the variables
     * @return the builder
     */
    public VARModelBuilder seasonalCycle(int[] periods) {
    	// Periods are taken in variable order. An array longer than variableCount throws.
    	for (int i = 0; i < periods.length; i++) {
    		seasonalPeriods[i] = periods[i];
    		if (maxPeriod < seasonalPeriods[i]) maxPeriod = seasonalPeriods[i];
    	}
    	return this;
    }
    
    /**
     * When this flag is set, the residuals are interpreted as error distributions
     * and sampled unconditionally from the VARModel at simulation time.
     */
    public VARModelBuilder bootstrapErrors() {
    	// The two bootstrap modes exclude each other, and the last call wins. If neither is set,
    	// build uses normal errors.
    	bootstrapErrors = true;
    	periodic = false;
    	return this;
    }
    
    /**
     * Periodic bootstrap builds an empirical error distribution for each period
     * from the residuals of the neighbouring periods within a window of the given width.
     * @param width of the width for the kernel smoothing window
     * @return the builder
     */
    public VARModelBuilder periodicBootstrap(int width) {
    	periodic = true;
    	// Integer division: width 5 gives half-width 2 (window p-2..p+2), width 4 gives 1, and
    	// widths 1 and 2 give 0, which is the period alone.
    	periodicHalfWidth = (width - 1)/2;
    	bootstrapErrors = false;
    	return this;
    }

    /**
     * Starts the build process using the multivariate data matrix passed
	 * to the static helper functions.
     * @return the finished VARModel.
     */
    public VARModel build() {
    	
    	// Entries for pairs and lags without a dependency stay 0. VARModel derives each lag count
    	// from the last nonzero coefficient, so a fitted coefficient of exactly 0 also shortens
    	// it.
    	coefficients = new double[variableCount][variableCount][maxLag];
    	
    	errorDistributions = new MultivariateDistribution[maxPeriod];
    	
    	// means[p][v] is the deterministic level of variable v at phase p: constant, trend and
    	// harmonics. It reaches the model only as the mean of the error distributions.
    	double[][] means = new double[maxPeriod][variableCount];
    	
    	// This name aliases the same array, so writes through means2 fill means.
		double[][] means2 = means;
		
		OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();

		double[][][] coeffStdErrors = new double[variableCount][variableCount][maxLag];
    	
		// Residual row r belongs to data time r + maxLag, because the first maxLag rows have no
		// lagged values.
		double[][] residuals = new double[sampleSize - maxLag][variableCount];
		
		double meanMSE = 0, meanR2 = 0, meanMAD = 0;
		
		// Iterate over all attributes
		for (int attribute = 0; attribute < variableCount; attribute++) {
			double minAIC = Double.MAX_VALUE;
			double[] selectedParameters = null, stdErrors = null;
			double mse = 0, r2 = 0, mad = 0;
			// The loop tries 0 to (period-1)/2 harmonic pairs and stops at the first count whose AIC
			// is not strictly lower. Period 12 tries at most 6 fits, as the sine of harmonic 6 is 0 at
			// every t; period 0 runs only the fit without harmonics.
			int cycle;
			// Increase the number of harmonics as long as the AIC improves
			for (cycle = 0; cycle <= (seasonalPeriods[attribute] - 1) / 2; cycle++) {
				// The number of cycles the seasonal fluctuation is part of the model (can be also zero, however then also amplitude and phase is not to be estimated)
				int trigCount = cycle;
				int var = attribute;
				// Create a list that contains a row of the regression matrix and add the corresponding row with
				// the values from the data matrix for the given model
				List<Double> flatmap = new LinkedList<>();
				List<double[]> externalDependencies = extraRegressors.get(var);
				// If we want to use lagged values we have to skip the first values
				for (int t = maxLag; t < sampleSize; t++) {
					// Each row is [y, 1, t if trend, extra regressors, sin/cos per harmonic, one
					// value per lag dependency]. Under a log transform, nonpositive values are
					// replaced by 1, so they enter as 0 instead of NaN or negative infinity.
					if (logTransform[var]) flatmap.add(Math.log(data[t][var] > 0 ? data[t][var] : 1));
					else flatmap.add(data[t][var]);
					flatmap.add(1.0);
					if (linearTrend[var]) {
						flatmap.add(1.0 * t);
					}
					for (double[] external : externalDependencies) {
						// Each extra regressor contributes its entry for this variable, the same
						// value in every row.
						flatmap.add(external[var]);
					}
					for (int i = 0; i < trigCount; i++) {
						flatmap.add(Math.sin(2 * Math.PI/seasonalPeriods[var] * (i+1) * t));
						flatmap.add(Math.cos(2 * Math.PI/seasonalPeriods[var] * (i+1) * t));
					}
					// A dependency is encoded as lag * variableCount + variable. With 3 variables,
					// 7 decodes to lag 2 of variable 1.
					for (Integer index : lagDependencies.get(var)) {
						int lag = index / variableCount;
						int attribute2 = index - lag * variableCount;
						if (logTransform[attribute2]) flatmap.add(Math.log(data[t - lag][attribute2] > 0 ? data[t - lag][attribute2] : 1));
						else flatmap.add(data[t - lag][attribute2]);
					}
				}
				// Subtract one from the row length since the first value of each row is the dependent variable
				int d = (flatmap.size() / (sampleSize - maxLag)) - 1;
				// The constant is an explicit column of 1.0, so the library must not add its own
				// intercept.
				regression.setNoIntercept(true);
				// Rows are read as the dependent value followed by d regressors. sampleSize -
				// maxLag must exceed d, or the library rejects the data.
				regression.newSampleData(ArrayUtils.toPrimitive(flatmap.toArray(new Double[0])), sampleSize - maxLag, d);
				double SSE = regression.calculateResidualSumOfSquares();
				// AIC uses sampleSize as n although the fit has sampleSize - maxLag rows. It is
				// only compared between harmonic counts of the same variable.
				double AIC = sampleSize * Math.log(SSE / sampleSize) + 2 * d;
				// We prefer simpler models for the same accuracy assuming that they have less overfitting capacity
				if (AIC < minAIC) {
					minAIC = AIC;
					// Only the best fit's parameters and residuals are kept. A worse fit ends the
					// search before overwriting them.
					selectedParameters = regression.estimateRegressionParameters();
					stdErrors = regression.estimateRegressionParametersStandardErrors();
					double[] res = regression.estimateResiduals();
					for (int t = 0; t < sampleSize - maxLag; t++) {
						residuals[t][var] = res[t];
					}
					mse = SSE / (sampleSize - maxLag);
					r2 = regression.calculateRSquared();
					// The mean absolute deviation (MAD)
					mad = new ArrayRealVector(res).getL1Norm() / (sampleSize - maxLag);
				}
				else break;
			}
			meanMSE += mse;
			meanR2 += r2;
			meanMAD += mad;
			logger.fine(String.format("VARModel: %s: R2=%.2f, MSE=%.2f, MAD=%.2f, AIC=%.2f, Min.cycle=%d", variableNames[attribute], r2, mse, mad, minAIC, cycle > 1 ? seasonalPeriods[attribute] / (cycle - 1) : 0));
			// Set the coefficients and update the seasonal influence
			cycle--;
			for (int p = 0; p < maxPeriod; p++) {
				int c = 0;
				double value = selectedParameters[c++]; // c = 1;
				// check for trend if given
				double trend = linearTrend[attribute] ? selectedParameters[c++] * sampleSize : 0;
				value += trend;
				for (int i = 0; i < cycle; i++) {
					// Harmonics are evaluated at phase p. This equals their value at any time t
					// with t % period == p % period.
					value += selectedParameters[c++] * Math.sin(2 * Math.PI / seasonalPeriods[attribute] * p * (i+1)) +
							 selectedParameters[c++] * Math.cos(2 * Math.PI / seasonalPeriods[attribute] * p * (i+1));
				}
				means2[p][attribute] = value;
			}
			// Parameters run as constant, trend if any, then 2 * cycle harmonic terms, and then
			// the lag coefficients. A trend with 2 harmonics puts the first lag coefficient at
			// index 6.
			int c = 1 + 2 * cycle + (linearTrend[attribute] ? 1 : 0);
			// The same HashSet, unchanged since the rows were built, is iterated again, so its
			// order matches the regressor columns.
			for (Integer index : lagDependencies.get(attribute)) {
				int lag = index / variableCount;
				int attribute2 = index - lag * variableCount;
				// Lags start at 1, so lag l goes to index l-1. Index 0 is weighted against the
				// most recent value in VARModel.
				coefficients[attribute][attribute2][lag-1] = selectedParameters[c];
				coeffStdErrors[attribute][attribute2][lag-1] = stdErrors[c++];
			}
		}
		logger.info(String.format("VARModel: Statistics of fit: R2=%.2f, MSE=%.2f, MAD=%.2f", meanR2 / variableCount, meanMSE / variableCount, meanMAD / variableCount));
		// The detailed dump runs only when the parent logger level is exactly FINE, not FINER or
		// ALL. Rebinding means2 to a transposed copy leaves means, which the error distributions
		// read, untouched.
		if (logger.getParent().getLevel() == Level.FINE) {
			means2 = new Matrix(means2).transpose().getData();
			for (int i = 0; i < variableCount; i++) {
				logger.fine(String.format("VARModel: Periodic mean for %s: %s", variableNames[i], Arrays.toString(means2[i])));
			}
			for (int i = 0; i < variableCount; i++) {
				for (int j = 0; j < variableCount; j++) {
					logger.fine(String.format("VARModel: Coefficients (Std Err) of %s for lagged values of %s: %s (%s)", variableNames[i], variableNames[j], Arrays.toString(coefficients[i][j]), Arrays.toString(coeffStdErrors[i][j])));
				}
			}
		}
		this.residuals = residuals;
		// This covariance is logged, and its variances give the expected errors of log-transformed variables.
		double covar[][] = MultivariateStatistics.createFromSample(this.residuals).getCovariance();
		for (int i = 0; i < variableCount; i++) {
			logger.fine(String.format("VARModel: Covariance matrix: %s", Arrays.toString(covar[i])));
		}
		double[] ones = new double[variableCount];
		Arrays.fill(ones, 1.0);
		if (bootstrapErrors) {
			for (int p = 0; p < maxPeriod; p++)
				errorDistributions[p] = MultivariateEmpirical.createFromNormalized(this.residuals, means[p], ones);
		}
		else if (periodic) {
			// Create a list for each period
			List<List<double[]>> scatter = new LinkedList<>();
			for (int p = 0; p < maxPeriod; p++) {
				scatter.add(new LinkedList<>());
				for (int t = 0; t < this.residuals.length + maxLag; t++) {
					// Grouping uses the data time t, and residual row t - maxLag belongs to that
					// time, matching the time index of the harmonics.
					if (t % maxPeriod == p && t >= maxLag) scatter.get(p).add(this.residuals[t - maxLag]);
				}
			}
			for (int p = 0; p < maxPeriod; p++) {
				// Collect all vectors in the range from p-periodicHalfWidth to p+periodicHalfWidth
				List<double[]> range = new LinkedList<>();
				for (int t = p - periodicHalfWidth; t <= p + periodicHalfWidth; t++) {
					// The window wraps around the period: with maxPeriod 12 and half-width 2,
					// period 0 draws on periods 10, 11, 0, 1 and 2. A window wider than maxPeriod
					// repeats periods, and a half-width above maxPeriod gives a negative index.
					range.addAll(scatter.get(t < 0 ? maxPeriod+t : t % maxPeriod));
				}
				errorDistributions[p] = MultivariateEmpirical.createFromNormalized(range.toArray(new double[1][]), means[p], ones);
			}
		}
		else {
			// Compute the standard multivariate errors for general usage
			MultivariateStatistics lastStats = new MultivariateStatistics();
			for (double[] sample : this.residuals) {
				lastStats.add(sample);
			}
			// Define a separate multivariate normal distribution for each period
			for (int p = 0; p < maxPeriod; p++) {
				// Every period shares the pooled covariance; only the mean varies with the period.
				errorDistributions[p] = MultivariateNormal.create(means[p], lastStats.getCovariance());
			}
		}
		// Log-transformed variables are fitted in log space, while VARModel multiplies exp of their weighted
		// sum by the error term: their log-space errors are therefore handed on as exp(error).
		for (int p = 0; ArrayUtils.contains(logTransform, true) && p < maxPeriod; p++) {
			MultivariateDistribution logSpace = errorDistributions[p];
			double[] expected = logSpace.getExpectedValue().clone();
			for (int i = 0; i < variableCount; i++) if (logTransform[i]) expected[i] = Math.exp(expected[i] + covar[i][i] / 2);
			errorDistributions[p] = new MultivariateDistribution() {
				@Override public double[] getExpectedValue() { return expected; }
				@Override public double[] getRandomNumber(Random rand) {
					double[] error = logSpace.getRandomNumber(rand);
					for (int i = 0; i < variableCount; i++) if (logTransform[i]) error[i] = Math.exp(error[i]);
					return error;
				}
				@Override public int getDim() { return variableCount; }
			};
		}
		VARModel model = VARModel.create(this.variableNames, this.coefficients, this.errorDistributions);
		// Log flags are set on the created model, and VARModel.logTransform replaces zero initial
		// values by 1.
		for (int i = 0; i < variableCount; i++)
			if (this.logTransform[i]) model.logTransform(i);
		return model;
    }

	public VARModel build(double[][] data) {
		// The model is built from this data in place of the data given to createFromData.
		this.data = data;
		this.sampleSize = data.length;
		return this.build();
	}

	public VARModelBuilder setAllLagOne() {
		for (int i = 0; i < variableCount; i++)
			for (int j = 0; j < variableCount; j++)
				setDependency(i, j, 1);
		return this;
	}
    
    /**
	 * Sets a dependence between two variables
	 * @param affectedVariable index of the variable that depends on the other variable
	 * @param dependedOnVariable index of the variable that is causing an impact on the other variable
     * @param lags at which the current variable depends on the previous values of another variable
     * @return the builder
	 */
    public VARModelBuilder setDependency(int affectedVariable, int dependedOnVariable, Integer... lags) {
		for (Integer lag : lags) {
			if (lag <= 0) throw new IllegalArgumentException("Lag invalid. The lag has to be greater than zero");
			// Repeated lag and variable pairs collapse in the set. Raising maxLag drops more
			// leading rows from every variable's regression, not just this one.
			lagDependencies.get(affectedVariable).add(lag * variableCount + dependedOnVariable);
			if (lag > maxLag) maxLag = lag;
		}
		return this;
	}
    
    /**
	 * Sets a dependence between two variables
	 * @param affectedVariable index of the variable that depends on the other variable
	 * @param dependedOnVariable index of the variable that is causing an impact on the other variable
	 * @param lags at which the current variable depends on the previous values of another variable
	 * @return the builder
	 */
    public VARModelBuilder setDependency(int affectedVariable, int dependedOnVariable, int[] lags) {
		for (Integer lag : lags) {
			if (lag <= 0) throw new IllegalArgumentException("Lag invalid. The lag has to be greater than zero");
			lagDependencies.get(affectedVariable).add(lag * variableCount + dependedOnVariable);
			if (lag > maxLag) maxLag = lag;
		}
		return this;
	}
    
    /**
	 * Sets a dependence between two variables
	 * @param affectedVariable name of the variable that depends on the other variable
	 * @param dependedOnVariable name of the variable that is causing an impact on the other variable
	 * @param lags at which the current variable depends on the previous values of another variable
	 * @return the builder
	 */
    public VARModelBuilder setDependency(String affectedVariable, String dependedOnVariable, int[] lags) {
    	int affectedVariableIndex = indexOf(affectedVariable);
    	int dependedOnVariableIndex = indexOf(dependedOnVariable);
		for (Integer lag : lags) {
			if (lag <= 0) throw new IllegalArgumentException("Lag invalid. The lag has to be greater than zero");
			lagDependencies.get(affectedVariableIndex).add(lag * variableCount + dependedOnVariableIndex);
			if (lag > maxLag) maxLag = lag;
		}
		return this;
	}
    
    /**
	 * Sets a dependence between two variables
	 * @param affectedVariable name of the variable that depends on the other variable
	 * @param dependedOnVariable name of the variable that is causing an impact on the other variable
	 * @param lags at which the current variable depends on the previous values of another variable
	 * @return the builder
	 */
    public VARModelBuilder setDependency(String affectedVariable, String dependedOnVariable, Integer... lags) {
    	return setDependency(indexOf(affectedVariable), indexOf(dependedOnVariable), lags);
	}
    
    /**
	 * Sets a dependence for all variables depending on the lags passed in a matrix.
     * @param lags an \f$n \times n\f$ matrix; entry (i, j) is the maximum lag of variable j that affects variable i
	 */
    public VARModelBuilder setDependency(final int[][] lags) {
		for (int i = 0; i < variableCount; i++)
			for (int j = 0; j < variableCount; j++)
				if (lags[i][j] > 0)
					for (int k = 1; k <= lags[i][j]; k++) setDependency(i, j, k);
		return this;
	}
    
    /**
	 * Sets dependencies of a variable on its own lagged values 1 to lags-1.
	 * @param attribute index of the variable
	 * @param lags bound (exclusive) of the lags
	 */
    public VARModelBuilder setLag(int attribute, final int lags) {
		// The bound is exclusive: setLag(a, 3) adds lags 1 and 2, and setLag(a, 1) adds none.
		for (int j = 1; j < lags; j++) {
			setDependency(attribute, attribute, j);
		}
		return this;
	}

}
