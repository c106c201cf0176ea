/*
 * Lognormal draws are exp(mu + sigma*Z), where Z is the standard normal draw inherited from
 * UnivariateNormal, and the mean is exp(mu + sigma²/2). The static create hides the parent's, so
 * UnivariateLognormal.create returns this lognormal rather than a normal.
 */
package com.lanvorio.quasar.stochastic.distribution.univariate;

import java.util.Random;

public class UnivariateLognormal extends UnivariateNormal {

	UnivariateLognormal() {
	}

	public static UnivariateLognormal createLognormal(double mu, double sigma) {
		return new UnivariateLognormal() {
			public final double getRandomNumber(Random generator) {
				return Math.exp(super.getRandomNumber(generator) * sigma + mu);
			}

			public final double getExpectedValue() {
				return Math.exp(mu + sigma * sigma / 2.0);
			}
		};
	}

	public static UnivariateNormal create(double mu, double sigma) {
		return UnivariateLognormal.createLognormal(mu, sigma);
	}
}
