package de.torratix.carma4.core.math;

import Jama.Matrix;
import Jama.QRDecomposition;

/**
 * 
 * This class fits a straight line to given x and y values
 * (coefficients of x^1 and x^0, the first being the linear gain)
 * 
 */
public final class PolynomialFitter {
	
	private double[] coefficients;
	
	/**
	 * 
	 * @param x
	 * @param y
	 * @param order ignored, the fit always uses two coefficients
	 */
	public PolynomialFitter(double[] x, double[] y, int order) {
		
	// transform x and y arrays into Jama format
	Matrix tempY = new Matrix(new double[][] {y.clone()});
	Matrix yValues = tempY.transpose();
	// The regression model for y onto the array x is then
	// y = b1*x^(n-1) + b2*x^(n-2) + … + b_n + e
	int fitOrder = 2;
	
	Matrix xVector = null;
	// xVector[i][j] = x[i]^(width - 1 - j), the last column is 1
	if (fitOrder >= 0) {
		int matWidth = fitOrder;
		if (fitOrder == 0)
			matWidth = x.length;
		// Filled with 1, and the loop overwrites only column 0 with x. Example: x = [1, 2, 3]
		// gives [[1, 1], [2, 1], [3, 1]].
		xVector = new Matrix(x.length, matWidth, 1);
		for (int i = 0; i < x.length; i++) {
		    for (int j = 0; j < matWidth - 1; j++) {
		    	xVector.set(i, j, Math.pow(x[i], (matWidth - 1 - j)));
		    }		
		}
	}

	QRDecomposition qr = new QRDecomposition(xVector);
	Matrix Q = qr.getQ();
	Matrix R = qr.getR();
	// Least squares via QR: b = R^-1 Q^T y. R is singular when all x values are equal or fewer
	// than two points are given.
	Matrix b1 = (R.inverse()).times(Q.transpose().times(yValues));
	// Element 0 is the slope and element 1 the intercept, for example y = 2x + 1 gives [2, 1].
	coefficients = b1.transpose().getArray()[0];
	}

	
	/**
	 * @return the coefficients
	 */
	public final double[] getCoefficients() {
		return coefficients;
	}

}
