package com.lanvorio.quasar.optimizer;

import com.lanvorio.quasar.model.DecisionProblem;
import com.lanvorio.quasar.stochastic.process.MarkovProcess;
import com.lanvorio.quasar.tools.io.Log;

import java.util.Random;

/**
 * Builder for an instance of the StaticOptimizer class that can be used to solve the multi stage static deterministic program.
 *
 */
public class StaticOptimizerBuilder {
        
    private DecisionProblem problem; // Holds the decision problem model.
    
    private MarkovProcess process; // Holds the stochastic process model.
    
    private int threads; // Holds the number of threads for the optimization.
    
    private LINEARSOLVER solver;
    
    private boolean expectations; // Passed on to the optimizer.
    
    static{
        // Initializes the Logger.
        Log.getLogger();
    }
    
    /**
     * Creates a builder for an instance of the StaticOptimizer.
     * @param problem The decision problem.
     * @param process The stochastic process.
     */
    private StaticOptimizerBuilder(DecisionProblem problem, MarkovProcess process){
        
        if(problem.getNumStages() > 24)
            throw new IllegalStateException("The trial version of QUASAR is limited to problems with 24 stages.");
        
        this.threads = Runtime.getRuntime().availableProcessors();
        this.solver = LINEARSOLVER.SULUM;
        this.expectations = true;
        
        this.problem = problem;
        this.process = process;
        process.getGenerator();
        
    }
    
    public static StaticOptimizerBuilder create(DecisionProblem problem, MarkovProcess process){
        return new StaticOptimizerBuilder(problem, process);
    }
    
    /**
     * Sets the number of parallel threads for the solution of the problem.
     * @param threads The number of threads that shall be used for the optimization.
     * @return The Builder object.
     */
    public StaticOptimizerBuilder numberOfThreads(int threads){
        this.threads = threads;
        return this;
    }
    
    public StaticOptimizerBuilder updateExpectations(boolean expectations){
        this.expectations = expectations;
        return this;
    }
    
    /**
     * Accepts a random number generator; it is not used.
     * @param generator The random number generator for a sample path in the stochastic process.
     * @return The Builder object.
     */
    public StaticOptimizerBuilder generator(Random generator){
        return this;
    }
    
    /**
     * Method sets the parameter for the LP solver.
     * @param solver The LP solver.
     * @return The Builder object.
     */
    public StaticOptimizerBuilder linearSolver(LINEARSOLVER solver){
        this.solver = solver;
        return this;
    }
    
    /**
     * Builds the static optimizer.
     * @return The static optimizer.
     */
    public StaticOptimizer build(){
        
        // Creates an instance of the StaticOptimizer and passes the parameters to its constructor.
        return new StaticOptimizer(problem, process, threads, solver, null, expectations);
    }
}
