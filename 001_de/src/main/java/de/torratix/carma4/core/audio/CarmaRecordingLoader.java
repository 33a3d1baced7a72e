package de.torratix.carma4.core.audio;

import de.torratix.carma4.core.data.TorratixChannelFactory;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.WindowFunction;
import de.torratix.carma4.core.measurement.CarmaMeasurement;

import java.util.List;
import java.util.logging.Level;

/**
 * Channel slots lie 1.5 segments apart after the first strong peak, with drift corrected by
 * channelSpacing.
 */
public final class CarmaRecordingLoader extends RecordingLoader {
	private int firstPeakOffset = 0;
	private int channelSpacing = 0;
	
	public CarmaRecordingLoader(CarmaSweep carmaSweep) {
		super(carmaSweep);
	}

	private int findImpulseStart(int chIdx, int offset) {
		int idx = 0;
		double rmsDb = 0.0;
		double[] floatData;
		floatData = new double[segmentLength/4];
		final int nSamples = floatData.length/2;
		// For segmentLength 8192 and chIdx 2 the slot starts 4096+24576 = 28672 samples after
		// firstPeakOffset + baseOffset.
		final int startIdx = firstPeakOffset + baseOffset + (segmentLength/2) + chIdx * 3 * segmentLength / 2 - offset;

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
		rmsDb = 20.0*Math.log10(rmsDb/fullScale) - 20.0*Math.log10(peakAmplitude);
		if (rmsDb > 5.0) {
			Analyser.fftFilter(floatData, filterKernel);
			idx = Analyser.detectOnsetSimple(floatData) << 2;
		}
		return idx;
	}

	@Override
	public final void loadSamples(byte[] bytes, double crestFactor) {
		// Frames are 4 bytes from dataOffset; only the first two are read, as a signed 16-bit
		// little-endian value.
		final int nSamples = bytes.length/4;
		samples = new double[nSamples];
		int idx = 0;
		double dbAttenuation = 0;
		final double reference = Math.pow(10, dbAttenuation/20.0);
		// Undoes the sweep level: levelDb -6 scales by about 1.995. reference is 1 while
		// dbAttenuation is 0.
		final double attenuation = 1.0/Math.pow(10, carmaSweep.getLevelDb()/20.0);
		final double factor = carmaSweep.getMaxSampleValue();
		for (int i = 0; i < nSamples; i++) {
			idx = 4 * i + dataOffset;
			samples[i] = (bytes[idx + 0] & 0xff | bytes[idx + 1] << 8) / factor;
			maxAbsSample = Math.max(maxAbsSample, Math.abs(samples[i]));
		}
		// The peaks are taken before scaling, so peakAmplitude and maxAbsSample do not include the
		// level correction.
		computePeakLevel();
		for (int i = 0; i < nSamples; i++) {
			samples[i] = samples[i] * reference * attenuation;	// scaling
		}
	}

