/*
 * Runs the sampling and cut-building passes of a stochastic dynamic program over a lattice, using
 * one BayesianNodeSubProblem worker per node on a shared executor. forwardPass clears the shared
 * forward flag, submits the root workers and waits. Each worker samples one predecessor by
 * posterior probability, solves its node from that predecessor's resource and starts a successor
 * once all of that successor's predecessors have arrived. The last leaf wakes the waiting thread
 * through leafFinished, and then the summed rewards are recorded. With forward set to true,
 * workers instead add cuts, call notifyPredecessors and roots call signalRootDone.
 */
package com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.stochastic.lattice.Lattice;
import com.lanvorio.quasar.stochastic.lattice.Node;
import com.lanvorio.quasar.stochastic.process.MarkovProcess;

import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Optimizer whose workers pick their incoming state by sampling a predecessor instead of taking a
 * fixed path.
 */
final class BayesianDynamicOptimizer extends MarkovianDynamicOptimizer
   {
   
   
   /**
    * Read once at the start of each worker's update: false selects sampling and solving, true
    * selects cut generation.
    */
   boolean forward;
   /**
    * Changed only inside synchronized leafFinished; it is reset to zero after the last leaf of a
    * pass, so the next pass counts from zero again.
    */
   private int finishedLeaves;
   
   public BayesianDynamicOptimizer(Lattice lattice, DynamicProgram program, MarkovProcess process, Random rand, double absoluteTolerance, double activeFraction, boolean fullUpdate,
                                   int numThreads, boolean removeRedundantHyperplanes, boolean useDualCuts, int maxIterations, int minIterations, double rlTolerance, double confidenceLevel, double rlRelativeSlack,
                                   double rlAbsoluteSlack, int sampleBatch, int maxSamples, long timeLimit, boolean interruptible, double perturbation, int bootstrapSamples,
                                   int windowSize,double probabilityCutoff,double explorationRate)
      {
      super(lattice, program, process, rand,absoluteTolerance, activeFraction, fullUpdate, numThreads, removeRedundantHyperplanes, useDualCuts, maxIterations, minIterations, rlTolerance, confidenceLevel, rlRelativeSlack,
               rlAbsoluteSlack, sampleBatch, maxSamples, timeLimit, interruptible, perturbation, bootstrapSamples, windowSize,probabilityCutoff,explorationRate);
      }
   
   
   /**
    * Builds a worker for every node, stage by stage. A stage with more than 50 nodes fails before
    * any of its workers are made. A node whose getStage() is 24 fails right after its own worker
    * is stored.
    */
   @Override
   final void createWorkers()
      {
        for(Collection<Node> stage : lattice.getAllNodes())
        	{
        	    if(stage.size() > 50){
        	    	throw new IllegalStateException("The trial version of QUASAR is limited to problems with 24 stages and a maximum of 50 nodes per stage.");
        	    }
              for(Node node : stage)
                 {
                 workers.put(node, new BayesianNodeSubProblem(node));
                 if(node.getStage() == 24){
              	   throw new IllegalStateException("The trial version of QUASAR is limited to problems with 24 stages and a maximum of 50 nodes per stage.");
                 }
                 
                 }
        	}
      }
   
   /**
    * Each leaf calls this once per sampling pass. With 4 leaves, the fourth call resets the
    * counter and notify wakes the thread blocked in forwardPass, which holds the same monitor.
    */
   final synchronized void leafFinished() // for synchronization
      {
      finishedLeaves++;
      if (finishedLeaves == lattice.getLeafNodes().size())
         {
         finishedLeaves = 0;
         notify();
         }
      }
   
   @Override
   final synchronized void forwardPass()
      {
      // Cleared before the roots are submitted, so every worker in this pass reads sampling mode.
      this.forward = false;
      for (Node node : lattice.getRootNodes())
         this.executor.submit(workers.get(node));
      
      try
         {
         // wait releases this monitor so that leafFinished can enter and notify. An interrupt is
         // printed and the method goes on to checkFailure.
         this.wait();
         }
      catch (InterruptedException e)
         {
         e.printStackTrace();
         }
      checkFailure();
      // Each worker's reward is already weighted by its node's unconditional probability and
      // discount, so this sum is the weighted, discounted total for the pass.
      double reward = 0;
      for (NodeSubProblem np : workers.values())
         reward += ((BayesianNodeSubProblem) np).reward;
      rewardHistory.add(reward);
      // Set after the rewards are read, so workers submitted afterwards take the cut branch.
      this.forward = true;
      
      }
   
   /**
    * Per-node task that the executor runs through call(); its reward and resourceRequest are read
    * by forwardPass and by successor workers.
    */
   final class BayesianNodeSubProblem extends NodeSubProblem
      {
      
      /**
       * Atomic because predecessors finish on different executor threads and each increments it in
       * propagate.
       */
      private AtomicLong arrivedPredecessors;
      double reward;
      
      private Node sampledPredecessor;
      private BayesianDynamicOptimizer outer;
      
      public BayesianNodeSubProblem(Node node)
         {
         super(node);
         this.arrivedPredecessors = new AtomicLong();
         // Kept so that propagate can submit a successor through that successor's own outer
         // reference.
         outer = BayesianDynamicOptimizer.this;
         }
      
      
   
      @Override
      public final Double update()
         throws InterruptedException
         {
         
         final boolean forward = outer.forward; // the main thread flips it once a pass signals its end
         try
            {
            
            if (forward) // add cuts to the frontier
               {
                  // Leaves have no successors, so only inner nodes build a cut at the
                  // resourceRequest stored in the sampling pass.
                  if (!node.isLeafNode())
                      generateCut(resourceRequest);
                  double[] predState = currentResource;
                  // Solves from the currentResource set during sampling; a null candidate adds
                  // nothing to primaryCuts.
                  Candidate candidate  = solveAt(predState);
                  boolean isAccepted = candidate != null;
                  if(isAccepted){
                  // A candidate is kept only if primaryCuts already differs from it by more than
                  // absoluteTolerance at its state. With tolerance 1e-6, an existing value of 10.0
                  // and a candidate of 10.0000005, it is dropped. An empty set accepts it.
                  if(!primaryCuts.isEmpty()){
                    double value = primaryCuts.valueAt(candidate.state);
                    isAccepted = Math.abs(value - candidate.value) > outer.absoluteTolerance;
                  
                   
                  }
                  }
                 
                  if(isAccepted){
                  
                  // Same pruning choice as generateCut, but hyperplanes removed here are not
                  // reported to removeHyperplanes.
                  if(outer.removeRedundantHyperplanes){
               	   if(outer.useDualCuts){
               		   primaryCuts.removeWorse(candidate);
               	   }else{
               		   
                           primaryCuts.removeDominated(candidate);
                  	   
                   }
               	   
               	   
                   } 
                  primaryCuts.insert(candidate);
                  }
               	   }
            else // sample a path and solve the subproblem along it
               {
                 if(!node.isRootNode()){
                       double[] predState;
                		 if (node.getPredecessors().isEmpty())
                           throw new IllegalStateException(
                             "No predecessors for Bayesian sampling.");
                		 
                		 // draw a predecessor according to the posterior probabilities
                        double nextR = outer.random.nextDouble();
                        Iterator<Node> iterator =  node.getPredecessors().iterator();
                        Node sNode = iterator.next();
                        double cumulative = node.getPosteriorProbability(sNode);
                        // Roulette selection over the predecessors in iteration order. With
                        // posteriors 0.2, 0.5 and 0.3 and a draw of 0.6, the sum goes 0.2 < 0.6,
                        // then 0.7, so the second predecessor is chosen. If the sum never reaches
                        // the draw, the last predecessor is used.
                        while (cumulative < nextR && iterator.hasNext()){
                        	sNode = iterator.next();
                        	cumulative += node.getPosteriorProbability(sNode);
                       		
                       		
                        }
                        sampledPredecessor = sNode;
                        // This value is from the current pass, because propagate submits a node
                        // only after every predecessor has finished its update.
                        predState = outer.workers.get(sampledPredecessor).resourceRequest;
      
                 	     currentResource = predState;
                      
                 	   }else{
                      
                      // Root nodes start from an empty resource vector.
                      currentResource = new double[0];                 
                   }
                     SubProblem subProblem; 
                      
                      // The solver is borrowed from a pool. It must receive its value function and
                      // state before solve, and it is returned only after the reward and final
                      // resource are read.
                      subProblem = takeSolver();
                      subProblem.setValueFunction(cuts.values());
                 subProblem.setState(currentResource, node);
                                         
                 subProblem.solve();
                 // For example, an immediate reward of 100, an unconditional probability of 0.25,
                 // a discount of 0.9 and stage 2 give 100 × 0.25 × 0.81 = 20.25.
                 reward = subProblem.getImmediateReward()*node.getUnconditionalProbability()*Math.pow(program.getDiscountFactor(), node.getStage());
                 // Stored both for successors sampling this node and for the cut this node builds
                 // in the next forward-mode run.
                 resourceRequest = subProblem.getFinalResource();
                 returnSolver(subProblem);
                 outer.countSolve();
                  
                  } 
            if (forward)
               notifyPredecessors();
            else
               propagate();
            
            // Leaves report after propagate, which does nothing for them because they have no
            // successors.
            if (!forward && node.isLeafNode())
               outer.leafFinished();
            
            if (forward && node.isRootNode())
               outer.signalRootDone();
            }
         catch (Exception e)
            {
            // Failures are handed to the optimizer rather than thrown, so the pass still completes
            // its signalling path.
            outer.signalFailure(e);
            }
         // In forward mode this returns the reward kept from the last sampling pass.
         return reward;
         }

      @Override
      final void generateCut(double[] resourceRequest)
         {
         
         // An explorationRate of zero selects expectedCut; any other value selects weightedCut.
         Candidate candidate = (outer.explorationRate == 0.0) ? expectedCut(node, resourceRequest) : weightedCut(node, resourceRequest);
         
      
         boolean isAccepted = true;
         if (!cuts.isEmpty())
            {
            // Acceptance is measured at resourceRequest with the same absoluteTolerance rule used
            // for primaryCuts.
            double value = cuts.valueAt(resourceRequest);
            isAccepted = Math.abs(value - candidate.value) > outer.absoluteTolerance;
            }
         
         if (isAccepted) // accepts
            {
            if (outer.removeRedundantHyperplanes)
               {
               if (outer.useDualCuts)
                  {
                  // Removed hyperplanes are passed to the optimizer, and addHyperplane counts the
                  // insert, so the optimizer's totals follow this set.
                  outer.removeHyperplanes(cuts.removeWorse(candidate));
                  }
               else
                  {
                  outer.removeHyperplanes(cuts.removeDominated(candidate));
                  }
               }
            cuts.insert(candidate);
            outer.addHyperplane();
            }
         }
      
      
      @Override
      final void childFinished() // for synchronization
         {
         // getAndIncrement returns the previous count. With 3 successors the calls see 0, 1 and 2,
         // so only the third resubmits this node. The counter is reset first so the next pass
         // starts from zero.
         if (pendingChildren.getAndIncrement() == node.getSuccessors().size() - 1)
            {
            pendingChildren.set(0L);
            outer.submit(this);
            }
         
         }

      private void propagate()
         {
         for (Node node : this.node.getSuccessors())
            {
            BayesianNodeSubProblem successor = (BayesianNodeSubProblem) outer.workers.get(node);
            // Same last-arrival rule as childFinished, counted on the successor's predecessors, so
            // each successor is submitted exactly once per pass.
            if (successor.arrivedPredecessors.getAndIncrement() == successor.node.getPredecessors()
                                                                               .size() - 1)
               {
               successor.arrivedPredecessors.set(0);
               successor.outer.submit(successor);
               }
            }
         }
            
      @Override
      public final Double call()
         throws Exception
         {
         // Executor entry point; all work happens in update.
         return update();
         }
      
      
      }
   
   }
