/*
 * Holds the analysis settings (FFT size, working range, window, smoothing, spectrogram slicing,
 * band mode, reverb tolerance and room size) in one shared instance and applies them to
 * measurement data. The working range and window type decide a cached window, and every change to
 * them recomputes it and notifies the registered SettingsListeners. Impulse, spectrum, phase,
 * group delay, EQ and spectrogram methods all read this shared state and pass it to the
 * AnalyserMath helpers, so settings should be in place before results are computed. loadSettings
 * and saveSettings persist most fields under fixed preference keys; the working range is not
 * stored, and loading resets it to the full FFT span.
 */
package de.torratix.carma4.core.math;

import de.torratix.carma4.core.data.CarmaCalData;
import de.torratix.carma4.core.data.CarmaCalDataSet;
import de.torratix.carma4.core.data.CarmaCalPoint;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.math.WindowFunction.WindowType;
import de.torratix.carma4.core.measurement.CalibrationCompensator;
import de.torratix.carma4.core.util.RoomDimensions;
import de.torratix.carma4.gui.dialog.AveragingDialog;
import de.torratix.tools.TorratixPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends AnalyserMath for Acoustical analysis specific methods. Provides
 * access for the settings of various acoustic parameters. Uses singleton
 * pattern.
 * 
 */
public class Analyser extends AnalyserMath {

	/**
	 * Set by getInstance and also by every constructor call, so the most recently constructed
	 * Analyser is the one getInstance returns.
	 */
	private static Analyser instance;

	private int smoothing = 483;
	private int fftSize = 65536;
	private int rangeStart = 0, rangeEnd = 65536;
	private WindowType windowType = WindowType.BLACKMAN_HARRIS;
	/**
	 * Cached window coefficients for the current range, FFT size and window type; replaced by each
	 * updateWindow call.
	 */
	private double[] window;

	/**
	 * 0 selects full octave bands and any other value selects third-octave bands (see
	 * getOctaveBandFrequencies).
	 */
	private int octaveBandRange = 1;

	/**
	 * Spectrogram span in samples; computeSpectrogram overwrites both values on every call, so
	 * values set earlier or loaded from preferences last only until the next spectrogram.
	 */
	private int sfftStart = 0, sfftEnd = 32768;
	private int sfftOverlap = 480;
	private int sfftSlices = 50;
	private int sfftSize = 32768;
	private int sfftRiseTime = 2500;
	private int sfftSmoothing = 48;
	private boolean sfftSnapTime = false;

	private CarmaCalDataSet calDataSet;

	private RoomDimensions roomDimensions = new RoomDimensions(550, 450, 250);

	public enum IrType {
		LINEAR, LOG, STEP
	}

	/**
	 * Raw list whose entries are cast to SettingsListener when notified; adding anything else
	 * causes a ClassCastException at the next notification.
	 */
	private ArrayList listeners;

	public interface SettingsListener {
		void fftSettingsChanged();

		void sfftSettingsChanged();
	}

	public final void addListener(final SettingsListener listenerToAdd) {
		synchronized (listeners) {
			listeners.add(listenerToAdd);
		}
	}

	/**
	 * Looks up the listener outside the lock and removes it by index inside it; a listener that is
	 * not registered is ignored.
	 */
	public final void removeListener(
			final AveragingDialog listenerToRemove) {
		int idx = listeners.indexOf(listenerToRemove);

		if (idx >= 0) {
			synchronized (listeners) {
				listeners.remove(idx);
			}
		}
	}

	/**
	 * Iterates without taking the list lock and calls listeners in registration order; called by
	 * every setter that changes the window or FFT-related settings.
	 */
	private void notifyFftSettingsChanged() {
		for (final Object listener : listeners) {
			final SettingsListener esl =  (SettingsListener) listener;
			esl.fftSettingsChanged();
		}
	}

	/**
	 * Creates an instance lazily on first use; after that it returns whatever the last constructor
	 * call stored.
	 */
	public static Analyser getInstance() {
		if (instance == null)
			instance = new Analyser();
		return instance;
	}

	public Analyser() {
		super();
		instance = this;
		// The listener list must exist before updateRange, because updateRange ends in a listener
		// notification that iterates this list.
		listeners = new ArrayList();
		calDataSet = new CarmaCalDataSet();

		updateRange();
	}

