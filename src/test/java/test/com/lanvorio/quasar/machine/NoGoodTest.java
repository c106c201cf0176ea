/*
 * Checks that an OR-Tools NoGood, applied to a constraint solver, removes exactly the assignments
 * it describes. The solutions of two small variables are listed before and after the nogood is
 * applied, and the lists are compared.
 */
package test.com.lanvorio.quasar.machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.ortools.Loader;
import com.google.ortools.constraintsolver.IntVar;
import com.google.ortools.constraintsolver.NoGood;
import com.google.ortools.constraintsolver.Solver;

public class NoGoodTest {
    @BeforeClass
    public static void loadNatives() {
        // The native libraries must be loaded before any Solver is made, which is why this runs
        // once before the tests.
        Loader.loadNativeLibraries();
    }

    // x, y in 0..2: the nogood (x == 1 && y != 2) removes exactly x = 1, y = 0 and x = 1, y = 1.
    @Test
    public void removesExactlyTheForbiddenAssignments() {
        Solver solver = new Solver("nogood");
        IntVar x = solver.makeIntVar(0, 2, "x");
        IntVar y = solver.makeIntVar(0, 2, "y");
        List<String> before = solutions(solver, x, y);
        NoGood noGood = new NoGood();
        noGood.addIntegerVariableEqualValueTerm(x, 1);
        noGood.addIntegerVariableNotEqualValueTerm(y, 2);
        assertTrue(noGood.apply(solver));
        List<String> expected = new ArrayList<>(before);
        // removeAll keeps the order of the remaining solutions, which matters because assertEquals
        // compares the lists in order.
        expected.removeAll(List.of("1,0", "1,1"));
        // Two variables of three values each give 3 * 3 = 9 solutions.
        assertEquals(9, before.size());
        assertEquals(expected, solutions(solver, x, y));
    }

    private static List<String> solutions(Solver solver, IntVar x, IntVar y) {
        List<String> found = new ArrayList<>();
        // Choosing the first unbound variable and its smallest value lists the solutions in
        // lexicographic order (0,0 then 0,1 and so on), the same order in both searches.
        solver.newSearch(solver.makePhase(new IntVar[] {x, y}, Solver.CHOOSE_FIRST_UNBOUND, Solver.ASSIGN_MIN_VALUE));
        while (solver.nextSolution()) {
            found.add(x.value() + "," + y.value());
        }
        // The search is ended so the solver can start a new one later.
        solver.endSearch();
        return found;
    }
}
