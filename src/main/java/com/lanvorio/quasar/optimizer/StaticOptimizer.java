package com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.model.Constraint;
import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.model.DecisionVariable;
import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.stochastic.process.State;
import com.lanvorio.quasar.tools.io.Log;
import com.lanvorio.quasar.tools.math.Statistics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/**
 * Static Optimizer
 */
public class StaticOptimizer {
    
    /** The user selection for the linear solver. */
    LINEARSOLVER solver;

    /** The user defined decision problem. */
    DecisionProblem problem;
    
    /** The user defined stochastic process. */
    private MarkovProcess process;
    
    /** The number of threads. */
    private int threads;
    
    /** The number of stages. */
    int stages;
    
    /** Logger for QUASAR. */
    private static final Logger logger = Logger.getLogger(StaticOptimizer.class.getSimpleName());
    
    
    /**
     * Constructor for the Static Optimizer.
     * 
     * @param problem The decision problem.
     * @param process The stochastic process.
     * @param threads The number of threads.
     * @param solver The user selection for the linear solver.
     * @param key Not used.
     */
    public StaticOptimizer(DecisionProblem problem, MarkovProcess process, int threads, LINEARSOLVER solver, String key, boolean expectations) {
        
        this.problem = problem;
        this.process = process;
        this.threads = threads;
        this.solver = solver;
        this.stages = problem.getNumStages();
        
        logger.setParent(Log.getLogger());
    }
    
    /**
     * Returns a policy that solves the static model from a given stage.
     * @return Static Optimizer Policy instance.
     */
    public Policy getPolicy() {
        return new PoolingPolicy(stages, threads, process);
    }
    
    
    /**
     * Uses the static optimizer to find perfect foresight solutions for a fixed number of sample paths.
     * @param scenarios The number of scenarios for which a perfect foresight solution should be computed.
     * @return A set of multi stage solutions.
     */
    public Simulation getClairvoyantSolution(int scenarios) {
        
        logger.info(String.format(getClass().getSimpleName()+": Computing %d perfect foresight solutions...", scenarios));
        
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        
        Collection<Callable<List<Solution>>> tasks = new ArrayList<>(scenarios);
        List<List<Solution>> solutions = new ArrayList<>(scenarios);
        BlockingQueue<StageModel> models = new LinkedBlockingQueue<>();
        
        for(int i=0; i<threads; i++){
            models.add(new StageModel(0, problem.isMaximization()));
        }
        
        // Accumulates the total rewards
        Statistics statistics = new Statistics();
        
        for(int k = 0; k < scenarios ; k++){
            
            tasks.add(new Callable<List<Solution>>(){

                @Override
                public List<Solution> call() throws Exception {
                    StageModel model = models.take();
                    try {
                        return simulate(model, statistics);
                    } finally {
                        models.put(model);
                    }
                }
            });
        }
        
        try {
            List<Future<List<Solution>>> futureSolutions = executor.invokeAll(tasks);
            
            for (Future<List<Solution>> futureSolution : futureSolutions){
                solutions.add(futureSolution.get());
            }
        } catch (InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } finally {
            executor.shutdownNow();
        }
        
        logger.info(String.format("%s: Total reward stats:\n"
                + "\tMean \t%.2f\n"
                + " \tStdev\t%.2f\n"
                + " \t95%%CI\t%.2f",
                getClass().getSimpleName(), statistics.getMean(), statistics.getStandardDeviation(), statistics.getHalfwidth(0.95)));
        
        return new Simulation(solutions, statistics, process);
    }
    
