/*
 * Draws Student's t values by a polar method using the stored degrees of freedom, and
 * createLocationScaleT scales and shifts them to mu and sigma. Because this class overrides
 * getRandomNumber, the super call in that factory reaches the t sampler, not the normal one
 * inherited from UnivariateNormal.
 */
package com.lanvorio.quasar.stochastic.distribution.univariate;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class UnivariateStudentsT extends UnivariateNormal {

  private double degreesOfFreedom;

  UnivariateStudentsT(double df) {
    if (df <= 0.0) {
      throw new IllegalArgumentException("The degrees of freedom must be graater than zero.");
    }
    this.degreesOfFreedom = df;
  }

  public static UnivariateStudentsT createStandardT(double df) {
    return new UnivariateStudentsT(df);
  }

  public static UnivariateStudentsT createLocationScaleT(double mu, double sigma, double df) {
    return new UnivariateStudentsT(df) {
      public final double getRandomNumber(Random generator) {
        return super.getRandomNumber(generator) * sigma + mu;
      }

      public final double getExpectedValue() {
        return mu;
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

    double u = 2.0 * generator.nextDouble() - 1.0;
    double v = 2.0 * generator.nextDouble() - 1.0;
    double w = u * u + v * v;

    // Redraws until (u, v) lies in the unit disc, which each try does with probability pi/4.
    while (w > 1.0) {
      u = 2.0 * generator.nextDouble() - 1.0;
      v = 2.0 * generator.nextDouble() - 1.0;
      w = u * u + v * v;
    }

    var g = degreesOfFreedom * (Math.pow(w,-2.0/degreesOfFreedom)-1);
    // This is |u| times sqrt(df*(w^(-2/df)-1)/w), a non-negative magnitude, so the sign comes from
    // a separate coin flip.
    var r = Math.sqrt(g*(u * u / w));
    return r * (generator.nextBoolean() ? 1 : -1);
  }
}
