/*
 * Turns an interleaved two-channel 16-bit recording of a sweep into impulse-response channels of a
 * measurement. processBytes must run first. It drops the pre-delay, puts the chosen input channel
 * in samples and the other channel in rawBuffer, records peaks and rescales both by the sweep
 * level. createMeasurement then walks each segment and channel, finding the impulse start,
 * averaging repeated passes, windowing, deconvolving and estimating onset and distance.
 * pendingCount is the shared running read position: set in the constructor, replaced by the first
 * found impulse, then shifted per segment and channel.
 */
package de.torratix.carma4.core.audio;

import de.torratix.carma4.core.data.TorratixChannelFactory;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.WindowFunction;
import de.torratix.carma4.core.measurement.CarmaMeasurement;

import java.util.List;
import java.util.logging.Level;

public class ReferenceChannelLoader extends RecordingLoader {

  public static final int PEAK_RANGE_BEGIN = 12_000;
  public static final int PEAK_RANGE_END = 18_000;

  public ReferenceChannelLoader(final CarmaSweep carmaSweep) {
    super(carmaSweep);
    // The initial search position is a quarter second in, e.g. 12000 at 48 kHz.
    pendingCount = Math.round(carmaSweep.getFs() * 0.25f);
  }

  @Override
  public final void processBytes(final byte[] binaryData, final double dbFs) {

    // Four bytes per frame, one 16-bit little-endian value per channel, so inputChannel acts as
    // byte offset 0 or 2.
    int availRecordingLen = binaryData.length / 4;
    // Pre-delay frames are dropped from the front, e.g. 0.1 s at 48 kHz is 4800. A recording
    // shorter than the pre-delay is reported as FAILED and leaves no samples.
    final int offset = Math.round(carmaSweep.getPreDelaySeconds() * carmaSweep.getFs());
    availRecordingLen = availRecordingLen - offset;
    if (availRecordingLen < 0) {
      result = RecordingLoader.MeasResult.FAILED;
      availRecordingLen = 0;
    }
    samples = new double[availRecordingLen];
    // Undoes the sweep level in dB, e.g. -6 dB gives about 2.0; findImpulseStart reuses it as
    // inverseScale.
    final double normalization = 1 / Math.pow(10, carmaSweep.getLevelDb() / 20.);
    inverseScale = normalization;
    // Equal to normalization, since 10^0 is 1.
    final double samplingAmplitudeFact = Math.pow(10, 0) * normalization;
    final double maxAmplitude = carmaSweep.getMaxAmplitude();

    for (int i = 0; i < availRecordingLen; i++) {

      // Convert two bytes to a short integer
      final int idx = ((i + offset) * 4) + inputChannel;
      samples[i] = (binaryData[idx] & 0xFF | (binaryData[idx + 1] << 8)) / maxAmplitude;
      // Find max amplitude
      inputPeak = Math.max(inputPeak, Math.abs(samples[i]));
    }

    // inputPeak is complete here and still unscaled, because the level correction follows.
    updatePeak();

    for (int i = 0; i < availRecordingLen; i++) {
      samples[i] = samples[i] * samplingAmplitudeFact;
    }

    rawBuffer = new double[availRecordingLen];
    final int alternateChannel = inputChannel == 0 ? 2 : 0;

    for (int i = 0; i < availRecordingLen; i++) {

      // Convert two bytes to a short integer
      final int idx = ((i + offset) * 4) + alternateChannel;
      rawBuffer[i] = (binaryData[idx] & 0xFF | (binaryData[idx + 1] << 8)) / maxAmplitude;
      // Find max amplitude
      altChannelPeak = Math.max(altChannelPeak, Math.abs(rawBuffer[i]));
    }

    // floorLevel is the largest magnitude among the first 9000 unscaled frames of the alternate
    // channel, or among fewer frames for a short recording.
    for (int i = 0; i < Math.min(9_000, rawBuffer.length); i++) {
      // Find max amplitude
      floorLevel = Math.max(floorLevel, Math.abs(rawBuffer[i]));
    }

    for (int i = 0; i < availRecordingLen; i++) {

      rawBuffer[i] = rawBuffer[i] * samplingAmplitudeFact;
    }

    // Dummy head: average both input channels
    if (recordingMode == RecordingMode.DUMMY_HEAD_MEASUREMENT) {

      for (int i = 0; i < availRecordingLen; i++) {

        samples[i] = .5 * (samples[i] + rawBuffer[i]);
      }
    }
  }

