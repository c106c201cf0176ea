package com.lanvorio.quasar.stochastic.process.univariate;

import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateDistribution;
import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateEmpirical;
import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateNormal;
import com.lanvorio.quasar.tools.io.Log;
import com.lanvorio.quasar.tools.math.Statistics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Builder class to create {@link ARModel} model from historical data, i.e.
 * parameter fitting. The parameter estimation is based using multiple linear regression.
 * 
 * <p> The number of trigonometric terms of the seasonal cycle is automatically adjusted
 * if a higher number leads to a lower Akaike information criterion (AIC).
 * 
 * <p> Residuals are assumed to be normal distributed by default. This assumption can
 * be overloaded by {@link #bootstrapErrors(int)}.
 *
 * <p> Use {@link #build()} to build {@link ARModel} model.
 */
public class ARModelBuilder {

	int sampleSize;
	String name;
	double[] data;
	private int seasonalCycle;
	private int halfWindow;
	private boolean logTransform=false;
	private boolean bootstrap;
	private double[] arCoefficients;
	private int lags;
	private double[] residuals;
	private UnivariateDistribution[] distributions;
	final static Logger logger=Logger.getLogger(ARModelBuilder.class.getName());

	/**
	 * Instantiates the {@link ARModelBuilder} object.
	 * 
	 * @param varName Variable name in state.
	 * @param values Historical variable values.
	 */
	public static ARModelBuilder createFromData(String varName,  double[] values){

		// Anonymous subclass with an instance initializer. Each call re-parents the shared static
		// logger to the application log.
		return new ARModelBuilder() {{

			logger.setParent(Log.getLogger());

			this.name=varName;

			sampleSize=values.length;
			this.data=values;

		}};
	}


	public ARModelBuilder logTransform(){

		logTransform=true;

		return this;
	}

	public ARModelBuilder seasonalCycle(int cycle){

		seasonalCycle=cycle;
		return this;

	}



	/**
	 * Use bootstrap method for residuals instead of normal distribution. Especially
	 * used when residuals are not normal distributed with zero mean and constant 
	 * variance. The function requires a positive odd integer of bootstrap window
	 * width. If an even integer is given, a subsequent odd value is chosen.
	 */
	public ARModelBuilder bootstrapErrors(int windowWidth){

		bootstrap=true;

		// Integer halving makes the window 2*halfWindow+1 phases wide: widths 4 and 5 both give
		// halfWindow 2, i.e. five phases.
		halfWindow=windowWidth/2;

		return this;

	}


	/**
	 * Gets the multiple regression coefficients and calculates the distributions for the lagged
	 * variables.
	 */
	public ARModel build(){

		// lags and seasonalCycle must be set first. seasonalCycle must be positive, because means
		// and distributions are sized by it and the model indexes distributions by stage modulo
		// their count.
		arCoefficients=new double[lags];
		double[] means=new double[seasonalCycle];

		distributions=new UnivariateDistribution[seasonalCycle];

		OLSMultipleLinearRegression regr=new OLSMultipleLinearRegression();

		double[] errors=new double[sampleSize-lags];
		double aicMin=Double.MAX_VALUE;
		double[] leastSquares=null;
		double mse=0;
		double r2=0;
		double mad=0;

		// search optimum number of trigonometric terms, i.e. minimizes Akaike information criterion (AIC)
		int trigon;
		// Adds one sine/cosine harmonic per pass, with at most seasonalCycle/2 harmonics, and
		// stops at the first count whose AIC is not lower.
		for (trigon=0; trigon<=seasonalCycle/2; trigon++){

			List<Double> regressionData=new LinkedList<Double>();

			// One row per observation that has a full set of lags: value, constant, sin/cos pairs,
			// then lags newest first. With lags 2 and one harmonic, a row has 6 entries.
			for (int i=lags; i<sampleSize; i++){

				// for extremely large values take log()
				regressionData.add(logTransform? Math.log(data[i]>0? data[i]: 1): data[i]);

				// adds one "dummy" variable
				regressionData.add(1.0);

				// adds trigonometric values if used
				for (int k=0; k<trigon; k++){

					// The phase uses the absolute data index, so the fitted terms repeat every
					// seasonalCycle observations.
					regressionData.add(Math.sin(2*Math.PI/seasonalCycle*(k+1)*i));
					regressionData.add(Math.cos(2*Math.PI/seasonalCycle*(k+1)*i));

				}

				// adds the lagged variables
				for (int j=1; j<=lags; j++){
					regressionData.add(logTransform? Math.log(data[i-j]>0? data[i-j]: 1): data[i-j]);
				}

			}

			// number of regressors
			int dim=(regressionData.size()/(sampleSize-lags)) -1;

			// The constant column is supplied explicitly, so no intercept is added by the library.
			// dim is the row length minus the response, e.g. 6 - 1 = 5.
			regr.setNoIntercept(true);
			// newSampleData reads each row as the response followed by dim regressors, the order
			// in which the rows were built.
			regr.newSampleData(ArrayUtils.toPrimitive(regressionData.toArray(new Double[0])), sampleSize-lags, dim);

			// gets sum of squared errors
			double sse=regr.calculateResidualSumOfSquares();

			// calculates AIC
			double aic=sampleSize*Math.log(sse/sampleSize)+2*dim;

			// retains new AIC minimum parameters
			if (!(aic<aicMin)){
				// AIC is n·ln(SSE/n)+2·dim with n=sampleSize. When a pass does not improve, the
				// previous pass's estimates remain.
				break;
			}

			aicMin=aic;
			leastSquares=regr.estimateRegressionParameters();
			errors=regr.estimateResiduals();
			mse=sse/(sampleSize-lags);
			r2=regr.calculateRSquared();
			// calculates the MAD as MAD=L1NORM/n
			mad=new ArrayRealVector(errors).getL1Norm()/(sampleSize-lags);
		}

		// On either exit from the loop, trigon is one past the retained harmonic count, so it is
		// decremented below.
		logger.fine(String.format("Model summary: R2=%.2f, MSE=%.2f, MAD=%.2f, AIC=%.2f, Min.cycle=%d", r2, mse, mad, aicMin, trigon>1? seasonalCycle/(trigon-1): 0));

		// number of trigonometric terms of the retained model
		trigon--;

		// extract multiple regression results
		for (int i=0; i<seasonalCycle; i++){

			// Parameters come back in row order: constant, sin/cos per harmonic, then lags. Phase
			// i equals data index i modulo seasonalCycle, so means[i] serves every stage with that
			// remainder.
			int ptr=0;
			// intercept
			double mean=leastSquares[ptr++];

			// trigonometric fitting
			for (int j=0; j<trigon; j++){

				mean+=  leastSquares[ptr++]*Math.sin(2*Math.PI/seasonalCycle*i*(j+1))
						+ leastSquares[ptr++]*Math.cos(2*Math.PI/seasonalCycle*i*(j+1));
			}

			means[i]=mean;

			// AR coefficients
			for (int l=1; l<=lags;l++){
				// The AR coefficients do not depend on the phase; every pass writes the same
				// values.
				arCoefficients[l-1]=leastSquares[ptr++];
			}

		}

		// set regression errors, i.e. (predicted - observed) residuals
		residuals=errors;

		Statistics stat=new Statistics();

		// There is one residual per regression row, so entry j belongs to data index j+lags.
		for (double x : residuals){
			stat.add(x);
		}

		double stdDev=stat.getStandardDeviation();

		if (bootstrap){

			// bootstrap returns period specific distributions
			List<double[]> samples=bootstrapSamples(seasonalCycle, halfWindow, lags, residuals);

			for (int i=0; i<seasonalCycle; i++){

				UnivariateEmpirical uni=UnivariateEmpirical.createFromNormalized(samples.get(i), means[i], 1);
				distributions[i]=uni;

			}

		} else {

			for (int i=0; i<seasonalCycle; i++){

				// Each phase gets its fitted mean and one common standard deviation of all
				// residuals. The mean carries the constant and seasonal part, because ARModel adds
				// only the lag terms to the noise.
				UnivariateNormal uni=UnivariateNormal.create(means[i], stdDev);
				distributions[i]=uni;

			}
		}

		ARModel model=new ARModel(name, arCoefficients, distributions);

		if (logTransform){
			model.logtransform();
		}

		return model;
	}



	private List<double[]> bootstrapSamples(int period, int halfWindow, int lags, double[] errorTerms) {

		List<List<Double>> residualsByPhase=new LinkedList<>();

		List<double[]> sample=new ArrayList<double[]>(period);

		// separates by seasonal cycle
		for (int i=0; i<seasonalCycle; i++){

			residualsByPhase.add(new LinkedList<Double>());

			// add period specific elements
			for (int j=0; j<errorTerms.length; j++){
				// Offset by lags because residual j stems from observation j+lags.
				if ((j+lags)%seasonalCycle==i){

					residualsByPhase.get(i).add(errorTerms[j]);
				}
			}
		}

		// bootstrap sampling
		// separates by seasonal cycle
		for (int i=0; i<seasonalCycle; i++){

			// bootstrap element list
			List<Double> bootstrapList=new LinkedList<>();
			// start of window
			int start=Math.max(i-halfWindow, 0);
			// end of window
			int end=Math.min(i+halfWindow+1, seasonalCycle);

			// add window period specific elements
			for (int k=start; k<end; k++){

				// The window is clipped to [0, seasonalCycle) rather than wrapped, so phases near
				// the ends pool fewer neighbours. With 12 phases and halfWindow 2, phase 0 uses
				// phases 0..2 and phase 5 uses 3..7.
				int index;
				if (k<0){
					index=seasonalCycle-1+ k; // shift back
				} else {
					index=k%seasonalCycle;
				}

				bootstrapList.addAll(residualsByPhase.get(index));
			}

			double[] array=ArrayUtils.toPrimitive(bootstrapList.toArray(new Double[0]));

			sample.add(array);
		}

		return sample;
	}


	public ARModelBuilder setLags(int lags) {

		this.lags=lags;
		return this;
	}


}
