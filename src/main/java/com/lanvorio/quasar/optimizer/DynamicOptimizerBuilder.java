package com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.stochastic.lattice.Lattice;
import com.lanvorio.quasar.stochastic.lattice.LatticeBuilder;
import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.tools.io.Log;

import java.util.Random;
import java.util.logging.Logger;

public class DynamicOptimizerBuilder {

	// Required parameters
	private DecisionProblem problem;
	private Lattice lattice;
	private DynamicProgram program;
	private MarkovProcess samplingProcess;
	private Random generator;

	// Algorithm parameters with default values
	private double stageGap = 0; // Absolute gap at every stage.
	private double probabilityUpdated = 1; // Probability of nodes to be updated.
	private boolean fullUpdate = true;

	private int numberOfThreads = Runtime.getRuntime().availableProcessors();
	private boolean removeRedundantHyperplanes = true;
	private boolean aggressiveCutRemoval = false;

	private int maxIterations = Integer.MAX_VALUE;
	private int minIterations = 10;
	private double accuracy = 0.05;
	private double confidenceLevel = 0.95;
	private double relativeGap = 0;
	private double absoluteGap = 0;

	private int minSampleSize = 100;
	private int maxSampleSize = 10000;

	private long timeLimitNanos = Long.MAX_VALUE;

	private boolean exitOnEnter = false;

	private double perturbation = 0.0;

	private int bootstrapSamples = 1000;

	private int windowSize = 20;
	
	//nested CVaR decomposition
	private double nestedCVaRQuantile = 0.05;
	private double nestedCVaRWeight = 0;
	
	//discount factor
	private double discountFactor = 1.0;
	
	//identical sub-problems
	private boolean identicalSubProblems = false;

	private FORWARDPASS samplingStrategy = FORWARDPASS.MARKOVIAN;

	private LINEARSOLVER linearSolver = LINEARSOLVER.CLP;

	// Logger.
	private static Logger logger = Log.getLogger();
	// _________________________ constructor __________________________ //

	private DynamicOptimizerBuilder(Lattice lattice) {
		super();
		this.lattice = lattice;
		this.samplingProcess = lattice;
		this.generator = this.lattice.getGenerator();
		if(this.lattice.getNumStages() > 24) {
			throw new IllegalStateException("The trial version of QUASAR is limited to problems with 24 stages and a "
					+ "maximum of 50 nodes per stage.");
		}
		if(this.lattice.getAllNodes().size() > 1200){
			throw new IllegalStateException("The trial version of QUASAR is limited to problems with 24 stages and a "
					+ "maximum of 50 nodes per stage.");
		}
	}

	// _________________________ factory methods __________________________ //
	
	public static DynamicOptimizerBuilder create(DecisionProblem decisionProblem, 
			MarkovProcess markovProcess, int sampleSize) {

			return createFromLattice(decisionProblem,
					LatticeBuilder.createLatticeFromSimulation(markovProcess, decisionProblem.getNumStages(), sampleSize).build());

	}
	
	public static DynamicOptimizerBuilder createFromLattice(DecisionProblem decisionProblem, Lattice lattice) {

		DynamicOptimizerBuilder builder = new DynamicOptimizerBuilder(lattice);
		builder.problem = decisionProblem;
		return builder;

	}
	
	public static DynamicOptimizerBuilder createFromDynamicProgram(DynamicProgram dynamicProgram, Lattice lattice) {

		DynamicOptimizerBuilder builder = new DynamicOptimizerBuilder(lattice);
		builder.program = dynamicProgram;
		return builder;

	}

	// _________________________ additional parameters__________________________ //
	
	/**
	 * Set the discount factor used per stage to discount the value function.
	 * 
	 * @param factor
	 * @return
	 */
	public DynamicOptimizerBuilder discountFactor(double factor) {
		if (factor < 0 || factor > 1) {
			throw new IllegalArgumentException("The discount factor must be in [0,1].");				
		}
		this.discountFactor = factor;
		return this;
	}
	
	
	public DynamicOptimizerBuilder identicalSubProblems(boolean all) {
		this.identicalSubProblems = all;
		return this;
	}

