/*
 * Collects equal-length observation vectors and derives per-dimension mean, variance, covariance
 * and correlation, treating NaN entries as missing. add only stores observations. Each getter
 * compares the sample size with the size at the last computation and reruns computeStatistics when
 * they differ, so results stay cached until the next add.
 */
package com.lanvorio.quasar.tools.math;

import java.util.LinkedList;
import java.util.List;

/**
 * Multivariate statistics data structure.
 */
public class MultivariateStatistics {

  private double[] mean;

  private double[] variance;

  private double[][] covariance;

  /**
   * Sample size at the last computeStatistics run; a mismatch with sample.size() marks the cached
   * arrays as stale.
   */
  private int computedSize;

  /**
   * Stays -1 until the first observation fixes the length that every later observation must match.
   */
  private int dimension = -1;

  private List<double[]> sample = new LinkedList<>();

  public static MultivariateStatistics createFromSample(double[][] sample) {
    MultivariateStatistics ms = new MultivariateStatistics();
    for (double[] observation : sample) {
      ms.add(observation);
    }
    return ms;
  }

  public double[] getDataPoint(int index) {
    return sample.get(index);
  }

  public synchronized void add(double[] X) {
    if (dimension == -1) {
      dimension = X.length;
    }
    if (dimension != X.length) {
      throw new ArrayIndexOutOfBoundsException("Dimensions do not correspond.");
    }
    sample.add(X);
  }

  public double[] getMean() {
    if (computedSize != sample.size()) {
      computeStatistics();
    }
    return mean;
  }

  public double[] getVariance() {
    if (computedSize != sample.size()) {
      computeStatistics();
    }
    return variance;
  }

  public double[] getStandardDeviation() {
    double[] var = getVariance();
    double[] std = new double[dimension];
    for (int i = 0; i < dimension; i++) {
      std[i] = Math.sqrt(var[i]);
    }
    return std;
  }

  public double[][] getCovariance() {
    if (computedSize != sample.size()) {
      computeStatistics();
    }
    return covariance;
  }

  public double getCorrelation(int i, int j) {
    if (computedSize != sample.size()) {
      computeStatistics();
    }
    // Pearson correlation from the cached covariance: a covariance of 2 with variances 4 and 1
    // gives 2 / 2 / 1 = 1.
    return covariance[i][j] / Math.sqrt(covariance[i][i]) / Math.sqrt(covariance[j][j]);
  }

  public int count() {
    return sample.size();
  }

  /**
   * The first pass sums non-NaN values and counts NaNs per dimension. The second pass accumulates
   * squared deviations and, for the lower triangle j < i only, cross products that are mirrored
   * afterwards.
   */
  private void computeStatistics() {
    mean = new double[dimension];
    variance = new double[dimension];
    covariance = new double[dimension][dimension];
    int[] missing = new int[dimension];
    int[][] pairwise = new int[dimension][dimension];
    for (double[] xs : sample) {
      for (int i = 0; i < dimension; i++) {
        if (!Double.isNaN(xs[i])) {
          mean[i] += xs[i];
        } else {
          missing[i]++;
        }
      }
    }
    for (int i = 0; i < dimension; i++) {
      // Each mean uses only observed values: 1, NaN, 3 gives 4 / (3 - 1) = 2.
      mean[i] /= sample.size() - missing[i];
    }
    for (double[] xs : sample) {
      for (int i = 0; i < dimension; i++) {
        if (!Double.isNaN(xs[i])) {
          variance[i] += (xs[i] - mean[i]) * (xs[i] - mean[i]);
          for (int j = 0; j < i; j++) {
            if (!Double.isNaN(xs[j])) {
              covariance[i][j] += (xs[i] - mean[i]) * (xs[j] - mean[j]);
              // Counts rows where both i and j are present; this is the base of that entry's
              // divisor.
              pairwise[i][j]++;
            }
          }
        }
      }
    }

    for (int i = 0; i < dimension; i++) {
      // Continuing the example, 1, NaN, 3 with mean 2 gives (1 + 1) / (3 - 1 - 1) = 2.
      variance[i] /= sample.size() - 1 - missing[i];
      covariance[i][i] = variance[i];
      for (int j = 0; j < i; j++) {
        covariance[i][j] /= pairwise[i][j] - 1;
        covariance[j][i] = covariance[i][j];
      }
    }
    computedSize = sample.size();
  }

  /**
   * Returns the stored list itself, so it reflects all later adds.
   */
  public List<double[]> getSample() {
    return sample;
  }

  /** @return the correlation matrix. */
  public double[][] getCorrelationMatrix() {
    double[][] corr = new double[dimension][dimension];
    for (int i = 0; i < dimension; i++) {
      corr[i][i] = 1.0;
      for (int j = i + 1; j < dimension; j++) {
        corr[i][j] = getCorrelation(i, j);
        corr[j][i] = corr[i][j];
      }
    }
    return corr;
  }
}
