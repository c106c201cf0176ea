package com.lanvorio.quasar.tools.math;

/**
 * This enum provides a list of distance measures.
 */
public enum DISTANCE {
	/**
	 * This is the sum of the componentwise absolute differences.
	 */
	MANHATTAN() {
		public final double getDistance(final double[] d1, final double[] d2) {
			double dist = 0;
			for (int i = 0; i < d1.length; i++) {
				dist += Math.abs(d1[i] - d2[i]);
			}
			return dist;
		}

		public final double getWeightedDistance(final double[] d1, final double[] d2, final double[] weights) {
			double dist = 0;
			for (int i = 0; i < d1.length; i++) {
				final double diff = (d1[i] - d2[i]) * weights[i];
				dist += Math.abs(diff);
			}
			return dist;
		}
	},

	/**
	 * This is Pythagoras.
	 */
	EUCLIDEAN() {
		public final double getDistance(final double[] d1, final double[] d2) {
			double dist = 0;
			for (int i = 0; i < d1.length; i++) {
				final double diff = d1[i] - d2[i];
				dist += diff * diff;
			}
			return Math.sqrt(dist);
		}

		public final double getWeightedDistance(final double[] d1, final double[] d2, final double[] weights) {
			double dist = 0;
			for (int i = 0; i < d1.length; i++) {
				final double diff = (d1[i] - d2[i]) * weights[i];
				dist += diff * diff;
			}
			return Math.sqrt(dist);
		}

	},

	/**
	 * This is the squared distance.
	 */
	SQUARED() {
		public final double getDistance(final double[] d1, final double[] d2) {
			double dist = 0;
			for (int i = 0; i < d1.length; i++) {
				final double diff = d1[i] - d2[i];
				dist += diff * diff;
			}
			return dist;
		}

		public final double getWeightedDistance(final double[] d1, final double[] d2, final double[] weights) {
			double dist = 0;
			for (int i = 0; i < d1.length; i++) {
				final double diff = (d1[i] - d2[i]) * weights[i];
				dist += diff * diff;
			}
			return dist;
		}
	},

	/**
	 * This is the maximum distance.
	 */
	MAXIMUM() {
		public final double getDistance(final double[] d1, final double[] d2) {
			double dist = 0;
			double diff;
			for (int i = 0; i < d1.length; i++) {
				if ((diff = Math.abs(d1[i] - d2[i])) > dist) {
					dist = diff;
				}
			}
			return dist;
		}

		public final double getWeightedDistance(final double[] d1, final double[] d2, final double[] weights) {
			double dist = 0;
			double diff;
			for (int i = 0; i < d1.length; i++) {
				if ((diff = Math.abs(d1[i] - d2[i]) * weights[i]) > dist) {
					dist = diff;
				}
			}
			return dist;
		}
	};

	/**
	 * This computes the distance between two points.
	 */
	public abstract double getDistance(double[] d1, double[] d2);

	/**
	 * This computes the distance between two points weighted by the weights vector.
	 */
	public abstract double getWeightedDistance(double[] d1, double[] d2, double[] weights);
}
