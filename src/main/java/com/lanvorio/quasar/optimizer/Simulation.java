package com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.stochastic.process.TimeSeriesSample;
import com.lanvorio.quasar.tools.math.Statistics;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class for defining a simulation of a decision model for a given Markov
 * decision process/policy.
 * 
 *
 */
public class Simulation {
	/**
	 * One observation per path: the total discounted reward.
	 */
	private Statistics totalReward;
	/**
	 * Outer list is one entry per sample path, inner list one solution per stage in stage order.
	 */
	private List<List<Solution>> samples;
	private MarkovProcess process;

	/**
	 * VALUE selects shadow prices.
	 */
	enum SeriesKind {
		DECISION, STATE, DUAL, VALUE, REWARD
	}

	/**
	 * Defines a simulation of a decision model for a given Markov decision process.
	 * 
	 * @param samples sample paths
	 * @param totalReward the total (discounted) reward of the scenario
	 * @param process     the underlying Markov decision process
	 */
	Simulation(List<List<Solution>> samples, Statistics totalReward, MarkovProcess process) {
		this.samples = samples;
		this.process = process;
		this.totalReward = totalReward;
	}

	/**
	 * Returns a list with all decision variable names of the optimization subproblem of each stage.
	 * @return list of decision variable names
	 */
	public String[] getAllDecisionNames() {
		Set<String> names = new LinkedHashSet<>();
		// Names come only from the first path, so samples must not be empty. A name seen only in
		// other paths is not listed. The set drops repeats across stages and keeps first-seen
		// order.
		for (Solution solution : samples.get(0)) {
			Map<String, Double> decisions = solution.getDecisions();
			if (decisions != null) {
				for (String name : decisions.keySet()) {
					names.add(name);
				}
			}
		}
		return names.toArray(new String[] {});
	}

	
	/**
	 * Returns a list with all dual variable names of the optimization subproblem of each stage.
	 * @return list of dual variable names
	 */
	public String[] getAllDualNames() {
		// Same rule as the decision names: first path only, first-seen order.
		Set<String> names = new LinkedHashSet<>();
		for (Solution solution : samples.get(0)) {
			Map<String, Double> dualSolutions = solution.getDualSolutions();
			if (dualSolutions != null) {
				for (String name : dualSolutions.keySet()) {
					names.add(name);
				}
			}
		}
		return names.toArray(new String[] {});
	}

	/**
	 * Returns a list with all shadow price names of the optimization
	 * subproblem of each stage.
	 * 
	 * @return list of shadow price names
	 */
	public String[] getAllShadowPriceNames() {
		// Same rule as the decision names: first path only, first-seen order.
		Set<String> names = new LinkedHashSet<>();
		for (Solution solution : samples.get(0)) {
			Map<String, Double> shadowPrices = solution.getShadowPrices();
			if (shadowPrices != null) {
				for (String name : shadowPrices.keySet()) {
					names.add(name);
				}
			}
		}
		return names.toArray(new String[] {});
	}

	/**
	 * Returns a list with all state variable names of the optimization
	 * subproblem of each stage.
	 * 
	 * @return list of state variable names
	 */
	public String[] getAllStateVariableNames() {
		Set<String> names = new LinkedHashSet<>();
		for (Solution solution : samples.get(0)) {
			// Every stored solution must carry a non-null state here.
			Map<String, Integer> stateVariables = solution.getState().getStateVariables();
			if (stateVariables != null) {
				for (String name : stateVariables.keySet()) {
					names.add(name);
				}
			}
		}
		return names.toArray(new String[] {});
	}

	
	
	/**
	 * Returns the statistics of the total reward.
	 */
	public Statistics getTotalReward() {
		return totalReward;
	}

	/**
	 * Returns the Markov process model.
	 */
	public MarkovProcess getProcess() {
		return process;
	}

	/**
	 * Returns the full sample of the simulation.
	 */
	public List<List<Solution>> getSample() {
		return samples;
	}

