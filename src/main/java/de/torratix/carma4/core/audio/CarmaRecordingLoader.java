/*
 * Turns a 4-byte-frame recording of a Carma sweep into a CarmaMeasurement holding one impulse
 * response per named channel. processBytes must run first: it fills samples, raises peakLevel and
 * applies the sweep level correction. createMeasurement then works through each sweep segment: it
 * finds the first strong peak and estimates the drift per channel. It then locates each channel's
 * impulse with findImpulseStart and averages its repeats with averageSegment before deconvolving.
 * These steps share firstPeakOffset, pendingCount and channelSpacing as fields, so their order
 * matters.
 */
package de.torratix.carma4.core.audio;

import de.torratix.carma4.core.data.TorratixChannelFactory;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.WindowFunction;
import de.torratix.carma4.core.measurement.CarmaMeasurement;

import java.util.List;
import java.util.logging.Level;

public final class CarmaRecordingLoader extends RecordingLoader {
	private int firstPeakOffset = 0;
	private int channelSpacing = 0;
	
	public CarmaRecordingLoader(CarmaSweep carmaSweep) {
		super(carmaSweep);
	}

	/**
	 * Returns the impulse onset in recording samples, or 0 when the slot is too quiet. It reads
	 * every fourth sample from startIdx, so for sampleCount 8192 the 1024 filled values cover 4096
	 * recording samples and the upper half of floatData stays zero. The data is deconvolved only
	 * when its largest absolute value is more than 5 dB above peakLevel. Shifting left by 2 turns
	 * a decimated onset such as 150 back into sample offset 600.
	 */
	private int findImpulseStart(int chIdx, int offset) {
		int idx = 0;
		double rmsDb = 0.0;
		double[] floatData;
		floatData = new double[sampleCount/4];
		final int nSamples = floatData.length/2;
		// For sampleCount 8192 and chIdx 2 the slot starts 4096+24576 = 28672 samples after
		// firstPeakOffset + pendingCount.
		final int startIdx = firstPeakOffset + pendingCount + (sampleCount/2) + chIdx * 3 * sampleCount / 2 - offset;

		try {
			double sample = 0.0;
			for (int i = 0; i < nSamples; i++) {
				sample = samples[startIdx + (i<<2)];
				floatData[i] = sample;
				rmsDb = Math.max(rmsDb, Math.abs(sample));
			}
		}
		catch (IndexOutOfBoundsException e) {
			logger.log(Level.WARNING, "findImpulseResponseStart -> IndexOutOfBoundsException");
		}
		rmsDb = 20.0*Math.log10(rmsDb/inverseScale) - 20.0*Math.log10(peakLevel);
		if (rmsDb > 5.0) {
			Analyser.deconvolve(floatData, smoothedData);
			idx = Analyser.detectOnsetSimple(floatData) << 2;
		}
		return idx;
	}

	@Override
	public final void processBytes(byte[] bytes, double crestFactor) {
		// Frames are 4 bytes from inputChannel; only the first two are read, as a signed 16-bit
		// little-endian value.
		final int nSamples = bytes.length/4;
		samples = new double[nSamples];
		int idx = 0;
		double dbAttenuation = 0;
		// With dbAttenuation fixed at 0, reference is 1.0; attenuation undoes the sweep level, so
		// a level of -6 dB multiplies every sample by about 1.995.
		final double reference = Math.pow(10, dbAttenuation/20.0);
		final double attenuation = 1.0/Math.pow(10, carmaSweep.getLevelDb()/20.0);
		final double factor = carmaSweep.getMaxAmplitude();
		for (int i = 0; i < nSamples; i++) {
			idx = 4 * i + inputChannel;
			// The high byte is not masked, so its sign carries into the result: bytes 0x00, 0x80
			// give -32768 before division by factor.
			samples[i] = (bytes[idx + 0] & 0xff | bytes[idx + 1] << 8) / factor;
			inputPeak = Math.max(inputPeak, Math.abs(samples[i]));
		}
		// The peaks are taken before scaling, so peakLevel and inputPeak do not include the
		// level correction.
		updatePeak();
		for (int i = 0; i < nSamples; i++) {
			samples[i] = samples[i] * reference * attenuation;	// scaling
		}
	}

