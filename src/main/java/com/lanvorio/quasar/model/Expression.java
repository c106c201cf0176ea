package com.lanvorio.quasar.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A linear expression over decision variables with (possibly random) coefficients
 * and a (possibly random) constant.
 */
public class Expression {
	int stage;
	Map<DecisionVariable, Double> coefficients;
	Map<DecisionVariable, RandomVariable> randomCoefficients;
	/* only one of them can be set */
	double constant;
	RandomVariable randomConstant;
	
	private void trackMaxIndex(DecisionVariable v) {
		if(v.stage > stage)
			stage = v.stage;
	}
	
	private Expression self = this;
	
	/*********************************
	 * 
	 * PUBLIC METHODS
	 * 
	 *********************************/
	
	/**
	 * Sets the coefficient of the given variable.
	 * 
	 * @param f coefficient to the variable.
	 * @param v the variable whose coefficient is set.
	 * @throws NullPointerException when v is null
	 */
	public void set(double f, DecisionVariable v) {
		if(v == null)
			throw new NullPointerException("Instance of SDVariable is undefined.");
		
		if(self.coefficients == null)
			self.coefficients = new HashMap<DecisionVariable, Double>();
		self.coefficients.put(v, f);
		trackMaxIndex(v);
	}

	/**
	 * Sets the constant of this expression.
	 * @param f new constant value.
	 */
	public void set(double f) {
		self.constant = f;
	}

	/**
	 * Sets the random coefficient of the given variable to a copy of rv.
	 * @throws NullPointerException when v is null
	 */
	public void set(RandomVariable rv, DecisionVariable v){
		if(v == null)
			throw new NullPointerException("Instance of SDVariable is undefined.");
		if (self.randomCoefficients == null)
			self.randomCoefficients =  new HashMap<DecisionVariable, RandomVariable>();
		self.randomCoefficients.put(v, rv.clone());
		trackMaxIndex(v);
	}
	
	/**
	 * Sets the random constant of this expression
	 * to a copy of the given random variable
	 * @param rv new value for this expressions constant
	 */
	public void set(RandomVariable rv){
		self.randomConstant = rv.clone();
	}
	
	/**
	 * Adds 1.0 to the coefficients of all given variables.
	 * @param v the variables
	 * @throws NullPointerException if one of the variables is {@code null}.
	 */
	public Expression add(DecisionVariable... v){
		for(DecisionVariable vc: v)
			add(1.0, vc);
			return this;
	}
	
	/**
	 * Adds 1.0 to the coefficient of the given variable.
	 * 
	 * @param v the variable.
	 */
	public Expression add(DecisionVariable v){
			add(1.0, v);
			return this;
	}
	
	/**
	 * Subtracts 1.0 from the coefficients of all given variables.
	 * @param v the variables
	 * @throws NullPointerException if one of the variables is {@code null}.
	 */
	public Expression minus(DecisionVariable... v){
		for(DecisionVariable vc: v)
			add(-1.0, vc);
			return this;
	}
	
	/**
	 * Adds c to the coefficient of the given variable.
	 * 
	 * @param c the coefficient.
	 * @param v the variable.
	 * @return this expression
	 */
	public Expression add(double c, DecisionVariable v) {
		if(v == null)
			throw new NullPointerException("Instance of DecisionVariable is undefined.");
		
		if(self.randomCoefficients!=null && self.randomCoefficients.containsKey(v)) {
			self.randomCoefficients.get(v).add(c);
			return this;
		}
		
		if(self.coefficients == null)
			self.coefficients = new HashMap<DecisionVariable, Double>();
		
		if(self.coefficients.containsKey(v))
			self.coefficients.put(v, self.coefficients.get(v) + c);
		else
			self.coefficients.put(v, c);
		trackMaxIndex(v);
		
		return this;
	}
	
	public Expression __mul__(float f) { return mul(f);}
	public Expression __rmul__(float f) { return mul(f);}
	public Expression __mul__(RandomVariable rv) { return mul(rv);}
	public Expression __rmul__(RandomVariable rv) { return mul(rv);}
	public Expression __add__(DecisionVariable v) { return add(1.0, v); }
	public Expression __sub__(DecisionVariable v) { return add(-1.0, v); }
	public Expression __add__(float c) { return add(c);}
	public Expression __radd__(float c) { return add(c);}
	public Expression __sub__(float c) { return add(-c);}
	public Expression __rsub__(float c) { return mul(-1).add(c);}
	public Expression __add__(String v) { return add(v); }
	public Expression __sub__(String v) { return add(new RandomVariable(v).mul(-1.0f) ); }
	public Expression __add__(RandomVariable rv){ return add(rv);}
	public Expression __sub__(RandomVariable rv){ return add(rv.clone().mul(-1)); }
	public Expression __add__(Expression e){ return add(1.0, e);}
	public Expression __sub__(Expression e){ return add(-1.0, e);}
	public Expression __neg__(){ return mul(-1.0); }
	
