package test.com.lanvorio.quasar.model;

import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.model.DecisionVariable;
import com.lanvorio.quasar.model.Expression;
import com.lanvorio.quasar.model.RandomVariable;
import com.lanvorio.quasar.optimizer.DynamicOptimizer;
import com.lanvorio.quasar.optimizer.DynamicOptimizerBuilder;
import com.lanvorio.quasar.stochastic.process.univariate.ARModel;

import org.junit.Test;

public class etErrors {
	
	@SuppressWarnings("deprecation")
	@Test(expected = IllegalStateException.class)
	public void objectiveWithConstantTerm() {
		int horizon = 4;
		double penaltyCoeff = 20;
		double initialStock = 50;
		double maxStock = 50;
		DecisionProblem p = new DecisionProblem("LagerTestneu");
		DecisionVariable[] x = new DecisionVariable[horizon];
		DecisionVariable[] y = new DecisionVariable[horizon];
		for (int t = 0; t < horizon; t++) {
			x[t] = p.addVariable(t, "x");
			y[t] = p.addVariable(t, "y");
		}
		Expression usedBuffer = new Expression().add(initialStock);
		Expression obj = new Expression();
		for (int t = 0; t < horizon; t++) {
			obj.add(x[t].mul(5).add(new Expression().add(usedBuffer).mul(3)).add(y[t].mul(penaltyCoeff)));			
			
			usedBuffer.add(x[t]).add(new RandomVariable("c").mul(-1).mul(-1));
			System.out.println(usedBuffer.toString());
			p.addConstraint(usedBuffer.geq().add(0));
			p.addConstraint(usedBuffer.leq().add(maxStock).add(y[t]));
			p.addConstraint(x[t].leq().add(maxStock));
			p.addConstraint(y[t].leq().add(maxStock));
		}
		obj.add(20);
	}

	public void test() {
		int horizon = 4;
		double penaltyCoeff = 20;
		double initialStock = 50;
		double maxStock = 50;
		DecisionProblem p = new DecisionProblem("LagerTestneu");
		DecisionVariable[] x = new DecisionVariable[horizon];
		DecisionVariable[] y = new DecisionVariable[horizon];
		for (int t = 0; t < horizon; t++) {
			x[t] = p.addVariable(t, "x");
			y[t] = p.addVariable(t, "y");
		}
		Expression usedBuffer = new Expression().add(initialStock);
		Expression obj = new Expression();
		for (int t = 0; t < horizon; t++) {
			obj.add(x[t].mul(5).add(new Expression().add(usedBuffer).mul(3)).add(y[t].mul(penaltyCoeff)));			
			
			usedBuffer.add(x[t]).add(new RandomVariable("c").mul(-1).mul(-1));
			System.out.println(usedBuffer.toString());
			p.addConstraint(usedBuffer.geq().add(0));
			p.addConstraint(usedBuffer.leq().add(maxStock).add(y[t]));
			p.addConstraint(x[t].leq().add(maxStock));
			p.addConstraint(y[t].leq().add(maxStock));
		}
		p.minimize(obj);

		
		ARModel model = ARModel.create("c", 5, 1, 0.5);
		System.out.println(p.toString());
		DynamicOptimizer opti = DynamicOptimizerBuilder.create(p, model, 10).build();
		opti.solve();
	}

}
