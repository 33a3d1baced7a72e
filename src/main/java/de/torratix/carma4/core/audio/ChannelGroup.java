/*
 * Holds a channel group's names and start and end indices fixed at construction, plus a frame
 * offset that stays 0 until set. DnxRecordingLoader uses the end index as the stride between
 * repeats and adds the frame offset to baseOffset for later groups.
 */
package de.torratix.carma4.core.audio;

public final class ChannelGroup {
	private int channelCount;
	private String[] channelNames;
	private int frameOffset;
	private int startIndex;
	private int endIndex;

	public ChannelGroup(int nChannels, String[] channelNames, int startIdx, int endIdx) {
		this.channelCount = nChannels;
		this.channelNames = channelNames;
		this.startIndex = startIdx;
		this.endIndex = endIdx;
	}

	public final int getChannelCount() {
		return channelCount;
	}

	public final String[] getChannelNames() {
		return channelNames;
	}

	public final int getFrameOffset() {
		return frameOffset;
	}
	
	public final void setFrameOffset(int offset) {
		frameOffset = offset;
	}

	public final int getEndIndex() {
		return endIndex;
	}
	
	public final int getStartIndex() {
		return startIndex;
	}

}
