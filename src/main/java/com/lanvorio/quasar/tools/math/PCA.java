/*
 * Takes a singular value decomposition of a data matrix and keeps the leading right singular
 * vectors as axes for projecting rows into a reduced space and back. completeMissingValues first
 * fills NaNs with row means. It then repeatedly fits a PCA to the filled matrix and rebuilds that
 * matrix from its projection.
 */
package com.lanvorio.quasar.tools.math;

import com.lanvorio.quasar.tools.io.Log;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Principal component analysis.
 */
public class PCA {
  private RealMatrix principalAxes;

  private RealMatrix singularValues;

  private int numComponents;

  public PCA(RealMatrix data, int numComponents) {
    this.numComponents = numComponents;
    SingularValueDecomposition svDecomp = new SingularValueDecomposition(data);
    singularValues = svDecomp.getS();
    // Keeps the first numComponents rows of V transposed, a numComponents x columns matrix. The
    // data is decomposed as given, without centring.
    principalAxes =
        svDecomp.getV().transpose().getSubMatrix(0, numComponents - 1, 0, data.getColumnDimension()
            - 1);
  }

  public int getNumComponents() {
    return numComponents;
  }

  /**
   * Squares each diagonal singular value and divides by the total over all of them, not just the
   * kept components: values 3 and 1 give 9/10 and 1/10.
   */
  public double[] getExplainedVarianceRatio() {
    double[] expVariance = new double[singularValues.getColumnDimension()];
    double total = 0;
    for (int col = 0; col < singularValues.getColumnDimension(); col++) {
      expVariance[col] = Math.pow(singularValues.getEntry(col, col), 2);
      total += expVariance[col];
    }
    for (int col = 0; col < singularValues.getColumnDimension(); col++) {
      expVariance[col] /= total;
    }
    return expVariance;
  }

  public RealMatrix transform(RealMatrix data) {
    // An n x columns input times the transposed axes gives n x numComponents scores;
    // inverseTransform maps them back to n x columns.
    return data.multiply(principalAxes.transpose());
  }

  public RealMatrix inverseTransform(RealMatrix transformedData) {
    return transformedData.multiply(principalAxes);
  }

  public RealMatrix getV() {
    return principalAxes;
  }

  public static double[][] completeMissingValues(double[][] data, int numComponents, int numSteps) {
    Matrix dataMatrix = new Matrix(data);
    RealMatrix completeMatrix = new Matrix(dataMatrix.getRowDimension(), dataMatrix.getColumnDimension());
    RealVector rowMeans = new ArrayRealVector(dataMatrix.getRowDimension());
    for (int row = 0; row < dataMatrix.getRowDimension(); row++) {
      double sum = 0;
      int count = 0;
      for (int col = 0; col < dataMatrix.getColumnDimension(); col++) {
        double x = dataMatrix.getEntry(row, col);
        if (!Double.isNaN(x)) {
          count++;
          sum += x;
        }
      }
      // Each missing entry starts as its row's mean of observed values, so a row 2, NaN, 4 gets 3.
      rowMeans.setEntry(row, sum / count);
    }
    for (int row = 0; row < dataMatrix.getRowDimension(); row++) {
      for (int col = 0; col < dataMatrix.getColumnDimension(); col++) {
        double x = dataMatrix.getEntry(row, col);
        if (Double.isNaN(x)) {
          x = rowMeans.getEntry(row);
        }
        completeMatrix.setEntry(row, col, x);
      }
    }
    PCA pca;
    RealMatrix oldCompleteMatrix;
    for (int i = 0; i < numSteps; i++) {
      pca = new PCA(completeMatrix, numComponents);
      oldCompleteMatrix = completeMatrix;
      // The reduced-rank reconstruction is passed to dataMatrix.replaceNaN, and the result becomes
      // the next filled matrix. With numSteps 0 the row-mean fill is returned unchanged.
      completeMatrix =
          dataMatrix.replaceNaN(pca.inverseTransform(pca.transform(completeMatrix)));
      // The logged figure is the Frobenius norm of the change divided by the row and column
      // counts.
      Log.getLogger().info(
          String.format(
              "MSE between repair steps: %f",
              completeMatrix.subtract(oldCompleteMatrix).getFrobeniusNorm()
                  / oldCompleteMatrix.getColumnDimension() / oldCompleteMatrix.getRowDimension()));
    }
    return completeMatrix.getData();
  }
}
