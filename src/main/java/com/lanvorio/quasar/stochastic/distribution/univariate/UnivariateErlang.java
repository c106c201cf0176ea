/*
 * Samples a shifted Erlang variable. Taking -log of a product of shape uniforms and dividing by
 * rate gives the sum of shape exponential draws with that rate. The mean is shape/rate + shift.
 */
package com.lanvorio.quasar.stochastic.distribution.univariate;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class UnivariateErlang implements UnivariateDistribution {

	private double shape,rate,shift;

	private UnivariateErlang(int shape, double rate, double shift) {
		this.shape = shape;
		this.rate = rate;
		this.shift = shift;
	}

	public static UnivariateErlang create(int shape, double rate) {
		return new UnivariateErlang(shape,rate,0.0);
	}

	public static UnivariateErlang create(int shape, double rate, double shift) {
		return new UnivariateErlang(shape,rate,shift);
	}

	public double getRandomNumber(Random generator) {
		if(generator == null) {
			generator = ThreadLocalRandom.current();
		}
		var product = 1.0;
		for(var n=0;n<shape;n++) {
			product *= generator.nextDouble();	
		}
		// With shape 0 the product stays 1, so the draw is exactly shift.
		return -Math.log(product) /rate + shift; 
	}

	@Override
	public double getExpectedValue() {
		return (shape / rate) + shift;
	}

}
