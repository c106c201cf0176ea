/*
 * Contract shared by lattice nodes: a State that also exposes stage, index, neighbour sets and
 * probabilities for walking the lattice.
 */
package com.lanvorio.quasar.stochastic.lattice;

import com.lanvorio.quasar.stochastic.process.State;

import java.util.Set;

/**
 * Common interface for nodes in any lattice implementation.
 * 
 * 
 */
public interface Node extends State {
	
	// -----------------
	/*
	 * methods
	 */
	
	public boolean isRootNode();
	
	public boolean isLeafNode();
	
	public double getUnconditionalProbability();
	
	public void setUnconditionalProbability(double probability);
	
	public int getStage();
	
	public int getIndex();
	
	/**
	 * Probability of moving to the given successor; LatticeNode returns 0 for non-successors.
	 */
	public double getTransitionProbability(Node successor);
	
	public double getPosteriorProbability(Node predecessor);
	
	public Set<Node> getSuccessors();
	
	public Set<Node> getPredecessors();
	
	public Node nextNode();
}
