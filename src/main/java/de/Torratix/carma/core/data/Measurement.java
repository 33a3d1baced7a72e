package de.Torratix.carma.core.data;

import java.io.File;
import java.io.Serializable;

/**
 * CARMA 2/3 measurement: the impulse responses and delays of up to eight channels, indexed
 * L0 C1 R2 RS3 RB4 LB5 LS6 SUB7.
 */
public class Measurement implements Serializable {
	private static final long serialVersionUID = 1L;

	private String measurementType;
	private String measurementFs;
	private MeasurementInfo measurementInfo;
	private double[][] ir = new double[8][];
	private int[] delays = new int[8];
	private int[] mapDelays;
	private File file;
	private double programVersion;

	/**
	 * @param measType channel combination, e.g. "Stereo"
	 * @param signalType "internal" or "external"
	 * @param fs sampling rate as text
	 */
	public Measurement(String measType, String signalType, String fs) {
		this.measurementType = measType;
		this.measurementFs = fs;
		this.measurementInfo = new MeasurementInfo(measType, signalType);
	}

	public String getMeasurementFs() {
		return measurementFs;
	}

	public String getMeasurementType() {
		return measurementType;
	}

	public MeasurementInfo getMeasurementInfo() {
		return measurementInfo;
	}

	public double[] getIr(int idx) {
		return ir[idx];
	}

	public void setIr(double[][] ir) {
		this.ir = ir;
	}

	public int[] getDelays() {
		return delays;
	}

	public void setDelay(int value, int idx) {
		delays[idx] = value;
	}

	public int[] getMapDelays() {
		return mapDelays;
	}

	public void setMapDelays(int[] mapDelays) {
		this.mapDelays = mapDelays;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setProgramVersion(double programVersion) {
		this.programVersion = programVersion;
	}
}
