/*
 * Serves a stored sample of paths as a Markov process: states keeps the head of each path, and
 * walking from a head with nextState replays that path's recorded stages. stageStatistics keeps
 * one collection per stage in which data point i belongs to path i, which getStats() relies on.
 * The export and per-variable methods all walk every path the same way and stop after numStages
 * states. Instances come from the builder subclass through the static factories, which fill the
 * fields.
 */
package com.lanvorio.quasar.stochastic.process;

import com.lanvorio.quasar.model.RandomVariable;
import com.lanvorio.quasar.optimizer.Simulation;
import com.lanvorio.quasar.tools.math.MultivariateStatistics;
import com.lanvorio.quasar.tools.math.OrderStatistics;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Holds a fixed set of recorded paths, each kept as a chain of states linked stage by stage.
 * getInitialState hands out a copy of the head of one path, drawn at random in bootstrap mode or in turn in
 * streaming mode.
 */
public class TimeSeriesSample implements MarkovProcess {
	/**
	 * Heads of the paths, one per path, each a NestedState.
	 */
	List<State> states;
	Random generator;
	int sampleSize;
	int numStages;
	private boolean bootstrap;

	/**
	 * One entry per stage.
	 */
	List<MultivariateStatistics> stageStatistics;

	List<State> meanStates;
	/**
	 * Next path to hand out in streaming mode. It only grows, and taking it modulo sampleSize
	 * picks the path.
	 */
	private Integer sampleIndex=0;

	public static TimeSeriesSample createSampleFromSimulation(MarkovProcess process,int numStages,int sampleSize ) {
		return new TimeSeriesSampleBuilder(process,sampleSize,numStages);
	}
	public static TimeSeriesSample createFromStateSample(List<List<State>> sample) {
		return new TimeSeriesSampleBuilder(sample);
	}


	public static TimeSeriesSample createFromKeyValueSample(double[][][] sample, String[] keys) {return new TimeSeriesSampleBuilder(sample,keys);}


	public static TimeSeriesSample createSampleFromCSV(String filename) throws IOException {
		return new TimeSeriesSampleBuilder(filename);
	}


	/**
	 * Returns one list per path with the key's value at each stage. Walking from a stored head
	 * moves along shared nodes without copying them.
	 */
	public List<List<Double>> getStateVariables(String key) {
		List<List<Double>> result=new ArrayList<List<Double>>(sampleSize);

		for (int sample=0;sample<sampleSize;sample++ ) {
			List<Double> series=new ArrayList<Double>(numStages);
			result.add(series);
			State state=states.get(sample);

			for (int stage=0;stage<numStages;stage++) {

				series.add(state.getValue(key));
				// Keeps the walk to exactly numStages states, since the node after the last stage
				// is null.
				if (stage<numStages-1) state=state.nextState();
			}

		}
		return result;
	}

	public String getStateVariablesCSV(String key) {
		return Simulation.getCSV(getStateVariables(key));
	}
	public void storeStateVariablesCSV(String filename,String key) {
		// The key is appended to the file name as is, with no separator.
		Simulation.storeCSV(getStateVariables(key), filename + key);
	}



	/**
	 * Each row is sample,stage followed by the values in the key order of that state's map. The
	 * header takes its names from the first path's head.
	 */
	public String getCSV() {
		StringBuilder builder=new StringBuilder();
		builder.append("sample,stage");
		for (String key:states.get(0).getStateVariables().keySet())
			builder.append("," + key);
		builder.append('\n');
		for (int sample=0;sample<sampleSize;sample++) {State state=states.get(sample);
		for (int stage=0;stage<numStages;stage++) {
			builder.append(sample+","+stage);

			for (String key:state.getStateVariables().keySet())
				builder.append("," + state.getValue(key));
			builder.append('\n');
			if (stage<numStages-1) state=state.nextState();
		}		
		}
		return builder.toString();
	}


	public void print() {
		StringBuilder builder=new StringBuilder();		
		builder.append("sample\tstage");		
		for (String key:states.get(0).getStateVariables().keySet())
			builder.append("\t"+key);

		System.out.println(builder.toString());
		for (int sample=0;sample<sampleSize;sample++) {State state=states.get(sample);

		for (int stage=0;stage<numStages;stage++) {
			builder=new StringBuilder();
			builder.append(sample+"\t"+stage);

			for (String key:state.getStateVariables().keySet())
				builder.append("\t" + state.getValue(key));
			System.out.println(builder.toString());
			if (stage<numStages-1) state=state.nextState();
		}		
		}	
	}



	/**
	 * Writes to filename plus ".csv". The header starts with two empty columns in place of sample
	 * and stage, which the builder's CSV reader skips by position, so a stored sample can be read
	 * back under the same base name.
	 */
	public TimeSeriesSample storeCSV(String filename) {		
		FileOutputStream  out=null;
		try {
			out=new FileOutputStream (filename+".csv");
		}
		catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}

