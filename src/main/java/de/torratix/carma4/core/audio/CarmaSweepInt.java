/*
 * Synthesizes a logarithmic sine sweep between the constructor's start and end frequencies and
 * exposes it as a single AudioInputStream. buildStream generates the samples and lays them out as
 * left, right, stereo or dual mono according to sweepType. It then sets the channel count, names,
 * duration and frame count, wraps the bytes in the stream and appends one SweepSegment.
 * generateSamples also stores the windowed waveform that getWindow returns, so getWindow gives
 * null until it has run.
 */
package de.torratix.carma4.core.audio;

import de.torratix.carma4.core.math.WindowFunction;
import de.torratix.carma4.core.util.localization.Localizer;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

public class CarmaSweepInt extends CarmaSweep {
	
	/**
	 * toString returns localized text keyed by the constant name; sweepType indexes values() by
	 * ordinal.
	 */
	public static enum SweepTypeInt {
	    LEFT, RIGHT, STEREO, DUAL_MONO;
	    @Override
	    public final String toString() {
	        return Localizer.getValue(this.name().toString());
	    }
	}
	
	private int startFrequency;
	private int endFrequency;
	private double[] windowValues;
	
	public CarmaSweepInt(AudioFormat format, int preDelayTime, int startFreq, int endFreq) {
		super(format, preDelayTime);
		this.startFrequency = startFreq;
		this.endFrequency = endFreq;
		this.channelCount = 2;
	}

    @Override
    public final double[] getWindow() {
    	return this.windowValues;
    }
    
	@Override
	public final String getTypeName() {
		return SweepTypeInt.values()[sweepType].toString();
	}

	
	@Override
	public void buildStream() {
		byte[] data;
		SweepTypeInt type = SweepTypeInt.values()[sweepType];
		// Whole seconds only, because integer division happens before the multiplication: 131072 /
		// 48000 = 2, so 2000 ms.
		lengthMs = (length * 2 / sampleRate) * 1000;
		int[] sweep = generateSamples();

        switch (type) {
        case LEFT:
        	data = toLeftBytes(sweep);
        	this.channelCount = 1;
        	this.channelNames = new String[]{"LEFT"};
        	break;
        case RIGHT:
        	data = toRightBytes(sweep);
        	this.channelCount = 1;
        	this.channelNames = new String[]{"RIGHT"};
        	break;
        case STEREO:
        	data = toStereoBytes(sweep);
        	this.channelCount = 2;
        	this.channelNames = new String[]{"LEFT", "RIGHT"};
        	break;
        // DUAL_MONO falls through to here: dual-mono byte layout, a channel count of 1, but two
        // channel names.
        default:
			data = toDualMonoBytes(sweep);
	    	this.channelCount = 1;
        	this.channelNames = new String[]{"LEFT", "RIGHT"};
            break;

        }
		ByteArrayInputStream input = new ByteArrayInputStream(data);
        this.durationMs = Math.round(channelCount * lengthMs);
        // Frame count comes from the byte count divided by the frame size of the audio format.
        this.frameCount = data.length / this.audioFormat.getFrameSize();
        audioInputStream = new AudioInputStream(input, audioFormat, 
        		data.length / this.audioFormat.getFrameSize());
        
        SweepSegment part = new SweepSegment(channelCount, channelNames, durationMs, this.frameCount);
		this.parts.add(part);
	}

    /**
     * Both arrays have twice length entries, but only the first length are filled, so the second
     * half stays zero padding. Each sample is the windowed sine scaled by amplitude and rounded.
     */
    public final int[] generateSamples() {
        int[] samples = new int[length << 1];

        double[] i = new double[length];
        double t;

        // With 20 Hz to 20000 Hz, LnK = ln(1000) ≈ 6.91, the growth rate of the exponential
        // frequency curve.
        double LnK = Math.log(((double) endFrequency / (double) startFrequency));
        double temp1 = 2.0 * Math.PI * (double) startFrequency * ((double) length /
            (double) sampleRate) / LnK;
        double temp2 = (double) length / (double) sampleRate / LnK;

        for (int k = 0; k < i.length; k++) {
            t = (double) k / (double) sampleRate;
            i[k] = Math.sin(temp1 * (Math.exp(t / temp2) - 1));
        }

        // The start is tapered over 250 and the end over 25 in the chosen window type before
        // scaling, so both edges of the sweep fade.
        WindowFunction.applyLeadingWindow(i, 0, 250, windowType);
        WindowFunction.applyTrailingWindow(i, length, 25, windowType);
        windowValues = new double[length << 1];
        
        for (int k = 0; k < i.length; k++) {
        	windowValues[k] = i[k];
            samples[k] = (int) Math.round(i[k] * amplitude);
        }

        return samples;
    }


}
