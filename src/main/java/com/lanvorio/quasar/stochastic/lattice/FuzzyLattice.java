package com.lanvorio.quasar.stochastic.lattice;

import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.tools.math.DISTANCE;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

final class FuzzyLattice extends MatchedLattice {

	FuzzyLattice(int numStages, DISTANCE distance, double[][] weights, Random random, boolean matchMeans, double offset) {
		super(numStages, distance, weights, random, matchMeans, offset);
	}

	@Override
	final void simulatePath(MarkovProcess process, AtomicLong idx) {
		double wIdx = 0.0;
		State s = null;
		wIdx = rate / (rate + idx.incrementAndGet());
		double[] predecessorWeights = null;
		for (int i = 0; i < numStages; i++) {
			s = i > 0 ? s.nextState() : process.getInitialState();
			// rank the states with respect to their distance
			// to the centers.
			double[] statePoint = s.getValues();
			State[] rawStates = states[i];
			double[] stageWeights = weights[i];
			double[] result = new double[rawStates.length];
			double[] distances = new double[rawStates.length];
			int entries = rawStates.length;
			int counter = 0;
			double[] nearest = null;
			double minDistance = Double.POSITIVE_INFINITY;
			double[] center = null;
			{
				boolean exactMatch = false;
				for (State rawState : rawStates) {
					center = rawState.getValues();
					distances[counter] = distance.getWeightedDistance(center, statePoint, stageWeights);
					if (distances[counter] == 0.0) {
						result[counter] = 1.0;
						nearest = center;
						exactMatch = true;
						break;
					} else if (distances[counter] < minDistance) {
						minDistance = distances[counter];
						nearest = center;
					}
					counter++;
				}
				if (!exactMatch) {
					// fuzzy membership from the relative distances to all centers
					for (int m = 0; m < entries; m++) {
						double ratioSum = 0.0;
						for (int n = 0; n < entries; n++)
							ratioSum += distances[m] / distances[n];
						result[m] = 1.0 / ratioSum;
					}
				}
			}
			blend(wIdx, statePoint, nearest);
			if (i > 0) {
				for (int j = 0; j < transitions[i - 1].length; j++)
					smoothInto(wIdx, transitions[i - 1][j], predecessorWeights[j], result);
			} else
				smoothInto(wIdx, initialProbs, 1.0, result);
			predecessorWeights = result;
		}

	}

	/**
	 * Blend 'b' into 'a' using 'bWeight' parts of 'fb' times 'b'.
	 * 
	 * @param bWeight
	 *            the weight of the blended vector
	 * @param a
	 *            the vector that is updated in place
	 * @param fb
	 *            the factor applied to 'b'
	 * @param b
	 *            the vector blended into 'a'
	 */
	static private void smoothInto(double bWeight, double[] a, double fb, double[] b) {
		for (int i = 0; i < a.length; i++) {
			a[i] += bWeight * (fb * b[i] - a[i]);
		}
	}
}