		BufferedWriter w = new BufferedWriter(new OutputStreamWriter(out)) ;
		try {
			StringBuilder builder=new StringBuilder();		
			builder.append(",");		

			for (String key:states.get(0).getStateVariables().keySet()) 
				builder.append(","+key);
			w.write(builder.toString());
			w.newLine();

			for (int sample=0;sample<sampleSize;sample++) {
				State state=states.get(sample);
				for (int stage=0;stage<numStages;stage++) {
					builder=new StringBuilder();
					builder.append(sample+","+stage);
					for (String key:state.getStateVariables().keySet()) 
						builder.append(","+state.getValue(key));
					w.write(builder.toString());
					w.newLine();
					if (stage<numStages-1) state=state.nextState();
				}
			}
			w.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return this;
	}


	public TimeSeriesSample setGenerator(Random generator) {
		this.generator=generator;
		return this;		
	}

	public MultivariateStatistics getStats(int stage) {
		return stageStatistics.get(stage);
	}	

	/**
	 * Gives one data point per path: the mean of that path's points over all stages. This needs
	 * data point i of every stage to belong to the same path.
	 */
	public MultivariateStatistics getStats() {
		MultivariateStatistics result=new MultivariateStatistics();
		for (int scenario=0;scenario<sampleSize;scenario++) {
			MultivariateStatistics scenarioStats = new MultivariateStatistics();
			for (int stage=0;stage<numStages;stage++) {
				scenarioStats.add(stageStatistics.get(stage).getDataPoint(scenario));
			}
			result.add(scenarioStats.getMean());
		}
		return result; 
	}	


	@Override
	public Random getGenerator() {
		return generator;
	}




	public int getSampleSize() {
		return sampleSize;
	}

	public int getNumStages() {
		return numStages;
	}

	public TimeSeriesSample bootstrap() {
		bootstrap=true;
		return this;
	}

	public TimeSeriesSample streaming() {
		bootstrap=false;
		return this;
	}

	public void setNextIndex(int index) {
		sampleIndex=index;
	}
	
	public int nextIndex() {return sampleIndex;}

    public boolean isBootstrap() {
    	return bootstrap;
    }

	@Override
	public synchronized State getInitialState() {
		int sampleNumber;
		// Bootstrap draws a path uniformly with the generator, so the generator must be set; each
		// builder constructor sets one.
		if (bootstrap) 	sampleNumber=generator.nextInt(sampleSize);
		else {
			// Streaming cycles through the paths in storage order: with 3 paths, the indices
			// 0,1,2,3,4 give paths 0,1,2,0,1.
			sampleNumber=sampleIndex++%sampleSize;
		}
		// The copy has its own values and makes copies of later nodes as it is walked, so changes
		// by the caller never reach the stored path.
		return ((NestedState) states.get(sampleNumber)).copy();
	}


	public List<OrderStatistics> getStates(String variable) {
		return getRandomVariables(new RandomVariable(variable));		
	} 
	
	/**
	 * Fills one OrderStatistics per stage with the variable's value on every path at that stage.
	 */
	public List<OrderStatistics> getRandomVariables(RandomVariable variable) {

		List<OrderStatistics>  result= new ArrayList<OrderStatistics>(numStages);

		for (int stage=0;stage<numStages;stage++) result.add(new OrderStatistics());
		for (State state : states) {
			for (int stage=0;stage<numStages;stage++) {
				result.get(stage).add(variable.getValue(state));
				if (stage<numStages-1) state=state.nextState();
			}
		}
		return result;
	} 
	
	/**
	 * Replays a recorded path: nextState returns the stored successor instead of drawing a new
	 * one, and gives null after the last stage. Every other call but a copy's values goes to the wrapped state, so
	 * getExpectedState follows that state's own model, not the sample.
	 */
	public class NestedState implements State {
		private State current;
		NestedState next;
		// A handed-out copy's own values, so that callers who change them (a lattice moving its centres) leave the sample as it is.
		private double[] values;

		NestedState(State now) {
			this.current=now;
		}

		@Override
		public State nextState() {
			// A stored node, which has no values of its own, returns its shared successor. A copy
			// returns a copy of the successor, so copying spreads along the path one step at a
			// time. Both return null after the last stage.
			return (values == null || next == null) ? next : next.copy();
		}

		NestedState copy() {
			// The copy shares the wrapped state and the successor link but clones the values.
			NestedState copy = new NestedState(current);
			copy.next = next;
			copy.values = current.getValues().clone();
			return copy;
		}

		@Override
		public double getValue(String variable) {
			Integer index = current.getStateVariables().get(variable);
			// A name missing from the map falls through to the wrapped state's getValue.
			return (values == null || index == null) ? current.getValue(variable) : values[index];
		}

		@Override
		public Map<String, Integer> getStateVariables() {
			return current.getStateVariables();
		}

		@Override
		public double[] getValues() {
			return (values == null) ? current.getValues() : values;
		}

		@Override
		public State getExpectedState(int periodsAhead) {
			return current.getExpectedState(periodsAhead);
		}

		@Override
		public String toString() {
			return current.toString();				
		}
		
	}

	@Override
	public Map<String, Integer> getStateVariables(int stage) { 
		// The stage is ignored, and every stage gets the map of the first path's head.
		return states.get(0).getStateVariables();
	}

	public String[] getStateVariableNames() {

		return states.get(0).getStateVariables().keySet().toArray(new String[0]);
	}

	/**
	 * Number of values in the first path's head.
	 */
	public int getDim() {
		return states.get(0).getValues().length;

	} 

}
