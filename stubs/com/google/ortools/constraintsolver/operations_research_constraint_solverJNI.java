package com.google.ortools.constraintsolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Stand-in for the NoGood entry points of OR-tools' old constraint solver JNI class, which the served
 * OR-tools no longer has. Only the members that NoGood calls: each nogood's terms are kept here under the
 * handle that new_NoGood returns, and apply posts, through the Solver's public API, that not all of them hold.
 */
class operations_research_constraint_solverJNI {
	private record Term(IntVar var, long value, boolean equal) {
		@Override
		public String toString() {
			return var.name() + (equal ? " == " : " != ") + value;
		}
	}

	private static final Map<Long, List<Term>> NOGOODS = new ConcurrentHashMap<>();
	private static final AtomicLong HANDLES = new AtomicLong();

	static long new_NoGood() {
		long handle = HANDLES.incrementAndGet();
		NOGOODS.put(handle, new ArrayList<>());
		return handle;
	}

	static void delete_NoGood(long handle) {
		NOGOODS.remove(handle);
	}

	static void NoGood_addIntegerVariableEqualValueTerm(long handle, NoGood self, long varPtr, IntVar var,
			long value) {
		NOGOODS.get(handle).add(new Term(var, value, true));
	}

	static void NoGood_addIntegerVariableNotEqualValueTerm(long handle, NoGood self, long varPtr, IntVar var,
			long value) {
		NOGOODS.get(handle).add(new Term(var, value, false));
	}

	// Posts that at most all terms but one hold; true: the nogood is now part of the model.
	static boolean NoGood_apply(long handle, NoGood self, long solverPtr, Solver s) {
		List<Term> terms = NOGOODS.get(handle);
		IntVar[] holds = new IntVar[terms.size()];
		for (int i = 0; i < holds.length; i++) {
			Term t = terms.get(i);
			holds[i] = t.equal ? s.makeIsEqualCstVar(t.var, t.value) : s.makeIsDifferentCstVar(t.var, t.value);
		}
		s.addConstraint(s.makeSumLessOrEqual(holds, holds.length - 1));
		return true;
	}

	static String NoGood_toString(long handle, NoGood self) {
		return NOGOODS.get(handle).stream().map(Term::toString).collect(Collectors.joining(" && ", "(", ")"));
	}
}