	/**
	 * Sets the number of threads used by the optimizer. The default value is the number of cores.
	 * 
	 * @param threads
	 * @return
	 */
	public DynamicOptimizerBuilder numberOfThreads(int threads) {
		this.numberOfThreads = threads;
		return this;
	}

	/**
	 * Remove redundant hyperplanes.
	 * 
	 * @param remove
	 * @return
	 */
	public DynamicOptimizerBuilder removeRedundantHyperplanes(boolean remove) {
		this.removeRedundantHyperplanes = remove;
		return this;
	}

	/**
	 * Remove hyperplanes aggressively to control the memory growth.
	 * 
	 * @param remove
	 * @return
	 */
	public DynamicOptimizerBuilder aggressiveCutRemoval(boolean remove) {
		this.aggressiveCutRemoval = remove;
		return this;
	}

	/**
	 * Specify the probability of nodes updated during the backward pass.
	 * 
	 * During the backward pass, each node is only solved with a certain probability.
	 * 
	 * @param probability
	 * @return
	 */
	public DynamicOptimizerBuilder probababilityUpdated(double probability) {
		if (probability > 1 || probability < 0) {
			throw new IllegalArgumentException(
					"The cumulated unconditional probability of nodes updated during"
							+ " the backward pass must be in (0,1].");				
		}
		if (probability == 1.0) {
			this.fullUpdate = true;
		} else {
			this.fullUpdate = false;
		}
		this.probabilityUpdated = probability;
		return this;
	}

	/**
	 * The absolute gap allowed between the lower and the upper bound.
	 * 
	 * The gap per stage is the absolute gap divided by the number of
	 * stages minus one.
	 * 
	 * @param absolute Gap allowed between lower and the upper bound.
	 * @return Builder
	 */
	public DynamicOptimizerBuilder absoluteGap(double absolute) {
		this.absoluteGap = absolute;
		stageGap = absolute/(lattice.getNumStages()-1);
		return this;
	}

	/**
	 * Sets the random number generator. By default, the generator of the
	 * lattice is used.
	 * 
	 * @param generator Instance of a random number generator.
	 * @return Builder
	 */
	public DynamicOptimizerBuilder generator(Random generator) {
		this.generator = generator;
		return this;
	}

	/**
	 * The relative gap allowed between the lower and upper bound.
	 * 
	 * The default setting is a zero gap.
	 * 
	 * @param relativeGap Relative gap between the lower bound and the upper bound.
	 * @return Builder
	 */
	public DynamicOptimizerBuilder relativeGap(double relativeGap) {
		if (relativeGap < 0 || relativeGap >= 1) {
			throw new IllegalArgumentException("The relative gap must be in [0,1).");
		}
		this.relativeGap = relativeGap;
		return this;
	}

	/**
	 * Sets the perturbation coefficient.
	 * 
	 * @param perturbation Perturbation strength.
	 * @return Builder
	 */
	public DynamicOptimizerBuilder perturbation(double perturbation) {
		if (perturbation > 1 || perturbation < 0) {
			throw new IllegalArgumentException(
					"The perturbation coefficient must be in [0,1].");				
		}
		this.perturbation = perturbation;
		return this;
	}

	/**
	 * Use an alternative Markov chain to generate forward samples.
	 * 
	 *
	 * @param markovChain
	 * @return Builder
	 */
	public DynamicOptimizerBuilder forwardSampling(MarkovProcess markovChain) {
		this.samplingProcess = markovChain;
		return this;
	}

	/**
	 * Choose a sampling strategy for the forward pass.
	 * 
	 * @param samplingStrategy Markovian or Bayesian.
	 * @return Builder
	 */
	public DynamicOptimizerBuilder samplingStrategy(FORWARDPASS samplingStrategy) {
		this.samplingStrategy = samplingStrategy;
		return this;
	}