	@Override
	public final void updatePeak() {
		// peak level in the range 12000 - 18000
		for (int i = ReferenceChannelLoader.PEAK_RANGE_BEGIN; i < Math.min(ReferenceChannelLoader.PEAK_RANGE_END, samples.length); i++) {
			// peakLevel only grows here. A recording of 12000 samples or fewer leaves it
			// unchanged.
			peakLevel = Math.max(peakLevel, Math.abs(samples[i]));
		}
	}


	
	@Override
	public final CarmaMeasurement createMeasurement() {
		CarmaMeasurement meas = new CarmaMeasurement(buildReport(), carmaSweep.getFs());
		int averaging = carmaSweep.getAveraging();
		List<SweepSegment> channelGroupList = carmaSweep.getParts();
		CarmaChannel carmaChn;
		int channelCount;
		int measOffset = 0;
		for (int channelGroupIdx = 0; channelGroupIdx < channelGroupList.size(); channelGroupIdx++) {
			if (result == MeasResult.FAILED) {
				break;
			}
			SweepSegment cg = channelGroupList.get(channelGroupIdx);
			String[] cnNames = cg.getChannelNames();
			channelCount = cg.getChannelCount();
			final int stride = cg.getStride();
			pendingCount += cg.getStartOffset();
			boolean peakFound = false;
			// The first sample of at least five times peakLevel marks the sweep start, and
			// firstPeakOffset is one sample before it: a hit at 1000 gives 999.
			for (int idx = 0; idx < samples.length-1; idx++) {
				if (Math.abs(samples[idx]) >= peakLevel * 5.0) {
					firstPeakOffset = idx - 1;
					peakFound = true;
					break;
				}
			}
			if (peakFound) {
				if (channelCount > 2) {
					// estimate channelSpacing from the peak expected after the last channel
					int peakIdx = firstPeakOffset + channelCount * 3 * sampleCount / 2;
					channelSpacing = 0;
					if (peakIdx + 3000 < samples.length - 1) {
						for (int i = -3000; i < 3000; i++) {
							int sampleIdx = peakIdx + i;
							if (Math.abs(samples[sampleIdx]) >= peakLevel * 4.0) {
								// channelSpacing is the drift per channel: for 5 channels, a hit
								// 101 samples after peakIdx gives round(100/5) = 20. It stays 0 if
								// no sample in the ±3000 window reaches four times peakLevel or if
								// the window would pass the end.
								channelSpacing = Math.round((sampleIdx - 1.0f - peakIdx) / channelCount);
								break;
							}
						}
					}
				}
			}
			if (!peakFound) {
				result = MeasResult.FAILED;
				return meas;
			}

			for (int chnCount = 0; chnCount < channelCount; chnCount++) {
				carmaChn = TorratixChannelFactory.getCarmaChannel(cnNames[chnCount]);
				int chIdx = Math.min(chnCount, channelCount - 1);
				if (chnCount == 0) {
					// The search starts 3000 samples early, so -3000 means no onset was found;
					// otherwise pendingCount is replaced by the impulse position within the slot.
					// Nulling meas with result FAILED also ends the outer loop, so null is
					// returned.
					pendingCount = -3000 + findImpulseStart(chIdx, 3000);
					measOffset = 0;
					if (pendingCount == -3000) {
						result = MeasResult.FAILED;
						meas = null;
						break;
					}
				} else {
					measOffset = -3000 + findImpulseStart(chIdx, 3000);
					if (measOffset == -3000) {
						// A missing later channel is added with sampleCount zeros, and the loop
						// moves to the next channel.
						result = MeasResult.CHANNEL_MISSING;
						carmaChn.setMeasurementData(new double[sampleCount], 0, 0);
						meas.addCarmaChannel(carmaChn);
						continue;	// no more processing for this channel
					}
				}
				double[] measData = averageSegment(chIdx, stride, averaging, measOffset);
				if (measData == null) {
					meas = null;
					break;
				}
				WindowFunction.applyLeadingWindow(measData, 0, 25, CarmaSweep.windowType);
				WindowFunction.applyWindow(measData, 25, CarmaSweep.windowType);
				Analyser.deconvolve(measData, sweepData);
				int onsetIdx = Analyser.detectOnsetSimple(measData);
				int start = 0;
				int distance = 0;
				if (chnCount == 0) {
					// measData starts 2*irOffset before the slot, so pendingCount moves to the
					// first channel's onset.
					pendingCount -= (2 * irOffset - onsetIdx);
					carmaChn.setDistance(0);
					start = Math.max(0, onsetIdx - irOffset);
				} else {
					// Expected drift is removed: measOffset 40, irOffset 256, onsetIdx 560,
					// channel 2 and channelSpacing 20 give 40 - 512 + 560 - 40 = 48.
					distance = measOffset - 2 * irOffset + onsetIdx - chnCount * channelSpacing;
					carmaChn.setDistance(distance);
					start = Math.max(0, onsetIdx - irOffset);
				}
				carmaChn.setMeasurementData(measData, measData.length/2, start);
				meas.addCarmaChannel(carmaChn);
				// Names beyond channelCount get the last measured channel's distance, start and
				// the same measData array.
				if (chnCount == channelCount - 1 && channelCount < cnNames.length) {
					// re-init remaining channels
					for (int i = channelCount; i < cnNames.length; i++) {
						CarmaChannel cc = TorratixChannelFactory.getCarmaChannel(cnNames[i]);
						cc.setDistance(distance);
						cc.setMeasurementData(measData, measData.length/2, start);
						meas.addCarmaChannel(cc);
					}
				}
			}
		}
		return meas;
	}

	/**
	 * Same averaging as in the DNX loader, over a shorter window: sampleCount 8192 with a margin
	 * of 256 gives 4096+256+1024 = 5376.
	 */
	private double[] averageSegment(int chnIndex, int stride, int averaging, int measOffset) {
		double[] chnSegment = new double[sampleCount];
		final int loopCount = sampleCount/2 + irOffset + (sampleCount/8);
		// Reading starts 2*irOffset before the located slot plus measOffset, and each later repeat
		// moves it on by stride. Dividing each sample by averaging makes the sum a mean. Any
		// repeat that runs past the recording sets FAILED and returns null.
		int recChnOffset = firstPeakOffset + pendingCount + sampleCount/2 + chnIndex * 3 * sampleCount / 2 + measOffset - 2 * irOffset;
		for (int i = 0; i < averaging; i++) {
			if (i > 0) {
				recChnOffset += stride;
			}
			try {
				for (int k = 0; k < loopCount; k++) {
					chnSegment[k] += samples[recChnOffset+k]/averaging;
				}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				result = MeasResult.FAILED;
				return null;
			}
		}
		return chnSegment;
	}


}
