/*
 * Checks how expressions over decision variables print: a coefficient of 1 is dropped, -1 becomes
 * a leading minus, constants come before variable terms, and random coefficients are wrapped in
 * rand(...).
 */
package test.com.lanvorio.quasar.model;

import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.model.DecisionVariable;
import com.lanvorio.quasar.model.Expression;
import com.lanvorio.quasar.model.RandomVariable;

import org.junit.Assert;
import org.junit.Test;

public class ExpressionTest {

	
	@Test
    public void testString() {
    	DecisionProblem p = new DecisionProblem("Model");
    	DecisionVariable x = p.addVariable(0, "x").obj(2.0);
    	DecisionVariable y = p.addVariable(1, "y").obj(-2.0);    	
    	
    	Expression e = x.mul(1);    	
    	Assert.assertEquals(e.toString(),"x_0"); 
    	e = x.mul(-1.0);
    	Assert.assertEquals(e.toString(),"-x_0"); 
    	e = x.mul(1.0).add(1.0);
    	Assert.assertEquals(e.toString(),"1.0 + x_0");
    	e = x.mul(-1.0).add(2.0, y);
    	// term order of the sum is not fixed
    	assert(e.toString().equals("2.0 y_1 - x_0") || e.toString().equals("-x_0 + 2.0 y_1"));
    	e = x.mul(-2.0).add(-2.0, y);
    	// Like the check above, this uses the Java assert statement, which runs only when the JVM
    	// has assertions enabled.
    	assert(e.toString().equals("-2.0 y_1 - 2.0 x_0") || e.toString().equals("-2.0 x_0 - 2.0 y_1"));
    	e = x.mul("D").add(-2.0, y);
    	Assert.assertEquals(e.toString(),"-2.0 y_1 + rand(D) x_0");
    	e = x.mul("D");
    	Assert.assertEquals(e.toString(),"rand(D) x_0");
    	e = x.mul(new RandomVariable("D").mul(-1.0).add(2.0,"P"));
    	// The random coefficient is itself an expression printed inside one rand(...); P was added
    	// after D, yet it prints first.
    	Assert.assertEquals(e.toString(),"rand(2.0 P - D) x_0");
    }
	
}
