/*
 * Builds and holds a multi-stage scenario lattice, and lets the lattice itself be sampled as a
 * Markov process. The nodes of each stage sit in a weighted metric tree. A lattice is filled in
 * one of three ways: by simulating a process, by reading three CSV files, or by combining two
 * lattices stage by stage. Simulation first collects the variable names, then seeds nodes from
 * sampled paths, then maps many more simulated paths onto the nearest nodes to count transitions.
 * Every route ends in finalizeLattice, which prunes nodes that do not join a root to a leaf,
 * rebuilds the trees from the survivors and normalizes probabilities. Afterwards computeForecasts
 * can attach expected future states, storeCSV writes the three-file layout the reading constructor
 * parses, and the arithmetic methods rewrite node values.
 */
package com.lanvorio.quasar.stochastic.lattice;

import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.tools.collections.MetricTree;
import com.lanvorio.quasar.tools.io.Log;
import com.lanvorio.quasar.tools.math.DISTANCE;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Lattice whose nodes are kept in one metric tree per stage. It can be built by simulating a Markov process
 * or read from CSV files, and is itself a Markov process.
 */
public class SparseLattice implements Lattice, MarkovProcess {

    /**
     * Shared by all instances; the public constructor attaches it to the project log as its
     * parent.
     */
    final static Logger logger = Logger.getLogger(SparseLattice.class.getName());

    /**
     * One tree per stage, indexed by stage number, mapping a node's value vector to the node;
     * nearest-neighbour lookups into these trees turn simulated states into lattice nodes.
     */
    List<MetricTree<LatticeNode>> trees;
    private Collection<LatticeNode> rootNodes;
    private Collection<LatticeNode> leafNodes;
    /**
     * Per stage, one weight per state variable, at the position given by that stage's keys map;
     * the array for a stage is handed to that stage's tree when the tree is created.
     */
    double[][] weights;
    /**
     * Per stage, a map from state variable name to its position in the value vectors of that
     * stage.
     */
    List<Map<String, Integer>> keys;

    int numStages;

    /**
     * While nodes are being added this doubles as the next node index; finalizeLattice replaces it
     * with the number of nodes that survive pruning.
     */
    private int nodeCount;
    /**
     * Set by finalizeLattice to the difference between the node count before and after pruning.
     */
    private int removedCount;
    private long arcCount;

    /**
     * Becomes true only when computeForecasts finishes, and stays true afterwards.
     */
    private boolean forecastsComputed;

    DISTANCE distance;

    Random generator;
    boolean useExpectation;


    /**
     * Reads the lattice written by storeCSV from three files that share the given prefix. The
     * stage file must be read first, because node rows are parsed to the per-stage weight length
     * and keyed with the stage maps. The node file must precede the transition file, because
     * transition rows refer to nodes by the ids collected in the map. The generator argument goes
     * to each loaded node and is stored in the field only after loading.
     */
    SparseLattice(String fileName, DISTANCE distance, Random generator) {
        logger.info("Lattice: Reading lattice from CSV...");
        keys = new ArrayList<>();
        this.distance = distance;

        List<double[]> weights = new ArrayList<>();

        loadStages(fileName + "_stages.csv", keys, weights);
        this.weights = weights.toArray(new double[0][]);
        this.numStages = keys.size();

        this.trees = new ArrayList<>();
        // Trees start empty; loadNodes fills them with the nodes it reads.
        for (int i = 0; i < numStages; i++) this.trees.add(MetricTree.createWeightedMetricTree(distance, this.weights[i], new LatticeNode[0]));

        HashMap<Integer, LatticeNode> nodes = new HashMap<>();
        loadNodes(fileName + "_nodes.csv", nodes, this.trees, this.keys, generator);
        loadTransitions(fileName + "_transitions.csv", nodes);

        // Root and leaf sets are rebuilt here from stage membership, because loadNodes creates
        // nodes without marking them.
        this.rootNodes = new HashSet<>(trees.get(0).size());
        this.leafNodes = new HashSet<>(trees.get(numStages - 1).size());

        for (int i = 0; i < numStages; ++i) {
            for (LatticeNode node : this.trees.get(i).getValues()) {
                if (i == 0) {
                    node.makeRoot();
                    // Root nodes without a probability get a uniform one
                    if (node.getUnconditionalProbability() == 0) node.setUnconditionalProbability(1. / this.trees.get(0).size());
                    this.rootNodes.add(node);
                }
                if (i == numStages - 1) {
                    node.makeLeaf();
                    this.leafNodes.add(node);
                }
                // Runs in ascending stage order, so every node of an earlier stage has been
                // processed before any node of a later stage.
                node.computeUnconditionalProbabilities();
            }
        }

        this.generator = generator;
        // Prunes nodes without a root-to-leaf connection and normalizes the loaded root
        // probabilities.
        this.finalizeLattice();
    }


