package com.lanvorio.quasar.tools.collections;

import com.lanvorio.quasar.tools.math.DISTANCE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Values keyed by points, looked up exactly or by the nearest key under a weighted distance. Values keep their
 * insertion order and equal keys stay separate entries. Keys and weights are held by reference, so changes made
 * to them in place are seen by later look-ups; the nearest key is therefore found by a full scan.
 */
public class MetricTree<V> {

    private final DISTANCE distance;
    private final double[] weights;
    private final List<double[]> keys = new ArrayList<>();
    private final List<V> values = new ArrayList<>();

    public MetricTree(double[] weights, DISTANCE distance) {
        this.weights = weights;
        this.distance = distance;
    }

    public static <V> MetricTree<V> createWeightedMetricTree(DISTANCE distance, double[] weights, V[] type) {
        return new MetricTree<>(weights, distance);
    }

    public void add(double[] key, V value) {
        keys.add(key);
        values.add(value);
    }

    /** Returns the value of the first key equal to the given one, or null. */
    public V get(double[] key) {
        for (int i = 0; i < keys.size(); i++)
            if (keys.get(i) == key || Arrays.equals(keys.get(i), key)) return values.get(i);
        return null;
    }

    /** Returns the value of the key nearest to the point (the first one on ties), or null if there is none. */
    public V getNearest(double[] point) {
        if (keys.isEmpty()) return null;
        int best = 0; // kept when every distance is NaN
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < keys.size(); i++) {
            double d = distance.getWeightedDistance(keys.get(i), point, weights);
            if (d < bestDistance) {
                best = i;
                bestDistance = d;
            }
        }
        return values.get(best);
    }

    public int size() {
        return values.size();
    }

    public void clear() {
        keys.clear();
        values.clear();
    }

    /** Returns the values in insertion order. */
    public List<V> getValues() {
        return new ArrayList<>(values);
    }

    /** Returns the values by insertion index. */
    public Map<Integer, V> getMap() {
        Map<Integer, V> map = new LinkedHashMap<>();
        for (int i = 0; i < values.size(); i++) map.put(i, values.get(i));
        return map;
    }
}
