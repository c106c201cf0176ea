/*
 * Collects lattice settings through chained calls and then, in build(), turns them into a finished
 * SparseLattice. The static factories fix the process, the nodes per stage and a sample size, and
 * the setters adjust weights, distance, seed, thread count and reduction method. build() seeds the
 * process generator and resolves per-stage weights, which are supplied, inverse-variance or all
 * ones. It then zeroes the weights of non-Markovian variables, picks the lattice class from the
 * reduction method and hands over the process, node counts, sample size and thread count. Methods
 * that size arrays by numStages read it at call time, so numStages must be settled before them.
 */
package com.lanvorio.quasar.stochastic.lattice;

import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.stochastic.process.TimeSeriesSample;
import com.lanvorio.quasar.tools.io.Log;
import com.lanvorio.quasar.tools.math.DISTANCE;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The builder to generate a {@link SCENRED} lattice from a {@link MarkovProcess} simulation or from a {@link TimeSeriesSample}.
 * 
 */
public class LatticeBuilder {
	// -----------------------------------------------
	/*
	 * static fields
	 */
	private static final Logger logger = Logger.getLogger(SparseLattice.class.getName());

	// -----------------------------------------------
	/*
	 * fields
	 */
	private MarkovProcess process;
	private SCENRED reductionMethod = SCENRED.UNCONDITIONAL;
	private DISTANCE distance = DISTANCE.SQUARED;

	/**
	 * Nodes per non-root stage used by the two-argument simulation factory; being static, it is
	 * shared by all builders.
	 */
	private static int defaultAvgNodes = 10;
	private int numThreads = Runtime.getRuntime().availableProcessors();
	private int sampleSize;
	private int numStages;
	/**
	 * -1 marks "no seed": build() reseeds the generator only when the value differs, so
	 * setSeed(-1) behaves as if no seed was set.
	 */
	private long seed = -1l;
	private int[] nodesPerStage;
	private Set<String> markovianVariables;
	/**
	 * Per-stage weight vectors indexed [stage][variable]; several stages may reference one shared
	 * array (see weights(double[]) and weight(int,double)).
	 */
	private double[][] weights;

	private boolean matchMeans = false;

	/**
	 * Set by generateWeights and cleared by weights(...), so whichever is called last decides how
	 * build() obtains weights.
	 */
	private boolean autoWeights = false;
	private int weightSampleSize;
	/**
	 * Passed to the lattice constructor as its last argument; the simulation factory overwrites it
	 * with ten times the last stage's node count.
	 */
	private double kMeansParameter = 100;
	private boolean useProcessExpectation = false;

	// -----------------------------------------------
	/*
	 * constructors
	 */
	private LatticeBuilder() {
		logger.setParent(Log.getLogger());
	}

	// -----------------------------------------------
	/*
	 * Static constructor
	 */
	public static LatticeBuilder createLatticeFromSample(TimeSeriesSample sample, int nodes) {
		// Every stage of the sample gets 'nodes' nodes except stage 0, which is the single root;
		// e.g. 4 stages and 5 nodes give {1,5,5,5}.
		int[] stages = new int[sample.getNumStages()];
		Arrays.fill(stages, nodes);
		stages[0] = 1;
		return createLatticeFromSample(sample, stages);
	}

	public static LatticeBuilder createLatticeFromSample(TimeSeriesSample sample, int[] nodesPerStage) {
		LatticeBuilder builder = new LatticeBuilder();
		if (sample.isBootstrap()) {
			System.err.println("WARNING: The sample is in bootstrapping mode during lattice building.");
		}
		// The lattice may use fewer stages than the sample holds, but never more.
		if (sample.getNumStages() < nodesPerStage.length) {
			throw new IllegalArgumentException("Too few stages in SDSample.");
		}
		builder.numStages = nodesPerStage.length;
		builder.process = sample;
		builder.nodesPerStage = nodesPerStage;
		builder.useProcessExpectation = false;
		// The whole sample size is used for lattice construction.
		return builder.sampleSize(sample.getSampleSize());
	}