	/**
	 * Sets the exit-on-enter flag of the optimizer.
	 * @param bool
	 * @return
	 */
	public DynamicOptimizerBuilder exitOnEnter(boolean bool) {
		this.exitOnEnter = bool;
		return this;
	}

	/**
	 * The minimum sample size to calculate the lower bound.
	 * 
	 * The default value is 100.
	 * 
	 * @param min Minimum sample size.
	 * @return Builder
	 */
	public DynamicOptimizerBuilder minSampleSize(int min) {
		if (min < 5) {
			throw new IllegalArgumentException("The minimum sample size must be "
					+ "greater or equal to five.");				
		}
		this.minSampleSize = min;
		return this;
	}

	/**
	 * The maximum sample size to calculate the lower bound.
	 * 
	 * The default value is 10000.
	 * 
	 * @param max Maximum sample size.
	 * @return Builder
	 */
	public DynamicOptimizerBuilder maxSampleSize(int max) {
		if (max < 5) {
			throw new IllegalArgumentException("The maximum sample size must be "
					+ "greater or equal to five.");				
		}
		this.maxSampleSize = max;
		return this;
	}

	/**
	 * The confidence interval level of the lower bound.
	 * 
	 * The default setting is 95%.
	 * 
	 * @param level Level of the lower bound confidence interval.
	 * @return Builder
	 */
	public DynamicOptimizerBuilder confidenceInterval(double level) {
		if (level <= 0.5 || level >= 1) {
			throw new IllegalArgumentException("The confidence level has to be "
					+ "in (0.5,1).");				
		}
		this.confidenceLevel = level;
		return this;
	}

	/**
	 * The ratio of halfwidth to mean of the lower bound can be used
	 * for termination.
	 * 
	 * The default value is 5%.
	 * 
	 * @param acc Ratio of halfwith to mean of the lower bound.
	 * @return Builder
	 */
	public DynamicOptimizerBuilder accuracy(double acc) {
		if (acc <= 0) {
			throw new IllegalArgumentException("The ratio of halfwidth to mean "
					+ "must be greater than zero.");				
		}
		this.accuracy = acc;
		return this;
	}

	/**
	 * The target timelimit in seconds for the algorithm termination.
	 * 
	 * The default value is infinite.
	 * 
	 * @param limit Time limit in seconds.
	 * @return Builder
	 */
	public DynamicOptimizerBuilder timeLimit(double limit) {
		if (limit < 0) {
			throw new IllegalArgumentException("The time limit must be positive.");				
		}
		this.timeLimitNanos = (long) (limit * 1E9);
		return this;
	}

	/**
	 * The target maximum number of iterations.
	 * 
	 * The default value is infinite. 
	 * 
	 * @param max Maximum number of iterations.
	 * @return Builder
	 */
	public DynamicOptimizerBuilder maxIterations(int max) {
		if (max <= 0) {
			throw new IllegalArgumentException("The maximum number of ADDP iterations "
					+ "cannot be smaller than one.");				
		}
		this.maxIterations = max;
		return this;
	}

	/**
	 * The target minimum number of iterations.
	 * 
	 * The default value is ten.
	 * 
	 * @param min Minimum number of iterations.
	 * @return Builder
	 */
	public DynamicOptimizerBuilder minIterations(int min) {
		if (min <= 0) {
			throw new IllegalArgumentException("The minimum number of ADDP iterations "
					+ "cannot be smaller than 1.");				
		}
		this.minIterations = min;
		return this;
	}

	/**
	 * Specify the linear solver for the sub-problems.
	 * 
	 * @param linear LINEARSOLVER.CLP, LINEARSOLVER.GLOP or LINEARSOLVER.SULUM
	 * @return Builder
	 */
	public DynamicOptimizerBuilder linearSolver(LINEARSOLVER linear) {
		this.linearSolver = linear;
		return this;
	}
	
