/*
 * Stores one calibration sample of frequency, magnitude and phase, with phase defaulting to zero.
 */
package de.torratix.carma4.core.data;

import java.io.Serializable;
import java.util.List;

public class CarmaCalPoint implements Serializable{
	
	private static final long serialVersionUID = -1360858358976473034L;

	private float freq;

	private float mag;

	private float phase;

	public CarmaCalPoint(float freq, float mag) {
		this.freq = freq;
		this.mag = mag;
		this.phase = 0;
	}

	public CarmaCalPoint(float freq, float mag, float phase) {
		this(freq, mag);
		this.phase = phase;
	}

	/**
	 * Reads freq, mag and phase from list positions 0 to 2; null or absent entries become 0, and a
	 * list of more than three entries makes the array index throw.
	 */
	public CarmaCalPoint(List calPoints, float mag_offset) {
		float[] floarr = new float[3];
		Float fl;
		for (int i = 0; i < calPoints.size(); i++) {
			fl = (Float) calPoints.get(i);
			floarr[i] = (fl != null ? fl.floatValue() : 0);
		}
		this.freq = floarr[0];
		// Example: [100, -2] with offset 1.5 gives freq 100, mag -0.5, phase 0.
		this.mag = floarr[1] + mag_offset;
		this.phase = floarr[2];
	}

	public float getFreq() {
		return freq;
	}

	public void setFreq(float freq) {
		this.freq = freq;
	}

	public float getMag() {
		return mag;
	}

	public void setMag(float mag) {
		this.mag = mag;
	}

	public float getPhase() {
		return phase;
	}

	public void setPhase(float phase) {
		this.phase = phase;
	}
}