	/**
	 * Instantiates a builder for constructing a lattice from random trajectories through a {@link MarkovProcess}
	 * 
	 * @param process
	 *            the stochastic process
	 * @return the lattice builder
	 */
	public static LatticeBuilder createLatticeFromSimulation(MarkovProcess process, int numStages) {
		int[] stages = new int[numStages];
		Arrays.fill(stages, defaultAvgNodes);
		stages[0] = 1;
		return createLatticeFromSimulation(process, numStages, stages);
	}

	public static LatticeBuilder createLatticeFromSimulation(MarkovProcess process, int numStages, int avgNodes) {
		int[] stages = new int[numStages];
		Arrays.fill(stages, avgNodes);
		stages[0] = 1;
		return createLatticeFromSimulation(process, numStages, stages);
	}

	/**
	 * Instantiates a builder for constructing a lattice from random trajectories through a {@link MarkovProcess}
	 * 
	 * @param process
	 *            the stochastic process
	 * @return the lattice builder
	 */
	public static LatticeBuilder createLatticeFromSimulation(MarkovProcess process, int numStages, int[] nodesPerStage) {
		LatticeBuilder builder = new LatticeBuilder();
		builder.numStages = nodesPerStage.length;
		builder.process = process;
		builder.nodesPerStage = nodesPerStage;
		// numStages indexes the last stage here, so it must equal nodesPerStage.length at most.
		// With 10 last-stage nodes, kMeansParameter is 100 and the sample size is roughly 99 × 100
		// = 9,900.
		builder.kMeansParameter = 10 * nodesPerStage[numStages - 1];
		builder.sampleSize = (int) (0.99 * builder.kMeansParameter / 0.01);
		builder.useProcessExpectation = true;
		return builder;
	}

	public static SparseLattice createLatticeFromCSV(String file, DISTANCE distance, Random prng) {
		return new SparseLattice(file, distance, prng);
	}

	public static SparseLattice createLatticeFromCSV(String file) {
		return createLatticeFromCSV(file, DISTANCE.SQUARED, new Random());
	}

	// -----------------------------------------------
	/*
	 * Methods
	 */
	public LatticeBuilder markovianStateVariables(String... markovianVariables) {
		// Check if all elements of markovianVariables are state variables.
		for (String varName : markovianVariables) {
			// Names are checked against stage 0 only; build() checks them again against the
			// initial state.
			if (!process.getStateVariables(0).keySet().contains(varName))
				throw new IllegalArgumentException(
						String.format("State variable name %s is unknown. If variable names are different accross stages, provide weights manually.", varName));
		}
		// A LinkedHashSet keeps the given order and drops duplicate names; each call replaces the
		// previous set.
		this.markovianVariables = new LinkedHashSet<>();
		for (String v : markovianVariables) {
			this.markovianVariables.add(v);
		}
		return this;
	}

	public LatticeBuilder sampleSize(int size) {
		this.sampleSize = size;
		return this;
	}

	public LatticeBuilder numStages(int numStages) {
		this.numStages = numStages;
		return this;
	}

	public LatticeBuilder avgNumNodes(int n) {
		return avgNumNodes(n, GROWTHRATE.CONSTANT);
	}

	public LatticeBuilder avgNumNodes(int n, GROWTHRATE stageLatticeGrowth) {
		// The array is sized by the current numStages, so set stages first; stage 0 always gets
		// the single root node.
		this.nodesPerStage = new int[numStages];
		switch (stageLatticeGrowth) {
		case CONSTANT:
			this.nodesPerStage[0] = 1;
			for (int i = 1; i < numStages; i++)
				this.nodesPerStage[i] = n;
			break;
		case LINEAR:
			// Counts grow linearly so that stages 1..numStages-1 average about n: n=10 and
			// numStages=5 give k2=4 and counts 4, 8, 12, 16. k2 never drops below 1.
			double k2 = Math.max(2.0 * n / numStages, 1.0);
			this.nodesPerStage[0] = 1;
			for (int i = 1; i < numStages; i++)
				this.nodesPerStage[i] = (int) (k2 * i + 0.5);
			break;
		case SQUARE_ROOT:
			// norm sums sqrt(i) over the non-root stages so that k2·sqrt(i) averages about n: n=10
			// and numStages=3 give norm≈2.414, k2≈8.28 and counts 8 and 12.
			double norm = 0.0;
			for (int i = 1; i < numStages; i++)
				norm += Math.sqrt(i);
			k2 = Math.max((numStages - 1) * n / norm, 1.0);
			this.nodesPerStage[0] = 1;
			for (int i = 1; i < numStages; i++)
				this.nodesPerStage[i] = (int) (k2 * Math.sqrt(i) + 0.5);
			break;
		}
		return this;
	}

