/*
 * Applies equalizer filtering, polarity inversion, balance, gain and channel muting to interleaved
 * 16 bit PCM buffers, working in place. setAudioFormat must run before processBuffer, because it
 * supplies the byte order, frame size and channel count. The filters are built when update
 * delivers a measurement with fireEvent false. The first eq channel drives the left filter, and
 * the second drives the right, or the first again when it is the only one. processBuffer decodes
 * the bytes to doubles, optionally averages the channels, filters only two-channel audio, then
 * scales, clamps and re-encodes the samples.
 */
package de.torratix.carma4.core.audio;

import de.torratix.carma4.core.data.CarmaEqChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.AnalyserMath;
import de.torratix.carma4.core.math.EqualizerFilter;
import de.torratix.carma4.core.math.FilterGenerator;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqEq;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;

public final class AudioEqProcessor implements DataPanelFreqEq.ViewListener {
	private AudioFormat audioFormat;
	/**
	 * Offsets of the low and high byte within one 16 bit sample; big-endian stores the high byte
	 * first, so the low byte sits at offset 1.
	 */
	private int byteIndex1, byteIndex2;
	private int channels, frameSize, bytesPerSample;
	private double gain = 1;
	private double balanceScale = 1;
	/**
	 * audioMode 1 averages all channels. In channelMask, bit value 1 enables the channel at byte
	 * offset 0 and bit value 4 the channel at offset 2, so the default 5 enables both.
	 */
	private int audioMode, channelMask = 5;
	
	private EqualizerFilter leftEqFilter, rightEqFilter;
	private CarmaMeasurement meas;
	private boolean enableFilter = true;
	private int filterMode;
	private int filterLength;
	private float sampleRate;
	private boolean invertLeft;
	private boolean invertRight;
	
	public final void setAudioFormat(AudioFormat audioFormat) {
		this.audioFormat = audioFormat;
		byteIndex1 = (audioFormat.isBigEndian()) ? 1 : 0;
		byteIndex2 = (audioFormat.isBigEndian()) ? 0 : 1;
		this.channels = audioFormat.getChannels();
		this.frameSize = audioFormat.getFrameSize();
		// For 16 bit stereo this gives 4 / 2 = 2 bytes per sample, the layout that processBuffer's
		// b == 0 and b == 2 tests expect.
		this.bytesPerSample = frameSize / channels;
		sampleRate = audioFormat.getSampleRate();
	}
	
	@Override
	public final void update(CarmaMeasurement meas, int viewId, boolean fireEvent) {
		// Only updates that do not fire an event replace the measurement and rebuild the filters.
		if(fireEvent == false) {
			this.meas = meas;
			updateFilters();
		}
	}

	/**
	 * Whether the playback filter is a long one
	 * @return true for more than 32000 samples and a filter mode other than 0
	 */
	public final boolean isLongFilter() {
		if(filterLength > 32000 && filterMode != 0)
			return true ;
		else
			return false ;
	}
		

	private void createFilters() {
		// With no measurement or no eq channels, both filters keep their previous values (null
		// before the first build), and processBuffer then leaves the audio unfiltered.
		if(meas == null) return ;
		// Equalizer channels of a measurement
		List list = meas.getEqChannelList(); 
		if(list.size() <= 0)
			return ;
		CarmaEqChannel chel;
		double[] eqImp, ffiltimp ;
		int index = 0 ;
		// Each channel's impulse response is normalized, then resampled to filterLength according
		// to filterMode. The result is passed to the filter together with a copy of that channel's
		// band list.
		eqImp = meas.getEqImpulseResponse(0, filterLength);
		eqImp = Analyser.normalize(eqImp);
		ffiltimp = FilterGenerator.resampleFft(eqImp, filterLength, filterMode);
		chel = (CarmaEqChannel) list.get(index);
		leftEqFilter = new EqualizerFilter(new ArrayList(chel.getEqBands()), sampleRate, ffiltimp, filterMode);
		
		// A single eq channel also serves the right filter, so both sides get the same correction.
		index = (list.size() > 1) ? 1 : 0 ;
		eqImp = meas.getEqImpulseResponse(index, filterLength);
		eqImp = Analyser.normalize(eqImp);
		ffiltimp = FilterGenerator.resampleFft(eqImp, filterLength, filterMode);
		chel = (CarmaEqChannel) list.get(index);
		rightEqFilter = new EqualizerFilter(new ArrayList(chel.getEqBands()), sampleRate, ffiltimp, filterMode);
        
	}

