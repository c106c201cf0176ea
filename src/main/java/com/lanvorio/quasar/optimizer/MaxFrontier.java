/*
 * Mirrors Frontier for maximization: each override flips a comparison, so lookups pick the
 * candidate that evaluates highest at a point, and pruning drops the entries that the new
 * candidate exceeds.
 */
package com.lanvorio.quasar.optimizer;

import java.util.LinkedList;
import java.util.List;

/**
 * Class MaxFrontier.
 *
 */
final class MaxFrontier extends Frontier{

	@Override
	final Candidate nearest(double[] point){
		// Negative infinity lets any finite evaluation win, so an empty frontier returns null.
		double bestValue = Double.NEGATIVE_INFINITY;
		Candidate ret = null;

		for(Candidate nd:values()){
			double value = nd.evaluate(point);
			if(value > bestValue){
				ret = nd;
				bestValue = value;
			}
		}

		return ret;
	}

	@Override
	public final int removeDominated(Candidate nd){
		final List<Candidate> toRemove = new LinkedList<>();
		for(Candidate n:candidates.values()){
			boolean dominated = n.value < nd.evaluate(n.state) && n.valueAtOrigin() < nd.valueAtOrigin();
			for(int i = 0; dominated && i < n.gradient.length; i++) dominated = nd.gradient[i] >= n.gradient[i];
			if(dominated){
				toRemove.add(n);
			}
		}

		removeAll(toRemove);
		return toRemove.size();
	}
	
	@Override
    public final int removeWorse(Candidate nd){
        final List<Candidate> toRemove = new LinkedList<>();
        for(Candidate n:candidates.values()){
            // Unlike removeDominated, only the value at the stored candidate's own coordinates
            // counts here.
            if(n.value < nd.evaluate(n.state)){
                toRemove.add(n);
            }
        }

        removeAll(toRemove);
        return toRemove.size();
    }
}
