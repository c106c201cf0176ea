/*
 * Builds a SparseLattice scenario tree from a time series through chained setters and a final
 * build(). build() clusters the rows into numNodes centers by online competitive learning. It then
 * estimates one Markov transition matrix per cycle position from consecutive rows, by nearest
 * center or by fuzzy membership. Every later stage gets a copy of all centers, linked to the
 * previous stage by the matrix for its cycle position. Stage 0 holds either every center weighted
 * by the chain's steady state, or a single root at a given initial state.
 */
package com.lanvorio.quasar.stochastic.lattice;

import com.lanvorio.quasar.tools.collections.MetricTree;
import com.lanvorio.quasar.tools.math.DISTANCE;
import com.lanvorio.quasar.tools.math.Matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.math3.linear.RealMatrix;

public class DataDrivenLattice {

  private boolean periodic = false;
  private boolean transformed = false;
  private boolean fuzzy = false;
  private double[][] transformMatrix;
  /**
   * Stays 0 unless increaseTransitionFrequency sets it; build changes the matrices only for values
   * above 1.
   */
  private int transitionFactor;
  /**
   * Holds half of the window passed to periodic, not the window itself.
   */
  private int halfWindow;
  private String[] variableNames;
  private String[] transformedNames;
  private double[][] data;
  private DISTANCE distance = DISTANCE.SQUARED;
  private int numStages;
  private double[] weights;
  private int dimension;
  private int passes;
  /**
   * Number of cycle positions and so of transition matrices; it stays 1 unless periodic is called.
   */
  private int period = 1;
  /**
   * One generator serves center initialization, the shuffles and the built SparseLattice.
   */
  private Random random = new Random();
  private int numNodes;
  private int skipCount;
  private double[] initialState;

  private DataDrivenLattice(
      double[][] data, 
      String[] variableNames,
      int numStages, 
      int numNodes) {

    // Rows must have one column per variable name, and reading data[0] also requires at least one
    // row.
    if (data[0].length != variableNames.length) {
      throw new IllegalArgumentException("Number of variable names does not match dimensionality of the data matrix.");
    }
    if (data.length < numNodes) {
      throw new IllegalArgumentException("The number of nodes must be strictly less than the sample size.");
    }
    this.data = data;
    this.variableNames = variableNames;
    this.numStages = numStages;
    this.dimension = variableNames.length;
    this.numNodes = numNodes;
    // By default the competitive learning makes as many passes as there are nodes.
    this.passes = numNodes;
  }
  
  public DataDrivenLattice fuzzyTransitions() {
    this.fuzzy = true;
    return this;
  }
  
  public DataDrivenLattice initialState(double[] state) {
    this.initialState = state;
    return this;
  }

  /**
   * Sets the distance metric to use to calculate distances.
   * Defaults to SQUARED distance.
   */
  public DataDrivenLattice distanceMeasure(DISTANCE distance, double[] weights) {
    if (weights.length != this.dimension) {
      throw new IllegalArgumentException("The number of weights does not match the "
          + "number of variable names.");
    }
    this.distance = distance;
    // These weights drive center learning and transition estimation; after a transform, build
    // replaces them with ones.
    this.weights = weights;
    return this;
  }
  
  /**
   * Sets the offset into the cycle of empirical transition matrices.
   */
  public DataDrivenLattice skip(int skipCount) {
    // build uses it modulo the period: stage 0 reads matrix skipCount % period and stage j reads
    // matrix (j + skipCount - 1) % period.
    this.skipCount = skipCount;
    return this;
  }
  
  public static DataDrivenLattice createLatticeFromData(
      double[][] data, 
      String[] variableNames, 
      int numStages, 
      int numNodes) {
    
    return new DataDrivenLattice(data, variableNames, numStages, numNodes);
  }
  
  public DataDrivenLattice transformStates(double[][] transformMatrix, String[] transformedNames) {
    if (transformMatrix[0].length != transformedNames.length) {
      throw new IllegalArgumentException("The column dimension of the V matrix must be equal "
          + "to the length of the vector of variables names.");
    }
    if (transformMatrix.length != this.variableNames.length) {
      throw new IllegalArgumentException("The row dimension of the V matrix must be equal "
          + "to columns dimensio of the data matrix.");
    }
    // Not applied until build, after the transitions are estimated, so clustering and estimation
    // run on the original variables.
    this.transformMatrix = transformMatrix;
    this.transformed = true;
    this.transformedNames = transformedNames;
    return this;
  }
  