	public final void loadSettings(
			final TorratixPrefs prefs) {
		fftSize = prefs.getInt("ANALYSER_FFT_SIZE",
				fftSize);
		sfftSize = prefs.getInt("ANALYSER_SFFT_SIZE",
				sfftSize);
		smoothing = prefs.getInt("ANALYSER_SMOOTHING",
				smoothing);
		// The window type is stored by enum ordinal; an out-of-range stored value throws
		// ArrayIndexOutOfBoundsException, and reordering WindowType changes what saved values
		// mean.
		windowType = WindowType.values()[prefs.getInt(
				"ANALYSER_WINDOW", windowType.ordinal())];

		octaveBandRange = prefs.getInt("ANALYSER_OCTAVEBAND_RANGE", octaveBandRange);

		sfftStart = prefs.getInt("ANALYSER_SFFT_START",
				sfftStart);
		sfftEnd = prefs.getInt("ANALYSER_SFFT_END", sfftEnd);
		sfftRiseTime = prefs.getInt("ANALYSER_SFFT_RISE_TIME",
				sfftRiseTime);
		sfftOverlap = prefs.getInt("ANALYSER_SFFT_OVERLAP",
				sfftOverlap);
		sfftSlices = prefs.getInt("ANALYSER_SFFT_SLICES",
				sfftSlices);
		sfftSmoothing = prefs.getInt("ANALYSER_SFFT_SMOOTHING",
				sfftSmoothing);
		sfftSnapTime = prefs.getBoolean("ANALYSER_SFFT_SNAP_TIME",
				sfftSnapTime);

		// set to defaults, if not set yet
		revTimeTolerance = RevTimeToleraceRange.values()[prefs.getInt("REV_TIME_TOLERANCE_RANGE",
				revTimeTolerance.ordinal())];
		// The current dimensions are serialized as the default, so a missing key leaves the room
		// size unchanged.
		roomDimensions.parse(prefs
				.getString("REV_TIME_ROOM_DIMENSIONS", roomDimensions.serialize()));

		// Resets the working range to the full, possibly newly loaded FFT size and rebuilds the
		// window.
		updateRange();
	}

	public final void saveSettings(
			final TorratixPrefs prefs) {
		prefs.putInt("ANALYSER_FFT_SIZE", fftSize);
		prefs.putInt("ANALYSER_SFFT_SIZE", sfftSize);
		prefs.putInt("ANALYSER_SMOOTHING", smoothing);
		prefs.putInt("ANALYSER_WINDOW", windowType.ordinal());

		prefs.putInt("ANALYSER_OCTAVEBAND_RANGE", octaveBandRange);

		prefs.putInt("ANALYSER_SFFT_START", sfftStart);
		prefs.putInt("ANALYSER_SFFT_END", sfftEnd);
		prefs.putInt("ANALYSER_SFFT_OVERLAP", sfftOverlap);
		prefs.putInt("ANALYSER_SFFT_RISE_TIME", sfftRiseTime);
		prefs.putInt("ANALYSER_SFFT_SLICES", sfftSlices);
		prefs.putInt("ANALYSER_SFFT_SMOOTHING", sfftSmoothing);
		prefs.putBoolean("ANALYSER_SFFT_SNAP_TIME", sfftSnapTime);

		// Saved by ordinal, matching loadSettings, which indexes RevTimeToleraceRange.values()
		// with it.
		prefs.putInt("REV_TIME_TOLERANCE_RANGE", revTimeTolerance.ordinal());
		prefs.put("REV_TIME_ROOM_DIMENSIONS", roomDimensions.serialize());
	}

	public final CarmaCalDataSet getCalDataSet() {
		return calDataSet;
	}

	public final void setCalDataSet(
			CarmaCalDataSet calDataSet) {
		this.calDataSet = calDataSet;
	}

	/**
	 * Set the octave smoothing factor
	 * 
	 * @param factor
	 *            smoothing factor
	 */
	public final void setSmoothing(final int factor) {
		smoothing = factor;

		// Only notifies listeners; the window does not depend on the smoothing factor.
		notifyFftSettingsChanged();
	}

	/**
	 * Get the octave smoothing factor
	 * 
	 * @return smoothing factor
	 */
	public final int getSmoothing() {
		return smoothing;
	}

	/**
	 * Sets the range to the full spectrum
	 */
	public final void updateRange() {
		// Rebuilds the window and notifies listeners even when the range was already full.
		rangeStart = 0;
		rangeEnd = fftSize;

		updateWindow(rangeStart, rangeEnd);
	}

	/**
	 * Get the working range
	 * 
	 * @return int[] with range positions from FFTSize
	 */
	public final int[] getRange() {
		// Returns a new array, so callers changing it do not alter the stored range.
		final int[] range = new int[2];
		range[0] = rangeStart;
		range[1] = rangeEnd;

		return range;
	}

	/**
	 * Set the working range
	 * 
	 * @param range
	 *            in FFTSize
	 */
	public final void setRange(final int[] range) {
		// Keeps start below end and both within fftSize. Example with fftSize 65536: [100, 50]
		// gives start min(100, 49) = 49 and end max(50, 101) = 101; [10, 10] gives 9 and 11.
		// Negative values are not raised to 0 here.
		rangeStart = Math.min(fftSize, Math.min(range[0], range[1] - 1));
		rangeEnd = Math.min(fftSize, Math.max(range[1], range[0] + 1));
		updateWindow(rangeStart, rangeEnd);
	}

	/**
	 * Set the start of the range
	 * 
	 * @param start
	 *            in FFTSize
	 */
	public final void setRangeStart(final int start) {
		// Forces the start at least one bin below the current end; with end 500, a request of 800
		// gives 499.
		rangeStart = Math.min(fftSize, Math.min(start, rangeEnd - 1));
		updateWindow(rangeStart, rangeEnd);
	}

