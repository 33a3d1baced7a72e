package de.torratix.carma4.core.audio;

/**
 * Defines a constituent part of a sweep recording
 * NB : the number of channels may differ between the recording segments
 */
public final class SweepSegment {
	// number of channels in this segment
	private int channelCount;
	// channel names
	private String channelNames[];
	// the starting offset of this segment
	private int startOffset;
	// length of a sweep in frames
	private int length;
	// the stride between consecutive sweeps in a segment
	private int stride;
	
	/**
	 * Creates a new sweep segment
	 * @param channelCount the number of channels
	 * @param channelNames names of the channels
	 * @param length length of a single sweep
	 * @param stride stride between consecutive sweeps
	 */
	public SweepSegment(int channelCount, String[] channelNames, int length, int stride)
	{
		// channelNames may hold more names than channelCount. DnxSweep gives names beyond
		// channelCount the data of a measured channel.
		this.channelCount = channelCount;
		// The array is stored without copying.
		this.channelNames = channelNames;
		this.length = length;
		this.stride = stride;
	}
		
	/**
	 * Returns the number of channels in the recording
	 * @return the number of channels
	 */
	public final int getChannelCount() 
	{
		return channelCount;
	}
	
	/**
	 * Returns the channel names
	 * @return the channel names
	 */
	public final String[] getChannelNames()
	{
		return channelNames;
	}
	
	/**
	 * Returns the start offset of this segment
	 * @return the start offset
	 */
	public final int getStartOffset()
	{
		return startOffset;
	}
	
	/**
	 * Sets the start offset of this segment
	 * @param offset the start offset
	 */
	public final void setStartOffset(int offset)
	{
		// Not set by the constructor, so it starts at 0. DnxSweep reads it only for segments after
		// the first and adds it to the running position.
		startOffset = offset;
	}
	
	/**
	 * Returns the stride value in samples
	 * @return the stride value
	 */
	public final int getStride()
	{
		// DnxSweep adds this once per repetition after the first to reach the next sweep.
		return stride;
	}
	
	/**
	 * Returns the length of a single recording
	 * @return the length of a single recording
	 */
	public final int getLength()
	{
		return length;
	}
}