	/**
	 * Returns a specific solution.
	 * 
	 * @param sampleIndex sample index
	 * @param stageIndex  stage index
	 * @return solution of the given sample path at the given stage
	 */
	public Solution getSolution(int sampleIndex, int stageIndex) {
		return samples.get(sampleIndex).get(stageIndex);
	}

	/**
	 * Returns the solutions for all stages of a simulated process path.
	 * 
	 * @param scenarioIndex scenario index
	 * @return list of solutions over all stages
	 */
	public List<Solution> getSolutionSeries(int scenarioIndex) {
		return samples.get(scenarioIndex);
	}

	/**
	 * Returns the matrix of decisions made in the optimization subproblem of each
	 * stage, for each of the scenarios.
	 * 
	 * @return matrix of optimal decisions
	 */
	public List<List<Double>> getDecisions(String name) {
		return collectSeries(name, SeriesKind.DECISION, false);
	}

	/**
	 * Returns the series with all shadow prices of the optimization subproblem of
	 * each stage, for each of the scenarios.
	 * 
	 * @return matrix of shadow prices
	 */
	public List<List<Double>> getShadowPrices(String name) {
		// Shadow prices are collected under the VALUE kind.
		return collectSeries(name, SeriesKind.VALUE, false);
	}

	/**
	 * Returns the series with all dual variables of the optimization subproblem of
	 * each stage, for each of the scenarios.
	 * @param name name of the dual variable
	 * 
	 * @return matrix of dual variables
	 */
	public List<List<Double>> getDualSolutions(String name) {
		return collectSeries(name, SeriesKind.DUAL, false);
	}

	/**
	 * Returns the matrix of rewards, for each of the scenarios and stages.
	 * 
	 * @return matrix of rewards
	 */
	public List<List<Double>> getRewards() {
		return collectSeries(null, SeriesKind.REWARD, false);
	}

	/**
	 * Returns the matrix of cumulated rewards, for each of the scenarios
	 * and stages.
	 * 
	 * @return matrix of cumulated rewards
	 */
	public List<List<Double>> getRewardsCumulated() {
		return collectSeries(null, SeriesKind.REWARD, true);
	}

	/**
	 * Returns the matrix of state variables for each of the scenarios and stages.
	 * 
	 * @param name name of the state variable
	 * @return matrix of state variables
	 */
	public List<List<Double>> getStateVariables(String name) {
		return collectSeries(name, SeriesKind.STATE, false);
	}

	/**
	 * Returns the comma separated list with all optimal decisions of a given type,
	 * in all stages and scenarios. The rows are for different scenarios, the columns
	 * for different stages.
	 * 
	 * @param name decision name
	 * @return CSV list of values
	 */
	public String getDecisionsCSV(String name) {
		return getCSV(collectSeries(name, SeriesKind.DECISION, false));
	}

	/**
	 * Returns the comma separated list with all shadow prices of a given type, in
	 * all stages and scenarios. The rows are for different scenarios, the columns
	 * for different stages.
	 * 
	 * @param name shadow price name
	 * @return CSV list of values
	 */
	public String getShadowPricesCSV(String name) {
		return getCSV(collectSeries(name, SeriesKind.VALUE, false));
	}

	/**
	 * Returns the comma separated list with all dual variables of a given type, in
	 * all stages and scenarios. The rows are for different scenarios, the columns
	 * for different stages.
	 * 
	 * @param name dual variable name
	 * @return CSV list of values
	 */
	public String getDualSolutionsCSV(String name) {
		return getCSV(collectSeries(name, SeriesKind.DUAL, false));
	}

	/**
	 * Returns the comma separated list with all rewards of a given type, in all
	 * stages and scenarios. The rows are for different scenarios, the columns for
	 * different stages.
	 * 
	 * @return CSV list of values
	 */
	public String getRewardsCSV() {
		return getCSV(collectSeries(null, SeriesKind.REWARD, false));
	}

	/**
	 * Returns the comma separated list with all cumulated rewards, in all
	 * stages and scenarios. The rows are for different scenarios, the columns for
	 * different stages.
	 * 
	 * @return CSV list of values
	 */
	public String getRewardsCumulatedCSV() {
		return getCSV(collectSeries(null, SeriesKind.REWARD, true));
	}
	
