package com.lanvorio.quasar.stochastic.distribution.multivariate;

import com.lanvorio.quasar.tools.math.Matrix;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.CholeskyDecomposition;

/**
 * Static class that contains a set of creators for multivariate normal distributions,
 * (e.g. building from a mean vector and a covariance matrix).
 *
 * see {@link MultivariateDistribution}
 *
 */
public class MultivariateNormal implements MultivariateDistribution
{
    int dim;

    MultivariateNormal(int d)
    {
        this.dim = d;
    }

    /**
     * Initialize an n-dimensional standard normal {@link MultivariateDistribution}.
     * All parameters are equal to 0.
     * @param n the required dimension (e.g. number of risk factors)
     * @return an n-dimensional standard normal
     */
    public static MultivariateNormal createStandard(int n)
    {
        return new MultivariateNormal(n);
    }

    /**
     * Build a multivariate normal distribution using the given mu vector and loadings matrix
     * @param mu vector with means
     * @param loadings loadings matrix of size n x mu.length, one row per normal risk factor
     * @return a new reduced-dimension multivariate normal distribution
     */
    public static MultivariateNormal createReduced(final double[] mu, final double[][] loadings)
    {
        if(mu.length != loadings[0].length) throw new IllegalArgumentException("Invalid parameter dimensions.");
        return new MultivariateNormal(loadings.length)
        {
            private int dim = mu.length;

            @Override
            public int getDim()
            {
                return dim;
            }

            @Override
            public final double[] getRandomNumber(Random rand)
            {
                double[] ret = super.getRandomNumber(rand);
                double[] retTmp = mu.clone();
                for(int i = 0; i < dim; i++)
                    for (int j = 0; j < super.dim; j++)
                        retTmp[i] += loadings[j][i] * ret[j];
                return retTmp;
            }

            @Override
            public final double[] getExpectedValue()
            {
                return mu;
            }
        };
    }

    /**
     * Build a multivariate normal distribution using the given mu vector and covariance matrix
     * @param mu vector with means
     * @param cov covariance matrix
     * @return a new multivariate normal distribution
     */
    public static MultivariateNormal create(final double[] mu, final double[][] cov)
    {
        if(cov != null && (cov.length != mu.length || cov[0].length != mu.length)) throw new IllegalArgumentException("Invalid parameter dimensions.");
        return new MultivariateNormal(mu.length)
        {
            private double[][] cholesky = cov == null ? null : new CholeskyDecomposition(new Matrix(cov)).getL().getData();

            @Override
            public final double[] getRandomNumber(Random rand)
            {
                if (cholesky == null) return mu.clone();
                double[] ret = super.getRandomNumber(rand);
                double[] retTmp = new double[dim];
                for(int i = 0; i < dim; i++)
                {
                    double sum = 0d;
                    for (int j = 0; j < i + 1; j++)
                        sum += ret[j] * cholesky[i][j];
                    retTmp[i] = mu[i] + sum;
                }
                return retTmp;
            }

            @Override
            public final double[] getExpectedValue()
            {
                return mu;
            }
        };
    }

    /**
     * Initialize a multivariate normal with the specified mean vector and covariance matrix,
     * truncated below at zero in every component.
     * @param mu the vector of means
     * @param cov the covariance matrix
     * @return a zero-truncated normal with the given mean and covariance matrix
     */
    public static MultivariateNormal createZeroTruncated(double[] mu, double[][] cov)
    {
        double[] upper = new double[mu.length];
        Arrays.fill(upper, Double.POSITIVE_INFINITY);
        return MultivariateNormal.createTruncated(mu, cov, new double[mu.length], upper);
    }

    /**
     * Initialize a multivariate normal with the specified vector of lower bounds and specified covariance matrix.
     * @param lower the vector of lower limits
     * @param cov the covariance matrix
     * @param upper the vector of upper limits
     * @param mu the center of the distribution
     * @return a normal with mu center and given covariance matrix
     */
    public static MultivariateNormal createTruncated(final double[] mu, final double[][] cov, final double[] lower, final double[] upper)
    {
        if(cov.length != mu.length || cov[0].length != mu.length)
            throw new IllegalArgumentException("Invalid parameter dimensions.");

        double[] exp = new double[mu.length];
        NormalDistribution normal = new NormalDistribution();
        for(int i = 0; i < mu.length; i++)
        {
            double pLow = normal.density((lower[i] - mu[i]) / Math.sqrt(cov[i][i]));
            double pUp = normal.density((upper[i] - mu[i]) / Math.sqrt(cov[i][i]));
            double mass = normal.cumulativeProbability((upper[i] - mu[i]) / Math.sqrt(cov[i][i]))
                    - normal.cumulativeProbability((lower[i] - mu[i]) / Math.sqrt(cov[i][i]));
            exp[i] = (pLow - pUp) / mass * Math.sqrt(cov[i][i]) + mu[i];
        }

        return new MultivariateNormal(mu.length)
        {
            private double[][] cholesky = cov == null ? null : new CholeskyDecomposition(new Matrix(cov)).getL().getData();

            @Override
            public final double[] getRandomNumber(Random rand)
            {
                double[] ret;
                double[] retTmp = new double[dim];
                boolean rejected;
                // rejection sampling until every component lies within its bounds
                do
                {
                    rejected = false;
                    ret = super.getRandomNumber(rand);
                    for(int i = 0; i < dim; i++)
                    {
                        double sum = 0d;
                        for (int j = 0; j < i + 1; j++)
                            sum += ret[j] * cholesky[i][j];
                        retTmp[i] = mu[i] + sum;

                        if (retTmp[i] < lower[i] || retTmp[i] > upper[i])
                        {
                            rejected = true;
                            break;
                        }
                    }
                } while(rejected);
                
                return retTmp;
            }

            @Override
            public final double[] getExpectedValue()
            {
                return exp;
            }
        };
    }

    @Override
    public double[] getExpectedValue()
    {
        return new double[dim];
    }

    @Override
    public double[] getRandomNumber(Random rand)
    {
        if (rand == null) rand = ThreadLocalRandom.current();
        double[] ret = new double[dim];
        for(int i = 0; i < dim; i++)
            ret[i] = rand.nextGaussian();
        return ret;
    }

    @Override
    public int getDim()
    {
        return dim;
    }
}
