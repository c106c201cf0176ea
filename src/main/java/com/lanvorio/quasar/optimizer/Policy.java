package com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.tools.io.Log;
import com.lanvorio.quasar.tools.math.Statistics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

/**
 * Defines and solves a Markov decision policy.
 *
 */
public abstract class Policy {
	static final Logger logger = Log.getLogger();
	int numStages;
	private int threadCount;
	private MarkovProcess process;
	private double discount = 1;

	/**
	 * Defines and solves a Markov decision policy.
	 * 
	 * @param numStages number of stages
	 * @param threadCount number of threads for simulation
	 * @param process Markov process model underlying this policy
	 * @param discount discount factor (Markov decision processes)
	 */
	Policy(int numStages, int threadCount, MarkovProcess process, double discount) {
		this.numStages = numStages;
		this.threadCount = threadCount;
		this.process = process;
		this.discount = discount;
	}

	/**
	 * Sets the number of threads to be used for the forward simulation(s).
	 * 
	 * @param threadCount number of threads to be created
	 * @return current policy
	 */
	public Policy numberOfThreads(int threadCount) {
		this.threadCount = threadCount;
		return this;
	}

	/**
	 * Sets the Markov process model.
	 * 
	 * @param process Markov process to be used with this policy
	 * @return current policy
	 */
	public Policy markovProcess(MarkovProcess process) {
		this.process = process;
		return this;
	}

	/**
	 * Uses the current policy to simulate a given number of sample paths of state
	 * variables and decisions made by this policy.
	 * 
	 * @param samples number of sample paths to be generated
	 * @return simulation holding the sample paths with physical and financial quantities
	 */
	public Simulation simulate(int samples) {
		return simulate(samples, numStages);
	}

	/**
	 * Uses the current policy to simulate a given number of sample paths of state
	 * variables and decisions made by this policy.
	 * 
	 * @param samples number of sample paths to be generated
	 * @param stages number of stages to be simulated
	 * @return simulation holding the sample paths with physical and financial
	 *         quantities
	 */
	public Simulation simulate(int samples, int stages) {
		// A request may cover fewer stages than the policy holds, never more. Zero stages gives
		// empty paths, each with a total reward of 0.
		if (stages > numStages)
			throw new IllegalArgumentException(
					"The number of stages exceeds the number of stages available for this policy.");
		// Exactly one thread runs every path on the calling thread without creating a pool. Any
		// other count goes to the pool, and the fixed pool rejects counts of zero or less with
		// IllegalArgumentException.
		if (threadCount == 1)
			return simulateSequential(samples, stages);
		return simulateParallel(samples, stages);
	};

	/**
	 * Uses the current policy to solve the model at a given stage and state.
	 * 
	 * @param stageIndex  stage index
	 * @param state state/training point
	 * @param previousDecisions previous decisions made
	 * @return solution 
	 */
	public abstract Solution getSolution(int stageIndex, State state, Map<String, Double> previousDecisions);

	/**
	 * Single forward simulation for a given state.
	 * @param statistics statistics collector to track the discounted reward for all stages
	 * @param stages number of stages to be simulated (might be less than the total number of stages).
	 * @return vector of solutions for each stage
	 */
	final List<Solution> simulatePath(Statistics statistics, int stages) {
		// The local discount is the running factor for the current stage and starts at 1, so the
		// first reward counts in full. The field is the per-stage factor. Example: factor 0.9 and
		// rewards 10, 10, 10 give 10 + 9 + 8.1 = 27.1.
		double accumulatedReward = 0;
		double discount = 1;
		State state = process.getInitialState();
		// Stage 0 receives an empty map here, while getFirstStageSolution passes null, so
		// getSolution must accept both.
		Map<String, Double> previousDecisions = new HashMap<>();
		List<Solution> solutionForAllStages = new ArrayList<>(stages);
		for (int stage = 0; stage < stages; stage++) {
			Solution solution = getSolution(stage, state, previousDecisions);
			// Each stage sees only the decisions of the stage just before it, not earlier ones.
			previousDecisions = solution.getDecisions();
			accumulatedReward += discount * solution.getReward();
			discount *= this.discount;
			solutionForAllStages.add(solution);
			// The state advances only between stages, so a path of n stages draws n - 1
			// transitions.
			if (stage < stages - 1)
				state = state.nextState();
		}
		// Each path adds one observation, its total discounted reward.
		statistics.add(accumulatedReward);
		return solutionForAllStages;
	}

	/**
	 * Sequential version of the forward simulation.
	 * @param samples number of samples
	 * @param stages number of stages
	 * @return simulation results
	 */
	private Simulation simulateSequential(int samples, int stages) {
		logger.info(String.format(getClass().getSimpleName() + ": Starting %d forward simulations...", samples));
		List<List<Solution>> sample = new ArrayList<>(samples);
		Statistics statistics = new Statistics();
		for (int i = 0; i < samples; ++i) {
			sample.add(simulatePath(statistics, stages));
		}
		logger.info(String.format("%s: Simulated discounted reward: avg=%.2f, stdev=%.2f, 95%%-CI=%.2f", getClass().getSimpleName(), statistics.getMean(),
				statistics.getStandardDeviation(), statistics.getHalfwidth(0.95)));
		return new Simulation(sample, statistics, process);
	}

	/**
	 * Parallel version of the forward simulation.
	 * @param samples number of samples
	 * @param stages number of stages
	 * @return simulation results
	 */
	private Simulation simulateParallel(int samples, int stages) {
		logger.info(String.format(getClass().getSimpleName() + ": Starting %d forward simulations...", samples));
		// A new pool is created for every call and shut down before returning.
		ExecutorService executor = Executors.newFixedThreadPool(threadCount);
		Collection<Callable<List<Solution>>> collection = new ArrayList<>(samples);
		List<List<Solution>> solutionSamples = new ArrayList<>(samples);
		Statistics statistics = new Statistics();
		for (int i = 0; i < samples; ++i) {
			// Every task adds its path total to the same statistics collector.
			collection.add(new Callable<List<Solution>>() {
				@Override
				public List<Solution> call() throws Exception {
					return simulatePath(statistics, stages);
				}
			});
		}
		try {
			// invokeAll blocks until all tasks finish, and it returns futures in submission order,
			// so path i of the result is task i.
			List<Future<List<Solution>>> futures = executor.invokeAll(collection);
			for (Future<List<Solution>> future : futures) {
				solutionSamples.add(future.get());
			}
		} catch (InterruptedException | ExecutionException e) {
			// A failed or interrupted path fails the whole simulation, as on one thread.
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		} finally {
			executor.shutdownNow();
		}
		logger.info(String.format("%s: Simulated discounted reward: avg=%.2f, stdev=%.2f, 95%%-CI=%.2f", getClass().getSimpleName(), statistics.getMean(),
				statistics.getStandardDeviation(), statistics.getHalfwidth(0.95)));
		return new Simulation(solutionSamples, statistics, process);
	}

	/**
	 * Returns the (first-stage) solution of the decision subproblem for the initial
	 * state.
	 * 
	 * @return first-stage solution
	 */
	public Solution getFirstStageSolution() {
		// Stage 0 is solved with null previous decisions.
		return getSolution(0, process.getInitialState(), null);
	}

	/**
	 * Returns the number of stages of this decision policy.
	 * 
	 * @return number of stages of this decision policy.
	 */
	public int getNumStages() {
		return this.numStages;
	}
}
