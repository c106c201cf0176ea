/*
 * Solver choices recorded by DynamicProgram and passed to its sub-problems.
 */
package com.lanvorio.quasar.optimizer;

public enum LINEARSOLVER {
	CLP,
	GLOP,
	SULUM;
}
