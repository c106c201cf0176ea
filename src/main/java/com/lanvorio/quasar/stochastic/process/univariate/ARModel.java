package com.lanvorio.quasar.stochastic.process.univariate;

import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateDistribution;
import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateNormal;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.stochastic.process.TimeSeriesModel;
import com.lanvorio.quasar.stochastic.process.TimeSeriesState;
import com.lanvorio.quasar.tools.io.Log;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Autoregressive <i>ARModel(p)</i> model.
 *
 * <p> The AR model is a linear regression model relating the current state of a variable 
 * to previous stages' observed values:
 * 
 * \[
 * S_{t+\tau} = \alpha_0+\alpha_1 S_t + \cdots + \alpha_p S_{t-\tau-p} + \epsilon_{t+\tau},
 * \] 
 * 
 * where `\epsilon_{i}` is a random term with univariate distribution, and `S_{i}` is the univariate stochastic variable.
 * 
 * <p> Back stepping has always step size one, the number of lagged time series states is
 * equal to the order `p`. 
 * 
 * <p> Temporal lags for random terms, as in autoregressive moving average (ARMA) models are not permitted. 
 * Therefore, this model belongs to purely autoregressive models (AR).
 */
public class ARModel implements TimeSeriesModel{

	Random generator;
	/**
	 * Maps each lag name to its slot in the state vector. Insertion order matches slot order.
	 */
	Map<String, Integer> stateIndex;
	UnivariateDistribution[] distributions;
	private boolean logTransformed;
	double[] coefficients;
	int order;
	double[] initialValues;

	// helper
	final static Logger logger=Log.getLogger();

	// optional
	boolean truncated;
	/**
	 * truncateZero changes only the lower bound, so the upper bound stays infinite unless
	 * truncate(l,u) set it earlier.
	 */
	double lowerBound=Double.NEGATIVE_INFINITY;
	double upperBound=Double.POSITIVE_INFINITY;
	int warmUpStages;
	int initialStage;


	/**
	 * Creates autoregressive process model. 
	 * @param name Variable name in state.
	 * @param coefficients Regression coefficients.
	 * @param distributions Stochastic disturbance term.
	 */
	public ARModel(String name, double[] coefficients, UnivariateDistribution[] distributions){

		this.distributions=distributions;
		this.coefficients=coefficients;

		// The order is the coefficient count; each state holds this many values, newest first.
		order=this.coefficients.length;
		stateIndex=new LinkedHashMap<>();

		// create names i.e. "x:1" (t-1)
		stateIndex.put(name, 0);
		for (int i=1; i<order; i++){
			stateIndex.put(name+":"+i, i);
		}

		// see getInitialState() for initial values
	}

	/**
	 * Instantiates the {@code ARModel} model with univariate normal distribution.
	 * @param name Variable name in state.
	 * @param mean Mean.
	 * @param standardDeviation Standard deviation.
	 * @param coefficients Regression coefficients.
	 */
	public static  ARModel create(String name, double mean, double standardDeviation, Double... coefficients){

		UnivariateDistribution[] distributions=new UnivariateDistribution[1];
		distributions[0]= UnivariateNormal.create(mean, standardDeviation);

		return new ARModel(name, ArrayUtils.toPrimitive(coefficients), distributions);
	}

	/**
	 * Instantiates the {@code ARModel} model with univariate normal distribution.
	 * <p> Parameter vector given as an array.
	 * @see #create(String, double, double, Double...)
	 */
	public static ARModel create(String name, double mean, double standardDeviation, double[] coefficients){

		UnivariateDistribution[] distributions=new UnivariateDistribution[1];
		distributions[0]= UnivariateNormal.create(mean, standardDeviation);

		return new ARModel(name, coefficients, distributions);
	}

	public ARModel logtransform(){

		logTransformed=true;
		return this;
	}


	public ARModel distribution(UnivariateDistribution[] distributions){

		this.distributions=distributions;

		return this;
	}


	public ARModel generator(Random generator) {

		this.generator = generator;

		return this;
	}


	/**
	 * Use the first {@code warmUpStages} from the sampled time series for
	 * the calculation of the initial state.
	 * 
	 * <p> Default value of {@code warmUpStages} is zero, i.e.
	 * the initial state is created only from the initial values of the lags,
	 * see {@link #initialState(double...)}.
	 */
	public ARModel warmUpPhase(int stages){

		if (stages<0){

			throw new IllegalArgumentException("The number of stages used for the warmup phase has to be greater or equal to zero.");
		}

		warmUpStages=stages;

		return this;
	}



