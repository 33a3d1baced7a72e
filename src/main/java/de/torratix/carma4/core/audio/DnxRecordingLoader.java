/*
 * Turns a recording of a DNX sweep into a CarmaMeasurement with one impulse response per named
 * channel across all channel groups. The first channel of the first group fixes baseOffset from
 * its detected impulse, and every other channel is located relative to it. Each later group moves
 * baseOffset on by its frame offset. Each channel's repeats are averaged by extractChannelData,
 * windowed and filtered with bandFilter, then given an onset and a distance, with sub channels
 * corrected by virtual offsets. Finally EQ bands from a selected renderer may be imported and the
 * DnxSettings attached.
 */
package de.torratix.carma4.core.audio;

import de.torratix.carma4.core.data.TorratixChannelFactory;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.DnxChannel;
import de.torratix.carma4.core.data.DnxSettings;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.WindowFunction;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.rcp.core.remote.Input;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;

import java.util.List;
import java.util.logging.Level;

public final class DnxRecordingLoader extends ImpulseResponseLoader {
	public DnxRecordingLoader(CarmaSweepDnx carmaSweep) {
		super(carmaSweep);
	}

	/**
	 * Slots are indexed by segmentLength from baseOffset and filtered with filterKernel. The
	 * method returns the decimated onset times 4, or 0 when the slot's peak is not more than 5 dB
	 * above peakAmplitude.
	 */
	private int findImpulseStart(int chIdx, int offset) {
		int idx = 0;
		double rmsDb = 0.0;
		double[] floatData;
		floatData = new double[segmentLength/4];
		final int nSamples = floatData.length/2;
		final int startIdx = baseOffset + chIdx * segmentLength - offset;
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
	public final CarmaMeasurement createMeasurement() {
		CarmaMeasurement meas = new CarmaMeasurement(getRecordingLength(), carmaSweep.getFs(), null);
		DnxSettings dnxSettings = ((CarmaSweepDnx)carmaSweep).getDnxSettings();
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
			String[] channelNames = cg.getChannelNames();
			channelCount = cg.getChannelCount();
			// getEndIndex serves as the sample distance between repeats of the same channel.
			final int stride = cg.getEndIndex();
			if (channelGroupIdx > 0) {
				baseOffset += cg.getFrameOffset();  // jump to next frame
			}
			for (int chnCount = 0; chnCount < channelCount; chnCount++) {
				carmaChn = TorratixChannelFactory.getCarmaChannel(channelNames[chnCount]);
				int chIdx = Math.min(chnCount, channelCount - 1);
				if (chnCount == 0 && channelGroupIdx == 0) {
					measOffset = 0;
					// Only this channel searches without a 3000-sample lead. Its onset becomes
					// baseOffset, and 0 counts as not found: meas is nulled and measResult FAILED
					// ends the outer loop.
					baseOffset = findImpulseStart(chIdx, 0);
					if (baseOffset == 0) {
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
				double[] measData = extractChannelData(chIdx, stride, averaging, measOffset);
				WindowFunction.applyLeadingWindow(measData, 0, 25, CarmaSweep.defaultWindow);
				WindowFunction.applyWindow(measData, 25, CarmaSweep.defaultWindow);
				Analyser.fftFilter(measData, bandFilter);
				int onsetIdx = Analyser.detectOnsetSimple(measData);
				int start = 0;
				int distance = 0;
				if (chnCount == 0 && channelGroupIdx == 0) {
					// baseOffset moves to the onset: with marginSamples 256 and onsetIdx 600 it
					// grows by 88.
					baseOffset -= (2 * marginSamples - onsetIdx);
					carmaChn.setDistance(0);
					start = Math.max(0, onsetIdx - marginSamples);
				} else {
					distance = measOffset - 2 * marginSamples + onsetIdx;
					carmaChn.setDistance(distance);
					start = Math.max(0, onsetIdx - marginSamples);
				}
				carmaChn.setMeasurementData(measData, measData.length/2, start);
				meas.addCarmaChannel(carmaChn);
				// A sub channel named SUB_1 takes virtual sub offset 0 and any other sub channel
				// takes offset 2. The offset, in centimetres, is converted to samples at fs and
				// subtracted from distance.
				if (carmaChn.isSubChannel()) {
					int virtualOffset = 0; 
					if (channelNames[chnCount].equals("SUB_1")) {
						virtualOffset = dnxSettings.getVirtualSubOffset(0);
					} else {
						virtualOffset = dnxSettings.getVirtualSubOffset(2);
					}
					carmaChn.setVirtualOffset(virtualOffset);
					carmaChn.setDistance(distance - Analyser.centimetersToSamples(virtualOffset, carmaSweep.getFs()));
				}
				if (chnCount == channelCount - 1 && channelCount < channelNames.length) {
					// re-init remaining channels
					for (int i = channelCount; i < channelNames.length; i++) {
						CarmaChannel cc = TorratixChannelFactory.getCarmaChannel(channelNames[i]);
						cc.setDistance(distance);
						cc.setMeasurementData(measData, measData.length/2, start);
						meas.addCarmaChannel(cc);
					}
				}
			}
		}
		// When a renderer is selected and its input has EQ on, each channel whose name maps to a
		// DnxChannel imports that channel's EQ bands. Short.MAX_VALUE marks a name with no match.
		RendererManager rm = RendererManager.getInstance();
		TorratixRenderer ar = rm.getSelectedTorratixRenderer();
		if (meas != null && ar != null) {
			Input remoteInput = ar.getRemote().getInput();
			if (remoteInput.isEqOn()) {
				List<DnxChannel> lDnxChn = remoteInput.getDnxChannelList();
				List<CarmaChannel> carmaChannelList = meas.getChannelList();
				for (int i = 0; i < carmaChannelList.size(); i++) {
					CarmaChannel cc = carmaChannelList.get(i);
					int idx = Input.indexOfName(cc.getName());
					if (idx != Short.MAX_VALUE) {	// we have corresponding DnxChannel
						DnxChannel dc = lDnxChn.get(idx);
						cc.importEqBands(dc.getEq());
					}
				}
			}
		}
		if (meas != null) {
			meas.setDnxSettings(dnxSettings);
		}
		return meas;
	}

	@Override
	public final double[] extractChannelData(int chnIndex, int stride, int averaging, int measOffset) {
		double[] chnSegment = new double[segmentLength];
		// For segmentLength 8192 and marginSamples 256, loopCount is 4096 + 256 + 2867 = 7219, and
		// the rest of chnSegment stays zero. The start is clamped to 0.
		final int loopCount = segmentLength/2 + marginSamples + Math.round(0.35f * segmentLength);
		int recChnOffset = Math.max(0, baseOffset + chnIndex * segmentLength + measOffset - 2 * marginSamples);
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