	/**
	 * Specify the linear solver for the sub-problems.
	 * 
	 * The second parameter is deprecated. Pass null:
	 * dynamicOptimizerBuilder.linearSolver(LINEARSOLVER.CLP, null);
	 * 
	 * @param linear LINEARSOLVER.CLP, LINEARSOLVER.GLOP or LINEARSOLVER.SULUM
	 * @param deprecated Ignored.
	 * @return Builder
	 */
	@Deprecated
	public DynamicOptimizerBuilder linearSolver(LINEARSOLVER linear, String deprecated) {
		return linearSolver(linear);
	}

	/**
	 * Specify the length of the (moving) lower bounds window used for
	 * termination.
	 * 
	 * @param windowSize The length of the moving window.
	 * @return Builder
	 */
	public DynamicOptimizerBuilder windowSize(int windowSize) {
		if (windowSize < 5) {
			throw new IllegalArgumentException("The minimum window size must be "
					+ "greater or equal to five.");				
		}
		this.windowSize = windowSize;
		return this;
	}
	
	/**
	 * Apply nested CVaR decomposition.
	 * 
	 * The weight of the CVaR must be in [0,1].
	 * 
	 * @param alpha Lower quantile considered by the CVaR.
	 * @param weight   Weight of CVaR relative to expectation in the objective.
	 * @param iterations Number of iterations done in the nested SDDP framework.
	 * 
	 * @return SDDP builder.
	 */
	public DynamicOptimizerBuilder nestedCVaR(double alpha, double weight, int iterations) {
		if (iterations <= 0) {
			throw new IllegalArgumentException("The number of iterations must be greater than zero.");				
		}
		if (alpha <=0 || alpha >= 1) {
			throw new IllegalArgumentException("The lower quantile must be in (0,1)");				
		}
		if (weight < 0 || weight > 1) {
			throw new IllegalArgumentException("The weight of the CVaR in the objective must be in [0,1].");				
		}
		
		nestedCVaRQuantile = alpha;
		nestedCVaRWeight = weight;
		minIterations = iterations;
		maxIterations = iterations;

		return this;
	}

	// _________________________ build __________________________ //

	public DynamicOptimizer build() {
		
		if(program == null) {
			program = DynamicProgram.createByDecomposition(problem, linearSolver, null);
		}
		
		if(program.getNumStages() != lattice.getNumStages()) {
			throw new IllegalStateException("Number of stages in dynamic program and "
		      + "lattice do not match.");
		}
		
		if(discountFactor < 1.0) {
			program.discountFactor(discountFactor);
		}
		if(identicalSubProblems) {
		    program.allIdentical();
		}
		
		logger.info(String.format("DynamicOptimizer: forward pass: %s, linear solver: %s", samplingStrategy, program.linearSolver));
		
		switch (samplingStrategy) {
		case BAYESIAN:
			return new BayesianDynamicOptimizer(lattice, program, samplingProcess, generator, 
					stageGap, probabilityUpdated, fullUpdate, numberOfThreads, removeRedundantHyperplanes,
					aggressiveCutRemoval, maxIterations, minIterations, 
					accuracy, confidenceLevel, relativeGap, absoluteGap, 
					minSampleSize, maxSampleSize, 
					timeLimitNanos, exitOnEnter, perturbation, bootstrapSamples, windowSize, nestedCVaRQuantile, nestedCVaRWeight);
		case MARKOVIAN:
			return new MarkovianDynamicOptimizer(lattice, program, samplingProcess, generator, 
					stageGap, probabilityUpdated, fullUpdate, numberOfThreads, removeRedundantHyperplanes,
					aggressiveCutRemoval, maxIterations, minIterations, 
					accuracy, confidenceLevel, relativeGap, absoluteGap, 
					minSampleSize, maxSampleSize, 
					timeLimitNanos, exitOnEnter, perturbation, bootstrapSamples, windowSize, nestedCVaRQuantile, nestedCVaRWeight);
		default:
			return null;
		}
	}
}
