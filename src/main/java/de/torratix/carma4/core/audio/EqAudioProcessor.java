/*
 * Filters interleaved 16-bit PCM buffers in place through a left and a right equalizer filter
 * built from the current measurement's EQ channels, then applies gain, balance and a channel mask
 * as the samples are written back. setAudioFormat has to run before processBuffer, because it sets
 * the byte offsets, frame size and sample rate. onChannelChanged stores the measurement and calls
 * updateFilters. On the first call, updateFilters builds the filters through buildFilters; on
 * later calls it refreshes their bands and kernels in place.
 */
package de.torratix.carma4.core.audio;

import de.torratix.carma4.core.data.CarmaEqChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.EqualizerFilter;
import de.torratix.carma4.core.math.FilterGenerator;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqEq;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;

/**
 * Filtert einen Datenstrom
 */
public final class EqAudioProcessor implements DataPanelFreqEq.ChangeListener2 {

    private AudioFormat format;
    private int audioMode;
    private int frameSize;
    private int bytesPerSample;
    private int channelCount;
    private int lowByteOffset;
    private int highByteOffset;
    private EqualizerFilter leftEq;
    private EqualizerFilter rightEq;
    private CarmaMeasurement meas;
    private float sampleRate;
    private int channelMask;
    private int filterMode;
    private boolean enableFilter;
    private int filterLength;
    private double gain;
    private double channelBalance;

    public final void setAudioFormat(AudioFormat af) {
        format = af;
        // Index of the low and high byte inside one sample; big-endian data stores the high byte
        // first.
        lowByteOffset = format.isBigEndian() ? 1 : 0;
        highByteOffset = format.isBigEndian() ? 0 : 1;
        channelCount = format.getChannels();
        frameSize = format.getFrameSize();
        // The frame is split evenly among the channels, e.g. a 4-byte stereo frame gives 2 bytes
        // per sample.
        bytesPerSample = frameSize / channelCount;
        sampleRate = format.getSampleRate();
    }

    @Override
    public final void onChannelChanged(CarmaMeasurement c, int sel, boolean isLoad) {
        // Calls flagged isLoad are ignored, so the stored measurement and the filters stay as they
        // were.
        if (!isLoad) {
            meas = c;
            updateFilters();
        }
    }

    /**
     * erstellt die Equalizer-Filter
     */
    private void buildFilters() {
        if (meas == null)
            return;
        List channelList = meas.getEqList();
        // With an empty EQ list nothing is built and both filters keep their previous value.
        if (channelList.size() > 0) {
            // linker Kanal
            double[] mag = Analyser.normalizeByMax(meas.getEqResponseForLength(0, filterLength));
            // The magnitude response, normalized to its maximum, becomes a kernel of filterLength
            // taps for the given filterMode.
            double[] h = FilterGenerator.createKernel(mag, filterLength, filterMode);
            ArrayList bands = new ArrayList(((CarmaEqChannel) channelList.get(0)).getEqBands());
            leftEq = new EqualizerFilter(bands, sampleRate, h, filterMode);

            // rechter Kanal, evt. existiert kein Kanal 1 --> dann nochmal Kanal 0
            int channelIndex = channelList.size() > 1 ? 1 : 0;
            mag = Analyser.normalizeByMax(meas.getEqResponseForLength(channelIndex, filterLength));
            h = FilterGenerator.createKernel(mag, filterLength, filterMode);
            bands = new ArrayList(((CarmaEqChannel) channelList.get(channelIndex)).getEqBands());
            rightEq = new EqualizerFilter(bands, sampleRate, h, filterMode);

        }
    }

    /**
     * Filter mit neuen Einstellungen updaten
     */
    public final void updateFilters() {
        // Filters are updated in place only when both exist. An empty EQ list clears both, so the
        // next call rebuilds them through buildFilters.
        if (leftEq != null && rightEq != null) {
            List channelList = meas.getEqList();
            if (channelList.size() > 0) {
                // linker Kanal
                ArrayList bands = new ArrayList(((CarmaEqChannel) channelList.get(0)).getEqBands());
                leftEq.updateBands(bands, sampleRate);
                // Bands and kernel are set from the same EQ channel and in the same order as in
                // buildFilters.
                double[] h = FilterGenerator.createKernel(Analyser.normalizeByMax(meas.getEqResponseForLength(0, filterLength)), filterLength, filterMode);
                leftEq.setKernel(h, filterMode);

                // rechter Kanal, evt. existiert kein Kanal 1 --> dann nochmal Kanal 0
                int channelIndex = channelList.size() > 1 ? 1 : 0;
                bands = new ArrayList(((CarmaEqChannel) channelList.get(channelIndex)).getEqBands());
                rightEq.updateBands(bands, sampleRate);
                h = FilterGenerator.createKernel(Analyser.normalizeByMax(meas.getEqResponseForLength(channelIndex, filterLength)), filterLength, filterMode);
                rightEq.setKernel(h, filterMode);

            }
            else {
                leftEq = null;
                rightEq = null;
            }
        }
        else {
            // Filter existieren noch nicht: neu erstellen
            buildFilters();
        }
    }

