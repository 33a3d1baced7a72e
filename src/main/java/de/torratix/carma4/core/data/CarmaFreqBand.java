/*
 * Describes a frequency band by its center, its lower and upper edges, and a level. The edges are
 * either passed in or derived from the center and the octave fraction.
 */
package de.torratix.carma4.core.data;

public class CarmaFreqBand {

	public double fcenter;

	public double fmin;

	public double fmax;

	public double level;

	private int octaveOrder;

	public CarmaFreqBand(double fcenter, int octaveOrder) {
		this.fcenter = fcenter;
		this.octaveOrder = octaveOrder;
		calcFreqRange();
	}

	public CarmaFreqBand(double fcenter, int octaveOrder, double fmin, double fmax) {
		this.fcenter = fcenter;
		this.octaveOrder = octaveOrder;
		this.fmin = fmin;
		this.fmax = fmax;
	}

	private void calcFreqRange() {
		// For octaveOrder 3 the factor is 2^(1/6) ≈ 1.1225, so center 1000 gives edges of about
		// 890.9 and 1122.5.
		double helper = Math.pow(2.0, 1.0 / (2.0 * octaveOrder));

		fmin = 1.0 / helper * fcenter;
		fmax = helper * fcenter;
	}

	public String toString() {
		String ret = "";
		ret += "fcenter = " + fcenter;
		ret += " | fmin = " + fmin;
		ret += " | fmax = " + fmax;
		ret += " | level = " + level;

		return ret;
	}
}
