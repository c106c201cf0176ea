package com.lanvorio.quasar.model;

import java.util.Map;

public class Relation {
	
	Expression expression;
	private double sign;
	private char type;//E/L/G
	private boolean lhs;
	private Relation opposite;
	
	private Relation(char c){
		type = c;
	}
	
	/**
	 * The given expression is copied with its constant negated and stored in a pair
	 * of linked Relations for the lhs and the rhs.
	 * @param type
	 * @param e
	 * @return the lhs relation
	 */
	static Relation create(char type, Expression e){
		Relation rel_lhs = new Relation(type);
		Relation rel_rhs = new Relation(type);
		/* Copy of e */
		Expression copy = new Expression();
		copy.add(-e.getConstant());
		if(e.hasCoefficients()) {
			Map<DecisionVariable,Double> coeffs = e.getCoefficients();
			for(DecisionVariable v:coeffs.keySet())
				copy.add(coeffs.get(v), v);
		}
		
		if(e.hasRandomConstant())
			copy.add(new RandomVariable().add(-1, e.getRandomConstant()));
		
		if(e.hasRandomCoefficients()) {
			Map<DecisionVariable,RandomVariable> coeffs = e.getRandomCoefficients();
			for(DecisionVariable v:coeffs.keySet())
				copy.add(new RandomVariable().add(1, coeffs.get(v)), v);
		}
		
		/* the copy is shared by both the lhs and the rhs */
		rel_lhs.expression = copy;
		rel_rhs.expression = copy;
		
		/* terms added to the rhs are negated */
		rel_lhs.sign = 1;
		rel_rhs.sign = -1;
		
		/* identify lhs/rhs */
		rel_lhs.lhs = true;
		rel_rhs.lhs = false;
		
		/* link the both expressions together */
		rel_lhs.opposite = rel_rhs;
		rel_rhs.opposite = rel_lhs;
		
		return rel_lhs;
	}
	
	/**
	 * Test if the relation is located on the lhs of the epxression,
	 * i.e. not on the rhs.
	 * @return {@code true} for the lhs
	 */
	public boolean isLhs(){
		return lhs;
	}
	
	/**
	 * Test if the relation is located on the rhs of the epxression,
	 * i.e. not on the lhs.
	 * @return {@code true} for the rhs
	 */
	public boolean isRhs(){
		return !lhs;
	}
	
	/**
	 * Get the relation object that represents the left hand side of the expression.
	 * @return the left-hand-side relation.
	 */
	public Relation lhs(){
		if(isLhs()) return this;
		else return opposite;
	}
	
	/**
	 * Get the relation object that represents the right hand side of the expression.
	 * @return the right-hand-side relation.
	 */
	public Relation rhs(){
		if(isRhs()) return this;
		else return opposite;
	}
	
	/**
	 * Sets the relation type to be = ('E') or <= ('L') or >= ('G').
	 * This also sets the type of the opposite relation.
	 * @param type
	 */
	public void setType(char type){
		this.type = type;
		opposite.type = type;
	}
	
	/**
	 * Getter for the type of the relation.
	 * @return type of the relation. i.e. E/L/G.
	 */
	public char getType(){
		return type;
	}
	
	/**
	 * Sets the coefficient of a variable on this side of the relation.
	 * @param c
	 * @param v
	 */
	public void set(double c, DecisionVariable v){
		this.expression.set(sign*c, v);
	}
	
	/**
	 * Set the random coefficient of a variable on this side of a relation
	 * to the given RandomVariable;
	 * @param rv
	 * @param v
	 */
	public void set(RandomVariable rv, DecisionVariable v){
		this.expression.set(rv.clone().mul(sign) ,v);
	}
	
	/**
	 * Set the constant on the rhs of a relation to the value 
	 * of the given double.
	 * @param c
	 */
	public void set(double c){
		this.expression.set(-sign*c);
	}
	
	/**
	 * Set the RandomConstant on the rhs of a relation
	 * to the given RandomVariable;
	 * @param rv
	 */
	public void set(RandomVariable rv){
		this.expression.set(rv.clone().mul(-sign));
	}
	
	/**
	 * Adds each of the input variables with factor 1 to the relation.
	 * @param v variables that will be added with factor 1 to the relation
	 * @return this relation
	 */
	public Relation add(DecisionVariable... v) {
		for(DecisionVariable vc: v)
			add(1.0, vc);
		return this;
	}
	
	/**
	 * Adds a coefficient to a variable.
	 * @param c
	 * @param v
	 * @return this relation
	 */
	public Relation add(double c, DecisionVariable v){
		expression.add(sign*c, v);
		return this;
	}
	
	/**
	 * Adds a named random variable as a coefficient to the lhs/rhs 
	 * of a (in)equality.
	 * @param s name of the random variable to be used as the coefficient.
	 * @param v the variable.
	 * @return this relation
	 */
	public Relation add(String s, DecisionVariable v){
		expression.add(new RandomVariable().add(sign,s), v);
		return this;
	}
	
