/*
 * Extends the optimizer's LPVariable with a stage number, an optional random objective coefficient
 * and a flag for whether its solution is kept. Fluent setters adjust bounds, integrality and the
 * objective coefficient, and return this for chaining. The double-underscore methods act as
 * arithmetic and comparison operators. They build new Expression objects, or Relation objects
 * whose left side is this variable with coefficient 1 and whose right side is filled from the
 * argument.
 */
package com.lanvorio.quasar.model;

import com.lanvorio.quasar.optimizer.LPVariable;

public class DecisionVariable extends LPVariable{
	
	/**
	 * Package-private so DecisionProblem can index its per-stage maps with it directly.
	 */
	int stage;	
	
	/**
	 * When non-null, DecisionProblem prints this instead of the deterministic objective
	 * coefficient.
	 */
	private RandomVariable randomObj;
	
	/**
	 * Defaults to true; DecisionProblem turns it off for variables with generated names.
	 */
	private boolean solutionStored = true;

	public DecisionVariable(int stage,String name){
		super(name);
		this.stage = stage;
	}
	
	/**
	 * Binary means integer with bounds 0 and 1.
	 */
	public DecisionVariable makeBinary(){
		super.setBounds(0, 1);
		super.setInteger(true);
		return this;
	}

	public DecisionVariable makeInteger(){
		super.setInteger(true);
		return this;
	}

	public DecisionVariable obj(double coeff){
		setObj(coeff);
		return this;
	}
	
