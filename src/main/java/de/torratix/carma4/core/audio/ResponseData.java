/*
 * Holds left and right sample arrays as given, with a linear gain for each side that is reported
 * in decibels.
 */
package de.torratix.carma4.core.audio;

public final class ResponseData {
	private double[] leftSamples;
	private double[] rightSamples;
	private double leftGain;
	private double rightGain;

	private ResponseData(double[] left, double[] right) {
		leftSamples = left;
		rightSamples = right;
	}
	
	public ResponseData(double[] left, double[] right, double leftGain, double rightGain) {
		this(left, right);
		this.leftGain = leftGain;
		this.rightGain = rightGain;
	}

	/**
	 * 20·log10 of the gain: 0.5 gives about -6.02 dB, and 0 gives negative infinity.
	 */
	public final double getLeftGainDb() {
		return 20.0 * Math.log10(leftGain);
	}
	
	public final double getRightGainDb() {
		return 20.0 * Math.log10(rightGain);
	}
	
	public final double[] getLeftSamples() {
		return leftSamples;
	}

	public final double[] getRightSamples() {
		return rightSamples;
	}
	
}
