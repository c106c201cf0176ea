/*
 * Pins the text form of random variables and of their expected values. A random variable prints
 * its terms inside rand(...), with the constant first and each later term joined by " + " or " -
 * ". An expected value wraps that text as avg(...,t=n), where n is its integer argument, and a sum
 * with further random terms is put in parentheses. The last test checks that adding a decision
 * variable to a random one from either side yields a sum.
 */
package test.com.lanvorio.quasar.model;

import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.model.DecisionVariable;
import com.lanvorio.quasar.model.ExpectedValue;
import com.lanvorio.quasar.model.RandomVariable;

import org.junit.Assert;
import org.junit.Test;

public class RandomVariableTest {

	@Test
	public void testString() {

		RandomVariable e = new RandomVariable();
		// An empty random variable prints as an empty string, with no rand wrapper.
		Assert.assertEquals(e.toString(), "");
		
		e = new RandomVariable().add(1.0);
		Assert.assertEquals(e.toString(), "rand(1.0)");

		e = new RandomVariable().add(-1.0);
		Assert.assertEquals(e.toString(), "rand(-1.0)");

		e = new RandomVariable("X");
		Assert.assertEquals(e.toString(), "rand(X)");

		// A bare name prints alone, a factor of -1 shows only as a minus sign, and any other
		// factor is printed before the name.
		e = new RandomVariable("X").mul(-1.0);
		Assert.assertEquals(e.toString(), "rand(-X)");

		e = new RandomVariable("X").mul(-1.0).add(1.0);
		Assert.assertEquals(e.toString(), "rand(1.0 - X)");

		e = new RandomVariable("X").add(1.0);
		Assert.assertEquals(e.toString(), "rand(1.0 + X)");

		e = new RandomVariable("X").mul(2.0);
		Assert.assertEquals(e.toString(), "rand(2.0 X)");

		e = new RandomVariable("X").mul(-2.0);
		Assert.assertEquals(e.toString(), "rand(-2.0 X)");

		e = new RandomVariable("X").mul(2.0).add(1.0);
		Assert.assertEquals(e.toString(), "rand(1.0 + 2.0 X)");

		e = new RandomVariable("demand").mul(2.0).add(-2.0, "price").add(-1.0);
		// The constant, added last, is printed first, and price, added after demand, is printed
		// before it.
		Assert.assertEquals(e.toString(), "rand(-1.0 - 2.0 price + 2.0 demand)");

		
	}

	@Test
	public void testExpectedValue() {

		RandomVariable e = new RandomVariable();
		ExpectedValue e_t = new ExpectedValue(e, 2);
		// The empty inner text leaves only the comma and the period argument.
		Assert.assertEquals(e_t.toString(), "avg(,t=2)");

		e = new RandomVariable().add(1.0);
		e_t = new ExpectedValue(e, 2);
		Assert.assertEquals(e_t.toString(), "avg(rand(1.0),t=2)");

		e = new RandomVariable().add(-1.0);
		e_t = new ExpectedValue(e, 2);
		Assert.assertEquals(e_t.toString(), "avg(rand(-1.0),t=2)");

		e = new RandomVariable("X");
		e_t = new ExpectedValue(e, 2);
		Assert.assertEquals(e_t.toString(), "avg(rand(X),t=2)");

		e = new RandomVariable("X").mul(-1.0);
		e_t = new ExpectedValue(e, 2);
		Assert.assertEquals(e_t.toString(), "avg(rand(-X),t=2)");

		e = new RandomVariable("X").mul(-1.0).add(1.0);
		e_t = new ExpectedValue(e, 2);
		Assert.assertEquals(e_t.toString(), "avg(rand(1.0 - X),t=2)");

		e = new RandomVariable("X").add(1.0);
		e_t = new ExpectedValue(e, 2);
		Assert.assertEquals(e_t.toString(), "avg(rand(1.0 + X),t=2)");

		e = new RandomVariable("X").mul(2.0);
		e_t = new ExpectedValue(e, 2);
		Assert.assertEquals(e_t.toString(), "avg(rand(2.0 X),t=2)");

		e = new RandomVariable("X").mul(-2.0);
		e_t = new ExpectedValue(e, 2);
		Assert.assertEquals(e_t.toString(), "avg(rand(-2.0 X),t=2)");

		e = new RandomVariable("X").mul(2.0).add(1.0);
		e_t = new ExpectedValue(e, 2);
		Assert.assertEquals(e_t.toString(), "avg(rand(1.0 + 2.0 X),t=2)");

		e = new RandomVariable("demand").mul(2.0).add(-2.0, "price").add(-1.0);
		e_t = new ExpectedValue(e, 2);
		Assert.assertEquals(e_t.toString(),
				"avg(rand(-1.0 - 2.0 price + 2.0 demand),t=2)");

		e = new RandomVariable("demand").mul(2.0).add(-2.0, "price").add(-1.0);
		e_t = new ExpectedValue(e, 2);
		// add scales e by 2 before summing, so -1.0, -2.0 price and 2.0 demand become -2.0, -4.0
		// price and 4.0 demand, while the expected value stays unscaled.
		Assert.assertEquals(e_t.add(2.0,e).toString(),
				"(avg(rand(-1.0 - 2.0 price + 2.0 demand),t=2) + rand(-2.0 - 4.0 price + 4.0 demand))");

		e = new RandomVariable("demand").mul(2.0).add(-2.0, "price").add(-1.0);
		e_t = new ExpectedValue(e, 2);
		// Scaling by -2.0 flips every sign: -1.0 becomes 2.0, -2.0 price becomes 4.0 price, and
		// 2.0 demand becomes -4.0 demand.
		Assert.assertEquals(e_t.mul(-2.0).toString(),
				"avg(rand(2.0 + 4.0 price - 4.0 demand),t=2)");
		// the expected value scales its own copy, not the caller's random variable
		Assert.assertEquals("rand(-1.0 - 2.0 price + 2.0 demand)", e.toString());
	}

	/** d + x and x + d through the operators of the random variable give a sum, not a product. */
	@Test
	public void addDecisionVariable() {
		DecisionVariable x = new DecisionProblem("sum").addVariable(0, "x");
		RandomVariable d = new RandomVariable("d");
		// __add__ and __radd__ both print the random variable first, so the side the operand is on
		// does not change the text.
		Assert.assertEquals("rand(d) + x_0", d.__add__(x).toString());
		Assert.assertEquals("rand(d) + x_0", d.__radd__(x).toString());
	}

}
