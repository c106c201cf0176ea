package com.lanvorio.quasar.stochastic.process;

import com.lanvorio.quasar.tools.io.Log;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.json.simple.JSONObject;

/**
 * A regression model for time series data, which allows exogenous 
 * predictors as well as temporal predictors such as a local trend
 * or seasonal components. 
 * 
 *
 */
public class TimeSeriesRegression {
	double[] data;
	
	boolean useAic = true;
	
	// time-dependent predictors
	boolean trend = false;
	int trendPeriod; 
	boolean seasonal;
	double[] seasonalCycles;
	// parameters for predictors
	boolean explanatory = false;
	double[][] explanatoryValues;
	String[] explanatoryNames;
	
	boolean fourier = false;
	int seasonLength;
	int observationCount;
	
	static final Logger logger = Log.getLogger();
	
	
	private TimeSeriesRegression(double[] data){
		this.data = data;
		this.observationCount = data.length;
		seasonLength = observationCount; 
	}
	
	
	/**
	 * Creates a new regression setup using the provided data. To add predictors to the linear regression
	 * model, please use the other functions provided in this class.
	 * @param data The response variables for each time stage.
	 * @return The new time series regression object.
	 */
	public static TimeSeriesRegression create(double[] data) {
		return new TimeSeriesRegression(data);
	}
	
	/**
	 * Uses the provided values as exogenous variables in the regression;
	 * a constant is calculated indirectly as part of the linear regression.
	 * @param values An array with observations over time for each predictor.
	 * @return the updated time series regression object.
	 */
	public TimeSeriesRegression explanatory(double[][] values) {
		return explanatory(values, null);
	}
	
	/**
	 * Uses the provided values as exogenous variables in the regression;
	 * a constant is calculated indirectly as part of the linear regression.
	 * @param values is an two-dimensional array 
	 * @return the updated time series regression object.
	 */
	public TimeSeriesRegression explanatory(double[][] values, String[] names) {
		if (values.length != data.length) {
			throw new IllegalArgumentException("The row dimension of the predictor matrix must the same as the data matrix.");
		}
		if (names == null) {
			names = new String[values[0].length];
			for (int i = 0; i < names.length; i++) {
				names[i] = "exp_" + i;
			}
		}
		if (values[0].length != names.length) {
			throw new IllegalArgumentException("The number of predictor names must be identical to the column dimension of the predictor matrix.");
		}
		explanatory = true;
		explanatoryValues = values;
		explanatoryNames = names;
		return this;
	}

	/**
	 * Uses the complete time interval as reference period for a global trend that describes
	 * an increase or decrease over time.
	 * @return The updated time series regression object.
	 */
	public TimeSeriesRegression includeTrend() {
		return localTrend(observationCount);
	}	
	
	
	/**
	 * Uses a time-dependant local trend (sometimes also called segmented regression). A 
	 * local trend consists of several piecewise continuous functions which add linear trend
	 * components beyond a certain time stage. 
	 * @param period The periods in which local trends are estimated.
	 * @return The updated time series regression object.
	 */
	public TimeSeriesRegression localTrend(int period) {
		if (period > observationCount) {
			throw new IllegalArgumentException("The time window for a local trend must be less than the number of observations.");
		}
		trendPeriod = period;
		trend = true;	
		return this;
	}
	
	
	/**
	 * Adds a seasonal component (Fourier series) to the linear regression. A harmonic
	 * regression series is established for each value.
	 * @param cycles A variable number of seasonal cycles in which trigonometric functions fit 
	 * the data. Usually, these values will be integer numbers like 5 or 12; alternatively, 
	 * float values can be used to describe a pseudo-cycle (e.g. a 3 months season in a data
	 * set in which we have 12 periods per year = 360 months).
	 * @return The updated time series regression object.
	 */
	public TimeSeriesRegression seasonalCycles(double...cycles) {
		double max = 0.0;
		for (double cycle: cycles) {
			if (cycle> max) {
				max = cycle;
			}
		}
		seasonLength = (int) max * (int) (observationCount / max);
		seasonalCycles = cycles;
		seasonal = true;
		fourier = true;
		return this;
	}
	
	
	/**
	 * By default, the approach tries to find the lowest-order Fourier series using the AIC criterion (but see {@link #bic()}).
	 * This switch turns the search off, so that only the first harmonic of each seasonal cycle is fitted.
	 * @return The updated time series regression object.
	 */
	public TimeSeriesRegression fourierOff() {
		this.fourier = false;
		return this;
	}
	
	
	/**
	 * Use the AIC criterion to select the optimal set of components.
	 * @return The updated time series regression object.
	 */
	public TimeSeriesRegression aic() {
		this.useAic = true;
		return this;
	}
	
	
	/**
	 * Use the BIC criterion to select the optimal set of components.
	 * @return The updated time series regression object.
	 */
	public TimeSeriesRegression bic() {
		this.useAic = false;
		return this;
	}


