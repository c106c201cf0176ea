/*
 * Answers policy queries by solving the sub-problem of the lattice node that a state maps to, with
 * that node's cuts as the value function. getSolution picks one of three paths: a plain solve at
 * the node, a rounded solve that optimizes for the node, or a synthetic value function built from
 * simulated transitions when the state is a TimeSeriesState. Each path borrows a solver from the
 * node's NodeSubProblem with takeSolver and hands it back with returnSolver on success and on
 * failure. The two mode setters switch each other off, so the last one called decides the path.
 */
package com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.stochastic.lattice.Lattice;
import com.lanvorio.quasar.stochastic.lattice.Node;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.stochastic.process.TimeSeriesState;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class DynamicPolicy extends Policy {

	/**
	 * Both flags false, the default, routes every query to solveAtNode; nearestProblemRounding and
	 * syntheticValueFunction each set one flag and clear the other.
	 */
	private boolean syntheticValueMode = false;
	private boolean roundingMode = false;
	/**
	 * Number of next states drawn per synthetic query; a successor's probability is its hit count
	 * divided by this, so 250 hits out of 1000 draws give 0.25.
	 */
	private int syntheticSamples = 1000;
	
	private Lattice lattice;
	/**
	 * Per-node holders passed in by the constructor, each with a cuts collection, primaryCuts
	 * keyed by trial state and a solver pool; this class only reads the map.
	 */
	private Map<Node, MarkovianDynamicOptimizer.NodeSubProblem> nodeSubProblems;
	/**
	 * Selects weightedCut instead of expectedCut when synthetic cuts are built.
	 */
	private boolean usePseudoNodes = false;
	
	DynamicPolicy(int numberOfStages, int threadCount, 
			Lattice lattice, Map<Node,MarkovianDynamicOptimizer.NodeSubProblem> nodeSubProblems, boolean usePseudoNodes, double discountFactor) {
		super(numberOfStages, threadCount, lattice, discountFactor);
		this.lattice = lattice;
		this.nodeSubProblems = nodeSubProblems;
		this.usePseudoNodes = usePseudoNodes;
	}
	
	public DynamicPolicy nearestProblemRounding() {
		this.roundingMode = true;
		this.syntheticValueMode = false;
		return this;
	}
	
	public DynamicPolicy syntheticValueFunction(int samples) {
		this.syntheticValueMode = true;
		this.roundingMode = false;
		this.syntheticSamples = samples;
		return this;
	}
	
	@Override
	public Solution getSolution(int stage, State state, Map<String,Double> sourceStateValues) {
			
		if(this.roundingMode) {
			return solveRounded(stage, state, sourceStateValues);
		} else if(this.syntheticValueMode) {
			// Synthetic mode needs the nextState method of TimeSeriesState to sample successors,
			// so other states fall back to the plain node solve.
			if(TimeSeriesState.class.isInstance(state)) {
				return solveSynthetic(stage, (TimeSeriesState)state, sourceStateValues);
			} else {
				logger.fine("DynamicPolicy: The MarkovProcess does not implement the "
						+ "TimeSeriesState interface. Will use nearest neighbor "
						+ "instead.");
				return solveAtNode(stage, state, sourceStateValues);
			}
		} else {
			return solveAtNode(stage, state, sourceStateValues);
		}
		
	}
	
	/**
	 * Maps the state to its lattice node, loads the source-state values and the node's full cut
	 * set into a borrowed solver, solves and returns the solution. Any failure hands the solver
	 * back, prints the trace and rethrows as an IllegalStateException without a message; a failure
	 * before takeSolver has no solver to hand back.
	 */
	private Solution solveAtNode(int stage, State state, Map<String,Double> sourceStateValues) {
		MarkovianDynamicOptimizer.NodeSubProblem nodeSubProblem = null;
		SubProblem subProblem = null;
		try {
			Node node = lattice.getNode(stage, state);
			
			nodeSubProblem = this.nodeSubProblems.get(node);
			subProblem = nodeSubProblem.takeSolver();
					
			subProblem.setState(sourceStateValues, state);
		
            subProblem.setValueFunction(nodeSubProblem.cuts.values());		
		    subProblem.solve();
		
		    Solution solution = subProblem.getSolution();
		    nodeSubProblem.returnSolver(subProblem);
		    return solution;
		} catch (Exception e) {
			if(subProblem != null) nodeSubProblem.returnSolver(subProblem);
			e.printStackTrace();
			throw new IllegalStateException();
		}
		
	}
	
	private Solution solveRounded(int stage, State state, Map<String,Double> sourceStateValues) {
		MarkovianDynamicOptimizer.NodeSubProblem nodeSubProblem = null;
		SubProblem subProblem = null;
		try {
			Node node = lattice.getNode(stage, state);
			
			nodeSubProblem = this.nodeSubProblems.get(node);
			subProblem = nodeSubProblem.takeSolver();
			
			subProblem.setState(sourceStateValues, state);
			
			subProblem.setValueFunction(nodeSubProblem.cuts.values());
			
			//optimize for the rounded state if it differs from the original state
			if(node != state) {
				subProblem.setObjectiveState(node);	
			}
		    subProblem.solve();
		    
		    Solution solution;
		    if(node == state) {
			    solution = subProblem.getSolution();
		    } else {
		    	solution = subProblem.getSolution(node, state);
		    }
		    nodeSubProblem.returnSolver(subProblem);
		    return solution;
		} catch (Exception e) {
			if(subProblem != null) nodeSubProblem.returnSolver(subProblem);
			e.printStackTrace();
			throw new IllegalStateException();
		}
		
	}

	/**
	 * Replaces the node's own cuts with cuts aggregated over simulated successors, so a state
	 * lying between nodes gets a value function matched to its own transition distribution.
	 */
	private Solution solveSynthetic(int stage, TimeSeriesState state, Map<String,Double> sourceStateValues) {
		MarkovianDynamicOptimizer.NodeSubProblem nodeSubProblem = null;
		SubProblem subProblem = null;
		try {
			Node node = lattice.getNode(stage, state);
			
			nodeSubProblem = this.nodeSubProblems.get(node);
			subProblem = nodeSubProblem.takeSolver();
			subProblem.setState(sourceStateValues, state);
			
			Collection<Candidate> valueFunction;
			
			// The last stage has no stage+1 nodes to sample, and a state that is itself the node
			// needs no adjustment, so both use the node's stored cuts.
			if(stage >= numStages-1 || node == state) {
				valueFunction = nodeSubProblem.cuts.values();
			} else {
				//estimate the transition probabilities by simulating the next state
				Map<Node, AtomicLong> transitions = new HashMap<>();
				// Each draw maps state.nextState() to a stage+1 node; with zero samples the loop
				// never runs, no successor is found and the value function ends up empty.
				for(int i=0; i < this.syntheticSamples;i++) {
					Node n = this.lattice.getNode(stage+1, state.nextState());
					if(!transitions.containsKey(n)) {
						transitions.put(n, new AtomicLong(0));
					}
					transitions.get(n).incrementAndGet();
				}
				
				Map<Node, Double> nodeProbs = new HashMap<>();
				for(Node n : transitions.keySet()) {
					nodeProbs.put(n, transitions.get(n).doubleValue()/this.syntheticSamples);
				}
				
				
				Node transitionNode = new TransitionNode(nodeProbs);
				
				// Arrays hash by identity in Java, so this set drops only repeated references to
				// the same array, not arrays with equal contents.
				Set<double[]> uniqueStates = new HashSet<>();
				for(Node n : transitions.keySet()) {
					uniqueStates.addAll(nodeSubProblems.get(n).primaryCuts.keys());
				}
				
				Set<Candidate> uniqueHyperplanes = new HashSet<>();
				// One cut per trial state gathered from all sampled successors, aggregated over
				// the sampled distribution held by transitionNode.
				for(double[] s : uniqueStates) {
					Candidate cut;
					if(this.usePseudoNodes) {
						cut = nodeSubProblem.weightedCut(transitionNode, s);
					} else {
						cut = nodeSubProblem.expectedCut(transitionNode, s);
					}
					uniqueHyperplanes.add(cut);
				}
				valueFunction = uniqueHyperplanes;
			}
			
			subProblem.setValueFunction(valueFunction);
		    subProblem.solve();
		    // The solution is read with the query state in both argument positions, unlike the
		    // rounded path which passes the node first.
		    Solution solution = subProblem.getSolution(state, state);
		    nodeSubProblem.returnSolver(subProblem);
		    return solution;
		} catch (Exception e) {
			if(subProblem != null) nodeSubProblem.returnSolver(subProblem);
			e.printStackTrace();
			throw new IllegalStateException();
		}
		
	}
	
	/**
	 * Minimal Node carrying only a sampled successor distribution: getSuccessors and
	 * getTransitionProbability work, and every other method throws IllegalStateException.
	 */
	final class TransitionNode implements Node {

		private Map<Node, Double> transitions;
		
		TransitionNode(Map<Node,Double> transitions) {
			this.transitions = transitions;
		}
		
		@Override
		public final boolean isRootNode() {
			throw new IllegalStateException("Method not implemented by PseudoNode.");
		}

		@Override
		public final boolean isLeafNode() {
			throw new IllegalStateException("Method not implemented by PseudoNode.");		
		}

		@Override
		public final double getUnconditionalProbability() {
			throw new IllegalStateException("Method not implemented by PseudoNode.");		
		}

		@Override
		public final int getStage() {
			throw new IllegalStateException("Method not implemented by PseudoNode.");		
		}

		@Override
		public final int getIndex() {
			throw new IllegalStateException("Method not implemented by PseudoNode.");		
		}

		@Override
		public final double getTransitionProbability(Node successor) {
			// A node outside the sampled successors gives null from the map, and unboxing it
			// throws NullPointerException.
			return this.transitions.get(successor);
		}

		@Override
		public final double getPosteriorProbability(Node predecessor) {
			throw new IllegalStateException("Method not implemented by PseudoNode.");		
		}

		@Override
		public final Set<Node> getSuccessors() {
			return this.transitions.keySet();
		}

		@Override
		public final Set<Node> getPredecessors() {
			throw new IllegalStateException("Method not implemented by PseudoNode.");		
		}

		@Override
		public final Node nextNode() {
			throw new IllegalStateException("Method not implemented by PseudoNode.");		
		}

		@Override
		public final double getValue(String variable) {
			throw new IllegalStateException("Method not implemented by PseudoNode.");		
		}

		@Override
		public final State nextState() {
			throw new IllegalStateException("Method not implemented by PseudoNode.");		
		}

		@Override
		public final Map<String, Integer> getStateVariables() {
			throw new IllegalStateException("Method not implemented by PseudoNode.");		
		}

		@Override
		public final double[] getValues() {
			throw new IllegalStateException("Method not implemented by PseudoNode.");		
		}

		@Override
		public final void setUnconditionalProbability(double unconditionalProbability) {
			throw new IllegalStateException("Method not implemented by PseudoNode.");		
		}

		@Override
		public final State getExpectedState(int lookAheadSteps) {
			throw new IllegalStateException("Method not implemented by PseudoNode.");		
		}
		
	}
	
}