	public LatticeBuilder setSeed(long seed) {
		this.seed = seed;
		return this;
	}

	public LatticeBuilder numberOfThreads(int numProcessors) {
		if (numProcessors <= 0)
			throw new IllegalArgumentException("The number of threads used to constrauct the lattice must be grater than zero");
		this.numThreads = numProcessors;
		return this;
	}

	/**
	 * Match the means of the sampling vectors and the resulting lattice vectors.
	 * 
	 */
	public LatticeBuilder matchMeans() {
		this.matchMeans = true;
		return this;
	}

	/**
	 * Set the weight of the i-th state variable.
	 * 
	 * @param statVar
	 *            the variable which will receive the weight.
	 * @param weight
	 *            the weight
	 * @return the builder
	 */
	public LatticeBuilder weight(int statVar, double weight) {
		// On first use every stage receives the same zero-filled array of length statVar+1.
		if (weights == null) {
			double[] init = new double[statVar + 1];
			this.weights = new double[numStages][];
			for (int i = 0; i < numStages; i++)
				this.weights[i] = init;
		}

		// A larger index grows the vector, copying stage 0's values, and again installs one array
		// shared by every stage.
		if (weights[0].length < statVar + 1) {
			double[] oldWeights = weights[0];
			double[] newWeights = new double[statVar + 1];
			for (int i = 0; i < oldWeights.length; i++)
				newWeights[i] = oldWeights[i];
			this.weights = new double[numStages][];
			for (int i = 0; i < numStages; i++)
				this.weights[i] = newWeights;
		}

		// Only stage 0's array is written; when every stage shares it, as after the branches
		// above, the weight applies to all stages.
		this.weights[0][statVar] = weight;

		return this;
	}

	/**
	 * Set the weights of the state variables.
	 * 
	 * @param weights
	 *            the weight object for each state variable in each stage.
	 * @return the builder
	 */
	public LatticeBuilder weights(double[][] weights) {
		if (autoWeights)
			logger.warning("Will use provided weights and ignore automatically generated weights.");
		autoWeights = false;
		// The array is stored as given, not copied, so build() may later zero entries in it.
		this.weights = weights;
		return this;
	}

	/**
	 * Set the weights of the state variables.
	 * 
	 * @param weights
	 *            the weight generated for all stages.
	 * @return the builder
	 */
	public LatticeBuilder weights(double[] weights) {
		if (autoWeights)
			logger.warning("Will use provided weights and ignore automatically generated weights.");
		autoWeights = false;
		// Every stage references the same array, so in-place changes affect all stages; numStages
		// must be set beforehand.
		this.weights = new double[numStages][];
		for (int i = 0; i < numStages; i++)
			this.weights[i] = weights;
		return this;
	}

	public LatticeBuilder distance(DISTANCE distance) {
		this.distance = distance;
		return this;
	}

	/**
	 * Create weights automatically. Weights are the inverse of the <i>a priori</i> variance of the state variables.
	 * 
	 * @param sampleSize
	 *            the size of the sample used to estimate the variances
	 * @return the builder
	 */
	public LatticeBuilder generateWeights(int sampleSize) {
		if (weights != null)
			logger.warning("Provided weights will be ignored.");
		if (sampleSize < 10)
			throw new IllegalArgumentException("The sample size to generate weights automatically is too small. The minimum sample size is 10.");
		// Clearing weights makes build() take the inverse-variance branch.
		this.weights = null;
		autoWeights = true;
		weightSampleSize = sampleSize;
		return this;
	}

	public LatticeBuilder scenarioReductionMethod(SCENRED method) {
		reductionMethod = method;
		return this;
	}

