package de.torratix.carma4.core.measurement;

import de.torratix.carma4.core.data.CarmaCalData;
import de.torratix.carma4.core.data.CarmaCalDataSet;
import de.torratix.carma4.core.data.CarmaCalPoint;

import java.util.List;

/**
 * Provides methods to compensate measurement curves with the calibration data set
 * 
 */
public class CalibrationCompensator {

	// save interpolated calibration curves for subsequent calls
	private double[] magnitudeCorrection = new double[0];
	private double[] phaseCorrection = new double[0];

	// save sample rate of cached interpolation, we need to recalculate if sample rate has changed!
	private int cachedMagnitudeSampleRate = -1;
	/**
	 * -1 forces interpolation on the first call.
	 */
	private int cachedPhaseSampleRate = -1;

	private CarmaCalDataSet calDataSet;

	public CalibrationCompensator() {
		calDataSet = new CarmaCalDataSet();
	}

	public CalibrationCompensator(final CarmaCalDataSet calDataSet) {
		this.calDataSet = calDataSet;
	}

	public final CarmaCalDataSet getCalDataSet() {
		return calDataSet;
	}

	public final void setCalDataSet(final CarmaCalDataSet calDataSet) {
		this.calDataSet = calDataSet;
	}

	/**
	 * Adds the summed mic and soundcard correction bin by bin; magIn must have at most fftSize/2
	 * entries or indexing goes past the correction array.
	 */
	public final double[] correctMagnitude(final double[] magIn, final int fftSize, final int fs) {
		final double[] magOut = new double[magIn.length];
		// if fft size or sampling rate changes, we need to recalculate interpolated calibration data
		if ((magnitudeCorrection.length != fftSize / 2) || (cachedMagnitudeSampleRate != fs)
				|| calDataSet.hasChanged()) {
			// Recomputed when bin count, rate or data set change; hasChanged is not reset here, so
			// a changed set is reinterpolated on every call.
			final double[] correction = new double[fftSize / 2];
			final double[] magMicCal = interpolateMagnitude(calDataSet.getMicCalData(), true, fftSize, fs);
			final double[] magSoundcardCal = interpolateMagnitude(calDataSet.getSoundcardCalData(), true, fftSize, fs);
			for (int i = 0; i < correction.length; i++) {
				// Both curves are interpolated inverted (compensation true), so adding them
				// removes the calibrated response.
				correction[i] = magMicCal[i] + magSoundcardCal[i];
			}
			magnitudeCorrection = correction;
			cachedMagnitudeSampleRate = fs;
		}
		for (int i = 0; i < magOut.length; i++) {
			magOut[i] = magIn[i] + magnitudeCorrection[i];
		}
		return magOut;
	}

	public final double[] correctPhase(final double[] phaseIn, final int fftSize, final int fs) {
		final double[] phaseOut = new double[phaseIn.length];
		// if fft size or sampling rate changes, we need to recalculate interpolated calibration data
		if ((phaseCorrection.length != fftSize / 2) || (cachedPhaseSampleRate != fs) || calDataSet.hasChanged()) {
			final double[] correction = new double[fftSize / 2];
			final double[] phaseMicCal = interpolatePhase(calDataSet.getMicCalData(), true, fftSize, fs);
			final double[] phaseSoundcardCal = interpolatePhase(calDataSet.getSoundcardCalData(), true, fftSize, fs);
			for (int i = 0; i < correction.length; i++) {
				correction[i] = phaseMicCal[i] + phaseSoundcardCal[i];
			}
			phaseCorrection = correction;
			cachedPhaseSampleRate = fs;
		}
		for (int i = 0; i < phaseOut.length; i++) {
			phaseOut[i] = phaseIn[i] + phaseCorrection[i];
		}
		return phaseOut;
	}

	/**
	 * Interpolates the magnitude curve of the calibration data to the fft bins.
	 * 
	 * @param calData
	 *            - calibration data with supporting points
	 * @param compensation
	 *            - true if we want to algebraically invert the calibration curve
	 * @param fftSize
	 *            - fft size
	 * @param fs
	 *            - sampling rate
	 * @return correction array of magnitude values
	 */
	public static double[] interpolateMagnitude(final CarmaCalData calData, final boolean compensation,
			final int fftSize, final int fs) {
		// Type 0 selects magnitude, 1 phase.
		return interpolateCalPoints(calData.getCalPoints(), 0, compensation, fftSize, fs);
	}