	public DecisionVariable makeFree(){
		super.setBounds(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
		return this;
	}
	
	public DecisionVariable obj(String name){
		this.randomObj = new RandomVariable(name);
		return this;
	}
	
	public DecisionVariable obj(RandomVariable poly){
		this.randomObj = poly;
		return this;
	}

	/**
	 * Appends the stage so equal names at different stages stay distinct in LP text; for example,
	 * name y at stage 2 gives y_2.
	 */
	final String lpName(){
		return this.getName() + "_" + String.valueOf(stage);
	}
	
	public DecisionVariable ub(double ub){
		super.setUb(ub);
		return this;
	}
	
	public DecisionVariable lb(double lb){
		super.setLb(lb);
		return this;
	}

	public Expression mul(double coeff){
		return new Expression().add(coeff, this);
	}
	
	/**
	 * The float is widened to double before scaling.
	 */
	public Expression __mul__(float coeff){
		return mul(coeff);
	}
	
	public Expression __rmul__(float coeff){
		return mul(coeff);
	}

	public Expression __mul__(RandomVariable coeff){
		return mul(coeff);
	}

	public Expression __neg__(){
		return mul(-1.0);
	}
	
	public Expression __rmul__(RandomVariable coeff){
		return mul(coeff);
	}
	
	public Expression __div__(float coeff){
		return mul(1.0/coeff);
	}
	
	/**
	 * c / x is not linear in x, so only division of the variable by a number is accepted.
	 */
	public Expression __rdiv__(float coeff){
		throw new IllegalArgumentException("Cannot divide by a variable in a linear expression.");
	}
	
	public Expression __add__(float coeff){
		return new Expression().add(this).add(coeff);
	}
	
	public Expression __sub__(float coeff){
		return new Expression().add(this).add(-coeff);
	}

	public Expression __radd__(float coeff){
		return new Expression().add(this).add(coeff);
	}
	
	public Expression __rsub__(float coeff){
		// c - x is built as -1 times x plus c.
		return new Expression().add(this.mul(-1.0)).add(coeff);
	}

	public Expression __add__(RandomVariable poly){
		return new Expression().add(this).add(poly);
	}
	
	public Expression __sub__(RandomVariable poly){
		// The subtracted random variable is negated through poly.clone() rather than through poly
		// itself.
		return new Expression().add(this).add(poly.clone().mul(-1.0));
	}

	public Expression __radd__(RandomVariable poly){
		return new Expression().add(this).add(poly);
	}
	
	public Expression __rsub__(RandomVariable poly){
		return new Expression().add(this.mul(-1.0)).add(poly);
	}

	public Expression __add__(DecisionVariable var){
		return new Expression().add(this).add(1.0,var);
	}
	
	public Expression __sub__(DecisionVariable var){
		return new Expression().add(this).add(-1.0,var);
	}
	
	public Expression __add__(Expression exp){
		return new Expression().add(this).add(1.0,exp);
	}
	
	public Expression __sub__(Expression exp){
		return new Expression().add(this).add(-1.0,exp);
	}
	
	public Expression add(double coeff, DecisionVariable var){
		return new Expression().add(this).add(coeff,var);
	}
	
	public Expression mul(String name){
		return new Expression().add(name,this);
	}
	
	public Expression mul(RandomVariable poly){
		return new Expression().add(poly,this);
	}
	
	public boolean hasRandomObj(){
		if (this.randomObj != null) return true;
		return false;
	}
	
	@Override
	public void setObj(double coeff){
		// Clearing the random coefficient lets a deterministic setting replace an earlier random
		// one, and hasRandomObj then returns false.
		this.randomObj = null;
		super.setObj(coeff);
	}
	
	public RandomVariable getRandomObj(){
		return this.randomObj;
	}
	
	public DecisionVariable storeSolution(){
		this.solutionStored = true;
		return this;
	}
	
	public DecisionVariable dontStoreSolution(){
		this.solutionStored = false;
		return this;
	}
	
	public boolean hasSolution(){
		return solutionStored;
	}
	
	public int getStage(){
		return stage;
	}
	
	/**
	 * Returns a relation of x <= rhs.
	 */
	public Relation leq(){
		// Returns the right-hand view so the caller can add the bound to it; the variable enters
		// with coefficient 1.
		return Relation.create('L',this.mul(1.0)).rhs();
	}
	
	/**
	 * Returns a relation of x == rhs.
	 */
	public Relation eq(){
		return Relation.create('E',this.mul(1.0)).rhs();
	}
	
	/**
	 * Returns a relation of x >= rhs.
	 */
	public Relation geq(){
		return Relation.create('G',this.mul(1.0)).rhs();
	}

	public Relation __ge__(Expression rhsExp){
		// Same pattern as geq, with the argument added to the right-hand side immediately.
		return Relation.create('G',this.mul(1.0)).rhs().add(rhsExp);
	}
	
	public Relation __le__(Expression rhsExp){
		return Relation.create('L',this.mul(1.0)).rhs().add(rhsExp);
	}

	public Relation __eq__(Expression rhsExp){
		return Relation.create('E',this.mul(1.0)).rhs().add(rhsExp);
	}
	
	public Relation __ge__(DecisionVariable rhs){
		return Relation.create('G',this.mul(1.0)).rhs().add(rhs);
	}
	
	public Relation __le__(DecisionVariable rhs){
		return Relation.create('L',this.mul(1.0)).rhs().add(rhs);
	}

	public Relation __eq__(DecisionVariable rhs){
		return Relation.create('E',this.mul(1.0)).rhs().add(rhs);
	}
	
	public Relation __ge__(double rhs){
		return Relation.create('G',this.mul(1.0)).rhs().add(rhs);
	}
	
	public Relation __le__(double rhs){
		return Relation.create('L',this.mul(1.0)).rhs().add(rhs);
	}

	public Relation __eq__(double rhs){
		return Relation.create('E',this.mul(1.0)).rhs().add(rhs);
	}
	
	public Relation __ge__(RandomVariable rhsPoly){
		return Relation.create('G',this.mul(1.0)).rhs().add(rhsPoly);
	}
	
	public Relation __le__(RandomVariable rhsPoly){
		return Relation.create('L',this.mul(1.0)).rhs().add(rhsPoly);
	}

	public Relation __eq__(RandomVariable rhsPoly){
		return Relation.create('E',this.mul(1.0)).rhs().add(rhsPoly);
	}
	
	public Relation __ge__(String rhsName){
		return Relation.create('G',this.mul(1.0)).rhs().add(rhsName);
	}
	
	public Relation __le__(String rhsName){
		return Relation.create('L',this.mul(1.0)).rhs().add(rhsName);
	}

	public Relation __eq__(String rhsName){
		return Relation.create('E',this.mul(1.0)).rhs().add(rhsName);
	}
	
	@Override
	public String toString(){
		// Separates name and stage with a space, unlike the underscore in lpName.
		return this.getName() + " " + stage;
	}
	
}
