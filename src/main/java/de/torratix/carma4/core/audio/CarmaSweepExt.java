/*
 * Supplies a sweep whose waveform is read from a reference WAV file rather than synthesized. The
 * file is loaded once into a static array shared by all instances. The constructor copies that
 * array into a zero-padded window and fixes a 16-bit stereo format, a length of 2^16 and a level
 * of -3 dB. buildStream only picks the channel count and names for the sweep type and records one
 * SweepSegment. The pre-delay is reported as zero, and the latency is derived from the duration.
 */
package de.torratix.carma4.core.audio;

import de.torratix.carma4.core.util.localization.Localizer;

import javax.sound.sampled.AudioFormat;

public final class CarmaSweepExt extends CarmaSweep {
	
	/**
	 * toString returns localized text keyed by the constant name, so getTypeName yields display
	 * text; the ordinal indexes this enum.
	 */
	public static enum SweepTypeExt {
		LEFT, RIGHT, STEREO, DUAL_MONO, SUB_PCM, FIVE_DOT_ONE, SEVEN_DOT_ONE, LFE_DTS;
	    @Override
	    public final String toString() {
	        return Localizer.getValue(this.name().toString());
	    }
	}
	
    /**
     * Loaded by the first constructed instance and reused by every later one.
     */
    private static double[] referenceSamples = null;
	private double[] windowValues = null;
	
	public CarmaSweepExt(int sampleRate) {
		// Load the reference signal
		if(referenceSamples == null) {
			AudioFileReader reader = new AudioFileReader("ref_carma3.wav");
			referenceSamples = reader.readSamples();
		}
		// Double-length array: the reference samples fill the first half and the rest stays zero.
		windowValues = new double[referenceSamples.length << 1];
		System.arraycopy(referenceSamples, 0, windowValues, 0,
				referenceSamples.length);
		// Sets sampleRate Hz, 16-bit signed, little-endian, two channels.
		setAudioFormat(new AudioFormat(sampleRate, 16, 2, true, false));
		this.length = (int) Math.pow(2, 16);
		this.setLevelDb(-3);
		this.channelCount = 2;
	}


	@Override
	public final void buildStream() {
		SweepTypeExt type = SweepTypeExt.values()[this.sweepType];
		// Three sweep lengths are truncated to whole seconds: 65536 * 3 = 196608, and 196608 /
		// 48000 = 4, giving 4000 ms.
		this.lengthMs = (length * 3 / sampleRate) * 1000;
		switch(type) {
		case LEFT:
			this.channelCount = 1;
			this.channelNames = new String[]{"LEFT"};
			break;
		case RIGHT:
			this.channelCount = 1;
			this.channelNames = new String[]{"RIGHT"};
			break;
		case STEREO:
			this.channelCount = 2;
			this.channelNames = new String[]{"LEFT", "RIGHT"};
			break;
		case DUAL_MONO:
			this.channelCount = 1;
			this.channelNames = new String[]{"LEFT", "RIGHT"};
			break;
		case FIVE_DOT_ONE:
			this.channelCount = 6;
			this.channelNames = new String[]{"L", "C", "R", "RS", "LS", "LFE"};
			break;
		case SEVEN_DOT_ONE:
			this.channelCount = 8;
			this.channelNames = new String[]{"L", "C", "R", "RS", "RB", "LB", "LS", "LFE"};
			break;
		case SUB_PCM:
			this.channelCount = 1;
			this.channelNames = new String[]{"SUB"};
			break;
		case LFE_DTS:
			this.channelCount = 1;
			this.channelNames = new String[]{"LFE"};
			break;
		default:
			this.channelCount = 2;
			this.channelNames = new String[]{"LEFT", "RIGHT"};
			break;
		}
		this.durationMs = Math.round(channelCount * lengthMs);
		// For example, FIVE_DOT_ONE gives 6 * 196608 = 1179648 frames.
		this.frameCount = channelCount * (length * 3);
        SweepSegment part = new SweepSegment(
        		this.channelCount, this.channelNames, this.durationMs, this.frameCount);
		this.parts.add(part);
	}

	@Override
    public final double[] getWindow() {
    	return this.windowValues;
    }

	@Override
	public final String getTypeName() {
		return SweepTypeExt.values()[sweepType].toString();
	}
	
	@Override
	public final float getPreDelaySeconds() {
		return 0.0F;
	}
	
	@Override
	public final int getLatency() {
		// Adds one second to the duration scaled by averaging.
		return durationMs * averaging + 1000;
	}
		
}