	/**
	 * Fits the time series regression model.
	 * @return a new time series regression result object.
	 */
	public Result fit() {
		Result result = new Result();
		OLSMultipleLinearRegression lsEstimator = new OLSMultipleLinearRegression();
		
		Map<Double,Integer> harmonics = new LinkedHashMap<>();
		if (seasonal) {
			for (double cycle: seasonalCycles) {
				harmonics.put(cycle, 1);
			}
		}
		
		int[] numObs = new int[1];
		double[] designMatrix = result.buildDesignMatrix(harmonics, numObs);
		// number of observations from the first design matrix
		int obsCount = numObs[0];
		int numPred = designMatrix.length / obsCount - 1;
		lsEstimator.setNoIntercept(true); // build the matrix yourself
		lsEstimator.newSampleData(designMatrix, obsCount, numPred);
		result.errors = lsEstimator.estimateResiduals();
		double sse = lsEstimator.calculateResidualSumOfSquares();
		result.sse = sse;
		result.totalSumOfSquares = StatUtils.populationVariance(Arrays.stream(data).filter(x -> !Double.isNaN(x)).toArray()) * obsCount;
		result.aic = obsCount * Math.log(sse / obsCount) + 2 * numPred;
		result.bic = obsCount * Math.log(sse / obsCount) + numPred * Math.log(obsCount);
		result.dof = obsCount - numPred;
		result.mse = result.sse / obsCount;
		result.r2 = 1.0 - result.sse / result.totalSumOfSquares;
		double information = useAic ? result.aic : result.bic;
		
		double[] parameters = lsEstimator.estimateRegressionParameters();
		double[] standardErrs = lsEstimator.estimateRegressionParametersStandardErrors();
		
		if (fourier && seasonal) {
			for (double cycle: seasonalCycles) {
				for (int j = 2; j < cycle / 2.0; j++) {
					harmonics.put(cycle, j);
					designMatrix = result.buildDesignMatrix(harmonics, numObs);
					lsEstimator.setNoIntercept(true); // build the matrix yourself
					numPred = designMatrix.length / obsCount - 1;
					lsEstimator.newSampleData(designMatrix, obsCount, numPred);
					double[] candidateErrors = lsEstimator.estimateResiduals();
					double candidateSse = lsEstimator.calculateResidualSumOfSquares();
					double candidateAic = obsCount * Math.log(candidateSse / obsCount) + 2 * numPred;
					double candidateBic = obsCount * Math.log(candidateSse / obsCount) + numPred * Math.log(obsCount);
					if (useAic ? (candidateAic < information) : (candidateBic < information)) {
						// update result
						information = this.useAic ? candidateAic : candidateBic;
						result.dof = obsCount - numPred;
						result.errors = candidateErrors;
						result.aic = candidateAic;
						result.bic = candidateBic;
						result.sse = candidateSse;
						result.mse = result.sse / obsCount;
						result.r2 = 1.0 - result.sse / result.totalSumOfSquares;
						parameters = lsEstimator.estimateRegressionParameters();
						standardErrs = lsEstimator.estimateRegressionParametersStandardErrors();
					} else {
						harmonics.put(cycle, j-1);
						break;
					}
				}
			}
		}
		
		if (observationCount > obsCount) {
			result.errors = result.expandToObservations(result.errors);
		}		
		result.storeEstimates(parameters, standardErrs, harmonics);
		
		logger.info(String.format("TimeSeriesRegression: R2=%.2f, AIC=%.2f, BIC=%.2f", result.r2, result.aic, result.bic));
		
		return result;
	}
	
	
	/**
	 * Result target object for the linear regression.
	 *
	 */
	public class Result {
		private double[] trend;
		private double[] season;
		private double[] exogenous;
		private Map<String,Double> parameters = new LinkedHashMap<>();
		private Map<String,Double> standardErrors= new LinkedHashMap<>();
		// cycle, harmonic and the sine and cosine estimates of each seasonal term, for forecasts past the data
		private List<double[]> seasonTerms = new LinkedList<>();
		double[] errors;
		double sse;
		double totalSumOfSquares;
		double aic;
		double bic;
		double r2;
		int dof;
		double mse;
				