	@Override
	public final void computePeakLevel() {
		// peak level in the range 12000 - 18000
		for (int i = 12000; i < Math.min(18000, samples.length); i++) {
			// peakAmplitude only grows here. A recording of 12000 samples or fewer leaves it
			// unchanged.
			peakAmplitude = Math.max(peakAmplitude, Math.abs(samples[i]));
		}
	}


	
	@Override
	public final CarmaMeasurement createMeasurement() {
		CarmaMeasurement meas = new CarmaMeasurement(getRecordingLength(), carmaSweep.getFs());
		int averaging = carmaSweep.getAveraging();
		List<ChannelGroup> channelGroupList = carmaSweep.getItems();
		CarmaChannel carmaChn;
		int channelCount;
		int measOffset = 0;
		for (int channelGroupIdx = 0; channelGroupIdx < channelGroupList.size(); channelGroupIdx++) {
			if (measResult == MeasResult.FAILED) {
				break;
			}
			ChannelGroup cg = channelGroupList.get(channelGroupIdx);
			String[] cnNames = cg.getChannelNames();
			channelCount = cg.getChannelCount();
			final int stride = cg.getEndIndex();
			baseOffset += cg.getFrameOffset();
			boolean peakFound = false;
			for (int idx = 0; idx < samples.length-1; idx++) {
				// The first sample at 5 times the reference peak marks the first impulse.
				if (Math.abs(samples[idx]) >= peakAmplitude * 5.0) {
					firstPeakOffset = idx - 1;
					peakFound = true;
					break;
				}
			}
			if (peakFound) {
				if (channelCount > 2) {
					// estimate channelSpacing from the peak expected after the last channel
					int peakIdx = firstPeakOffset + channelCount * 3 * segmentLength / 2;
					channelSpacing = 0;
					// The search needs 3000 samples past peakIdx, otherwise channelSpacing stays
					// 0.
					if (peakIdx + 3000 < samples.length - 1) {
						for (int i = -3000; i < 3000; i++) {
							int sampleIdx = peakIdx + i;
							if (Math.abs(samples[sampleIdx]) >= peakAmplitude * 4.0) {
								// Extra samples per channel: a hit 599 samples after peakIdx with
								// 6 channels gives round(598/6) = 100.
								channelSpacing = Math.round((sampleIdx - 1.0f - peakIdx) / channelCount);
								break;
							}
						}
					}
				}
			}
			if (!peakFound) {
				measResult = MeasResult.FAILED;
				// Without a peak the measurement is returned with no channels, not null.
				return meas;
			}

			for (int chnCount = 0; chnCount < channelCount; chnCount++) {
				carmaChn = TorratixChannelFactory.getCarmaChannel(cnNames[chnCount]);
				int chIdx = Math.min(chnCount, channelCount - 1);
				if (chnCount == 0) {
					baseOffset = -3000 + findImpulseStart(chIdx, 3000);
					measOffset = 0;
					baseOffset = findImpulseStart(chIdx, 0);
					if (baseOffset == -3000) {
						measResult = MeasResult.FAILED;
						meas = null;
						break;
					}
				} else {
					measOffset = -3000 + findImpulseStart(chIdx, 3000);
					if (measOffset == -3000) {
						measResult = MeasResult.CHANNEL_MISSING;
						carmaChn.setMeasurementData(new double[segmentLength], 0, 0);
						meas.addCarmaChannel(carmaChn);
						continue;	// no more processing for this channel
					}
				}
				double[] measData = averageSegment(chIdx, stride, averaging, measOffset);
				WindowFunction.applyLeadingWindow(measData, 0, 25, CarmaSweep.defaultWindow);
				WindowFunction.applyWindow(measData, 25, CarmaSweep.defaultWindow);
				Analyser.fftFilter(measData, bandFilter);
				int onsetIdx = Analyser.detectOnsetSimple(measData);
				int start = 0;
				int distance = 0;
				if (chnCount == 0) {
					// measData starts 2*marginSamples before the slot, so baseOffset moves to the
					// first channel's onset.
					baseOffset -= (2 * marginSamples - onsetIdx);
					carmaChn.setDistance(0);
					start = Math.max(0, onsetIdx - marginSamples);
				} else {
					// Also removes the drift that accumulates by channelSpacing for each channel.
					distance = measOffset - 2 * marginSamples + onsetIdx - chnCount * channelSpacing;
					carmaChn.setDistance(distance);
					start = Math.max(0, onsetIdx - marginSamples);
				}
				carmaChn.setMeasurementData(measData, measData.length/2, start);
				meas.addCarmaChannel(carmaChn);
				if (channelCount < cnNames.length) {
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
	 * Same averaging as in the DNX loader, over a shorter window: segmentLength 8192 with a margin
	 * of 256 gives 4096+256+1024 = 5376.
	 */
	private double[] averageSegment(int chnIndex, int stride, int averaging, int measOffset) {
		double[] chnSegment = new double[segmentLength];
		final int loopCount = segmentLength/2 + marginSamples + (segmentLength/8);
		int recChnOffset = firstPeakOffset + baseOffset + segmentLength/2 + chnIndex * 3 * segmentLength / 2 + measOffset - 2 * marginSamples;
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
			}
		}
		return chnSegment;
	}


}
