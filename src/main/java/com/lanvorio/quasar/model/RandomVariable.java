package com.lanvorio.quasar.model;

import com.lanvorio.quasar.stochastic.process.State;

import java.util.HashMap;
import java.util.Map;

public class RandomVariable{
	
	Map<String,Double> coefficients = new HashMap<String,Double>();
	
	double constant;
	
	public RandomVariable(){ }
	
	public RandomVariable(String name){
		coefficients.put(name, 1.0);
	}
	
	public double getValue(State state){
		double value = constant;
		for(String s:coefficients.keySet())
			value += state.getValue(s) * coefficients.get(s);
		return value;
	}
	
	public RandomVariable mul(double c){
		constant *= c;
		for(String s:coefficients.keySet()) {
			coefficients.put(s, coefficients.get(s)*c);
		}
		return this;
	}
	
	/**
	 * Returns a exprssion containing this RandomVariable as a coefficient in front of the given DecisionVariable
	 */ 
	public Expression __mul__(DecisionVariable dv){
		return new Expression().add(this, dv);
	}
	
	/**
	 * Returns a exprssion containing this RandomVariable as a coefficient in front of the given DecisionVariable
	 */ 
	public Expression __rmul__(DecisionVariable dv){
		return new Expression().add(this, dv);
	}
	
	/**
	 * Returns a copy of this RandomVariable multiplied by c
	 */ 
	public RandomVariable __mul__(float c){ return this.clone().mul(c); }
	
	/**
	 * Returns a copy of this RandomVariable multiplied by c
	 */ 
	public RandomVariable __rmul__(float c){ return this.clone().mul(c); }
	
	/**
	 * Returns a copy of this RandomVariable with c added to its constant.
	 */ 
	public RandomVariable __radd__(float c){ return this.clone().add(c); }
	
	/**
	 * Returns a copy of this RandomVariable with c added to its constant.
	 */
	public RandomVariable __add__(float c){ return this.clone().add(c); }
	
	/**
	 * Returns a copy of this RandomVariable with the RandomVariable rv added to it.
	 */
	public RandomVariable __radd__(RandomVariable rv){ return this.clone().add(1,rv); }
	
	public RandomVariable __add__(RandomVariable rv){ return this.clone().add(1,rv); }
	
	/**
	 * Returns an expression containing the sum of this RandomVariable
	 * and the given DecisionVariable
	 */
	public Expression __add__(DecisionVariable dv) { return new Expression().add(dv).add(this); }
	
	/**
	 * Returns an expression containing the sum of this RandomVariable
	 * and the given DecisionVariable
	 */
	public Expression __radd__(DecisionVariable dv) { return new Expression().add(dv).add(this); }
	
	public RandomVariable __radd__(String name) { return this.clone().add(1,name);}
	public RandomVariable __add__(String name) { return this.clone().add(1,name);}
	
	
	public RandomVariable __neg__() { return this.clone().mul(-1); }
	
	/**this + c: Return this RandomVariable with the value c added to its constant*/
	public RandomVariable add(double c){ constant += c; return this; }
	
	/**Return this RandomVariable with the value c added to the coefficient of the named variable*/
	public RandomVariable add(double c, String name){ 
		if(!coefficients.containsKey(name))
			coefficients.put(name, c);
		else
			coefficients.put(name, coefficients.get(name)+c);
		
		return this; 
	}
	
	/**this += c*rv: Return this RandomVariable with the value c*rv added to it*/
	public RandomVariable add(double c, RandomVariable rv){
		if(ExpectedValue.class.isInstance(rv)) throw new IllegalStateException("RandomVariable.add(c,ExpectedValue) not implemented. "
				+ "Use ExpectedValue.add(c,RandomVariable) instead!");
		
		constant += c*rv.constant;
		for(String s:rv.coefficients.keySet())
			this.add(c*rv.coefficients.get(s), s);
		
		return this; 
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		
		sb.append(constant == 0?
				""
				:constant + " ");
		
		for(String s:coefficients.keySet()) {
			if(coefficients.get(s) == 0)
				continue;
			sb.append(Expression.termToString(coefficients.get(s),s)).append(" ");
		}
		
		if(sb.length()==0)
			return "";
		
		if (sb.charAt(0)=='+') 
			sb.delete(0, 2);
		if (sb.charAt(0)=='-' && sb.charAt(1)==' ') 
			sb.deleteCharAt(1);
		sb.deleteCharAt(sb.length()-1);
		
		sb.insert(0, "rand(");
		sb.append(")");
		
		return sb.toString();
	}
	
	@Override
	public RandomVariable clone(){
		RandomVariable rv = new RandomVariable();
		for(String s: coefficients.keySet())
			rv.coefficients.put(s, coefficients.get(s));
		rv.constant=this.constant;
		return rv;
	}
	
	public static void main(String... args) {
	}
	
}
