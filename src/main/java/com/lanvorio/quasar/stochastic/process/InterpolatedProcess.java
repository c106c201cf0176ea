package com.lanvorio.quasar.stochastic.process;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;

/**
 * This class interpolates a markov process over several intermediate
 * values. This means that there is a high time resolution over short
 * periods and low resolutions over long periods.
 * 
 */
public class InterpolatedProcess implements MarkovProcess {
	private MarkovProcess process;
	private int numStagesAfter;
	private int numStagesBefore;
	private boolean linear;
	
	/**
	 * Constructs a new process with linearly interpolated values.
	 * @param process The underlying markov process.
	 * @param numStagesBefore The number of stages in the original underlying process.
	 * @param numStagesAfter The number of stages in the new process.
	 * @return The new process instance.
	 */
	public static InterpolatedProcess createLinearInterpolation(MarkovProcess process, int numStagesBefore, int numStagesAfter) {
		return new InterpolatedProcess(process, numStagesBefore, numStagesAfter, true);
	}

	/**
	 * Constructs a new process with cubically interpolated values.
	 * @param process The underlying markov process.
	 * @param numStagesBefore The number of stages in the original underlying process.
	 * @param numStagesAfter The number of stages in the new process.
	 * @return The new process instance.
	 */
	public static InterpolatedProcess createSplineInterpolation(MarkovProcess process, int numStagesBefore, int numStagesAfter) {
		return new InterpolatedProcess(process, numStagesBefore, numStagesAfter, false);
	}

	private InterpolatedProcess(MarkovProcess process, int numStagesBefore, int numStagesAfter, boolean linear) {
		this.numStagesBefore = numStagesBefore;
		this.numStagesAfter = numStagesAfter;
		this.process = process;
		this.linear = linear;
	}


	@Override
	public Random getGenerator() {
		return process.getGenerator();
	}
	

	@Override
	public State getInitialState() {
		return new LaggedState(this, createInterpolators(), 0, !linear);
	}

	private Map<String, UnivariateFunction> createInterpolators() {
		State state = process.getInitialState();
		Map<String, double[]> stageValues = new LinkedHashMap<>();
		// extract the values
		// first stage requires no interpolation
		for (String name : state.getStateVariables().keySet()) {
			double[] stageValue = new double[numStagesBefore + 2];
			stageValue[0] = state.getValue(name);
			stageValues.put(name, stageValue);
		}
		double[] stagePositions = new double[numStagesBefore + 2];
		// the stages before both the last and the initial stage are stored unchanged
		for (int i = 1; i <= numStagesBefore; i++) {
			stagePositions[i] = (i - 0.5) * (numStagesAfter - 1) / numStagesBefore;
			for (String name : stageValues.keySet()) {
				stageValues.get(name) [i] = state.getValue(name);
			}
			state = state.nextState();
		}
		stagePositions[numStagesBefore + 1] = numStagesAfter - 1;
		for (String name : stageValues.keySet()) {
			stageValues.get(name) [numStagesBefore + 1] = state.getValue(name);
		}
		// interpolate the values
		Map<String, UnivariateFunction> interpolatedFunctions = new LinkedHashMap<>();
		for (String name : stageValues.keySet()) {
			if (linear) {
				interpolatedFunctions.put(name, new LinearInterpolator().interpolate(stagePositions, stageValues.get(name)));
			} else {
				interpolatedFunctions.put(name, new SplineInterpolator().interpolate(stagePositions, stageValues.get(name)));
			}
		}
		return interpolatedFunctions;
	}


	@Override
	public Map<String, Integer> getStateVariables(int stage) {
		// Keys in LaggedState's value order: each variable, then its lags.
		Map<String, Integer> variables = new LinkedHashMap<>();
		for (String name : process.getStateVariables((int) ((double) (stage * numStagesBefore) / numStagesAfter + 0.5)).keySet()) {
			variables.put(name, variables.size());
			variables.put(name + ":1", variables.size());
			if (!linear) variables.put(name + ":2", variables.size());
		}
		return variables;
	}

}
