/*
 * Computes a forward radix-2 FFT of a real signal into an n×2 array of [real, imaginary] pairs.
 * The input is first copied with zero imaginary parts and put into bit-reversed order, then
 * log2(n) butterfly stages combine pairs in place. The stages assume the length is a power of two.
 */
package de.torratix.carma4.core.math;


public final class Fft
{
	
    private int fftSize;
    
    
    public Fft()
    {
        fftSize = 32768;
    }

    public static double[][] fft( double x[] )
    {
        double result[][] = new double[x.length][2];
        for( int i = 0; i < x.length; i++ )
        {
            result[i][0] = x[i];
            result[i][1] = 0.0D;
        }

        int n = result.length;
        // Number of stages, rounded: n = 8 gives 3.
        int m = (int) (Math.log( n ) / Math.log( 2D ) + 0.5D);
        int half = n / 2;
        int l = 1;
        // bit-reversal reordering (1-based indices)
        for( int i = 1; i < n; i++ )
        {
            // l is the 1-based bit-reversed partner of i, and swapping only when i < l exchanges
            // each pair once.
            if( i < l )
            {
                double h = result[i - 1][0];
                double h2 = result[i - 1][1];
                result[i - 1][0] = result[l - 1][0];
                result[i - 1][1] = result[l - 1][1];
                result[l - 1][0] = h;
                result[l - 1][1] = h2;
            }
            int k;
            // Adds one to l in reversed bit order: high bits that are set are cleared, then the
            // first clear bit is set.
            for( k = half; k < l; k /= 2 )
                l -= k;

            l += k;
        }

        for( int i = 1; i <= m; i++ )
        {
            // l2 = 2^i is the butterfly group span and l is half of it. Stage 1 pairs neighbours,
            // and the last stage pairs elements n/2 apart.
            int l2 = (int) (Math.exp( i * Math.log( 2D ) ) + 0.5D);
            l = l2 / 2;
            double u = 1.0D;
            double v = 0.0D;
            // The twiddle factor u + iv is advanced by complex multiplication with cos − i·sin
            // each step instead of calling cos and sin. The negative sine makes this the forward
            // transform.
            double a = Math.cos( Math.PI / l );
            double b = -Math.sin( Math.PI / l );
            for( int j = 1; j <= l; j++ )
            {
                for( int k = j; k <= n; k += l2 )
                {
                    int j1 = k + l;
                    // c is the twiddle factor times the lower element; the pair becomes top + c
                    // and top - c.
                    double c1 = u * result[j1 - 1][0] - v * result[j1 - 1][1];
                    double c2 = u * result[j1 - 1][1] + v * result[j1 - 1][0];
                    result[j1 - 1][0] = result[k - 1][0] - c1;
                    result[j1 - 1][1] = result[k - 1][1] - c2;
                    result[k - 1][0] = result[k - 1][0] + c1;
                    result[k - 1][1] = result[k - 1][1] + c2;
                }

                double u1 = u * a - v * b;
                v = u * b + v * a;
                u = u1;
            }

        }

        return result;
    }
}
