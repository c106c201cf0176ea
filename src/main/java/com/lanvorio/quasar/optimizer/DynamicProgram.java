/*
 * Splits a DecisionProblem into one SubProblem per stage, keyed by stage index, and wires each
 * variable used by a later-stage constraint into the stages between. After construction,
 * discountFactor pushes one factor into every stage problem, and the areIdentical methods make
 * several stage keys point at one SubProblem object; uniqueSubProblems then lists each such shared
 * object once.
 */
package com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.model.Constraint;
import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.model.DecisionVariable;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DynamicProgram {
	
	Map<Integer, SubProblem> stageProblems;
	private double discount = 1.0;
	private boolean maximize;
	LINEARSOLVER linearSolver;
	
	public static DynamicProgram createByDecomposition(DecisionProblem model, LINEARSOLVER solver, String licenseKey) {
		
		DynamicProgram dynamicProgram = new DynamicProgram();
		dynamicProgram.maximize = model.isMaximization();
		
		final int numStages = model.getNumStages();
		Map<Integer, SubProblem> stages = new HashMap<>();
		for(int k=0; k < numStages;k++) {
			// Every stage gets a SubProblemClp whatever solver value is passed; the value is
			// handed to it and also kept in linearSolver.
			stages.put(k, new SubProblemClp(k, model.getName()+"_"+k, model.isMaximization(), solver));
		}
		
		//set decision variables
		for(Map<String, DecisionVariable> stageVars : model.getVariables()) {
			if(stageVars.isEmpty()) {
				throw new IllegalStateException("DynamicProgram: Decision problem contains "
						+ "stages without decision variables.");
			}
			for(DecisionVariable var : stageVars.values()) {
				stages.get(var.getStage()).addVariable(var);				
			}
		}
		
		//set linking variables and constraint
		for(Constraint con : model.getConstraints()) {
			
			stages.get(con.getStage()).addConstraint(con);
			
			for(DecisionVariable var : con.getLHS().keySet()) {
				if(var.getStage() > con.getStage()) {
					throw new IllegalStateException("DynamicProgram: Constraint stage smaller "
							+ "than variable stage.");
				}
				// Example: a stage 1 variable in a stage 4 constraint adds a link in stages 2 and
				// 3, an initial variable for the constraint in stage 4 and a result variable in
				// stage 1.
				if(var.getStage() < con.getStage()) {
					for(int k = var.getStage()+1; k < con.getStage();k++) {
						stages.get(k).addLink(var);
					}
					stages.get(con.getStage()).addInitVar(con, var);
					stages.get(var.getStage()).addResVar(var);
				}
			}
		}
		dynamicProgram.stageProblems = stages;
		dynamicProgram.linearSolver = solver;
		
		return dynamicProgram;
	}
	
	/**
	 * Counts map keys, so pointing stages at a shared sub-problem leaves the count unchanged.
	 */
	public int getNumStages() {
		return this.stageProblems.size();
	}
	
	public DynamicProgram discountFactor(double discountFactor) {
		if (discountFactor < 0 || discountFactor > 1) {
			throw new IllegalArgumentException("The discount factor must be in [0,1].");				
		}
		this.discount = discountFactor;
		for(SubProblem s : stageProblems.values()) {
			s.setDiscountFactor(discountFactor);
		}
		return this;
	}
	
	public DynamicProgram allIdentical() {
		// The upper bound of areIdentical is exclusive: with 5 stages, stages 1, 2 and 3 map to
		// stage 1's object while stages 0 and 4 keep their own.
		this.areIdentical(1, this.getNumStages()-1);
		return this;
	}
	
	public DynamicProgram areIdentical(Integer... stages) {
		// The first listed stage supplies the object that every listed stage then shares.
		int main = stages[0];
		for(Integer r : stages) {
			stageProblems.put(r, stageProblems.get(main));
		}
		return this;
	}
	
	public DynamicProgram areIdentical(int from, int to) {
		for(int k=from; k < to;k++) {
			stageProblems.put(k, stageProblems.get(from));
		}
		return this;
	}
	
	final Collection<SubProblem> uniqueSubProblems() {
		Set<SubProblem> unique = new LinkedHashSet<>();		
		for(SubProblem subProblem : this.stageProblems.values()) {
			unique.add(subProblem);
		}
		return unique;
	}
	
	public double getDiscountFactor() {
		return this.discount;
	}
	
	public boolean isMaximization() {
		return this.maximize;
	}

	
}
