/*
 * Generates a univariate time series whose value at each stage is drawn afresh from a
 * distribution, with no dependence on earlier values. The distribution for a stage is chosen by
 * the stage number modulo the number of distributions, so a single distribution gives a stationary
 * process and several repeat cyclically. The initial state is at stage 0 and uses the given value
 * or a random draw. When truncation is on, a draw outside the bounds is discarded and redrawn.
 */
package com.lanvorio.quasar.stochastic.process.univariate;

import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateDistribution;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.stochastic.process.TimeSeriesModel;
import com.lanvorio.quasar.stochastic.process.TimeSeriesState;
import com.lanvorio.quasar.tools.io.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

public class UnivariateIndependent implements TimeSeriesModel {

	private final static Logger logger=Log.getLogger();

	private Map<String, Integer> stateIndex;

	private Double initialValue;

	private UnivariateDistribution[] distributions;
	private Random generator;
	private boolean truncated;
	private double lowerBound;
	private double upperBound;

	/**
	 * Process with independent random values.
	 * 
	 * @param varname time series variable name
	 * @param dist univariate distribution
	 */
	private UnivariateIndependent(final String varname, UnivariateDistribution... dist){
		
		this.distributions=dist;

		this.stateIndex=new HashMap<String, Integer>(){{
			put(varname,0);
		}};
		
		this.generator=new Random();
	}

	public static UnivariateIndependent createStationary(String varname, UnivariateDistribution dist){

		return new UnivariateIndependent (varname, dist);
	}
	
	public static UnivariateIndependent createNonStationary(String varname, UnivariateDistribution[] dist){

		return new UnivariateIndependent (varname, dist);
	}


	public UnivariateIndependent generator(Random generator) {

		this.generator = generator;

		return this;
	}

	public UnivariateIndependent initialState(double init){

		initialValue=init;

		return this;
	}
	
	/**
	 * Only the upper bound is reset, so the lower bound keeps its current value, 0 unless set
	 * earlier, and values below it are redrawn.
	 */
	public UnivariateIndependent truncate(){
		
		truncated=true;
		upperBound=Double.POSITIVE_INFINITY;
		
		return this;
	}
	
	public UnivariateIndependent truncate(double lowerBound, double upperBound){
		
		truncated=true;
		this.lowerBound=lowerBound;
		this.upperBound=upperBound;		
		
		return this;
	}

	@Override
	public State getInitialState() {

		if (initialValue!=null){
			return new TimeSeriesState(this, stateIndex, new double[] {initialValue}, 0);
		}
		// With no initial value, each call draws a new random start from the first distribution.
		return new TimeSeriesState(this, stateIndex, new double[] {distributions[0].getRandomNumber(generator)}, 0);
	}

	@Override
	public TimeSeriesState nextExpectedState(TimeSeriesState state) {

		int nextStage=state.getStage()+1;

		// The expected value is used as it is, without the truncation bounds being checked.
		return new TimeSeriesState(this, stateIndex, new double[] {distributions[nextStage % distributions.length].getExpectedValue()}, nextStage);
	}

	@Override
	public TimeSeriesState nextRandomState(TimeSeriesState state) {

		int nextStage=state.getStage()+1;

		double[] values=new double[1];

		// Counts draws only so that a warning is logged after every 10000 rejected attempts; the
		// loop itself has no limit.
		int truncCount=0;

		// resample while the value is outside the bounds
		do{

			truncCount++;

			if ((truncCount % 10000)==0){

				logger.warning(String.format("An element of the random vector is still negative after %d iterations. ", truncCount));
			}

			// With three distributions, a state at stage 4 moves to stage 5 and draws from
			// distributions[2], since 5 % 3 = 2.
			values[0]=distributions[nextStage % distributions.length].getRandomNumber(generator);

		} while (truncated && (values[0]<lowerBound || values[0]>upperBound));

		return new TimeSeriesState(this, stateIndex, values, nextStage);
	}

	
	@Override
	public Random getGenerator() {

		return generator;
	}

	@Override
	public int getDim() {

		return 1;
	}

	@Override
	public Map<String, Integer> getStateVariables(int stage) {

		return stateIndex;
	}
}
