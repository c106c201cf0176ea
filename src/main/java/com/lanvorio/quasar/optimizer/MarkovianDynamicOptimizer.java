package com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.stochastic.lattice.Lattice;
import com.lanvorio.quasar.stochastic.lattice.Node;
import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.tools.io.Log;
import com.lanvorio.quasar.tools.math.OrderStatistics;
import com.lanvorio.quasar.tools.math.Statistics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

class MarkovianDynamicOptimizer implements DynamicOptimizer {

	class NodeSubProblem implements Callable<Double> {
		Frontier primaryCuts;
		Frontier cuts;
		Node node;
		AtomicLong pendingChildren = new AtomicLong();
		private boolean updateScheduled;

		NodeSubProblem(Node node) {
			this.node = node;
			if(this.node.getStage() >= 24){
            	throw new IllegalStateException("The trial version of QUASAR is limited to problems with 24 stages and a maximum of 50 nodes per stage.");
            }
			// Maximization uses Frontier and minimization uses MaxFrontier. The same choice is
			// made for both cut sets.
			primaryCuts = program.isMaximization() ? new Frontier() : new MaxFrontier();		
			cuts = program.isMaximization() ? new Frontier() : new MaxFrontier();
		}
		BlockingQueue<SubProblem> solverPool;

		/** Current resource state of this node. Only changes during forward pass */
		double[] currentResource;
		/** If true, this node's subproblem is solved in the backward pass */
		boolean dirty;
		/** Next resource request value. Set by a successor during the backward pass */ 
		double[] resourceRequest;

		/** Set the resource sampled in the forward pass and mark this node for solving */
		final void setCurrentState(double[] resource) {
			this.currentResource = resource;
			dirty = true;
		}

		/**
		 * The successor cut must be generated first, because updatePrimaryCuts solves with
		 * cuts.values() and should see the new cut. An exception is handed to signalFailure, which
		 * wakes the waiting iteration so that it throws it.
		 */
		public Double update() throws InterruptedException {
			try {
				if(logger.getLevel() == Level.FINER) logger.finer("WorkerNode: Update PostDVF at node "+node);

				if (updateScheduled) {
					generateCut(resourceRequest);
				}

				if (!node.isRootNode()) {
					updatePrimaryCuts();				
					// notify predecessors
					notifyPredecessors();
				} else {
					signalRootDone();
					if(logger.getLevel() == Level.FINER) logger.finer("WorkerNode: Backward pass complete.");

				}
			} catch (Exception e) {
				signalFailure(e);
			}
			return 0.0;
		}

		/**
		 * Adds the cut only if its value differs from the current frontier value at the same point
		 * by more than absoluteTolerance. With tolerance 0, any difference counts. The number of
		 * pruned cuts is subtracted from numHyperplanes before the new one is counted.
		 */
		void generateCut(double[] resourceRequest){
			Candidate newCut = explorationRate==0 ? expectedCut(node, resourceRequest) : weightedCut(node, resourceRequest);
			boolean addCut = cuts.isEmpty() || Math.abs(cuts.valueAt(resourceRequest) - newCut.value) > absoluteTolerance;					

			if (addCut) {
				if (removeRedundantHyperplanes) {
					if (useDualCuts) {
						removeHyperplanes(cuts.removeWorse(newCut));
					} else {
						removeHyperplanes(cuts.removeDominated(newCut));
					}
				}
				cuts.insert(newCut);
				addHyperplane();
			}
			updateScheduled = false;
		}

		/**
		 * Mixes successor cuts using distorted transition probabilities. Successors are sorted by
		 * their value at the request: ascending for maximization, reversed for minimization. Every
		 * weight starts at 1-explorationRate. Successors whose cumulative probability stays below
		 * probabilityCutoff get an extra explorationRate/probabilityCutoff. The successor that
		 * crosses the cutoff gets the rest, so the extra mass adds up to explorationRate. Example
		 * with rate 0.5, cutoff 0.05 and p = 0.03, 0.04, 0.93: the weights are 0.315, 0.22 and
		 * 0.465.
		 */
		final Candidate weightedCut(Node node, double[] resourceRequest){

			List<WeightedSuccessor> nextNodes = new ArrayList<WeightedSuccessor>(node.getSuccessors().size());
			for(Node successor : node.getSuccessors()){
				Candidate post = workers.get(successor).primaryCuts.find(resourceRequest);
				nextNodes.add(new WeightedSuccessor(successor, post.evaluate(resourceRequest)));
			}
			// sort successors by value, in descending order for minimization
			Collections.sort(nextNodes);
			if (!program.isMaximization()) Collections.reverse(nextNodes); 

			Candidate cut = new Candidate(resourceRequest);
			double totalProcessedP = 0;

			boolean prob = true;
			double totalWeightedP = 0;
			for (int i = 0; i < node.getSuccessors().size(); i++) {
				WeightedSuccessor nextNode = nextNodes.get(i);
				Node successorNode = nextNode.node;
				double p = node.getTransitionProbability(successorNode);
				// add up cumulative probability
				totalProcessedP += p;
				// compute weighted probability
				double weightedProb = 1 - explorationRate;
				if (totalProcessedP < probabilityCutoff) {
					weightedProb += explorationRate / probabilityCutoff;
				} else if (prob) {
					weightedProb += (1. / p)
							* (explorationRate - (explorationRate / probabilityCutoff)
									* (totalProcessedP - p));
					prob = false;
				}

				double probi = p * weightedProb;
				// make sure probabilities sum up to 1
				if (i == node.getSuccessors().size() - 1){
					probi = 1 - totalWeightedP;
				}
				totalWeightedP += probi;

				cut.addScaled(probi, workers.get(successorNode).primaryCuts.find(resourceRequest));
			}
			return cut;

		}

