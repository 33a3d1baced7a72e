/*
 * Builds a logarithmic sine sweep for one or more measurement parts and packs them into one PCM
 * audio stream. Call generate once per part index, starting at 0. Each call synthesizes the sweep
 * with generateSamples, lays it out for the chosen sweep type and repeats it once per averaging
 * pass. For later parts it also prefixes silence, then stores the bytes in partBuffers and appends
 * a SweepSegment to the inherited parts list. buildStream must run after generate, and getWindow
 * returns the waveform kept by the last generateSamples call.
 */
package de.torratix.carma4.core.audio;

import de.torratix.carma4.core.data.DnxSettings;
import de.torratix.carma4.core.math.WindowFunction;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

public final class CarmaSweepDnx extends CarmaSweep {
	
	/**
	 * The constant order matters: sweepType is used as an index into values() in generate and
	 * getTypeName, so reordering or inserting constants changes which type a stored index selects.
	 */
	public static enum SweepTypeDnx {
		LEFT, RIGHT, STEREO, DUAL_MONO, SUB_LEFT, SUB_RIGHT, SUB_STEREO, SUB_DUAL_MONO, SUB_STEREO_TWO_DOT_ONE
	}
	
	
	private int startFrequency;
	private int endFrequency;
	private double[] windowValues;
	private DnxSettings dnxSettings;
	
	/**
	 * Holds one byte buffer per generate call, in part-index order; buildStream reads only the
	 * first two.
	 */
	private List<byte[]> partBuffers = new ArrayList<byte[]>();

	
	public CarmaSweepDnx(AudioFormat format, int preDelay, int startFreq, int endFreq) {
		super(format, preDelay);
		this.startFrequency = 10;
		this.endFrequency = endFreq;
		this.channelCount = 2;
	}

    @Override
    public final double[] getWindow() {
    	return this.windowValues;
    }

	@Override
	public final String getTypeName() {
		return SweepTypeDnx.values()[sweepType].toString();
	}

	@Override
	public final void generate(int partIndex) {
		
		// Index 0 starts a new run. The parts list is not cleared here, so call clearItems first.
		if(partIndex == 0) partBuffers.clear();
		
		byte[] tempData = null;
		SweepTypeDnx genType = SweepTypeDnx.values()[sweepType];
		// Integer division runs before the multiplication, so the result is whole seconds: length
		// 65536 at 48000 Hz gives 131072 / 48000 = 2, so 2000 ms.
		this.lengthMs = (length * 2 / sampleRate) * 1000;
		int[] sweep = generateSamples();

        // Each SUB_ variant uses the same byte layout as its plain counterpart and differs only in
        // channel names; SUB_STEREO_TWO_DOT_ONE uses the dual-mono layout but names one channel.
        switch (genType) {
        case LEFT:
        case SUB_LEFT:
        	tempData = toLeftBytes(sweep);
        	this.channelCount = 1;
        	this.channelNames = genType == SweepTypeDnx.LEFT ? 
        			new String[]{"LEFT"} : new String[]{"SUB_1"};
        	break;
        case RIGHT:
        case SUB_RIGHT:
        	tempData = toRightBytes(sweep);
        	this.channelCount = 1;
        	this.channelNames = genType == SweepTypeDnx.RIGHT ?
        			new String[]{"RIGHT"} : new String[]{"SUB_2"};
        	break;
        case STEREO:
        case SUB_STEREO:
        	tempData = toStereoBytes(sweep);
        	this.channelCount = 2;
        	this.channelNames = genType == SweepTypeDnx.STEREO ?
        			new String[]{"LEFT", "RIGHT"} : new String[]{"SUB_1", "SUB_2"};
        	break;
        case DUAL_MONO:
        case SUB_DUAL_MONO:
			tempData = toDualMonoBytes(sweep);
	    	this.channelCount = 1;
        	this.channelNames = genType == SweepTypeDnx.DUAL_MONO ? 
        			new String[]{"LEFT", "RIGHT"} : new String[]{"SUB_1", "SUB_2"};
        	break;
        case SUB_STEREO_TWO_DOT_ONE:
			tempData = toDualMonoBytes(sweep);
        	this.channelCount = 1;
        	this.channelNames = new String[]{"SUB_1"};
        	break;
        default:
            break;
        }

        // repeat the sweep once per averaging pass
        byte[] data = new byte[tempData.length * averaging];
        
        for (int i = 0; i < averaging; i++)
            System.arraycopy(tempData, 0, data, i * tempData.length, tempData.length);

        int startOffset = 0;
    	
    	// Parts after the first get 0.5 s + pre-delay + 1 s of silence in front; with a 0.5 s
    	// pre-delay at 48000 Hz that is round(2.0 * 48000) = 96000 zero samples. The offset adds
    	// the stride of parts.get(0), so generate(0) must already have run.
    	if (partIndex > 0) {
			int silenceLen = Math.round((0.5f + this.getPreDelaySeconds() + 1.0f) * sampleRate);
			byte[] silence = toDualMonoBytes(new int[silenceLen]);
			tempData = new byte[data.length + silence.length];
			System.arraycopy(silence, 0, tempData, 0, silence.length);
			System.arraycopy(data, 0, tempData, silence.length, data.length);
			data = tempData;
			
			startOffset = silenceLen + parts.get(0).getStride();
        }
    	
        partBuffers.add(data);
        this.durationMs = Math.round(channelCount * lengthMs);
		// Counts frames of the final buffer, so it includes the averaging repeats and any leading
		// silence.
		this.frameCount = data.length / this.audioFormat.getFrameSize();
        SweepSegment part = new SweepSegment(channelCount, channelNames,
        		this.durationMs, this.frameCount);
		part.setStartOffset(startOffset);
		this.parts.add(part);
	}

