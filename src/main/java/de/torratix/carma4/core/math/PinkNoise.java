/*
 * Generates noise samples by passing scaled Gaussian white noise through a recursive filter. Its
 * coefficients come from alpha, and the constructor fills the shared history before the first
 * sample is returned.
 */
package de.torratix.carma4.core.math;

import java.util.Random;

public class PinkNoise
{
    private final int order;

    private final double[] coefficients;

    private final double[] history;

    private final Random random;

    public PinkNoise()
    {
        this(1.0, 5, new Random());
    }

    public PinkNoise(double alpha, int order)
    {
        this(alpha, order, new Random());
    }

    private PinkNoise(double alpha, int order, Random random)
    {
        // Alpha must lie between 0 and 2 inclusive.
        if (alpha < 0 || alpha > 2)
        {
            throw new IllegalArgumentException(
                    "Invalid pink noise alpha = " + alpha);
        }
        this.random = random;
        this.order = order;

        coefficients = new double[order];
        history = new double[order];
        double k = 1;
        for (int i = 0; i < order; i++)
        {
            // Each coefficient is the previous one times (i - alpha/2)/(i + 1); for alpha 1 this
            // gives -0.5, -0.125, -0.0625.
            k = k * (i - alpha / 2) / (i + 1);
            coefficients[i] = k;
        }

        // warm up the filter
        for (int t = 0; t < 5 * order; t++)
        {
            // Discarding 5 * order samples means the first returned sample already depends on real
            // past outputs, not zeros.
            nextSample();
        }

    }

    /**
     * Generates the next noise sample.
     * 
     * @return Noise sample
     */
    public final double nextSample()
    {
        double sample = 0.125 * random.nextGaussian();
        for (int i = 0; i < order; i++)
        {
            // history[0] is the newest past output.
            sample -= coefficients[i] * history[i];
        }
        // Shifts the older outputs one slot right, dropping the oldest.
        System.arraycopy(history, 0, history, 1, history.length - 1);
        history[0] = sample;
        return sample;
    }

    public static void main(String[] argv)
    {
        double max = 0.0;
        PinkNoise N = new PinkNoise(1.0, 5);
        for (int i = 0; i < 2000; i++)
        {
            double s = N.nextSample();
            max = Math.max(max, Math.abs(s));
            System.out.println(s);
        }
        System.out.println("MAX:" + max);
    }
}