		final Candidate expectedCut(Node node, double[] nextResource){
			Candidate cut = new Candidate(nextResource);
			for(Node successor :node.getSuccessors()){
				cut.addScaled(node.getTransitionProbability(successor), workers.get(successor).primaryCuts.find(nextResource));
			}
			return cut;
		}

		/**
		 * Solves when fullUpdate is set, when the forward pass marked the node dirty, or when no
		 * primary cut exists yet. The solved point is handed to every predecessor as its next
		 * resource request. dirty is cleared even when no solve happens.
		 */
		private void updatePrimaryCuts() throws InterruptedException{
			boolean solve = fullUpdate || dirty || primaryCuts.isEmpty(); 
			if(logger.getLevel() == Level.FINER) logger.finer("WorkerNode: Update PreDVF: "+node);

			if(solve){
				Candidate newCut = solveAt(currentResource);

				boolean addOptimal = primaryCuts.isEmpty() || Math.abs(primaryCuts.valueAt(newCut.state) - newCut.value) > absoluteTolerance;
				if(addOptimal){
					if (removeRedundantHyperplanes) {
						if (useDualCuts) {
							primaryCuts.removeWorse(newCut);
						} else {
							primaryCuts.removeDominated(newCut);
						}
					}
					primaryCuts.insert(newCut);
					if(logger.getLevel() == Level.FINER) logger.finer("WorkerNode: Obtain hyperplane "+newCut.toString()+" at node "+node.toString());
				}

				for (Node predecessor : node.getPredecessors()) {
					workers.get(predecessor).update(currentResource);
				}
			}
			dirty = false;
		}

		final void notifyPredecessors(){
			for (Node predecessor: node.getPredecessors()){
				workers.get(predecessor).childFinished();
			}		
		}

		/**
		 * Synchronized because several successors may write at once. The last request written
		 * before the predecessor runs is the one used. A null request is rejected here, before it
		 * can reach generateCut.
		 */
		private synchronized void update(double[] nextX){
			if(nextX==null)
				throw new NullPointerException();
			this.resourceRequest = nextX;
			updateScheduled = true;
		}		
		
		
		/**
		 * Counts finished successors. Only the call that sees the count at size-1 resets it and
		 * submits this node, so a node runs only after all its successors are done. With 3
		 * successors, the third call reads 2, resets to 0 and submits. The reset comes before the
		 * submit so the next backward pass counts from zero.
		 */
		void childFinished() {
			if (pendingChildren.getAndIncrement() == node.getSuccessors().size() - 1) {
				pendingChildren.set(0);
				submit(this);
			}
		}		
		
		
		/** Attempt to obtain an available solver, solve at this resource, then return it to the pool */
		final Candidate solveAt(double[] resource) throws InterruptedException {
			SubProblem solver = takeSolver();			
			solver.setValueFunction(cuts.values());
			double[] modifiedResource = resource;
			
			if(perturbation > 0){
				modifiedResource = resource;
			}

			if(node.getStage() >= 24){
            	throw new IllegalStateException("The trial version of QUASAR is limited to problems with 24 stages and a maximum of 50 nodes per stage.");
            }
			
			if(logger.getLevel() == Level.FINER) logger.finer("WorkerNode: Solve problem at state: "+node);
			solver.setState(modifiedResource, node);
			solver.solve();
			countSolve();
			Candidate post = new Candidate(modifiedResource, solver.getDiscountedReward(), solver.getDualSolution());
			returnSolver(solver);
			return post;
		}
		
