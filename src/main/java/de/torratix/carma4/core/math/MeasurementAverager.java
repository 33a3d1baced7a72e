package de.torratix.carma4.core.math;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.data.TorratixChannelFactory;
import de.torratix.carma4.core.data.CarmaCalDataSet;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.plugin.MovePlugin;
import de.torratix.carma4.core.plugin.Plugin;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.util.FractionUtil;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Averages the enabled measurements of the current measurement selection into
 * a new measurement.
 */
public class MeasurementAverager
{
    /**
     * Listing Defining the averaging methods.
     * 
     */
    public enum AveragerMode
    {
        /**
         * Frequency domain. Averages the smoothed magnitude responses and
         * rebuilds an impulse response from the averaged magnitude.
         */
        FREQUENCY_DOMAIN,
        /**
         * Time domain. Averages the raw impulse responses, each taken from
         * its impulse response start index.
         */
        TIME_DOMAIN;

        /**
         * Shows the translated name of the constant; name() still returns the constant name
         * itself.
         */
        public final String toString()
        {
            return Localizer.translate(name().toString());
        }
    }

    /**
     * Data that is required per measurement selectable for averaging. This
     * consists of the measurement itself, an enabled flag and a gain factor
     * used as weight.
     * 
     */
    public static final class AveragerEntry
    {
        private CarmaMeasurement meas;

        /**
         * New entries take part in the average by default, with the neutral weight of 1.
         */
        private boolean enabled = true;

        private double gain = 1;

        /**
         * The constructor with the measurement.
         * 
         * @param meas
         *            the measurement
         */
        public AveragerEntry(CarmaMeasurement meas)
        {
            this.meas = meas;
        }

        /**
         * Each measurement can be disabled.
         * 
         * @return true if the measurement is enabled
         */
        public final boolean isEnabled()
        {
            return this.enabled;
        }

        /**
         * Each measurement can be disabled.
         * 
         * @param enabled
         *            true if the measurement should be enabled
         */
        public final void setEnabled(boolean enabled)
        {
            this.enabled = enabled;
        }

        /**
         * The measurement of this entry.
         * 
         * @return the measurements
         */
        public final CarmaMeasurement getMeasurement()
        {
            return this.meas;
        }

        /**
         * Each measurement can be weighted by a gain factor. 1 is the neutral
         * gain.
         * 
         * @return the gain factor of this measurement
         */
        public final double getGain()
        {
            return this.gain;
        }

        /**
         * Each measurement can be weighted by a gain factor. This sets the
         * factor.
         * 
         * @param gain
         *            the weighting factor
         */
        public final void setGain(double gain)
        {
            this.gain = gain;
        }
    }

    /** The averaging mode. */
    private static AveragerMode averagerMode = AveragerMode.FREQUENCY_DOMAIN;

    /** A counter used for enumerating measurements. */
    private static int measurementCounter = 1;

    /** A list of all measurements that are potentially averaged. */
    private List averagerMeasDataList = new ArrayList();

    /**
     * Construct a new averager. It will gather all measurements from the
     * MeasurementSelection object.
     * 
     * @see #getFirstMeasurement()
     * @see MeasurementSelection#getMeasurements()
     */
    public MeasurementAverager()
    {
        // The list is filled only once, here. Measurements added to the selection later appear
        // only when this averager appends its own results.
        Iterator it = MeasurementSelection.getInstance().getMeasurements()
                .iterator();

        while (it.hasNext())
        {
            CarmaMeasurement meas = (CarmaMeasurement) it.next();
            this.averagerMeasDataList.add(new AveragerEntry(meas));
        }
    }

    /**
     * Get the first measurement in the averaged list. This measurement
     * determines the channel configuration of the result.
     * <p>
     * The first measurement will be the first one in the averagerMeasDataList
     * list.
     * 
     * @return the first measurement
     */
    public final CarmaMeasurement getFirstMeasurement()
    {
        CarmaMeasurement firstMeasurement = null;

        // An empty list yields null. allChannelCountsMatch and both averaging methods therefore
        // need at least one entry.
        if (this.averagerMeasDataList.size() > 0)
        {
            AveragerEntry entry = (AveragerEntry) this.averagerMeasDataList
                    .get(0);

            firstMeasurement = entry.getMeasurement();
        }

        return firstMeasurement;
    }

