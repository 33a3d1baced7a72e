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

public final class DnxSweep extends ReferenceChannelLoader {

	public DnxSweep(CarmaSweep carmaSweep)
	{
		super(carmaSweep);
	}

	/**
	 * Finds the onset of the impulse response of a channel
	 * 
	 * @return onset sample index, 0 if the level is too low
	 */
	private int findImpulseResponseStart(int channel, int offset){
		int sampleIdx;
		double[] sigmaData = new double[sampleCount / 4];
		// every 4th sample over the first half of the window
		int testSamples = sigmaData.length / 2;
		// Window start for the channel, moved back by offset. Non-reference channels pass 3000 and
		// subtract it again afterwards.
		int off = pendingCount + channel * sampleCount - offset;
		double sample;
		double maxResp = 0.0d;
		
		try
		{
			for (int i = 0; i < testSamples; i++) {
				sample = samples[off + (i << 2)];
				sigmaData[i] = sample;
				maxResp = Math.max(maxResp, Math.abs(sample));
			}
		} catch (IndexOutOfBoundsException e) {
			// On an out-of-range read the remaining values stay zero and the level check still
			// runs.
			logger.log(Level.WARNING, "findImpulseResponseStart -> IndexOutOfBoundsException");
		}

		// peak level relative to the reference level in dB
		maxResp = 20 * Math.log10(maxResp / inverseScale) - 20 * Math.log10(peakLevel);

		if (maxResp > 5.0d)
		{
			Analyser.deconvolve(sigmaData, smoothedData);
			sampleIdx = Analyser.detectOnsetSimple(sigmaData) << 2;
		} else sampleIdx = 0;

		return sampleIdx;
	}
	/**
	 * Creates the measurement from recorded data. Averages the repetitions of
	 * each channel, applies fade windows and a filter, searches for the onset
	 * of the sweep response and sets the channel distances. Also copies the
	 * EQ settings from the active input.
	 * 
	 * @return measurement object, null if no response was found
	 */
	@Override
	public final CarmaMeasurement createMeasurement()
	{
		CarmaMeasurement measurement = new CarmaMeasurement(buildReport(), carmaSweep.getFs(), null);
		CarmaSweepDnx dnxSweep = (CarmaSweepDnx) carmaSweep;
		DnxSettings settings = dnxSweep.getDnxSettings();
		int averaging = carmaSweep.getAveraging();
		List segments = carmaSweep.getParts();
		SweepSegment segment;
		String[] channelNames;
		int numChannels;
		int stride;
		int segmentOffset;
		CarmaChannel channel;
		int aux;
		int idxAdpt;
		int virtualOffset;
		int distance = 0;
		int startDist;
		int endDist;
		double[] measuredData;

		// Processing stops once the result is FAILED.
		for (int i = 0; i < segments.size() && result != RecordingLoader.MeasResult.FAILED; i++) {
			segment = (SweepSegment) segments.get(i);
			channelNames = segment.getChannelNames();
			numChannels = segment.getChannelCount();
			stride = segment.getStride();
			segmentOffset = 0;

			if (i > 0) {
				segmentOffset = segment.getStartOffset();
				// Segment offsets accumulate into the running position.
				pendingCount += segmentOffset;
			}

			for (int j = 0; j < numChannels; j++) {
				channel = TorratixChannelFactory.getCarmaChannel(channelNames[j]);

				if (j >= numChannels)
					idxAdpt = numChannels - 1;
				else
					idxAdpt = j;
				
				aux = 0;

				if (j == 0 && i == 0) {
					// first channel: sets the reference position
					pendingCount = findImpulseResponseStart(idxAdpt, 0);

					// A return of 0 means either a level that is too low or an onset at sample 0;
					// both abort the whole measurement.
					if (pendingCount == 0) {
						measurement = null;
						result = RecordingLoader.MeasResult.FAILED;
						break;
					}
				} else {
					aux = -3000 + findImpulseResponseStart(idxAdpt, 3000);

					// Happens exactly when the search returned 0. The channel gets zeroed data and
					// CHANNEL_MISSING, but building continues.
					if (aux == -3000) {
						result = RecordingLoader.MeasResult.CHANNEL_MISSING;
						channel.setMeasurementData(new double[sampleCount], 0, 0);
						measurement.addCarmaChannel(channel);
						continue;
					}
				}
				// average all repetitions
				measuredData = averageSegment(idxAdpt, stride, averaging, aux);
				// 25 sample fade windows:
				double[] sampleData = measuredData;
				WindowFunction.WindowType window = CarmaSweep.windowType;
				int fadeIn = 25;
				
				// apply tail fade/out
				WindowFunction.applyLeadingWindow(sampleData, 0, fadeIn, window);
				
				// apply fade in window
				WindowFunction.applyWindow(sampleData, fadeIn, CarmaSweep.windowType);

				// filter the averaged data
				Analyser.deconvolve(sampleData, sweepData);
				int onset = Analyser.detectOnsetSimple(sampleData);

				if (j == 0 && i == 0) {
					// reference channel: adjust the pending position
					pendingCount -= 2 * irOffset - onset;
					startDist = Math.max(0, onset - irOffset);
					channel.setDistance(0);
				} else {
					// distance relative to the reference channel
					distance = -2 * irOffset + onset + aux;
					channel.setDistance(distance);
					startDist = Math.max(0, onset - irOffset);
				}

				endDist = measuredData.length / 2;

				channel.setMeasurementData(sampleData, endDist, startDist);

				measurement.addCarmaChannel(channel);

				if (channel.isSubChannel()) {
					// SUB_1 uses offset slot 0; every other sub channel uses slot 2.
					if (channelNames[j].equals("SUB_1"))
						virtualOffset = settings.getVirtualSubOffset(0);
					else
						virtualOffset = settings.getVirtualSubOffset(2);

					channel.setVirtualOffset(virtualOffset);
					channel.setDistance(distance - Analyser.centimetersToSamples(virtualOffset, carmaSweep.getFs()));
				}

				// channels beyond the measured count share this channel's data
				if (j == numChannels - 1 && channelNames.length > numChannels) {
					for (int k = numChannels; k < channelNames.length; k++) {
						channel = TorratixChannelFactory.getCarmaChannel(channelNames[k]);
						channel.setDistance(distance);
						channel.setMeasurementData(sampleData, endDist, startDist);
						measurement.addCarmaChannel(channel);
					}
				}
			}
		}

		TorratixRenderer device = RendererManager.getInstance().getSelectedTorratixRenderer();
		// if EQ is activated for the device, obtain the parameters and pass it to measured channel
		if (measurement != null && device != null) {
			Input input = device.getInputInfo().getCurrentInput();
			if (input.isEqOn()) {
				List dnxChannels = input.getDnxChannelList();
				CarmaChannel currChannel;
				List mChannels = measurement.getChannelList();
				for (int i = 0; i < mChannels.size(); i++) {
					currChannel = (CarmaChannel) mChannels.get(i);
					int idx = Input.indexOfName(currChannel.getName());
					// Channels whose name maps to index 32767 receive no EQ bands.
					if (idx != 32767) {
						currChannel.importEqBands(((DnxChannel) dnxChannels.get(idx)).getEq());
					}
				}
			}
		}
		if (measurement != null)
			measurement.setDnxSettings(settings);

		return measurement;
	}
	
	/**
	 * Averages multiple measurements of a channel using offset values
	 * 
	 * @param channel
	 *            the channel number
	 * @param stride
	 *            the measurement stride length (in samples)
	 * @param averages
	 *            the number of averages
	 * @param aux
	 *            auxiliary offset, in samples
	 * @return averaged measured samples
	 */
	@Override
	public final double[] averageSegment(int channel, int stride, int averages, int aux)
	{
		double[] measuredData = new double[sampleCount];

		// number of samples taken from each repetition
		int range = sampleCount / 2 + irOffset + Math.round(0.35f * sampleCount);
		int startPos = pendingCount + channel * sampleCount + aux - 2 * irOffset;
		// A negative start is clamped to the beginning of the recording.
		if (startPos < 0) startPos = 0;

		for (int k = 0; k < averages; k++) {
			if (k > 0)
				startPos += stride;

			try {
				for (int i = 0; i < range; i++) {
					// Each term is divided by averages, so the sum is the mean. A repetition cut
					// off by the array end contributes only the samples read before the exception.
					measuredData[i] += samples[startPos + i] / averages;
				}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		
		return measuredData;
	}

}
