package com.lanvorio.quasar.optimizer;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class Frontier.
 *
 */
class Frontier{

	/** All candidates, keyed by their coordinates. */
	Map<double[], Candidate> candidates;

	/**
	 * Creates a new frontier.
	 */
	public Frontier(){
		candidates = new HashMap<>();
	}

	/**
	 * Returns whether the frontier is empty.
	 * @return true if empty, false otherwise.
	 */
	public final boolean isEmpty(){
		return candidates.isEmpty();
	}

	/**
	 * Adds a new candidate to the frontier, replacing one with the same coordinates.
	 * @param nd The new candidate.
	 */
	public final void insert(Candidate nd){
		if(!isEmpty()){
			double point[] = nd.state;

			double[] coords = null;
			for(double[] other:keys()){
				boolean found = true;
				for(int i = 0; i<point.length; i++){
					if(point[i] - other[i] != 0.0){
						found = false;
						break;
					}
				}
				if(found){
					coords = other;
					break;
				}
			}
			
			if(coords != null){
				remove(candidates.get(coords));
			}
		}
		candidates.put(nd.state, nd);
	}


	/**
	 * Removes all dominated entries from the frontier.
	 * @param nd The new candidate.
	 * @return The number of deleted nodes.
	 */
	public int removeDominated(Candidate nd){
		final List<Candidate> toRemove = new LinkedList<>();

		for(Candidate n:candidates.values()){
			boolean dominated = n.value > nd.evaluate(n.state) && n.valueAtOrigin() > nd.valueAtOrigin();
			// below n at two points only is not below n beyond them: on non-negative resources nd must rise no faster than n
			for(int i = 0; dominated && i < n.gradient.length; i++) dominated = nd.gradient[i] <= n.gradient[i];
			if(dominated){
				toRemove.add(n);
			}
		}

		removeAll(toRemove);
		return toRemove.size();
	}

	/**
	 * Removes all entries that are worse than the new candidate.
	 * @param nd The new candidate.
	 * @return The number of deleted nodes.
	 */
	public int removeWorse(Candidate nd){
		final List<Candidate> toRemove = new LinkedList<>();

		for(Candidate n:candidates.values()){
			if(n.value > nd.evaluate(n.state)){
				toRemove.add(n);
			}
		}

		removeAll(toRemove);
		return toRemove.size();
	}

	/**
	 * Removes a given item from the frontier.
	 * @param nd The element to be removed.
	 */
	private void remove(Candidate nd){
		candidates.remove(nd.state);
	}

	/**
	 * Removes the given elements from the frontier.
	 * @param toRemove The elements to be removed.
	 */
	public final void removeAll(Collection<Candidate> toRemove){
		for(Candidate nd:toRemove){
			remove(nd);
		}
	}

	/**
	 * Returns the domain of the frontier.
	 * @return The domain of the frontier.
	 */
	public final Collection<double[]> keys(){
		return candidates.keySet();
	}

	/**
	 * Returns all elements of the frontier.
	 * @return All elements of the frontier.
	 */
	public final Collection<Candidate> values(){
		return candidates.values();
	}

	/**
	 * Returns the element with the given coordinates or selects the best interpolation.
	 * @param point The coordinates of the desired element.
	 * @return Stored or interpolated element.
	 */
	public final Candidate find(double[] point){
		if(candidates.containsKey(point)){
			return candidates.get(point);
		}

		return nearest(point);
	}

	/**
	 * Selects the element of the frontier with the lowest value at the given coordinates.
	 * @param point The coordinates of the frontier.
	 * @return The selected element, or null if the frontier is empty.
	 */
	Candidate nearest(double[] point){
		double bestValue = Double.MAX_VALUE;
		Candidate ret = null;

		for(Candidate nd:values()){
			double value = nd.evaluate(point);
			if(value < bestValue){
				ret = nd;
				bestValue = value;
			}
		}

		return ret;
	}

	/**
	 * Evaluates the approximation at the given coordinates.
	 * @param point The coordinates of the element.
	 * @return value of approximation, or 0 if the frontier is empty.
	 */
	public final double valueAt(double point[]){
		Candidate nd = nearest(point);
		if(nd != null){
			return nd.evaluate(point);
		}
		return 0.0;
	}

	@Override
	public String toString(){
		String str = "";
		for(Candidate n:values()){
			str += n.toString() + "\n";
		}
		return str;
	}
}
