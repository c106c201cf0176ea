/*
 * Builds a sparse lattice by adapting whole simulated paths. build allocates per-stage point and
 * transition arrays and seeds them with simulated states in addStateNodes, then runs
 * simulatePaths, and simulatePath pulls the nearest point at every stage toward one sampled path
 * and reinforces the transition row it passed through, using a step size that shrinks with a
 * shared counter. When matchMeans is set, correctMeans then reweights each transition row with a
 * transport LP so that the conditional means of the successors approach the process's expected
 * next state. Finally the points become nodes, transitions above 1e-12 become edges, and the
 * scratch arrays are cleared.
 */
package com.lanvorio.quasar.stochastic.lattice;

import com.google.ortools.linearsolver.MPConstraint;
import com.google.ortools.linearsolver.MPSolver;
import com.google.ortools.linearsolver.MPVariable;
import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.tools.math.DISTANCE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/* Points and probabilities are matched iteratively as follows:
 * 1. Sample scenarios
 * 2. Map scenarios into lattice points, updating lattice points by moving closer toward scenario (making the
 *    lattice points adaptive to the scenarios);
 *    - Each lattice point is moved in a direction towards the input, by a factor that declines with the number of updates.
 * 3. Optionally, for each lattice point:
 *     Match means by solving an LP that reweights the transition probabilities to the successor lattice points,
 *     penalizing deviations of the weighted successor values from the expected next state.
 */
class MatchedLattice extends SparseLattice {
	/**
	 * Lattice points per stage; their value arrays are moved in place by blend during simulation.
	 */
	State[][] states;
	/**
	 * transitions[t][i][k] is the unnormalised weight from point i at stage t to point k at stage
	 * t+1; there is one matrix per gap between stages.
	 */
	double[][][] transitions;
	double[] initialProbs;
	boolean matchMeans;
	/**
	 * Step-size constant: eta = rate / (rate + n) for the n-th update, so with rate 10 the 10th
	 * update uses 10/20 = 0.5.
	 */
	double rate;

	MatchedLattice(final int numStages, final DISTANCE distance, final double[][] stageWeights, final Random r,
			final boolean matchMeans, final double rate) {
		super(numStages, distance, stageWeights, r);
		this.matchMeans = matchMeans;
		this.rate = rate;
	}

	@SuppressWarnings("boxing")
	@Override
	public SparseLattice build(final MarkovProcess mProcess, final int[] stageSizes, final int paths,
			final int numberThreads) {

		this.keys = collectStateVariables(mProcess, this.numStages);

		this.transitions = new double[this.numStages][][];
		this.states = new State[this.numStages][];
		this.initialProbs = new double[stageSizes[0]];
		for (int t = 0; t < this.numStages; t++)
			this.states[t] = new State[stageSizes[t]];
		for (int t = 0; t < this.numStages - 1; t++)
			this.transitions[t] = new double[stageSizes[t]][stageSizes[t + 1]];

		// Create a dummy set of states
		addStateNodes(mProcess, stageSizes);

		// Points and weights must exist before this runs, because simulatePath indexes into
		// states, transitions and initialProbs.
		simulatePaths(mProcess, paths, numberThreads);

		final List<LatticeNode> firstLayer = this.trees.get(0).getValues();
		for (int i = 0; i < firstLayer.size(); i++)
			firstLayer.get(i).setUnconditionalProbability(this.initialProbs[i]);

		// We correct and make a true lattice
		if (this.matchMeans) {
			logger.info("Lattice: Trying to match lattice with process conditional means.");
			for (int t = 0; t < this.numStages - 1; t++)
				correctMeans(this.states[t], this.states[t + 1], this.weights[t + 1], this.transitions[t],
						numberThreads);
		}

		// Nodes are added in array order, so the loop below can pair list positions with the row
		// and column indices of transitions.
		for (int t = 0; t < this.numStages; t++) {
			for (int i = 0; i < this.states[t].length; i++) {
				final Node newNode = addNode(t, this.states[t][i]);
				if (t == 0)
					newNode.setUnconditionalProbability(this.initialProbs[i]);
			}
		}

		for (int t = 0; t < this.numStages - 1; t++) {
			final List<LatticeNode> leftnodes = this.trees.get(t).getValues();
			final List<LatticeNode> rightNodes = this.trees.get(t + 1).getValues();
			int i = 0;
			for (final LatticeNode left : leftnodes) {
				int k = 0;
				for (final LatticeNode right : rightNodes) {
					// Weights that reinforce has decayed to almost nothing are skipped, which
					// keeps the lattice sparse.
					if (this.transitions[t][i][k] > 1e-12)
						addTransition(left, right, this.transitions[t][i][k]);
					k++;
				}
				i++;
			}
		}

		finalizeLattice();

		// The scratch arrays are released once the nodes and edges hold their values.
		this.states = null;
		this.transitions = null;
		return this;
	}