    /**
     * Set the current averaging mode. Defaults to {@link
     * AveragerMode#FREQUENCY_DOMAIN}.
     * 
     * @param P_averagerMode
     *            a averaging mode
     */
    public static void setMode(AveragerMode P_averagerMode)
    {
        MeasurementAverager.averagerMode = P_averagerMode;
    }

    /**
     * Retrieve the current averaging mode.
     * 
     * @return the current averaging mode
     */
    public static AveragerMode getMode()
    {
        return MeasurementAverager.averagerMode;
    }

    /**
     * Get the entries for all potentially averaged measurements.
     * 
     * @return a list of measurement-entries
     */
    public final List getEntries()
    {
        return this.averagerMeasDataList;
    }

    /**
     * Check if all enabled measurements feature the same channels.
     * 
     * @return true if and only if all enabled measurements have the same number
     *         of channels
     */
    public final boolean allChannelCountsMatch()
    {
        boolean result = true;

        // The reference count comes from the first entry even when that entry is disabled. Other
        // disabled entries are ignored.
        CarmaMeasurement firstMeasurement = getFirstMeasurement();
        int firstChCount = firstMeasurement.getChannelCount();

        Iterator it = this.averagerMeasDataList.iterator();
        while (it.hasNext())
        {
            AveragerEntry entry = (AveragerEntry) it.next();
            if (entry.isEnabled())
            {
                int chCount = entry.getMeasurement().getChannelCount();
                result &= (firstChCount == chCount);
            }

        }
        return result;
    }

    /**
     * Compute the actual average.
     */
    public final void average()
    {
        // Every mode other than FREQUENCY_DOMAIN, including null, takes the time domain path.
        if (MeasurementAverager.averagerMode == AveragerMode.FREQUENCY_DOMAIN)
        {
            averageByMag();
        }
        else
        {
            averageTimeDomain();
        }
    }

