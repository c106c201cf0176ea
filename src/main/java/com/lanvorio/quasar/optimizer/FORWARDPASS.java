package com.lanvorio.quasar.optimizer;

public enum FORWARDPASS {
	
	
	MARKOVIAN, //Sample the next node from the Markov process of random variables.
	BAYESIAN; //Adjust transition probabilities by Bayesian learning to account for sampling errors.
}