		Result(){
			this.trend = new double[observationCount];
			this.season = new double[observationCount];
			this.exogenous = new double[observationCount];
		}

		/** The fitted seasonal terms at time t, also past the data. */
		private double seasonAt(int t) {
			double value = 0;
			for (double[] term : seasonTerms) value += Math.sin(2 * Math.PI / term[0] * term[1] * t) * term[2] + Math.cos(2 * Math.PI / term[0] * term[1] * t) * term[3];
			return value;
		}

		/**
		 * Retrieves the last value of the calculated trend.
		 * @return the forecast start level.
		 */
		public double getFinalLevel() {
			return trend[observationCount-1];
		}

		/**
		 * A vector that corresponds to the trend component
		 * as provided in the training data.
		 * @return the trend vector.
		 */
		public double[] getTrend() {
			return this.trend;
		}

		/**
		 * A vector that corresponds to the seasonal component
		 * as provided in the training data.
		 * @return the seasonal vector.
		 */
		public double[] getSeason() {
			return this.season;
		}

		/**
		 * A vector that corresponds to the exogenous explanatory variables
		 * as provided in the training data.
		 * @return the exogenous vector.
		 */
		public double[] getExogenous() {
			return this.exogenous;
		}

		/**
		 * Residuals (i.e. the difference between observations and estimate in the training data.
		 * @return an array of estimated residuals over the time horizon.
		 */
		public double[] getErrors() {
			return this.errors;
		}
		
		/**
		 * Using the parameters of the fitted model (in the training data), this call
		 * creates a forecast of the time series without any external predictors.
		 * @param numStages The number of stages in the forecast.
		 * @return the forecast as vector
		 */
		public double[] getForecast(int numStages) {
			if (explanatory) {
				throw new IllegalStateException("The model was fitted using explanatory variables. Use getForecast(int,double[][]) to compute a forecast.");
			}
			double[] forecast = new double[numStages];
			double finalLevel = getFinalLevel();
			for (int i = 0; i < numStages; i++) {
				forecast[i] = finalLevel + seasonAt(observationCount + i);
			}
			return forecast;
		}

		/**
		 * Using the parameters of the fitted model (in the training data), this call
		 * creates a forecast of the time series using external predictors for the
		 * exogenous variables (however, it will still use the calculated seasonal and
		 * trend parameters).  
		 * @param numStages The number of stages in the forecast.
		 * @param explanatory A matrix with the stages as rows and the explanatory
		 * variables as columns 
		 * @return the forecast as vector
		 */
		public double[] getForecast(int numStages, double[][] explanatory) {
			if (!TimeSeriesRegression.this.explanatory) {
				throw new IllegalStateException("The model was not fitted using explanatory variables.");
			}
			double[] forecast = new double[numStages];
			double finalLevel = getFinalLevel();
			for (int i = 0; i < numStages; i++) {
				forecast[i] += finalLevel + seasonAt(observationCount + i);
				for (int k = 0; k < explanatoryNames.length; k++) {
					forecast[i] += parameters.get(explanatoryNames[k]) * explanatory[i][k];
				}
			}
			return forecast;
		}
		
		
		final double[] expandToObservations(double[] errors) {
			double[] fullVector = new double[observationCount];
			int ptr = 0;
			for (int i = 0; i < observationCount; i++) {
				if (Double.isNaN(data[i])) {
					fullVector[i] = Double.NaN;
				} else {
					fullVector[i] = errors[ptr++];
				}
			}
			return fullVector;
		}
		