	/**
	 * Returns the comma separated list with all state variables of a given type, in all
	 * stages and scenarios. The rows are for different scenarios, the columns for
	 * different stages.
	 * 
	 * @return CSV list of values
	 */
	public String getStateVariablesCSV(String name) {
		return getCSV(collectSeries(name, SeriesKind.STATE, false));
	}

	/**
	 * Stores a comma separated list with all optimal decisions in all stages and
	 * scenarios. The rows are for different scenarios, the columns for different
	 * stages.
	 * 
	 * @param dir  target directory
	 * @param name name of variable
	 */
	public void storeDecisionsCSV(String dir, String name) {
		// dir is concatenated directly with name, so it needs its own trailing separator. Example:
		// "out/" and "x" write "out/x.csv".
		storeCSV(collectSeries(name, SeriesKind.DECISION, false), dir + name);
	}

	/**
	 * Stores a comma separated list with all shadow prices in all stages and
	 * scenarios. The rows are for different scenarios, the columns for different
	 * stages.
	 * 
	 * @param dir  target directory
	 * @param name name of variable
	 */
	public void storeShadowPricesCSV(String dir, String name) {
		storeCSV(collectSeries(name, SeriesKind.VALUE, false), dir + name);
	}

	/**
	 * Stores a comma separated list with all dual variables in all stages and
	 * scenarios. The rows are for different scenarios, the columns for different
	 * stages.
	 * 
	 * @param dir  target directory
	 * @param name name of variable
	 */
	public void storeDualSolutionsCSV(String dir, String name) {
		storeCSV(collectSeries(name, SeriesKind.DUAL, false), dir + name);
	}

	/**
	 * Stores a comma separated list of all rewards in all stages and scenarios. The
	 * rows are for different scenarios, the columns for different stages.
	 * 
	 * @param dir target directory
	 */
	public void storeRewardsCSV(String dir) {
		// The file name is fixed: dir + "rewards.csv".
		storeCSV(collectSeries(null, SeriesKind.REWARD, false), dir + "rewards");
	}

	/**
	 * Stores a comma separated list of all cumulated rewards in all stages and
	 * scenarios. The rows are for different scenarios, the columns for different
	 * stages.
	 * 
	 * @param dir target directory
	 */
	public void storeRewardsCumulatedCSV(String dir) {
		storeCSV(collectSeries(null, SeriesKind.REWARD, true), dir + "rewardsCumulated");
	}
	
	/**
	 * Stores a comma separated list with all state variables in all stages and
	 * scenarios. The rows are for different scenarios, the columns for different
	 * stages.
	 * 
	 * @param dir  target directory
	 * @param name name of state variable
	 */
	public void storeStateVariablesCSV(String dir, String name) {
		storeCSV(collectSeries(name, SeriesKind.STATE, false), dir + name);
	}
	