    /**
     * Simulates a given scenario.
     * @param model The model that is capable of solving the MIP of the first stage.
     * @param statistics Collects information about the average total reward.
     * @return A list of solutions.
     */
    final List<Solution> simulate(StageModel model, Statistics statistics){
        
        // 1. Generate a sample path starting in the initial state of the stochastic process.
        List<State> path = new ArrayList<>(stages);
        State currentState;
        
        synchronized (process) {
            currentState = process.getInitialState();
        }
        
        // Simulate the stochastic process for the whole time horizon.
        for(int t = 0; t < stages; t++){
            // 1.1. At stage t, the state is observed and added to the sample path.
            path.add(currentState);
            
            // 1.2. If the time horizon has not been reached yet, the process transitions to the next state.
            if(t < stages-1)
                currentState = currentState.nextState();
        }
        
        // 2. Update the stochastic data in the MIP model.
        model.updateStochasticData(0, path);
        
        // 3. Solve the model, with the MIP of the first stage updated according to the information from the sample path.
        model.solve();
        
        // 4. Extract the solution of the model by stages.
        List<Solution> solution = new ArrayList<>(stages);
        double reward = 0;
        for(int t = 0; t < stages; t++){
            Solution stageSolution = model.buildSolution(t, path.get(t));
            reward += stageSolution.getReward();
            solution.add(stageSolution);
        }
        
        statistics.add(reward);
        
        // 5. Return the solution to the calling method;
        return solution;
    }
    
    /**
     * Uses the static optimizer to find a solution based on the expectations of the stochastic process.
     * @return A simulation with one path of a multi stage solutions.
     */
    public Simulation getExpectedValueSolution() {
        List<List<Solution>> solutions = new ArrayList<>(1);
        // Accumulates the total reward
        Statistics statistics = new Statistics();
        
        StageModel model = new StageModel(0, problem.isMaximization());
        logger.info(String.format(getClass().getSimpleName()+": Computing expected value solution ..."));
        
        // 1. Start in the initial state of the stochastic process.
        State currentState = process.getInitialState();
        
        // 2. Transition to the expected states.
        List<State> path = expectedStates(currentState, stages-1);
        
        // add the initial state to the path
        path.add(0, currentState);
        
        // 3. Update the stochastic data in the MIP model.
        model.updateStochasticData(0, path);
        
        // 4. Solve the model, with the MIP of the first stage updated according to the information from the sample path.
        model.solve();
        
        List<Solution> solutionPath = new ArrayList<>(stages);
        
        // 5. Extract the solution of the model by stages.
        double reward = 0;
        for(int t = 0; t < stages; t++){
            Solution stageSolution = model.buildSolution(t, path.get(t));
            reward += stageSolution.getReward();
            solutionPath.add(stageSolution);
        }
        solutions.add(solutionPath);
        
        statistics.add(reward);
        
        logger.info(String.format("%s: Total reward stats:\n"
                + "\tMean \t%.2f\n"
                + " \tStdev\t%.2f\n"
                + " \t95%%CI\t%.2f",
                getClass().getSimpleName(), statistics.getMean(), statistics.getStandardDeviation(), statistics.getHalfwidth(0.95)));
        
        // 6. Return the simulation to the calling method.
        return new Simulation(solutions, statistics, process);
    }
    
    
    /**
     * List of expected State objects of a Markov chain at consecutive time instants.
     * @param initialState Starting point of the Markov chain.
     * @param stages The number of (time) stages the chain is extended into the future.
     * @return The expected states.
     */
    static List<State> expectedStates(State initialState, int stages){
        
        List<State> targetStates = new ArrayList<>(stages);
        
        State currentState = initialState;
        for(int t = 0; t < stages; t++){
            // Computes the expected state based on the current state.
            currentState = currentState.getExpectedState(1);
            targetStates.add(currentState);
        }
        
        // Returns the sequence of expected states.
        return targetStates;
    }
    