	/**
	 * Adds the named random variable to the random coefficient of the given variable.
	 * 
	 * @param name name of the random variable to be used as the coefficient.
	 * @param v the variable.
	 * @return this expression
	 */
	public Expression add(String name, DecisionVariable v){
		if(v == null)
			throw new NullPointerException("Instance of DecisionVariable is undefined.");

		if (self.randomCoefficients == null)
			self.randomCoefficients = new HashMap<DecisionVariable, RandomVariable>();
		
		if(self.randomCoefficients.containsKey(v)) {
			self.randomCoefficients.get(v).add(1.0,name);
		} else {
			self.randomCoefficients.put(v, new RandomVariable(name));
		}
		if(self.coefficients != null && self.coefficients.containsKey(v))
			self.randomCoefficients.get(v).add(self.coefficients.remove(v));
		trackMaxIndex(v);
		
		return this;
	}	
	
	/**
	 * Adds a {@link RandomVariable RandomVariable} to the random coefficient of
	 * the given variable.
	 * 
	 * @param rc random variable to be used as the coefficient.
	 * @param v the variable.
	 * @return this expression
	 */
	public Expression add(RandomVariable rc, DecisionVariable v){
		if(v == null)
			throw new NullPointerException("Instance of DecisionVariable is undefined.");

		if (self.randomCoefficients == null)
			self.randomCoefficients = new HashMap<DecisionVariable, RandomVariable>();
		
		if(self.randomCoefficients.containsKey(v))
			self.randomCoefficients.get(v).add(1.0,rc);
		else
			self.randomCoefficients.put(v, rc.clone());
		if(self.coefficients != null && self.coefficients.containsKey(v))
			self.randomCoefficients.get(v).add(self.coefficients.remove(v));
		
		trackMaxIndex(v);
		
		return this;
	}	
	
	/**
	 * Adds a constant to the expression
	 * 
	 * @param c
	 * @return this expression
	 */
	public Expression add(double c){
		if(self.randomConstant == null)
			self.constant += c;
		else
			self.randomConstant.add(c);
		
		return this;
	}
	
	/**
	 * Adds the named random variable to the constant of the expression
	 * 
	 * @param name name of the random variable to be added as constant
	 * @return this expression
	 */	
	public Expression add(String name){
		
		if(self.randomConstant == null)
			self.randomConstant = new RandomVariable(name).add(self.constant);
		else
			self.randomConstant.add(1.0,name);
		
		self.constant = 0;
		
		return this;
	}
	
	/**
	 * Adds a random constant to the expression
	 * 
	 * @param rv RandomVariable to be added as constant
	 * @return this expression
	 */
	public Expression add(RandomVariable rv){
		if(self.randomConstant == null)
			self.randomConstant = rv.clone().add(self.constant);
		else
			self.randomConstant.add(1.0,rv);
		
		
		self.constant = 0;
		
		return this;
	}
	
	/**
	 * Constant of the expression.
	 * @return the constant.
	 */
	public double getConstant() {
		return self.constant;
	}

	/**
	 * Coefficients of the variables.
	 * @return the coefficients. If no coefficients 
	 * have been set, returns {@code null}.
	 */
	public Map<DecisionVariable, Double> getCoefficients() {
		return self.coefficients;
	}
	
	/**
	 * Test whether a coefficient is set.
	 * @return {@code true} if a coefficient is set. 
	 * {@code false} otherwise.
	 */
	public boolean hasCoefficients(){
		if(self.coefficients != null)
			return true;
		return false;
	}
	
	/**
	 * Tests whether a random coefficient is set.
	 * @return {@code true} if a random coefficient is set. 
	 * {@code false} otherwise.
	 */
	public boolean hasRandomCoefficients(){
		if(self.randomCoefficients != null)
			return true;
		return false;
	}
	
	public boolean hasRandomConstant(){
		if(self.randomConstant != null)
			return true;
		return false;
	}
	
	/**
	 * Get the random constant of this expression
	 * @return random constant
	 */
	public RandomVariable getRandomConstant() {
		return self.randomConstant;
	}
	