  public DataDrivenLattice periodic(int period, int halfWindow) {
    if (period < halfWindow) {
      throw new IllegalArgumentException("The window size cannot be greater than the cylce length.");
    }
    this.periodic = true;
    // For example periodic(12, 4) stores 2, so each bin spans rows index-2 through index+2.
    this.halfWindow = halfWindow / 2;
    this.period = period;
    return this;
  }
  
  public DataDrivenLattice numPasses(int passes) {
    if (passes <= 0) {
      throw new IllegalArgumentException("The number of sweeps for the competitive learning "
          + "algorithm must be greater than zero..");
    }
    this.passes = passes;
    return this;
  }
  
  /**
   * This increases the frequency of transition. If the period is weekly say, but the transition
   * matrix was generated at monthly frequency, then this increases the apparent transition
   * frequency to weekly.
   */
  public DataDrivenLattice increaseTransitionFrequency(int factor) {
    if (factor <= 0) {
      throw new IllegalArgumentException("The factor in which the transition frequency ought to "
          + "increase must be greater than zero.");
    }
    this.transitionFactor = factor;
    return this;
  }
  
  public SparseLattice build() {
    if (this.weights == null) {
      this.weights = new double[this.dimension];
      Arrays.fill(this.weights, 1.0);
    }
    
    double[][] states = this.data;
    int n;
    double C,alpha; 
    n = states.length;      // Number of observations

    // Initial node centers are drawn at random from the observations
    double[][] centers = new double[this.numNodes][];
    for (int i=0;i<this.numNodes;i++) {
      // Cloned so that learning moves a copy and not the data row; two centers may start from the
      // same row.
      centers[i] = states[this.random.nextInt(n)].clone();
    }
    // C is 10 per node, so 5 nodes give C 50: alpha is 1 on the first row of a pass and 0.5 by row
    // 50.
    C = this.numNodes * 10; // Time constant
    
    // Shallow copy of the row array: shuffling reorders references without touching this.data or
    // the rows.
    double[][] shuffled = states.clone();
    
    // stochastic learning of node centers
    for (int m=0;m<this.passes;m++) {
      // Fisher-Yates shuffle, so each pass visits the rows in a fresh random order.
      for(int j=shuffled.length-1; j>0; j--){
          int randIndex = random.nextInt(j+1);
          double[] tmp = shuffled[randIndex];
          shuffled[randIndex] = shuffled[j];
          shuffled[j] = tmp;
      }
      for(int i=0;i<n;i++) {
        // i restarts at 0 each pass, so every pass begins with a full step of alpha 1 onto its
        // first row.
        alpha = C / (C + i);    // Adaptation parameter

        double[] state = shuffled[i];

        int closest = this.nearestState(centers, state);

        double[] node = centers[closest];

        for(int k=0;k<node.length;k++) {
          // Only the winning center moves, in place in centers, a fraction alpha toward the row.
          node[k] += (alpha * (state[k] - node[k]));
        }
      }
    }

    List<double[][]> bins;
    List<double[][]> matrices = new ArrayList<double[][]>(this.period);
    double[][] trans;

    for (int i=0;i<this.period;i++) {
      // Without periodic, period is 1 and the whole series forms a single bin.
      if (!this.periodic) {
        bins = new LinkedList<>();
        bins.add(this.data);
      } else {
        bins = makeBins(this.data, i, this.period, this.halfWindow);
      }

      // Get transition matrix for each cycle
      trans = !this.fuzzy ? this.estimateTransitions(bins, centers, centers)
          : this.estimateFuzzyTransitions(bins, centers, centers);

      // Bump up the transition frequency to the desired value
      if (this.transitionFactor > 1) {
        trans = new Matrix(trans).root(this.transitionFactor).getData();
      }

      matrices.add(trans);
    }

    // The transform runs after the matrices exist, so only the node values change. The weights
    // become ones sized for the transformed variables, and the lattice and the initial-state match
    // then use them.
    if (this.transformed) {
      this.applyTransform(centers);

      this.weights = new double[this.transformedNames.length];
      Arrays.fill(this.weights, 1.0);
    }

    SparseLattice lattice = this.createSparseLattice();
    Map<String, Integer> nameMap = indexNames(this.transformed ? this.transformedNames : this.variableNames);
    
    LatticeNode[] previous = new LatticeNode[this.numNodes];
    LatticeNode[] current;
    
    if(this.initialState == null) {
      // Stage 0 then holds every center, each weighted by its steady-state probability under the
      // matrix for cycle position skipCount % period.
      double[] steadyStates = steadyStateProbabilities(matrices.get(this.skipCount % period));

      // Add current state nodes
      for (int j=0;j<this.numNodes;j++) {
        previous[j] = lattice.addNode(0, centers[j].clone(), nameMap);
        previous[j].setUnconditionalProbability(steadyStates[j]);
      }      
    } else {
      LatticeNode root = lattice.addNode(0, this.initialState.clone(), nameMap);
      root.setUnconditionalProbability(1.0);
      // Only the nearest center's slot gets a parent and the other slots stay null, so stage 1 is
      // reached from the root alone.
      previous[nearestState(centers, this.initialState)] = root;
    }
    

    for (int j=1;j<this.numStages;j++) {
      current = new LatticeNode[this.numNodes];
      // Add node
      for (int i=0;i<this.numNodes;i++) {
        current[i] = lattice.addNode(j, centers[i].clone(), nameMap);
      }

      // Add a transition, parent to child only
      trans = matrices.get((j+this.skipCount-1) % this.period);
      for (int i=0;i<this.numNodes;i++) {
        for (int k=0;k<this.numNodes;k++) {
          // Zero-probability entries and null parents add no edge.
          if (trans[i][k] > 0.0 && previous[i] != null) {
            lattice.addTransition(previous[i], current[k], trans[i][k]);
          }
        }
      }

      previous = current;
    }

    lattice.finalizeLattice();
    return lattice;
  }


