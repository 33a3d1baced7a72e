/*
 * Adds a microphone plus soundcard calibration correction to raw magnitude or phase spectra, bin
 * by bin. Calibration points are mapped from hertz to FFT bins, negated, joined linearly, held
 * flat below the first point and extrapolated above the last. The summed curve is cached per
 * quantity with the sample rate it was built for, and it is rebuilt when the FFT length, the rate
 * or the data set changes.
 */
package de.torratix.carma4.core.measurement;

import de.torratix.carma4.core.data.CarmaCalData;
import de.torratix.carma4.core.data.CarmaCalDataSet;
import de.torratix.carma4.core.data.CarmaCalPoint;

import java.util.List;

public final class CalibrationCorrection
{
    /**
     * Correction curves hold one value per bin below Nyquist and start empty, so the first call
     * builds them.
     */
    private double[] magCorrection = new double[0];
    private double[] phaseCorrection = new double[0];

    private int magCachedFs = -1;
    private int phaseCachedFs = -1;
    private CarmaCalDataSet calDataSet;

    public CalibrationCorrection()
    {
        this.calDataSet = new CarmaCalDataSet();
    }

    public CalibrationCorrection(CarmaCalDataSet calDataSet) {
        this.calDataSet = calDataSet;
    }

    public final CarmaCalDataSet getCalDataSet() {
        return this.calDataSet;
    }

    public final void setCalDataSet(CarmaCalDataSet calDataSet) {
        this.calDataSet = calDataSet;
    }

    public final double[] correctMagnitude(double[] rawMagDBmag, int measurementFFTLength, int fs)
    {
        double[] output = new double[rawMagDBmag.length];

        // recompute the cached correction only when length, rate or calibration data changed
        if ((this.magCorrection.length != measurementFFTLength / 2) || (this.magCachedFs != fs) || (this.calDataSet.hasChanged()))
        {
            // Nothing here resets the data set's change flag, so while hasChanged stays true each
            // call rebuilds the curve.
            double[] magCorrection = new double[measurementFFTLength / 2];

            // With inverse set to true the calibration values are negated, so adding the sum
            // subtracts them.
            double[] correctionMagDB_mic = interpolateMag(this.calDataSet.getMicCalData(), true, measurementFFTLength, fs);
            double[] correctionMagDB_soundcard = interpolateMag(this.calDataSet.getSoundcardCalData(), true, measurementFFTLength, fs);

            for (int i = 0; i < magCorrection.length; ++i) {
                magCorrection[i] = (correctionMagDB_mic[i] + correctionMagDB_soundcard[i]);
            }
            this.magCorrection = magCorrection;
            this.magCachedFs = fs;
        }

        // Precondition: rawMagDBmag may be no longer than measurementFFTLength / 2, the cached
        // curve's length, or indexing throws.
        for (int i = 0; i < output.length; ++i) {
            output[i] = (rawMagDBmag[i] + this.magCorrection[i]);
        }
        return output;
    }

    public final double[] correctPhase(double[] rawPhase, int measurementFFTLength, int fs)
    {
        double[] output = new double[rawPhase.length];

        if ((this.phaseCorrection.length != measurementFFTLength / 2) || (this.phaseCachedFs != fs) || (this.calDataSet.hasChanged()))
        {
            double[] phaseCorrection = new double[measurementFFTLength / 2];

            double[] correctionPhase_mic = interpolatePhase(this.calDataSet.getMicCalData(), true, measurementFFTLength, fs);
            double[] correctionPhase_soundcard = interpolatePhase(this.calDataSet.getSoundcardCalData(), true, measurementFFTLength, fs);

            for (int i = 0; i < phaseCorrection.length; ++i) {
                phaseCorrection[i] = (correctionPhase_mic[i] + correctionPhase_soundcard[i]);
            }
            this.phaseCorrection = phaseCorrection;
            this.phaseCachedFs = fs;
        }

        for (int i = 0; i < output.length; ++i) {
            output[i] = (rawPhase[i] + this.phaseCorrection[i]);
        }
        return output;
    }

