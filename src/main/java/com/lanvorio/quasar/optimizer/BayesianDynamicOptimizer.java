package com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.stochastic.lattice.Lattice;
import com.lanvorio.quasar.stochastic.lattice.Node;
import com.lanvorio.quasar.stochastic.process.MarkovProcess;

import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

final class BayesianDynamicOptimizer extends MarkovianDynamicOptimizer
   {
   
   
   boolean forward;
   private int finishedLeaves;
   
   public BayesianDynamicOptimizer(Lattice lattice, DynamicProgram program, MarkovProcess process, Random rand, double precision, double minAbsImprovement, boolean pruning,
                                   int maxFrontierSize, boolean fullRDOff, boolean partialDomination, int lowerCut, int upperCut, double threshold, double statePrecision, double minResourceVolume,
                                   double maxResourceVolume,double heuristicPrec, int maxthreads, int queueSize, long initialSeed, boolean single, double simplexTimeLimit, int maxIter,
                                   int maxBasisReuse,double leftCvar,double riskAversion)
      {
      super(lattice, program, process, rand,precision, minAbsImprovement, pruning, maxFrontierSize, fullRDOff, partialDomination, lowerCut, upperCut, threshold, statePrecision, minResourceVolume,
               maxResourceVolume,heuristicPrec, maxthreads, queueSize, initialSeed, single, simplexTimeLimit, maxIter, maxBasisReuse,leftCvar,riskAversion);
      }
   
   
   @Override
   final void createSubProblems()
      {
        for(Collection<Node> stage : lattice.getAllNodes())
        	{
        	    if(stage.size() > 50){
        	    	throw new IllegalStateException("The trial version of QUASAR is limited to problems with 24 stages and a maximum of 50 nodes per stage.");
        	    }
              for(Node node : stage)
                 {
                 subProblems.put(node, new BayesianNodeSubProblem(node));
                 if(node.getStage() == 24){
              	   throw new IllegalStateException("The trial version of QUASAR is limited to problems with 24 stages and a maximum of 50 nodes per stage.");
                 }
                 
                 }
        	}
      }
   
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
   final synchronized void simulate()
      {
      this.forward = false;
      for (Node node : lattice.getRootNodes())
         this.executor.submit(subProblems.get(node));
      
      try
         {
         this.wait();
         }
      catch (InterruptedException e)
         {
         e.printStackTrace();
         }
      double expectedIntegerCost = 0;
      for (NodeSubProblem np : subProblems.values())
         expectedIntegerCost += ((BayesianNodeSubProblem) np).reward;
      simulationRewards.add(expectedIntegerCost);
      this.forward = true;
      
      }
   
   final class BayesianNodeSubProblem extends NodeSubProblem
      {
      
      private AtomicLong arrivedPredecessors;
      double reward;
      
      private Node sampledPredecessor;
      private BayesianDynamicOptimizer outer;
      
      public BayesianNodeSubProblem(Node node)
         {
         super(node);
         this.arrivedPredecessors = new AtomicLong();
         outer = BayesianDynamicOptimizer.this;
         }
      
      
   
      @Override
      public final Double process()
         throws InterruptedException
         {
         
         try
            {
            
            if (outer.forward) // add cuts to the frontier
               {
                  if (!node.isLeafNode())
                      updateFrontier(finalResource);
                  double[] predState = initialResource;
                  double precision = outer.precision; 
                  double[] trialPoint = predState;
                  Candidate candidate  = computeCandidate(predState);
                  boolean isAccepted = candidate != null;
                  if(isAccepted){
                  if(!frontier.isEmpty()){
                  Frontier frontier = this.frontier;
                    double value = frontier.valueAt(candidate.state);
                    isAccepted = Math.abs(value - candidate.value) > outer.improvementTolerance;
                  
                   
                  }
                  }
                 
                  if(isAccepted){
                  
                  if(outer.filterCuts){
               	   if(outer.useWorseFilter){
               		   frontier.removeWorse(candidate);
               	   }else{
               		   
                           frontier.removeDominated(candidate);
                  	   
                   }
               	   
               	   
                   } 
                  frontier.insert(candidate);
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
                        double density = node.getPosteriorProbability(sNode);
                        while (density < nextR){
                        	sNode = iterator.next();
                        	density += node.getPosteriorProbability(sNode);
                       		
                       		
                        }
                        sampledPredecessor = sNode;
                        predState = outer.subProblems.get(sampledPredecessor).finalResource;
      
                 	     initialResource = predState;
                      
                 	   }else{
                      
                      initialResource = new double[0];                 
                   }
                     SubProblem subProblem; 
                      
                      subProblem = createSubProblem();
                      subProblem.setValueFunction(frontier.getCandidates());
                 subProblem.setState(initialResource, node);
                                         
                 subProblem.solve();
                 reward = subProblem.getImmediateReward()*node.getUnconditionalProbability();
                 finalResource = subProblem.getFinalResource();
                 storeSolution(subProblem);
                 outer.subProblemSolved();
                  
                  } 
            if (outer.forward)
               notifyPredecessors();
            else
               propagate();
            
            if (!outer.forward && node.isLeafNode())
               outer.leafFinished();
            
            if (outer.forward && node.isRootNode())
               outer.iterationFinished();
            }
         catch (Exception e)
            {
            e.printStackTrace();
            }
         return reward;
         }

      @Override
      final void updateFrontier(double[] pistate)
         {
         
         Candidate candidate = (outer.riskAversion == 0.0) ? expectedCandidate(node, pistate) : riskAdjustedCandidate(node, pistate);
         
      
         boolean isAccepted = true;
         if (!frontier.isEmpty())
            {
            double value = frontier.valueAt(pistate);
            isAccepted = Math.abs(value - candidate.value) > outer.improvementTolerance;
            }
         
         if (isAccepted) // accepts
            {
            if (outer.filterCuts)
               {
               if (outer.useWorseFilter)
                  {
                  frontier.removeWorse(candidate);
                  }
               else
                  {
                  frontier.removeDominated(candidate);
                  }
               }
            frontier.insert(candidate);
            outer.cutAdded();
            }
         }
      
      
      @Override
      final void successorFinished() // for synchronization
         {
         if (arrivedSuccessors.getAndIncrement() == node.getSuccessors().size() - 1)
            {
            arrivedSuccessors.set(0L);
            outer.submit(this);
            }
         
         }

      private void propagate()
         {
         for (Node node : this.node.getSuccessors())
            {
            BayesianNodeSubProblem successor = (BayesianNodeSubProblem) outer.subProblems.get(node);
            if (successor.arrivedPredecessors.getAndIncrement() == successor.node.getPredecessors()
                                                                               .size() - 1)
               {
               successor.arrivedPredecessors.set(0);
               successor.outer.submit(successor);
               }
            }
         }
            
      @Override
      public final Object call()
         throws Exception
         {
         return process();
         }
      
      
      }
   
   }