    /**
     * Compute the actual average in the frequency domain.
     */
    private void averageByMag()
    {
        CarmaMeasurement firstMeas = getFirstMeasurement();
        int channelCount = firstMeas.getChannelCount();

        // caution: this will modify the global smoothing value in Analyser!!!
        Analyser a = Analyser.getInstance();
        int tmpSmoothing = a.getSmoothing();
        // The smoothing setting is shared, so getLog20MagSmoothed below smooths at twice the
        // user's value. The original value is set back before the result is added to the
        // selection.
        a.setSmoothing(2 * tmpSmoothing);

        HashMap measInfo = new HashMap(firstMeas.getMeasInfo());
        measInfo.put("MAGNITUDE_DATA_ONLY", "true");
        CarmaMeasurement averageMeas = new CarmaMeasurement(measInfo, firstMeas
                .getFs(), null);

        String NEWLINE = "\r\n";
        StringBuilder commentBuilder = new StringBuilder();
        commentBuilder.append(Localizer.translate("AVERARGE")).append(" (")
                .append(Localizer.translate("SMOOTHING")).append(": ").append(
                        FractionUtil.fractionToString(tmpSmoothing)).append(
                        ")").append(NEWLINE);

        Plugin shiftPlugin = new MovePlugin(false);
        // This setter is static, so the shift applies to every MovePlugin. It must be set before
        // shiftPlugin.apply runs in the loop.
        MovePlugin.setSamples(MeasurementAverager.TIMESHIFT);

        // for each channels
        for (int iChannel = 0; iChannel < channelCount; iChannel++)
        {
            double[] averageMagDb = null;
            double sumGain = 0;

            Iterator it = this.averagerMeasDataList.iterator();
            while (it.hasNext())
            {
                AveragerEntry entry = (AveragerEntry) it.next();
                if (entry.isEnabled())
                {
                    sumGain += entry.getGain();

                    CarmaMeasurement m = entry.getMeasurement();

                    if (iChannel == 0)
                    {
                        // Names are only listed while the first channel is processed, so each
                        // measurement appears once.
                        commentBuilder.append("- ").append(m.getName()).append(
                                NEWLINE);
                    }
                    double[] freqData = m.getFreqData(iChannel);
                    if (freqData == null)
                    {
                        continue;
                    }
                    double magDb[] = m.getLog20MagSmoothed(freqData);
                    // The length comes from the first measurement that has data. Longer later
                    // arrays are cut to it, and shorter ones add nothing to the remaining bins.
                    if (averageMagDb == null)
                    {
                        averageMagDb = new double[magDb.length];
                    }
                    int len = Math.min(averageMagDb.length, magDb.length);
                    double gain = entry.getGain();
                    for (int idx = 0; idx < len; idx++)
                    {
                        // 0 dB is a linear 1, so this adds the same amount as the general branch.
                        if (magDb[idx] == 0)
                        {
                            averageMagDb[idx] += gain;
                        }
                        else
                        {
                            // Linear amplitudes are averaged, not dB values. 0 dB and 20 dB at
                            // gain 1 give (1 + 10) / 2 = 5.5, about 14.8 dB rather than 10 dB.
                            averageMagDb[idx] += gain * Math.pow(10,
                                    (magDb[idx] / 20.0));
                        }
                    }
                }
            }

            if (averageMagDb == null)
            {
                a.setSmoothing(tmpSmoothing);
                return;
            }

            for (int i = 0; i < averageMagDb.length; i++)
            {
                // This gives the weighted mean. A gain sum of zero gives infinite or NaN values.
                averageMagDb[i] = averageMagDb[i] / sumGain;
            }

            // compute the phase for the averaged magnitude
            double phase[] = Analyser.minimumPhaseDegrees(averageMagDb, null, false);
            Complex c;
            // create fft data
            int fftLength = 2 * averageMagDb.length;
            double[] fftData = new double[2 * fftLength];
            // fill fft data
            for (int i = 0; i < averageMagDb.length; i++)
            {
                // Each bin is built from the averaged magnitude and the computed phase.
                c = new Complex(averageMagDb[i], phase[i], (byte) 0);
                fftData[2 * i] = c.r;
                fftData[2 * i + 1] = c.i;
            }
            // inverse fft with normalization
            DoubleFFT_1D fft = Analyser.getFft(fftLength);
            fft.realInverse(fftData, true);

            CarmaChannel averageChannel = TorratixChannelFactory
                    .getCarmaChannel(firstMeas.getChannel(iChannel).getName());
            averageChannel.setMeasurementData(fftData, fftData.length, 0);

            // shift the averaged channel in time
            shiftPlugin.apply(averageMeas, averageMeas.getFs(), averageChannel,
                    iChannel);

            // reset the channel distance
            averageChannel.setDistance(0);

            averageMeas.addCarmaChannel(averageChannel);
        }

        if (firstMeas.isSplMeasurement())
        {
            measInfo.put("SPL_MODE", "true");
            measInfo.put("SPL_MODE_LINE_IN_SENSITIVITY", "1.0");
            // 94dB -> 1 Pa
            measInfo.put("SPL_MODE_MIC_PREAMP_GAIN", "94.0");
            measInfo.put("SPL_MODE_MIC_SENSITIVITY", "1.0");
        }
        measInfo.put("COMMENT", commentBuilder.toString());
        averageMeas.setName(Localizer.translate("AVERARGE") + " "
                + MeasurementAverager.measurementCounter++);
        averageMeas.setMeasInfo(measInfo);

        a.setSmoothing(tmpSmoothing);

        // add to selection
        MeasurementSelection.getInstance().add(averageMeas);
        // add to the averaging list
        this.averagerMeasDataList.add(new AveragerEntry(averageMeas));
        return;
    }

    /**
     * Shift in samples applied to each channel of a frequency domain average.
     */
    private final static int TIMESHIFT = 103;

