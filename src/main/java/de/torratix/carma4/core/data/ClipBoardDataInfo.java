package de.torratix.carma4.core.data;

import java.util.Arrays;

/**
 * 
 * The Class ClipBoardDataInfo contains the information of one IR in the
 * clipboard.
 * 
 */
public class ClipBoardDataInfo {

    private double[] irRawMeasData;
    private int irStartIndex = 0;
    private int irLength = 0;
    private int distance;

    /**
     * Principal constructor for creating a new instance of the clipboard data
     * information class
     * 
     * @param irRawMeasData
     *            the IR
     * @param impulseResponseLength
     *            IR length
     * @param startIndex
     *            IR start index
     * @param distance
     *            mic distance
     */
    public ClipBoardDataInfo(double[] irRawMeasData, int impulseResponseLength,
	    int startIndex, int distance) {

	// The constructor copies the data, so later changes by the caller do not reach the stored IR.
	// The setter and getter pass the array by reference.
	this.irRawMeasData = Arrays.copyOf(irRawMeasData, irRawMeasData.length);
	this.irLength = impulseResponseLength;
	this.irStartIndex = startIndex;
	this.distance = distance;
    }

    /**
     * Return the IR data
     * 
     * @return the IR data
     */
    public double[] getIrRawMeasData() {
	return this.irRawMeasData;
    }
    
    /**
     * 
     * @param irRawMeasData the IR data to set
     */
    public void setIrRawMeasData(double[] irRawMeasData) {
	this.irRawMeasData = irRawMeasData;
    }

    /**
     * @return Mic distance
     */
    public int getDistance() {
	return distance;
    }
    
    /**
     * 
     * @param dist
     *            the mic distance to set
     */
    public void setDistance(int dist) {
	this.distance = dist;
    }

    /**
     * Return the IR start index in number of samples
     * 
     * @return IR start index
     */
    public int getIrStartIndex() {
	return irStartIndex;
    }

    /**
     * Return the IR length in number of samples
     * 
     * @return IR length
     */
    public int getIrLength() {
	return irLength;
    }

    /**
     * Set the IR start index in number of samples
     * 
     * @param irStartIndex
     *            to set
     */
    public void setIrStartIndex(int irStartIndex) {
	this.irStartIndex = irStartIndex;
    }
    
    /**
     * Set the IR length in number of samples
     * 
     * @param irLength
     *            to set
     */
    public void setIrLength(int irLength) {
	this.irLength = irLength;
    }

    /**
     * Return the IR
     * 
     * @return the computed IR
     */
    public double[] getImpulseResponse() {
	double[] impulseResponse = null;
	// An IR length of 0 yields null, not an empty array.
	if (irLength != 0) {
	    // copy IR to buffer
	    impulseResponse = new double[irLength];
	    // copy IR
	    int offset = Math.max(0, irStartIndex);
	    // If fewer samples remain after the offset than irLength, the tail stays 0.0. For example,
	    // with 1000 raw samples, start 900 and length 200, 100 samples are copied and the last 100
	    // are zero. A start beyond the data makes len negative, and arraycopy then throws.
	    int len = Math.min(irLength, irRawMeasData.length - offset);
	    System.arraycopy(irRawMeasData, offset, impulseResponse, 0, len);
	}
	return impulseResponse;
    }
}
