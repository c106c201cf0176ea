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
		double distVal = Double.NEGATIVE_INFINITY;
		Candidate ret = null;

		for(Candidate nd:values()){
			double dist = nd.evaluate(point);
			if(dist > distVal){
				ret = nd;
				distVal = dist;
			}
		}

		return ret;
	}

	@Override
	public final int removeDominated(Candidate nd){
		final List<Candidate> toRemove = new LinkedList<>();
		for(Candidate n:candidates.values()){
			if(n.value < nd.evaluate(n.state) && n.valueAtOrigin() < nd.valueAtOrigin()){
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
            if(n.value < nd.evaluate(n.state)){
                toRemove.add(n);
            }
        }

        removeAll(toRemove);
        return toRemove.size();
    }
}
