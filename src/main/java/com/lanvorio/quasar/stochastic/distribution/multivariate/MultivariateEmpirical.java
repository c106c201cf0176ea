/*
 * Resamples whole rows of a historical matrix, either independently or as runs of consecutive rows
 * (block bootstrap). The constructor stores the rows and their column means, and getRandomNumber
 * returns a copy of a chosen row. The block cursor persists across calls, so everyone using one
 * instance shares the same block sequence.
 */
package com.lanvorio.quasar.stochastic.distribution.multivariate;

import com.lanvorio.quasar.tools.math.MultivariateStatistics;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Multivariate empirical distribution that can generate scenarios from an historical set (data).
 * Also allows to perform block bootstrap.
 *
 * see {@link MultivariateDistribution}
 *
 */
public class MultivariateEmpirical implements MultivariateDistribution
{
    private double[][] data;
    private double[] mean;
    int dim;
    private boolean useBlocks;
    private int blockSize;

    /**
     * Counts the draws made in the current block and starts at 0, so the first block draw always
     * picks a fresh random start.
     */
    private int blockPos;
    private int blockStart;
    private int rowCount;

    MultivariateEmpirical(double[][] data)
    {
        this.data = data;
        rowCount = data.length;
        // The column count is read from the first row, so an empty data array throws here.
        dim = data[0].length;
        MultivariateStatistics stats = new MultivariateStatistics();
        for(int i = 0; i < this.data.length; i++)
            stats.add(data[i]);
        mean = stats.getMean();
    }

    public static MultivariateEmpirical create(double[][] data)
    {
        return new MultivariateEmpirical(data);
    }

    public static MultivariateEmpirical createFromNormalized(double[][] data, double[] mean, double[] stdev)
    {
        return new MultivariateEmpirical(data){
            @Override
            public final double[] getRandomNumber(Random rand)
            {
                double[] values = super.getRandomNumber(rand);
                double[] res = new double[dim];
                // Rows are treated as standardized values; for example, a value of 0.5 with stdev
                // 2 and mean 1 gives 2.0.
                for (int i = 0; i < dim; i++) res[i] = values[i] * stdev[i] + mean[i];
                return res;
            }

            @Override
            public final double[] getExpectedValue()
            {
                return mean;
            }
        };
    }

    /**
     * numberOfDraws must be positive, because a value of zero makes the modulo in getRandomNumber
     * throw.
     */
    public MultivariateEmpirical blockBootstrap(int numberOfDraws)
    {
        useBlocks = true;
        blockSize = numberOfDraws;
        return this;
    }

    @Override
    public double[] getExpectedValue()
    {
        return mean;
    }

    @Override
    public double[] getRandomNumber(Random rand)
    {
        if (rand == null) rand = ThreadLocalRandom.current();
        if (useBlocks)
        {
            // Block Bootstrap
            if(blockPos % blockSize == 0)
            {
                // With blockSize 3, calls return rows s, s+1 and s+2, then pick a new random s.
                blockStart = rand.nextInt(rowCount);
                blockPos = 1;
            }
            else
            {
                // The block wraps from the last row back to row 0.
                blockStart = (blockStart+1) % rowCount;
                blockPos++;
            }
            // Returns a copy so callers can modify it without altering the stored data.
            return data[blockStart].clone();
        }
        return data[rand.nextInt(data.length)].clone();
    }

    @Override
    public int getDim()
    {
        return dim;
    }
}
