/*
 * Checks that minimize throws IllegalStateException when the objective holds a constant, either
 * fixed or random; each test builds a one-variable problem.
 */
package test.com.lanvorio.quasar.model;

import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.model.DecisionVariable;
import com.lanvorio.quasar.model.Expression;
import com.lanvorio.quasar.model.RandomVariable;

import org.junit.Test;

public class ErrorsTest {
	
	@Test(expected = IllegalStateException.class)
	public void objectiveWithConstantTerm() {
		DecisionProblem p = new DecisionProblem("LagerTestneu");
		DecisionVariable x = p.addVariable(0, "x");
		Expression obj = new Expression().add(5., x);
		// The return value is not kept, so 20 reaches the objective only through obj itself.
		obj.add(20);
		p.minimize(obj);
	}

	@Test(expected = IllegalStateException.class)
	public void objectiveWithRandomConstant() {
		DecisionProblem p = new DecisionProblem("LagerTestneu");
		DecisionVariable x = p.addVariable(0, "x");
		// a stock that holds a random inflow puts a random constant into the objective
		Expression usedBuffer = new Expression().add(50.).add(x).add(new RandomVariable("c").mul(-1).mul(-1));
		// Traced: c·(-1)·(-1) is c again, so 3·(50 + x + c) gives 150 + 3 x + 3 c, with 150 fixed
		// and 3 c random.
		p.minimize(new Expression().add(usedBuffer).mul(3));
	}

}
