package com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.tools.math.Statistics;

/**
 *	The {@link DynamicOptimizer} uses the stochastic dual dynamic
 * programming (SDDP) method.
 */
public interface DynamicOptimizer {

	/**
	 * Set dynamic program.
	 * @param dynamicProgram
	 */
	void setDynamicProgram(DynamicProgram dynamicProgram);


	/**
	 * Run the optimizer for a given number of iterations, starting from the
	 * current state of the model. Calling the iterate method in succession
	 * allows the user to evaluate algorithm performance or to implement
	 * a custom stopping rule.
	 * 
	 * @param iterations Number of iterations to be performed
	 * @return Iteration log summarizing the results of these iterations
	 */
	String iterate(int iterations);

	/**
	 * Apply nested Benders decomposition, also known as the
	 * stochastic dual dynamic programming (SDDP) method,
	 * to solve the multi-stage optimization problem.
	 * 
	 * @return Statistics summarizing the lower bounds and upper bounds.
	 */
	Statistics solve();

	/**
	 * Exit the optimizer.
	 */
	void exit();

	/**
	 * Returns the expected reward.
	 */
	double getExpectedReward();

	/**
	 * Returns the policy found by the optimizer.
	 */
	DynamicPolicy getPolicy();
}
