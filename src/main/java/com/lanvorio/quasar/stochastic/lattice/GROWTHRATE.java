/*
 * Three growth-rate kinds, linear, square root and constant, as plain constants.
 */
package com.lanvorio.quasar.stochastic.lattice;

public enum GROWTHRATE {
  LINEAR,
  SQUARE_ROOT,
  CONSTANT

}
