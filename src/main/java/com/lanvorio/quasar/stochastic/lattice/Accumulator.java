/*
 * Mutable double holder that can be passed wherever a Number is expected; correctMeans sums
 * per-row LP errors into it while holding its monitor and reads the total back through
 * doubleValue.
 */
package com.lanvorio.quasar.stochastic.lattice;

final class Accumulator extends Number {
	private static final long serialVersionUID = 4323670971342428141L;
	double value;

	Accumulator() {}

	Accumulator(final double seed) {
		this.value = seed;
	}

	public final synchronized void increment() {
		this.value++;
	}

	@SuppressWarnings("cast.unsafe")
	@Override
	public final int intValue() {
		// The narrowing cast truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
		return (int) this.value;
	}

	@SuppressWarnings("cast.unsafe")
	@Override
	public final long longValue() {
		return (long) this.value;
	}

	@Override
	public final float floatValue() {
		return (float) this.value;
	}

	@Override
	public final double doubleValue() {
		return this.value;
	}

}
