package de.torratix.carma4.core.audio;

/**
 * Stores the measured samples in double[]
 * Stores the primary and secondary gain of the measurement
 */
public final class ImpulseResponse {
	/**
	 * The arrays are stored as passed, and the getters return those same arrays, so changes by
	 * either side are visible to both.
	 */
	private double[] samples;
	private double[] auxSamples;
	private double primaryGain;
	private double secondaryGain;

	/**
	 * Constructs impulse response from primary and auxiliary samples
	 * @param imp primary samples
	 * @param aux auxiliary samples
	 */
	private ImpulseResponse(double[] imp, double[] aux)
	{
		this.samples = imp;
		this.auxSamples = aux;
	}

	/**
	 * @param imp primary samples
	 * @param aux auxiliary samples
	 * @param gain1 primary gain
	 * @param gain2 secondary gain
	 */
	public ImpulseResponse(double[] imp, double[] aux, double gain1, double gain2)
	{
		this(imp, aux);
		this.primaryGain = gain1;
		this.secondaryGain = gain2;
	}
	
	/**
	 * Returns the primary gain
	 * @return primary gain in dB
	 */
	public final double getPrimaryGainDb()
	{
		// 20 * log10 of a linear amplitude gain: 1.0 gives 0 dB, 0.5 gives about -6.02 dB, 0 gives
		// negative infinity and a negative gain gives NaN.
		return 20.0d*Math.log10(primaryGain);
	}

	/**
	 * Returns the secondary gain
	 * @return secondary gain in dB
	 */
	public final double getSecondaryGainDb()
	{
		return 20.0d*Math.log10(secondaryGain);
	}
	
	/**
	 * Returns the primary samples
	 * @return samples
	 */
	public final double[] getSamples()
	{
		return samples;
	}
	
	/**
	 * Returns the auxiliary samples
	 * @return auxiliary samples
	 */
	public final double[] getAuxSamples()
	{
		return auxSamples;
	}
}