	/**
	 * Set the end of the range
	 * 
	 * @param end
	 *            in FFTSize
	 */
	public final void setRangeEnd(final int end) {
		// Forces the end at least one bin above the current start, then caps it at fftSize.
		rangeEnd = Math.min(fftSize, Math.max(end, rangeStart + 1));
		updateWindow(rangeStart, rangeEnd);
	}

	/**
	 * Get the actual FFT size of the spectrum
	 * 
	 * @return FFTSize
	 */
	public final int getFftSize() {
		return fftSize;
	}

	/**
	 * Set the actual FFT size of the spectrum
	 * 
	 * @param size
	 *            in bins
	 */
	public final void setFftSize(final int size) {
		// Returns early so an unchanged size triggers no window rebuild or notification.
		if (fftSize == size)
			return;

		fftSize = size;
		// Only the end follows the new size; rangeStart is kept as it was.
		rangeEnd = fftSize;
		updateWindow(rangeStart, rangeEnd);

	}

	public final double freqToBin(final double freq, final int samplingRate) {
		// Example: 1000 Hz at 48000 Hz with fftSize 65536 gives 1000 * 65536 / 48000 = 1365.33.
		return freq * fftSize / samplingRate;
	}

	public final double binToFreq(final int bin, final int samplingRate) {
		// Inverse of freqToBin: bin 1365 at 48000 Hz with fftSize 65536 gives about 999.76 Hz.
		return bin / (double) fftSize * samplingRate;
	}

	public final int getWindowLength() {
		return WindowType.binsForSpan(rangeStart,
				rangeEnd, fftSize);
	}

	public final WindowType getWindowType() {
		return windowType;
	}

	public final void setWindowType(
			final WindowType newWindowType) {
		// Setting the type always rebuilds the window for the current range and notifies
		// listeners.
		windowType = newWindowType;
		updateWindow(rangeStart, rangeEnd);
	}

	private double[] getWindow() {
		// The constructor already fills the cache via updateRange, so this branch only matters if
		// the cache was never built.
		if (window == null) {
			updateWindow(rangeStart, rangeEnd);
		}
		return window;
	}

	public final double[] getWindowCoefficients(
			int start, int end) {
		// Clamps the request to 0..fftSize and returns fresh coefficients without touching the
		// cached window or notifying anyone.
		start = Math.max(0, start);
		end = Math.min(end, fftSize);
		return WindowFunction.computeWindow(start,
				end, fftSize,
				windowType);
	}

	private void updateWindow(final int start, final int end) {
		this.window = WindowFunction.computeWindow(start, end,
				fftSize, windowType);

		notifyFftSettingsChanged();
	}

	/**
	 * Row 0 holds the samples times the window and row 1 holds the cached window array itself, not
	 * a copy; the length-1 rows from the allocation are placeholders replaced at once.
	 */
	private double[][] buildWindowedPair(double[] samples) {
		final double[] window = getWindow();
		final double result[][] = new double[2][1];
		result[1] = window;
		result[0] = multiply(samples, window);
		return result;
	}

	public final double[][] computeImpulseResponse(
			final IrType irType, final double[] ir) {
		double[][] irAndWindow = null;
		// A null response, or an irType matching none of the branches (including null), gives
		// null.
		if (ir == null)
			return null;
		if (irType == IrType.LINEAR) {
			irAndWindow = buildWindowedPair(ir);
			// The linear view is scaled by scaleToPeak with 100 as the target.
			irAndWindow[0] = scaleToPeak(irAndWindow[0],
					100);

		} else if (irType == IrType.LOG) {
			irAndWindow = buildWindowedPair(ir);
			irAndWindow[0] = normalizedAmplitudeDb(irAndWindow[0]);
			// Both rows go through normalizedAmplitudeDb so the window can be shown on the same dB
			// scale as the response.
			irAndWindow[1] = normalizedAmplitudeDb(irAndWindow[1]);

		} else if (irType == IrType.STEP) {
			irAndWindow = new double[2][1];
			// The step response is the running sum of the impulse response; it is windowed only
			// after summing, unlike the LINEAR and LOG paths.
			irAndWindow[0] = cumulativeSum(ir);
			final double[] window = getWindow();
			irAndWindow[1] = window;
			irAndWindow[0] = multiply(irAndWindow[0], window);
			irAndWindow[0] = scaleToPeak(irAndWindow[0],
					100);
		}
		return irAndWindow;
	}

	/**
	 * 
	 * @param ir
	 *            the impulsresponse array
	 * @param range
	 *            the band to filter, or -1 for the unfiltered response
	 * @return a 2 channel array (0->normalized level in db, 1->decay curve)
	 */

