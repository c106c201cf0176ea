/*
 * Declares a multivariate distribution's dimension, its expected-value vector, and a method that
 * samples one vector per call from a Random.
 */
package com.lanvorio.quasar.stochastic.distribution.multivariate;

import java.util.Random;

/**
 * Micro interface for multivariate distribution
 *
 */
public interface MultivariateDistribution
{
    double[] getExpectedValue();
    double[] getRandomNumber(Random rand);
    int getDim();
}