  /**
   * Copies every fourth sample, starting zeroOffset before channel's expected block, into the
   * first half of a quarter-segment buffer. If the window peak, unscaled by inverseScale, exceeds
   * peakLevel by more than 5 dB, it deconvolves against smoothedData and returns the onset times
   * four. Otherwise it returns 0, which callers treat as no impulse. An out-of-range read is
   * logged and leaves the rest of the buffer zero.
   */
  private int findImpulseStart(
      final int channel, final int zeroOffset, final List outputSP) {

    int maxPos = 0;
    // Samples from a segment
    final double[] workingSamples = new double[sampleCount / 4];
    double localmax = 0;

    // Shift max position according to the number of channels
    final int offset = pendingCount + channel * sampleCount;

    // Test every fourth sample
    final int testSamples = workingSamples.length / 2;

    try {

      for (int i = 0; i < testSamples; i++) {

        workingSamples[i] = samples[offset - zeroOffset + (i << 2)];
        // Find max amplitude
        localmax = Math.max(localmax, Math.abs(workingSamples[i]));
      }
    } catch (final IndexOutOfBoundsException e) {

      logger.log(Level.WARNING, "findImpulseResponseStart -> IndexOutOfBoundsException");
    }

    double decibel;
    // Example: localmax 0.2, inverseScale 2 and peakLevel 0.05 give -20 - (-26) = 6 dB, which
    // passes.
    decibel =
        20.d * Math.log10(localmax / inverseScale) - 20.d * Math.log10(peakLevel);

    if (decibel > 5d) {

      Analyser.deconvolve(workingSamples, smoothedData);

      // The shift by 2 converts the decimated index back to a sample index.
      maxPos = Analyser.detectOnset(workingSamples, null) << 2;
    }
    return maxPos;
  }

  /**
   * Returns null when the first impulse start is not found. If processBytes already set FAILED, no
   * segment is processed and the measurement has no channels.
   */
  @Override
  public CarmaMeasurement createMeasurement() {

    CarmaMeasurement carmaMeasurement =
        new CarmaMeasurement(buildReport(), carmaSweep.getFs(), null);
    int arrivalTime;
    final int averaging = carmaSweep.getAveraging();
    final List<SweepSegment> parts = carmaSweep.getParts();

    // Loop over all segments
    for (int s = 0; s < parts.size() && result != RecordingLoader.MeasResult.FAILED; s++) {

      final SweepSegment currentPart = parts.get(s);
      final String[] channelNames = currentPart.getChannelNames();
      final int channelCount = currentPart.getChannelCount();
      final int averageStride = currentPart.getStride();

      // For segment 0 the search then starts from this shifted position, and its result replaces
      // pendingCount.
      pendingCount += currentPart.getStartOffset();
      int peakPosition = 0;

      // Loop over the different CARMA Channels
      for (int ch = 0; ch < channelCount; ch++) {

        final CarmaChannel curChn = TorratixChannelFactory.getCarmaChannel(channelNames[ch]);

        int findPeakAt = Math.min(ch, channelCount - 1);
        int zeroOffset = 0;

        // The first channel of the first segment anchors all later reads.
        if (ch == 0 && s == 0) {
          pendingCount = findImpulseStart(findPeakAt, 0, null);

          if (pendingCount == 0) {
            carmaMeasurement = null;
            result = RecordingLoader.MeasResult.FAILED;
            break;
          }

          // In reference mode, peakPosition is the onset in the alternate channel's single raw
          // pass, which later anchors channel 0's distance.
          if (recordingMode == RecordingMode.REFERENCE_CHANNEL) {

            // Reference segment
            final double[] workingData = sumReferenceSegment(findPeakAt, averageStride, 1, 0);

            // Window the start
            WindowFunction.applyLeadingWindow(workingData, 0, 25, CarmaSweep.windowType);

            // Window impulse responses
            WindowFunction.applyWindow(workingData, 25, CarmaSweep.windowType);

            // Filter
            Analyser.deconvolve(workingData, sweepData);

            peakPosition = Analyser.detectOnsetSimple(workingData);
          }

        } else {

          // Stereo/Multi channel
          zeroOffset = -3000 + findImpulseStart(findPeakAt, 3000, null);
          // A 0 from the search means no impulse, so the channel is added with zero-filled data
          // and CHANNEL_MISSING, and the loop moves on.
          if (zeroOffset == -3000) {
            result = RecordingLoader.MeasResult.CHANNEL_MISSING;
            curChn.setMeasurementData(new double[sampleCount], 0, 0);
            carmaMeasurement.addCarmaChannel(curChn);
            continue;
          }
        }

        // Average
        final double[] workingData =
            averageSegment(findPeakAt, averageStride, averaging, zeroOffset);

        // Window the start
        WindowFunction.applyLeadingWindow(workingData, 0, 25, CarmaSweep.windowType);

        // Window impulse responses
        WindowFunction.applyWindow(workingData, 25, CarmaSweep.windowType);

        // Filter
        Analyser.deconvolve(workingData, sweepData);

        // Estimate onset
        final int onsetIndex = Analyser.detectOnsetSimple(workingData);
        int distance = 0;

        if (ch == 0) {
          // Re-aligns the running position to the onset; e.g. irOffset 256, onset 600, zeroOffset
          // 0 subtract -88, so pendingCount grows by 88.
          pendingCount -= (2 * irOffset - onsetIndex - zeroOffset);

          if (recordingMode == RecordingMode.REFERENCE_CHANNEL) {
            // Distance is measured against the reference onset.
            distance = zeroOffset + onsetIndex - peakPosition;
          }

          curChn.setDistance(distance);
          // An onset before irOffset is clamped to arrival time 0.
          arrivalTime = Math.max(0, onsetIndex - irOffset);

        } else {
          // Example: zeroOffset 40, irOffset 256, onset 520 give 40 - 512 + 520 = 48.
          distance = zeroOffset - 2 * irOffset + onsetIndex;
          curChn.setDistance(distance);
          arrivalTime = Math.max(0, onsetIndex - irOffset);
        }
        curChn.setMeasurementData(workingData, workingData.length / 2, arrivalTime);
        carmaMeasurement.addCarmaChannel(curChn);

        // Remaining named channels without own recording
        if (ch == channelCount - 1 && channelCount < channelNames.length) {

          // Names beyond the recorded channels reuse the last channel's data, distance and arrival
          // time.
          for (int a = channelCount; a < channelNames.length; a++) {

            // Fill channels with the same data and offset
            final CarmaChannel fillChannel =
                TorratixChannelFactory.getCarmaChannel(channelNames[a]);

            fillChannel.setDistance(distance);
            fillChannel.setMeasurementData(workingData, workingData.length / 2, arrivalTime);
            carmaMeasurement.addCarmaChannel(fillChannel);
          }
        }
      }
    }
    return carmaMeasurement;
  }