	/**
	 * Get the random coefficients of the variables
	 * @return random coefficients as a map DecisionVariable -> RandomVariable
	 */
	public Map<DecisionVariable, RandomVariable> getRandomCoefficients() {
		return self.randomCoefficients;
	}
	
	/**
	 * Multiplies the whole expression by a scalar
	 * @param a
	 * @return this expression
	 */
	public Expression mul(double a){
		
		self.constant *= a;
		
		if(self.coefficients != null)
			for(DecisionVariable v: self.coefficients.keySet())
				self.coefficients.put(v, self.coefficients.get(v)*a);
		
		if(self.randomConstant != null)
			self.randomConstant.mul(a);
		
		if(self.randomCoefficients != null)
			for(RandomVariable rv:self.randomCoefficients.values())
				rv.mul(a);
		
		return this;
	}
	
	/**
	 * Same as {@link #add(Expression)}: the given expression is added to this one.
	 * @param a the other expression to add
	 * @return this expression
	 */
	public Expression mul(Expression a){ 
		return this.add(a);
	}
	
	/**
	 * Same as {@link #add(DecisionVariable)}.
	 * @param v
	 * @return this expression
	 */
	public Expression mul(DecisionVariable v){
		return this.add(v);
	}
	
	/**
	 * Multiply the whole expression with a RandomVariable
	 * the expression must not contain RandomVariables yet
	 * @param rv the RandomVariables to multiply with
	 * @return this manipulated expression with randomCoefficients as well as randomConstant set
	 */
	public Expression mul(RandomVariable rv){
		if( self.randomConstant!=null || self.randomCoefficients!=null)
			throw new IllegalStateException("Cannot multiply an Expression with a RandomVariable if the Expression alrwady containts elements of type Randomvariable.");
		
		if( self.constant != 0 )
			self.randomConstant = rv.clone().mul(self.constant);
		self.constant = 0;
		
		self.randomCoefficients = new HashMap<DecisionVariable, RandomVariable>();
		if(self.coefficients != null) {
			for(DecisionVariable v:self.coefficients.keySet())
				self.randomCoefficients.put(v, rv.clone().mul(self.coefficients.get(v)));
			self.coefficients.clear();
		}
		
		return this;
	}

	/**
	 * Adds c times an expression to this expression.
	 * <br>this = this + c*e
	 * @param e
	 * @return Expression == this
	 */
	public Expression add(double c, Expression e){
		
		self.add(c*e.getConstant());
		
		if(e.hasCoefficients()) {
			Map<DecisionVariable,Double> coeffs = e.getCoefficients();
			for(DecisionVariable v:coeffs.keySet())
				self.add(c*coeffs.get(v), v);
		}
		
		if(e.hasRandomConstant())
			self.add(e.getRandomConstant().clone().mul(c));
		
		if(e.hasRandomCoefficients()) {
			Map<DecisionVariable,RandomVariable> coeffs = e.getRandomCoefficients();
			for(DecisionVariable v:coeffs.keySet())
				self.add(coeffs.get(v).clone().mul(c), v);
		}
		
		return this;
	}
	
	public Expression add(Expression e){
		return this.add(1.0, e);
	}
	
	/**
	 * Creates a Relation of type '<=' with this expression on the left hand side.
	 * <br> a1*x1 + .. + an*xn  &le; b
	 * <br>Returns the rhs of the {@link Relation Relation}, to which the right hand side constant b
	 * can be set with {@link Relation#set(double) set(double d)} or {@link Relation#set(RandomVariable) set(RandomVariable rv)}
	 */
	public Relation leq(){
		Relation r = Relation.create('L' , this);
		return r.rhs();
	}
	
	/**
	 * Creates a Relation of type '=' with this expression on the left hand side.
	 * <br> a1*x1 + .. + an*xn  = b
	 * <br>Returns the rhs of the {@link Relation Relation}, to which the right hand side constant b
	 * can be set with {@link Relation#set(double) set(double d)} or {@link Relation#set(RandomVariable) set(RandomVariable rv)}
	 * <br> For example: constraint.eq().add(30).add(-20) will result in the following <br>
	 * constraint: a1*x1 + .. + an*xn = 10 
	 */
	public Relation eq(){
		Relation r = Relation.create('E' , this);
		return r.rhs();
	}
	
	/**
	 * Creates a Relation of type '>=' with this expression on the left hand side
	 * and the given expression on the right hand side.
	 */
	public Relation __ge__(Expression exp) {
		Relation rel_ge = Relation.create('G' , this);
		return rel_ge.rhs().add(exp);
	}
	