	public static double[] interpolatePhase(final CarmaCalData calData, final boolean compensation, final int fftSize,
			final int fs) {
		return interpolateCalPoints(calData.getCalPoints(), 1, compensation, fftSize, fs);
	}

	private static double[] interpolateCalPoints(final List calPoints, final int type, final boolean compensation,
			final int fftSize, final int fs) {
		// Always extrapolates above the last point.
		return interpolateCurve(calPoints, type, compensation, fftSize, fs, true);
	}

	/**
	 * Interpolates a curve (within limits defined by the calibration points) between the supporting points to fit
	 * the resulting correction array.
	 * 
	 * @param calibrationCurve
	 *            - calibration data as a list of calibration points
	 * @param datatype
	 *            - 0 for magnitude, otherwise phase
	 * @param compensation
	 *            - true if we want to algebraically invert the calibration curve
	 * @param fftSize
	 *            - fft size
	 * @param fs
	 *            - sampling rate
	 * @param extrapolate
	 *            - true to extrapolate linearly above the last point, otherwise NaN is filled in
	 * @return correction array (spl and phase values, respectively)
	 */
	public static double[] interpolateCurve(final List calibrationCurve, final int datatype,
			final boolean compensation, final int fftSize, final int fs, final boolean extrapolate) {
		final double[] correction = new double[fftSize / 2];

		// there's no interpolation to be done if there are fewer than two points
		if (calibrationCurve.size() < 2) {
			// Fewer than two points yields all zeros, i.e. no correction.
			return correction;
		}

		// Points are taken in ascending frequency; the first at or above fs/2 and the one before
		// it are dropped. Example: fs 48000, points 1k, 10k, 20k, 24k keep 1k and 10k.
		int badContolPoint = calibrationCurve.size();
		for (int i = 0; i < calibrationCurve.size(); i++) {
			final CarmaCalPoint currentPoint = (CarmaCalPoint) calibrationCurve.get(i);
			if (currentPoint.getFreq() >= fs / 2) {
				badContolPoint = i - 1;
				break;
			}
		}

		final int[] xpoints = new int[badContolPoint];
		final float[] ypoints = new float[badContolPoint];

		for (int i = 0; i < badContolPoint; i++) {
			// Compensation negates the values so adding them inverts the calibration.
			ypoints[i] = compensation ? -1 : 1;
			final CarmaCalPoint currentPoint = (CarmaCalPoint) calibrationCurve.get(i);
			// Bin = freq / fs * fftSize, at least 1. Example: 1000 Hz, fs 48000, fftSize 8192
			// gives 170.67, rounded to 171.
			xpoints[i] = (int) Math.max(1, Math.rint(((double) currentPoint.getFreq()) / fs * 2 * correction.length));
			ypoints[i] *= (datatype == 0) ? currentPoint.getMag() : currentPoint.getPhase();
		}

		// interpolate between supporting points
		for (int i = 0; i < badContolPoint - 1; i++) {
			final double step = (double) (ypoints[i + 1] - ypoints[i]) / (xpoints[i + 1] - xpoints[i]);
			// Fills bins from this point up to, not including, the next; points in the same bin
			// skip the loop.
			for (int kx = xpoints[i]; kx < xpoints[i + 1]; kx++) {
				correction[kx] = ypoints[i] + step * (kx - xpoints[i]);
			}
		}

		// copy first value to calibration data at frequencies below specified range
		final int k0 = xpoints[0];
		// Bins below the first point, including bin 0, take the first point's value.
		for (int kx = 0; kx < k0; kx++) {
			correction[kx] = ypoints[0];
		}

		double step = ypoints[badContolPoint - 1] - ypoints[badContolPoint - 2];
		final int xRange = xpoints[badContolPoint - 1] - xpoints[badContolPoint - 2];
		// When the last two points share a bin, the raw difference is used as slope.
		if (xRange != 0) {
			step /= xRange;
		}
		// if last value of calibration data has been exceeded please extrapolate linearly
		// without extrapolation NaN is filled in above the last point
		for (int kx = xpoints[badContolPoint - 1]; kx < correction.length; kx++) {
			// From the last point's bin onward, continues the last segment's slope, or NaN without
			// extrapolation.
			correction[kx] = extrapolate ? ypoints[badContolPoint - 1] + step * (kx - xpoints[badContolPoint - 1])
					: Double.NaN;
		}
		return correction;
	}

}
