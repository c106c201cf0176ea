/*
 * Collects a multi-stage linear program made of decision variables grouped by stage, constraints,
 * an objective expression and the optimization sense, which defaults to maximization. The
 * objective is not stored apart from the variables. Instead, checkObjective copies each objective
 * coefficient onto its variable through obj. It runs whenever the objective is set, the sense
 * changes, variables or constraints are read, or the model is printed. The toString methods render
 * LP-format text, with random terms either evaluated in one State per stage or shown symbolically.
 * The storeLP methods write that text to a file named after the problem.
 */
package com.lanvorio.quasar.model;

import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.stochastic.process.State;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class DecisionProblem {

	private static Logger logger = Logger.getLogger(DecisionProblem.class.getName());
	
	private String name = "DecisionProblem";
	/**
	 * Kept equal to variables.size(), since ensureStages grows both together.
	 */
	private int numStages;
	private List<Constraint> constraints = new ArrayList<Constraint>();
	/**
	 * The list index is the stage; each LinkedHashMap keys variables by name and keeps insertion
	 * order, which is also the order they are printed in.
	 */
	private List<Map<String, DecisionVariable>> variables = new ArrayList<Map<String, DecisionVariable>>();
	private Expression objective; 
	/**
	 * Counter for generated names x_0, x_1 and so on; it is shared by all stages and never reset.
	 */
	private int variableCount; 
	private boolean maximization;
	
	public DecisionProblem(String name){
		this.name = name;
		maximization = true;
	}
	
	public boolean isMaximization(){
		return maximization;
	}
	
	public DecisionProblem setObjective(Expression objective){
		this.objective = new Expression().add(objective);
		checkObjective();
		return this;
	}
	
	public DecisionProblem maximize(Expression objective){
		maximization = true;
		this.objective = new Expression().add(objective);
		checkObjective();
		return this;
	}
	
	public DecisionProblem minimize(Expression objective){
		maximization = false;
		this.objective = new Expression().add(objective);
		checkObjective();
		return this;
	}
	
	public DecisionProblem maximize(){
		maximization = true;
		checkObjective();
		return this;
	}
	
	public DecisionProblem minimize(){
		maximization = false;
		checkObjective();
		return this;
	}
	
	
	
	public String getName() {
		return name;
	}

	public int getNumStages(){
		return numStages;
	}
	
	public void addVariable(DecisionVariable var) {
		int stage = var.getStage();
		if (this.numStages <= stage){
			ensureStages(stage);
		}
		// Names need only be unique within a stage; the same name at two stages is allowed and
		// printed with different stage suffixes by lpName.
		if (variables.get(stage).containsKey(var.getName())) {
			throw new IllegalStateException("Duplicate variable name at stage " + var.getStage());
		}
		variables.get(stage).put(var.getName(), var);
	}
	
	public DecisionVariable addVariable(int stage, String name){
		return addVariable(stage, 0.0, Double.POSITIVE_INFINITY, name);
	}

	public DecisionVariable[] addVariables(int stage, int num){
		DecisionVariable[] vars = new DecisionVariable[num];
		for (int i = 0; i < num; i++){
			vars[i] = addVariable(stage);
		}
		return vars;
	}
	
	public DecisionVariable[] addVariables(int stage, String... names){
		DecisionVariable[] vars = new DecisionVariable[names.length];
		for (int i = 0; i < names.length; i++){
			vars[i] = addVariable(stage,names[i]);
		}
		return vars;
	}
	
	public DecisionVariable addVariable(int stage) {
		return addVariable(stage, 0.0, Double.POSITIVE_INFINITY);
	}
	
	public DecisionVariable addVariable(int stage, double lb, double ub) {
		// Generated names come from variableCount, so if a user variable at this stage is already
		// called, say, x_2, generating x_2 there throws. Variables with generated names are
		// flagged not to store solutions.
		return this.addVariable(stage, lb, ub, "x_" + variableCount++).dontStoreSolution();
	}
	
	public DecisionVariable addVariable(int stage, double lb, double ub, String name) {
		if (this.numStages <= stage){
			ensureStages(stage);
		}
		if (variables.get(stage).containsKey(name)) {
			System.err.println("ERROR: Duplicate variable name at stage " + stage);
			throw new IllegalStateException();
		}
		DecisionVariable var = new DecisionVariable(stage,name);
		var.setLb(lb);
		var.setUb(ub);
		variables.get(stage).put(name, var);
		return var;
	}
	
	private void ensureStages(int stage){
		// Appends one empty map per missing stage. For example, with numStages 1 and stage 3 it
		// adds maps for stages 1, 2 and 3 and sets numStages to 4.
		for (int i = numStages; i <= stage; ++i){
			variables.add(new LinkedHashMap<String, DecisionVariable>());
		}
		numStages = stage + 1;
	}

	public Constraint[] addConstraints(char... types){
		Constraint[] consList = new Constraint[types.length];
		for (int i = 0; i < types.length; i++){
			consList[i] = addConstraint(types[i]);
		}
		return consList;
	}
	
	/**
	 * Adds the constraint as given, without checking its variables against the model.
	 */
	public void addConstraint(Constraint c) {
		constraints.add(c);
	}
	
	public Constraint[] addConstraints(Relation... rels){
		Constraint[] consList = new Constraint[rels.length];
		for (int i = 0; i < rels.length; i++){
			consList[i] = addConstraint(rels[i]);
		}
		return consList;
	}
	
	public Constraint addConstraint(Relation rel) {
		Constraint c = new Constraint(rel);
		constraints.add(c);
		return c;
	}

	
	public DecisionProblem __add__(Relation... rels){
		for (int i = 0; i < rels.length; i++){
			addConstraint(rels[i]);
		}
		return this;
	}

	public DecisionProblem __add__(Relation rel){
		addConstraint(rel);
		return this;
	}
	
	/**
	 * The first expression is stored by reference, not wrapped in a new Expression as in
	 * setObjective, and later calls add into it. checkObjective does not run here, only on the
	 * next read or print.
	 */
	public DecisionProblem __add__(Expression obj){
		if (objective == null){
			objective = obj;
		} else {
			objective.add(obj);
		}
		return this;
	}
	
	/**
	 * Behaves exactly like __add__(Expression).
	 */
	public DecisionProblem addToObjective(Expression obj){
		if (objective == null){
			objective = obj;
		} else {
			objective.add(obj);
		}
		return this;
	}
	
	/**
	 * Creates an empty constraint of the given type, to be filled through setLhs and setRhs.
	 */
	public Constraint addConstraint(char typ) {
		Constraint c = new Constraint(typ);
		constraints.add(c);
		return c;
	}
	
	public List<Constraint> getConstraints() {
		// Runs checkObjective first so the variables carry the current objective coefficients when
		// the model is read.
		checkObjective();
		return constraints;
	}

	public List<Map<String, DecisionVariable>> getVariables() {
		checkObjective();
		return variables;
	}
	
	private void checkObjective(){
		// With no objective nothing is checked, and variables keep whatever obj values they
		// already have.
		if (objective == null) return;
		if (objective.hasCoefficients()){
			Map<DecisionVariable, Double> terms = objective.getCoefficients();
			for (DecisionVariable var:terms.keySet()){
				// variables.get throws IndexOutOfBoundsException if the variable's stage was never
				// added. A variable missing from its stage map still gets the coefficient, but it
				// is never printed because it is not in variables.
				if (!variables.get(var.stage).containsKey(var.getName())){
					logger.warning(String.format("DecisionProblem: The variable %s is not contained in the model and will be ignored",var.getName()));
				}
				// obj(double) clears any random objective, so a variable found in both maps ends
				// with the random coefficient assigned below.
				var.obj(terms.get(var));
			}
		}
		if (objective.hasRandomCoefficients()){
			Map<DecisionVariable, RandomVariable> terms = objective.getRandomCoefficients();
			for (DecisionVariable var:terms.keySet()){
				if (!variables.get(var.stage).containsKey(var.getName())){
					logger.warning(String.format("DecisionProblem: The variable %s is not contained in the model and will be ignored",var.getName()));
				}
				var.obj(terms.get(var));
			}
		}
		// By the time these constant checks throw IllegalStateException, the coefficients have
		// already been pushed onto the variables.
		if (objective.hasRandomConstant()){
			throw new IllegalStateException(
					"A random constant in the objective is not supported. Use an auxilaury decision variable if needed.\n"+objective);
		}
		if (objective.constant != 0.0){
			throw new IllegalStateException(
					"A constant term in the objective is not supported. Use an auxilaury decision variable if needed.\n"+objective);
		}
	}
	
	public String toString(MarkovProcess mp) {
		List<State> states = new ArrayList<State>(numStages);
		State mpState = mp.getInitialState();
		// Builds one state per stage: stage 0 gets the initial state and each later stage the
		// nextState of the previous one. For example, 3 stages give initial, next, and next of
		// next, and no step is taken after the last stage.
		for (int k = 0; k < numStages; ++k){
			states.add(mpState);
			if (k < numStages-1){
				mpState = mpState.nextState();
			}
		}
		return toString(states);
	}	
		
	public String toString(List<State> states) {
		// states must hold one State per stage, indexed by stage, because objective terms and
		// constraints both look it up with get(stage).
		checkObjective();
		StringBuilder str = new StringBuilder();
		// Each stage's objective terms end with a newline, so the objective spans one line per
		// stage after the single "obj: " prefix.
		for (Map<String, DecisionVariable> vars:variables){
			for (DecisionVariable var:vars.values()){
				if (var.hasRandomObj()) {
					str.append(Expression.termToString(var.getRandomObj().getValue(states.get(var.stage)), var.lpName()) + " ");
				} else {
					str.append(Expression.termToString(var.getObj(), var.lpName()) + " ");
				}
			}
			if (str.length() > 0 && str.charAt(0) == '+')
				str.delete(0, 2);
			if (str.length() > 0 && str.charAt(0) == '-' && str.charAt(1) == ' ') 
					str.deleteCharAt(1);
			str.append("\n");
		}
		str.insert(0, "obj: ");
		str.append("Subject To\n");
		for (Constraint con:constraints){
			str.append(con.toString(states.get(con.getStage()))+"\n");
		}
		str.append("Bounds\n");
		for (Map<String, DecisionVariable> vars:variables){
			for (DecisionVariable var:vars.values()){
				// Only bounds that differ from the default [0, +infinity) are written, and
				// infinite bounds print as words. For example, a variable y at stage 1 with lb
				// -infinity and ub 10 gives "- infinity <= y_1 <= 10.0".
				if (var.getLb() != 0.0 || var.getUb() != Double.POSITIVE_INFINITY){
					str.append((var.getLb() == Double.NEGATIVE_INFINITY ? "- infinity" : var.getLb()) + " <= " + var.lpName() + " <= " + 
							(var.getUb() == Double.POSITIVE_INFINITY ? "+ infinity" : var.getUb()) + "\n");
				}
			}
		}
		// The sense header is prepended last, after "obj: " was inserted at the front, and the
		// text closes with End.
		return (this.maximization ? "Maximize\n" : "Minimize\n") + str.toString() + "End";
	}	
	
	@Override
	public String toString() {
		checkObjective();
		StringBuilder str = new StringBuilder();
		for (Map<String, DecisionVariable> vars:variables){
			for (DecisionVariable var:vars.values()){
				if (var.hasRandomObj()) {
					str.append(Expression.termToString(var.getRandomObj().toString(), var.lpName()) + " ");
				} else {
					str.append(Expression.termToString(var.getObj(), var.lpName()) + " ");
				}
			}
			if (str.length() > 0 && str.charAt(0) == '+')
				str.delete(0, 2);
			if (str.length() > 0 && str.charAt(0) == '-' && str.charAt(1) == ' ') 
					str.deleteCharAt(1);
			str.append("\n");
		}
		str.insert(0, "obj: ");
		str.append("Subject To\n");
		for (Constraint con:constraints){
			// Here constraints print their random terms symbolically, so no states are needed.
			str.append(con.toString()+"\n");
		}
		str.append("Bounds\n");
		for (Map<String, DecisionVariable> vars:variables){
			for (DecisionVariable var:vars.values()){
				if (var.getLb() != 0.0 || var.getUb() != Double.POSITIVE_INFINITY){
					str.append((var.getLb() == Double.NEGATIVE_INFINITY ? "- infinity" : var.getLb()) + " <= " + var.lpName() + " <= " + 
							(var.getUb() == Double.POSITIVE_INFINITY ? "+ infinity" : var.getUb()) + "\n");
				}
			}
		}
		return (this.maximization ? "Maximize\n" : "Minimize\n") + str.toString() + "End";
	}	
	
	public void storeLP(MarkovProcess mp){
		// Writes to the problem name plus ".lp", relative to the working directory, replacing any
		// existing file.
		writeFile(toString(mp),name+".lp");
	}
	
	public void storeLP(List<State> states){
		writeFile(toString(states), name+".lp");
	}

	public void storeLP(){
		writeFile(toString(),name+".lp");
	}	
	
	private static void writeFile(String str, String filename){
		FileOutputStream fstream = null;
		try {
			// A file that cannot be opened surfaces as UncheckedIOException.
			fstream = new FileOutputStream(filename);
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
		// OutputStreamWriter built without a charset uses the platform default encoding.
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fstream)); 
		// try-with-resources on the existing writer closes it, which flushes the buffer and closes
		// the file stream beneath it.
		try (out) {
			out.write(str);	
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
		
}
