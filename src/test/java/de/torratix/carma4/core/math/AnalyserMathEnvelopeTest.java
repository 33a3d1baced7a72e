package de.torratix.carma4.core.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The energy time curve rests on the amplitude envelope (magnitude of the analytic signal): the
 * envelope of a steady sine is flat at its amplitude, not the rectified sine.
 */
public class AnalyserMathEnvelopeTest {

	@Test
	public void envelopeOfASineIsItsAmplitude() {
		double[] sine = new double[4096];
		for (int i = 0; i < sine.length; i++) {
			sine[i] = 0.5 * Math.sin(2 * Math.PI * 200.5 * i / sine.length);
		}
		double[] envelope = AnalyserMath.envelope(sine, null);
		for (int i = 1000; i < 3000; i++) {
			assertEquals("sample " + i, 0.5, envelope[i], 0.005);
		}
	}
}
