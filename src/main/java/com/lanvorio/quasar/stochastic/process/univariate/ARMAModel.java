package com.lanvorio.quasar.stochastic.process.univariate;

import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateDistribution;
import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateNormal;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.stochastic.process.TimeSeriesState;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Autoregressive moving average model (ARMA(p,q)).
 * 
 * <p> The ARMA model is a linear regression model relating the current state of a variable 
 * to previous stages' observed values:
 *
 * \[
 * S_{t+\tau} = \alpha_1 S_t + \cdots + \alpha_p S_{t+\tau-p} 
 * 		+ \beta_1 \epsilon_t +\cdots + \beta_q \epsilon_{t-q} + \epsilon_{t+\tau},
 * \] 
 *
 * where `S_i` is the stochastic variable and 
 * `\epsilon_i` are i.i.d. random variable.
 * 
 * <p> The main difference to the parent {@link ARModel} is that the ARMA model may also depend
 * on previous random values of `\epsilon` reducing the serial correlation.
 *
 * <p> This model does not provide an explicit parameter estimation.
 * 
 * <p> Use it in a stationary case with random values near `0`. To keep random values
 * always positive, it is recommended to exclude negative values by truncation.
 * 
 * <p> Initial values are by default set to `0`. They can be modified by
 * {@link #setInitialError(double[])}.
 *
 */
public class ARMAModel extends ARModel{

	private double[] maCoefficients;
	private double[] initialErrors;
	private int maOrder;


	/**
	 * State vector layout: slots 0..order-1 hold the AR lags and slots order..order+maOrder-1 hold
	 * past errors, newest first. For "sun" with two AR and one MA coefficient, the names are
	 * "sun", "sun:1" and "error" at 0, 1 and 2.
	 */
	public ARMAModel (String name,  double[] coefficients, double[] maCoefficients, UnivariateDistribution[] distributions){
		super(name, coefficients, distributions);

		this.maCoefficients=maCoefficients;

		maOrder=this.maCoefficients.length;
		initialErrors=new double [maOrder];

		// The error names do not include the variable name.
		stateIndex.put("error", order);
		for (int i=1; i<maOrder; i++){
			stateIndex.put("error:"+i, i+order);
		}

	}

	/**
	 * Instantiates the ARMA(p,q) model with univariate normal distribution.
	 */
	public static ARMAModel create(String name, double mean, double standardDeviation, double[] arcoefficients, double[] macoefficients){

		UnivariateDistribution[] distributions=new UnivariateDistribution[1];
		distributions[0]= UnivariateNormal.create(mean, standardDeviation);

		return new ARMAModel(name, arcoefficients, macoefficients, distributions);
	}

	/**
	 * The array is taken as given. Its length should equal the number of MA coefficients, because
	 * getInitialState appends it after the AR lags and sampleState reads maOrder error slots.
	 */
	public ARMAModel setInitialError(double[] errors){
		initialErrors=errors;
		return this;
	}


	@Override
	public State getInitialState() {

		// lagged values default to zero if none were given
		double[] initialValuesAll=ArrayUtils.addAll(initialValues!=null? initialValues: new double[order], initialErrors);

		// Starts at the inherited initial stage, as ARModel does.
		State current= new TimeSeriesState(this, stateIndex, initialValuesAll, initialStage);

		for (int i=0; i<warmUpStages; i++){

			current=current.nextState();

		}

		return current;
	}


	/**
	 * Calculates new random state.
	 */
	@Override
	final TimeSeriesState sampleState (TimeSeriesState state, double randomTerm){

		int stage=state.getStage();
		double[] stageValues=state.getValues();

		// books slots also for random numbers
		double[] rndStageValues=new double[order+maOrder];

		// gets the lagged values from the last stage, first elem. (latest value) is replace in a moment
		for (int i=1; i<order; i++){
			rndStageValues[i]=stageValues[i-1];
		}

		// ... for lagged errors
		for (int i=order+1; i<order+maOrder; i++){
			// Errors shift by one slot as well: slot order+1 receives the previous newest error,
			// and the oldest error drops out.
			rndStageValues[i]=stageValues[i-1];
		}

		int truncCount=0;

		// do while the new value is outside the bounds
		boolean negative;
		do{

			truncCount++;

			if ((truncCount % 10000)==0){

				logger.warning(String.format("An element of the random vector is still negative after %d iterations. ", truncCount));

			}


			// Both slots are rewritten on every pass, so after a truncation redraw the stored
			// error is the noise that produced the accepted value.
			rndStageValues[0]=randomTerm;
			rndStageValues[order]=randomTerm;



			for (int i=0; i<order; i++){

				rndStageValues[0] += coefficients[i]*stageValues[i];

			}
			for (int i=0; i<maOrder; i++){

				// MA terms read the errors of the previous state, not the new error in slot order.
				// With alpha {.75,-.4}, beta {.7}, previous values 1 and 0.5, previous error 0.2
				// and noise 0.1, the new value is 0.1+0.75-0.2+0.14 = 0.79.
				rndStageValues[0] += maCoefficients[i]*stageValues[i+order];

			}

			// check if truncation is used
			if (truncated &&(rndStageValues[0]<lowerBound || rndStageValues[0]>upperBound)){
				negative=true;
				// ... rewrite to random value
				randomTerm=distributions[(stage+1) % distributions.length].getRandomNumber(generator);
			}  else {

				// no truncation or value within bounds
				negative=false;
			}

		} while (negative);

		return new TimeSeriesState(this, stateIndex, rndStageValues, stage+1);

	}



	public static void main(String...strings) {


		double[] alpha={.75, -.4};

		double[] beta={.7};

		ARModel model=ARMAModel.create("sun", 0, Math.sqrt(.1), alpha, beta);

		model=model.warmUpPhase(20);

		State initialState, currentElement;

		// initial values
		initialState=model.getInitialState();
		currentElement=initialState;

		// prints the sampled path
		for (int j=0; j<100; j++)
		{

			System.out.println(currentElement.getValue("sun")+"\t");

			currentElement=currentElement.nextState();

		}

	}

}
