package com.lanvorio.quasar.tools.math;

/**
 * This enum provides a list of distance measures.
 */
public enum DISTANCE {
	/**
	 * This is the sum of the componentwise absolute differences.
	 */
	MANHATTAN() {
		public final double getDistance(final double[] a, final double[] b) {
			double dist = 0;
			for (int i = 0; i < a.length; i++) {
				dist += Math.abs(a[i] - b[i]);
			}
			return dist;
		}

		public final double getWeightedDistance(final double[] a, final double[] b, final double[] weights) {
			double dist = 0;
			for (int i = 0; i < a.length; i++) {
				final double diff = (a[i] - b[i]) * weights[i];
				dist += Math.abs(diff);
			}
			return dist;
		}
	},

	/**
	 * This is Pythagoras.
	 */
	EUCLIDEAN() {
		public final double getDistance(final double[] a, final double[] b) {
			double dist = 0;
			for (int i = 0; i < a.length; i++) {
				final double diff = a[i] - b[i];
				dist += diff * diff;
			}
			return Math.sqrt(dist);
		}

		public final double getWeightedDistance(final double[] a, final double[] b, final double[] weights) {
			double dist = 0;
			for (int i = 0; i < a.length; i++) {
				final double diff = (a[i] - b[i]) * weights[i];
				dist += diff * diff;
			}
			return Math.sqrt(dist);
		}

	},

	/**
	 * This is the squared distance.
	 */
	SQUARED() {
		public final double getDistance(final double[] a, final double[] b) {
			double dist = 0;
			for (int i = 0; i < a.length; i++) {
				final double diff = a[i] - b[i];
				dist += diff * diff;
			}
			return dist;
		}

		public final double getWeightedDistance(final double[] a, final double[] b, final double[] weights) {
			double dist = 0;
			for (int i = 0; i < a.length; i++) {
				final double diff = (a[i] - b[i]) * weights[i];
				dist += diff * diff;
			}
			return dist;
		}
	},

	/**
	 * This is the maximum distance.
	 */
	MAXIMUM() {
		public final double getDistance(final double[] a, final double[] b) {
			double dist = 0;
			double diff;
			for (int i = 0; i < a.length; i++) {
				if ((diff = Math.abs(a[i] - b[i])) > dist) {
					dist = diff;
				}
			}
			return dist;
		}

		public final double getWeightedDistance(final double[] a, final double[] b, final double[] weights) {
			double dist = 0;
			double diff;
			for (int i = 0; i < a.length; i++) {
				if ((diff = Math.abs(a[i] - b[i]) * weights[i]) > dist) {
					dist = diff;
				}
			}
			return dist;
		}
	};

	/**
	 * This computes the distance between two points.
	 */
	public abstract double getDistance(double[] a, double[] b);

	/**
	 * This computes the distance between two points weighted by the weights vector.
	 */
	public abstract double getWeightedDistance(double[] a, double[] b, double[] weights);
}