	@Override
	public final void buildStream() {
		byte[] buffer;
		// With two or more stored parts, only the first two are concatenated. With none, get(0)
		// throws, so generate must run at least once first.
		if(partBuffers.size() > 1) {
			byte[] firstPart = partBuffers.get(0);
			byte[] secondPart = partBuffers.get(1);
			buffer = new byte[firstPart.length + secondPart.length];
			System.arraycopy(firstPart, 0, buffer, 0, firstPart.length);
			System.arraycopy(secondPart, 0, buffer, firstPart.length, secondPart.length);
		}
		else buffer = partBuffers.get(0);


        ByteArrayInputStream input = new ByteArrayInputStream(buffer);
        // The stream length is given in frames, which is the byte count divided by the frame size.
        audioInputStream = new AudioInputStream(input, audioFormat, 
        		buffer.length / this.audioFormat.getFrameSize());
	}

	@Override
	public final int getPartMs(int index) {
		// The result is the part length times averaging, plus the pre-delay in milliseconds, plus
		// 500. For example, length 2000, averaging 2 and a 0.5 s pre-delay give 4000 + 500 + 500 =
		// 5000.
		return  parts.get(index).getLength() * averaging +
				Math.round(getPreDelaySeconds() * 1000) + 500;
	}
	
	@Override
	public final int getAveraging() {
		return 1;
	}

	
    /**
     * Sets T = length / sampleRate seconds. temp1 is 2π·f1·T / ln(f2/f1) and temp2 is T /
     * ln(f2/f1), so the frequency rises exponentially from startFrequency at k = 0 toward
     * endFrequency at k = length. Windowing then tapers both ends. Both returned arrays have twice
     * length entries, and only the first half is filled, so the second half stays zero.
     */
    private int[] generateSamples() {
        int[] samples = new int[length << 1];

        double[] i = new double[length];
        double t;

        double LnK = Math.log(((double) endFrequency / (double) startFrequency));
        double temp1 = 2.0 * Math.PI * (double) startFrequency * ((double) length /
            (double) sampleRate) / LnK;
        double temp2 = (double) length / (double) sampleRate / LnK;

        for (int k = 0; k < i.length; k++) {
            t = (double) k / (double) sampleRate;
            i[k] = Math.sin(temp1 * (Math.exp(t / temp2) - 1));
        }

        WindowFunction.applyLeadingWindow(i, 0, 250, windowType);
        WindowFunction.applyTrailingWindow(i, length, 25, windowType);
        this.windowValues = new double[length << 1];
        
        for (int k = 0; k < i.length; k++) {
        	windowValues[k] = i[k];
            samples[k] = (int) Math.round(i[k] * amplitude);
        }

        return samples;
    }

	public final DnxSettings getDnxSettings() {
		return dnxSettings;
	}

	public final void setDnxSettings(DnxSettings dnxSettings) {
		this.dnxSettings = dnxSettings;
	}
}
