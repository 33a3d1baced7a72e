package de.Torratix.carma.core.data;

import de.torratix.carma4.core.data.CarmaEqBand;

import java.io.Serializable;

/**
 * One CARMA 2/3 equalizer point: gain, frequency, quality and type (ordinal of
 * {@link CarmaEqBand.EqType}).
 */
public class EqPoint implements Serializable {
	private static final long serialVersionUID = 1L;

	private double eqGain;
	private double eqFrequency;
	private double eqQuality;
	private double eqType;

	public double getEqGain() {
		return eqGain;
	}

	public void setEqGain(double eqGain) {
		this.eqGain = eqGain;
	}

	public double getEqFrequency() {
		return eqFrequency;
	}

	public void setEqFrequency(double eqFrequency) {
		this.eqFrequency = eqFrequency;
	}

	public double getEqQuality() {
		return eqQuality;
	}

	public void setEqQuality(double eqQuality) {
		this.eqQuality = eqQuality;
	}

	public double getEqType() {
		return eqType;
	}

	public void setEqType(double eqType) {
		this.eqType = eqType;
	}

	/**
	 * Biquad coefficients {b0,b1,b2},{a0,a1,a2} of this point, as computed for a CARMA 4 band.
	 */
	public double[][] getEqCoefficients(int fs) {
		CarmaEqBand band = new CarmaEqBand(0, eqFrequency, eqQuality, eqGain,
				CarmaEqBand.EqType.values()[(int) eqType]);
		return band.getEqCoefficients(fs);
	}
}
