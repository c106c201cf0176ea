package com.lanvorio.quasar.stochastic.distribution.multivariate;

import com.lanvorio.quasar.tools.math.Matrix;

import java.util.Random;

import org.apache.commons.math3.linear.CholeskyDecomposition;

/**
 * Creates multivariate log-normal distributions.
 *
 * see {@link MultivariateDistribution} and {@link MultivariateNormal}
 *
 */
public class MultivariateLognormal extends MultivariateNormal
{
    /**
     * A multivariate log-normal distribution is obtained by raising e to a multivariate
     * Normal random variable.
     *
     * @param   d the dimension of the underlying normal distribution
     */
    MultivariateLognormal(int d)
    {
        super(d);
    }

    /**
     * Build a multivariate log-normal distribution with the given mu vector and loadings matrix
     * @param mu the vector of means of the underlying normal distributions
     * @param loadings a matrix of size n x mu.length representing the loadings associated to
     *                 each of the n normal risk factors
     * @return a new reduced-dimension log-normal distribution
     */
    public static MultivariateLognormal createReduced(final double[] mu, final double[][] loadings)
    {
        if(mu.length != loadings[0].length) throw new IllegalArgumentException("Invalid parameter dimensions.");
        double[] exp = new double[mu.length];
        for(int i = 0; i < mu.length; i++)
        {
            double sum = 0d;
            for (int j = 0; j < loadings.length; j++)
                sum += Math.pow(loadings[j][i], 2);
            exp[i] = Math.exp(mu[i] + sum / 2);
        }

        return new MultivariateLognormal(loadings.length)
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
                {
                    for (int j = 0; j < super.dim; j++)
                        retTmp[i] += loadings[j][i] * ret[j];
                    retTmp[i] = Math.exp(retTmp[i]);
                }
                return retTmp;
            }

            @Override
            public final double[] getExpectedValue()
            {
                return exp;
            }
        };
    }

    /**
     * Build a multivariate log-normal distribution with the given mu vector and covariance matrix
     * @param mu the vector of means
     * @param cov the covariance matrix
     * @return a new log-normal distribution
     */
    public static MultivariateLognormal create(final double[] mu, final double[][] cov)
    {
        if(cov.length != mu.length || cov[0].length != mu.length) throw new IllegalArgumentException("Invalid parameter dimensions.");
        double[] exp = new double[mu.length];
        for(int i = 0; i < mu.length; i++)
            exp[i] = Math.exp(mu[i] + cov[i][i] / 2);

        return new MultivariateLognormal(mu.length)
        {
            private double[][] cholesky = (new CholeskyDecomposition(new Matrix(cov))).getL().getData();

            @Override
            public final double[] getRandomNumber(Random rand)
            {
                double[] retTmp = new double[dim];
                double[] ret = super.getRandomNumber(rand);
                for(int i = 0; i < dim; i++)
                {
                    double sum = 0d;
                    for (int j = 0; j < i + 1; j++)
                        sum += ret[j] * cholesky[i][j];
                    retTmp[i] = Math.exp(mu[i] + sum);
                }
                return retTmp;
            }

            @Override
            public final double[] getExpectedValue()
            {
                return exp;
            }
        };
    }

}