    /**
     * Builds the product of two lattices with the same stage count and distance. Each pair of
     * nodes, one from x and one from y at the same stage, becomes one node whose values are x's
     * values followed by y's. Its root probability and its transition probabilities are the
     * products of the two inputs. For example, stages with 2 and 3 nodes give a stage with 6
     * nodes.
     */
    public static SparseLattice combine(SparseLattice x, SparseLattice y) {
        if (x.getNumStages() != y.getNumStages()) {
            throw new IllegalArgumentException("Both lattices must have the same number of stages.");
        }

        // The two distances are compared with != on references, so both lattices must hold the
        // same distance object.
        if (x.distance != y.distance) {
            throw new IllegalArgumentException(String.format("Both lattices have different distance measures: %s, %s", x.distance.toString(), y.distance.toString()));
        }

        int numStages = x.getNumStages();
        double[][] weights = new double[numStages][];
        for (int stage = 0; stage < numStages; ++stage) {
            // Weights are concatenated in the same order as the values, x first and y second, so
            // each weight stays aligned with its variable.
            weights[stage] = ArrayUtils.addAll(x.weights[stage], y.weights[stage]);
        }

        SparseLattice newLattice = new SparseLattice(numStages, x.distance, weights, x.getGenerator());

        // Holds the previous stage's pair-to-node table; it is null at stage 0, and it is only
        // read when the stage is greater than zero.
        Map<Node, Map<Node, LatticeNode>> lastNodes = null;
        for (int stage = 0; stage < numStages; ++stage) {
            Map<String, Integer> keys = new LinkedHashMap<>();

            // y's variable indices are shifted by the number of x's variables; for example, x keys
            // {a:0, b:1} and y keys {c:0} give {a:0, b:1, c:2}. A name present in both maps ends
            // up with y's shifted index.
            int yOffset = x.getKeys().get(stage).size();
            keys.putAll(x.getKeys().get(stage));

            for (String key : y.getKeys().get(stage).keySet()) {
                keys.put(key, y.getKeys().get(stage).get(key) + yOffset);
            }

            Map<Node, Map<Node, LatticeNode>> nodes = new HashMap<>();
            for (Node nodeA : x.getNodes(stage)) {
                Map<Node, LatticeNode> nestedNodes = new HashMap<>();
                nodes.put(nodeA, nestedNodes);
                for (Node nodeB : y.getNodes(stage)) {
                    double[] values = ArrayUtils.addAll(nodeA.getValues(), nodeB.getValues());
                    // Nodes are added stage by stage, in order, which addNode(int, double[], Map)
                    // needs in order to store this stage's keys at the right position.
                    LatticeNode newNode = newLattice.addNode(stage, values, keys);
                    nestedNodes.put(nodeB, newNode);
                    if (stage == 0) {
                        // At stage 0 the product of the two root probabilities is stored, so
                        // independent roots of 0.5 and 0.4 give 0.2.
                        newNode.setUnconditionalProbability(nodeA.getUnconditionalProbability() * nodeB.getUnconditionalProbability());
                    }
                }
            }

            if (stage > 0) {
                for (Node predA : lastNodes.keySet()) {
                    for (Node predB : lastNodes.get(predA).keySet()) {
                        LatticeNode pred = lastNodes.get(predA).get(predB);
                        for (Node succA : predA.getSuccessors()) {
                            for (Node succB : predB.getSuccessors()) {
                                // Each arc of the product joins pair (predA, predB) to pair
                                // (succA, succB), with the product of the two source transition
                                // probabilities; arcs of 0.5 and 0.4 give 0.2.
                                double probability = predA.getTransitionProbability(succA) * predB.getTransitionProbability(succB);
                                newLattice.addTransition(pred, nodes.get(succA).get(succB), probability);
                            }
                        }
                    }
                }
            }
            lastNodes = nodes;
        }

        // The product root probabilities already sum to 1 when each input's did; finalizeLattice
        // still prunes the lattice and renormalizes.
        newLattice.finalizeLattice();

        return newLattice;
    }


    /**
     * Creates an empty lattice with one weighted tree per stage. The weights array is kept as
     * given, without copying, and must have at least numStages rows. keys starts empty and is
     * filled by build or by addNode with a keys map.
     */
    public SparseLattice(int numStages, DISTANCE distance, double[][] weights, Random generator) {
        logger.setParent(Log.getLogger());
        this.numStages = numStages;
        this.distance = distance;

        this.weights = weights;

        this.trees = new ArrayList<>(this.numStages);
        this.rootNodes = new HashSet<>();
        this.leafNodes = new HashSet<>();
        this.generator = generator;

        this.keys = new ArrayList<>(this.numStages);

        for (int i = 0; i < this.numStages; ++i) {
            this.trees.add(MetricTree.createWeightedMetricTree(this.distance, this.weights[i], new LatticeNode[0]));
        }

    }


    // ---------- BUILD LATTICE -----------

    public SparseLattice build(MarkovProcess process, int[] pathCounts, int trials, int numThreads) {

        // The order matters. Keys must exist before nodes are created, seeded nodes must exist
        // before simulated paths can be snapped to them, and only finalizeLattice turns the
        // collected counts into a usable lattice.
        this.keys = SparseLattice.collectStateVariables(process, this.numStages);
        this.addStateNodes(process, pathCounts);
        this.simulatePaths(process, trials, numThreads);
        this.finalizeLattice();
        return this;
    }


