package com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.stochastic.process.State;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the solution of a dynamic stochastic program at the current stage.
 *
 */
public class Solution {
	/**
	 * state, reward and shadowPrices are set directly within the package. Decisions and duals are
	 * set only through the put methods.
	 */
	State state;
	double reward;
	private Map<String, Double> decisions;
	Map<String, Double> shadowPrices;
	private Map<String, Double> dualSolutions;
	
	/**
	 * Every map stays null until first filled, and the has* checks report exactly that.
	 */
	Solution() {
	}
	
	/**
	 * Returns the one-stage reward (uncumulated for discounting).
	 * @return reward (not multiplied with the discount factor)
	 */
	public double getReward() {
		return reward;
	}
	
	/**
	 * Returns a boolean telling if dual solutions are available.
	 * 
	 * @return true if dual solutions are available, false otherwise
	 */
	public boolean hasDualSolutions() {
		if (dualSolutions != null)
			return true;
		return false;
	}
	
	/**
	 * Returns a boolean telling if decisions are available.
	 * 
	 * @return true if decisions are available, false otherwise
	 */
	public boolean hasDecisions() {
		if (decisions != null)
			return true;
		return false;
	}
	
	/**
	 * Returns a boolean telling if shadow prices are available.
	 * 
	 * @return true if shadow prices are available, false otherwise
	 */
	public boolean hasShadowPrices() {
		if(shadowPrices != null)
			return true;
		return false;
	}
	
	/**
	 * Creates a decision to be part of the solution.
	 * 
	 * @param name the name of the decision
	 * @param value the decision value
	 */
	final void putDecision(String name, double value) {
		// The map is created on first use. Putting the same name again overwrites the earlier
		// value.
		if (this.decisions == null)
			this.decisions = new HashMap<String, Double>();
		this.decisions.put(name, value);
	}
	
	/**
	 * Returns all decision variable values.
	 * 
	 * @return a map of all decision variables
	 */
	public Map<String, Double> getDecisions() {
		// Returns the stored map itself or null. Policy passes this map on as the next stage's
		// previous decisions.
		return decisions;
	}

	/**
	 * Returns the decision value of a given variable.
	 * 
	 * @param variableName the variable name
	 * @return variable value
	 */
	public double getDecision(String variableName) {
		// A missing name throws rather than returning NaN, so collectSeries checks containsKey
		// before calling.
		if(decisions == null || !decisions.containsKey(variableName))
			throw new IllegalArgumentException("Variable " + variableName + " not found.");
		// Values are never null here because putDecision takes a primitive double.
		return decisions.get(variableName);
	}

	/**
	 * Returns all shadow prices (post-decision values).
	 * 
	 * @return a map of all post-decision values
	 */
	public Map<String, Double> getShadowPrices() {
		return shadowPrices;
	}

	/**
	 * Returns the shadow price of a given decision.
	 * 
	 * @param variableName the variable name
	 * @return post-decision value
	 */
	public double getShadowPrice(String variableName) {
		if(shadowPrices == null || !shadowPrices.containsKey(variableName))
			throw new IllegalArgumentException("No post-decision value for variable " + variableName + " has been found.");
		return shadowPrices.get(variableName);
	}

	/**
	 * Creates a dual variable to be part of the solution.
	 * 
	 * @param name the name of the dual variable
	 * @param value the value of the dual variable
	 */
	final void putDualSolution(String name, double value) {
		if(dualSolutions == null)
			dualSolutions = new HashMap<String, Double>();
		dualSolutions.put(name, value);
	}
	
	/**
	 * Returns all dual variable values.
	 * 
	 * @return a map of all dual variables
	 */
	public Map<String, Double> getDualSolutions() {
		return dualSolutions;
	}
	
	/**
	 * Returns the dual variable values of a constraint.
	 * 
	 * @param constraintName the constraint name
	 * @return dual variable value
	 */
	public double getDualSolution(String constraintName) {
		// A missing constraint throws IllegalArgumentException, as the decision lookup does.
		if(dualSolutions == null || !dualSolutions.containsKey(constraintName))
			throw new IllegalArgumentException("Constraint " + constraintName + " not found.");
		return dualSolutions.get(constraintName);
	}
	
	/**
	 * Returns the state of the process at the current stage. 
	 * 
	 * @return State of the process at the current stage.
	 */
	public State getState() {
		return state;
	}
	
	/**
	 * Returns the value of a state variable by name.
	 * 
	 * @param variableName name of the variable
	 * @return state variable value
	 */
	public double getStateVariable(String variableName) {
		// Presence is checked against the state's variable map, but the value is read through
		// getValue.
		if(state == null || !state.getStateVariables().containsKey(variableName))
			throw new IllegalArgumentException("State variable " + variableName + " not found.");
		return state.getValue(variableName);
	}
}