	public static double[][] toMagnitudeAndPhase(
			final double[] ir, final int freqRange,
			final int range, final int sampleRate) {
		if (ir == null) {
			return null;
		}

		double[][] result = new double[2][];
		// A range of -1 skips filtering and uses the raw response; other values are passed with
		// freqRange and sampleRate to applyBandFilter.
		final double[] filtered = (range == -1) ? ir : applyBandFilter(ir,
				range, sampleRate, freqRange);

		// Row 0 is the normalized dB envelope of the (filtered) response and row 1 its decay
		// curve.
		result[0] = normalizedAmplitudeDb(envelope(filtered, null));
		result[1] = decayCurve(filtered, sampleRate);

		return result;
	}

	public final double[] applyWindow(
			final double[] array) {
		// Multiplies the samples by the cached window and transforms them with multiplyThenFft.
		return multiplyThenFft(array, getWindow());
	}

	private double[] applyCorrection(final double[] fft,
			final CalibrationCompensator comp,
			final int samplingRate) {
		if (fft == null)
			return null;
		// Converts the complex FFT to dB first, since the compensator corrects dB magnitudes;
		// without a compensator the plain dB values are returned.
		double[] dspl = magnitudeDb(fft);
		if (comp != null) {
			dspl = comp.correctMagnitude(dspl,
					fftSize, samplingRate);
		}
		return dspl;
	}

	private double[] smoothByRange(double[] dspl, int bandsPerOctave,
			int samplingRate) {
		// Uses the main fftSize as the buffer length, so it suits spectra from the main FFT, not
		// spectrogram slices.
		return smoothWithBandwidth(dspl, bandsPerOctave, samplingRate, fftSize);
	}

	public final double[] smoothWithBandwidth(
			double[] dspl, int bandsPerOctave,
			int samplingRate, int samplesInBuffer) {

		// The last argument is 2000 * sqrt(T / V) with T from getReverbTime and V the room volume,
		// the Schroeder frequency formula; for example T = 0.5 and V = 100 give 2000 * sqrt(0.005)
		// = 141.4.
		return smoothFractionalOctave(dspl,
				bandsPerOctave, samplingRate, samplesInBuffer, 2000.0 * Math
						.sqrt(getReverbTime() / roomDimensions.getVolume()));
	}

	public final double[] smoothWithCorrection(
			final double[] fft,
			final CalibrationCompensator comp,
			final int samplingRate) {

		double[] dspl;
		// Smoothing is skipped when applyCorrection returns null, so a null FFT gives null.
		if ((dspl = applyCorrection(fft, comp, samplingRate)) != null)
			dspl = smoothByRange(dspl, smoothing, samplingRate);

		return dspl;
	}

	public final double[] smoothSpectrum(
			final double[] dspl, final int samplingRate) {

		return smoothByRange(dspl, smoothing, samplingRate);
	}

	public final double[] smoothWithCorrectionFft(final double[] fft,
			final CalibrationCompensator comp,
			final int samplingRate) {
		// Same flow as smoothWithCorrection but converts with toDecibels instead of magnitudeDb
		// and has no null check.
		double[] dspl = toDecibels(fft);
		if (comp != null) {
			dspl = comp.correctMagnitude(dspl,
					fftSize, samplingRate);
		}
		return smoothByRange(dspl, smoothing, samplingRate);
	}

	public final double[] computeEqResponse(List bands, int samplingRate) {
		// Uses 0 dB overall gain, i.e. a starting factor of 1.
		return computeEqResponse(bands, samplingRate, 0.0);
	}

	/**
	 * Computes the complex frequency response of all EQ bands with a set gain
	 * 
	 * @param bands
	 *            the EQ bands
	 * @param samplingRate
	 *            sampling frequency
	 * @param gainDb
	 *            overall gain in db
	 * @return the complex response
	 */
	public final double[] computeEqResponse(List bands, int samplingRate, double gainDb) {
		// The response is interleaved complex data: fftSize doubles hold fftSize / 2 bins, real
		// part at even and imaginary part at odd indices.
		double[] response = new double[fftSize];
		// Converts dB to a linear factor; 6 dB gives about 1.995 and 0 dB gives 1.
		double gain = Math.pow(10.0, gainDb / 20.0);
		for (int i = 0; i < response.length / 2; i++) {
			// Only the real parts get the gain; the imaginary parts stay 0, so the starting
			// response is a pure real gain.
			response[i << 1] = gain;
		}
		// The fftSize / 2 bins span angular frequencies from 0 up to just below pi radians per
		// sample.
		double omegaStep = 2.0 * Math.PI / fftSize;
		// Each entry must be a CarmaEqBand; bands whose gain is not set leave the response
		// unchanged.
		for (int b = 0; b < bands.size(); b++) {
			CarmaEqBand band = (CarmaEqBand) bands.get(b);
			if (band.isGainSet()) {
				double[][] coefficients = band.getEqCoefficients(samplingRate);
				double[] numerator = new double[fftSize];
				double[] denominator = new double[fftSize];
				for (int bin = 0; bin < fftSize / 2; bin++) {
					double omega = bin * omegaStep;
					// avoid evaluating at exactly 0 Hz
					if (bin == 0) {
						// Replaces 0 at bin 0 with a tiny angle so the evaluation does not happen
						// exactly at 0 rad per sample.
						omega = 3.141592653589793e-08;
					}
					// Row 0 of the coefficients feeds the numerator and row 1 the denominator;
					// each sum adds coefficient[k] times cos(k * omega) to the real part and sin(k
					// * omega) to the imaginary part.
					for (int k = 0; k < coefficients[0].length; k++) {
						double cos = Math.cos(k * omega);
						double sin = Math.sin(k * omega);
						numerator[bin << 1] += cos * coefficients[0][k];
						numerator[(bin << 1) + 1] += sin * coefficients[0][k];
						denominator[bin << 1] += cos * coefficients[1][k];
						denominator[(bin << 1) + 1] += sin * coefficients[1][k];
					}
				}
				// The quotient is taken from the numerator array afterwards, so this band's
				// complex response ends up in numerator.
				divideComplex(numerator, denominator);
				// Multiplying bin by bin cascades the bands: each band's response is multiplied
				// into the running product.
				response = multiplyComplex(response, numerator);
			}
		}
		return response;
	}