	/**
	 * Updates the existing filters from the current measurement or creates them
	 */
	public final void updateFilters() {
		// The existing filter objects are reused when both exist; otherwise createFilters builds
		// them. This branch dereferences meas, so meas must already be set.
		if(leftEqFilter != null && rightEqFilter != null) {
			List list = meas.getEqChannelList();
			if(list.size() <= 0) {
				// Removing every eq channel drops both filters, so the next call goes through
				// createFilters again.
				leftEqFilter = null ;
				rightEqFilter = null ;
				return ;
			}
			CarmaEqChannel chel;
			int index = 0 ;
			double[] eqImp, filtImps;
			chel = (CarmaEqChannel) list.get(index);
			ArrayList bands = new ArrayList(chel.getEqBands()) ;
			leftEqFilter.updateSampleRate(bands, sampleRate);
			
			eqImp = meas.getEqImpulseResponse(index, filterLength);
			eqImp = Analyser.normalize(eqImp);
			filtImps = FilterGenerator.resampleFft(eqImp, filterLength, filterMode);
			leftEqFilter.setImpulseResponse(filtImps, filterMode);
			
			index = list.size() > 1 ? 1 : 0 ;
			chel = (CarmaEqChannel) list.get(index);
			bands = new ArrayList(chel.getEqBands()) ;
			rightEqFilter.updateSampleRate(bands, sampleRate);
			
			eqImp = meas.getEqImpulseResponse(index, filterLength);
			eqImp = Analyser.normalize(eqImp);
			filtImps = FilterGenerator.resampleFft(eqImp, filterLength, filterMode);
			rightEqFilter.setImpulseResponse(filtImps, filterMode);
		} else {
			createFilters() ;
		}
	}
	
	/**
	 * Filters and scales a buffer of 16 bit samples in place
	 * @param buffer the audio data
	 * @param len number of bytes to process
	 */
	public final void processBuffer(byte[] buffer, int len) {
		// len is cut to whole frames: e.g. len 4098 with frameSize 4 gives 1024 frames, and the
		// trailing 2 bytes stay untouched.
		int fBSize = len / frameSize;
		double[][] inBuffer = new double[channels][fBSize];
		for (int b = 0, channel = 0; b < frameSize; b += bytesPerSample, channel++) {
			for (int i = 0; i < fBSize; i++) {
				int index = i * frameSize + b;
				// The low byte is masked to 0..255, while the high byte keeps its sign through the
				// shift, giving -32768..32767; e.g. low 0x00 and high 0x80 give -32768.
				inBuffer[channel][i] = (buffer[index + byteIndex1] & 0xFF) | (buffer[index + byteIndex2] << 8);
			}
		}
		double[][] adoutBufdouble = new double[channels][fBSize];
		if (audioMode == 1) {
			// Average the input channels

			double[] avg = new double[inBuffer[0].length];
			for (int i = 0; i < avg.length; i++) {
				for (int c = 0; c < channels; c++)
					avg[i] += inBuffer[c][i];
				// The average can be fractional; it is rounded only when the samples are written
				// back.
				avg[i] /= channels;
			}
			for (int c = 0; c < channels; c++) {
				System.arraycopy(avg, 0, adoutBufdouble[c], 0, fBSize);
			}
		} else {
			for (int c = 0; c < channels; c++) {
				System.arraycopy(inBuffer[c], 0, adoutBufdouble[c], 0, fBSize);
			}
		}
		// Filtering applies only to two-channel formats and only when both filters exist.
		if(audioFormat.getChannels() == 2 && leftEqFilter != null && rightEqFilter != null
				&& enableFilter == true) {
			// Polarity is inverted before filtering.
			if(invertLeft) adoutBufdouble[0] = AnalyserMath.negate(adoutBufdouble[0]);
			if(invertRight) adoutBufdouble[1] = AnalyserMath.negate(adoutBufdouble[1]);
			adoutBufdouble[0] = leftEqFilter.filter(adoutBufdouble[0]);
			adoutBufdouble[1] = rightEqFilter.filter(adoutBufdouble[1]);
		}
		int adOut = 0;
		for (int b = 0; b < frameSize; b += bytesPerSample) {
			// b is the byte offset of the channel within a frame
			double scale = gain;
			// Balance attenuates one side only: balanceScale 0.5 halves the channel at offset 2,
			// while balanceScale 2 halves the channel at offset 0.
			if(balanceScale < 1 && b == 2) {
				scale *= balanceScale ;
			} else if(balanceScale > 1 && b == 0) {
				scale *= 1/balanceScale ;
			}
			// A cleared mask bit multiplies scale by 0, which silences that channel.
			if(b == 0) scale *= (channelMask & 1) != 0 ? 1 : 0 ;
			else if(b == 2) scale *= (channelMask & 4) != 0 ? 1 : 0;
			
			// gain = 0.0 --> scales the output to zero
			int value;
			for (int i = 0; i < fBSize; i++) {
				int index = i * frameSize + b;
				value = (int) Math.round(adoutBufdouble[adOut][i] * scale);
				// Clamped to the 16 bit range, e.g. 40000 becomes 32767 and -40000 becomes -32768.
				value = Math.min(Short.MAX_VALUE, Math.max(value, Short.MIN_VALUE));
				if (audioFormat.isBigEndian()) {
					// Written back in the format's own byte order, mirroring the decode above.
					buffer[index + 1] = (byte) (value);
					buffer[index] = (byte) (value >>> 8);
				} else {
					buffer[index] = (byte) (value);
					buffer[index + 1] = (byte) (value >>> 8);
				}
			}
			// adOut advances with b, so each byte offset takes its samples from the matching
			// channel array.
			adOut++;
		}
	}
}