		final SubProblem takeSolver() {
			try {
				return solverPool.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		final void returnSolver(SubProblem solver){	
			try {
				solverPool.put(solver);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}

		@Override
		public Double call() throws Exception {
			return update();
		}
	}
	
	/** An immediate successor of some node, weighted by its value */
	final class WeightedSuccessor implements Comparable<Object>{
		Node node;
		private Double value;

		public WeightedSuccessor(Node node, Double value){
			this.node = node;
			this.value = value;
		}

		@Override
		public final int compareTo(final Object arg) {
			WeightedSuccessor casted = (WeightedSuccessor) arg;
			if(value<casted.value) return -1;
			if(this.value>casted.value) return 1;
			return 0;
		}
	}
	
	Map<Node,NodeSubProblem> workers;
	Lattice lattice;

	DynamicProgram program;
	private MarkovProcess process;
	ExecutorService executor;

	double absoluteTolerance = 0;
	
	/** Fraction of the lattice mass to activate after a forward pass in activateSomeTasks */
	private double activeFraction = 1;
	
	/** When this flag is false, only solve a node subproblem when it is marked as "dirty" */
	boolean fullUpdate = true;
	/** Set number of parallel threads to use */
	private int numThreads = Runtime.getRuntime().availableProcessors();
	
	/** If this flag is set to false, hyperplanes are not pruned before inserting new ones */
	boolean removeRedundantHyperplanes = true;
	/** If this flag is set to true, hyperplanes are pruned with removeWorse instead of removeDominated */
	boolean useDualCuts = false;
	/** Maximum number of iterations */
	private int maxIterations = Integer.MAX_VALUE;
	
	/** Minimum number of iterations */
	private int minIterations = 10;
	/** Stop when lower and upper bound confidence intervals are within this range of the true bound */
	private double rlTolerance = 0.05;
	/** Stop when reward is within the confidence bound of this confidence level */
	private double confidenceLevel = 0.95;
	
	/** Relative slack added to the expected reward threshold */ 
	private double rlRelativeSlack = 0;
	/** Absolute slack added to the expected reward threshold */
	private double rlAbsoluteSlack = 0;
	/** After each iteration, check convergence by adding this many samples,
	 *  then bootstrapping the reward history */
	private int sampleBatch = 100;
	
	/** Maximum number of samples for the convergence check */
	private int maxSamples = 10000;
	/** quit after this amount of time in nanoseconds */
	private long timeLimit = Long.MAX_VALUE;
	/** If true, press enter to break */
	private boolean interruptible = true;
	/** used for exploration, use 0 for no exploration */
	double perturbation = 0;
	/** Number of bootstrap samples for the order statistics */ 
	private int bootstrapSamples = 1000;
	
	/** Total number of samples created so far */
	private int sampleCount;
	/** Keep the most recent values to decide if progress is made */ 
	private int windowSize = 20;
	
	double probabilityCutoff = 0.05;
	
	/** Exploration rate in the range [0,1] controls the trade-off between exploitation near
	 * the optimal trajectory and exploration to discover other parts of the tree 
	 * Needed for weight function */
	double explorationRate = 0;
	
	Random random;
	/** Recent reward history. Used to update lower bound on rewards and to determine convergence */ 
	LinkedList<Double> rewardHistory;
	/** Total number of dictionary hyperplanes */
	private int numHyperplanes;
	/** Total number of iterations */
	private int iteration;
	/** Number of root nodes that finished the backward pass */  
	private int finishedRootCount;
	/** First exception of a worker; the waiting thread throws it */
	private Exception workerFailure;
	/** Total number of LPs solved in workers */
	private int numSolves;
	/** Total elapsed time in nanoseconds */
	private long elapsedNanos;
	
	/** Stop as soon as possible */
	private boolean interrupted;
	private boolean programChanged;
	
	/** Last iteration that served as a convergence check. */
	private int lastConvergenceCheck;

	static final Logger logger = Log.getLogger();

	MarkovianDynamicOptimizer(Lattice lattice, DynamicProgram program, MarkovProcess process, Random rand, double absoluteTolerance, double activeFraction, 
			boolean fullUpdate, int numThreads, boolean removeRedundantHyperplanes, boolean useDualCuts, int maxIterations, int minIterations, double rlTolerance,
		double confidenceLevel, double rlRelativeSlack, double rlAbsoluteSlack, int sampleBatch, int maxSamples, 
		long timeLimit, boolean interruptible, double perturbation, int bootstrapSamples, int windowSize, double probabilityCutoff, double explorationRate) {
		
		this.lattice = lattice;
		this.program = program;
		this.process = process;
		this.random = rand;
		this.absoluteTolerance = absoluteTolerance;
		this.activeFraction = activeFraction;
		this.fullUpdate = fullUpdate;
		this.numThreads = numThreads;
		this.removeRedundantHyperplanes = removeRedundantHyperplanes;
		this.useDualCuts = useDualCuts;
		this.maxIterations = maxIterations;
		this.minIterations = minIterations;
		this.rlTolerance = rlTolerance;
		this.confidenceLevel = confidenceLevel;
		this.rlRelativeSlack = rlRelativeSlack;
		this.rlAbsoluteSlack = rlAbsoluteSlack;
		this.sampleBatch = sampleBatch;
		this.maxSamples = maxSamples;
		this.timeLimit = timeLimit;
		this.interruptible = interruptible;
		this.perturbation = perturbation;
		this.bootstrapSamples = bootstrapSamples;
		this.windowSize = windowSize;
		this.probabilityCutoff = probabilityCutoff;
		this.explorationRate = explorationRate;
		this.rewardHistory = new LinkedList<Double>();
		this.workers = new HashMap<Node, NodeSubProblem>();
		
		createWorkers();
        createSolverPools();
	}

	void createWorkers() {
		for (Collection<? extends Node> nodes : lattice.getAllNodes()) {
	         if(nodes.size()>50) throw new IllegalStateException("The trial version of QUASAR is limited to problems with 24 stages and a maximum of 50 nodes per stage.");
			for (Node node : nodes) {
				workers.put(node, new NodeSubProblem(node));
				if(node.getStage() >= 24){
	            	throw new IllegalStateException("The trial version of QUASAR is limited to problems with 24 stages and a maximum of 50 nodes per stage.");
	            }
			}
		}
	}

	/**
	 * Each distinct subproblem gets numThreads clones in its own blocking queue. Nodes whose stage
	 * maps to the same subproblem share that queue, so at most numThreads solves of one subproblem
	 * run at once. This is rebuilt when the program changes.
	 */
	private void createSolverPools() {
		/* generate threads solver types */
	      Map<SubProblem, BlockingQueue<SubProblem>> queues = new ConcurrentHashMap<SubProblem, BlockingQueue<SubProblem>>();
	      for (SubProblem subProblem : program.uniqueSubProblems()) {
	         BlockingQueue<SubProblem> queue = new LinkedBlockingQueue<SubProblem>();

	         while (queue.size() < numThreads) {
	            queue.add(subProblem.clone());
	         }
	         queues.put(subProblem, queue);
	      }
	      for (Collection<? extends Node> nodes : lattice.getAllNodes()) {
	         for (Node node : nodes) {
	            NodeSubProblem worker = workers.get(node);
	            worker.solverPool = queues.get(program.stageProblems.get(node.getStage()));
	         }
	      }
	}

	@Override
	public void setDynamicProgram(DynamicProgram dynamicProgram) {
		
		// Only check if the stages match.
		if(dynamicProgram.getNumStages() != lattice.getNumStages())
			throw new IllegalStateException("Number of stages in dynamic program and lattice do not match.");
		
		this.program = dynamicProgram; 
		programChanged = true;
	}
	
	final void submit(NodeSubProblem worker){
		executor.submit(worker);
	}
	
	/**
	 * Called by each root worker. The last root resets the count and wakes runIteration, which
	 * waits on this same monitor. runIteration holds the lock from submitting the leaves until
	 * wait() releases it, so this method cannot reach notify() before the wait has begun.
	 */
	final synchronized void signalRootDone(){
		finishedRootCount++;
		if(finishedRootCount == lattice.getNumRootNodes()){
			finishedRootCount = 0;
			this.notify();
		}
	}
	
	/** Called by a failing worker: keeps the first exception and wakes the waiting thread */
	final synchronized void signalFailure(Exception e){
		if(workerFailure == null)
			workerFailure = e;
		this.notify();
	}

	/** Called by the waiting thread once woken: stops the workers and throws a worker's exception */
	final synchronized void checkFailure(){
		if(workerFailure != null){
			executor.shutdownNow();
			throw new IllegalStateException(workerFailure);
		}
	}

	final synchronized void addHyperplane(){
		numHyperplanes++;
	}
	
	final synchronized void countSolve(){
		numSolves++;
	}
	final synchronized void removeHyperplanes(int numHyperplanes) {
		this.numHyperplanes-=numHyperplanes;
	}

	@Override
	public String iterate(int maxIter) {
		executor = Executors.newFixedThreadPool(numThreads);

		for(int i = 0; i<maxIter; i++)
			runIteration();
			
		double expReward = getExpectedReward();			
		Statistics simReward = new Statistics();
		boolean convergence = checkConvergence(expReward, simReward);
		
		JSONObject json = new JSONObject();
		json.put("iter", iteration);
		json.put("numHyperplanes", numHyperplanes);
		json.put("numSolves", numSolves);
		json.put("expReward", getExpectedReward());
		json.put("simReward", simReward.getMean());
		json.put("stdError", simReward.getStandardError());
		json.put("sampleSize", simReward.size());
		json.put("convergence", convergence);
		
		this.executor.shutdownNow();
		return json.toString();
	}
	
	/**
	 * Synchronized so that the wait below owns this monitor. The backward pass starts at the
	 * leaves; predecessors are then submitted through childFinished. Exceeding the time limit only
	 * sets the interrupted flag, so the current iteration still completes and is counted.
	 */
	private synchronized void runIteration(){
		if(programChanged){
			createSolverPools();
			programChanged=false;
		}
		long startTime = System.nanoTime();
		if(logger.getLevel() == Level.FINER) logger.finer("Starting forward pass...");
		forwardPass();
		if(logger.getLevel() == Level.FINER) logger.finer("Forward pass done.");
		if(logger.getLevel() == Level.FINER) logger.finer("Staring backward pass...");

		for (Node leaf : lattice.getLeafNodes()) {
			executor.submit(workers.get(leaf));
			if(leaf.getStage() == 24) throw new IllegalStateException("The trial version of QUASAR is limited to problems with 24 stages and a maximum of 50 nodes per stage.");
		}

		try {
			this.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		checkFailure();
		if(logger.getLevel() == Level.FINER) logger.finer("Backward pass done.");

		elapsedNanos += System.nanoTime() - startTime;
		if(elapsedNanos > timeLimit){
			exit();
		}
		iteration++;
	}
	
	/** Run iterations until convergence, interruption, the time limit or the iteration limit */
	@Override
	public Statistics solve(){
		if(interruptible){
			// A daemon thread so that it does not keep the JVM alive. Any byte read from standard
			// input, or end of stream, sets interrupted. The flag is only read between iterations.
			Thread consoleReader = new Thread(){
				@Override
				public void run() {
					try {
						System.in.read();
					} catch (IOException e) {
						e.printStackTrace();
					}
					interrupted = true;
				}
			};
			consoleReader.setDaemon(true);
			consoleReader.start();
		}
		int i = 0;
		executor = Executors.newFixedThreadPool(numThreads);
		logger.info("DynamicOptimizer: Starting optimization..."+(interruptible? "Press ENTER to interrupt and return the current solution.":""));
		logger.info(String.format("\t%5s\t%10s\t%10s\t%10s\t%5s\t%10s\t%10s\t%10s", "iter","exp reward","sim reward","std error","size", "seconds","hyperplanes","LPs solved"));
		Statistics simReward = new Statistics();
		while(i++<maxIterations){
			runIteration();
			simReward = new Statistics();
			double expReward = getExpectedReward();			
			boolean convergence = checkConvergence(expReward, simReward);
			
			logger.info(String.format("\t%5d\t%10.2f\t%10.2f\t%10.2f\t%5d\t%10.2f\t%10d\t%10d",
					iteration, getExpectedReward(), simReward.getMean(), simReward.getStandardError(), simReward.size(),
					(double)elapsedNanos/1000000000, numHyperplanes, numSolves));
			if(convergence){
				logger.info(String.format("DynamicOptimizer: Convergence successful."));
				break;
			}
			if(interrupted || elapsedNanos > timeLimit){
				if(interrupted)
					logger.info("DynamicOptimizer: Optimization interrupted manually.");
				if(elapsedNanos > timeLimit)
					logger.info("DynamicOptimizer: Time limit reached.");
				break;
			}
		}
		this.executor.shutdownNow();
		return simReward;
	}

	/**
	 * Uses the newest windowSize rewards, newest first, and returns false while fewer exist. The
	 * threshold loosens the expected reward by both slacks. For maximization with an expected
	 * reward of 100, absolute slack 1 and relative slack 0.01, the threshold is 98.
	 */
	private boolean checkConvergence(double expReward,Statistics simulationReward) {			
		Iterator<Double> rewardIterator = rewardHistory.descendingIterator();
		List<Double> rewards = new ArrayList<Double>(rewardHistory.size());		
		for(int i = 0; i<windowSize;i++){
			if(!rewardIterator.hasNext())
				return false;
			Double nextReward = rewardIterator.next();
			rewards.add(nextReward);
			simulationReward.add(nextReward);
		}
		
		OrderStatistics distribution = bootstrapOrderStatistics(rewards, bootstrapSamples);
		double threshold = program.isMaximization() ? 
				expReward - rlAbsoluteSlack - Math.abs(rlRelativeSlack*expReward) : 
					expReward + rlAbsoluteSlack + Math.abs(rlRelativeSlack*expReward); 

		if(program.isMaximization())				
			return checkUpperConvergence(simulationReward, threshold, distribution);
		else		
			return checkLowerConvergence(simulationReward, threshold, distribution);
	}
		
	/**
	 * A cheap test on the bootstrapped window runs first. A full check also requires minIterations
	 * and at least windowSize/2 iterations since the last full check; with window 20, that is 10.
	 * It then draws fresh simulations, starting at a sample count clamped to [sampleBatch,
	 * maxSamples] and adding sampleBatch per round. Sampling stops when the lower quantile is
	 * within rlTolerance of the mean, or when maxSamples is reached.
	 */
	private boolean checkUpperConvergence(Statistics simulationReward, double threshold, OrderStatistics distribution){
		double upper = distribution.getQuantile(confidenceLevel);
		if(upper < threshold - Math.abs(rlTolerance*threshold))
			return false;

		double lower = distribution.getQuantile(1 - confidenceLevel);
		if(	iteration < minIterations ||
				lower <= threshold - Math.abs(rlTolerance*threshold) ||
				iteration-lastConvergenceCheck < windowSize/2.0)
			return false;
		lastConvergenceCheck = iteration;
		simulationReward.reset();
		sampleCount = Math.min(Math.max(sampleCount, sampleBatch), maxSamples);
		List<Double> shortRewardhorizon = new ArrayList<Double>(sampleCount);																
		boolean first = true;
		double mean;
		do {
			sampleRewards(shortRewardhorizon, simulationReward, first? sampleCount : sampleBatch, process);
			first = false;
			distribution = bootstrapOrderStatistics(shortRewardhorizon, bootstrapSamples);
			upper = distribution.getQuantile(confidenceLevel);
			mean = distribution.getMean();
			if(upper < threshold - Math.abs(rlTolerance*threshold))
				return false;
			lower = distribution.getQuantile(1 - confidenceLevel);
			sampleCount += sampleBatch;
		} while(	lower < mean - Math.abs(rlTolerance*mean) && 
				sampleCount < maxSamples);
		return lower > threshold - Math.abs(rlTolerance*threshold);	
	}
	
	/**
	 * The mirror image of checkUpperConvergence for minimization, with the quantiles and
	 * inequality directions swapped.
	 */
	private boolean checkLowerConvergence(Statistics simulationReward, double threshold, OrderStatistics distribution){
		double lower = distribution.getQuantile(1 - confidenceLevel);
		if(lower > threshold + Math.abs(rlTolerance*threshold))
			return false;

		double upper = distribution.getQuantile(confidenceLevel);
		if(	iteration < minIterations ||
				upper >= threshold + Math.abs(rlTolerance*threshold) ||
				iteration-lastConvergenceCheck < windowSize/2.0)
			return false;
				
		lastConvergenceCheck = iteration;		
		simulationReward.reset();
		sampleCount = Math.min(Math.max(sampleCount, sampleBatch), maxSamples);
		List<Double> shortRewardhorizon = new ArrayList<Double>(sampleCount);																
		boolean first = true;
		double mean;
		do {
			sampleRewards(shortRewardhorizon, simulationReward, first? sampleCount : sampleBatch, process);
			first = false;
			distribution = bootstrapOrderStatistics(shortRewardhorizon, bootstrapSamples);
			lower = distribution.getQuantile(1 - confidenceLevel);
			mean = distribution.getMean();
			if(lower > threshold + Math.abs(rlTolerance*threshold))
				return false;
			upper = distribution.getQuantile(confidenceLevel);
			sampleCount += sampleBatch;
		} while(	upper > mean + Math.abs(rlTolerance*mean) && 
				sampleCount < maxSamples);
		return upper < threshold + Math.abs(rlTolerance*threshold);	
	}
	
	private void sampleRewards(
			final List<Double> shortRewardhorizon,
			Statistics simulationReward,			
			int numSamples,
			final MarkovProcess process) {
		
		// Each job simulates one trajectory with its own history list. If a job fails or the wait
		// is interrupted, the pool is stopped and the error is thrown.
		ExecutorService drawSampleThreads = Executors.newFixedThreadPool(numThreads);
		Collection<Callable<Double>> jobs = new LinkedList<Callable<Double>>();
		
		for(int i = 0; i<numSamples; i++){
			jobs.add(new Callable<Double>() {
				@Override
				public final Double call() throws Exception {
					return sampleTrajectoryReward(new LinkedList<double[]>(), process);
				}
			});
		}

		try {
			for(Future<Double> reward :  drawSampleThreads.invokeAll(jobs)){
				shortRewardhorizon.add(reward.get());
				simulationReward.add(reward.get());
			}
		} catch (InterruptedException|ExecutionException e) {
			drawSampleThreads.shutdownNow();
			throw new IllegalStateException(e);
		}
		drawSampleThreads.shutdownNow();
	}
	
	/** Generate new values from a probability distribution based on central limit theorem */
	private OrderStatistics bootstrapOrderStatistics(List<Double> horizon, int numSamples){
		OrderStatistics dist = new OrderStatistics();
		
		int sampleSize = horizon.size();
		for(int i = 0; i<numSamples; i++){
			double sum = 0;
			for(int j = 0; j<sampleSize; j++){
				sum += horizon.get(random.nextInt(sampleSize));
			}
			sum = sum / sampleSize;
			dist.add(sum);
		}
		return dist;
	}

	@Override
	public void exit(){
		interrupted = true;
	}
	
	/*---------------------- Forward/Backward Pass Algorithms-------------------*/
	/* Two methods for activating child nodes after the forward pass:
	 * all nodes, or nodes along sampled paths until a target mass is reached.
	 * */

	synchronized void forwardPass(){
		LinkedList<double[]> resourceHist = new LinkedList<double[]>();
		double reward = sampleTrajectoryReward(resourceHist, process);
		rewardHistory.add(reward);			
		// Without any hyperplanes, or with full updates, every node is activated. Otherwise only
		// nodes along sampled paths are activated.
		if (numHyperplanes == 0 || fullUpdate) {
			activateAllTasks(resourceHist);
		} else {
			activateSomeTasks(resourceHist);
		}
	}

	/** Obtains a feasible solution by solving problems forward in time */
	final double sampleTrajectoryReward(List<double[]> resourceHist, MarkovProcess process){
		if(iteration > 0 && perturbation > 0 && explorationRate > 0)
			return sampleTrajectoryReward(resourceHist);
		
		double[] initialResource = new double[0];
		double reward = 0;
		double discount = 1;
		
		double[] nextResource = initialResource;
		State currentState = process.getInitialState();
		Node currentNode= null;			
			
		// Non-leaf nodes add their immediate reward. A leaf adds its discounted reward, which
		// includes its value function. Rewards are discounted per stage: with factor 0.9 the stage
		// weights are 1, 0.9, 0.81 and so on. The state is not advanced after the last stage.
		for(int i = 0; i<lattice.getNumStages(); i++){
			currentNode = lattice.getNode(currentNode, currentState);
			if(currentNode.getStage() == 24) throw new IllegalStateException("The trial version of QUASAR is limited to problems with 24 stages and a maximum of 50 nodes per stage.");

			if(logger.getLevel() == Level.FINER) logger.finer("ADDPNode: Sample resource "+Arrays.toString(nextResource)+ " "+ currentNode+" "+currentState);
			// The resource is recorded before solving, so entry k is the resource at which stage k
			// is entered. Stage 0 always gets the empty array.
			resourceHist.add(nextResource);
			NodeSubProblem worker = workers.get(currentNode);
			SubProblem solver = worker.takeSolver();
            solver.setValueFunction(worker.cuts.values());
            solver.setState(nextResource, currentState);
            solver.solve();
            nextResource = solver.getFinalResource();
            double nodeValue = !currentNode.isLeafNode() ? solver.getImmediateReward() : solver.getDiscountedReward();                
            worker.returnSolver(solver);

			
			reward += discount * nodeValue;
			discount *= program.getDiscountFactor();
			if(i < lattice.getNumStages()-1)
				currentState = currentState.nextState();
		}
		return reward;
	}
	
	

	/** Obtains a feasible solution by solving problems forward in time
	 * 	using the exploration rate to choose successor nodes.
	 */
	final double sampleTrajectoryReward(List<double[]> resourceHist){
		double reward = 0;
		double discount = 1;

		double[] nextResource = new double[0];
		Node currentNode = lattice.getRootNode();
		for(int i = 0; i<lattice.getNumStages(); i++){
			if(logger.getLevel() == Level.FINER) logger.finer("ADDPNode: Sample resource "+Arrays.toString(nextResource)+ " "+ currentNode);
			resourceHist.add(nextResource);
			NodeSubProblem worker = workers.get(currentNode);
            SubProblem solver = worker.takeSolver();
            solver.setValueFunction(worker.cuts.values());
            solver.setState(nextResource, currentNode);
            solver.solve();
            nextResource = solver.getFinalResource();
            double nodeValue = !currentNode.isLeafNode() ? solver.getImmediateReward() : solver.getDiscountedReward();                
            worker.returnSolver(solver);
			reward += discount * nodeValue;
			discount *= program.getDiscountFactor();

			if(i < lattice.getNumStages()-1)
				currentNode = sampleNextNode(currentNode, nextResource);
		}
		return reward;
	}
	
	/** Choose the next node in a state-dependent manner */
	private Node sampleNextNode(Node currentNode, double[] nextResource){
		List<WeightedSuccessor> nextNodes = new ArrayList<WeightedSuccessor>(currentNode.getSuccessors().size());
		for(Node successor : currentNode.getSuccessors()){
			Candidate post = workers.get(successor).primaryCuts.find(nextResource);
			nextNodes.add(new WeightedSuccessor(successor, post.evaluate(nextResource)));
		}
		Collections.sort(nextNodes);
		if (!program.isMaximization()) Collections.reverse(nextNodes);

		double totalPost = 0;
		double probi = 0;
		boolean prob;
		Node selectedNode = null;
		prob = true;
		double uniran = random.nextDouble();
		for(WeightedSuccessor successor : nextNodes){
			Node nextNode = successor.node;

			double p = currentNode.getTransitionProbability(nextNode);
			totalPost += p;
			double weightedProb = 1 - explorationRate;
			if(totalPost< probabilityCutoff)
				weightedProb += explorationRate/probabilityCutoff;
			else if(prob){
				weightedProb += (1./p)*
					(explorationRate - (explorationRate/probabilityCutoff)*(totalPost - p));
				prob = false;						
			}
			probi += p * weightedProb;
			if(probi > uniran) {
				selectedNode = nextNode;
				break;
			}
		}
		return selectedNode;
	}

	/** Activate the workers of all nodes with the resource sampled at their stage */
	private void activateAllTasks(List<double[]> resourceHist){
		if(logger.getLevel() == Level.FINER) logger.finer("DynamicOptimizer: Activating all tasks...");
		Iterator<double[]> iter = resourceHist.iterator();
		for (Collection<? extends Node> nodes : lattice.getAllNodes()) {
			double[] currentResourceAtStage = iter.next();
			if(nodes.size()>50) throw new IllegalStateException("The trial version of QUASAR is limited to problems with 24 stages and a maximum of 50 nodes per stage.");
 
			for (Node stageNode : nodes) {
				NodeSubProblem stageWorker = workers.get(stageNode);
				stageWorker.setCurrentState(currentResourceAtStage);
				if(stageNode.getStage() >= 24) 
					throw new IllegalStateException("The trial version of QUASAR is limited to problems with 24 stages and a maximum of 50 nodes per stage.");
			}
		}
		if(logger.getLevel() == Level.FINER) logger.finer("DynamicOptimizer: done");

	}
	
	/** Activate workers along sampled paths until the target probability mass is reached */
	private void activateSomeTasks(List<double[]> resourceHist){
		if(logger.getLevel() == Level.FINER) logger.finer("DynamicOptimizer: Activating some tasks...");
		// Each stage's probabilities sum to 1, so the mass of stages 1 to T-1 is T-1. Example: 5
		// stages with activeFraction 0.5 give a target of 2.0. Only nodes that are not already
		// dirty add mass, so repeated paths count once.
		double targetMass = (lattice.getNumStages()-1)*activeFraction;
		double totalMass=0;
		while(totalMass < targetMass){
			Iterator<double[]> resourceIterator = resourceHist.iterator();	
			
			State currentState = process.getInitialState();
			Node currentNode= null;
			for(int i = 0; i<lattice.getNumStages(); i++){
				currentNode = lattice.getNode(currentNode, currentState);
				NodeSubProblem worker = workers.get(currentNode);
				double[] modelState = resourceIterator.next();
				if(!worker.dirty){
					worker.setCurrentState(modelState);
					totalMass += currentNode.getUnconditionalProbability();
				}
				if(i < lattice.getNumStages()-1)
					currentState = currentState.nextState();
			}
		}
		
		if(logger.getLevel() == Level.FINER) logger.finer("DynamicOptimizer: Mass "+totalMass);
		
	}

	/** Return the average optimal value at time 0 */
	@Override
	public double getExpectedReward(){		
		try {
			double expectedCost = 0;
			for(Node root : lattice.getRootNodes()){
				Candidate rootCut = workers.get(root).solveAt(new double[0]);
				expectedCost += root.getUnconditionalProbability()*rootCut.value;
			}
			return expectedCost;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return Double.NaN;
	}
	
	@Override
	public DynamicPolicy getPolicy(){
		return new DynamicPolicy(lattice.getNumStages(),
				numThreads,
				lattice,
				workers,
				explorationRate>0,
				program.getDiscountFactor());
	}
}
