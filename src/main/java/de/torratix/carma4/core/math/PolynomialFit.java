/*
 * Fits a straight line to the points (x, y) by least squares with the Jama library. The
 * constructor builds a two-column Vandermonde matrix [x, 1], factors it as QR and solves R·c = Qᵀy
 * using the inverse of R. getCoefficients returns [slope, intercept].
 */
package de.torratix.carma4.core.math;

import Jama.Matrix;
import Jama.QRDecomposition;

public final class PolynomialFit
{
    private double coefficients[];

    public PolynomialFit( double x[], double y[], int n )
    {
        Matrix yObs;
        Matrix vandermonde;
        QRDecomposition qr;
        Matrix A;
        Matrix R;
        Matrix coefficients2;
        double row1[] = y.clone();
        double row2[][] = new double[1][];
        row2[0] = row1;
        yObs = new Matrix( row2 );
        // The observations become a single column so Qᵀ·y lines up with the QR factors.
        yObs = yObs.transpose();
        // least-squares fit via QR; the matrix always has two columns
        vandermonde = vandermonde( x, 2 );
        qr = new QRDecomposition( vandermonde );
        A = qr.getQ();
        R = qr.getR();
        // R can only be inverted when x contains at least two distinct values.
        coefficients2 = R.inverse();
        coefficients2 = coefficients2.times( A.transpose().times( yObs ) );
        coefficients2 = coefficients2.transpose();
        coefficients = coefficients2.getArray()[0];
    }

    public final double[] getCoefficients()
    {
        return coefficients;
    }

    private static Matrix vandermonde( double x[], int n )
    {
        int m = x.length;
        if( n < 0 )
            return null;
        // A column count of 0 gives a square m-column matrix. Column j holds x^(cols-1-j), and the
        // last column keeps the fill value 1, so 2 columns give [x, 1].
        int cols = n != 0 ? n : m;
        Matrix V = new Matrix( m, cols, 1.0D );
        for( int i = 0; i < m; i++ )
        {
            for( int j = 0; j < cols - 1; j++ )
                V.set( i, j, Math.pow( x[i], cols - 1 - j ) );

        }

        return V;
    }


}
