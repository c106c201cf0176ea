/*
 * Uniform draws scale Random.nextDouble from [0, 1) onto [min, max). The class is abstract with a
 * private constructor, so only its two factories make instances, and each supplies the expected
 * value.
 */
package com.lanvorio.quasar.stochastic.distribution.univariate;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public abstract class UnivariateUniform implements UnivariateDistribution {

	private UnivariateUniform() {
	}

	public static UnivariateUniform createStandard() {
		return new UnivariateUniform() {
			public final double getExpectedValue() {
				return 0.5;
			}
		};
	}

	public static UnivariateUniform create(double min, double max, Random generator) {
		double range = (max - min);
		// For example min 2 and max 6 give range 4 and mean 4, and a raw draw of 0.25 maps to 3.
		double mean = range / 2.0 + min;

		return new UnivariateUniform() {
			public final double getRandomNumber(Random generator) {
				return super.getRandomNumber(generator) * range + min;
			}
			public final double getExpectedValue() {
				return mean;
			}
		};
	}

	@Override
	public double getRandomNumber(Random generator) {
		if (generator == null) {
			generator = ThreadLocalRandom.current();
		}
		return generator.nextDouble();
	}
}
