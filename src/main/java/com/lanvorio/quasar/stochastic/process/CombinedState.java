/*
 * Joins the states of several component processes into one state whose values are the components'
 * values laid end to end in array order, under the variable map the owning process gives for the
 * stage. Stepping advances every component on its own and builds a fresh combined state for the
 * next stage.
 */
package com.lanvorio.quasar.stochastic.process;

import java.util.Map;

final class CombinedState implements State {

    
    
  
    private CombinedProcess process;
	private Map<String,Integer> stateVariables;
	private double[] values;
	private State[] states;
	private int stage;
    
 
	CombinedState(CombinedProcess process,State[] states,int stage) {
	this.process=process;
	this.states=states;
	this.stage=stage;
	stateVariables = this.process.getStateVariables(stage);
	values=new double[stateVariables.size()];
	
	
	int index=0;
	for (State state:states) {
		    for (double value:state.getValues()) values[index++]=value;
	}
	} 
		
		@Override 
		public final double getValue(String key) {
					// A key missing from the map gives a null index, which fails on unboxing.
					return values[stateVariables.get(key)];
		}
		
		@Override 
		public final State nextState() {	
			State[] newStates=new State[states.length];
			for (int i=0;i<states.length;i++) newStates[i]=states[i].nextState();			
			return new CombinedState(process,newStates,stage+1);
		}

		
		@Override
	 public final Map<String,Integer> getStateVariables() {return stateVariables;}
		
		@Override
		 public final double[] getValues() {return values;}

		@Override
		public final State getExpectedState(int periods) {			
			// The clone keeps this state's own component array unchanged while slots are replaced.
			// With 0 periods the result holds the same components at the same stage.
			State[] nextStates=states.clone();
			for (int p=0;p<periods;p++) {
				for (int index=0;index<nextStates.length;index++) nextStates[index] = nextStates[index].getExpectedState(1);
				
			}
			return new CombinedState(process,nextStates,stage+periods);
		}
}