	/**
	 * Collects the values of a named series for every sample path and stage.
	 * Missing values are NaN.
	 * 
	 * @param name     name of the series
	 * @param kind     kind of series
	 * @param addition if true the series are aggregated within a scenario over all
	 *                 stages
	 * @return matrix of values, one row per sample path
	 */
	private List<List<Double>> collectSeries(String name, SeriesKind kind, boolean addition) {
		// Rows can differ in length if paths hold different numbers of stages.
		List<List<Double>> series = new ArrayList<>(samples.size());
		for (int i = 0; i < samples.size(); i++) {
			List<Double> dataset = new ArrayList<>(samples.get(i).size());
			series.add(dataset);
			Double sum = 0.0;
			for (int stage = 0; stage < samples.get(i).size(); stage++) {
				Solution solution = samples.get(i).get(stage);
				// Without addition each cell holds only its stage's value. With addition it holds
				// the running total; rewards 5, -2, 4 give 5, 3, 7.
				if (!addition)
					sum = 0.0;
				switch (kind) {
				case DECISION:
					// A missing map or name yields NaN rather than an exception. Under addition
					// the NaN carries into every later stage of that path.
					if (solution.hasDecisions() && solution.getDecisions().containsKey(name))
						sum += solution.getDecision(name);
					else
						sum = Double.NaN;
					break;
				case STATE:
					// Unlike the other kinds, there is no presence check on the map, so each state
					// must expose a non-null variable map.
					if (solution.getState().getStateVariables().containsKey(name))
						sum += solution.getStateVariable(name);
					else
						sum = Double.NaN;
					break;
				case DUAL:
					if (solution.hasDualSolutions() && solution.getDualSolutions().containsKey(name))
						sum += solution.getDualSolution(name);
					else
						sum = Double.NaN;
					break;
				case VALUE:
					if (solution.hasShadowPrices() && solution.getShadowPrices().containsKey(name))
						sum += solution.getShadowPrice(name);
					else
						sum = Double.NaN;
					break;
				case REWARD:
					// Rewards are always present, so this kind never produces NaN.
					sum += solution.getReward();
					break;
				}
				dataset.add(sum);
			}
		}
		return series;
	}

	/**
	 * Returns a comma separated list for a matrix of data values. The rows are for
	 * different scenarios, the columns for different stages.
	 * 
	 * @param dataSeries matrix of data values
	 * @return CSV list of values
	 */
	public static String getCSV(List<List<Double>> dataSeries) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("index/stage");
		// The header's column count comes from the first row, so an empty matrix throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < dataSeries.get(0).size(); i++)
			buffer.append("," + String.valueOf(i));
		buffer.append("\n");
		for (int i = 0; i < dataSeries.size(); i++) {
			buffer.append(String.valueOf(i));
			for (int j = 0; j < dataSeries.get(i).size(); j++) {
				String value = "NaN";
				// Null cells are written as "NaN". collectSeries never produces nulls, but a
				// matrix from elsewhere may.
				if (dataSeries.get(i).get(j) != null)
					value = String.valueOf(dataSeries.get(i).get(j));
				buffer.append("," + value);
			}
			buffer.append("\n");
		}
		return buffer.toString();
	}

	/**
	 * Stores a comma separated list for a matrix of data values. The rows are for
	 * different scenarios, the columns for different stages.
	 * 
	 * @param dataSeries matrix of data values
	 * @param path       path/name of the file
	 */
	public static void storeCSV(List<List<Double>> dataSeries, String path) {
		FileOutputStream out = null;
		try {
			// ".csv" is appended to the given path.
			out = new FileOutputStream(path + ".csv");
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
		try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(out))) {
			StringBuilder firstLine = new StringBuilder();
			firstLine.append("index/stage");
			for (int i = 0; i < dataSeries.get(0).size(); i++)
				firstLine.append("," + String.valueOf(i));
			bufferedWriter.write(firstLine.toString());
			bufferedWriter.newLine();
			for (int i = 0; i < dataSeries.size(); i++) {
				StringBuilder line = new StringBuilder();
				line.append(String.valueOf(i));
				for (int j = 0; j < dataSeries.get(i).size(); j++)
					line.append("," + String.valueOf(dataSeries.get(i).get(j)));
				bufferedWriter.write(line.toString());
				bufferedWriter.newLine();
			}
			// Closing flushes the buffer. The lines written before it may not reach the file until
			// the writer closes at the end of this block, also when a write fails.
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * Returns the sample of process states visited along each simulated path.
	 */
	public TimeSeriesSample getProcessSample() {
		// The states are the ones stored in each solution during simulation, one per stage per
		// path, not newly drawn.
		List<List<State>> processSamples = new ArrayList<>(samples.size());
		for(int i=0; i<samples.size(); i++) {
			List<State> dataset = new ArrayList<>(samples.get(i).size());
			processSamples.add(dataset);
			for (int stage = 0; stage < samples.get(i).size(); stage++)
				dataset.add(samples.get(i).get(stage).getState());	
		}
		return TimeSeriesSample.createFromStateSample(processSamples);
	}
}