  private SparseLattice createSparseLattice() {
    double[][] w = new double[this.numStages][];
    for (int i=0;i<this.numStages;i++) {
      // Every stage shares the same weights array reference.
      w[i] = this.weights;
    }
    return new SparseLattice(this.numStages, 
        this.distance,
        w, 
        this.random);
  }


  /**
   * Names map to their column positions in order; a repeated name maps to its last position.
   */
  private static Map<String, Integer> indexNames(String[] names) {
    final var names2index = new LinkedHashMap<String, Integer>();

    var i = 0;
    for(var name: names) {
      names2index.put(name, i++);
    }

    return names2index;
  }


  private static double[] steadyStateProbabilities(double[][] transitionMatrix) {
    double[] steadyStateProbs = new double[transitionMatrix.length];

    RealMatrix transition = new Matrix(transitionMatrix).power(100);
    //For an ergodic chain, every row of the power converges to the steady-state distribution
    for (int i=0;i<transitionMatrix.length;i++) {
      // Once all rows agree, column i is constant, so the diagonal entry (i, i) gives state i's
      // probability. For example rows [0.9, 0.1] and [0.5, 0.5] give about 0.833 and 0.167.
      steadyStateProbs[i] = transition.getEntry(i, i);
      if (Double.isNaN(steadyStateProbs[i])) {
        throw new IllegalStateException("The Markov chain does not reach a steady-state.");
      }
    }
    return steadyStateProbs;
  }

  private void applyTransform(double[][] states) {
    RealMatrix z = new Matrix(states);
    RealMatrix transformer = new Matrix(this.transformMatrix);
    // Rows are centers: an n×d centers matrix times the d×t transform gives n×t transformed
    // centers.
    double[][] result = z.multiply(transformer).getData();

    for (int i=0;i<states.length;i++) {
      // Writes the rows back into the caller's array, so build's centers change in place.
      states[i] = result[i];
    }
  }

  private int nearestState(double[][] states, double[] node) {
    int index = 0;
    double currentDistance;
    double minimum = Double.POSITIVE_INFINITY;
    // Linear scan; the strict < keeps the lowest index on ties, and an empty array yields 0.
    for (int i=0;i<states.length;i++) {
      currentDistance = this.distance.getWeightedDistance(states[i], node, this.weights);
      if (currentDistance < minimum) {
        minimum = currentDistance;
        index = i;
      }
    }
    return index;
  }
  
  private double[][] estimateTransitions(List<double[][]> data, double[][] states0, double[][] states1) {
    double[][] transition = new double[this.numNodes][this.numNodes];
    MetricTree<Integer> states = new MetricTree(this.weights, this.distance);
    MetricTree<Integer> nextStates = new MetricTree(this.weights, this.distance);
    
    int index = 0;
    for (double[] node: states0) {
      // The stored value is the center's position, so getNearest yields a matrix row or column
      // index.
      states.add(node, index++);
    }
    
    index = 0;
    for (double[] node: states1) {
      nextStates.add(node, index++);
    }
    
    int currentState, nextState;
    
    for (double[][] realization: data) {
      // Counting restarts in each bin, so no transition is counted across bin boundaries.
      currentState = states.getNearest(realization[0]);
      
      for (int i=1;i<realization.length;i++) {
        nextState = nextStates.getNearest(realization[i]);
        transition[currentState][nextState]++;
        
        currentState = nextState;
      }
    }
    
    double sum;
    for (int i=0;i<states0.length;i++) {
      sum = 0.0;
      for (int j=0;j<states1.length;j++) {
        sum += transition[i][j];
      }
      
      // Rows without observed transitions are left at zero
      if (sum > 0.0) {
        for (int j=0;j<states1.length;j++) {
          // For example counts 2, 1, 1 become 0.5, 0.25, 0.25.
          transition[i][j] = transition[i][j] / sum;
        }
      } else {
        for (int j=0;j<states1.length;j++) {
          transition[i][j] = 0.0;
        }
      }
    }
    
    return transition;
  }

