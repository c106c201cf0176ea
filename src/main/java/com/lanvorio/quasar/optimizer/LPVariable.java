/*
 * Holds one LP column: name, bounds, objective coefficient and integer flag, starting as a
 * continuous variable on [0, +infinity) with zero objective.
 */
package com.lanvorio.quasar.optimizer;

public class LPVariable {

	private double lb;
	private double ub=Double.POSITIVE_INFINITY;
	private double obj;
	private String name;
	private boolean integer;
	
	/**
	 * Creates a continuous variable with default bounds [0, +infinity).
	 * 
	 * @param name
	 */
	public LPVariable(String name) {
		this.name = name;
	}
	
	/**
	 * Stores both bounds as given, without comparing them.
	 */
	public void setBounds(double lb, double ub) {
		this.lb = lb;
		this.ub = ub;
	}
	
	public double getLb() {
		return this.lb;
	}
	
	public void setLb(double lb) {
		this.lb = lb;
	}
	
	public double getUb() {
		return this.ub;
	}
	
	public void setUb(double ub) {
		this.ub = ub;
	}
	
	public void setObj(double value) {
		this.obj = value;
	}
	
	public double getObj() {
		return this.obj;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setInteger(boolean bool) {
		this.integer = bool;
	}
	
	public boolean isInteger() {
		return this.integer;
	}
}
