/*
 * Holds one linear constraint as a name, a type character defaulting to 'L', a right-hand side and
 * a coefficient per LPVariable, and renders it as text.
 */
package com.lanvorio.quasar.optimizer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Linear constraint of the type RHS (>=,<=,=) Sum_a LHS(a)*a
 * 
 *
 */
public class LPConstraint {

	private String name;
	private char type = 'L';
	private double rhs;
	/**
	 * Created on the first setLhs as a LinkedHashMap, so terms keep insertion order; until then
	 * getLHS returns null and getLhs and toString throw.
	 */
	private Map<LPVariable, Double> lhs;
	
	public void setType(char c) {
		this.type = c;
	}
	
	public char getType() {
		return this.type;
	}
	
	public void setRhs(double rhs) {
		this.rhs = rhs;
	}
	
	public double getRhs() {
		return this.rhs;
	}
	
	public void setLhs(LPVariable var, double coeff) {
		if(this.lhs == null) {
			this.lhs = new LinkedHashMap<>();
		}
		this.lhs.put(var, coeff);
	}

	public double getLhs(LPVariable var) {
		return this.lhs.get(var);
	}

	public Map<? extends LPVariable, Double> getLHS() {
		return this.lhs;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	@Override
	public String toString() {
		String string = rhs+"";
		for(LPVariable a : this.lhs.keySet()) {
			double coeff = lhs.get(a);
			String name = a.getName();
			
			// Example: rhs 5 with x at 1 and y at -2 yields 5.0+x -2.0 y; a zero coefficient adds
			// only a separating space.
			string += coeff == 0.0 ? "" : coeff == 1.0 ? "+"+name : coeff == -1.0 ? "-"+name : coeff > 0 ? "+"+coeff+" "+name : "-"+(-coeff)+" "+name;
			string += " ";
		}
		return string.trim();
	}
	
}
