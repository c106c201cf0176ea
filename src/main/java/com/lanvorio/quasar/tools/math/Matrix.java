package com.lanvorio.quasar.tools.math;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/** A real matrix with the few operations that the library needs beyond commons-math. */
public class Matrix extends Array2DRowRealMatrix {

  private static final long serialVersionUID = 1L;

  public Matrix(double[][] data) {
    super(data);
  }

  public Matrix(int rows, int cols) {
    super(rows, cols);
  }

  /** Returns a copy of this matrix whose NaN cells are taken from the given matrix. */
  public RealMatrix replaceNaN(RealMatrix values) {
    RealMatrix result = copy();
    for (int row = 0; row < getRowDimension(); row++) {
      for (int col = 0; col < getColumnDimension(); col++) {
        if (Double.isNaN(getEntry(row, col))) {
          result.setEntry(row, col, values.getEntry(row, col));
        }
      }
    }
    return result;
  }

  /**
   * Returns the real k-th root R of this matrix, so that R^k equals it: V D^(1/k) V^-1 from its
   * eigendecomposition. The root of a transition matrix may hold small negative entries. Throws an
   * IllegalArgumentException when no real root exists this way: complex eigenvalues, or a negative
   * eigenvalue and an even k.
   */
  public RealMatrix root(int k) {
    EigenDecomposition eigen = new EigenDecomposition(this);
    if (eigen.hasComplexEigenvalues()) {
      throw new IllegalArgumentException("The matrix has complex eigenvalues: no real root.");
    }
    double[] values = eigen.getRealEigenvalues();
    double[] roots = new double[values.length];
    for (int i = 0; i < values.length; i++) {
      if (values[i] < 0 && k % 2 == 0) {
        throw new IllegalArgumentException("The matrix has a negative eigenvalue: no real root.");
      }
      roots[i] = Math.signum(values[i]) * Math.pow(Math.abs(values[i]), 1.0 / k);
    }
    return eigen.getV().multiply(MatrixUtils.createRealDiagonalMatrix(roots))
        .multiply(MatrixUtils.inverse(eigen.getV()));
  }
}