		final void storeEstimates(double[] estimates, double[] standardErrs, Map<Double,Integer> harmonics) {
			int estIdx = 0;
			// constant
			double constant = estimates[0];
			parameters.put("constant", constant);
			estIdx++;
			standardErrors.put("constant", standardErrs[0]);
			
			for (int t = 0; t < data.length; t++) {
				trend[t] = constant;
			}
			
			// trend (maybe local)
			if (TimeSeriesRegression.this.trend) {
				int trendRanges = data.length / trendPeriod;
				for (int i = 0; i < trendRanges; i++) {
					double beta = estimates[estIdx];
					int offset = i * trendPeriod;
					for (int t = 0; t < data.length - i * trendPeriod; t++) {
						trend[t + offset] += beta * t;
					}	
					// store parameter
					parameters.put(String.format("trend(t>=%d)", offset), beta);
					standardErrors.put(String.format("trend(t>=%d)",  offset), standardErrs[estIdx]);
					estIdx++;
				}
			}
			
			// explanatory values
			if (explanatory) {
				double[] coefficients = new double[explanatoryNames.length];
				for (int i = 0; i < coefficients.length; i++) {
					String name = explanatoryNames[i];
					double beta = estimates[estIdx];
					// store parameter
					parameters.put(name, beta);
					standardErrors.put(name, standardErrs[estIdx]);
					estIdx++;
					coefficients[i] = beta;
				}
				// calculate the actual prediction
				for (int t = 0; t < data.length; t++) {
					for (int i = 0; i < coefficients.length; i++) {
						exogenous[t] += coefficients[i] * explanatoryValues[t][i];
					}	
				}				
			}
			
			// trigonometric functions (season)
			if (seasonal) {				
				for (Double cycle : harmonics.keySet()) {
					int numHarmonics = harmonics.get(cycle);
					for (int i = 0; i < numHarmonics; i++) {
						double beta1 = estimates[estIdx]; // sinus
						parameters.put(String.format("sin(2*pi*t/%s)", cycle / (i + 1)), beta1);
						standardErrors.put(String.format("sin(2*pi*t/%s)", cycle / (i + 1)), standardErrs[estIdx]);
						estIdx++;
						double beta2 = estimates[estIdx]; // cosinus
						parameters.put(String.format("cos(2*pi*t/%s)", cycle / (i + 1)), beta2);
						standardErrors.put(String.format("cos(2*pi*t/%s)", cycle / (i + 1)), standardErrs[estIdx]);
						estIdx++;
						seasonTerms.add(new double[] {cycle, i + 1, beta1, beta2});
						for (int t = 0; t < data.length; t++) {
							season[t] += Math.sin(2 * Math.PI / cycle * (i + 1) * t) * beta1 + Math.cos(2 * Math.PI / cycle * (i + 1) * t) * beta2;
						}
					}
				}
			}		
		}
		
		final double[] buildDesignMatrix(Map<Double,Integer> harmonics, int[] numObs) {
			List<Double> observedValues = new LinkedList<>();

			for(int j = 0; j < data.length; j++) {
				if (!Double.isNaN(data[j])) {
					observedValues.add(data[j]); // target vector is not in the design matrix
					observedValues.add(1.0); // column for constant

					// local trend (t>=0, t>t1, t>t2 ...)
					if (TimeSeriesRegression.this.trend) {
						int trendRanges = data.length / trendPeriod;
						for (int i = 0; i < trendRanges; i++) {
							observedValues.add(Math.max(j - i * trendPeriod, 0.0)); // column for segmented trend
						}
					}

					// explanatory variables
					if (explanatory) {
						for (double value: explanatoryValues[j]) {
							observedValues.add(value);
						}
					}

					// seasonal harmonics (sine / cosine)
					if (seasonal) {
						for (Double cycle : harmonics.keySet()) {
							for (int i = 0; i < harmonics.get(cycle); i++) {
								observedValues.add(Math.sin(2 * Math.PI / cycle * (i + 1) * j));
								observedValues.add(Math.cos(2 * Math.PI / cycle * (i + 1) * j));
							}
						}
					}
					numObs[0]++;
				}
			}
			return ArrayUtils.toPrimitive(observedValues.toArray(new Double[0]));
		}
		
		/**
		 * The regression result summary. Model details (parameters, standard errors, selected values) are
		 * reported in JSON format.
		 * @return The JSON document as a string.
		 */
		@SuppressWarnings("unchecked")
		public String getSummary() {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("parameters", getParameters());
			jsonObject.put("stdErrors", getStandardErrors());
			jsonObject.put("AIC", getAIC());
			jsonObject.put("BIC", getBIC());
			jsonObject.put("df",getDF());
			jsonObject.put("MSE", getMSE());
			jsonObject.put("R2", getR2());
			jsonObject.put("SSE",getSSE());	
			return jsonObject.toString();
		}
		
		public double getAIC() {
			return aic;
		}
		
		public double getBIC() {
			return bic;
		}
		
		public double getSSE() {
			return sse;
		}
		
		public double getMSE() {
			return mse;
		}
		
		public double getR2() {
			return r2;
		}
		
		public int getDF() {
			return dof;
		}
		
		/**
		 * Estimated parameters of the linear regression.
		 * The map keys are parameter names (indexes) and the values are estimates.
		 * @return parameters of the linear regression
		 */
		public Map<String,Double> getParameters(){
			return this.parameters;
		}

		/**
		 * Estimated parameters of the linear regression.
		 * The map keys are coefficient names (indexes) and the values are the standard
		 * errors of measurement.
		 * @return standard errors of parameters
		 */
		public Map<String,Double> getStandardErrors(){
			return this.standardErrors;
		}
		
	}	
	
}
