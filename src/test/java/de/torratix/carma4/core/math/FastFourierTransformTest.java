/*
 * Tests FastFourierTransform.fft, whose result is indexed as [bin][real, imaginary], against two
 * exact spectra.
 */
package de.torratix.carma4.core.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FastFourierTransformTest {

	@Test
	public void impulseGivesFlatMagnitudeAndLinearPhase() {
		int n = 1024, delay = 5;
		double[] data = new double[n];
		data[delay] = 1.0;
		double[][] spectrum = FastFourierTransform.fft(data);
		for (int k = 0; k < n; k++) {
			// An impulse at sample 5 has unit magnitude and a phase that falls linearly. For k =
			// 256 and n = 1024 the angle is -2.5π, so the expected values are cos 0 and sin -1.
			double angle = -2.0 * Math.PI * k * delay / n;
			assertEquals(Math.cos(angle), spectrum[k][0], 1e-9);
			assertEquals(Math.sin(angle), spectrum[k][1], 1e-9);
		}
	}

	@Test
	public void sineLandsInItsBin() {
		int n = 256, bin = 10;
		double[] data = new double[n];
		for (int i = 0; i < n; i++) {
			data[i] = Math.sin(2.0 * Math.PI * bin * i / n);
		}
		double[][] spectrum = FastFourierTransform.fft(data);
		// With exactly 10 cycles, the energy sits at -n/2 imaginary in bin 10 and +n/2 in bin
		// n-10, and bin 11 stays empty.
		assertEquals(-n / 2.0, spectrum[bin][1], 1e-9);
		assertEquals(n / 2.0, spectrum[n - bin][1], 1e-9);
		assertEquals(0.0, Math.hypot(spectrum[bin + 1][0], spectrum[bin + 1][1]), 1e-9);
	}
}