	// -----------------------------------------------
	/*
	 * Building Lattice
	 */
	public SparseLattice build() {
		if (seed != -1l) process.getGenerator().setSeed(seed);
		if (weights == null) {
			if (autoWeights) {
				// Draws a simulated sample of weightSampleSize over numStages stages to estimate
				// the per-stage variances.
				TimeSeriesSample sample = TimeSeriesSample.createSampleFromSimulation(process, numStages, weightSampleSize);
				// Use variance as measure of importance. Inverse weights.
				{
					logger.info("Lattice: Computing state variable weights...");
					double[][] weights = new double[numStages][];
					for (int i = 0; i < numStages; i++) {
						double[] var = sample.getStats(i).getVariance();
						double[] w = new double[var.length];
						double acc = 0.0;
						for (int j = 0; j < var.length; j++) {
							// Each weight is 1/variance and a zero-variance variable gets 0; e.g.
							// variances {4, 1} give {0.25, 1}, normalised by their sum 1.25 to
							// {0.2, 0.8}.
							w[j] = var[j] > 0. ? 1. / var[j] : 0.;
							acc += w[j];
						}
						// If every variance is zero, acc stays 0 and the all-zero weights are left
						// as they are.
						for (int j = 0; acc > 0. && j < var.length; j++) {
							w[j] /= acc;
						}
						weights[i] = w;
					}
					this.weights = weights;
				}
			} else {
				// Each stage gets a vector of ones sized to that stage's state dimension, walking
				// the process forward one state per stage.
				this.weights = new double[numStages][];
				State state = process.getInitialState();
				for (int i = 0; i < numStages; i++) {
					double[] weight = new double[state.getStateVariables().size()];
					Arrays.fill(weight, 1d);
					this.weights[i] = weight;
					// nextState is skipped after the last stage so no state past numStages is
					// requested.
					if (i < numStages - 1)
						state = state.nextState();
				}
			}
		} else {
			// Check dimension of weights
			State state = process.getInitialState();
			for (int i = 0; i < numStages; i++) {
				// Supplied weights must match each stage's state dimension; the state is advanced
				// stage by stage as above, and node counts are checked in the same pass.
				if (weights[i].length != state.getStateVariables().size())
					throw new ArrayIndexOutOfBoundsException(String
							.format("The size of the weights vector and the dimension of the state in stage %d do not match.", Integer.valueOf(i)));
				if (i < numStages - 1)
					state = state.nextState();
				if (nodesPerStage[i] <= 0)
					throw new IllegalArgumentException(String.format("Number of nodes less than one in stage %d.", Integer.valueOf(i)));
			}
		}

		if (markovianVariables != null) {
			// Every Markovian state variable has to be known to the initial
			// state of the process.
			State state = process.getInitialState();
			for (String varName : markovianVariables)
				if (!state.getStateVariables().containsKey(varName))
					throw new IllegalArgumentException(String.format("The state variable %s is unknown for the initial state of the Markov process.", varName));

			// rescale weights to be zero if the variable is not in the Markovian
			// set.
			for (int i = 0; i < numStages; i++) {
				// Entries are written in place, so shared or caller-supplied arrays change too; j
				// follows the iteration order of the state's variable map.
				double[] w = weights[i];
				int j = 0;
				for (String var : state.getStateVariables().keySet()) {
					if (!markovianVariables.contains(var))
						w[j] = 0.0;
					j++;
				}
				if (i < numStages - 1)
					state = state.nextState();
			}
		}

		SparseLattice lattice = null;
		switch (reductionMethod) {
		case RANDOM:
			lattice = new SparseLattice(numStages, distance, weights, process.getGenerator());
			logger.info("Lattice: Generating random lattice...");
			break;
		case UNCONDITIONAL:
			lattice = new MatchedLattice(numStages, distance, weights, process.getGenerator(), matchMeans, kMeansParameter);
			logger.info("Lattice: Generating lattice with marginal kmeans...");
			break;
		case FUZZY:
			lattice = new FuzzyLattice(numStages, distance, weights, process.getGenerator(), matchMeans, kMeansParameter);
			logger.info("Lattice: Generating lattice with marginal kmeans and fuzzy transitions...");
			break;
		case CONDITIONAL:
			lattice = new SampledLattice(numStages, distance, weights, process.getGenerator(), matchMeans, kMeansParameter);
			logger.info("Lattice: Generating lattice with conditional kmeans...");
			break;
		default:
		}
		lattice.useProcessExpectation(useProcessExpectation);
		// Construction itself happens in the lattice; the builder only passes on process, node
		// counts, sample size and thread count.
		return lattice.build(process, nodesPerStage, sampleSize, numThreads);
	}
}