    public static double[] interpolateMag(CarmaCalData cal, boolean inverse, int fftLength, int fs)
    {
        return interpolateCurve(cal.getCalPoints(), 0, inverse, fftLength, fs);
    }

    public static double[] interpolatePhase(CarmaCalData cal, boolean inverse, int fftLength, int fs)
    {
        return interpolateCurve(cal.getCalPoints(), 1, inverse, fftLength, fs);
    }

    private static double[] interpolateCurve(List calPuntoList, int kind, boolean inverse, int fftLength, int fs)
    {
        return interpolateCurve(calPuntoList, kind, inverse, fftLength, fs, true);
    }

    public static double[] interpolateCurve(List calPuntoList, int kind, boolean inverse, int fftLength, int fs, boolean backwardInterpolation)
    {
        int nyquistBin = fftLength / 2;

        double[] interpolatedCurve = new double[nyquistBin];

        // Fewer than two points give an all-zero curve, which leaves the input unchanged.
        if (calPuntoList.size() < 2) {
            return interpolatedCurve;
        }
        int len = calPuntoList.size();
        // Frequencies are expected in ascending order: the first point at or above fs / 2 and the
        // one before it are dropped, so points at 20, 1000, 20000 and 24000 Hz with fs 48000 keep
        // only 20 and 1000.
        for (int i = 0; i < calPuntoList.size(); ++i) {
            CarmaCalPoint calPointsSource = (CarmaCalPoint)calPuntoList.get(i);
            if (calPointsSource.getFreq() >= fs / 2) {
                len = i - 1;
                break;
            }
        }
        int[] freqbin = new int[len];
        float[] value = new float[len];

        for (int j = 0; j < len; ++j) {
            value[j] = (inverse ? -1.0F : 1.0F);
            CarmaCalPoint calPointsSource = (CarmaCalPoint)calPuntoList.get(j);
            // With fs 48000 and nyquistBin 4096, 1000 Hz maps to rint(170.67) = 171, and 0 Hz is
            // lifted to bin 1.
            freqbin[j] = (int)Math.max(1.0D, Math.rint((double) calPointsSource.getFreq() / fs * 2.0D * nyquistBin));
            // kind 0 takes the magnitude, and any other value takes the phase.
            value[j] *= (kind == 0 ? calPointsSource.getMag() : calPointsSource.getPhase());
        }

        for (int k = 0; k < len - 1; ++k) {
            // For example, -2 at bin 171 and 0 at bin 342 give a slope of 2 / 171 per bin; when
            // two points share a bin, the inner loop runs zero times.
            double stepsize = (double) (value[(k + 1)] - value[k]) / (freqbin[(k + 1)] - freqbin[k]);
            for (int i = freqbin[k]; i < freqbin[(k + 1)]; ++i) {
                interpolatedCurve[i] = (value[k] + stepsize * (i - freqbin[k]));
            }

        }

        // Bins below the first point, which always include bin 0, hold its value.
        for (int i = 0; i < freqbin[0]; ++i) {
            interpolatedCurve[i] = value[0];
        }

        double stepsize = value[(len - 1)] - value[(len - 2)];

        // When the last two points share a bin, the raw difference is kept as the slope instead of
        // dividing by zero.
        int factor = freqbin[(len - 1)] - freqbin[(len - 2)];
        if (factor != 0) {
            stepsize /= factor;
        }
        // above the last calibration point: extrapolate linearly, or mark as undefined
        for (int i = freqbin[(len - 1)]; i < nyquistBin; ++i)
        {
            // The private overload passes true, so NaN results only when a caller passes false.
            interpolatedCurve[i] = (!backwardInterpolation ? Double.NaN : value[(len - 1)] + stepsize * (i - freqbin[(len - 1)]));
        }

        return interpolatedCurve;
    }


}
