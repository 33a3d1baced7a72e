package de.torratix.carma4.core.data;

import java.io.Serializable;
import java.util.List;

public class CarmaChannel implements Serializable {
	private static final long serialVersionUID = 400L;

	private String channelName;

	/**
	 * impulse response
	 */
	private double[] irRawMeasData;
	/**
	 * An irLength of 0 means no impulse response is set, and getImpulseResponse then returns null.
	 */
	private int irLength = 0;
	/**
	 * Start of the impulse response within irRawMeasData. Negative values are read as 0 by the
	 * accessors.
	 */
	private int irStartIndex = 0;
	
	/**
	 * equalizer settings
	 */
	private CarmaEqChannel channelEq;

	/**
	 * distance of the speaker to the microphone in samples.
	 */
	private int distance = 0;

	/**
	 * the offset from zero to this channel in samples for virtual speakers.<br>
	 * This number only contains the offset from zero to the first hit and
	 * <br/>
	 * has nothing to do with the <b>absolute</b> distance of the speakers!
	 */
	private int virtualOffset = 0;

	/**
	 * determine if this channel is a subwoofer-channel
	 */
	private boolean subChannel = false;

	public CarmaChannel(String channelName) {
		this.channelName = channelName;
	}

	@Override
	public String toString() {
		return channelName;
	}

	public String getName() {
		return channelName;
	}

	public void setName(String channelName) {
		this.channelName = channelName;
	}
	

	public double[] getIrRawMeasData() {
		return irRawMeasData;
	}

	public void setIrRawMeasData(double[] irRawMeasData) {
		this.irRawMeasData = irRawMeasData;
	}

	
	public void setMeasurementData(double[] irRawMeasData, int irLength, int irStartIndex) {
		this.irRawMeasData = irRawMeasData;
		this.irLength = irLength;
		this.irStartIndex = irStartIndex;
	}
	/**
	 * Unlike the three-argument form, this also takes over the distance.
	 */
	public void setMeasurementData(ClipBoardDataInfo clipBoardData) {
		this.irRawMeasData = clipBoardData.getIrRawMeasData();
		this.irLength = clipBoardData.getIrLength();
		this.irStartIndex = clipBoardData.getIrStartIndex();
		this.distance = clipBoardData.getDistance();
	}

	/**
	 * Returns a new array of irLength samples, zero-padded where the window runs past the raw
	 * data. For example, raw length 1000, start 900 and irLength 256 copy 100 samples and leave
	 * 156 zeros. A start beyond the raw data throws IndexOutOfBoundsException.
	 */
	public double[] getImpulseResponse() {
		if(irLength == 0) return null;
		double[] ir = new double[irLength];
		int startIdx = Math.max(0, irStartIndex);
		int irCopyLength = Math.min(irLength, irRawMeasData.length - startIdx);
		System.arraycopy(irRawMeasData, startIdx, ir, 0, irCopyLength);
		return ir;
	}
	
	/**
	 * Writes into irRawMeasData in place, beginning at the start index. Input longer than the
	 * remaining room is truncated.
	 */
	public void setImpulseResponse(double[] channelImpulseResponse) {
		int startIdx = Math.max(0, irStartIndex);
		int endIdx = Math.min(startIdx + channelImpulseResponse.length, irRawMeasData.length);
		for (int i = startIdx; i < endIdx; i++) {
			irRawMeasData[i] = channelImpulseResponse[i - startIdx];
		}
	}
	
	public int getIrStartIndex() {
		return irStartIndex;
	}

	public void setIrStartIndex(int irStartIndex) {
		this.irStartIndex = irStartIndex;
	}

	public CarmaEqChannel getEq() {
		return channelEq;
	}

	public void setEq(CarmaEqChannel channelEq) {
		this.channelEq = channelEq;
	}

	public int getIrLength() {
		return irLength;
	}

	public void setIrLength(int irLength) {
		this.irLength = irLength;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	/**
	 * get the offset for this channel to zero in samples for virtual speakers.<br>
	 * This offset only contains the information of the distance to zero and has
	 * <br/>
	 * nothing to do with the <b>absolute</b> distance of the speakers!
	 * 
	 * @return the offset in samples
	 */
	public int getVirtualOffset() {
		return virtualOffset;
	}

	/**
	 * set the offset of the impuse response for this channel to zero in samples
	 * 
	 * @param virtualOffset
	 *            the offset in samples
	 */
	public void setVirtualOffset(int virtualOffset) {
		this.virtualOffset = virtualOffset;
	}

	/**
	 * Returns the same value as getDistance.
	 */
	public int getAbsolutePosition() {
		return distance;
	}

	public boolean isSubChannel() {
		return subChannel;
	}

	public void setSubChannel(boolean subChannel) {
		this.subChannel = subChannel;
	}

	/**
	 * import the eq band settings from the given eq channel. If both have a
	 * different number of bands, only the smaller number of bands is imported.
	 * 
	 * @param exportedCarmaEqChannel
	 *            the eq channel to copy the bands from
	 */
	public void importEqBands(CarmaEqChannel exportedCarmaEqChannel) {
		// This channel's eq must already be set. Values are copied into the existing band objects,
		// matched by index, so holders of those bands see the change. Bands beyond the shorter
		// list are left untouched.
		List<CarmaEqBand> thisEq = this.getEq().getEqBands();
		List<CarmaEqBand> importedEq = exportedCarmaEqChannel.getEqBands();
		int smallerEqBands = Math.min(thisEq.size(), importedEq.size());

		for (int i = 0; i < smallerEqBands; i++) {
			CarmaEqBand band = thisEq.get(i);
			CarmaEqBand sourceBand = importedEq.get(i);
			band.setType(sourceBand.getType());
			band.setGain(sourceBand.getGain());
			band.setQ(sourceBand.getQ());
			band.setFreq(sourceBand.getFreq());
		}
	}
}