    /**
     * kompletter Datenbuffer (Rohdaten) wird durch die Filter gejagt
     *
     * @param data  Rohdaten (16 Bit), werden mit den gefilterten Werten überschrieben
     * @param bytes Anzahl valide Bytes im buffer
     */
    public final void processBuffer(byte[] data, int bytes) {
        int k = 0;
        int s;
        // Only whole frames count, e.g. 4098 bytes with 4-byte frames gives 1024 frames and the 2
        // trailing bytes are left untouched.
        int sampleCount = bytes / frameSize;
        double[][] channel = new double[channelCount][sampleCount];
        // Deinterleaves the buffer: j walks the sample slots of a frame and k is the matching
        // channel index.
        for (int j = 0; j < frameSize; j += bytesPerSample) {
            for (int i = 0; i < sampleCount; i++) {
                int offset = i * frameSize + j;
                // The low byte is masked to unsigned while the high byte keeps its sign, e.g. 0x34
                // and 0xFF give 0xFF34 = -204.
                s = (data[offset + lowByteOffset] & 0xFF) | (data[offset + highByteOffset] << 8);
                channel[k][i] = s;
            }
            k++;
        }

        // Mono-Filterung (audioMode 1)
        double[][] audio = new double[channelCount][sampleCount];
        // In audioMode 1 every channel gets the mean of all channels, e.g. 1000 and -200 give 400
        // on both.
        if (audioMode == 1) {
            double[] summedChannels = new double[channel[0].length];
            for (int j = 0; j < summedChannels.length; j++) {
                for (int i = 0; i < channelCount; i++) {
                    summedChannels[j] += channel[i][j];
                }
                summedChannels[j] = summedChannels[j] / channelCount;
            }

            // Kanäle danach mit aktuellen Buffer-Daten befüllen
            for (int i = 0; i < channelCount; i++) {
                System.arraycopy(summedChannels, 0, audio[i], 0, sampleCount);
            }
        }
        else {
            for (int i = 0; i < channelCount; i++) {
                System.arraycopy(channel[i], 0, audio[i], 0, sampleCount);
            }
        }

        // Filtering runs only for two-channel formats, and only when both filters exist and
        // enableFilter is set; otherwise the samples pass through unchanged.
        if (format.getChannels() == 2)
            if (leftEq != null && rightEq != null && enableFilter) {
                audio[0] = leftEq.filter(audio[0]);
                audio[1] = rightEq.filter(audio[1]);
            }

        k = 0;
        for (int j = 0; j < frameSize; j += bytesPerSample) {
            double m = gain;
            // j is a byte offset, so in a 16-bit stereo frame 0 is the first channel and 2 the
            // second. Balance below 1.0 attenuates the second channel, above 1.0 the first.
            if (channelBalance < 1.0 && j == 2) {
                m *= channelBalance;
            }
            else if (channelBalance > 1.0 && j == 0) {
                m *= 1.0 / channelBalance;
            }
            // Mask value 1 enables the first channel and value 4 the second; a cleared bit zeroes
            // that channel's output.
            if (j == 0) {
                m *= (channelMask & 1) != 0 ? 1 : 0;
            }
            else if (j == 2) {
                m *= (channelMask & 4) != 0 ? 1 : 0;
            }

            for (int i = 0; i < sampleCount; i++) {
                int offset = i * frameSize + j;
                // Rounds and clamps to the 16-bit range, e.g. 40000.4 becomes 32767.
                int sb = Math.min(Short.MAX_VALUE, Math.max((int) (Math.round(m * audio[k][i])), Short.MIN_VALUE));
                data[offset + lowByteOffset] = (byte) sb;
                // The cast keeps only the lowest 8 bits, so this stores the high byte of the
                // clamped sample.
                data[offset + highByteOffset] = (byte) (sb >>> 8);
            }
            k++;
        }
    }
}
