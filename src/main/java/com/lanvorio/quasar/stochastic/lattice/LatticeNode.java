/*
 * A lattice node that is also a State: its values are the stored center vector, and its variables
 * map names to columns of that vector. Edges are kept in two concurrent maps keyed by neighbour
 * node, whose Accumulator values hold the transition probability to each successor and the
 * posterior probability of each predecessor. Probabilities are filled in order: transitions are
 * normalised, unconditional probabilities are summed from predecessors, and posteriors are derived
 * from both. nextNode and nextState sample a successor, so a path walks the lattice; expected
 * states come either from the process state or from the lattice's forecasts.
 */
package com.lanvorio.quasar.stochastic.lattice;

import com.lanvorio.quasar.stochastic.process.State;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Node of a {@link SparseLattice}.
 * 
 */
public class LatticeNode implements Node {

	// --------------------------------------------------
	/*
	 * inner class ForecastState
	 */
	final class ForecastState implements State {
		private int stage;
		private double[] values;
		private Map<String, Integer> stateVariables;
		/**
		 * Captures the enclosing node so the forecast can reach its expectedStates cache.
		 */
		private LatticeNode node = LatticeNode.this;

		ForecastState(int stage, double[] values, Map<String, Integer> stateVariables) {
			this.stage = stage;
			this.stateVariables = stateVariables;
			this.values = values;
		}

		@Override
		public final double getValue(String statVar) {
			Integer column;
			if ((column = stateVariables.get(statVar)) != null)
				return values[column.intValue()];
			else
				throw new IllegalStateException(new StringBuilder("The state variable '").append(statVar)
						.append("' is unknown.").toString());
		}

		@Override
		public final State nextState() {
			throw new IllegalStateException(
					"ForecastState does not posses a random state transition. Use getExpectedStates(int) instead.");
		}

		@Override
		public final Map<String, Integer> getStateVariables() {
			return this.stateVariables;
		}

		@Override
		public final double[] getValues() {
			return this.values;
		}

		@Override
		public final State getExpectedState(int periodsAhead) {
			// Reads the owning node's cache at offset stage+periodsAhead-1 and rejects offsets
			// past the cache end.
			if (stage + periodsAhead > node.expectedStates.length)
				throw new IllegalArgumentException(String.format(
						"The number of periods ahead (n=%d) exceeds the number of available expectations for this lattice at stage %d.",
						Integer.valueOf(periodsAhead), Integer.valueOf(node.stage)));
			return node.expectedStates[stage + periodsAhead - 1];
		}

	}

	// -----------------------------------------------
	/*
	 * fields
	 */
	int stage;
	private int index;
	private boolean root, leaf;
	/**
	 * Successor mapped to transition probability; concurrent maps tolerate updates from several
	 * threads.
	 */
	Map<LatticeNode, Accumulator> successors = new ConcurrentHashMap<>();
	/**
	 * Predecessor mapped to the posterior probability of having come from it.
	 */
	Map<LatticeNode, Accumulator> predecessors = new ConcurrentHashMap<>();
	private Map<String, Integer> stateVariables;
	private State processState;

	double unconditionalProbability;

	private Random generator;

	private double[] center;

	/**
	 * Cache of expected states; slot k-1 holds the state k periods ahead.
	 */
	State[] expectedStates;

	private SparseLattice lattice;

	// ---------------------------------------------------
	/*
	 * Constructor
	 */
	LatticeNode(SparseLattice lattice, int index, int stage, double[] center, Map<String, Integer> variables, Random random) {
		this.index = index;
		this.stage = stage;
		this.generator = random;
		this.center = center;
		this.lattice = lattice;
		this.stateVariables = variables;
	}

	/**
	 * Keeps the process state, which getExpectedState needs when the lattice uses process
	 * expectations.
	 */
	LatticeNode(SparseLattice lattice, int index, int stage, State state, Random random) {
		this.index = index;
		this.stage = stage;
		this.generator = random;
		this.center = state.getValues();
		this.lattice = lattice;
		this.stateVariables = state.getStateVariables();
		this.processState = state;
	}

	// -----------------------------------------------
	/*
	 * Methods
	 */
	public LatticeNode makeRoot() {
		root = true;
		return this;
	}

	public LatticeNode makeLeaf() {
		leaf = true;
		return this;
	}

	@Override
	public int getIndex() {
		return index;
	}

	public void setRootNode(boolean root) {
		this.root = root;
	}

	@Override
	public boolean isRootNode() {
		return root;
	}

	public void setLeafNode(boolean leaf) {
		this.leaf = leaf;
	}

	@Override
	public boolean isLeafNode() {
		return leaf;
	}

	@Override
	public void setUnconditionalProbability(double probability) {
		this.unconditionalProbability = probability;
	}

	public boolean hasSuccessors() {
		if (successors.isEmpty())
			return false;
		else
			return true;
	}

	public boolean hasPredecessors() {
		if (predecessors.isEmpty())
			return false;
		else
			return true;
	}

	/**
	 * Scales outgoing probabilities to sum to one, e.g. weights 2 and 6 become 0.25 and 0.75; a
	 * zero, negative or NaN total is rejected.
	 */
	final void normalizeTransitions() {
		double acc = 0.0;
		for (Node k : successors.keySet()) {
			acc += successors.get(k).doubleValue();
		}
		if (Double.isNaN(acc) || acc <= 0.0)
			throw new IllegalStateException("All transition probabilities are zero.");
		for (LatticeNode key : successors.keySet()) {
			Accumulator transition = successors.get(key);
			transition.value *= 1 / acc;
		}
	}

