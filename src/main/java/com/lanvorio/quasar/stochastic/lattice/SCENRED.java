package com.lanvorio.quasar.stochastic.lattice;

/**
 * Available scenario reduction methods for the construction of a {@link SparseLattice}.
 * 
 */
public enum SCENRED {
	FUZZY,          // marginal k-means with fuzzy transitions
	UNCONDITIONAL,  // marginal k-means
	RANDOM,         // random lattice
	CONDITIONAL;    // conditional k-means
}
