/*
 * Draws values by picking one stored sample uniformly at random, and reports as expected value the
 * mean that a Statistics accumulator gives after being fed every sample once at construction.
 * createFromNormalized maps the same draws through x*scale+offset and reports offset as its
 * expected value.
 */
package com.lanvorio.quasar.stochastic.distribution.univariate;

import com.lanvorio.quasar.tools.math.Statistics;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class UnivariateEmpirical implements UnivariateDistribution {
	
	/**
	 * Held by reference, so later edits to the caller's array change the draws but not the stored
	 * mean.
	 */
	private double[] samples;
	private double mean;
	private int size;
		
	UnivariateEmpirical(double[] samples) {
		this.size = samples.length;
		this.samples = samples;
		final var statistics = new Statistics();
		for(int i=0;i<this.samples.length;i++) {
			statistics.add(samples[i]);
		}
		
		this.mean = statistics.getMean();
	}
	
	public static UnivariateEmpirical create(double[] samples) {
		return new UnivariateEmpirical(samples);
	}

	public static UnivariateEmpirical createFromNormalized(double[] samples, double offset, double scale) {
		return new UnivariateEmpirical(samples) {
			public final double getRandomNumber(Random random) {
				return super.getRandomNumber(random) * scale + offset;
			}
			
			public final double getExpectedValue() {
				return offset;
			}
		}; 
	}

	@Override
	public double getExpectedValue() {
		return this.mean;
	}
	
	@Override
	public double getRandomNumber(Random random) {
		if (random == null) {
			random = ThreadLocalRandom.current();
		}
		// An empty array makes nextInt(0) throw IllegalArgumentException on the first draw.
		return this.samples[random.nextInt(this.samples.length)];
	}
	
}