	/**
	 * Adds a RandomVariable as a coefficient to the lhs/rhs 
	 * of a (in)equality.
	 * @param rv random variable to be used as the coefficient.
	 * @param v the variable.
	 * @return this relation
	 */
	public Relation add(RandomVariable rv, DecisionVariable v){
		expression.add(rv.clone().mul(sign), v);
		return this;
	}
	
	/**
	 * Add a constant to the rhs of the inequality.
	 * @param c
	 * @return this relation
	 */
	public Relation add(double c){
		expression.add(-sign*c);
		return this;
	}
	
	/**
	 * Add a named random variable to the rhs of the (in)equality.
	 * @param s
	 * @return this relation
	 */
	public Relation add(String s){
		expression.add(new RandomVariable().add(-sign,s));
		return this;
	}
	
	/**
	 * Add a RandomVariable to the rhs of the (in)equality.
	 * @param rv
	 * @return this relation
	 */
	public Relation add(RandomVariable rv){
		expression.add(rv.clone().mul(-sign));
		return this;
	}
	
	/**
	 * Add c times an Expression to this side of the (in)equality.
	 * @param c
	 * @return this relation
	 */
	public Relation add(double c, Expression e){
		
		this.add(c*e.getConstant());
		
		if(e.hasCoefficients()) {
			Map<DecisionVariable,Double> coeffs = e.getCoefficients();
			for(DecisionVariable v:coeffs.keySet())
				this.add(c*coeffs.get(v), v);
		}
		
		if(e.hasRandomConstant())
			this.add(e.getRandomConstant().clone().mul(c));
		
		if(e.hasRandomCoefficients()) {
			Map<DecisionVariable,RandomVariable> coeffs = e.getRandomCoefficients();
			for(DecisionVariable v:coeffs.keySet())
				this.add(coeffs.get(v).clone().mul(c), v);
		}
		
		return this;
	}
	
	/**
	 * Add an Expression to this side of the (in)equality.
	 * @param e
	 * @return this relation
	 */
	public Relation add(Expression e){
		add(1,e);
		return this;
	}  
	
	/**
	 * Adds a DecisionVariable to this side of the (in)equality.
	 * @param v
	 * @return this relation
	 */
	public Relation __add__(DecisionVariable v){
		return add(1.0,v);
	}
	
	/**
	 * Subtracts a DecisionVariable from this side of the (in)equality.
	 * @param v
	 * @return this relation
	 */
	public Relation __sub__(DecisionVariable v){
		return add(-1.0,v);
	}
	
	/**
	 * Adds a number to the rhs of the (in)equality.
	 * @param c 
	 * @return this relation
	 */
	public Relation __add__(double c){
		return this.add(c);
	}
	
	/**
	 * Subtracts a number (double) from the rhs of the (in)equality.
	 * @param c
	 * @return this relation
	 */
	public Relation __sub__(double c){
		return this.add(-c);
	}
	
	/**
	 * Adds a named random variable to the rhs of the (in)equality.
	 * @param s
	 * @return this relation
	 */
	public Relation __add__(String s){
		return this.add(s);
	}
	
	/**
	 * Subtracts a named random variable from the rhs of the (in)equality.
	 * @param s
	 * @return this relation
	 */
	public Relation __sub__(String s){
		return this.add(new RandomVariable().add(-1,s));
	}
	
	/**
	 * Adds a RandomVariable to the rhs of the (in)equality.
	 * @param rv
	 * @return this relation
	 */
	public Relation __add__(RandomVariable rv){
		return this.add(rv);
	}
	
	/**
	 * Subtracts a RandomVariable from the rhs of the (in)equality.
	 * @param rv
	 * @return this relation
	 */
	public Relation __sub__(RandomVariable rv){
		return this.add(rv.clone().mul(-1));
	}
	
	/**
	 * Adds an Expression to this side of the (in)equality.
	 * @param e
	 * @return this relation
	 */
	public Relation __add__(Expression e){
		return this.add(1.0, e);
	}
	
	/**
	 * Subtracts an Expression from this side of the (in)equality.
	 * @param e
	 * @return this relation
	 */
	public Relation __sub__(Expression e){
		return this.add(-1.0,e);
	}
	
	@Override
	public String toString(){
		String expression_ = "";
		if(this.expression.coefficients != null) {
			for(DecisionVariable v:this.expression.coefficients.keySet())
				expression_ += Expression.termToString(this.expression.coefficients.get(v), v.lpName());
		}
		
		if(this.expression.randomCoefficients != null) {
			for(DecisionVariable v:this.expression.randomCoefficients.keySet())
				expression_ += Expression.termToString(this.expression.randomCoefficients.get(v).toString(), v.lpName());
		}
		
		if(expression_.startsWith("+"))
			expression_ = expression_.substring(1);
		
		String rhs = this.expression.randomConstant == null ? 
				this.expression.constant+""
				: this.expression.randomConstant.toString();
		
		String relation = "";
		
		switch(getType()){
		case 'E':
			relation += expression_ + " = " + rhs;
			break;
		case 'G':
			relation += expression_ + " >= " + rhs;
			break;
		case 'L':
			relation += expression_ + " <= " + rhs;
			break;
		}
		return relation;
	}

	
	
	
}
