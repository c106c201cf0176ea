/*
 * Represents one linear constraint of the model on top of the optimizer's LPConstraint. Its data
 * lives in an Expression taken from a Relation, alongside two Relation views, lhs and rhs. Queries
 * for coefficients, the constant and random terms all go to that expression. The type is read and
 * written through the lhs relation instead of the superclass field. The two toString methods print
 * the constraint as LP text: one evaluates random terms in a given State, the other prints them by
 * their own text.
 */
package com.lanvorio.quasar.model;

import com.lanvorio.quasar.optimizer.LPConstraint;
import com.lanvorio.quasar.optimizer.LPVariable;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.tools.io.Log;

import java.util.Map;

public class Constraint extends LPConstraint{
	
	static { Log.getLogger(); }	
	
	/**
	 * After the char constructor this is the same object as lhsRelation.expression; after set it
	 * is rel.expression.
	 */
	private Expression expression;
	private Relation lhsRelation;
	private Relation rhsRelation;
	
	/**
	 * False by default; only storeSolution, which also names the constraint, turns it on.
	 */
	private boolean solutionStored = false;	
	
	public Constraint(char type) {
		// Calls the superclass setter directly, because the overridden setType reads lhsRelation,
		// which is still null at this point.
		super.setType(type);
		lhsRelation = Relation.create(type, new Expression());
		expression = lhsRelation.expression;
		rhsRelation = lhsRelation.rhs();
	}

	public Constraint(Relation rel) {
		// As in the other constructor, lhsRelation is null until set runs, so the overridden
		// setType cannot be used yet.
		super.setType(rel.getType());
		set(rel);
	}

	public Relation lhs() {
		return lhsRelation;
	}
	
	public Relation rhs() {
		return rhsRelation;
	}
	
	public void set(Relation rel) {
		expression = rel.expression;
		lhsRelation = rel.lhs();
		rhsRelation = rel.rhs();
	}
	
	public double getConstant() {
		return expression.getConstant();
	}
	
	public Map<DecisionVariable, Double> getCoefficients() {
		return expression.getCoefficients();
	}	
	
	public boolean hasCoefficients() {
		return expression.hasCoefficients();
	}
	
	public boolean hasRandomCoefficients() {
		return expression.hasRandomCoefficients();
	}
	
	public boolean hasRandomCoefficient(DecisionVariable var) {
		// Checks the flag before the map, returning false when the expression reports no random
		// coefficients.
		if (!hasRandomCoefficients()) return false;
		if (getRandomCoefficients().containsKey(var)) 
			return true;
		return false;
	}
	
	public boolean hasRandomConstant() {
		return expression.hasRandomConstant();
	}
	
	public RandomVariable getRandomConstant() {
		return expression.getRandomConstant();
	}
	
	public Map<DecisionVariable, RandomVariable> getRandomCoefficients() {
		return expression.getRandomCoefficients();
	}
	
	public RandomVariable getRandomLHS(DecisionVariable vn) {
		return expression.getRandomCoefficients().get(vn);
	}
	
	public Constraint storeSolution(String name) {
		setName(name);
		this.solutionStored = true;
		return this;
	}
	
	public Constraint dontStoreSolution() {
		this.solutionStored = false;
		return this;
	}
	
	public boolean hasSolution() {
		return solutionStored;
	}

	@Override
	public void setType(char type) {
		// The type is kept on lhsRelation, so getType and the printed relation symbol follow this
		// call rather than the superclass field.
		lhsRelation.setType(type);
	}

	@Override
	public char getType() {
		return lhsRelation.getType();
	}

	@Override
	public void setRhs(double rhs) {
		expression.set(rhs);
	}

	@Override
	public double getRhs() {
		return expression.getConstant();
	}

	@Override
	public void setLhs(LPVariable var, double val) {
		lhsRelation.set(val, (DecisionVariable)var);
	}
	
	@Override
	public double getLhs(LPVariable var) {
		// The map value is unboxed to double, so var must have a deterministic coefficient here.
		return expression.getCoefficients().get((DecisionVariable)var);
	}

	@Override
	public Map<DecisionVariable, Double> getLHS() {
		return expression.getCoefficients();
	}
	
	public int getStage() {
		// DecisionProblem.toString(List) uses this stage to pick the State in which the
		// constraint's random values are evaluated.
		return expression.stage;
	}
	
	public String toString(State state) {
		StringBuilder str = new StringBuilder();

		if (expression.coefficients != null) {
			for (DecisionVariable vn: expression.coefficients.keySet()) {
				str.append(Expression.termToString(expression.coefficients.get(vn), vn.lpName()) + " ");
			}
		}
		
		if (expression.randomCoefficients != null) {
			for (DecisionVariable vn: expression.randomCoefficients.keySet()) {
				// Random coefficients are evaluated in the given state, so the line shows numbers
				// instead of random-variable text.
				str.append(Expression.termToString(expression.randomCoefficients.get(vn).getValue(state), vn.lpName()) + " ");
			}
		}
		
		// Types other than 'E', 'L' and 'G' print no relation symbol.
		switch (this.getType()) {
		case 'E':
			str.append("= ");
			break;
		case 'L':
			str.append("<= ");
			break;
		case 'G':
			str.append(">= ");
			break;
		default:
			break;
		}
		str.append(expression.randomConstant == null ? expression.constant : expression.randomConstant.getValue(state));
		
		// Trims the sign of the first term: text starting with '+' loses its first two characters,
		// and text starting with '-' and a space loses the space, so "- x" becomes "-x".
		if (str.charAt(0) == '+')
			str.delete(0, 2);
			
		if (str.charAt(0) == '-' && str.charAt(1) == ' ') 
				str.deleteCharAt(1);
		
		return str.toString();
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();

		if (expression.coefficients != null) {
			for (DecisionVariable vn: expression.coefficients.keySet()) {
				str.append(Expression.termToString(expression.coefficients.get(vn), vn.lpName()) + " ");
			}
		}
		
		if (expression.randomCoefficients != null) {
			for (DecisionVariable vn: expression.randomCoefficients.keySet()) {
				// Unlike toString(State), random coefficients and the random constant are printed
				// with their own toString.
				str.append(Expression.termToString(expression.randomCoefficients.get(vn).toString(), vn.lpName()) + " ");
			}
		}
		
		switch (this.getType()) {
		case 'E':
			str.append("= ");
			break;
		case 'L':
			str.append("<= ");
			break;
		case 'G':
			str.append(">= ");
			break;
		default:
			break;
		}
		str.append(expression.randomConstant == null ? expression.constant : expression.randomConstant.toString());
		
		if (str.charAt(0) == '+')
			str.delete(0, 2);
			
		if (str.charAt(0) == '-' && str.charAt(1) == ' ') 
				str.deleteCharAt(1);
		
		return str.toString();
	}
	
	public Constraint print(){
		System.out.println(this.toString());
		return this;
	}
}