	public final double[] computePhaseResponse(final double[] fft,
			final PhaseType phaseType, final CalibrationCompensator comp,
			final int samplingRate, final boolean unwrapped) {
		// Shifts the phase by the negative of rangeStart and always smooths the result.
		return computePhaseResponseWithShift(fft, phaseType, comp, samplingRate, unwrapped, -rangeStart, true);
	}

	private double[] computePhaseResponseWithShift(final double[] fft,
			final PhaseType phaseType, final CalibrationCompensator comp,
			final int samplingRate, final boolean unwrapped, final int shift,
			final boolean smooth) {
		double[] phase = null;
		if (fft != null) {
			// A phase type not handled here leaves phase null before smoothing and wrapping.
			switch (phaseType) {
			case MEASURED_PHASE:
				phase = computeMeasuredPhase(fft, comp, samplingRate, shift);
				break;
			case MINIMUM_PHASE:
				phase = computeMinimumPhase(fft, comp, samplingRate);
				break;
			case EXCESS_PHASE: {
				phase = computeMeasuredPhase(fft, comp, samplingRate, shift);
				double[] minPhase = computeMinimumPhase(fft, comp, samplingRate);
				for (int i = 0; i < phase.length; i++) {
					// Excess phase is the measured phase minus the minimum phase derived from the
					// same corrected magnitudes.
					phase[i] -= minPhase[i];
				}
				break;
			}
			default:
				break;
			}
			if (smooth) {
				phase = smoothByRange(phase, smoothing, samplingRate);
			}
			if (!unwrapped) {
				// Unwrapped output is left continuous; otherwise each value is wrapped by
				// wrapAllDegrees.
				phase = AnalyserMath.wrapAllDegrees(phase);
			}
		}
		return phase;
	}

	private double[] computeMeasuredPhase(final double[] fft,
			final CalibrationCompensator comp, final int samplingRate,
			final int shift) {
		// Calibration phase correction is applied after the shifted phase is computed.
		double[] phase = AnalyserMath.phaseDegrees(fft, shift, true);
		if (comp != null) {
			phase = comp.correctPhase(phase, fftSize, samplingRate);
		}
		return phase;
	}

	private double[] computeMinimumPhase(final double[] fft,
			final CalibrationCompensator comp, final int samplingRate) {
		// One magnitude per complex bin, so half the interleaved FFT length.
		double[] magnitudes = new double[fft.length / 2];
		double[] dspl = magnitudeDb(fft);
		if (comp != null) {
			dspl = comp.correctMagnitude(dspl, fftSize, samplingRate);
		}
		for (int i = 0; i < magnitudes.length; i++) {
			// Turns the corrected dB values back into linear magnitudes; 6 dB gives about 1.995
			// and -20 dB gives 0.1.
			magnitudes[i] = Math.pow(10.0, dspl[i] / 20.0);
		}
		return minimumPhaseDegrees(magnitudes, fft, true);
	}

	/**
	 * Compute the group delay trace based on complex phase response analysis
	 * 
	 * @param fft the FFT
	 * @param compType the phase type
	 * @param comp calibration compensator
	 * @param samplingRate sampling frequency
	 * @return the group delay values
	 */
	public final double[] computeGroupDelay(
			final double[] fft,
			final PhaseType compType, final CalibrationCompensator comp, final int samplingRate) {
		double [] groupDelay = null;

		if (fft != null)
		{
			final int FFT_SIZE = fftSize / 2;
			groupDelay = new double [FFT_SIZE];
			
			// Uses unwrapped and unsmoothed phase so the differences between neighbouring bins
			// have no 360-degree jumps or smoothing bias; smoothing is applied once at the end
			// instead.
			double [] phase = computePhaseResponseWithShift(fft, compType, comp, samplingRate, true, -rangeStart, false);
			// Scale for the per-bin phase difference; for 48000 Hz and fftSize 65536 it is 48000 /
			// pi / 65536, about 0.2331.
			final double omegaSample = samplingRate / Math.PI / fftSize;
			
			for (int i = 1; i < FFT_SIZE; i++) {
				// Entry i-1 holds the negated difference between bins i and i-1, so the last entry
				// of the array stays 0.
				groupDelay[i - 1] = -(phase[i] - phase[i - 1]) / omegaSample;
			}		
		}
	
		return smoothByRange(groupDelay, smoothing, samplingRate);
	}