    /**
     * Returns an approximated solution to the MIP model from a given point in time 
     * and an initial state of the stochastic process.
     * 
     * @param state The current state of the stochastic process.
     * @param currentTime The current stage.
     * @return A multi stage solution of the DP model.
     */
    public Simulation getExpectedValueSolution(State state, int currentTime) {
        
        if(currentTime > stages - 1)
            throw new IllegalArgumentException(String.format("The final stage of the decision problem is %d.", stages - 1));
        
        List<List<Solution>> solution = new ArrayList<>(1);
        
        // Accumulates the total reward
        Statistics statistics = new Statistics();
        
        StageModel model = new StageModel(currentTime, problem.isMaximization());
        logger.info(String.format(getClass().getSimpleName()+": Computing expected value solution ..."));
        
        // 1. Generate a path of expected states starting in the given state of the stochastic process.
        List<State> path = currentTime < stages - 1 ? expectedStates(state, (stages-currentTime)-1) : new ArrayList<State>(1);
        
        // add the initial state to the path
        path.add(0, state);
        
        // 2. Update the stochastic data in the MIP model.
        model.updateStochasticData(currentTime, path);
        
        // 3. Solve the model, with the MIP of the first stage updated according to the information from the sample path.
        model.solve();
        
        // 4. Extract the solution of the model by stages.
        List<Solution> solutionPath = new ArrayList<>(stages);
        
        double reward = 0;
        for(int t = currentTime; t < stages; t++){
            Solution stageSolution = model.buildSolution(t, path.get(t-currentTime));
            reward += stageSolution.getReward();
            solutionPath.add(stageSolution);
        }
        
        solution.add(solutionPath);
        
        statistics.add(reward);
        
        logger.info(String.format("%s: Total reward stats:\n"
                + "\tMean \t%.2f\n"
                + " \tStdev\t%.2f\n"
                + " \t95%%CI\t%.2f",
                getClass().getSimpleName(), statistics.getMean(), statistics.getStandardDeviation(), statistics.getHalfwidth(0.95)));
        
        // 5. Return the solution to the calling method;
        return new Simulation(solution, statistics, process);
    }
    
    /**
     * Class that implements a MIP model based on a subset of the stages within the decision horizon.
     */
    final class StageModel {
        
        private LPSolver solver;
        
        private List<Set<Constraint>> constraintsByStage;
        
        private List<Set<DecisionVariable>> randomObjVariables;
        private List<Set<Constraint>> randomConstraintsByStage;
        
        private Map<Constraint, Set<DecisionVariable>> futureVariables;
        private Map<Constraint, Set<DecisionVariable>> pastVariables;
        
        
        StageModel(int fromStage, boolean maximize){
            
            this.solver = new LPSolverImpl(problem.getName()+"_"+fromStage+"_"+Thread.currentThread().getId(), problem.isMaximization(), StaticOptimizer.this.solver);
            this.solver.setSense(maximize);
            
            this.constraintsByStage = new ArrayList<>(stages);
            
            this.randomObjVariables = new ArrayList<>(stages);
            this.randomConstraintsByStage = new ArrayList<>(stages);
            
            this.futureVariables = new HashMap<>();
            this.pastVariables = new HashMap<>();
            
            for(int t = 0; t < stages; t++){
                constraintsByStage.add(new HashSet<Constraint>());
                randomObjVariables.add(new HashSet<DecisionVariable>());
                randomConstraintsByStage.add(new HashSet<Constraint>());
            }
            
            buildModel(fromStage);
        }
        
        private void buildModel(int fromStage){
            /* ------ Add variables to the model. ------ */
            for (int t=fromStage; t<problem.getNumStages(); t++) {
                for(DecisionVariable var : problem.getVariables().get(t).values()) {
                    this.solver.addVariable(var);
                    
                    if(var.hasRandomObj()){
                        this.randomObjVariables.get(var.getStage()).add(var);
                    }
                }
            }
            
            /* -------- Iterate through the constraints. -------- */
            for (Constraint con : problem.getConstraints()) {
                if(con.getStage() >= fromStage){
                    constraintsByStage.get(con.getStage()).add(con);
                    
                    /* ------ Adds the relation type / sense to each constraint. ------ */
                    this.solver.addConstraint(con, con.getType());
                    
                    /* ------ Adds the right-hand sides to each constraint. ------ */
                    this.solver.setRHS(con, con.getRhs());
                    
                    if(con.hasCoefficients()){
                        
                        Map<DecisionVariable,Double> coefs = con.getCoefficients();
                        
                        /* ------ Iterate through the coefficients of the constraint. -------- */
                        for (DecisionVariable var : coefs.keySet()) {
                            if (var.getStage()>=fromStage){
                                /* ------ Adds the left-hand side of each constraint. ------ */
                                this.solver.setLHS(con, var, coefs.get(var));
                            }else{
                                if(!futureVariables.containsKey(con))
                                    futureVariables.put(con, new HashSet<DecisionVariable>());
                                
                                futureVariables.get(con).add(var);
                            }
                        }
                    }
                    
                    if(con.hasRandomCoefficients()){
                        
                        /* ------ Iterate through the coefficients of the constraint. -------- */
                        for (DecisionVariable var : con.getRandomCoefficients().keySet()) {
                            if (var.getStage() < fromStage){
                                if(!futureVariables.containsKey(con))
                                    futureVariables.put(con, new HashSet<DecisionVariable>());
                                
                                futureVariables.get(con).add(var);
                            }
                        }
                    }
                    
                    if(con.hasRandomCoefficients() || con.hasRandomConstant())
                        randomConstraintsByStage.get(con.getStage()).add(con);
                    
                }
                
                if(con.getStage()>fromStage)
                    recordSolutions(fromStage, con);
            }
            
        }
        
