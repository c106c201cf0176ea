package com.lanvorio.quasar.stochastic.distribution.multivariate;

import com.lanvorio.quasar.tools.math.Matrix;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.math3.linear.CholeskyDecomposition;

/**
 * Building multivariate student's t-distribution.
 * <br>
 * <br>The student's t-distribution leads to heavier tails than the gaussian.
 *
 * see {@link MultivariateDistribution} and {@link MultivariateNormal}
 *
 */
public class MultivariateStudentsT extends MultivariateNormal
{
    private double[] degreesOfFreedom;

    /**
     * Multivariate student's T with independent components, each with its own degrees of freedom.
     *
     * @param   degreesOfFreedom an array of size n that quantifies the degree
     *                           of kurtosis associated to an alternative distribution to the normal
     */
    MultivariateStudentsT(double[] degreesOfFreedom)
    {
        super(degreesOfFreedom.length);
        this.degreesOfFreedom = degreesOfFreedom;
    }

    /**
     * Initialize multivariate Student's T with the specified degrees of freedom.
     * The defined distribution is standard.
     * @param degreesOfFreedom an array of size n that quantifies the degree of kurtosis
     *                         associated to an alternative distribution to the normal
     * @return a multivariate standard Student's T with the given degrees of freedom
     */
    public static MultivariateStudentsT createStandardT(double[] degreesOfFreedom)
    {
        return new MultivariateStudentsT(degreesOfFreedom);
    }

    /**
     * Initialize a multivariate Student's T with the specified degrees of freedom,
     * scale and specified correlation matrix and location vector
     *
     * @param location the center location vector of the distribution
     * @param scale the scale of each component
     * @param correlation the correlation matrix used to calculate dependence between components
     * @param degreesOfFreedom the degrees of freedom of the distribution
     * @return location-scale Student's T
     */
    public static MultivariateStudentsT createLocationScaleT(double[] location, double[] scale, double[][] correlation, double[] degreesOfFreedom)
    {
        if(correlation.length != location.length || correlation[0].length != location.length
                || degreesOfFreedom.length != location.length || scale.length != location.length)
            throw new IllegalArgumentException("Invalid parameter dimensions.");

        return new MultivariateStudentsT(degreesOfFreedom)
        {
            private double[][] cholesky = new CholeskyDecomposition(new Matrix(correlation)).getL().getData();

            @Override
            public final double[] getRandomNumber(Random rand)
            {
                double[] ret = super.getRandomNumber(rand);
                double[] retTmp = new double[dim];
                for(int i = 0; i < dim; i++)
                {
                    double sum = 0d;
                    for (int j = 0; j < i + 1; j++)
                        sum += ret[j] * cholesky[i][j];
                    retTmp[i] = location[i] + sum * scale[i];
                }
                return retTmp;
            }

            @Override
            public final double[] getExpectedValue()
            {
                return location;
            }
        };
    }

    /**
     * The expected value of a multivariate Student's T distributed random variable is 0.
     * @return a vector made of zeros with length = this.dim
     */
    @Override
    public double[] getExpectedValue()
    {
        return new double[dim];
    }

    /**
     * Generates a random sequence of values distributed as a Multivariate Student's T
     * @param rand the reference random which is driving the generation of numbers for the distribution.
     * @return a vector of multivariate Student's T distributed random numbers
     */
    @Override
    public double[] getRandomNumber(Random rand)
    {
        if (rand == null) rand = ThreadLocalRandom.current();
        double[] ret = new double[dim];
        for(int i = 0; i < dim; i++)
        {
            double u, v, s;
            // polar method: draw a point inside the unit circle
            do
            {
                u = 2 * rand.nextDouble() - 1;
                v = 2 * rand.nextDouble() - 1;
                s = u * u + v * v;
            } while (s > 1);
            ret[i] = Math.sqrt(degreesOfFreedom[i] * (Math.pow(s, -2/degreesOfFreedom[i]) - 1) * (u * u / s)) * (rand.nextBoolean() ? 1 : -1);
        }
        return ret;
    }

}
