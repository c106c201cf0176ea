/*
 * Describes the model solved at one lattice node. In the Bayesian optimizer a pooled instance
 * receives the node's cuts through setValueFunction and its starting resource through setState, is
 * solved, and then its immediate reward and final resource are read. The add methods build the
 * model from constraints and decision variables, and getSolution reports results.
 */
package com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.model.Constraint;
import com.lanvorio.quasar.model.DecisionVariable;
import com.lanvorio.quasar.stochastic.process.State;

import java.util.Collection;
import java.util.Map;

interface SubProblem
   {
   
   
   public void solve();
   
   public double getImmediateReward();
   
   public double getDiscountedReward();
   
   public void setDiscountFactor(double alpha);
   
   public double[] getDualSolution();
   
   public double[] getFinalResource();
   
   /**
    * The Bayesian optimizer passes the node's current cuts here before each solve.
    */
   public void setValueFunction(Collection<Candidate> frontier);
   
   /**
    * The Bayesian optimizer passes the sampled predecessor's final resource (empty at roots)
    * together with the node itself as the state.
    */
   public void setState(double[] initialResource,State initialState);
   
   public void setState(Map<String, Double> initialResource, State initialState);
   
   
   /**
    * The pooled copies handed out by takeSolver are not shown here.
    */
   public SubProblem clone();
   
   public void addLink(DecisionVariable link);
   
   public void addInitVar(Constraint con, DecisionVariable var);
   
   public void addResVar(DecisionVariable var);
   
   public void addConstraint(Constraint con);
   
   public void addVariable(DecisionVariable var);
   
   public void setObjectiveState( State state);
   
    public Solution getSolution(State state, State nextState);
   
   public Solution getSolution();
   }
