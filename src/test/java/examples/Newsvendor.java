package examples;

import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.model.DecisionVariable;
import com.lanvorio.quasar.optimizer.DynamicOptimizer;
import com.lanvorio.quasar.optimizer.DynamicOptimizerBuilder;
import com.lanvorio.quasar.optimizer.Simulation;
import com.lanvorio.quasar.stochastic.distribution.univariate.UnivariateNormal;
import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.stochastic.process.univariate.UnivariateIndependent;

/**
 * A newsvendor buys papers at 0.2 each before the day's demand is known, and sells them at 1.0
 * once it is. The demand is normal with mean 20 and standard deviation 5, truncated at zero.
 */
public class Newsvendor {

  public static void main(String[] args) {
    DecisionProblem problem = new DecisionProblem("Newsvendor");
    DecisionVariable buy = problem.addVariable(0, "buy").obj(-0.2);
    DecisionVariable sell = problem.addVariable(1, "sell").obj(1.0);
    problem.addConstraint(sell.leq().add(buy));
    problem.addConstraint(sell.leq().add("demand"));

    MarkovProcess demand =
        UnivariateIndependent.createStationary("demand", UnivariateNormal.create(20.0, 5.0)).truncate();

    // 30 lattice nodes a stage approximate the demand.
    DynamicOptimizer optimizer = DynamicOptimizerBuilder.create(problem, demand, 30).build();
    optimizer.solve();

    System.out.printf("Expected reward: %.2f%n", optimizer.getExpectedReward());
    System.out.printf("Buy: %.2f%n", optimizer.getPolicy().getFirstStageSolution().getDecision("buy"));

    Simulation simulation = optimizer.getPolicy().simulate(1000);
    System.out.printf("Simulated reward: %.2f (standard deviation %.2f)%n",
        simulation.getTotalReward().getMean(), simulation.getTotalReward().getStandardDeviation());
  }
}