  /**
   * The result holds, for each pair of centers, the sum of membership products over consecutive
   * rows, with each row normalized to sum to 1.
   */
  private double[][] estimateFuzzyTransitions(List<double[][]> data, double[][] states0, double[][] states1) {
    double[][] transition = new double[this.numNodes][this.numNodes];
    
    double[] membershipY, membershipZ;
    
    for (double[][] realization: data) {
      membershipY = new double[this.numNodes];
      fuzzyMembership(states0, realization[0], membershipY, this.distance, this.weights);
      
      for (int i=1;i<realization.length;i++) {
        // A fresh zero array is needed because fuzzyMembership may set a single entry and return.
        membershipZ = new double[this.numNodes];
        fuzzyMembership(states1, realization[i], membershipZ, this.distance, this.weights);
        
        for (int j=0;j<this.numNodes;j++) {
          for (int k=0;k<this.numNodes;k++) {
            // Adds the outer product of the two memberships, spreading one observed step over all
            // center pairs.
            transition[j][k] += (membershipY[j] * membershipZ[k]);
          }
        }
        
        // Each row's membership is computed once and reused as the current state for the next
        // step.
        membershipY = membershipZ;
      }
    }
    // Rows that sum to 0 stay all zero.
    for (double[] row : transition) { double s = 0; for (double v : row) s += v; if (s > 0) for (int k = 0; k < row.length; k++) row[k] /= s; }
    
    return transition;
  }


  /**
   * Closer centers get larger membership: each entry is 1 / (sum of d_i / d_j), so the entries sum
   * to one. E.g. distances 1 and 2 give 1/1.5 = 0.667 and 1/3 = 0.333.
   */
  private static void fuzzyMembership(double[][] nodes, double[] state, double[] wMembership, DISTANCE method, double[] weights) {
    double sum;
    int c = nodes.length;
    double[] distance = new double[c];
    
    for (int i=0;i<c; i++) {
      distance[i] = method.getWeightedDistance(nodes[i], state, weights);
      // A zero distance means the state sits exactly on a center. That center gets full
      // membership, the rest keep the caller's zeros, and the early return keeps the next loop
      // from dividing by zero.
      if (distance[i] == 0.0) {
        wMembership[i] = 1.0;
        return;
      }
    }
    
    for (int i=0;i<c; i++) {
      sum = 0.0;
      
      for (int j=0;j<c;j++) {
        sum += (distance[i] / distance[j]);
      }
      
      wMembership[i] = 1.0 / sum;
    }
  }

  /**
   * @param period the length of the cycle
   * @param halfWindow the half-window size
   */
  public static List<double[][]> makeBins(double[][] data, int offset, int period, int halfWindow) {
    int index,row;
    int begin,end,length;
    List<double[][]> vec = new ArrayList<double[][]>();
    List<double[]> list;
    int current;

    for (index=0; index<data.length; index++) {
      current = index % period;
      if (current == offset) {
        // Find the boundaries for the bin
        begin = -1 * halfWindow;
        // With halfWindow 0 the window still spans index and index+1, so each bin can hold one
        // transition.
        end = Math.max(halfWindow, begin + 1);
        list = new ArrayList<double[]>(end - begin +1);

        for (current=begin;current<=end;current++) {
          row = index + current;

          if (row < 0 || row >= data.length) {
            continue;
          }

          list.add(data[row]);
        }

        // A single-row bin, cut off at the end of the data, holds no transition and is dropped.
        if (list.size() > 1) {
          vec.add(list.toArray(new double[0][]));
        }
      }
    }

    return vec;
  }

  public static double[][] makeBin(double[][] data, int offset, int period, int halfWindow) {
    int index,row;
    int current;
    List<double[]> list = new LinkedList<double[]>();

    for (index = 0; index < data.length; index++) {
      // Unlike makeBins, these windows span exactly -halfWindow..halfWindow and are joined into
      // one array, so overlapping windows repeat rows.
      current = index % period;
      if (current == offset) {
        for (current = -halfWindow; current <= halfWindow; current++) {
          row = index + current;

          if (row < 0 || row >= data.length) {
            continue;
          }

          list.add(data[row]);
        }
      }
    }

    return list.toArray(new double[0][]);
  }


}