	@Override
	final void addStateNodes(final MarkovProcess mProcess, final int[] pathCount) {
		// The number of seed paths is the largest stage size; for sizes {1,3,5} five paths are
		// simulated.
		int max = 0;
		for (int t = 0; t < pathCount.length; t++)
			if (pathCount[t] > max)
				max = pathCount[t];
		for (int m = 0; m < max; m++) {
			State newState = null;
			for (int t = 0; t < this.numStages; t++) {
				// A path keeps stepping even at stages where m is past that stage's size, so
				// later, larger stages still receive a state from it.
				newState = (t > 0) ? newState.nextState() : mProcess.getInitialState();
				if (m < pathCount[t])
					this.states[t][m] = newState;
			}
		}
	}

	@Override
	@SuppressWarnings("boxing")
	void simulatePath(final MarkovProcess mProcess, final AtomicLong counter) {

		State newState = null;
		double[] value;
		// One eta serves the whole path; with rate 5 and a counter of 15 it is 5/20 = 0.25.
		final double eta = this.rate / (this.rate + counter.incrementAndGet());

		// Index of the point chosen at the previous stage, which selects the transition row to
		// reinforce.
		int pre = 0;
		for (int t = 0; t < this.numStages; t++) {
			newState = (0 < t) ? newState.nextState() : mProcess.getInitialState();
			value = newState.getValues();
			final int candidate = nearestState(this.weights[t], this.states[t], value);
			// Moves the chosen point toward the sample by writing into the array its getValues
			// returned.
			blend(eta, value, this.states[t][candidate].getValues());
			// At stage 0 there is no incoming row, so the initial weights are reinforced instead.
			reinforce(eta, (t > 0) ? this.transitions[t - 1][pre] : this.initialProbs, candidate);
			pre = candidate;
		}
	}

	/**
	 * Each coordinate of B moves the fraction eta toward A: with eta 0.25, A 4 and B 0, B becomes
	 * 1. The loop length comes from B.
	 */
	static void blend(final double eta, final double[] A, final double[] B) {
		for (int n = 0; n < B.length; n++)
			B[n] += eta * (A[n] - B[n]);
	}

	/**
	 * Every entry decays by the factor (1 - eta) and the chosen one also gains eta, so a row
	 * summing to 1 still sums to 1; with eta 0.5, [0.2, 0.8] and index 0 the row becomes [0.6,
	 * 0.4].
	 */
	static void reinforce(final double eta, final double[] array, final int index) {
		for (int n = 0; n < array.length; n++)
			if (n != index)
				array[n] -= eta * array[n];
			else
				array[n] -= eta * (array[n] - 1.0);
	}

	/**
	 * Linear scan; it returns at once on a zero distance, keeps the earlier index on ties because
	 * of the strict comparison, and returns 0 for an empty set.
	 */
	final int nearestState(final double[] statDist, final State[] pointSet, final double[] W) {
		int index = 0;
		int best = 0;
		double minDist = Double.POSITIVE_INFINITY;

		for (final State point : pointSet) {
			final double[] X = point.getValues();

			final double dist1;
			if ((dist1 = this.distance.getWeightedDistance(X, W, statDist)) == 0.0)
				return index;
			if (dist1 < minDist) {
				minDist = dist1;
				best = index;
			}
			index++;
		}

		return best;
	}

