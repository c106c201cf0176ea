package com.lanvorio.quasar.stochastic.lattice;

import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.stochastic.process.State;

import java.util.Collection;
import java.util.List;

/**
 * A Markov process represented as a lattice of nodes arranged in stages.
 */
public interface Lattice extends MarkovProcess {

	/**
	 * @return the root nodes of the lattice
	 */
	public Collection<Node> getRootNodes();

	/**
	 * @return the root node of the lattice
	 */
	public Node getRootNode();

	/**
	 * @return the number of root nodes
	 */
	public int getNumRootNodes();

	/**
	 * @return the leaf nodes of the lattice
	 */
	public Collection<Node> getLeafNodes();

	/**
	 * Gets all nodes for a given stage.
	 * 
	 * @param stage the stage
	 * @return all nodes of the given stage
	 */
	public Collection<Node> getNodes(int stage);

	/**
	 * @return the nodes of this lattice, one list per stage
	 */
	public List<List<Node>> getAllNodes();

	/**
	 * @return the number of stages in this lattice
	 */
	int getNumStages();

	/**
	 * @return the number of nodes contained in this lattice
	 */
	int getNumNodes();

	/**
	 * Looks up the node following {@code previous} that matches the given state.
	 * 
	 * @param previous the preceding node
	 * @param state    the state to match
	 * @return the matching node
	 */
	Node getNode(Node previous, State state);

	/**
	 * Gets the node of the given {@code stage} that corresponds to the given {@code state}.
	 * 
	 * @param stage the stage that contains the returned node
	 * @param state the state of the node
	 * @return the matching node
	 */
	Node getNode(int stage, State state);

	/**
	 * Checks whether the given stage contains a node matching {@code node}.
	 * 
	 * @param stage   the stage
	 * @param node    the node to look for
	 * @return {@code true} if such a node exists
	 */
	public boolean hasNode(int stage, Node node);

}