  /**
   * Mean of 'averages' passes spaced stride apart, starting 2 * irOffset before the pattern.
   * The range is e.g. 4096 + 256 + 2867 = 7219 for sampleCount 8192 and irOffset 256. An
   * out-of-bounds pass discards everything summed so far, and later passes add into the fresh
   * buffer.
   */
  public double[] averageSegment(
      final int channel, final int stride, final int averages, final int zeroOffset) {

    double[] channelMemory = new double[sampleCount];
    final int range =
        sampleCount / 2 + irOffset + Math.round(0.35f * sampleCount);
    final int offset = channel * sampleCount;

    // Pattern Start
    int startPos = pendingCount + offset + zeroOffset - 2 * irOffset;

    // Get samples out of the block
    for (int i = 0; i < averages; i++) {
      // Passes start one stride apart.
      startPos += i > 0 ? stride : 0;

      try {
        // Sum
        for (int k = 0; k < range; k++) {
          // Dividing each pass by averages makes the sum a mean.
          channelMemory[k] += samples[startPos + k] / averages;
        }
      } catch (final IndexOutOfBoundsException e) {

        channelMemory = new double[sampleCount];
        e.printStackTrace();
      }
    }
    return channelMemory;
  }

  /**
   * Takes one range from rawBuffer at the same start averageSegment uses with zeroOffset 0. Only
   * one pass runs, so the values stay raw, not averaged. An out-of-range read returns an all-zero
   * buffer.
   */
  private double[] sumReferenceSegment(
      final int channel, final int stride, final int averages, final int zeroOffset) {

    double[] channelMemory = new double[sampleCount];
    final int range =
        sampleCount / 2 + irOffset + Math.round(0.35f * sampleCount);
    final int offset = channel * sampleCount;

    // Pattern Start
    int startPos = pendingCount + offset - 2 * irOffset;

    // Get samples out of the block (single pass)
    for (int i = 0; i <= 0; i++) {
      startPos += i > 0 ? stride : 0;

      try {
        // Sum
        for (int k = 0; k < range; k++) {
          channelMemory[k] += rawBuffer[startPos + k];
        }
      } catch (final IndexOutOfBoundsException e) {

        channelMemory = new double[sampleCount];
        e.printStackTrace();
      }
    }
    return channelMemory;
  }
}
