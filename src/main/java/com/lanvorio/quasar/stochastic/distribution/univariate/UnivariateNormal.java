/*
 * Standard normal draws come from Random.nextGaussian, and the factories reshape them in anonymous
 * subclasses. create scales and shifts the draws to mu and sigma. createTruncated resamples until
 * the scaled draw lands in [min, max] and reports the closed-form mean of the truncated normal.
 */
package com.lanvorio.quasar.stochastic.distribution.univariate;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.math3.distribution.NormalDistribution;

public class UnivariateNormal implements UnivariateDistribution {

  UnivariateNormal() {
  }

  public static UnivariateNormal createStandard() {
	  return new UnivariateNormal();
  }
  
  public static UnivariateNormal create(double mu, double sigma) {
    return new UnivariateNormal() {
      public final double getRandomNumber(Random generator) {
        return super.getRandomNumber(generator) * sigma + mu;
      }

      public final double getExpectedValue() {
        return mu;
      }
    };
  }

  public static UnivariateNormal createZeroTruncated(double mu, double sigma) {
    return UnivariateNormal.createTruncated(mu, sigma, 0.0, Double.MAX_VALUE);
  }
  
  public static UnivariateNormal createTruncated(
      double mu, 
      double sigma,
      double min, 
      double max) {
    var distrib = new NormalDistribution();
    
    // With phi and Phi the standard normal density and CDF and a, b the standardized bounds, the
    // truncated mean is mu + sigma*(phi(a)-phi(b))/(Phi(b)-Phi(a)). For example mu 0, sigma 1, min
    // 0 and max Double.MAX_VALUE give 0.399/0.5 = 0.798.
    final double expectedVal = (distrib.density((min - mu) / sigma) - distrib.density((max - mu) / sigma)) /
        (distrib.cumulativeProbability((max - mu) / sigma) - distrib.cumulativeProbability((min - mu) / sigma)) * sigma + mu;
    
    return new UnivariateNormal() {
      public final double getRandomNumber(Random generator) {
        double randomNo;
        // Rejection sampling: each try lands inside with probability Phi(b)-Phi(a), so narrow or
        // far-off intervals take many tries.
        while((randomNo = super.getRandomNumber(generator) * sigma + mu) < min || randomNo > max) {}
        return randomNo;
      }

      public final double getExpectedValue() {
        
        return expectedVal;
      }
    };
  }

  @Override
  public double getExpectedValue() {
    return 0.0;
  }
  
  @Override
  public double getRandomNumber(Random generator) {
		if (generator == null) {
			generator = ThreadLocalRandom.current();
		}
		return generator.nextGaussian();    
	}
}
