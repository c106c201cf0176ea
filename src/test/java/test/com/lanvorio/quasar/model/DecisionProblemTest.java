package test.com.lanvorio.quasar.model;

import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.model.DecisionVariable;
import com.lanvorio.quasar.model.ExpectedValue;
import com.lanvorio.quasar.model.RandomVariable;
import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateNormal;
import com.lanvorio.quasar.stochastic.process.univariate.UnivariateIndependent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DecisionProblemTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** A model with bounds, relations, random terms and an expected value, printed and stored as LP text. */
	@Test
	public void buildPrintAndStoreLP() throws Exception {
		String name = new File(dir.getRoot(), "m").getPath();
		DecisionProblem p = new DecisionProblem(name);
		DecisionVariable x = p.addVariable(0, "x").ub(4).obj(3.0);
		DecisionVariable y = p.addVariable(1, "y").makeFree().obj("d");
		p.addConstraint(x.mul(2.0).leq().add("d"));
		p.addConstraint(y.mul("d").geq().add(new ExpectedValue("d", 1)));
		p.minimize();

		Assert.assertEquals("Minimize\nobj: 3.0 x_0 \n+ rand(d) y_1 \nSubject To\n"
				+ "2.0 x_0 <= rand(d)\nrand(d) y_1 >= avg(rand(d),t=1)\n"
				+ "Bounds\n0.0 <= x_0 <= 4.0\n- infinity <= y_1 <= + infinity\nEnd", p.toString());

		// with a process, the random terms take the values of a path: d is 6 now, then 5
		UnivariateIndependent process = UnivariateIndependent.createStationary("d", UnivariateNormal.create(5, 0)).initialState(6);
		String lp = p.maximize().toString(process);
		Assert.assertTrue(lp, lp.startsWith("Maximize\nobj: 3.0 x_0 \n"));
		Assert.assertTrue(lp, lp.contains("\n2.0 x_0 <= 6.0\n5.0 y_1 >= 5.0\n"));

		p.storeLP(process);
		Assert.assertTrue(new String(Files.readAllBytes(new File(name + ".lp").toPath())).startsWith("Maximize\n"));
		p.storeLP();
		Assert.assertEquals(p.toString(), new String(Files.readAllBytes(new File(name + ".lp").toPath())));
	}

	/** The algebra keeps every term: constants, fixed beside random coefficients, factors and the caller's objects. */
	@Test
	public void algebraKeepsEveryTerm() {
		DecisionProblem p = new DecisionProblem("algebra");
		DecisionVariable x = p.addVariable(0, "x");

		// x + 5 + d <= 0 counts the constant once
		Assert.assertEquals("x_0 <= rand(-5.0 - d)", p.addConstraint(x.mul(1.0).add(5.0).add("d").leq()).toString());

		// a fixed coefficient next to a random one is kept
		Assert.assertEquals("rand(2.0 + p) x_0", x.mul(2.0).add("p", x).toString());
		Assert.assertEquals("rand(2.0 + p) x_0", x.mul(2.0).add(new RandomVariable("p"), x).toString());

		// a new expectation is added with its factor
		Assert.assertEquals("avg(rand(a),t=1) + avg(rand(-b),t=2)",
				new ExpectedValue("a", 1).add(-1.0, new ExpectedValue("b", 2)).toString());

		// x - p leaves p as it was
		RandomVariable price = new RandomVariable("p");
		Assert.assertEquals("rand(-p) + x_0", x.__sub__(price).toString());
		Assert.assertEquals("rand(p)", price.toString());
	}
}
