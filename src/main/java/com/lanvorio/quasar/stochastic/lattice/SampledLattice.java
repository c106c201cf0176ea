/*
 * Builds the lattice forward one stage at a time rather than adapting whole paths. Stage 0 points
 * start as separate draws of the initial state with a count of 1 each, and worker threads adapt
 * them to numPaths further draws. Each later stage in sampleLayer is seeded by drawing parents
 * from the previous stage's marginal and stepping the process, then adapted in the same way,
 * optionally mean-corrected by correctMeans, and turned into nodes and edges. Its normalised
 * marginal becomes the sampling distribution for the next stage. Workers split the paths into
 * contiguous blocks and share the point arrays.
 */
package com.lanvorio.quasar.stochastic.lattice;

import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.tools.math.DISTANCE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

final class SampledLattice extends MatchedLattice {

	public SampledLattice(final int numStages, final DISTANCE distance, final double[][] stageWeights, final Random r,
			final boolean matchMeans, final double rate) {
		super(numStages, distance, stageWeights, r, matchMeans, rate);
		this.matchMeans = matchMeans;
		this.rate = rate;
	}

	@Override
	@SuppressWarnings("boxing")
	public final SparseLattice build(final MarkovProcess mProcess, final int[] size, final int numPaths,
			final int numberThreads) {
		this.keys = collectStateVariables(mProcess, this.numStages);
		// Temporary variables used for computing the state space
		this.transitions = new double[this.numStages][][];
		this.states = new State[this.numStages][];
		this.initialProbs = new double[size[0]];
		for (int t = 0; t < this.numStages; t++)
			this.states[t] = new State[size[t]];

		// Aliases that let the workers update stage 0's points and weights directly.
		final State[] stageStates = this.states[0];
		final double[] stageProbs = this.initialProbs;

		// Compute initial state and probability
		for (int w = 0; w < stageStates.length; w++) {
			stageStates[w] = mProcess.getInitialState();
			stageProbs[w]++;
		}

		final AtomicLong counter = new AtomicLong();
		final ExecutorService exec = Executors.newFixedThreadPool(numberThreads);
		final Collection<Callable<Object>> calls = new ArrayList<>();
		// Paths per worker, rounded up: 10 paths on 3 threads give blocks [0,4), [4,8) and [8,10),
		// and 9 paths on 4 threads leave the last worker with none.
		final int blocks = (int) Math.ceil((1d * numPaths) / numberThreads);
		for (int p = 0; p < numberThreads; p++) {
			final int index = p;
			calls.add(Executors.callable(new Runnable() {

				@Override
				public final void run() {
					try {
						for (int op = index * blocks, stop = Math.min((index + 1) * blocks, numPaths); op < stop; op++) {
							final State nextState = mProcess.getInitialState();
							final int candidate = nearestState(SampledLattice.this.weights[0], stageStates,
									nextState.getValues());
							// The counter is shared by all workers, so eta falls with the total
							// number of stage-0 updates.
							final double eta = SampledLattice.this.rate
									/ (SampledLattice.this.rate + counter.incrementAndGet());
							blend(eta, nextState.getValues(), stageStates[candidate].getValues());
							// The weights start as counts of 1, so they do not sum to 1 here; the
							// normalisation after the workers finish fixes that.
							reinforce(eta, stageProbs, candidate);
						}
					} catch (final Throwable E) {
						// A failing worker only prints its error, and build carries on with
						// whatever updates were made.
						E.printStackTrace();
					}
				}
			}));
		}
		try {
			exec.invokeAll(calls);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		exec.shutdown();

		// Computer the initial state distribution:
		double totStates = 0d;
		// Normalises the stage-0 weights and gives each node its share; [1, 0.5] becomes [2/3,
		// 1/3].
		for (int i = 0; i < stageStates.length; i++)
			totStates += stageProbs[i];
		for (int i = 0; i < stageStates.length; i++) {
			final Node newNode = addNode(0, stageStates[i]);
			stageProbs[i] /= totStates;
			newNode.setUnconditionalProbability(stageProbs[i]);
		}

		// The marginal of stage t-1 drives the sampling of parents for stage t, then is replaced
		// by the one computed for stage t.
		double[] marginalProbs = this.initialProbs;
		for (int t = 1; t < this.numStages; t++) {
			this.transitions[t - 1] = new double[size[t - 1]][size[t]];
			final double[] nextMarginalProbs = new double[size[t]];

			sampleLayer(this.states[t - 1], this.states[t], t, numPaths, numberThreads, marginalProbs,
					nextMarginalProbs, this.transitions[t - 1]);

			marginalProbs = nextMarginalProbs;
		}

		finalizeLattice();

		// The scratch arrays are released after the lattice is finalised.
		this.initialProbs = null;
		this.states = null;
		this.transitions = null;

		return this;
	}

	private void sampleLayer(final State[] states0, final State[] states1, final int t, final int numPaths,
			final int numberThreads, final double[] marginalProbs, final double[] totalFreqNew,
			final double[][] freqSuccessor) {
		// Each successor point is seeded by one step from a sampled parent, and that parent's
		// count for it starts at 1.
		for (int y = 0; y < states1.length; y++) {
			final int m = sampleIndex(marginalProbs);
			final State nextState = states0[m].nextState();
			states1[y] = nextState;
			freqSuccessor[m][y]++;
		}
		// Counters are kept per successor, so here eta falls with each point's own updates; with
		// rate 4 a point's third update uses 4/7.
		final AtomicLong[] updateCounter = new AtomicLong[states1.length];
		for (int q = 0; q < states1.length; q++)
			updateCounter[q] = new AtomicLong();

		final double[][] states0Vectors = new double[states0.length][];
		for (int q = 0; q < states0.length; q++)
			states0Vectors[q] = states0[q].getExpectedState(1).getValues();

		final ExecutorService exec = Executors.newFixedThreadPool(numberThreads);
		final Collection<Callable<Object>> calls = new ArrayList<>();
		final int blocks = (int) Math.ceil((1d * numPaths) / numberThreads);
		for (int p = 0; p < numberThreads; p++) {
			final int index = p;
			calls.add(Executors.callable(new Runnable() {

				@Override
				public final void run() {
					try {
						for (int op = index * blocks, stop = Math.min((index + 1) * blocks, numPaths); op < stop; op++) {
							// Each sample draws a parent, steps the process, pulls the nearest
							// successor toward the result and reinforces that parent's row.
							final int m = sampleIndex(marginalProbs);
							final State nextState = states0[m].nextState();
							final int candidate = nearestState(SampledLattice.this.weights[t], states1,
									nextState.getValues());
							final double eta = SampledLattice.this.rate
									/ (SampledLattice.this.rate + updateCounter[candidate].incrementAndGet());
							blend(eta, nextState.getValues(), states1[candidate].getValues());
							reinforce(eta, freqSuccessor[m], candidate);
						}
					} catch (final Throwable E) {
						E.printStackTrace();
					}
				}
			}));
		}
		try {
			exec.invokeAll(calls);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		exec.shutdown();

		// Match means
		if (this.matchMeans)
			correctMeans(states0, states1, this.weights[t], freqSuccessor, numberThreads);

		// Compute unconditional probabilities for the nodes in the next stage as the conditional (in transition matrix)
		// times the marginal of the current stage
		double totalNew = 0.0;
		// Unconditional weight of each successor is the sum of the parent marginals times the row
		// weights: marginals [0.5, 0.5] with rows [1, 0] and [1, 1] give [1, 0.5], a total of 1.5
		// and then [2/3, 1/3].
		for (int i1 = 0; i1 < states1.length; i1++) {
			for (int i0 = 0; i0 < states0.length; i0++) {
				totalFreqNew[i1] += marginalProbs[i0] * freqSuccessor[i0][i1];
				totalNew += marginalProbs[i0] * freqSuccessor[i0][i1];
			}
		}

		// A NaN weight anywhere would spread into every total, so the build stops here.
		if (Double.isNaN(totalNew))
			throw new IllegalStateException("Total counts are NaN.");

		for (int y = 0; y < states1.length; y++) {
			addNode(t, states1[y]);
			totalFreqNew[y] /= totalNew;
		}

		final List<LatticeNode> leftnodes = this.trees.get(t - 1).getValues();
		final List<LatticeNode> rightNodes = this.trees.get(t).getValues();

		int i = 0;
		// The outer loop runs over children i and the inner one over parents k, so the weight read
		// is freqSuccessor[k][i].
		for (final LatticeNode n1 : rightNodes) {
			int k = 0;
			for (final LatticeNode n0 : leftnodes) {
				if (freqSuccessor[k][i] > 1e-12)
					addTransition(n0, n1, freqSuccessor[k][i]);
				k++;
			}
			i++;
		}

	}

	/**
	 * Inverse-CDF draw: walks the running sum until it reaches the draw, so [0.2, 0.5, 0.3] with a
	 * draw of 0.6 returns 1. When the sum falls short of the draw it stops at the last index, so
	 * the result is always a valid index for a non-empty array.
	 */
	final int sampleIndex(final double[] prob) {
		final double draw = this.generator.nextDouble();
		int index = 0;
		double cumulative = prob[index];
		while (cumulative < draw && index < prob.length - 1) {
			index++;
			cumulative += prob[index];
		}
		return index;
	}

}
