/*
 * Bundles one OR-tools linear solver, already set to minimize, with the cost and successor-value
 * tables its LP reads. correctMeans keeps a queue of these, one per worker, and each task takes
 * one before solving and puts it back afterwards.
 */
package com.lanvorio.quasar.stochastic.lattice;

import com.google.ortools.linearsolver.MPObjective;
import com.google.ortools.linearsolver.MPSolver;

final class LpSolverHelper {
	double[][] costs;
	double[][] transitionWeights;
	/**
	 * correctMeans passes the length of the stage weight vector here, so this counts coordinates:
	 * one pair of deviation variables is made per coordinate.
	 */
	int nodeCount;
	MPSolver solver;
	MPObjective objective;

	LpSolverHelper(final int nodeCount, final double[][] costs, final double[][] transitionWeights) {
		this.nodeCount = nodeCount;
		this.costs = costs;
		this.transitionWeights = transitionWeights;
		// CLP stands in for Sulum here (the served OR-tools has no Sulum).
		this.solver = new MPSolver("a",
				MPSolver.OptimizationProblemType.CLP_LINEAR_PROGRAMMING);
		this.objective = this.solver.objective();
		this.objective.setMinimization();
	}

}
