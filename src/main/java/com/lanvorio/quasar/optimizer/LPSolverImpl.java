/*
 * Adapts OR-tools MPSolver to the LPSolver interface. Insertion-ordered maps link each
 * LPConstraint and LPVariable to its MPConstraint or MPVariable, so later calls for bounds,
 * coefficients, duals and solutions can find them. Constraints are created with zero bounds by
 * type, and setRHS then moves the active bound. instanceOf replays variables, then constraints,
 * into a new solver. solve retries once after reset before failing.
 */
package com.lanvorio.quasar.optimizer;

import com.google.ortools.linearsolver.MPConstraint;
import com.google.ortools.linearsolver.MPObjective;
import com.google.ortools.linearsolver.MPSolver;
import com.google.ortools.linearsolver.MPVariable;
import com.lanvorio.quasar.tools.io.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class LPSolverImpl implements LPSolver
   {
   
   private MPSolver solver;
   private MPObjective objective;
   private boolean maximize;
   private String name;
   /**
    * Passed to MPSolver.setTimeLimit, which takes milliseconds, so this is 1000 seconds.
    */
   private long timeLimit = 1000000;
   private Map<LPConstraint, MPConstraint> constraints;
   private Map<LPVariable, MPVariable> variables;
   /**
    * Per-name counter that gives each solver variable a distinct suffix.
    */
   private Map<String, AtomicInteger> nameCounts;
   private LINEARSOLVER solverType;
   
   LPSolverImpl(String name, boolean maximize, LINEARSOLVER solver)
      {
      this.name = name;
      this.solverType = solver;
      switch (solver)
         {
         
         case SULUM:
            // CLP stands in for Sulum here: the served OR-tools has no Sulum backend.
            this.solver = new MPSolver(name, MPSolver.OptimizationProblemType.CLP_LINEAR_PROGRAMMING);
            break;
            
         case CLP:
            this.solver = new MPSolver(name, MPSolver.OptimizationProblemType.CLP_LINEAR_PROGRAMMING);
            break;
         case GLOP:
            this.solver = new MPSolver(name, MPSolver.OptimizationProblemType.GLOP_LINEAR_PROGRAMMING);
            break;
            
            
      
         default:
            break;
         }

      this.solver.setTimeLimit(this.timeLimit);
      this.objective = this.solver.objective();
      this.constraints = new LinkedHashMap<LPConstraint, MPConstraint>();
      this.variables = new LinkedHashMap<LPVariable, MPVariable>();
      this.nameCounts = new LinkedHashMap<String, AtomicInteger>();
      // Called after the objective is fetched, because setSense writes to it.
      this.setSense(maximize);
      }
   
   @Override
   public final void addConstraint(LPConstraint constraint)
      {
      // A new constraint is created only once. Every call then rewrites the right-hand side and
      // the listed coefficients, so calling it again updates an existing row.
      if (!this.constraints.containsKey(constraint))
         this.addConstraint(constraint, constraint.getType());
      this.setRHS(constraint, constraint.getRhs());
      
      Map<? extends LPVariable, Double> linHS = constraint.getLHS();
      if (linHS != null)
         for (LPVariable variable : linHS.keySet())
            {
            this.setLHS(constraint, variable, linHS.get(variable));
            }
      
      }
   
   @Override
   public final void addConstraint(LPConstraint constraint, char type)
      {
      
      MPConstraint result = null;
      
      // 'G' starts as [0, +inf), 'L' as (−inf, 0] and 'E' as [0, 0]. Any other character stores a
      // null mapping.
      switch (type)
         {
         case 'G':
            result = this.solver.makeConstraint(0.0, MPSolver.infinity());
            break;
         case 'L':
            result = this.solver.makeConstraint(-MPSolver.infinity(), 0.0);
            break;
         case 'E':
            result = this.solver.makeConstraint(0.0, 0.0);
            break;
         
         
         default:
            break;
         }
      this.constraints.put(constraint, result);
      
      }
   
   @Override
   public final void setFree(LPConstraint constraint)
      {
      MPConstraint cns = this.constraints.get(constraint);
      // The stored right-hand side is lost; only setRHS or addToRHS sets it again.
      cns.setBounds(-MPSolver.infinity(), MPSolver.infinity());
      }
   
   
   @Override
   public final void addVariable(LPVariable variable)
      {
      // For a variable already present, its bounds are left unchanged, but the objective
      // coefficient is rewritten.
      if (!this.variables.containsKey(variable))
         this.addVariable(variable, variable.getLb(), variable.getUb());
      
      this.setObjectiveCoefficient(variable, variable.getObj());
      
      }
   
   @Override
   public final void addVariable(LPVariable var, double lb, double ub)
      {
      
      // The first "x" is named x_0. Later additions of "x" call incrementAndGet on the counter
      // that starts at 0, giving x_1, then x_2.
      String suffix = "_0";
      if (this.nameCounts.containsKey(var.getName()))
         suffix = "_" + String.valueOf(this.nameCounts.get(var.getName()).incrementAndGet());
      else
         this.nameCounts.put(var.getName(), new AtomicInteger(0));
      
      MPVariable result = this.solver.makeNumVar(lb, ub, var.getName() + suffix);
      
      this.variables.put(var, result);
      
      }
   
   @Override
   public final void setSense(boolean maximize)
      {
      this.maximize = maximize;
      if (maximize)
         this.objective.setMaximization();
      else
         this.objective.setMinimization();
      
      }
   
   @Override
   public final void setBounds(LPVariable variable, double lb, double ub)
      {
      // Unknown variables are ignored here and in setObjectiveCoefficient; setLHS does no such
      // check.
      if (this.variables.containsKey(variable))
         this.variables.get(variable).setBounds(lb, ub);
      
      }
   
   @Override
   public final void setObjectiveCoefficient(LPVariable variable, double obj)
      {
      if (this.variables.containsKey(variable))
         this.objective.setCoefficient(this.variables.get(variable), obj);
      
      }
   
   @Override
   public final void setLHS(LPConstraint constraint, LPVariable variable, double coeff)
      {
      this.constraints.get(constraint).setCoefficient(this.variables.get(variable), coeff);
      
      }
   
   @Override
   public final void setRHS(LPConstraint constraint, double rhs)
      {
      
      MPConstraint cns = this.constraints.get(constraint);
      
      // For 'G' the right-hand side becomes the lower bound, for 'L' the upper bound, and for 'E'
      // both bounds. Other types keep their bounds.
      switch (constraint.getType())
         {
         case 'G':
            
            cns.setBounds(rhs, MPSolver.infinity());
            break;
         case 'L':
            cns.setBounds(-MPSolver.infinity(), rhs);
            break;
         case 'E':
            
            cns.setBounds(rhs, rhs);
            break;
         
         }
      
      }
   
   @Override
   public final double getObjectiveValue()
      {
      
      return this.objective.value();
      }
   
   @Override
   public final double getDualValue(LPConstraint constraint)
      {
      return this.constraints.get(constraint).dualValue();
      }
   
   @Override
   public final double getSolutionValue(LPVariable variable)
      {
      return this.variables.get(variable).solutionValue();
      }
   
   @Override
   public final String export()
      {
      return this.solver.exportModelAsLpFormat(false);
      }
   
   @Override
   public final void solve()
      throws NoOptimalSolutionException
      {
      
      MPSolver.ResultStatus resultStatus = this.solver.solve();
      
      // Any status other than FEASIBLE or OPTIMAL triggers one reset and a second solve. A second
      // failure logs the model in LP format and throws.
      if (resultStatus != MPSolver.ResultStatus.FEASIBLE && resultStatus != MPSolver.ResultStatus.OPTIMAL)
         {
         this.solver.reset();
         resultStatus = this.solver.solve();
         if (resultStatus != MPSolver.ResultStatus.FEASIBLE && resultStatus != MPSolver.ResultStatus.OPTIMAL)
            {
           
            Log.getLogger()
                   .severe("No optimal solution found. Status: " + resultStatus + "\n" + this.export());
            throw new NoOptimalSolutionException("No optimal solution found. Status: " + resultStatus + "\n");
            }
         }
      // FEASIBLE means the solver stopped with a solution before proving optimality, so it is
      // logged as the time limit.
      if (resultStatus == MPSolver.ResultStatus.FEASIBLE)
         {
         Log.getLogger().warning("Simplex time limit reached");
         }
      
      
      }
   
   
   
   @Override
   public final synchronized LPSolver instanceOf(String name)
      {
      // The copy uses the same sense and backend, and its own nameCounts restart the suffixes at
      // _0. Each variable keeps its current bounds and objective coefficient.
      LPSolver solver = new LPSolverImpl(name, this.maximize, this.solverType);
      for (LPVariable v : this.variables.keySet())
         {
         MPVariable otherv = this.variables.get(v);
         solver.addVariable(v, otherv.lb(), otherv.ub());
         solver.setObjectiveCoefficient(v, this.objective.getCoefficient(otherv));
         }
      for (LPConstraint c : this.constraints.keySet())
         {
         MPConstraint otherc = this.constraints.get(c);
         solver.addConstraint(c, c.getType());
         // The right-hand side is read back from the bound that setRHS writes: the lower bound for
         // 'G', otherwise the upper bound (for 'E' both bounds are equal).
         if (c.getType() == 'G')
            solver.setRHS(c, otherc.lb());
         else
            solver.setRHS(c, otherc.ub());
         // A constraint freed with setFree has both bounds infinite, so the copy is freed too.
         if (otherc.lb() == -MPSolver.infinity() && otherc.ub() == MPSolver.infinity())
            solver.setFree(c);
         for (LPVariable v : this.variables.keySet())
            {
            
            // Every variable's coefficient is copied, including zeros, so the rows match column
            // for column.
            solver.setLHS(c, v, otherc.getCoefficient(this.variables.get(v)));
            }
         }
      return solver;
      }
   
   @Override
   public final void addToRHS(LPConstraint constraint, double delta)
      {
      MPConstraint cns = this.constraints.get(constraint);
      switch (constraint.getType())
         {
         case 'G':
            // For example, a 'G' row with lower bound 5 and a delta of −2 ends with lower bound 3.
            cns.setLb(cns.lb() + delta);
            break;
         case 'L':
            cns.setUb(cns.ub() + delta);
            break;
         case 'E':
            cns.setLb(cns.lb() + delta);
            cns.setUb(cns.ub() + delta);
            break;
         
         }
      
      }
   
   @Override
   public final String getName()
      {
      return this.name;
      }
    
}