	// Match Means extension
	final void correctMeans(final State[] X, final State[] Y, final double[] statDist, final double[][] pTransitions,
			final int numThreads) {
		// Symmetric matrix of weighted distances between successor points; only the upper triangle
		// is computed and the diagonal stays 0, so keeping mass in place costs nothing.
		@SuppressWarnings("boxing")
		final double[][] costs = new double[Y.length][Y.length];
		for (int i = 0; i < Y.length; i++)
			for (int k = i + 1; k < Y.length; k++) {
				costs[i][k] = this.distance.getWeightedDistance(Y[i].getValues(), Y[k].getValues(), statDist);
				costs[k][i] = costs[i][k];
			}

		// Successor value vectors, used as LP coefficients in the mean constraints.
		final double[][] yEvs = new double[Y.length][];
		for (int i = 0; i < Y.length; i++)
			yEvs[i] = Y[i].getValues();

		// Each task blocks on take until a helper is free, so at most numThreads solves run at
		// once.
		final LinkedBlockingQueue<LpSolverHelper> helpers = new LinkedBlockingQueue<>();
		for (int i = 0; i < numThreads; i++)
			helpers.add(new LpSolverHelper(statDist.length, costs, yEvs));

		final ExecutorService exec = Executors.newFixedThreadPool(numThreads);
		final Collection<Callable<Object>> calls = new ArrayList<>();
		final Accumulator totalError = new Accumulator(0.0);
		// One task per source point; each task rewrites only its own row of pTransitions.
		for (int x = 0; x < X.length; x++) {
			final int i = x;
			calls.add(Executors.callable(new Runnable() {

				@SuppressWarnings("boxing")
				@Override
				public final void run() {
					try {
						final LpSolverHelper helper = helpers.take();

						final State xState = X[i];

						double totalProb = 0.0;
						for (int k = 0; k < Y.length; k++)
							totalProb += pTransitions[i][k];
						// A row that sums to zero is left unchanged and gets no LP.
						if (totalProb > 0) {
							// Divide (should sum up to 1)
							for (int k = 0; k < Y.length; k++)
								pTransitions[i][k] /= totalProb;

							// Compute strike points (expected mean of the children):
							final double[] distribution = new double[statDist.length];
							// Conditional mean of the successor values under the current row.
							for (int k = 0; k < Y.length; k++) {
								final double[] values = Y[k].getValues();
								for (int v = 0; v < values.length; v++)
									distribution[v] += pTransitions[i][k] * values[v];
							}
							// Target mean: the process's expected state one step ahead of this
							// source point.
							final double[] strikePoint = xState.getExpectedState(1).getValues();
							// Compute target cost function:
							final double rhs = MatchedLattice.this.distance.getWeightedDistance(strikePoint,
									distribution, statDist);

							// Alias of the caller's row, so the LP result is written straight back
							// into pTransitions.
							final double[] linking = pTransitions[i];
							final LpSolverHelper helper_loc = helper;

							// Only successors with a weight above 1e-12 get variables, so zero
							// entries remain zero.
							final List<Integer> activeLinks = new ArrayList<>(linking.length);
							for (int pos = 0; pos < linking.length; pos++)
								if (linking[pos] > 1e-12)
									activeLinks.add(pos);

							final int localUse = activeLinks.size();

							// solveLinks[m][n] is mass moved from active successor n to active
							// successor m, priced by costs; solisWeights holds the resulting new
							// weights.
							final MPVariable[][] solveLinks = new MPVariable[localUse][localUse];
							final MPVariable[] solisWeights = helper_loc.solver.makeNumVarArray(localUse, 0.0, 1.0);

							final MPVariable[] posdevi = helper_loc.solver.makeNumVarArray(helper_loc.nodeCount, 0.0,
									MPSolver.infinity());
							final MPVariable[] negdevi = helper_loc.solver.makeNumVarArray(helper_loc.nodeCount, 0.0,
									MPSolver.infinity());

							final MPConstraint[] rowCons = new MPConstraint[localUse];
							final MPConstraint[] columnCons = new MPConstraint[helper_loc.nodeCount];

							for (int n = 0; n < localUse; n++) {
								solveLinks[n] = helper_loc.solver.makeNumVarArray(localUse, 0.0, 1.0);
								final int poss = activeLinks.get(n);
								for (int m = 0; m < localUse; m++) {
									final int posr = activeLinks.get(m);
									helper_loc.objective.setCoefficient(solveLinks[n][m],
											helper_loc.costs[poss][posr]);
								}
							}

							for (int k = 0; k < helper_loc.nodeCount; k++) {
								// Penalty per unit of mean deviation; with rhs 0.5 and weight 2 it
								// is 100 + 1 = 101.
								helper_loc.objective.setCoefficient(posdevi[k], 100.0
										+ Math.abs(rhs * statDist[k]));
								helper_loc.objective.setCoefficient(negdevi[k], 100.0
										+ Math.abs(rhs * statDist[k]));
							}

							// Mass leaving each successor equals its current weight, so the new
							// weights also total 1.
							for (int n = 0; n < localUse; n++) {
								final int rndix = activeLinks.get(n);
								rowCons[n] = helper_loc.solver.makeConstraint(linking[rndix], linking[rndix]);
								for (int m = 0; m < localUse; m++)
									rowCons[n].setCoefficient(solveLinks[m][n], 1.0);
							}

							// Each new weight equals the total mass arriving at that successor.
							for (int n = 0; n < localUse; n++) {
								final MPConstraint columnConn = helper_loc.solver.makeConstraint(0.0, 0.0);
								for (int m = 0; m < localUse; m++)
									columnConn.setCoefficient(solveLinks[n][m], 1.0);

								columnConn.setCoefficient(solisWeights[n], -1.0);
							}

							int usedDeviations = 0;
							// For each coordinate with positive weight, the new mean plus posdevi
							// minus negdevi must equal the target. The deviation variables of
							// coordinates with zero weight appear only in the objective, so they
							// settle at zero.
							for (int m = 0; m < helper_loc.nodeCount; m++) {
								if (statDist[m] > 0.0) {
									columnCons[m] = helper_loc.solver.makeConstraint(
											strikePoint[m], strikePoint[m]);

									columnCons[m].setCoefficient(posdevi[m], 1.0);
									columnCons[m].setCoefficient(negdevi[m], -1.0);

									for (int n = 0; n < localUse; n++)
										columnCons[m].setCoefficient(
												solisWeights[n],
												helper_loc.transitionWeights[activeLinks.get(n)][m]);
									usedDeviations++;
								}
							}

							// Any status other than OPTIMAL throws; the catch below rethrows it
							// and invokeAll's future reports it.
							final MPSolver.ResultStatus resultStatus = helper_loc.solver.solve();

							if (resultStatus != MPSolver.ResultStatus.OPTIMAL)
								throw new IllegalStateException("No optimal solution found. Return code: "
										+ resultStatus);

							// Writes the absolute values of the new weights into the row.
							for (int n = 0; n < localUse; n++)
								linking[activeLinks.get(n)] = Math.abs(solisWeights[n].solutionValue());

							// Weighted deviation averaged over the constrained coordinates:
							// deviations 0.2 and 0.4 with weight 1 give (0.2 + 0.4) / 2 = 0.3.
							double summedError = 0.0;
							for (int m = 0; m < helper_loc.nodeCount; m++) {
								if (statDist[m] > 0.0)
									summedError += (posdevi[m].solutionValue() + negdevi[m].solutionValue())
											* statDist[m]
											/ usedDeviations;
							}

							// Tasks finish concurrently, so the addition is done under the
							// accumulator's lock.
							synchronized (totalError) {
								totalError.value += summedError;
							}
						}
						helpers.put(helper);
					} catch (final Throwable E) {
						// a fresh helper stands in for the one this row took, so the next rows do not wait for it
						helpers.add(new LpSolverHelper(statDist.length, costs, yEvs));
						throw new IllegalStateException(E);
					}
				}
			}));
		}
		try {
			// invokeAll waits for all tasks, and get rethrows the first failure as an
			// ExecutionException.
			for (final Future<Object> result : exec.invokeAll(calls))
				result.get();
		} catch (final InterruptedException e) {
			e.printStackTrace();
		} catch (final ExecutionException e) {
			exec.shutdown();
			throw new IllegalStateException(e.getCause());
		}
		exec.shutdown();
		// The logged value is the sum over rows of each row's averaged error.
		logger.info(String.format("Match Means: Average correction absolute error: %f.",
				totalError.doubleValue()));
	}

}