    /**
     * Compute the average with all time domain data, weighted by the gain of
     * each entry.
     */
    private void averageTimeDomain()
    {
        CarmaMeasurement firstMeas = getFirstMeasurement();
        int channelCount = firstMeas.getChannelCount();
        CarmaCalDataSet firstMeasCal = firstMeas.getCalibrationDataSet();
        // The result gets its own calibration set, built from the first measurement's mic and
        // soundcard data.
        CarmaCalDataSet cal = new CarmaCalDataSet(firstMeasCal.getMicCalData(),
                firstMeasCal.getSoundcardCalData());
        HashMap measInfo = new HashMap(firstMeas.getMeasInfo());
        CarmaMeasurement averageMeas = new CarmaMeasurement(measInfo, firstMeas
                .getFs(), cal);

        String NEWLINE = "\r\n";
        StringBuilder commentBuilder = new StringBuilder();
        commentBuilder.append(
                Localizer.translate("AVERARGE") + ":" + NEWLINE);

        // for each channel
        for (int iChannel = 0; iChannel < channelCount; iChannel++)
        {
            double[] averageTimeDataPadded = null;
            double sumGain = 0;

            int maxStartIndexAllRaw = 0;
            int minStartIndexAllRaw = Integer.MAX_VALUE;
            Iterator it = this.averagerMeasDataList.iterator();
            // calc max start idx
            while (it.hasNext())
            {
                AveragerEntry entry = (AveragerEntry) it.next();
                if (entry.isEnabled())
                {
                    CarmaMeasurement m = entry.getMeasurement();
                    // get start index
                    int startIndexRaw = m.getChannel(iChannel)
                            .getIrStartIndex();

                    maxStartIndexAllRaw = Math.max(startIndexRaw,
                            maxStartIndexAllRaw);
                    minStartIndexAllRaw = Math.min(startIndexRaw,
                            minStartIndexAllRaw);
                }
            }

            it = this.averagerMeasDataList.iterator();
            while (it.hasNext())
            {
                AveragerEntry entry = (AveragerEntry) it.next();
                if (entry.isEnabled())
                {
                    CarmaMeasurement m = entry.getMeasurement();
                    if (iChannel == 0)
                    {
                        commentBuilder.append(m.getName() + NEWLINE);
                    }

                    double[] rawIr = m.getChannel(iChannel)
                            .getIrRawMeasData();
                    double[] rawIrDb = null;
                    int len = 0;
                    boolean shouldPad = Carma4Defaults.padAverageData;

                    sumGain += entry.getGain();

                    // The weight is applied to the samples before summing, so dividing by sumGain
                    // below gives a weighted mean.
                    rawIrDb = Analyser.scale(rawIr, entry
                            .getGain());
                    if (m.isSplMeasurement())
                    {
                        // SPL scaling is applied per measurement, so each one contributes in its
                        // own calibrated scale.
                        rawIrDb = m.getSplMode().scaleSamples(rawIrDb);
                    }
                    len = rawIrDb.length;
                    if (averageTimeDataPadded == null)
                    {
                        // The buffer length is fixed by the raw length of the first enabled
                        // measurement.
                        averageTimeDataPadded = new double[len];
                    }
                    // add and calculate average
                    int startIndex = m.getChannel(iChannel)
                            .getIrStartIndex();
                    // Each response is read from its own IR start index, so all contributions are
                    // aligned at index 0. With start 120, raw length 4096 and buffer 4096, 3976
                    // samples are added and the last 120 positions get nothing from it.
                    int length = Math.min(averageTimeDataPadded.length, len
                            - startIndex);
                    for (int i = 0; i < length; i++)
                    {
                        averageTimeDataPadded[i] += rawIrDb[startIndex + i];
                    }

                }
            }

            for (int i = 0; i < averageTimeDataPadded.length; i++)
            {
                // A gain sum of zero gives infinite or NaN values.
                averageTimeDataPadded[i] = averageTimeDataPadded[i] / sumGain;
            }

            CarmaChannel averageChannel = TorratixChannelFactory
                    .getCarmaChannel(firstMeas.getChannel(iChannel).getName());
            averageChannel.setMeasurementData(averageTimeDataPadded,
                    averageTimeDataPadded.length, 0);

            // reset the channel distance
            averageChannel.setDistance(0);

            // set calibration data
            averageMeas.setCalibrationDataSet(cal);

            averageMeas.addCarmaChannel(averageChannel);
        }

        if (firstMeas.isSplMeasurement())
        {
            measInfo.put("SPL_MODE", "true");
            measInfo.put("SPL_MODE_LINE_IN_SENSITIVITY", "1.0");
            // 94dB -> 1 Pa
            measInfo.put("SPL_MODE_MIC_PREAMP_GAIN", "94.0");
            measInfo.put("SPL_MODE_MIC_SENSITIVITY", "1.0");
        }
        measInfo.put("COMMENT", commentBuilder.toString());
        averageMeas.setName(Localizer.translate("AVERARGE") + " "
                + MeasurementAverager.measurementCounter++);
        averageMeas.setMeasInfo(measInfo);

        // add to selection
        MeasurementSelection.getInstance().add(averageMeas);
        // add to the averaging list
        this.averagerMeasDataList.add(new AveragerEntry(averageMeas));
    }
}