	public final void calibratePhase(CarmaCalData calData) {
		int savedFFTSize = fftSize;
		int savedSmoothing = smoothing;
		int savedRangeEnd = rangeEnd;

		// Works at 2^20 = 1048576 bins without smoothing; each of these setters notifies
		// listeners, and the saved values are restored at the end.
		int FFTSize = (int) Math.pow(2.0, 20.0);
		setFftSize(FFTSize);
		setSmoothing(0);
		int samplingRate;

		List<CarmaCalPoint> pointsCp = calData.getCalPoints();
		// Takes the last calibration point as the highest frequency, so the points are expected in
		// ascending order.
		float highestFreq = pointsCp.get(pointsCp.size() - 1)
				.getFreq();

		// A top point at or above 24000 Hz needs the 96000 Hz rate so that it stays below the
		// Nyquist frequency.
		if (highestFreq >= 24000.0F)
			samplingRate = 96000;
		else
			samplingRate = 48000;

		double[] transferFunction = CalibrationCompensator
				.interpolateMagnitude(calData, false,
						FFTSize, samplingRate);
		double[] transferCopy = new double[transferFunction.length];

		for (int i = 0; i < transferFunction.length; i++) {
			transferCopy[i] = transferFunction[i];
			// Turns the interpolated dB values into linear magnitudes for minimumPhaseDegrees.
			transferFunction[i] = transferFunction[i] == 0 ? 1 : Math.pow(
					10, transferFunction[i] / 20);
		}

		double[] phaseCompensations = minimumPhaseDegrees(transferFunction, null, true);

		CarmaCalPoint p;
		int binNr;

		final int last = pointsCp.size() - 1;
		for (int i = 0; i <= last; i++) {
			p = pointsCp.get(i);
			float freq = p.getFreq();
			// Nearest bin for each point: 1000 Hz at 48000 Hz with 1048576 bins gives 21845.33,
			// rounded to 21845.
			binNr = Math.round(freq / samplingRate * FFTSize);
			try {
				// Phase is stored rounded to two decimals, e.g. 12.3456 becomes 12.35; a failing
				// point prints its bin number and the loop continues with the next point.
				p.setPhase((float) Math.round(phaseCompensations[binNr] * 100) / 100);
			} catch (Exception e) {
				System.out.println(binNr);
			}
		}

		if (pointsCp.size() > 0)
			calData.setCalPoints(pointsCp);

		setSmoothing(savedSmoothing);
		// setFftSize sets rangeEnd to the restored size, so the saved end is applied afterwards;
		// rangeStart is not saved or restored.
		setFftSize(savedFFTSize);
		setRangeEnd(savedRangeEnd);

	}

	
	
	//
	// Acoustical Parameters
	/////////////////////////
	
	
	/**
	 * Get the octave band range
	 * 
	 * @return range
	 */
	public final int getOctaveBandRange() {
		return octaveBandRange;
	}

	/**
	 * Set the octave band range
	 * 
	 * @param range
	 */
	public final void setOctaveBandRange(final int range) {
		octaveBandRange = range;
	}

	public final int[] getOctaveBandFrequencies() {
		// Returns the shared arrays from AnalyserMath, not copies.
		if (octaveBandRange == 0) // 0-FullOctave 1-ThirdOctave
			return AnalyserMath.octaveCenterFrequencies;
		else
			return AnalyserMath.thirdOctaveFrequencies;
	}

	/**
	 * Smoothes an FFT to the octave bands previously set in the Analyser.
	 * 
	 * @param dspl
	 *            FFT
	 * @param samplingRate
	 *            sampling frequency
	 * @return smoothed result array of octave bands
	 */
	public final double[][] smoothOctaveBands(
			final double[] dspl, final int samplingRate) {

		return computeAcousticalParameters(dspl, samplingRate,
				octaveBandRange);
	}

	public final double[] computeAcousticalParameter(
			AcousticalParameter parameterSelection,
			double[] fft, int fs) {

		// Every parameter is computed for the current octave band mode.
		int range = octaveBandRange;
		double result[] = null;

		switch (parameterSelection) {
		case REV_TIME_T30:
			// The reverb times pass -5 with a span of 30, 20 or 10; early decay passes -0.5 with
			// 10.
			result = computeBandParameters(fft, fs, -5,
					30, range);
			break;
		case REV_TIME_T20:
			result = computeBandParameters(fft, fs, -5,
					20, range);
			break;
		case REV_TIME_T10:
			result = computeBandParameters(fft, fs, -5,
					10, range);
			break;
		case EARLY_DECAY_TIME:
			result = computeBandParameters(fft, fs, -0.5,
					10, range);
			break;
		case CLARITY_80:
			// Clarity and definition get their time limit in seconds: 0.08 is 80 ms and 0.05 is 50
			// ms.
			result = computeClarityBands(fft, fs, 0.08,
					range);
			break;
		case CLARITY_50:
			result = computeClarityBands(fft, fs, 0.05,
					range);
			break;
		case DEFINITION_50:
			result = computeDefinitionBands(fft, fs, 0.05,
					range);
			break;
		case CENTER_TIME:
			result = computeCentreTimeBands(fft, fs, range);
			break;
			
		}

		// A parameter with no case leaves the result null.
		return result;
	}

