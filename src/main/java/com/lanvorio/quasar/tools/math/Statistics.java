package com.lanvorio.quasar.tools.math;

import java.io.Serializable;

import org.apache.commons.math3.distribution.TDistribution;

/**
 * Summary statistics of a stream of observations: mean, sample standard deviation, standard error
 * and the half-width of a confidence interval of the mean. Several threads may add at once.
 */
public class Statistics implements Serializable {

  private static final long serialVersionUID = 1L;

  protected int count;

  private double mean;

  private double squares;

  public synchronized void add(double x) {
    count++;
    double delta = x - mean;
    mean += delta / count;
    squares += delta * (x - mean);
  }

  public synchronized int size() {
    return count;
  }

  public synchronized double getMean() {
    return count == 0 ? Double.NaN : mean;
  }

  public synchronized double getStandardDeviation() {
    return count < 2 ? 0.0 : Math.sqrt(squares / (count - 1));
  }

  public synchronized double getStandardError() {
    return count < 2 ? 0.0 : getStandardDeviation() / Math.sqrt(count);
  }

  /** Half-width of the two-sided confidence interval of the mean at the given level, e.g. 0.95. */
  public synchronized double getHalfwidth(double level) {
    if (count < 2) {
      return 0.0;
    }
    return new TDistribution(count - 1).inverseCumulativeProbability((1 + level) / 2)
        * getStandardError();
  }

  public synchronized void reset() {
    count = 0;
    mean = 0;
    squares = 0;
  }
}