    /**
     * Seeds the node set by sampling paths from the process. Path number k adds a node at a stage
     * only when k is below that stage's count. With pathCounts {1, 5, 20}, for example, 20 paths
     * are generated and the stages get 1, 5 and 20 nodes. pathCounts must have at least numStages
     * entries.
     */
    void addStateNodes(MarkovProcess process, int[] pathCounts) {

        int maxPaths = 0;
        for (int i = 0; i < pathCounts.length; i++) {
            if (pathCounts[i] > maxPaths) {
                maxPaths = pathCounts[i];
            }
        }

        //initialize states from sampling
        for (int pathStart = 0; pathStart < maxPaths; pathStart++) {
            // Start at a new root node
            State state = null;
            // Every path is generated through all stages even when no node is added at some of
            // them, because each later state comes from nextState of the state before it.
            for (int stage = 0; stage < this.numStages; stage++) {
                // Generate state variables
                state = (stage > 0) ? state.nextState() : process.getInitialState();
                // Add node if necessary
                if (pathStart < pathCounts[stage]) {
                    this.addNode(stage, state);
                }
            }
        }
    }


    /**
     * Splits the trials into contiguous chunks, one chunk per thread, and waits for all of them
     * through invokeAll. With 10 trials and 4 threads, for example, chunkSize is 3 and the ranges
     * are [0,3), [3,6), [6,9) and [9,10). A thread whose start is not below its end does no work.
     */
    void simulatePaths(final MarkovProcess process, int trials, int numThreads) {

        final ExecutorService executor = Executors.newFixedThreadPool(numThreads);
        final Collection<Callable<Object>> tasks = new ArrayList<>();
        final int chunkSize = (int) Math.ceil(1.0 * trials / numThreads);
        final AtomicLong forwardCounter = new AtomicLong();

        for (int thread = 0; thread < numThreads; ++thread) {
            final int start = thread * chunkSize;
            final int end = Math.min((thread + 1) * chunkSize, trials);

            tasks.add(Executors.callable(new Runnable() {
                @Override
                public final void run() {
                    // An exception inside a task is printed and ends only that task's remaining
                    // paths; the other chunks keep running.
                    try {
                        for (int i = start; i < end; ++i) {
                            simulatePath(process, forwardCounter);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }));
        }

        try {
            executor.invokeAll(tasks);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The pool is shut down only after invokeAll has returned, or after it was interrupted.
        executor.shutdown();
    }

    /**
     * Simulates one path and snaps each state to the nearest existing node of its stage. For a
     * non-root stage it adds one count to the arc from the previous node to that node. At stage 0
     * it instead adds one to the root node's unconditional probability, and finalizeLattice later
     * turns these counts into fractions, so root counts of 30 and 70 become 0.3 and 0.7.
     */
    void simulatePath(MarkovProcess process, AtomicLong forwardCounter) {
        // Start at a new root node
        State state = null;
        LatticeNode predecessor = null;
        // Iterate over all stages of the lattice
        for (int stage = 0; stage < this.numStages; stage++) {

            // Generate state variables
            state = (stage > 0) ? state.nextState() : process.getInitialState();

            // Get node
            LatticeNode successor = trees.get(stage).getNearest(state.getValues());

            // Store transition and increment counters
            if (stage > 0) {
                // Several threads may follow paths through the same node, so the lookup-or-create
                // on its successor map is done under that node's lock.
                synchronized (predecessor) {
                    Accumulator transitionAccumulator = predecessor.successors.get(successor);
                    // The first visit of an arc creates it with weight 1 through addTransition;
                    // later visits increment the existing accumulator.
                    if (transitionAccumulator != null) transitionAccumulator.increment();
                    else this.addTransition(predecessor, successor, 1);
                }
            } else {
                // Root counts are updated under the root node's lock, because all threads start
                // their paths at stage 0.
                synchronized (successor) {
                    successor.unconditionalProbability += 1.0;
                }
            }
            // The node just reached becomes the source of the arc counted at the next stage.
            predecessor = successor;
        }
    }


    /**
     * Creates a node from a process state, files it in its stage's tree under the state's values,
     * and marks it as a root or a leaf from its stage alone. The node gets the current nodeCount
     * as its index, and the counter is then incremented.
     */
    public Node addNode(int stageIndex, State state) {
        final double[] values = state.getValues();
        final LatticeNode node = new LatticeNode(this, this.nodeCount++, stageIndex, state, generator);
        this.trees.get(stageIndex).add(values, node);
        // Determine whether the node is a root or leaf node
        if (stageIndex == 0) {
            node.makeRoot();
            this.rootNodes.add(node);
        }
        if (stageIndex == this.numStages - 1) {
            node.makeLeaf();
            this.leafNodes.add(node);
        }
        return node;
    }


    /**
     * Creates a node from raw values and a keys map, with the same index, tree and root or leaf
     * rules as the State variant. The keys map is stored the first time a stage is reached.
     * Because List.add(index, ...) fails for an index past the end, stages must first be reached
     * in ascending order.
     */
    public LatticeNode addNode(int stageIndex, double[] values, Map<String, Integer> keys) {
        if (this.keys.size() <= stageIndex) this.keys.add(stageIndex, keys); // Store state variable keys (name to index map)
        final LatticeNode node = new LatticeNode(this, this.nodeCount, stageIndex, values, keys, generator);
        this.trees.get(stageIndex).add(values, node);
        // Determine whether the node is a root or leaf node
        if (stageIndex == 0) {
            node.makeRoot();
            this.rootNodes.add(node);
        }
        if (stageIndex == this.numStages - 1) {
            node.makeLeaf();
            this.leafNodes.add(node);
        }
        this.nodeCount++;
        return node;
    }


    /**
     * Only the forward arc gets the weight; the backward link starts at 0 and is filled when
     * finalizeLattice computes posterior probabilities for non-root nodes.
     */
    public void addTransition(LatticeNode predecessor, LatticeNode successor, double weight) {
        predecessor.addSuccessor(successor, weight);
        successor.addPredecessor(predecessor, 0);
    }


    /**
     * Removes empty and hanging nodes, normalizes root probabilities and computes the node probabilities.
     */
    public void finalizeLattice() {

        logger.info("Lattice: Removing empty and hanging nodes...");

        /*
         * 1) Walk forward from root nodes so that nodes not leading to a leaf node get removed
         * 2) Walk backward from leaf nodes so that non-root nodes without predecessors get removed
         */
        Set<LatticeNode> spannedLatticeNodes = new HashSet<>();

        // Both passes add to the same set, and a node can only enter it while it has a link to
        // walk from. Leaves therefore enter only through pruneBackward, and roots only through
        // pruneForward. Running both passes is what makes the set include both ends.
        this.pruneForward(spannedLatticeNodes);
        this.pruneBackward(spannedLatticeNodes);

        // Clear trees & leaf nodes and re-add only nodes spanning the lattice (i.e., having existing leaf and root nodes above and below)
        for (int stage = 0; stage < this.numStages; stage++) this.trees.get(stage).clear();
        this.leafNodes.clear();
        this.rootNodes.clear();
        int remainingNodeCount = 0;
        for (LatticeNode node : spannedLatticeNodes) {
            remainingNodeCount++;
            this.trees.get(node.getStage()).add(node.getCenter(), node);
            if (node.isLeafNode()) this.leafNodes.add(node);
            if (node.isRootNode()) this.rootNodes.add(node);
        }

        // nodeCount still holds every node ever created at this point, so the difference is the
        // number of nodes pruned away.
        this.removedCount = this.nodeCount - remainingNodeCount;
        this.nodeCount = remainingNodeCount; // update node count

        logger.info("Lattice: Finalizing lattice...");

        // Normalize Root probabilities
        SparseLattice.normalizeRootProbabilities(this.rootNodes);

        // Arcs are recounted from the pruned lattice, replacing any count accumulated while
        // loading.
        this.arcCount = 0;
        for (int i = 0; i < this.numStages; i++) {
            for (LatticeNode node : this.trees.get(i).getValues()) {
                node.computeUnconditionalProbabilities();
                // Leaves have no outgoing arcs and roots have no incoming ones, so each
                // normalization is skipped for the end where there is nothing to normalize.
                if (!node.isLeafNode()) node.normalizeTransitions();
                if (!node.isRootNode()) node.computePosteriorProbabilities();
                this.arcCount += node.successors.size();
            }
        }

        if (this.removedCount > 0) logger.info(String.format("Lattice: %d nodes have been removed from the lattice.", this.removedCount));
        logger.info(String.format("Lattice: The final lattice has %d stages, %d nodes with %d root node(s) and %d leaf nodes, and %d arcs.", this.numStages, this.nodeCount, this.rootNodes.size(), this.leafNodes.size(), this.arcCount));
    }


    /**
     * Starting with the leaf nodes, recursively prune the lattice to retain only nodes connected to a leaf
     */
    private void pruneBackward(Set<LatticeNode> remainingLatticeNodes) {

        // Only leaves that have at least one predecessor are kept and used as starting points.
        Set<LatticeNode> leafNodes = new HashSet<>();
        for (LatticeNode leafNode : this.leafNodes) {
            if (leafNode.hasPredecessors()) {
                leafNodes.add(leafNode);
                remainingLatticeNodes.add(leafNode);
            }
        }

        //initialize stack
        Set<LatticeNode> stack = leafNodes;

        // Works as a breadth-wise sweep. Each round processes the nodes found in the previous
        // round and collects their neighbours for the next, until a round finds none.
        while (!stack.isEmpty()) {
            Set<LatticeNode> currentStage = stack;
            stack = new HashSet<>();

            // remove nodes from successor if does not have predecessor from previous stages
            for (LatticeNode node : currentStage) {
                //prune nodes and arcs if no predecessors
                if (!node.isRootNode() && !node.hasPredecessors()) {
                    remainingLatticeNodes.remove(node);
                    for (LatticeNode successor : node.successors.keySet()) {
                        stack.add(successor);
                        successor.predecessors.remove(node);
                    }
                }
                //walk backwards
                else {
                    // A node with predecessors is kept, and its predecessors are queued, so the
                    // walk climbs toward the roots.
                    for (LatticeNode predecessor : node.predecessors.keySet()) {
                        stack.add(predecessor);
                        remainingLatticeNodes.add(node);
                    }
                }
            }
        }
    }


    /**
     * Starting with the root nodes, recursively prune the lattice to retain only nodes connected following some successor trail to a leaf node
     */
    private Set<LatticeNode> pruneForward(Set<LatticeNode> remainingLatticeNodes) {

        //initialize root nodes
        Set<LatticeNode> rootNodes = new HashSet<>();
        for (LatticeNode node : this.rootNodes) {
            // A root that has no successors is never queued. The >= test also excludes a root
            // whose probability is NaN.
            if (node.hasSuccessors() && node.getUnconditionalProbability() >= 0) {
                rootNodes.add(node);
                remainingLatticeNodes.add(node);
            }
        }

        //initialize stack
        Set<LatticeNode> stack = rootNodes;

        while (!stack.isEmpty()) {
            Set<LatticeNode> currentStage = stack;
            stack = new HashSet<>();

            // remove non-leaf nodes that do not have successors in following stages
            for (LatticeNode node : currentStage) {
                //prune nodes and arcs if no successors
                if (!node.isLeafNode() && !node.hasSuccessors()) {
                    remainingLatticeNodes.remove(node);
                    for (LatticeNode predecessor : node.predecessors.keySet()) {
                        stack.add(predecessor);
                        predecessor.successors.remove(node);
                    }
                }
                //walk forward
                else {
                    // A node is recorded as kept only inside this loop, so a leaf reached here is
                    // not added; leaves enter the set through pruneBackward.
                    for (LatticeNode successor : node.successors.keySet()) {
                        stack.add(successor);
                        remainingLatticeNodes.add(node);
                    }
                }
            }
        }
        return remainingLatticeNodes;
    }


    /**
     * Scales root probabilities so that they sum to 1; for example, 2, 1 and 1 become 0.5, 0.25
     * and 0.25. It throws if any root is negative or NaN, or if the sum is not positive.
     */
    private static void normalizeRootProbabilities(Collection<LatticeNode> rootNodes) {
        // Validate root probabilities
        double rootProbabilitySum = 0;
        for (LatticeNode rootNode : rootNodes) {
            double rootProbability = rootNode.getUnconditionalProbability();
            rootProbabilitySum += rootProbability;
            if (Double.isNaN(rootProbability) || rootProbability < 0) {
                throw new IllegalStateException("Cannot build a lattice because there are root nodes with negative probability.");
            }
        }
        // Normalize or throw exception if all root probabilities are zero
        if (rootProbabilitySum <= 0) throw new IllegalStateException("Cannot build a lattice because there are no root nodes with probability greater zero.");
        else {
            for (LatticeNode rootNode : rootNodes) {
                rootNode.setUnconditionalProbability(rootNode.getUnconditionalProbability() / rootProbabilitySum);
            }
        }
    }


    /**
     * Each call draws a root at random by its probability, so the lattice can start paths the way
     * any other Markov process does.
     */
    @Override
    public State getInitialState() {
        return this.getRootNode();
    }


    public boolean hasForecasts() {
        return this.forecastsComputed;
    }


    /**
     * Fills expected future states backward, from the second-to-last stage down to stage 0,
     * because a node's forecasts are built from its successors' forecasts. Each stage gets a new
     * pool, and all its nodes are computed in parallel before the next earlier stage starts. N
     * counts the stages after the current one; with 4 stages, stage 1 gets N = 2.
     */
    public synchronized SparseLattice computeForecasts() {

        double startTime = System.nanoTime();

        for (int stage = this.numStages - 2; stage >= 0; --stage) {
            final int N = this.numStages - stage - 1;
            ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
            Collection<Callable<Object>> tasks = new ArrayList<>();
            for (final LatticeNode node : this.trees.get(stage).getValues()) tasks.add(new Callable<Object>() {
                @Override
                public Object call() {
                    return computeForecast(node, N);
                }
            });
            try {
                List<Future<Object>> futures = executor.invokeAll(tasks);
                // Calling get surfaces any exception thrown by a task. It is printed, and the loop
                // goes on to the next stage.
                for (Future<Object> future : futures) future.get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
            executor.shutdownNow();
        }

        double runTime = System.nanoTime() - startTime;
        logger.info(String.format("Lattice: Computed expected future states for all nodes... (%.3f seconds)", runTime / 1e9));

        this.forecastsComputed = true;
        return this;
    }


    /**
     * Computes the expected states of the next N stages of a node from the values and forecasts of its successors.
     */
    private Boolean computeForecast(LatticeNode node, int N) {
        double[][] expectations = new double[N][];
        for (Node successor : node.getSuccessors()) {
            LatticeNode latticeSuccessor = (LatticeNode) successor;
            double transitionProbability = node.getTransitionProbability(successor);
            double[] values = latticeSuccessor.getValues();
            if (expectations[0] == null) {
                expectations[0] = new double[values.length];
            }
            for (int i = 0; i < values.length; i++) {
                expectations[0][i] += values[i] * transitionProbability;
            }
            // When N is 1 the successors are leaves, and their forecasts, which are never
            // computed, are not read.
            if (N > 1) {
                State[] successorForecasts = latticeSuccessor.expectedStates;
                for (int n = 1; n < N; n++) {
                    double[] forecastValues = successorForecasts[n - 1].getValues();
                    if (expectations[n] == null) {
                        expectations[n] = new double[forecastValues.length];
                    }
                    for (int i = 0; i < forecastValues.length; i++) {
                        expectations[n][i] += forecastValues[i] * transitionProbability;
                    }
                }
            }
        }
        // The forecast for step n+1 belongs to stage stage+n+1, so it is labelled with that
        // stage's variable keys.
        List<Map<String, Integer>> forecastKeys = this.getKeys().subList(node.getStage() + 1, node.getStage() + N + 1);
        node.expectedStates = new State[N];
        for (int n = 0; n < N; n++) {
            node.expectedStates[n] = node.new ForecastState(n + 1, expectations[n], forecastKeys.get(n));
        }
        return Boolean.TRUE;
    }


    public SparseLattice setGenerator(Random generator) {
        this.generator = generator;
        return this;
    }


    /**
     * Copies the values entry by entry into the existing arrays instead of replacing them, so each
     * stage tree keeps the array it was created with. Lengths are taken from the current weights,
     * so each row of the argument must be at least as long.
     */
    public SparseLattice setWeights(double[][] weights) {
        // Update tree weights
        for (int stage = 0; stage < this.numStages; ++stage)
            for (int i = 0; i < this.weights[stage].length; ++i)
                this.weights[stage][i] = weights[stage][i];
        return this;
    }

    @Override
    public Random getGenerator() {
        return generator;
    }


    @Override
    public Collection<Node> getRootNodes() {
        // The double cast only changes the static type; the result is the lattice's own root set.
        return (Collection<Node>) (Collection<?>) this.rootNodes;
    }


    @Override
    public Node getRootNode() {
        // Samples a root by walking the cumulative probabilities in list order. For example, roots
        // of 0.2, 0.5 and 0.3 with p = 0.6 pass the first root at 0.2 and stop at the second once
        // the total is 0.7. If the total stays below p, the last root is returned.
        List<LatticeNode> rootNodes = this.trees.get(0).getValues();
        if (rootNodes.size() == 1) return rootNodes.get(0);
        double p = this.generator.nextDouble();
        Iterator<LatticeNode> iterator = rootNodes.iterator();
        LatticeNode rootNode = iterator.next();
        for (double x = rootNode.getUnconditionalProbability(); x < p && iterator.hasNext(); x += rootNode.getUnconditionalProbability())
            rootNode = iterator.next();
        return rootNode;
    }


    @Override
    public int getNumRootNodes() {
        return this.rootNodes.size();
    }


    @Override
    public Collection<Node> getLeafNodes() {
        return (Collection<Node>) (Collection<?>) this.leafNodes;
    }


    @Override
    public List<Node> getNodes(int stageIndex) {
        return (List<Node>) (List<?>) this.trees.get(stageIndex).getValues();
    }


    @Override
    public List<List<Node>> getAllNodes() {
        List<List<Node>> allNodes = new ArrayList<>(this.numStages);
        for (int i = 0; i < numStages; i++) allNodes.add((List<Node>) (List<?>) this.trees.get(i).getValues());
        return allNodes;
    }


    @Override
    public int getNumStages() {
        return this.numStages;
    }


    @Override
    public int getNumNodes() {
        return this.nodeCount;
    }


    @Override
    public Node getNode(int stageIndex, State state) {
        // An exact value match is tried first, and the nearest node by the stage's weighted
        // distance is used only if there is none.
        Node node = this.trees.get(stageIndex).get(state.getValues());
        if (node == null) node = this.trees.get(stageIndex).getNearest(state.getValues());
        return node;
    }


    @Override
    public Node getNode(Node predecessor, State state) {
        // A null predecessor means a root is being looked up, so stage 0 is searched; otherwise
        // the stage after the predecessor's.
        return this.getNode((predecessor != null) ? (predecessor.getStage() + 1) : 0, state);
    }


    // ---------- CSV IMPORT/EXPORT -----------

    public SparseLattice storeCSV(String fileName) {

        // Writes the three files in the layout the reading constructor parses; node ids written to
        // the nodes file are the ones the transitions file refers to.
        this.saveStages(fileName + "_stages.csv");
        this.saveNodes(fileName + "_nodes.csv");
        this.saveTransitions(fileName + "_transitions.csv");

        return this;
    }


    private void saveStages(String fileName) {

        FileOutputStream outFile = null;
        try {
            outFile = new FileOutputStream(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outFile));

        try {
            out.write("Stage,StateVarName,Weight");
            out.newLine();

            for (int stage = 0; stage < this.numStages; stage++) {
                for (String key : getKeys().get(stage).keySet()) {
                    // One row per variable, in key order. The weight is fetched through the
                    // variable's index, so reading the rows back in the same order restores the
                    // same index mapping.
                    out.write(String.valueOf(stage) + "," + String.valueOf(key) + "," + String.valueOf(weights[stage][getKeys().get(stage).get(key)]) + "\n");
                }
            }

            out.close();


        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void saveNodes(String fileName) {

        FileOutputStream outFile = null;
        try {
            outFile = new FileOutputStream(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outFile));

        try {
            out.write("Stage,NodeId,UnconProb,CenterCoord...");
            out.newLine();

            for (int i = 0; i < this.numStages; i++) {
                for (Node node : this.trees.get(i).getValues()) {

                    StringBuilder sb = new StringBuilder();
                    // Each row is the stage, the node index and the unconditional probability,
                    // followed by every coordinate of the node's center.
                    sb.append(String.valueOf(i) + "," + String.valueOf(node.getIndex()) + "," + String.valueOf(node.getUnconditionalProbability()));

                    for (Double d : ((LatticeNode) node).getCenter()) {
                        sb.append("," + String.valueOf(d));
                    }

                    out.write(sb.toString());
                    out.newLine();
                }
            }

            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void saveTransitions(String fileName) {

        FileOutputStream outFile = null;
        try {
            outFile = new FileOutputStream(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outFile));

        try {
            out.write("NodeId,NodeId,TransProb,PostProb");
            out.newLine();

            for (int i = 0; i < this.numStages - 1; i++) {
                // Stops before the last stage, because leaf nodes have no successors to write.
                for (Node node : this.trees.get(i).getValues()) for (Node successor : node.getSuccessors())
                    out.write(String.valueOf(node.getIndex()) + "," + successor.getIndex() + "," + String.valueOf(node.getTransitionProbability(successor))
                            + "," + String.valueOf(successor.getPosteriorProbability(node)) + "\n");
            }

            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void loadNodes(String fileName, Map<Integer, LatticeNode> nodes, List<MetricTree<LatticeNode>> trees, List<Map<String, Integer>> keys, Random generator) {

        FileInputStream inFile = null;
        try {
            inFile = new FileInputStream(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(inFile));

        try {
            in.readLine();

            String line;
            while ((line = in.readLine()) != null) {
                // String.split keeps empty fields in the middle of a line, so an empty probability
                // column still leaves the coordinates starting at position 3.
                String[] x = line.split(",");
                int stage = Integer.parseInt(x[0]);
                int nodeIndex = Integer.parseInt(x[1]);
                // The coordinate count comes from the stage's weight count, so the stages file
                // must list exactly as many variables as there are coordinates.
                double[] values = new double[this.weights[stage].length];

                for (int i = 0; i < values.length; i++) {
                    values[i] = Double.parseDouble(x[3 + i]);
                }

                LatticeNode node = new LatticeNode(this, nodeIndex, stage, values, keys.get(stage), generator);

                // An empty probability field leaves the node's probability as the node sets it;
                // the constructor later gives zero-probability roots a uniform share.
                if (!x[2].isEmpty()) {
                    node.setUnconditionalProbability(Double.parseDouble(x[2]));
                }

                // Ids index one map across all stages, so they must be unique over the whole
                // lattice for the transitions to join the right nodes.
                nodes.put(nodeIndex, node);
                trees.get(stage).add(values, node);
                this.nodeCount++;
            }

            in.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Groups rows into stages and assigns each variable the next index within its stage. A stage
     * closes whenever the stage column changes, so rows must be grouped by stage. For example,
     * rows 0,a,1 / 0,b,2 / 1,a,1 give keys [{a:0,b:1}, {a:0}] and weights [[1,2], [1]].
     */
    private static void loadStages(String fileName, List<Map<String, Integer>> keys, List<double[]> weights) {

        FileInputStream inFile = null;
        try {
            inFile = new FileInputStream(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(inFile));

        try {
            in.readLine();

            String line;
            int stage = 0;
            int i = 0;
            Map<String, Integer> map = new LinkedHashMap<>();
            List<Double> list = new LinkedList<>();

            while ((line = in.readLine()) != null) {
                String[] x = line.split(",");
                int lineStage = Integer.parseInt(x[0]);
                if (lineStage != stage) {
                    weights.add(ArrayUtils.toPrimitive(list.toArray(new Double[list.size()])));
                    keys.add(map);
                    map = new LinkedHashMap<>();
                    list = new LinkedList<>();
                    i = 0;
                    stage = lineStage;
                }
                map.put(x[1], i++);
                list.add(Double.parseDouble(x[2]));
            }
            // The stage still open when input ends has not been added by the loop, so it is added
            // here.
            weights.add(ArrayUtils.toPrimitive(list.toArray(new Double[list.size()])));
            keys.add(map);

            in.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void loadTransitions(String fileName, Map<Integer, LatticeNode> nodes) {

        FileInputStream inFile = null;
        try {
            inFile = new FileInputStream(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(inFile));

        try {
            in.readLine();

            String line;
            while ((line = in.readLine()) != null) {
                String[] x = line.split(",");

                int predecessorId = Integer.parseInt(x[0]);
                int successorId = Integer.parseInt(x[1]);

                // Each row sets both directions at once: the transition probability on the
                // predecessor and the posterior probability on the successor.
                nodes.get(predecessorId).addSuccessor(nodes.get(successorId), Double.parseDouble(x[2]));
                nodes.get(successorId).addPredecessor(nodes.get(predecessorId), Double.parseDouble(x[3]));
                // This running count is replaced when finalizeLattice recounts the arcs of the
                // pruned lattice.
                this.arcCount++;
            }

            in.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Return all variable names associated with this process
     *
     * @return list of string variable names
     */
    public List<Map<String, Integer>> getKeys() {
        return this.keys;
    }


    /**
     * Collect all variable names associated with this process.
     */
    static List<Map<String, Integer>> collectStateVariables(MarkovProcess process, int numStages) {
        List<Map<String, Integer>> list = new ArrayList<>(numStages);
        // Position i of the result holds the process's variable map for stage i.
        for (int stage = 0; stage < numStages; stage++) list.add(process.getStateVariables(stage));
        return list;
    }


    public void useProcessExpectation(boolean flag) {
        this.useExpectation = flag;
    }

    @Override
    public boolean hasNode(int stage, Node node) {
        // Checks the values of the stage tree's map, so it asks whether this exact node is stored
        // at that stage.
        return this.trees.get(stage).getMap().containsValue(node);
    }

    /**
     * Unpack state
     *
     * @param stage
     * @return map of variable names to their indices
     */
    @Override
    public Map<String, Integer> getStateVariables(int stage) {
        return this.keys.get(stage);
    }


    // ----------------- ELEMENTARY FUNCTIONS -------------------------


    public SparseLattice exp() {
        // Writes exp of each entry back into the array that getValues returns, for every node of
        // every stage, and returns this so calls can be chained.
        for (List<Node> nodes : this.getAllNodes()) {
            for (Node node : nodes) {
                double[] values = node.getValues();
                for (int i = 0; i < values.length; i++)
                    values[i] = Math.exp(values[i]);
            }
        }
        return this;
    }


    public SparseLattice log() {
        // Math.log gives NaN for negative entries and negative infinity for zero.
        for (List<Node> nodes : this.getAllNodes()) {
            for (Node node : nodes) {
                double[] values = node.getValues();
                for (int i = 0; i < values.length; i++)
                    values[i] = Math.log(values[i]);
            }
        }
        return this;
    }


    public SparseLattice sinh() {
        for (List<Node> nodes : this.getAllNodes()) {
            for (Node node : nodes) {
                double[] values = node.getValues();
                for (int i = 0; i < values.length; i++)
                    values[i] = Math.sinh(values[i]);
            }
        }
        return this;
    }


    public SparseLattice arcsinh() {
        // Uses log(x + sqrt(x^2 + 1)), the inverse of sinh; for example, 0 maps to 0 and sinh(1)
        // maps back to 1.
        for (List<Node> nodes : this.getAllNodes()) {
            for (Node node : nodes) {
                double[] values = node.getValues();
                for (int i = 0; i < values.length; i++)
                    values[i] = Math.log(values[i] + Math.sqrt(values[i] * values[i] + 1.0));
            }
        }
        return this;
    }


    // --------- BASIC OPERATIONS (per stage and dimension) ------------

    public SparseLattice mul(double[][] values) {
        // Applies one vector per stage to every node of that stage, entry by entry; for example,
        // the factor (2, 0.5) turns the node (4, 6) into (8, 3). Every node's dimension must equal
        // the vector's length.
        if (values.length != this.numStages)
            throw new IllegalArgumentException("The length of the array must be equal to the number of stages for this lattice.");
        for (int stage = 0; stage < this.numStages; stage++) {
            for (Node node : this.getNodes(stage)) {
                // Check argument
                double[] v = node.getValues();
                if (values[stage].length != v.length)
                    throw new IllegalArgumentException("The dimensionality of the array does not match the dimensionaliyt of the state.");
                // Multiply the array
                for (int i = 0; i < v.length; i++)
                    v[i] *= values[stage][i];
            }
        }
        return this;
    }

    public SparseLattice mul(double[][][] values) {
        if (values.length != this.numStages)
            throw new IllegalArgumentException("The length of the array must be equal to the number of stages for this lattice.");
        for (int stage = 0; stage < this.numStages; stage++) {
            List<Node> nodes = this.getNodes(stage);
            // Vectors are matched to nodes by their position in the stage's node list. Supplying
            // more vectors than nodes is accepted, and the extra vectors are ignored.
            if (values[stage].length < nodes.size())
                throw new IllegalArgumentException("The number of vectors provided for each stage must be equal to the number of nodes at that stage.");
            for (int j = 0; j < nodes.size(); j++) {
                double[] v = nodes.get(j).getValues();
                // Check argument
                if (values[stage][j].length != v.length)
                    throw new IllegalArgumentException("The dimensionality of the array does not match the dimensionaliyt of the state.");
                // Multiply the array
                for (int i = 0; i < v.length; i++)
                    v[i] *= values[stage][j][i];
            }
        }
        return this;
    }


    /**
     * Adds one vector per stage to every node of that stage, entry by entry; for example, adding
     * (1, -1) turns (4, 6) into (5, 5).
     */
    public SparseLattice add(double[][] values) {
        if (values.length != this.numStages)
            throw new IllegalArgumentException("The length of the array must be equal to the number of stages for this lattice.");
        for (int stage = 0; stage < this.numStages; stage++) {
            for (Node node : this.getNodes(stage)) {
                // Check argument
                double[] v = node.getValues();
                if (values[stage].length != v.length)
                    throw new IllegalArgumentException("The dimensionality of the array does not match the dimensionaliyt of the state.");
                // Add the array
                for (int i = 0; i < v.length; i++)
                    v[i] += values[stage][i];
            }
        }
        return this;
    }


    public SparseLattice add(double[][][] values) {
        if (values.length != this.numStages)
            throw new IllegalArgumentException("The length of the array must be equal to the number of stages for this lattice.");
        for (int stage = 0; stage < this.numStages; stage++) {
            List<Node> nodes = this.getNodes(stage);
            // Vectors match nodes by position in the stage's node list, as in mul; extra vectors
            // beyond the node count are skipped.
            if (values[stage].length < nodes.size())
                throw new IllegalArgumentException("The number of vectors provided for each stage must be equal to the number of nodes at that stage.");
            for (int j = 0; j < nodes.size(); j++) {
                double[] v = nodes.get(j).getValues();
                // Check argument
                if (values[stage][j].length != v.length)
                    throw new IllegalArgumentException("The dimensionality of the array does not match the dimensionaliyt of the state.");
                // Add the array
                for (int i = 0; i < v.length; i++)
                    v[i] += values[stage][j][i];
            }
        }
        return this;
    }

}