        private void recordSolutions(int fromStage, Constraint con){
            
            if(con.hasCoefficients()){
                
                Map<DecisionVariable,Double> coefs = con.getCoefficients();
                
                /* ------ Iterate through the coefficients of the constraint. -------- */
                for (DecisionVariable var : coefs.keySet()) {
                    if (var.getStage()<=fromStage){
                        if(!pastVariables.containsKey(con))
                            pastVariables.put(con, new HashSet<DecisionVariable>());
                        
                        pastVariables.get(con).add(var);
                        var.storeSolution();
                    }
                }
            }
            
            if(con.hasRandomCoefficients()){
                
                /* ------ Iterate through the coefficients of the constraint. -------- */
                for (DecisionVariable var : con.getRandomCoefficients().keySet()) {
                    if (var.getStage() <= fromStage){
                        if(!pastVariables.containsKey(con))
                            pastVariables.put(con, new HashSet<DecisionVariable>());
                        
                        pastVariables.get(con).add(var);
                        var.storeSolution();
                    }
                }
            }
        }
        
        /**
         * Solves the model with the current information of the stochastic process.
         */
        final void solve(){
            
            try {
                solver.solve();
            } catch (NoOptimalSolutionException e) {
                e.printStackTrace();
                throw new IllegalStateException();
            }
            
        }
        
        /**
         * Computes the reward of the current model from the resource state obtained from solving the decision model at the future stages.
         * 
         * @param stage The current stage.
         * @param source The path of states starting in the current state.
         * @param resourceState The solution values of the variables from earlier stages, by name.
         * @return The solution at the current stage.
         */
        final synchronized Solution solveForState(int stage, List<State> source, Map<String, Double> resourceState){
            
            updateStochasticData(stage, source);
            
            State currentState = source.get(0);
            
            for(Constraint con : futureVariables.keySet()){
                
                double rhs = 0;
                
                if( con.hasRandomConstant() )
                    rhs += con.getRandomConstant().getValue(currentState);
                else
                    rhs += con.getRhs();
                
                for(DecisionVariable var : futureVariables.get(con)){
                    
                    if(resourceState.containsKey(var.getName())){
                        double solution = resourceState.get(var.getName());
                        
                        if(con.hasRandomCoefficient(var))
                            rhs -= solution * con.getRandomLHS(var).getValue(currentState);
                        else
                            rhs -= solution * con.getLhs(var);
                    } else
                        throw new IllegalArgumentException(String.format("The resource state must hold a value for variable '%s' "
                                + "that is needed by constraint '%s'.", var.getName(), con.toString()));
                }
                
                solver.setRHS(con, rhs);
            }
            
            try {
                solver.solve();
            } catch (NoOptimalSolutionException e) {
                e.printStackTrace();
                throw new IllegalStateException();
            }
            
            Solution currentSolution = buildSolution(stage, source.get(0));
            attachDuals(currentSolution);
            
            return currentSolution;
        }
        
