/*
 * Builds the state of an interpolated process at one stage. It evaluates each named function at
 * that stage and at one or two earlier stages, storing the results under the plain name and under
 * the name with ":1" and ":2" suffixes. Advancing creates a fresh instance for the next stage from
 * the same functions. The state variable indices come from the process, not from the stored map.
 */
package com.lanvorio.quasar.stochastic.process;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.analysis.UnivariateFunction;

final class LaggedState implements State {

  private Map<String, UnivariateFunction> functions;

  private Map<String, Double> values;

  private int stage;

  private boolean withSecondLag;

  private InterpolatedProcess process;

  LaggedState(InterpolatedProcess process,
          Map<String, UnivariateFunction> functions,
          int stage,
          boolean withSecondLag) {
    this.functions = functions;
    this.withSecondLag = withSecondLag;
    this.stage = stage;
    this.values = new LinkedHashMap<>();

    // Insertion order fixes the order of getValues: for each name, the current value, then lag 1,
    // then lag 2. Lags that fall before stage 0 read as 0.0, so stage 1 with a second lag stores
    // f(1), f(0), 0.0.
    for (String s : this.functions.keySet()) {
      this.values.put(s, this.functions.get(s).value(stage));
      if (stage > 0) {
        this.values.put(s + ":1", this.functions.get(s).value(stage - 1));
      } else {
        this.values.put(s + ":1", 0.0);
      }

      if (withSecondLag) {
        if (stage > 1) {
          this.values.put(s + ":2", this.functions.get(s).value(stage - 2));
        } else {
          this.values.put(s + ":2", 0.0);
        }
      }
    }
    this.process = process;
  }

  @Override
  public final double getValue(String stateVariable) {
    // An unknown name makes the map return null, and unboxing it throws NullPointerException.
    return this.values.get(stateVariable);
  }

  @Override
  public final State nextState() {
    return new LaggedState(this.process, this.functions, this.stage + 1, this.withSecondLag);
  }

  @Override
  public final Map<String, Integer> getStateVariables() {
    return this.process.getStateVariables(this.stage);
  }

  private Double[] valueBuffer = new Double[0];

  @Override
  public final double[] getValues() {
    return ArrayUtils.toPrimitive(values.values().toArray(valueBuffer));
  }

  @Override
  public final State getExpectedState(int periodsAhead) {
    State state = this;
    for (int i = 0; i < periodsAhead; i++) {
      state = state.nextState();
    }
    return state;
  }

}