	/**
	 * The root keeps its set probability; any other node sums each predecessor's probability times
	 * its transition into this node, so predecessors must be computed first.
	 */
	final void computeUnconditionalProbabilities() {
		if (root)
			return;
		unconditionalProbability = 0.0;
		for (Node k : predecessors.keySet()) {
			unconditionalProbability += k.getUnconditionalProbability() * k.getTransitionProbability(this);
		}
	}

	public void setPosteriorProbability(Node predecessor, double posteriorBelief) {
		// The predecessor must already have been added; the Accumulator is looked up, not created.
		Accumulator p = predecessors.get(predecessor);
		p.value = posteriorBelief;
	}

	public double[] getCenter() {
		return center;
	}

	@Override
	public double getUnconditionalProbability() {
		return unconditionalProbability;
	}

	/**
	 * Bayes' rule: P(pred | this) = T(pred→this)·P(pred)/P(this), which needs this node's
	 * unconditional probability computed first.
	 */
	final void computePosteriorProbabilities() {
		double acc = 0d;
		for (Iterator<LatticeNode> it = predecessors.keySet().iterator(); it.hasNext();) {
			final Node k = it.next();
			double val = k.getTransitionProbability(this) * k.getUnconditionalProbability() / unconditionalProbability;
			acc += val;
			// if not last item then
			if (it.hasNext())
				setPosteriorProbability(k, val);
			else
				// the last predecessor absorbs the rounding residual
				setPosteriorProbability(k, val + 1. - acc);
		}
	}

	public void setTransitionProbability(LatticeNode successor, double probability) {
		Accumulator transition = successors.get(successor);
		transition.value = probability;
	}

	public void addPredecessor(LatticeNode predecessor, double startValue) {
		// put replaces any existing entry, resetting its value.
		predecessors.put(predecessor, new Accumulator(startValue));
	}

	public void addSuccessor(LatticeNode successor, double startValue) {
		successors.put(successor, new Accumulator(startValue));
	}

	@Override
	public Set<Node> getSuccessors() {
		// Returns the map's live key view cast to Set<Node>.
		return (Set) successors.keySet();
	}

	@Override
	public Set<Node> getPredecessors() {
		return (Set) predecessors.keySet();
	}

	@Override
	public Node nextNode() {
		// Inverse-CDF sampling compares cumulative transition probabilities, in iteration order,
		// with a uniform draw; e.g. 0.3 and 0.7 with draw 0.5 pick the second. If rounding leaves
		// the total below the draw, the last successor is returned. At least one successor is
		// required.
		double ranTransition = generator.nextDouble();
		Iterator<LatticeNode> it = successors.keySet().iterator();
		Node next = it.next();
		double tranProbSum = getTransitionProbability(next);
		while (tranProbSum < ranTransition && it.hasNext()) {
			next = it.next();
			tranProbSum += getTransitionProbability(next);
		}
		return next;
	}

	public State getProcessState() {
		return processState;
	}

	@Override
	public int getStage() {
		return stage;
	}

	@Override
	public String toString() {
		return new StringBuilder("(").append(stage).append(",").append(index).append(")").toString();
	}

	@Override
	public double getTransitionProbability(Node successor) {
		if (!successors.containsKey(successor))
			return 0.0;
		else
			return successors.get(successor).doubleValue();
	}

	@Override
	public double getPosteriorProbability(Node from) {
		if (predecessors.get(from) == null) {
			return 0.0;
		}
		return predecessors.get(from).doubleValue();
	}

	@Override
	public State getExpectedState(int periodsAhead) {
		if (periodsAhead == 0)
			return this;
		// With process expectations, results are memoised in expectedStates, which grows as
		// needed; this requires a node built from a process State.
		if (lattice.useExpectation) {
			if (expectedStates == null)
				expectedStates = new State[periodsAhead];
			else if (expectedStates.length < periodsAhead)
				expectedStates = Arrays.copyOf(expectedStates, periodsAhead);
			State result = expectedStates[periodsAhead - 1];
			if (result == null) {
				result = processState.getExpectedState(periodsAhead);
				expectedStates[periodsAhead - 1] = result;
			}
			return result;
		}
		// else
		if (!lattice.hasForecasts())
			lattice.computeForecasts();
		if (expectedStates == null)
			return this;
		if (periodsAhead >= expectedStates.length)
			return expectedStates[expectedStates.length - 1];
		State result = expectedStates[periodsAhead - 1];
		if (result == null)
			return expectedStates[expectedStates.length-1];
		else
			return expectedStates[periodsAhead - 1];
	}

	// ---------------------------------------------------
	/*
	 * state methods
	 */
	@Override
	public double getValue(String statVar) {
		Integer column;
		if ((column = stateVariables.get(statVar)) != null)
			return center[column.intValue()];
		else
			throw new IllegalStateException(new StringBuilder("The state variable '").append(statVar)
					.append("' is unknown.").toString());
	}

	@Override
	public State nextState() {
		// Sampling a successor node serves as the random state transition.
		return nextNode();
	}

	@Override
	public Map<String, Integer> getStateVariables() {
		return stateVariables;
	}

	@Override
	public double[] getValues() {
		return center;
	}
}
