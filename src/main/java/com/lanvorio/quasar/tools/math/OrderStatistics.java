/*
 * Stores each added value under an integer index alongside the inherited Statistics accumulator,
 * so values can be sorted for quantiles or lined up by index across instances. sum and mean
 * combine several instances position by position. getCSV and storeCSV lay them out with one column
 * per instance and one row per index.
 */
package com.lanvorio.quasar.tools.math;

import com.lanvorio.quasar.tools.io.Log;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class OrderStatistics extends Statistics {

  private static final long serialVersionUID = 1638960983466176154L;

  private double min = Double.MAX_VALUE;

  private double max = Double.MIN_VALUE;

  private Map<Integer, Double> values;

  private static final Logger logger = Logger.getLogger(OrderStatistics.class.getName());
  {
    logger.setParent(Log.getLogger());
  }

  public OrderStatistics() {
    super();
    values = new HashMap<>();
  }

  @Override
  public synchronized void add(double X) {
    // Uses the inherited count as the key, so plain adds fill consecutive indices. Adding again at
    // an existing index replaces the map entry, while super.add still runs for it.
    add(count, X);
  }

  public double getDataPoint(int index) {
    // An index that was never added yields NaN, which then propagates through sumAt.
    Double x = values.get(index);
    if (x != null) {
      return x;
    } else {
      return Double.NaN;
    }
  }

  public synchronized void add(int index, double X) {
    super.add(X);
    if (X > max) {
      max = X;
    }
    if (X < min) {
      min = X;
    }
    values.put(index, X);
  }

  @Override
  public synchronized void reset() {
    super.reset();
    values.clear();
  }

  /**
   * Sorts a copy of the values and returns the first one whose 1-based rank exceeds count * p.
   * With 10, 20, 30, 40 and p = 0.5 the threshold is 2, so rank 3 gives 30. If no rank passes, the
   * largest value is returned.
   */
  public double getQuantile(double p) {
    LinkedList<Double> xs = new LinkedList<>();
    xs.addAll(values.values());
    Collections.sort(xs);
    int i = 0;
    for (Double d : xs) {
      i++;
      if (i > count * p) {
        return d;
      }
    }
    return xs.getLast();
  }

  public double getMin() {
    // Computed from the stored values rather than the min field; Collections.min throws on an
    // empty map.
    return Collections.min(values.values());
  }

  public double getMax() {
    return Collections.max(values.values());
  }

  public static OrderStatistics sum(List<OrderStatistics> qs) {
    OrderStatistics qt = new OrderStatistics();
    // The first instance's size sets how many indices are combined; an index missing in any
    // instance gives NaN at that position.
    for (int i = 0; i < qs.get(0).size(); i++) {
      qt.add(i, sumAt(qs, i));
    }
    return qt;
  }

  public static OrderStatistics mean(List<OrderStatistics> qs) {
    OrderStatistics qt = new OrderStatistics();
    for (int i = 0; i < qs.get(0).size(); i++) {
      qt.add(i, sumAt(qs, i) / qs.size());
    }
    return qt;
  }

  private static double sumAt(List<OrderStatistics> qs, int i) {
    double xt = 0;
    for (OrderStatistics q : qs) {
      xt += q.getDataPoint(i);
    }
    return xt;
  }

  public static String getCSV(List<OrderStatistics> qs) {
    StringBuilder csv = new StringBuilder();
    // The header is index/stage followed by 0..n-1, one per instance. Each later row holds an
    // index and that index's value from every instance.
    csv.append("index/stage");
    for (int i = 0; i < qs.size(); i++) {
      csv.append("," + String.valueOf(i));
    }
    csv.append("\n");
    for (int i = 0; i < qs.get(0).size(); i++) {
      csv.append(String.valueOf(i));
      for (int j = 0; j < qs.size(); j++) {
        csv.append("," + String.valueOf(qs.get(j).getDataPoint(i)));
      }
      csv.append("\n");
    }
    return csv.toString();
  }

  public static void storeCSV(List<OrderStatistics> quantiles, String basename) {
    logger.info(String.format("Quantiles: Storing sample distribution as CSV in %s.csv.",
        basename));
    FileOutputStream os = null;
    try {
      os = new FileOutputStream(basename + ".csv");
    } catch (FileNotFoundException e) {
      throw new UncheckedIOException(e);
    }
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
    // Try-with-resources on the existing writer closes it, and the file stream beneath it, once
    // writing ends.
    try (writer) {
      StringBuilder header = new StringBuilder();
      header.append("index/stage");
      for (int i = 0; i < quantiles.size(); i++) {
        header.append("," + String.valueOf(i));
      }
      writer.write(header.toString());
      writer.newLine();
      for (int i = 0; i < quantiles.get(0).size(); i++) {
        StringBuilder observation = new StringBuilder();
        observation.append(String.valueOf(i));
        for (int j = 0; j < quantiles.size(); j++) {
          observation.append("," + String.valueOf(quantiles.get(j).getDataPoint(i)));
        }
        writer.write(observation.toString());
        writer.newLine();
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

}
