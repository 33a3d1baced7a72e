package de.torratix.carma4.gui.util;

/**
 * Immutable set of SFFT and view parameters for the CSD views, as built by the
 * presets in {@link QuickSettingsCSD}.
 */
public final class SpectrogramSettings {

	private final int sfftSize;
	private final int smoothing;
	private final int riseTime;
	/** Block shift in samples at 48 kHz. */
	private final int blockShift;
	private final int slices;
	/** Lower frequency in Hz, -1 for no limit. */
	private final float fMin;
	/** Upper frequency in Hz, -1 for no limit. */
	private final float fMax;
	private final boolean snapTime;
	private final float floorDb;

	public SpectrogramSettings(int sfftSize, int smoothing, int riseTime, int blockShift, int slices, float fMin,
			float fMax, boolean snapTime, float floorDb) {
		this.sfftSize = sfftSize;
		this.smoothing = smoothing;
		this.riseTime = riseTime;
		this.blockShift = blockShift;
		this.slices = slices;
		this.fMin = fMin;
		this.fMax = fMax;
		this.snapTime = snapTime;
		this.floorDb = floorDb;
	}

	/**
	 * @return SFFT size
	 */
	public int getSfftSize() {
		return sfftSize;
	}

	/**
	 * @return smoothing fraction
	 */
	public int getSmoothing() {
		return smoothing;
	}

	/**
	 * @return rise time
	 */
	public int getRiseTime() {
		return riseTime;
	}

	/**
	 * @return block shift in samples at 48 kHz
	 */
	public int getBlockShift() {
		return blockShift;
	}

	public int getSlices() {
		return slices;
	}

	/**
	 * @return true if the time range snaps
	 */
	public boolean isSnapTime() {
		return snapTime;
	}

	/**
	 * @return lowest level in dB
	 */
	public float getFloor() {
		return floorDb;
	}

	/**
	 * @return lower frequency, -1 for no limit
	 */
	public float getRawFreqMin() {
		return fMin;
	}

	/**
	 * @return upper frequency, -1 for no limit
	 */
	public float getRawFreqMax() {
		return fMax;
	}

	/**
	 * @param dflt frequency used if there is no lower limit
	 * @return lower frequency
	 */
	public float getFreqMin(int dflt) {
		return fMin == -1 ? dflt : fMin;
	}

	/**
	 * @param fs sample rate, half of it is used if there is no upper limit
	 * @return upper frequency
	 */
	public float getFreqMax(int fs) {
		return fMax == -1 ? fs / 2 : fMax;
	}

}