	public final RoomDimensions getRoomDimensions() {
		return roomDimensions;
	}

	public final RevTimeToleraceRange getRevTimeToleranceRange() {
		return revTimeTolerance;
	}

	public final double getReverbTime() {
		// Stays -1 when the tolerance index is not 1, 2 or 3.
		double tau = -1;
		double volume = roomDimensions.getVolume();

		if (revTimeTolerance.ordinal() == 1) {
			// Log base 10 of the volume, floored at 7.2; volume 100 gives 0.208 * 2 + 0.001 =
			// 0.417.
			tau = (0.208 * (Math.log(Math.max(7.2, volume))) / Math.log(10)) + 0.001;
		} else if (revTimeTolerance.ordinal() == 2) {
			// Volume 100 gives 0.32 * 2 - 0.17 = 0.47.
			tau = (0.32 * Math.log10(volume)) - 0.17;
		} else if (revTimeTolerance.ordinal() == 3) {
			// Volume 100 gives 0.25; volume 10 gives 0.25 * 0.464 = 0.116, raised to the floor of
			// 0.2.
			tau = Math.max(0.2, 0.25 * Math.pow(volume / 100.0 , 1.0 / 3.0));
		}

		return tau;

	}

	/**
	 * Computes the reverb time tolerance limits for the selected tolerance
	 * range and the room volume
	 * 
	 * @return the limit values, or null if no tolerance range is selected
	 */
	public final double[] getRevTimeFilter() {
		double tau = getReverbTime();

		double[] result = null;

		if (revTimeTolerance.ordinal() == 1) {
			// Each index uses its own limit table with the reference value from getReverbTime;
			// only index 3 passes true to addOrScale.
			result = addOrScale(tau, filterSlopeLimits, false);
		} else if (revTimeTolerance.ordinal() == 2) {
			result = addOrScale(tau, filterSlopeRatios, false);
		} else if (revTimeTolerance.ordinal() == 3) {
			result = addOrScale(tau, filterSlopeOffsets, true);
		}

		return result;
	}

	public final int getRevTimeToleranceIndex() {

		return revTimeTolerance.ordinal();
	}

	public final void setRevTimeToleranceIndex(
			int revTimeTolerance) {
		// An index outside the enum throws ArrayIndexOutOfBoundsException and leaves the old value
		// unchanged.
		this.revTimeTolerance = RevTimeToleraceRange.values()[revTimeTolerance];
	}

	//
	// SFFT
	////////

	public final double sampleToFreqBin(final double sample,
			final int samplingRate) {
		// Like freqToBin but uses the spectrogram FFT size.
		return sample * sfftSize / samplingRate;
	}

	/**
	 * Get start and end of the Sfft span as [start, end]
	 * 
	 * @return [start, end]
	 */
	public final float[] getSfftRange(final int samplingRate) {
		final float[] range = new float[2];
		range[0] = toMilliseconds(sfftStart,
				samplingRate);
		// The span ends after all slices' offsets: with start 0, overlap 480 and 50 slices the end
		// is 24000 samples before conversion.
		range[1] = toMilliseconds(sfftStart + sfftOverlap * sfftSlices,
				samplingRate);
		return range;
	}

	public final int getSfftSize() {
		return sfftSize;
	}

	public final void setSfftSize(final int size) {
		if (sfftSize == size)
			return;
		sfftSize = size;

		// Notifies through fftSettingsChanged, unlike setSfftSmoothing, which uses
		// sfftSettingsChanged.
		notifyFftSettingsChanged();
	}

	public final int getSfftSmoothing() {
		return sfftSmoothing;
	}

	public final void setSfftSmoothing(final int sfftSmoothing) {
		this.sfftSmoothing = sfftSmoothing;

		// Only the spectrogram callback fires here.
		for (final Object listener : listeners) {
			final SettingsListener esl = (SettingsListener) listener;
			esl.sfftSettingsChanged();

		}
	}

	public final int getSfftOverlap() {
		return sfftOverlap;
	}

	public final void setSfftOverlapFromTime(
			final int samplingRate, final float timeMs) {
		// Scales the time by samplingRate / 48000; 10 at 96000 Hz gives 20 and 10 at 48000 Hz
		// gives 10.
		sfftOverlap = Math.round(samplingRate * timeMs / 48000);
		notifyFftSettingsChanged();
	}

	public final void setSfftOverlap(final int sfftOverlap) {
		this.sfftOverlap = sfftOverlap;
		notifyFftSettingsChanged();
	}

	public final int getSfftRiseTime() {
		return sfftRiseTime;
	}

