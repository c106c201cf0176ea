package com.lanvorio.quasar.stochastic.distribution.multivariate;

import com.lanvorio.quasar.tools.math.Matrix;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.CholeskyDecomposition;

/**
 * Building multivariate uniform distributions.
 *
 * see {@link MultivariateDistribution}
 *
 */
public abstract class MultivariateUniform implements MultivariateDistribution
{

    int dim;

    private MultivariateUniform(int d)
    {
        this.dim = d;
    }

    /**
     * Initialize a multivariate standard uniform distribution
     * @param n the number of components to define
     * @return standard uniform
     */
    public static MultivariateUniform createStandard(int n)
    {
        double[] exp = new double[n];
        double[][] correlation = new double[n][n];
        for(int i = 0; i < n; i++)
            correlation[i][i] = 1d;
        Arrays.fill(exp, 0.5);


        return new MultivariateUniform(n)
        {
            @Override
            public final double[] getExpectedValue()
            {
                return exp;
            }
        };
    }

    /**
     * Build a multivariate uniform distribution with the given lower
     * and upper bounds and correlation matrix.
     * @param low the vector of lower bounds
     * @param up the vector of upper bounds
     * @param correlation the correlation matrix used to calculate dependence between components
     * @return a new uniform distribution
     */
    public static MultivariateUniform create(final double[] low, final double[] up, final double[][] correlation)
    {
        if(up.length != low.length) throw new IllegalArgumentException("Invalid parameter dimensions.");
        double[] w = new double[low.length];
        double[] exp = new double[low.length];
        for(int i = 0; i < low.length; i++)
        {
            w[i] = up[i] - low[i];
            exp[i] = w[i] / 2 + low[i];
        }
        double[][] cov = new double[low.length][low.length];
        for(int i = 0; i < low.length; i++)
        {
            w[i] = up[i] - low[i];
            exp[i] = w[i] / 2 + low[i];
            cov[i][i] = 1/12d * Math.pow(up[i] - low[i], 2);
            for(int j = i+1; j < low.length; j++)
            {
                cov[i][j] = correlation[i][j]*Math.sqrt(cov[i][i]*cov[j][j]);
                cov[j][i] = cov[i][j];
            }
        }

        return new MultivariateUniform(low.length)
        {
            private double[][] cholesky = new CholeskyDecomposition(new Matrix(correlation)).getL().getData();
            private NormalDistribution normal = new NormalDistribution();

            @Override
            public final double[] getRandomNumber(Random rand)
            {
                if (rand == null) rand = ThreadLocalRandom.current();
                double[] vals = new double[dim];
                for(int i = 0; i < dim; i++)
                    vals[i] = rand.nextGaussian();

                // correlate the normals, then map them to the uniform range through the normal CDF
                double[] result = new double[dim];
                for(int i = 0; i < dim; i++)
                {
                    result[i] = 0d;
                    for (int j = 0; j < i + 1; j++)
                        result[i] += vals[j] * cholesky[i][j];
                    result[i] = normal.cumulativeProbability(result[i]) * (up[i] - low[i]) + low[i];
                }
                return result;
            }

            @Override
            public final double[] getExpectedValue()
            {
                return exp;
            }
        };
    }

    /**
     * Generates a random sequence of values from a standard uniform distribution
     * @param rand the reference random which is driving the generation of numbers for the distribution
     *              if null the thread-local random generator is used
     * @return a vector of uniform random numbers
     */
    @Override
    public double[] getRandomNumber(Random rand)
    {
        if (rand == null) rand = ThreadLocalRandom.current();
        double[] ret = new double[dim];
        for(int i = 0; i < dim; i++)
            ret[i] = rand.nextDouble();
        return ret;
    }

    @Override
    public int getDim()
    {
        return dim;
    }

}