	public ARModel truncateZero(){

		truncated=true;
		lowerBound=0;

		return this;
	}

	public ARModel truncate (double lowerBound, double upperBound){

		truncated=true;
		this.lowerBound=lowerBound;
		this.upperBound=upperBound;

		return this;
	}


	public ARModel setInitialStage (int stage){

		initialStage=stage;
		return this;
	}


	/**
	 * Values are held as given, newest first. There must be at least one per coefficient, because
	 * sampleState reads that many. With logtransform they must be positive.
	 */
	public ARModel initialState(double... values){

		initialValues=values;
		return this;
	}


	@Override
	public State getInitialState() {

		// if not initial values were given, we create them
		if (initialValues==null){
			// The default is stored in the field, so later calls reuse it. Log mode fills with 1,
			// because log(1)=0 makes the lags contribute nothing, whereas log(0) is negative
			// infinity.
			initialValues=new double[order];
			if (logTransformed) Arrays.fill(initialValues, 1.0);
		}

		State current= new TimeSeriesState(this, stateIndex, initialValues, initialStage);

		// run the model for its warm up
		for (int i=0; i<warmUpStages; i++){
			current=current.nextState();
		}

		return current;
	}



	/**
	 * Gets random numbers for the next state.
	 */
	TimeSeriesState sampleState (TimeSeriesState state, double noise){

		int stage=state.getStage();
		double[] stageValues=state.getValues();

		// Slot 0 takes the new value; slots 1..order-1 take the old values shifted by one, and the
		// oldest is dropped.
		double[] rndStageValues=new double[order];

		// gets the lagged values from the last stage, first elem. (latest value) is replace in a moment
		for (int i=1; i<order; i++){
			rndStageValues[i]=stageValues[i-1];
		}

		// for counting loops... just used for warning logs
		int  truncCount= 0;

		// ... do while the new value is outside the bounds
		boolean negative;
		// There is no iteration limit: if no draw falls within the bounds, the loop keeps running
		// and warns every 10000 tries.
		do{

			// counts loops
			truncCount++;

			// ... log warning if necessary
			if ((truncCount % 10000)==0){

				logger.warning(String.format("An element of the random vector is still negative after %d iterations. ", truncCount));

			}

			// gets the new random numbers
			rndStageValues[0]=noise;

			for (int i=0; i<order; i++){

				// In log mode the lags enter as logarithms and the noise is added in log space, so
				// the step is multiplicative. With coefficient 1, previous value 2 and noise 0.1
				// the result is exp(ln 2 + 0.1) ≈ 2.21.
				rndStageValues[0] += coefficients[i]*(logTransformed? Math.log(stageValues[i]): stageValues[i]);

			}

			if (logTransformed){

				rndStageValues[0]=Math.exp(rndStageValues[0]);
			}

			// check if truncation is used
			if (truncated &&(rndStageValues[0]<lowerBound || rndStageValues[0]>upperBound)){
				negative=true;
				// ... rewrite to random value
				noise=distributions[(stage+1) % distributions.length].getRandomNumber(generator);
			}  else {

				// no truncation or value within bounds
				negative=false;
			}

		} while (negative);

		return new TimeSeriesState(this, stateIndex, rndStageValues, stage+1);

	}

	@Override
	public TimeSeriesState nextRandomState(TimeSeriesState state){

		int nextStage=state.getStage()+1;
		// Distributions repeat with the stage: with 12 of them, stage 13 uses index 1.
		double noise=distributions[nextStage % distributions.length].getRandomNumber(generator);

		return sampleState(state, noise);
	}

	@Override
	public TimeSeriesState nextExpectedState(TimeSeriesState state) {

		int nextStage=state.getStage()+1;
		// The mean noise runs through the same path. If the result lies outside the truncation
		// bounds, the loop replaces it with random draws.
		double noise=distributions[nextStage % distributions.length].getExpectedValue();

		return sampleState(state, noise);
	}

	@Override
	public Random getGenerator() {

		if (generator!=null){
			return generator;
		} 

		// Without a set generator, each call returns a fresh unseeded Random.
		logger.fine(ARModel.class.getSimpleName()+": The random number generator is thread-dependent. Initial random seeds will be ignored.");
		return new Random();
	}

	@Override
	public int getDim() {

		return 1;
	}


	@Override
	public Map<String, Integer> getStateVariables(int stage) {

		// Every stage gets the same map, and callers receive the live instance.
		return stateIndex;
	}


}
