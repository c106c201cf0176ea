/*
 * Models a linear random variable that also holds expected-value terms, each keyed by a time
 * index. getValue adds the base constant and named coefficients to each time term, and each time
 * term is evaluated in the state returned by state.getExpectedState(t). mul and add update the
 * time terms and the base part together, and clone copies every term.
 */
package com.lanvorio.quasar.model;

import com.lanvorio.quasar.stochastic.process.State;

import java.util.HashMap;
import java.util.Map;

public class ExpectedValue extends RandomVariable{
	
	/**
	 * Each time index has one combined term; adding another ExpectedValue merges terms that share
	 * an index.
	 */
	private Map<Integer,RandomVariable> expectationsByTime = new HashMap<Integer, RandomVariable>();
	
	ExpectedValue(){
		super();
	}
	
	public ExpectedValue(RandomVariable avg, int t){
		super();
		// Cloned so that later mul or add calls on this object leave the caller's avg unchanged.
		expectationsByTime.put(t, avg.clone());
	}
	
	public ExpectedValue(String varName, int t){
		super();
		expectationsByTime.put(t, new RandomVariable(varName));
	}
	
	@Override
	public double getValue(State state) {
		double value = super.getValue(state);
		// Example: constant 2 plus avg(x, t=3), where the expected state for 3 gives x=5, yields
		// 7.
		for(Integer t:expectationsByTime.keySet())
			value += expectationsByTime.get(t).getValue(state.getExpectedState(t));
		return value;
	}
	
	@Override
	public RandomVariable mul(double c) {
		super.mul(c);
		for(Integer t:expectationsByTime.keySet()) {
			expectationsByTime.get(t).mul(c);
		}
		return this;
	}
	
	@Override
	public RandomVariable add(double c, RandomVariable rv) {
		// Only ExpectedValue arguments bring time terms; a missing index gets a scaled clone, and
		// an existing one is scaled in place.
		if(ExpectedValue.class.isInstance(rv)) {
			Map<Integer,RandomVariable> avgs = ((ExpectedValue)rv).expectationsByTime;
			for (Integer t : avgs.keySet()) {
				RandomVariable avg = expectationsByTime.get(t);
				if( avg == null )
					expectationsByTime.put(t, avgs.get(t).clone().mul(c));
				else
					avg.add(c, avgs.get(t));
				
			}
		}
		// The base part is added directly because super.add throws for ExpectedValue arguments.
		super.constant += c*rv.constant;
		for (String var :  rv.coefficients.keySet()) {
			this.add(c*rv.coefficients.get(var), var);
		}
		return this;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		for(Integer t:expectationsByTime.keySet()) {
			sb.append(Expression.termToString(1, String.format("avg(%s,t=%d)", expectationsByTime.get(t),t))).append(" ");
		}
		
		sb.deleteCharAt(sb.length()-1);
		String rvPart;
		if ((rvPart = super.toString()) != "") sb.append(" + ").append(super.toString());
		if (sb.charAt(0)=='+') 
			sb.delete(0, 2);
		if (sb.charAt(0)=='-' && sb.charAt(1)==' ') 
			sb.deleteCharAt(1);
		if (rvPart=="") return sb.toString();
		else return new StringBuilder("(").append(sb.toString()).append(")").toString();
	}
	
	@Override
	public ExpectedValue clone() {
		// Starts from an empty map, which the loops below fill.
		ExpectedValue clone = new ExpectedValue();
		for(Integer t:expectationsByTime.keySet()) {
			clone.expectationsByTime.put(t, expectationsByTime.get(t).clone());
		}
		
		for(String s:coefficients.keySet())
			clone.coefficients.put(s, coefficients.get(s));
		
		clone.constant = constant;
		
		return clone;
	}
}
