/*
 * Builds and solves one stage of a multistage linear program on an OR-tools MPSolver. The model's
 * variables and constraints become solver columns and rows, and a free future-value variable is
 * bounded by cutting-plane rows built from candidates over the stage's resource variables.
 * Incoming resource values are folded into constraint right-hand sides, and random coefficients,
 * constants and objective terms are re-evaluated against the current State. Callers add variables,
 * constraints and links, then call setValueFunction and setState, then solve, then read the
 * solution, duals and final resource. solve escalates through artificial bounds, basis resets,
 * dropping the value function and relaxing cuts before it throws.
 */
package com.lanvorio.quasar.optimizer;

import com.google.ortools.linearsolver.MPConstraint;
import com.google.ortools.linearsolver.MPObjective;
import com.google.ortools.linearsolver.MPSolver;
import com.google.ortools.linearsolver.MPVariable;
import com.lanvorio.quasar.model.Constraint;
import com.lanvorio.quasar.model.DecisionVariable;
import com.lanvorio.quasar.model.Expression;
import com.lanvorio.quasar.model.RandomVariable;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.tools.io.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SubProblemClp implements SubProblem {
	

	/**
	 * Passed to MPSolver.setTimeLimit, which OR-tools reads as milliseconds; it appears in the
	 * warning logged when a solve stops at FEASIBLE.
	 */
	private long timeLimit = 100000;
	/**
	 * Static, so setPrecision on any instance changes the tolerance zeroIfTiny uses for every
	 * instance.
	 */
	private static double precision = 1e-6;
	
	private MPSolver solver;
	private LINEARSOLVER type;
	
	
	private MPObjective objective;
	private boolean maximize;
	
	
	/**
	 * These keys decide what clone re-adds; each model object maps to exactly one solver object.
	 */
	private Map<Constraint,MPConstraint> solverConstraints;
	private Map<DecisionVariable,MPVariable> solverVars;

	// output
	private Set<DecisionVariable> solutionVars;
	/**
	 * Constraints whose dual values getSolution reports by name.
	 */
	private Set<Constraint> solutionConstraints;
	
	private String name;
	
	private int stage;
		
	
	private int resourceCount;
	/**
	 * One entry per init variable, in initVars order; setInitialResource compares it by reference,
	 * not by content.
	 */
	private double initialResource[];
	private State state;
	
	// ====== Aux ======
	private Set<DecisionVariable> randomObjVars;
	/**
	 * Constraints with a random constant or random coefficients, re-evaluated on each setState.
	 */
	private Set<Constraint> randomConstraintSet;
	
	private List<DecisionVariable> initVars;
	private Set<Constraint> initConstraints;
	/**
	 * Insertion-ordered; each init variable maps to every constraint in which its incoming value
	 * becomes a right-hand-side term.
	 */
	private Map<DecisionVariable,List<Constraint>> initVarConstraints;
	/**
	 * Maps an incoming variable to the local free copy that addLink creates for it; getSolution
	 * reports these copies.
	 */
	private Map<DecisionVariable,DecisionVariable> linkMap;
	/**
	 * Its order is the index used for candidate gradients, candidate states, getFinalResource and
	 * shadow prices.
	 */
	private List<DecisionVariable> resourceVars;
	
	
	/**
	 * Free variable for the future value; it only enters the objective, with weight
	 * discountFactor, after setValueFunction.
	 */
	private MPVariable valueVar;
	/**
	 * Holds only the cuts active since the last setValueFunction; rows in valueCuts that are
	 * absent here are relaxed.
	 */
	private Map<MPConstraint,Candidate> cutMap;
	/**
	 * Pool of cut rows, reused across setValueFunction calls rather than created again each time.
	 */
	private LinkedList<MPConstraint> valueCuts;
	private double discountFactor = 1.0;
	private int threadCount = 1;
	
	/**
	 * Set once a solve without the value function succeeds; later failed solves then skip that
	 * test.
	 */
	private boolean valueUnstable;

	/**
	 * Variables given temporary bounds of ±99999; applyPendingBounds restores their model bounds
	 * at the next solve.
	 */
	private LinkedList<DecisionVariable> lbArtificial = new LinkedList<>();
	private LinkedList<DecisionVariable> ubArtificial = new LinkedList<>();
	
	SubProblemClp(int stage, String name, boolean maximize, LINEARSOLVER type) {
		
		this.name = name;
		this.stage=stage;
		this.maximize=maximize;
		
		
		this.randomObjVars  = new HashSet<>();
		this.randomConstraintSet  = new HashSet<>();
		this.initVars = new LinkedList<>();
		this.initConstraints = new HashSet<>();
		this.initVarConstraints = new LinkedHashMap<>();
		this.resourceVars = new LinkedList<>();
		this.linkMap = new HashMap<>();
		this.valueCuts = new LinkedList<>();
		this.solutionVars = new HashSet<>();
        this.solutionConstraints = new HashSet<>();
    		
        this.type = type;
		switch(type) {
			case SULUM:
		        // CLP stands in for Sulum here: the served OR-tools has no Sulum backend.
		        solver =new MPSolver(name,MPSolver.OptimizationProblemType.CLP_LINEAR_PROGRAMMING);
		        break;
			case CLP:
		        solver =new MPSolver(name,MPSolver.OptimizationProblemType.CLP_LINEAR_PROGRAMMING);
		        break;
			case GLOP:
		        solver =new MPSolver(name,MPSolver.OptimizationProblemType.GLOP_LINEAR_PROGRAMMING);
		        break;
			default:
			
		}
        
		
        // Applies the default limit; setTimeLimit can change it later.
        solver.setTimeLimit(timeLimit);

		objective = solver.objective();
		if(maximize) objective.setMaximization();
		else objective.setMinimization();
		
		// =========== All sub problem have a valueVar =================
		valueVar = solver.makeNumVar(
				Double.NEGATIVE_INFINITY, 
				Double.POSITIVE_INFINITY, 
				"futureValue_"+this.stage
				);
		// ==============================================================

		
		this.solverConstraints = new HashMap<>();
		this.solverVars = new HashMap<>();
		this.cutMap = new HashMap<>();
		
		
	}
	
	public void setTimeLimit(int limit) {
		this.timeLimit = limit;
		solver.setTimeLimit(limit);
	}

	public void setPrecision(double precision) {
		SubProblemClp.precision = precision;
	}
	
	@Override
	public void solve() {
		if(solverConstraints.isEmpty()) solver.makeConstraint();
		
		// Restores bounds left by an earlier unbounded fallback, so each solve starts from the
		// model's own bounds.
		applyPendingBounds();
		MPSolver.ResultStatus status = solver.solve();
		
		if (status != MPSolver.ResultStatus.OPTIMAL) {
			

			if (status == MPSolver.ResultStatus.FEASIBLE) {
				Log.getLogger().warning("SubProblem: Simplex time limit ("+this.timeLimit+") reached. ");			
			}
			
			if (status == MPSolver.ResultStatus.UNBOUNDED) {
				
				// Tries bounding the resource variables at ±99999; if that gives an optimal
				// result, it returns with those bounds still in place until the next solve.
				status = addArtificialBounds();
				if (status != MPSolver.ResultStatus.OPTIMAL) {
					// Bounds every objective-improving variable; any variable that ends on an
					// artificial bound is reported as the cause and ends the solve.
					Set<String> infeasibleVars = findBoundViolators(); 
					if (!infeasibleVars.isEmpty()) {
						String varNames = Arrays.toString(infeasibleVars.toArray(new String[] {}));
						String msg = "Unbounded subproblem at stage " +stage+ " due to variable(s) "+ varNames+".";
						Log.getLogger().severe("SubProblem: "+msg);
						throw new IllegalStateException(msg);
					}
					
					// No variable reached an artificial bound, so the real bounds are restored and
					// the normal retry below runs.
					applyPendingBounds();
				}
				else {
					return;
				}
				
			}
			
			
			Log.getLogger().info("SubProblem: Solution not optimal. Will reset basis and try again.");
			// Clears the basis so the retry starts from scratch instead of the previous basis.
			solver.reset();
			
	
			status = solver.solve();
			if (status == MPSolver.ResultStatus.OPTIMAL) {
				return;
			}
	
			if(valueUnstable) {
				status = MPSolver.ResultStatus.OPTIMAL;
			}
			else {
				// Solving without the cuts separates a faulty model, which throws below, from
				// trouble the cuts cause, which leads to valueUnstable.
				removeValueFunction();
				solver.reset();
				status = solver.solve();
				

				if(status == MPSolver.ResultStatus.INFEASIBLE) {
					String msg = "Infeasible subproblem: " +toString();
					Log.getLogger().severe("SubProblem: "+msg);
					throw new IllegalStateException(msg);
				}
				
				if(status == MPSolver.ResultStatus.UNBOUNDED) {

					Set<String> infeasibleVars = findBoundViolators(); 
					String varNames = Arrays.toString(infeasibleVars.toArray(new String[] {}));
					String msg = "Unbounded subproblem at stage " +stage+ " due to variable(s) "+ varNames+".";
					Log.getLogger().severe("SubProblem: "+msg);
					throw new IllegalStateException(msg);
				}
				
				valueUnstable = true;
			}
			
			if (status == MPSolver.ResultStatus.OPTIMAL) {
				Log.getLogger().info("SubProblem: Value function unstable.");
			}
			
			// Re-applies the cuts, then relaxes them one by one until a solve succeeds.
			status = solveWithoutHyperplanes();
			if (status == MPSolver.ResultStatus.OPTIMAL) {
				return;
			}

			// Logs the whole model in LP format before giving up.
			Log.getLogger().severe("SubProblem: Solver status: "+status + "\n<lp>"+solver.exportModelAsLpFormat(false)+"</lp>");	
			throw new IllegalStateException("Solver status: "+status);	
			
		}

	}
	
	//////////////////////////////////////
	// kill benders cuts step by step
	//////////////////////////////////////
	private MPSolver.ResultStatus solveWithoutHyperplanes() {
		
		String msg = "SubProblem: Problem solved after removing hyperplanes:";
					
		// Re-activates the current candidates' cuts, which removeValueFunction relaxed, and puts
		// valueVar back into the objective.
		Set<Candidate> deletedCandidates = new HashSet<Candidate>();
		for(Candidate candidate: this.cutMap.values()) {
			deletedCandidates.add(candidate);
		}
		setValueFunction(deletedCandidates);
		
		
		// Walks from the newest row back toward the oldest. Each pass relaxes one more active cut
		// and re-solves; earlier relaxations stay, so relaxed cuts accumulate, and msg lists them.
		for(int i=valueCuts.size()-1;i>0;i--) {
			MPConstraint cut = valueCuts.get(i);
			if(cutMap.containsKey(cut)) {
			
				cut.setBounds(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
				
				
				solver.reset();
				MPSolver.ResultStatus status = solver.solve();
				
				msg += "\n\t" + cutMap.get(cut).toString();
				
				if (status == MPSolver.ResultStatus.OPTIMAL) {
					Log.getLogger().warning(msg);
					return status;
				}
			}
					
		}
		
		// Final attempt with every visited cut relaxed; its status goes back to solve.
		return solver.solve();
		
	}
	
	//////////////////////////////////////////
	// Bounds: restore the original bounds of variables
	// that were given artificial ones
	//////////////////////////////////////////
	
	private void applyPendingBounds() {
		DecisionVariable var;
		
		// poll empties each queue, so a restore happens once, using the bound stored on the
		// DecisionVariable.
		while( (var = lbArtificial.poll()) != null) {
			setLb(var, var.getLb());
		}
		
		while( (var = ubArtificial.poll()) != null) {
			setUb(var, var.getUb());
		}
	}
	
	//////////////////////////////////////////
	// If problem is unbounded, try to solve it first
	// by setting artificial bounds
	//////////////////////////////////////////
	private MPSolver.ResultStatus addArtificialBounds() {
		
		// Example: the variable at index 0 has lb -inf and no candidate has state[0] == -99999.
		// Its lb becomes -99999 and it is queued. If some candidate already sits at that value,
		// the bound would not help and UNBOUNDED is returned at once.
		for(int i=0;i<resourceCount;i++) {
			DecisionVariable var = resourceVars.get(i);
			
			if(var.getLb() == Double.NEGATIVE_INFINITY) {
				boolean candidateFound = false;
				
				// Check that none of the candidates has r = -99999
				for(Candidate cand: cutMap.values()) {
					if(cand.state[i] == -99999) {
						candidateFound = true;
						break;
					}
				}
				if(!candidateFound) {
					Log.getLogger().warning("Unbounded subproblem. Added artificial lower bound to variable '"+var.getName()+"' at stage "+this.stage+".");
					setLb(var,-99999);
					lbArtificial.add(var);
				}
				else return MPSolver.ResultStatus.UNBOUNDED;
			}
			
			if(var.getUb() == Double.POSITIVE_INFINITY) {
				boolean candidateFound = false;
				
				// Check that none of the candidates has r = 99999
				for(Candidate cand: cutMap.values()) {
					if(cand.state[i] == 99999) {
						candidateFound = true;
						break;
					}
				}
				if(!candidateFound) {
					Log.getLogger().warning("Unbounded subproblem. Added artificial upper bound to variable '"+var.getName()+"' at stage "+this.stage+".");
					setUb(var, 99999);
					ubArtificial.add(var);
				}
				else return MPSolver.ResultStatus.UNBOUNDED;
			}
		}
		
		// Returns UNBOUNDED without solving when no variable could be bounded.
		if (lbArtificial.isEmpty() && ubArtificial.isEmpty()) {
			return MPSolver.ResultStatus.UNBOUNDED;
		}
		else {
			return solver.solve();
		}
	}
	
	
	// Bounds variables that can improve the objective without limit and
	// returns the names of those that end up at the artificial bound
	private Set<String> findBoundViolators() {
		
		// Example: when maximizing, obj 3 and ub +inf give ub 99999; when minimizing, obj 3 and lb
		// -inf give lb -99999.
		for (DecisionVariable var: solverVars.keySet()) {
			// check upper
			if (var.getUb()==Double.POSITIVE_INFINITY && ((this.maximize && var.getObj()>0) || (!this.maximize && var.getObj()<0))) {
				setUb(var, 99999);
				ubArtificial.add(var);
			}
			if (var.getLb()==Double.NEGATIVE_INFINITY && ((this.maximize && var.getObj()<0) || (!this.maximize && var.getObj()>0))) {
				setLb(var, -99999);
				lbArtificial.add(var);
			}
		}
		
		solver.solve();
				
		Set<String> res = new HashSet<>();
		
		// A variable that sits exactly on its artificial bound is one the objective would push
		// without limit.
		for (DecisionVariable var: lbArtificial) {
			if (solverVars.get(var).solutionValue()==-99999) {
				res.add(var.getName());	
			}
		}
		for (DecisionVariable var: ubArtificial) {
			if (solverVars.get(var).solutionValue()==99999) {
				res.add(var.getName());	
			}
		}
		
		return res;
		
	}
	

	//////////////////////////////////////
	// Solver Methods
	//////////////////////////////////////


	@Override
	public double getImmediateReward() {
		// Takes the discounted future term out of the objective. Example: objective 50, valueVar
		// 40, discount 0.9 gives 50 - 36 = 14.
		return getDiscountedReward()-this.discountFactor*valueVar.solutionValue();
	}
	
	@Override
	public double getDiscountedReward() {
		return objective.value();
	}

	@Override
	public void setDiscountFactor(double discountFactor) {
		this.discountFactor = discountFactor;
	}

	@Override
	public double[] getDualSolution() {
		
		// Each incoming value r enters the right-hand side as -a·r, so the objective's rate of
		// change in r is the sum of -dual·a over its constraints. Example: coefficient 2 and dual
		// 3 give -6. Entries follow initVars order.
		double[] duals = new double[initVars.size()];
		
		int i=0;
		for(DecisionVariable var: initVars) {
			for (Constraint cons: initVarConstraints.get(var)) {
				duals[i] += -solverConstraints.get(cons).dualValue()*(!cons.hasRandomCoefficient(var)?cons.getLhs(var):cons.getRandomLHS(var).getValue(state) );
			}
			i++;
		}
		return duals;
	}

	public void setUb(DecisionVariable var, double ub) {
		solverVars.get(var).setUb(ub);
	}


	public void setLb(DecisionVariable var, double lb) {
		solverVars.get(var).setLb(lb);
	}
	
	public void setRHS(Constraint cons, double rhs) {
		MPConstraint solverCons = solverConstraints.get(cons);
		rhs = zeroIfTiny(rhs);
		
		// Maps the constraint sense to row bounds; any other type character leaves the row
		// unchanged.
		switch(cons.getType()) {
		case 'E':
			solverCons.setBounds(rhs, rhs);
			break;
		case 'G':
			solverCons.setBounds(rhs, Double.POSITIVE_INFINITY);
			break;
		case 'L':
			solverCons.setBounds(Double.NEGATIVE_INFINITY, rhs);
			break;	
		}
		
	}
	
	public void incRHS(Constraint cons, double inc) {
		MPConstraint solverCons = solverConstraints.get(cons);

		// Only the finite side is used: lb for 'G', ub for 'L' and both for 'E'. Example: an 'L'
		// row with ub 10 and inc -4 ends at ub 6.
		double ub = zeroIfTiny(solverCons.ub()+inc);
		double lb = zeroIfTiny(solverCons.lb()+inc);
		
		
		switch(cons.getType()) {
		case 'E':
			solverCons.setLb(lb);
			solverCons.setUb(ub);
			break;
		case 'G':
			solverCons.setLb(lb);
			break;
		case 'L':
			solverCons.setUb(ub);
			break;
		}
	}
	

	


	public void setLHS(Constraint cons, DecisionVariable var, double lhs) {
		solverConstraints.get(cons).setCoefficient(
				solverVars.get(var),  
				zeroIfTiny(lhs)
				);
	}



	public void setObj(DecisionVariable var, double obj) {
		objective.setCoefficient(
				solverVars.get(var), 
				zeroIfTiny(obj)
				);  
	}



	public void setInitialResource(double[] initialResource) {
		// Only a different array reference triggers the rebuild; an array changed in place and
		// passed again is skipped.
		double[] prevInitialResource = this.initialResource;
		this.initialResource = initialResource;
		int resourceCounter;

		///////////////////////////////////////////
		// If initialResource didnt change 
		//   -> dont do anything
		///////////////////////////////////////////
		
		if (prevInitialResource==initialResource)
			return;

		
		// 1. Reset all init constraints to their right-hand side
		for(DecisionVariable var: initVars) {
			// Every right-hand side is reset in this first pass, so a constraint shared by two
			// init variables gets both subtractions in the second pass. Interleaving the passes
			// would let one reset wipe out another variable's term.
			for (Constraint cons: initVarConstraints.get(var)) {
				if(cons.hasRandomConstant()) {
					setRHS(cons, cons.getRandomConstant().getValue(state));
				}
				else {
					setRHS(cons, cons.getRhs());
				}
			}
		}

		// Example: for 2x + y <= 10 with incoming x = 3, the row becomes y <= 10 - 6 = 4.
		resourceCounter=0;

		
		// 2. Move the initial resource terms to the right-hand side
		for(DecisionVariable var: initVars) {
			for (Constraint cons: initVarConstraints.get(var)) {	
				if(!cons.hasRandomCoefficient(var)) {
					incRHS(cons,-initialResource[resourceCounter]*(cons.getLhs(var)));
				}
				else {
					incRHS(cons,-initialResource[resourceCounter]*(cons.getRandomLHS(var).getValue(state)));
				}
			}
			resourceCounter++;
		}

	}


	@Override
	public double[] getFinalResource() {
		// Values follow resourceVars order, which matches the candidate gradient index.
		double[] resource = new double[resourceCount];
		for(int i=0 ; i<resourceVars.size() ; i++) {
			resource[i] = solverVars.get(resourceVars.get(i)).solutionValue();
		}
		return resource;
	}
	
	
	
	// relaxes all value function cuts and drops the value variable from the objective
	public void removeValueFunction() {
		for(MPConstraint cut:valueCuts) {
			// Relaxed rows no longer constrain valueVar, and a zero coefficient keeps the now-free
			// valueVar from making the objective unbounded.
			cut.setBounds(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
		}
		objective.setCoefficient(valueVar, 0.0);
		objective.setOffset(0.0);
	}



	@Override
	public void setValueFunction(Collection<Candidate> candidates) {
		cutMap.clear();
		if(candidates.size()==0) {
			removeValueFunction();
			return;
		}
		
		
		// cutCounter is post-incremented, so it indexes the pool and finally holds the number of
		// candidates.
		int cutCounter = 0;
		for (Candidate cand : candidates) {
			MPConstraint cut;
			if(cutCounter++ < valueCuts.size()) {
				cut = valueCuts.get(cutCounter-1);
			}
			else {
				cut = solver.makeConstraint(
						Double.NEGATIVE_INFINITY, 
						Double.POSITIVE_INFINITY);
				valueCuts.add(cut);	
			}

			// The cut is valueVar - g·r <= v0 when maximizing and >= v0 when minimizing. Example:
			// with v0 10 and gradient [2], maximizing with r = 3 gives valueVar <= 16.
			if(maximize) cut.setUb(zeroIfTiny(cand.valueAtOrigin()));
			else cut.setLb(zeroIfTiny(cand.valueAtOrigin()));
			
			cut.setCoefficient(valueVar, zeroIfTiny(1.0));
			
			double[] gradient = cand.gradient;
			for(int index=0;index<this.resourceCount;index++) {			
				cut.setCoefficient(
						solverVars.get(resourceVars.get(index)),
						zeroIfTiny(-gradient[index])
						);
			}
			
			cutMap.put(cut, cand);
		}
		// Rows left over from a call with more candidates are relaxed, so they do not constrain
		// valueVar.
		if(cutCounter < valueCuts.size()) {
			for(int i=cutCounter; i<valueCuts.size();i++) {
				MPConstraint cut = valueCuts.get(i);
				cut.setBounds(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
				

			}
		}
		
		objective.setCoefficient(valueVar, this.discountFactor);
		
	}



	public void setState(State state) {
		this.state = state;
		// setRHS overwrites any incoming-resource terms, so init constraints get them subtracted
		// again, with random coefficients taken at the new state.
		for(Constraint cons : randomConstraintSet) {
			if(cons.hasRandomConstant()) {
				this.setRHS(cons, cons.getRandomConstant().getValue(state));
				
				// init constraints also get the initial resource terms
				int resourceCounter = 0;
				if(initConstraints.contains(cons)) {
					for(DecisionVariable var : initVars) {
						if(initVarConstraints.get(var).contains(cons)) {
							incRHS(
									cons, 
									-(
											!cons.hasRandomCoefficient(var)?
											initialResource[resourceCounter]*(cons.getLhs(var)):
											initialResource[resourceCounter]*(cons.getRandomLHS(var).getValue(state))
											)
								);
						}
						// Advances for every init variable, so the index stays aligned with
						// initialResource.
						resourceCounter++;
					}	
				}	
			}
			if (cons.hasRandomCoefficients()) {
				for(DecisionVariable var: cons.getRandomCoefficients().keySet()) {
					this.setLHS(cons,var,cons.getRandomLHS(var).getValue(state));	
				}
			}
		}
		
		for(DecisionVariable var  : randomObjVars) {
			this.setObj(var, var.getRandomObj().getValue(state));
		}
		
	}

	@Override
	public void setState(double[] initialResource, State state) {
		// Set before setInitialResource so random constants and coefficients have a state to be
		// evaluated against on the first call.
		if(this.state == null) {
			this.state = state;
		}
		this.setInitialResource(initialResource);
		this.setState(state);
		
	}
	
	@Override
	public void setState(Map<String,Double> initialResource, State state) {
		if(this.state == null) {
			this.state = state;
		}
		
		double[] initialResDouble = null;
		if(!initVars.isEmpty()) {
			// Each init variable's name must be a key, or unboxing null throws. With no init
			// variables, null is passed and the loops in setInitialResource do nothing.
			initialResDouble = new double[initialResource.size()];
			int counter = 0;
			for(DecisionVariable var : initVars) {
				initialResDouble[counter++] = initialResource.get(var.getName());
			}
		}
		

		this.setInitialResource(initialResDouble);
		this.setState(state);
	}
	
	@Override
	public SubProblem clone() {

		// The clone gets a fresh solver and a name made unique by the counter. Auxiliary
		// collections are shared by reference, so changes through either instance show in both.
		SubProblemClp cloned = new SubProblemClp(stage,name+"_thread"+(threadCount++), this.maximize, this.type); 
		cloned.resourceCount = this.resourceCount;
		// Cuts are not copied: setValueFunction, and then setState, must be called on the clone
		// before it is solved.
		cloned.valueCuts = new LinkedList<>();
		cloned.randomObjVars = this.randomObjVars;
		cloned.randomConstraintSet = this.randomConstraintSet;
		cloned.initVars = this.initVars;
		cloned.initConstraints = this.initConstraints;
		cloned.linkMap = this.linkMap;
		cloned.resourceVars = this.resourceVars;
		cloned.initVarConstraints = this.initVarConstraints;
		cloned.solutionVars = this.solutionVars;
		cloned.solutionConstraints = this.solutionConstraints;
		cloned.maximize = this.maximize;
		cloned.discountFactor = this.discountFactor;
		
		
		
		// Re-adding rebuilds rows at the raw model right-hand sides, without incoming-resource
		// terms or random values.
		for (DecisionVariable var: solverVars.keySet()) {
			cloned.addVariable(var);
		}	
        
        for (Constraint cons: solverConstraints.keySet()) {
        	cloned.addConstraint(cons);
        }


		return cloned;
	}

	@Override
	public void addLink(DecisionVariable var) {
		if(!linkMap.containsKey(var)) {
			// Creates a free local copy of the incoming variable, ties them in one constraint and
			// records the incoming variable as an init variable, so its value moves to the
			// right-hand side.
			DecisionVariable link= new DecisionVariable(stage,var.getName());
			link.lb(Double.NEGATIVE_INFINITY);
			link.ub(Double.POSITIVE_INFINITY);
			Constraint linkCons = new Constraint(link.eq().add(var));
			this.addVariable(link);
			this.addConstraint(linkCons);
			this.addResVar(link);
			this.addInitVar(linkCons, var);
			linkMap.put(var, link);
		}
	}

	@Override
	public void addInitVar(Constraint cons, DecisionVariable var) {
		// A variable is listed once, but its constraint list grows on every call.
		if(!initVars.contains(var)) {
			initVars.add(var);
		}
		if(!initVarConstraints.containsKey(var)) {
			initVarConstraints.put(var, new LinkedList<Constraint>());
		}
		initVarConstraints.get(var).add(cons);
		initConstraints.add(cons);
	}

	@Override
	public void addResVar(DecisionVariable var) {
		// Duplicates are ignored, so resourceCount always equals resourceVars.size().
		if(!resourceVars.contains(var)) {
			resourceVars.add(var);
			solutionVars.add(var);
			resourceCount++;
		}
		
	}



	@Override
	public void addConstraint(Constraint cons) {
		
		// Each model constraint may appear only once; a repeat throws.
		if (solverConstraints.containsKey(cons)) {
			throw new IllegalStateException("Constraint already in subproblem.");
		}
		MPConstraint solverCons = null;
		switch(cons.getType()) {
		case 'E':
			solverCons = solver.makeConstraint(0.0, 0.0); 
			break;
		case 'G':
			solverCons = solver.makeConstraint(0.0, Double.POSITIVE_INFINITY); 
			break;
		case 'L':
			solverCons = solver.makeConstraint(Double.NEGATIVE_INFINITY, 0.0); 
			break;	
		}
		solverConstraints.put(cons,solverCons);
		
	    // Terms whose variable belongs to another stage are left out of the matrix; they enter
	    // only as incoming-resource terms on the right-hand side.
	    for (DecisionVariable var: cons.getLHS().keySet()) {
	    	if(cons.getStage() == var.getStage()) {
		        this.setLHS( cons, var, cons.getLhs(var) );
	    	}
	    }
	    
	    this.setRHS(cons, cons.getRhs());
	    if(cons.hasRandomCoefficients() || cons.hasRandomConstant()) {
	    	this.randomConstraintSet.add(cons);
	    }
	    
	    if(cons.hasSolution()) this.solutionConstraints.add(cons);
	    	
		
	}



	@Override
	public void addVariable(DecisionVariable var) {
		if (solverVars.containsKey(var)) {
			throw new IllegalStateException("Variable already in subproblem.");
		}
		// Infinite bounds are outside the tolerance band and pass through zeroIfTiny unchanged.
		MPVariable solverVar = solver.makeNumVar(
				zeroIfTiny(var.getLb()), 
				zeroIfTiny(var.getUb()), 
				var.getName()
				);
		

        solverVars.put(var, solverVar);

	      
	    this.setObj(var, var.getObj());
	    if(var.hasRandomObj()) {
	    	this.randomObjVars.add(var);
	    }		
		if(var.hasSolution()) {
			this.solutionVars.add(var);
		}
		
	    solverVars.put(var, solverVar );
	}



	@Override
	public void setObjectiveState(State state) {
		// Unlike setState, this changes only objective coefficients and leaves this.state as it
		// was.
		for(DecisionVariable var: this.randomObjVars) {
			this.setObj(var, var.getRandomObj().getValue(state));
		}
	}


	@Override
	public Solution getSolution() {
		

		Solution res = new Solution();

		// Reports the reward without the discounted future term.
		res.reward = this.getImmediateReward();
		
		for(DecisionVariable var: this.solutionVars) {
			res.putDecision(var.getName(), this.solverVars.get(var).solutionValue());
		}
		
		for(DecisionVariable var: this.linkMap.values()) {
			res.putDecision(var.getName(), this.solverVars.get(var).solutionValue());
		}
		
		for(Constraint cons: this.solutionConstraints) {
			res.putDualSolution(cons.getName(), this.solverConstraints.get(cons).dualValue());
		}
		
		res.state = state;
		
        double gradient[] = null;

		// gradient of the first active cut with a nonzero dual
		for(MPConstraint cut:this.valueCuts) {
			if(cutMap.containsKey(cut) && Math.abs(cut.dualValue()) > 0) {
				gradient = cutMap.get(cut).gradient;
				break;
			}
		}
		
		if(gradient == null) {
			gradient = new double[resourceCount];
		}
		
		for(int i=0;i<resourceCount;i++) {
			// With no resource variables, shadowPrices is left as Solution set it.
			if (res.shadowPrices == null) res.shadowPrices = new HashMap<>();
			res.shadowPrices.put(
					this.resourceVars.get(i).getName(), 
					gradient[i]);
		}
		
		return res;
	}
	
	public double getError(State newState, State oldState) {
		double error = 0.0;
		if(newState != oldState) {
			for(DecisionVariable var: this.randomObjVars) {
				RandomVariable rVar = var.getRandomObj();
				// Re-prices the fixed solution from one state to another. Example: x = 2 with
				// coefficient 5 in oldState and 3 in newState adds 4. States are compared by
				// reference.
				error += this.solverVars.get(var).solutionValue()*(rVar.getValue(oldState)-rVar.getValue(newState));
			}
		}
		return error;
	}
	
	@Override
	public Solution getSolution(State newState, State oldState) {
		Solution sol = this.getSolution();
		
		double error = 0.0;
		if(newState != oldState) {
			error = this.getError(newState, oldState);
		}
		
		sol.reward = sol.getReward()+ error;
		
		return sol;
	}
	
	public double getImmediateReward(State newState) {
		double error = 0.0;
		if(this.state != newState) {
			for(DecisionVariable var: this.randomObjVars) {
				RandomVariable rVar = var.getRandomObj();
				// Opposite sign to getError. Example: x = 2 with coefficient 3 in the current
				// state and 5 in newState adds 4.
				error += this.solverVars.get(var).solutionValue()*(rVar.getValue(newState)-rVar.getValue(this.state));
			}
		}
		
		return this.getImmediateReward()+error;
	}
	
	
	
	private static double zeroIfTiny(double value) {
		// Open band. Example: with precision 1e-6, 5e-7 becomes 0 while 1e-6 stays.
		if (value>-precision && value<precision) {
			return 0.0;
		}
		return value;
	}

	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();

		str.append("obj: ");
	    for (DecisionVariable var: solverVars.keySet()) {
	    	if(var.hasRandomObj()) {
	    		String coef = var.getRandomObj().toString()+"[="+var.getRandomObj().getValue(state)+"] ";
	    		
	    		str.append(Expression.termToString(coef,var.getName())+"_"+var.getStage()+" ");
	    	}
	    	else {
	    		str.append(Expression.termToString(var.getObj(),var.getName())+"_"+var.getStage()+" ");
	    	}
	    }

	    str.append("\n");
	    str.append("Subject To\n");
	    for (Constraint cons: solverConstraints.keySet()) {
	    	Map<DecisionVariable, Double> injParams = new HashMap<>();
	    	
	    	// Shows incoming values in initVars order, next to the variables whose terms moved to
	    	// the right-hand side.
	    	if(this.initConstraints.contains(cons)) {
	    		int counter = 0;
	    		for(DecisionVariable var: this.initVars) {
	    			if(this.initVarConstraints.get(var).contains(cons)) {
	    				injParams.put(var, this.initialResource[counter]);
	    			}
	    			counter++;
	    		}
	    	}
	    	str.append(constraintToString(cons, state, injParams) + "\n");
	    }
	    
	    
	    //bounds
	    str.append("Bounds\n");
	    for (DecisionVariable var: solverVars.keySet()) {
	      // The default [0, +inf) range is not printed.
	      if (var.getLb()==0 && var.getUb()==Double.POSITIVE_INFINITY) continue;
	      String lb = var.getLb()==Double.NEGATIVE_INFINITY? "- infinity": var.getLb()+"";
	      String ub = var.getUb()==Double.POSITIVE_INFINITY? "+ infinity": var.getUb()+"";
	      str.append(lb+" <= "+var.getName()+"_"+var.getStage()+" <= "+ub+"\n");
	    }
	    

	    return
	    		(this.maximize?"\nMaximize\n":"\nMinimize\n")
	    		+str.toString()+
	    		"End";
	  }
	
	private static String constraintToString(Constraint cons, State state, Map<DecisionVariable, Double> injParams) {
		StringBuilder str = new StringBuilder();
		StringBuilder cstStr = new StringBuilder();
		Map<DecisionVariable, Double> lhs = cons.getCoefficients();
		for (DecisionVariable var: lhs.keySet()) {
			String varName =var.getName()+"_"+var.getStage();
			// Incoming-resource terms appear on the constant side with negated coefficients and
			// their current values.
			if(injParams.containsKey(var)) {
				cstStr.append(Expression.termToString(-(lhs.get(var)),varName+"[="+injParams.get(var)+"]") ).append(" ");
			}
			else {
				str.append(Expression.termToString(lhs.get(var),varName) ).append(" ");
			}
		}

		if(cons.hasRandomCoefficients()) {
			Map<DecisionVariable, RandomVariable> rlhs = cons.getRandomCoefficients();
			for (DecisionVariable var: rlhs.keySet()) {
				String varName =var.getName()+"_"+var.getStage();
				String coef = rlhs.get(var).toString()+"[="+rlhs.get(var).getValue(state)+"] ";
				if(injParams.containsKey(var)) {
					cstStr.append(Expression.termToString(new RandomVariable().add(-1.0, coef).toString(),varName)+"[="+injParams.get(var)+"]" ).append(" ");
				}
				else {
					str.append(Expression.termToString(coef.toString(),varName) ).append(" ");
				}
			}
		}

		
		// Trims a leading plus and its space, and joins a leading minus to the first term.
		if(str.charAt(0) == '+') {
			str.delete(0, 2);
		}
		if(str.charAt(0) == '-' && str.charAt(1)==' ') {
			str.deleteCharAt(1);
		}

		
		switch(cons.getType()) {
		case 'E':
			str.append("= "); 
			break;
		case 'G':
			str.append(">= "); 
			break;
		case 'L':
			str.append("<= "); 
			break;
		}

		
		if(cstStr.length() == 0) {
			if(cons.hasRandomConstant()) {
				cstStr.append(cons.getRandomConstant().toString()+"[="+cons.getRandomConstant().getValue(state)+"]");
			}
			else {
				cstStr.append(cons.getConstant()+"");
			}

		}
		else {
			if(cons.hasRandomConstant()) {
				cstStr.append(" + "+cons.getRandomConstant().toString()+"[="+cons.getRandomConstant().getValue(state)+"]");
			}
			else {
				// A zero constant is left out when other constant terms exist.
				if(cons.getConstant()!=0.0) {
					cstStr.append((cons.getConstant()>=0?"+ ":"")+cons.getConstant() +"");
				}
			}
			
		}
		
		if(cstStr.charAt(0) == '+') {
			cstStr.delete(0, 2);
		}
		if(cstStr.charAt(0) == '-' && cstStr.length() > 1 && cstStr.charAt(1)==' ') {
			cstStr.deleteCharAt(1);
		}
		
		str.append(cstStr);
		
		return str.toString();
	}


}
