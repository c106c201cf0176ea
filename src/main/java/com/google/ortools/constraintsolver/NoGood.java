/*
 * Wraps a native no-good object held by a pointer handle. The public constructor creates it
 * natively, the term methods and apply pass the handle on to native calls, and delete frees the
 * native object once if this wrapper owns it.
 */
package com.google.ortools.constraintsolver;

public class NoGood {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	protected NoGood(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(NoGood obj) {
		// A null wrapper gives handle 0.
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	protected void finalize() {
		delete();
	}

	public synchronized void delete() {
		// Ownership and the handle are cleared, so a later delete or finalize does nothing.
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				operations_research_constraint_solverJNI.delete_NoGood(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	public void addIntegerVariableEqualValueTerm(IntVar var, long value) {
		operations_research_constraint_solverJNI.NoGood_addIntegerVariableEqualValueTerm(swigCPtr, this,
				IntVar.getCPtr(var), var, value);
	}

	public void addIntegerVariableNotEqualValueTerm(IntVar var, long value) {
		operations_research_constraint_solverJNI.NoGood_addIntegerVariableNotEqualValueTerm(swigCPtr, this,
				IntVar.getCPtr(var), var, value);
	}

	public boolean apply(Solver s) {
		return operations_research_constraint_solverJNI.NoGood_apply(swigCPtr, this, Solver.getCPtr(s), s);
	}

	public String toString() {
		return operations_research_constraint_solverJNI.NoGood_toString(swigCPtr, this);
	}

	public NoGood() {
		// Marked as owner, so delete frees the native object.
		this(operations_research_constraint_solverJNI.new_NoGood(), true);
	}
}
