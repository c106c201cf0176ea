package com.lanvorio.quasar.stochastic.distribution.univariate;

import java.util.Random;

public interface UnivariateDistribution {

  /**
   * @return the expected value of this distribution
   */
  public abstract double getExpectedValue();

  /**
   * Draws one sample; every implementation shown here uses ThreadLocalRandom when generator is
   * null.
   */
  public abstract double getRandomNumber(Random generator);

}
