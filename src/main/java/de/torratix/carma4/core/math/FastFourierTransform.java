package de.torratix.carma4.core.math;

/**
 * Fast Fourier transformation for 2^n-sized data.
 */
public final class FastFourierTransform {
	private int bufferSize = 32768;
	private int order = 3;
	private double[] buffer = new double[bufferSize / 2];

	/**
	 * This computes the Fast Fourier Transform of the input-data array 
	 * and returns the transformed array as pairs of real and imaginary part.
	 * 
	 * @param data
	 *        Input: real-array (unchanged)
	 */
	public static double[][] fft(double[] data) {
		double wr, wi, wpr, wpi, theta, wtemp;
		double tempr, tempi;
		int n, mmax, m, j, istep, i;

		// Each row holds [real, imaginary], with the imaginary part starting at 0. The input array
		// is not modified.
		double fftData[][] = new double[data.length][2];
		for (int i2 = 0; i2 < data.length; i2++) {
			fftData[i2][0] = data[i2];
			fftData[i2][1] = 0.0;
		}
		
		int n1 = fftData.length;
		// The length must be a power of two, for example 1024 gives order 10.
		int order = (int) (Math.log(n1) / Math.log(2) + 0.5);
		// The data is reordered in place into bit-reversed order before the butterflies. Indices
		// inside are 1-based, hence the "- 1".
		n = bitReversePermutation(n1, fftData);

		for (int stage = 1; stage <= order; stage++) {
			// The span doubles per stage: 2, 4, ..., n.
			istep = (int) (Math.exp(stage * Math.log(2)) + 0.5);
			mmax = istep / 2;
			theta = Math.PI / mmax;
			wpr = Math.cos(theta);
			// The negative sine gives the forward transform. No scaling by 1/n is applied.
			wpi = -Math.sin(theta);
			wr = 1.0;
			wi = 0.0;

			for (m = 1; m <= mmax; m += 1) {
				for (i = m; i <= n; i += istep) {
					j = i + mmax;
					tempr = wr * fftData[j - 1][0] - wi * fftData[j - 1][1];
					tempi = wr * fftData[j - 1][1] + wi * fftData[j - 1][0];
					fftData[j - 1][0] = fftData[i - 1][0] - tempr;
					fftData[j - 1][1] = fftData[i - 1][1] - tempi;
					fftData[i - 1][0] = fftData[i - 1][0] + tempr;
					fftData[i - 1][1] = fftData[i - 1][1] + tempi;
				}
				
				// This rotates the twiddle factor by theta through recurrence instead of calling
				// cos and sin for every m.
				wtemp = wr * wpr - wpi * wi;
				wi = wpr * wi + wpi * wr;
				wr = wtemp;
			}
		}

		return fftData;
	}

	/**
	 * Bit-reverse data permutation.
	 * 
	 * @param data
	 *        data
	 * @return the number of values n
	 */
	private static int bitReversePermutation(int n, double[][] data) {
		int j = 1;
		for (int i = 1; i < n; i++) {
			if (i < j) {
				double tempr = data[i - 1][0];
				double tempi = data[i - 1][1];
				data[i - 1][0] = data[j - 1][0];
				data[i - 1][1] = data[j - 1][1];
				data[j - 1][0] = tempr;
				data[j - 1][1] = tempi;
			}
			int m = n / 2;
			while (m < j) {
				j -= m;
				m /= 2;
			}
			j += m;
		}
		
		return n;
	}

}
