package com.lanvorio.quasar.optimizer;

/**
 * Operations a linear-program backend offers: add variables and constraints, change coefficients,
 * bounds and right-hand sides, solve, then read objective, primal and dual values.
 */
public interface LPSolver {

	void addVariable(LPVariable variable);
	
	void addConstraint(LPConstraint constraint);
	
	void addVariable(LPVariable variable, double lb, double ub);
	
	void addConstraint(LPConstraint constraint, char sense);
	
	void setSense(boolean maximization);
	
	double getObjectiveValue();
	
	String export();
	
	/**
	 * A failed solve surfaces as the checked NoOptimalSolutionException.
	 */
	void solve() throws NoOptimalSolutionException;
	
	void setLHS(LPConstraint constraint, LPVariable var, double coeff);
	
	void setRHS(LPConstraint constraint, double value);
	
	void setFree(LPConstraint constraint);
	
	void addToRHS(LPConstraint constraint, double delta);
	
	void setBounds(LPVariable var, double lb, double ub);
	
	void setObjectiveCoefficient(LPVariable var, double obj);
	
	double getDualValue(LPConstraint constraint);
	
	String getName();
	
	double getSolutionValue(LPVariable var);

	LPSolver instanceOf(String name);
	
}
