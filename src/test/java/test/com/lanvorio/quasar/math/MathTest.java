/*
 * Exercises the math tools. It covers quantiles, moments, combination and CSV of order statistics;
 * the I/O failure on a missing folder; a PCA round trip and missing-value completion; sample means
 * of several multivariate distributions against their expected values; a normal without
 * covariance; and matrix roots.
 */
package test.com.lanvorio.quasar.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.junit.Test;

import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateDistribution;
import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateEmpirical;
import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateLognormal;
import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateNormal;
import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateStudentsT;
import com.lanvorio.quasar.stochastic.distribution.multivariate.MultivariateUniform;
import com.lanvorio.quasar.tools.math.Matrix;
import com.lanvorio.quasar.tools.math.OrderStatistics;
import com.lanvorio.quasar.tools.math.PCA;

public class MathTest {

  @Test
  public void orderStatisticsGiveQuantilesMomentsAndCsv() {
    OrderStatistics a = new OrderStatistics();
    OrderStatistics b = new OrderStatistics();
    // Values are added from 10 down to 1, so the quantiles must come from sorted data and not from
    // insertion order.
    for (int x = 10; x >= 1; x--) {
      a.add(x);
      b.add(2 * x);
    }
    // In the sorted values 1 to 10, quantile p gives the element at index p * 10: 0.1 gives 2, 0.5
    // gives 6 and 0.9 gives 10.
    assertEquals(2, a.getQuantile(0.1), 0);
    assertEquals(6, a.getQuantile(0.5), 0);
    assertEquals(10, a.getQuantile(0.9), 0);
    assertEquals(5.5, a.getMean(), 1e-12);
    // The squared deviations of 1 to 10 from 5.5 sum to 82.5, and sqrt(82.5 / 9) is 3.02765.
    assertEquals(3.02765, a.getStandardDeviation(), 1e-5);
    // 2.262157 is the 0.975 quantile of Student's t with 9 degrees of freedom, so this is the 95%
    // half-width t * s / sqrt(n).
    assertEquals(2.262157 * 3.02765 / Math.sqrt(10), a.getHalfwidth(0.95), 1e-4);
    // Data point 0 is the first value added, 10 in a and 20 in b, so the sum is 30 and the mean is
    // 15.
    assertEquals(30, OrderStatistics.sum(Arrays.asList(a, b)).getDataPoint(0), 0);
    assertEquals(15, OrderStatistics.mean(Arrays.asList(a, b)).getDataPoint(0), 0);
    String csv = OrderStatistics.getCSV(Arrays.asList(a, b));
    assertTrue(csv.startsWith("index/stage,0,1\n0,10.0,20.0\n"));
    // The count is one header line plus one row for each of the 10 values.
    assertEquals(11, csv.split("\n").length);
    a.reset();
    assertEquals(0, a.size());
    a.add(5);
    assertEquals(5, a.getMax(), 0);
  }

  /** Storing into a missing folder fails with the I/O error. */
  @Test(expected = UncheckedIOException.class)
  public void orderStatisticsStoreCsvInMissingFolder() throws Exception {
    File dir = Files.createTempDirectory("quantiles").toFile();
    dir.deleteOnExit();
    OrderStatistics a = new OrderStatistics();
    a.add(1);
    // The subfolder missing does not exist, so writing the file fails and the test expects
    // UncheckedIOException.
    OrderStatistics.storeCSV(Arrays.asList(a), new File(dir, "missing/q").getPath());
  }

  @Test
  public void pcaTransformsBackAndFillsMissingValues() {
    double[][] data = new double[20][3];
    for (int i = 0; i < data.length; i++) {
      // Every column is a linear function of i, so all variance lies along one direction and two
      // components rebuild the data to within 1e-9.
      data[i] = new double[] {i, 2.0 * i, 3.0 * i + 1};
    }
    RealMatrix matrix = new Array2DRowRealMatrix(data);
    PCA pca = new PCA(matrix, 2);
    double[] ratio = pca.getExplainedVarianceRatio();
    assertEquals(1.0, Arrays.stream(ratio).sum(), 1e-12);
    assertTrue(ratio[0] > 0.99);
    RealMatrix back = pca.inverseTransform(pca.transform(matrix));
    assertEquals(0, back.subtract(matrix).getFrobeniusNorm(), 1e-9);

    double[][] missing = new double[20][];
    for (int i = 0; i < data.length; i++) {
      missing[i] = data[i].clone();
    }
    // The true value of this cell is 2 * 5 = 10; after completion it must come back within 0.1.
    missing[5][1] = Double.NaN;
    double[][] completed = PCA.completeMissingValues(missing, 2, 50);
    assertEquals(10.0, completed[5][1], 0.1);
    // An observed cell must stay exactly as it was.
    assertEquals(data[6][1], completed[6][1], 0);
  }

  @Test
  public void multivariateDrawsMatchTheirExpectedValues() {
    double[] mu = {1.0, 2.0};
    double[][] cov = {{0.04, 0.01}, {0.01, 0.09}};
    MultivariateDistribution[] distributions = {
        MultivariateNormal.create(mu, cov),
        MultivariateNormal.createReduced(mu, new double[][] {{0.2, 0.3}}),
        MultivariateLognormal.create(mu, cov),
        MultivariateLognormal.createReduced(mu, new double[][] {{0.2, 0.3}}),
        MultivariateStudentsT.createLocationScaleT(mu, new double[] {0.2, 0.3},
            new double[][] {{1, 0.5}, {0.5, 1}}, new double[] {5, 5}),
        MultivariateUniform.create(new double[] {0, 1}, new double[] {2, 5},
            new double[][] {{1, 0.5}, {0.5, 1}}),
        MultivariateEmpirical.create(new double[][] {{0, 1}, {2, 3}, {4, 8}})};
    Random random = new Random(7);
    for (MultivariateDistribution distribution : distributions) {
      assertEquals(2, distribution.getDim());
      double[] mean = new double[2];
      // 40000 draws from the shared seeded generator make the sample means reproducible; each is
      // allowed 2% of the expected value plus 0.01.
      int n = 40000;
      for (int i = 0; i < n; i++) {
        double[] x = distribution.getRandomNumber(random);
        mean[0] += x[0] / n;
        mean[1] += x[1] / n;
      }
      double[] expected = distribution.getExpectedValue();
      assertEquals(expected[0], mean[0], 0.02 * Math.abs(expected[0]) + 0.01);
      assertEquals(expected[1], mean[1], 0.02 * Math.abs(expected[1]) + 0.01);
    }
  }

  @Test
  public void normalWithoutCovarianceIsItsMean() {
    // A null covariance gives the mean itself, so the tolerance is 0.
    assertArrayEquals(new double[] {1, 2},
        MultivariateNormal.create(new double[] {1, 2}, null).getRandomNumber(new Random(1)), 0);
  }

  @Test
  public void matrixRootRaisedToItsPowerGivesTheMatrix() {
    // The rows of p sum to one; raising its 4th root to the power 4 must give p back within 1e-9.
    Matrix p = new Matrix(new double[][] {{0.8, 0.2, 0}, {0.1, 0.8, 0.1}, {0, 0.3, 0.7}});
    assertEquals(0, p.root(4).power(4).subtract(p).getNorm(), 1e-9);
    // flip has the eigenvalues 1 and -1, and with the even k = 2 root throws
    // IllegalArgumentException.
    Matrix flip = new Matrix(new double[][] {{0, 1}, {1, 0}});
    try {
      flip.root(2);
      throw new AssertionError("a matrix with eigenvalue -1 has no real square root");
    } catch (IllegalArgumentException expected) {
    }
  }
}