	public final void setSfftRiseTime(final int sfftRiseTime) {
		// Changes neither the window nor anything else, and notifies no one.
		this.sfftRiseTime = sfftRiseTime;
	}

	public final int getSfftSlices() {
		return sfftSlices;
	}

	public final void setSfftSlices(final int sfftSlices) {
		this.sfftSlices = sfftSlices;
		notifyFftSettingsChanged();
	}

	public final double[][] computeSpectrogram(
			final double[] fft, final RangeMaxFinder maxfinder, final CalibrationCompensator correction, final int samplingRate) {
		// The input is taken as time samples: each slice is copied, tapered and transformed by
		// multiplyThenFft.
		if (fft == null)
			return null;
		// Snap mode reuses the main working range (capped at the data length); otherwise the whole
		// input is used. Either way the stored span fields are overwritten.
		if (sfftSnapTime) {
			sfftEnd = Math.min(fft.length, rangeEnd);
			sfftStart = rangeStart;
		} else {
			sfftEnd = fft.length;
			sfftStart = 0;
		}

		double[][] res = new double[sfftSlices][sfftSize];
		final int FFT_SIZE = sfftSize;

		for (int j = 0; j < sfftSlices; j++) { // calc all windows
			double[] smfft = new double[FFT_SIZE];
			int pos = sfftStart + j * sfftOverlap;
			// The last slices can be shorter than sfftSize when the span ends early.
			int length = Math.min(FFT_SIZE, sfftEnd - pos);
			// A slice must be longer than twice the rise time so the leading and trailing tapers
			// do not overlap.
			if (length > 2 * sfftRiseTime) {
				System.arraycopy(fft, pos, smfft, 0, length);
				// The leading taper cannot reach before the data start, so the slice at position 0
				// gets no leading taper.
				final int riseTimeBackwards = Math.min(pos,
						sfftRiseTime);
				WindowFunction.applyLeadingWindow(smfft, 0,
						riseTimeBackwards, windowType);
				WindowFunction.applyTrailingWindow(smfft,
						length, sfftRiseTime, windowType);
				// Passing null as the window transforms the tapered slice without a further
				// multiplication.
				final double[] fftr = multiplyThenFft(smfft,null);

				// magnitude in db
				double[] dspl = magnitudeDb(fftr);

				if (correction != null)
					dspl = correction.correctMagnitude(dspl,
							FFT_SIZE, samplingRate);

				// do the smoothing

				res[j] = smoothWithBandwidth(dspl, sfftSmoothing,
						samplingRate, FFT_SIZE);
			} else { // if the window is not longer than twice the rise time
				// Too-short slices get -160 in their first half as a floor, and they still have
				// maxPeak subtracted in the scaling pass.
				for (int i = 0; i < FFT_SIZE / 2; i++) {
					smfft[i] = -160;
				}
				res[j] = smfft;
			}
		}

		double[][] matrix = res;
		// The peak over all slices becomes the 0 dB reference for the whole spectrogram.
		double maxPeak = maxfinder.maxInRange(matrix);

		double refLevel = maxfinder.getReferenceLevel();

		for (int j = 0; j < sfftSlices; j++) { // scale all windows
			int diff;
			int pos = sfftStart + j * sfftOverlap;
			int length = Math.min(FFT_SIZE, sfftEnd - pos);

			if (length - 2 * sfftRiseTime != 0) {
				// Integer division gives the number of low bins to overwrite, clamped to
				// 0..FFT_SIZE/2: size 32768, length 32768 and rise 2500 give 32768 / 27768 = 1,
				// and a negative divisor gives 0.
				diff = Math.max(0, Math.min(Math.round(FFT_SIZE
						/ (length - 2 * sfftRiseTime)),
						FFT_SIZE / 2));
				// Those low bins are set to the finder's reference level and are not shifted by
				// maxPeak.
				for (int i = 0; i < diff; i++)
					matrix[j][i] = refLevel;
			} else
				diff = 0;

			// Only the first half is shifted, matching the half that smoothing and the -160 floor
			// fill.
			for (int i = diff; i < FFT_SIZE / 2; i++) {
				matrix[j][i] -= maxPeak;
			}

		}

		return matrix;
	}

	public final boolean isSfftSnapTime() {
		return sfftSnapTime;
	}

	public final void setSfftSnapTime(boolean sfftSnapTime) {
		// Changes no stored span until the next computeSpectrogram call and notifies no one.
		this.sfftSnapTime = sfftSnapTime;
	}

	public static double[] applyComplexGain(double[] fft, double gain, double phase) {
		// Expects interleaved real and imaginary values; an odd length makes the last pair read
		// past the end.
		double[] result = new double[fft.length];

		for (int sample = 0; sample < fft.length; sample += 2) {
			Complex c = new Complex(fft[sample], fft[sample + 1]);
			// Each bin is multiplied by one Complex built from gain, phase and the byte flag 0,
			// and the input array is left unchanged.
			c.multiply(new Complex(gain, phase, (byte) 0));
			result[sample] = c.r;
			result[sample + 1] = c.i;
		}
		return result;
	}
}