        /**
         * Converts the model into an independent Solution object.
         * @param stage The stage of the problem.
         * @param currentState The current state of the stochastic process.
         * @return MIP solution.
         */
        final Solution buildSolution(int stage, State currentState){
            
            // 1. Retrieves the information from the solution of the model.
            Solution sol = new Solution();
            
            // 1.1. The variables that are part of the model instance will hold a solution value for this stage.
            for (DecisionVariable var : problem.getVariables().get(stage).values()) {
                if(var.hasSolution()){
                    double solval = solver.getSolutionValue(var);
                    sol.putDecision(var.getName(), solval);
                }
            }
            
            // 1.2. The constraints will hold a dual value for this stage.
            for(Constraint con: constraintsByStage.get(stage)){
                if(con.hasSolution()){
                    double dual = solver.getDualValue(con);
                    sol.putDualSolution(con.getName(), dual);
                }
            }
            
            // 1.3. The reward collected in this solution.
            double reward = 0;
            
            for (DecisionVariable var : problem.getVariables().get(stage).values()) {
                
                if(randomObjVariables.get(stage).contains(var)){
                    reward += solver.getSolutionValue(var)
                            * var.getRandomObj().getValue(currentState);
                } else
                    reward += solver.getSolutionValue(var) * var.getObj();
            }
            
            sol.reward = reward;
            
            // 2. Stores the state of the stochastic process at this stage.
            sol.state = currentState;
            
            // 3. Return the solution object.
            return sol;
        }
        
        /**
         * Attaches to the solution the summed dual values of the constraints that use each earlier-stage variable.
         * @param solution The solution to be completed.
         */
        private void attachDuals(Solution solution) {
            
            Map<String,Double> resourceState = new HashMap<>();
            
            for(Constraint con : pastVariables.keySet()){
                
                double dual = solver.getDualValue(con);
                
                for(DecisionVariable var : pastVariables.get(con)){
                    
                    if(!resourceState.containsKey(var.getName()))
                        resourceState.put(var.getName(), dual);
                    else
                        resourceState.put(var.getName(), resourceState.get(var.getName()) + dual);
                }
            }
            
            solution.shadowPrices = resourceState;
            
        }
        
        /**
         * Updates the stochastic data in the model from the current information provided by the simulator.
         * @param fromStage The first time stage of the model.
         * @param path The simulated path that starts in the current state of the stochastic process.
         */
        final void updateStochasticData(int fromStage, List<State> path){
            
            for(State currentState : path){
                
                int t = fromStage++;
                
                for(Constraint con : randomConstraintsByStage.get(t)){
                    if(con.hasRandomConstant())
                        solver.setRHS(con, con.getRandomConstant().getValue(currentState) );
                    if(con.hasRandomCoefficients()){
                        
                        for(DecisionVariable var : con.getRandomCoefficients().keySet()){
                            solver.setLHS(con, var, con.getRandomLHS(var).getValue(currentState));
                        }
                    }
                }
                
                for(DecisionVariable var : randomObjVariables.get(t)){
                    solver.setObjectiveCoefficient(var, var.getRandomObj().getValue(currentState) );
                }
            }
        }
    }
    
    /**
     * Policy that solves the static model from the requested stage, keeping a pool of models per stage.
     */
    final class PoolingPolicy extends Policy {
        
        private Map<Integer,BlockingQueue<StageModel>> queues;
        
        PoolingPolicy(int stages, int threads, MarkovProcess process) {
            super(stages, threads, process, 1d);
            
            this.queues = new ConcurrentHashMap<>();
        }
        
        private StageModel takeModel(int stage){
            try {
                
                synchronized (queues) {
                    if(!queues.containsKey(stage)){
                        BlockingQueue<StageModel> queue = new LinkedBlockingQueue<>();
                        queue.put( new StageModel(stage, problem.isMaximization()) );
                        queues.put(stage, queue);
                    }
                }
                
                return queues.get(stage).take();
                
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw new IllegalStateException();
            }
        }
        
        @Override
        public final Solution getSolution(int stage, State currentState,
                Map<String, Double> resourceState) {
            
            if(stage > stages - 1)
                throw new IllegalArgumentException(String.format("The final stage of the decision problem is %d.", stages - 1));
            
            StageModel model = takeModel(stage);
            
            try{
                
                List<State> source;
                if(stage < stages-1)
                    source = StaticOptimizer.expectedStates(currentState, (stages-stage)-1);
                else
                    source = new ArrayList<>(1);
                
                // add the start state to the path
                source.add(0, currentState);
                
                return model.solveForState(stage, source, resourceState);
                
            }catch (Exception e) {
                e.printStackTrace();
                throw new IllegalStateException();
            }finally {
                // return the model to the pool of its stage, also when solving failed
                try {
                    if(!queues.containsKey(stage))
                        queues.put(stage, new LinkedBlockingQueue<StageModel>());
                    
                    queues.get(stage).put(model);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
