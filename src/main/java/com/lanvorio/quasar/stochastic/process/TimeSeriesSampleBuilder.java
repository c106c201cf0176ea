/*
 * Fills a TimeSeriesSample from one of four sources: a simulated process, lists of states, a
 * three-dimensional array with names, or a CSV file. Each constructor links the states of every
 * path into a chain of NestedState nodes, stores the heads in states, and adds every stage's
 * values to that stage's statistics. The array and CSV constructors also build one mean state per
 * stage.
 */
package com.lanvorio.quasar.stochastic.process;

import com.lanvorio.quasar.tools.math.MultivariateStatistics;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TimeSeriesSampleBuilder extends TimeSeriesSample {

	TimeSeriesSampleBuilder(MarkovProcess process,int sampleSize,int numStages) {
		this.generator=process.getGenerator();
		states=Collections.synchronizedList(new ArrayList<State>(sampleSize));
		stageStatistics=new ArrayList<MultivariateStatistics>(sampleSize);	
		for (int stage=0;stage<numStages;stage++) stageStatistics.add(new MultivariateStatistics());


		int cpus = Runtime.getRuntime().availableProcessors();

		ExecutorService es=Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

		Collection<Callable<Object>> tasks = new ArrayList<>();

		// Splits the paths into one contiguous range per processor. For example, 10 paths on 4
		// processors give chunk 3 and the ranges 0-3, 3-6, 6-9 and 9-10; any range that starts
		// past sampleSize is empty.
		final int chunk=(int) Math.ceil(1.*sampleSize/cpus);

		for (int cpu=0;cpu<cpus;cpu++) {

			final int from=cpu*chunk;
			final int  to=Math.min((cpu+1)*chunk, sampleSize);

			tasks.add(Executors.callable(new Runnable() {

				@Override
				public void run() {
					try {
						for (int sample=from;sample<to;sample++) {
							// Tasks call process.getInitialState concurrently, so the process must
							// allow that. Paths enter states in the order they finish, not by
							// index.
							State state=process.getInitialState();
							NestedState currentstate = new NestedState(state);
							NestedState head = currentstate;
							double[][] path = new double[numStages][];
							path[0] = state.getValues();
							for (int stage=1;stage<numStages;stage++) {
								state=state.nextState();
								path[stage] = state.getValues();
								NestedState nextState = new NestedState(state);
								currentstate.next=nextState;
								currentstate=nextState;
							} 	
							// A path is stored with all its stage values at once, so data point i of
							// every stage belongs to path i.
							synchronized (states) {
								states.add(head);
								for (int stage=0;stage<numStages;stage++) stageStatistics.get(stage).add(path[stage]);
							}
						}

					} catch (Throwable t) {
						t.printStackTrace();
					}
				}			

			}			
					)
					);
		}
		try {
			// invokeAll blocks until every task has finished, so sampleSize and numStages are set
			// only once all paths are in.
			es.invokeAll(tasks);

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		es.shutdown();
		this.sampleSize=sampleSize;
		this.numStages=numStages;

	}	


	/**
	 * numStages comes from the first path. Every path must have at least that many states, and
	 * longer ones are cut to it. The given states are wrapped in nodes, not copied.
	 */
	TimeSeriesSampleBuilder(List<List<State>> sample) {
		this.generator=new Random();
		sampleSize=sample.size();
		numStages=sample.get(0).size();
		states=Collections.synchronizedList(new ArrayList<State>(sampleSize));
		this.stageStatistics=new ArrayList<MultivariateStatistics>(sample.size());
		for (int i=0;i<numStages;i++) this.stageStatistics.add(new MultivariateStatistics());

		for (int sampleNumber=0;sampleNumber<sampleSize;sampleNumber++) {

			State now=sample.get(sampleNumber).get(0);	
			NestedState currentstate = new NestedState(now);
			states.add(currentstate);
			this.stageStatistics.get(0).add(now.getValues());
			for (int stage=1;stage<numStages;stage++) {
				now=sample.get(sampleNumber).get(stage);	
				this.stageStatistics.get(stage).add(now.getValues());
				NestedState next = new NestedState(now);
				currentstate.next=next;
				currentstate=next;
			}
		}	
	}	


	/**
	 * Indexed as sample[path][stage][variable]. The name at names[i] maps to column i, and every
	 * stage gets its own map with the same content.
	 */
	TimeSeriesSampleBuilder(double[][][] sample,String[] names) {
		this.generator=new Random();
		this.sampleSize=sample.length;
		this.numStages=sample[0].length;
		this.states=Collections.synchronizedList(new ArrayList<State>(sampleSize));
		this.stageStatistics=new ArrayList<MultivariateStatistics>(sample.length);
		List<Map<String,Integer>> keys=new ArrayList<Map<String,Integer>>(numStages);	
		for (int i=0;i<numStages;i++) {
			this.stageStatistics.add(new MultivariateStatistics());
			Map<String,Integer> keyMap=new LinkedHashMap<String,Integer>();
			for (int index=0;index<names.length;index++) keyMap.put(names[index], index);
			keys.add(keyMap);
		}

		for (int sampleNumber=0;sampleNumber<sampleSize;sampleNumber++) {
			State now=new SampleState(this,keys.get(0),sample[sampleNumber][0],0);	
			NestedState current = new NestedState(now);
			this.states.add(current);
			this.stageStatistics.get(0).add(sample[sampleNumber][0]);
			for (int stage=1;stage<numStages;stage++) {
				now=new SampleState(this, keys.get(stage), sample[sampleNumber][stage],stage);
				this.stageStatistics.get(stage).add(sample[sampleNumber][stage]);
				NestedState next = new NestedState(now);
				current.next=next;
				current=next;
			}
		}	 
		// One state per stage, built from the mean of that stage's data points.
		meanStates=new ArrayList<State>(numStages);

		for (int stage=0;stage<numStages;stage++) {	

			meanStates.add(new SampleState(this, keys.get(stage), stageStatistics.get(stage).getMean(),stage));
		}
	}

	TimeSeriesSampleBuilder(String filename) throws IOException {
		generator=new Random();
		stageStatistics=new ArrayList<MultivariateStatistics>();

		FileInputStream in = new FileInputStream(filename+".csv");
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		// Column names start at the third column and map to positions counted from 0; the first
		// two columns hold sample and stage.
		String[] firstLine = reader.readLine().split(",");
		Map<String,Integer> header=new LinkedHashMap<String,Integer>();
		for (int column=2;column<firstLine.length;column++) header.put(firstLine[column],column-2);
		int dim=header.size();
		int sample=0,stage=0;
		String line;
		List<State> states=new ArrayList<State>();
		NestedState now=null;
		while ((line=reader.readLine())!=null) {
			String[] strings = line.split(",");
			sample=Integer.parseInt(strings[0]);
			stage=Integer.parseInt(strings[1]);
			double[] value = new double[dim];
			// Empty cells read as 0. So do cells past the end of a short row, since split drops
			// trailing empty strings.
			for (int index=2;index<strings.length;index++) value[index-2]=strings[index].isEmpty()?0: Double.parseDouble(strings[index]);
			// A stage's statistics are created the first time its number appears, so rows must
			// reach stage numbers in order without gaps.
			if (stage>=stageStatistics.size()) stageStatistics.add(new MultivariateStatistics());
			stageStatistics.get(stage).add(value);

			SampleState nextState=new SampleState(this,header,value,stage);
			// Stage 0 starts a new path and any other stage is appended to the path begun last, so
			// a file must list each path's rows together and in stage order.
			if (stage==0) {
				now=new NestedState(nextState);
				states.add(now);

			} else {
				NestedState next = new NestedState(nextState);
				now.next=next;
				now=next;
			}
		}
		in.close();
		reader.close();
		this.states=states;
		// The counts come from the last row. If it reads 4,11, the sample has 5 paths of 12
		// stages, so that row must carry the highest numbers.
		this.numStages=stage+1;
		this.sampleSize=sample+1;


		meanStates=new ArrayList<State>(numStages);

		for (int i=0;i<numStages;i++) {	
			meanStates.add(new SampleState(this, header, stageStatistics.get(i).getMean(),i));
		}
	}

}
