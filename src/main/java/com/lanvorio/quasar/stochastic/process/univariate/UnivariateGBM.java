package com.lanvorio.quasar.stochastic.process.univariate;

import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateDistribution;
import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateNormal;
import com.lanvorio.quasar.stochastic.process.TimeSeriesState;

/**
 * Geometric Brownian motion (GBM). 
 * 
 * <p> The standard model is used in the Black-Scholes equation to describe the
 * development of a stock price over time. The model is given by the lognormal 
 * random walk:
 * 
 * \[ 
 * S_{t+\Delta t} = S_t \cdot e^{d + \sigma \sqrt{\Delta t}z},
 * \]
 * 
 * with `d=(mu-\sigma^2/2)\Delta t\,`, stock returns `\mu\,`, volatility 
 * `\sigma\,` and standard normal distributed random variable `z=N(0,1)\,`.
 * 
 * <p> In our building block model, we keep the general model setup by
 * adjusting the lagged variable coefficient. This gives the model
 * 
 * \[
 * S_{t+\Delta t} = \alpha_t S_t + \epsilon_{t},
 * \]
 *  
 * with some abuse of notation and where `\mathbb{E}\left[S_{t+\Delta t}\right] 
 * = S_0\cdot e^{\mu-\sigma^2/2)t}`, `\epsilon_t= e^{zN(0,\sigma\sqrt{\Delta t})}`
 * and again with `z=N(0,1)\,`.
 * 
 * The coefficient `\alpha_t` is then given by
 * 
 * \[
 * \alpha_t=\frac{\mathbb{E}\left[S_{t+\Delta t}\right] }{S_t}
 * \]
 * 
 * <p> The expected step size is also given by {@link #nextExpectedState(TimeSeriesState)}.
 */
public class UnivariateGBM extends ARModel{

	private double volatility;

	/**
	 * Private, so every instance comes from create, which sets the log transform and the initial
	 * value.
	 */
	private UnivariateGBM(String varname, double[] coefficients,
			UnivariateDistribution[] dist) {
		super(varname, coefficients, dist);
	}

	/**
	 * Geometric Brownian motion (GBM). 
	 * 
	 * <p> Multiply drift rate and random walk term in order to get exponential parts. Therefore,
	 * the logarithm of the random variable follows a Brownian process. 
	 * 
	 */
	public static UnivariateGBM create(String varname, double initial, double mu, double vola){

		UnivariateDistribution[] distributions=new UnivariateDistribution[1];

		distributions[0]= UnivariateNormal.create(mu, vola);

		// one lag coefficient
		// mod. method to step forward
		UnivariateGBM gbm=new UnivariateGBM(varname, new double[] {1}, distributions);

		gbm.volatility=vola;

		// The initial value must be positive, because it passes through log.
		gbm.initialState(initial);

		// transform to log space
		gbm.logtransform();

		return gbm;
	}

	/**
	 * Not supported: GBM has an one dimensional random term only.
	 */
	public static ARModel create(String name, double mean, double standardDeviation, Double... coefficients){

		// Static methods hide rather than override ARModel.create. Calls through ARModel still
		// build a plain AR model; only calls through this class throw.
		throw new IllegalArgumentException("Volatility parameter must be a double value not a list or an array.");

	}

	/**
	 * Not supported: GBM has an one dimensional random term only.
	 */
	public static ARModel create(String name, double mean, double standardDeviation, double[] coefficients){

		throw new IllegalArgumentException("Volatility parameter must be a double value not a list or an array.");
	}
	
	/**
	 * Expected step size for GBM.
	 */
	@Override
	public TimeSeriesState nextExpectedState(TimeSeriesState currentState) {

		// Multiplies the current value by exp(mu+volatility²/2): value 100, mu 0.05 and volatility 0.2
		// give 100·e^0.07 ≈ 107.25. Truncation bounds are not checked.
		return new TimeSeriesState(this, currentState.getStateVariables(), 
				new double[] { Math.exp( Math.log(currentState.getValues()[0]) + distributions[0].getExpectedValue() + volatility*volatility/2)} , currentState.getStage()+1);
	}

}
