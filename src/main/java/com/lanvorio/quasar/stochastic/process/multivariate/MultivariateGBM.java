/*
 * Builds a multivariate geometric Brownian motion as a log-transformed vector autoregression with
 * one lag. Each log level is its previous log level plus a correlated normal increment whose mean
 * is the drift. Expected states are computed in closed form from the stored drifts and
 * volatilities.
 */
package com.lanvorio.quasar.stochastic.process.multivariate;

import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateLognormal;
import com.lanvorio.quasar.stochastic.process.TimeSeriesState;

/**
 * A multivariate geometric Brownian motion is a set of BMS with a certain dependence structure.
 * 
 */
public class MultivariateGBM extends VARModel {

  private double[] volatilities;

  private double[] drifts;

  private MultivariateGBM(String[] names,
          double[] means,
          double[][] covariance,
          double[][][] coefficients) {
    super(names, coefficients, MultivariateLognormal.create(means, covariance));
  }

  public static MultivariateGBM create(String[] names,
          double[] initialValues,
          double[] drifts,
          double[] volatilities,
          double[][] correlations) {

    double[][][] coefficients = new double[names.length][names.length][1];
    double[][] covariance = new double[names.length][names.length];

    for (int i = 0; i < names.length; i++) {
      // Identity coefficients on the single lag make each component depend only on its own
      // previous value.
      coefficients[i][i][0] = 1;
      for (int j = 0; j < names.length; j++) {
        // Volatilities 0.2 and 0.3 with correlation 0.5 give a covariance of 0.03.
        covariance[i][j] = correlations[i][j] * volatilities[i] * volatilities[j];
      }
    }

    MultivariateGBM gbm = new MultivariateGBM(names, drifts, covariance, coefficients);
    gbm.initialState(0, initialValues);

    gbm.volatilities = volatilities;
    gbm.drifts = drifts;

    for (int i = 0; i < names.length; i++) {
      gbm.logTransform(i);
    }

    return gbm;
  }

  @Override
  public TimeSeriesState nextExpectedState(TimeSeriesState state) {
    double[] next = state.getValues().clone();
    for (int i = 0; i < next.length; i++) {
      // Lognormal mean is x times exp(drift plus half the variance), so 100 with drift 0.01 and
      // volatility 0.2 gives 100*exp(0.03), about 103.05.
      next[i] = Math.exp(Math.log(next[i]) + volatilities[i] * volatilities[i] / 2 + drifts[i]);
    }

    return new TimeSeriesState(this, state.getStateVariables(), next, state.getStage() + 1);
  }
}
