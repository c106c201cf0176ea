/*
 * Builds one problem with two decision variables, adds eleven constraints to it and prints each
 * one; nothing is asserted, so the test fails only if building or printing a constraint throws.
 */
package test.com.lanvorio.quasar.model;

import com.lanvorio.quasar.model.Constraint;
import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.model.DecisionVariable;
import com.lanvorio.quasar.model.RandomVariable;

import org.junit.Test;

public class ConstraintTest {

	@Test
    public void test() {
    	DecisionProblem p = new DecisionProblem("Model");
    	// obj sets the objective coefficient and returns the variable, so creating a variable and
    	// giving it a cost chain in one line.
    	DecisionVariable x = p.addVariable(0, "x").obj(2.0);
    	DecisionVariable y = p.addVariable(1, "y").obj(-2.0);    	
    	
    	Constraint c = p.addConstraint(x.mul(1.0).leq().add(2.0));
    	System.out.println(c.toString());
    	
    	// A string operand stands for a named random variable, which the expression tests print as
    	// rand(D).
    	c = p.addConstraint(x.mul(-1.0).eq().add("D"));
    	System.out.println(c.toString());
    	
    	c = p.addConstraint(x.mul(1).add(1.0).geq().add(-4.0, y));
    	System.out.println(c.toString());
    	
    	// Nothing follows leq() here, so this constraint has no terms after the relation.
    	c = p.addConstraint(x.mul(-1.0).add(2.0, y).leq());
    	System.out.println(c.toString());
    	
    	c = p.addConstraint(x.mul(-2.0).add(-2.0, y).leq());
    	System.out.println(c.toString());
    	
    	c = p.addConstraint(x.mul("D").add(2.0, y).leq().add(4.0,y));
    	System.out.println(c.toString());
    	
    	c = p.addConstraint(x.mul("D").add(2.0, y).leq().add(-4.0,y));
    	System.out.println(c.toString());
    	
    	c = p.addConstraint(x.mul("D").add("D", y).leq().add("D",y));
    	System.out.println(c.toString());    	
    	
    	// The coefficient of y can itself be a scaled random variable rather than a number or a
    	// name.
    	c = p.addConstraint(x.mul("D").add("D", y).leq().add(new RandomVariable("D").mul(-2.5),y));
    	System.out.println(c.toString());    	
    	
    	c = p.addConstraint(x.mul("D").leq());
    	System.out.println(c.toString());    	
    	
    	c = p.addConstraint(x.mul(new RandomVariable("D").mul(-1.0).add(2.0,"P")).leq());
    	System.out.println(c.toString());    	
    }	
	
}