	public Relation __le__(Expression exp) {
		Relation rel_le = Relation.create('L' , this);
		return rel_le.rhs().add(exp);
	}
	
	public Relation __eq__(Expression exp) {
		Relation rel_eq = Relation.create('E' , this);
		return rel_eq.rhs().add(exp);
	}
	
	public Relation __ge__(DecisionVariable var) {
		Relation rel_ge = Relation.create('G' , this);
		return rel_ge.rhs().add(var);
	}
	
	public Relation __le__(DecisionVariable var) {
		Relation rel_le = Relation.create('L' , this);
		return rel_le.rhs().add(var);
	}
	
	public Relation __eq__(DecisionVariable var) {
		Relation rel_eq = Relation.create('E' , this);
		return rel_eq.rhs().add(var);
	}
	
	public Relation __ge__(double c) {
		Relation rel_ge = Relation.create('G' , this);
		return rel_ge.rhs().add(c);
	}
	
	public Relation __le__(double c) {
		Relation rel_le = Relation.create('L' , this);
		return rel_le.rhs().add(c);
	}
	
	public Relation __eq__(double c) {
		Relation rel_eq = Relation.create('E' , this);
		return rel_eq.rhs().add(c);
	}
	
	public Relation __ge__(RandomVariable rand_c) {
		Relation rel_ge = Relation.create('G' , this);
		return rel_ge.rhs().add(rand_c);
	}
	
	public Relation __le__(RandomVariable rand_c) {
		Relation rel_le = Relation.create('L' , this);
		return rel_le.rhs().add(rand_c);
	}
	
	public Relation __eq__(RandomVariable rand_c) {
		Relation rel_eq = Relation.create('E' , this);
		return rel_eq.rhs().add(rand_c);
	}
	
	public Relation __ge__(String s) {
		Relation rel_ge = Relation.create('G' , this);
		return rel_ge.rhs().add(s);
	}
	
	public Relation __le__(String s) {
		Relation rel_le = Relation.create('L' , this);
		return rel_le.rhs().add(s);
	}
	
	public Relation __eq__(String s) {
		Relation rel_eq = Relation.create('E' , this);
		return rel_eq.rhs().add(s);
	}
	
	/**
	 * Creates a Relation of type '>=' with this expression on the left hand side.
	 * <br> a1*x1 + .. + an*xn  &ge; b
	 * <br>Returns the rhs of the {@link Relation Relation}, to which the right hand side constant b
	 * can be set with {@link Relation#set(double) set(double d)} or {@link Relation#set(RandomVariable) set(RandomVariable rv)}
	 */public Relation geq(){
		Relation r = Relation.create('G' , this);
		return r.rhs();
	}
	
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
			
		sb.append(randomConstant == null?
				(constant==0?
						""
						:constant+" ")
				:randomConstant.toString() + " ");
		
		if(coefficients!=null) {
			for(DecisionVariable v:coefficients.keySet())
				sb.append(termToString(coefficients.get(v), v.lpName())).append(" ");
		}
		
		if(randomCoefficients!=null) {
			for(DecisionVariable v:randomCoefficients.keySet())
				sb.append(termToString(randomCoefficients.get(v).toString(), v.lpName())).append(" ");
		}
		
		if(sb.length()==0)
			return "";
		
		if (sb.charAt(0)=='+') 
			sb.delete(0, 2);
		if (sb.charAt(0)=='-' && sb.charAt(1)==' ') 
			sb.deleteCharAt(1);
		sb.deleteCharAt(sb.length()-1);

		return sb.toString();
	}
	
	/**
	 * Prints this expression to the console.
	 * @return this expression
	 */
	public Expression print(){
		System.out.println(toString());
		return this;
	}
	
	/*********************************
	 * 
	 * STATIC METHODS
	 * 
	 *********************************/
	
	/**
	 * Turns a random coefficient as a string e.g. rand(10 t_1 t_2) and a decision variable name
	 * into a linear term of the form "+ rand(10 t_1 t_2) name"
	 * @param c
	 * @param name
	 * @return the term
	 */
	public static String termToString(String c, String name){
		return new StringBuilder("+ ").append(c).append(" ").append(name).toString();
	}
	
	public static String termToString(double c, String name){
		if(c==0)
			return "";
		if(c==1)
			return new StringBuilder("+ ").append(name).toString();
		if(c==-1)
			return new StringBuilder("- ").append(name).toString();
		if(c>0)
			return new StringBuilder("+ ").append(c).append(" ").append(name).toString();
		else return new StringBuilder("- ").append(-c).append(" ").append(name).toString();
	}
	
	
	
	
}
