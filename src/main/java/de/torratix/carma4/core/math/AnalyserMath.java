package de.torratix.carma4.core.math;

import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.util.localization.Localizer;

import edu.emory.mathcs.jtransforms.dht.DoubleDHT_1D;
import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.util.Hashtable;
import java.util.List;

public class AnalyserMath {

	public static final int[] octaveFrequencies = { 63, 125, 250, 500, 1000, 2000, 4000, 4000, 8000 };

	public static final double[] filterSlopeRatios       = { 1.2, 1.75, 1.0, 1.475, 0.8, 1.2, 0.8, 1.2,
	    0.8,   1.2, 0.8,   1.2, 0.65,   1.2, 0.65, 1.2, 0.5,    1.2 };
	public static final double[] filterSlopeOffsets      = { -0.05, 0.3, -0.05, 0.175, -0.05, 0.05, -0.05,
	    0.05, -0.05,   0.05,  -0.05,   0.05, -0.05,   0.05,  -0.1,  0.05, -0.1, 0.05 };

	public static final double[] filterSlopeLimits       = { .7,  2.0, .7,  1.65, .7,  1.3, .7, 1.3, .7,  1.3, .7,   1.3,  .55, 1.3, .55, 1.3,
	    .4,  1.3 };

	// frequency parameters defining bands where results are collected
	public static final int[]    octaveCenterFrequencies             = { 63, 125, 250, 500, 1000, 2000, 4000, 8000  };

	public static final int[]    thirdOctaveFrequencies = { 63,  80, 100, 125,  160,  200, 250,  315, 400, 500,  630,
	    800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000 };

	private static Hashtable     fftCache;

	// reverb time tolerance
	protected RevTimeToleraceRange revTimeTolerance = RevTimeToleraceRange.HUNECKE;

	public enum RevTimeToleraceRange {

		NONE ("HIDE"), HUNECKE ("REV_TIME_TOLERANCE_HUNECKE"), DIN ("REV_TIME_TOLERANCE_DIN"), EBU (
		    "REV_TIME_TOLERANCE_EBU");

		private String sign = null;

		private RevTimeToleraceRange (String in) {
			this.sign = in;
		}

		/**
		 * Returns unique translation key word like "LANGUAGE".
		 */
		@Override public final String toString () {
			// Returns the translation key itself, not a translated text.
			return this.sign;
		}
	}

	public enum PhaseType {

		MEASURED_PHASE, MINIMUM_PHASE, EXCESS_PHASE;

		/**
		 * Returns the translation of the constant's name.
		 */
		@Override public final String toString () {
			// Unlike RevTimeToleraceRange, this returns the translated constant name.
			return Localizer.translate(this.name().toString());
		}

	}

	public AnalyserMath () {
		fftCache = new Hashtable<>();
	}

	/**
	 * Transforms are cached per length in a static table that only the constructor creates. Each
	 * new instance empties the cache.
	 */
	public static DoubleFFT_1D getFft (int length) {

		if (fftCache.containsKey(length))
			return (DoubleFFT_1D) fftCache.get(length);

		DoubleFFT_1D fft = new DoubleFFT_1D(length);

		fftCache.put(length, fft);

		return new DoubleFFT_1D(length);

	}

	/**
	 * The result has impulseResponse's length. Positions beyond taps.length stay zero.
	 */
	public static double[] multiply (double[] taps, double[] impulseResponse) {

		double[] data = new double[impulseResponse.length];

		int length = Math.min(taps.length, impulseResponse.length);

		for (int i = 0; i < length; i++)
			data[i] = impulseResponse[i] * taps[i];

		return data;
	}

	/**
	 * With a null impulseResponse, taps itself is transformed in place and returned. Otherwise a
	 * product array of impulseResponse's length is transformed.
	 */
	public static double[] multiplyThenFft (double[] taps, double[] impulseResponse) {

		double[] data = taps;

		if (impulseResponse != null)
			data = multiply(data, impulseResponse);

		DoubleFFT_1D fft = getFft(data.length);
		fft.realForward(data);

		return data;
	}

	public static double[] magnitudeSpectrum (double[] impulseResponse) {
		return interleavedMagnitude(impulseResponse, 1);
	}

	// magnitudes of the interleaved (real, imaginary) pairs
	private static double[] interleavedMagnitude (double[] fftData, double scale) {
		double data[] = new double[fftData.length / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = scale * Math.sqrt(fftData[2 * i] * fftData[2 * i] + fftData[2 * i + 1] * fftData[2 * i + 1]);

		return data;
	}

	public static double[] convolvedMagnitude (double[] taps, double[] impulseResponse) {
		double[] data = multiplyThenFft(taps, impulseResponse);
		return interleavedMagnitude(data, 1);
	}

	public static double[] magnitudeDb (double[] impulseResponse) {
		double[] data = interleavedMagnitude(impulseResponse, 1);
		for (int i = 0; i < data.length; i++)
			data[i] = 20 * Math.log10(data[i]);

		return data;
	}

	public static double[] scaledConvolutionMagnitude (double[] taps, double[] impulseResponse,
	    double scale) {
		double[] data = multiplyThenFft(taps, impulseResponse);
		return interleavedMagnitude(data, scale);
	}

	public static double[] toDecibels (double[] data) {
		double[] decibels = new double[data.length];
		for (int i = 0; i < data.length; i++)
			decibels[i] = 20 * Math.log10(data[i]);

		return decibels;
	}

	public static double[] normalizedPowerDb (double[] energy) {
		return normalizedLogSpectrum(energy, 10, -100 - 61);
	}

	public static double[] normalizedAmplitudeDb (double[] amplitude) {
		return normalizedLogSpectrum(amplitude, 20, -100 - 61);
	}

	/**
	 * Zero entries get the floor, -100 - 61 = -161 dB, because log10(0) is minus infinity. The
	 * maximum is taken over the non-zero entries only.
	 */
	public static double[] normalizedLogSpectrum (double[] data, double scale, double floor) {
		double maxPower = Integer.MIN_VALUE;
		double[] energyDecibels = new double[data.length];
		for (int i = 0; i < data.length; i++)
			if (data[i] == 0)
				energyDecibels[i] = floor;
			else {
				energyDecibels[i] = scale * Math.log10(Math.abs(data[i]));
				maxPower = Math.max(maxPower, energyDecibels[i]);
			}

		for (int i = 0; i < data.length; i++)
			if (data[i] != 0)
				energyDecibels[i] -= maxPower;

		return energyDecibels;
	}

	public static double[] normalize (double[] data) {
		return scaleToPeak(data, 1);
	}

	/**
	 * An all-zero input divides 0 by 0 and gives NaN.
	 */
	public static double[] scaleToPeak (double[] data, int level) {
		double[] scaled = new double[data.length];
		double max = AnalyserMath.maxAbs(data, data.length);
		for (int i = 0; i < data.length; i++)
			scaled[i] = level * data[i] / max;

		return scaled;
	}

	public static double[] negate (double[] data) {
		double[] negated = new double[data.length];
		for (int i = 0; i < data.length; i++)
			negated[i] = -1 * data[i];

		return negated;
	}

	/**
	 * Throws on an empty array, because sum[0] is set unconditionally.
	 */
	public static double[] cumulativeSum (double[] data) {
		double[] sum = new double[data.length];
		sum[0] = data[0];

		for (int i = 1; i < data.length; i++)
			sum[i] = sum[i - 1] + data[i];

		return sum;
	}

	/**
	 * Returns the amplitude envelope as the magnitude of the analytic signal. Null data gives
	 * null. If taps is given, it must be at least as long as data, because the windowed result
	 * takes the length of taps.
	 */
	public static double[] envelope (double[] data, double[] taps) {
		if (data == null)
			return null;

		int length = data.length;
		double[] env = new double[data.length];
		double[] data2 = new double[2 * length];

		if (taps != null)
			data = AnalyserMath.multiply(data, taps);

		// zero padded discrete Hartley transform
		System.arraycopy(data, 0, data2, 0, length);
		DoubleDHT_1D dht = new DoubleDHT_1D(data2.length);
		dht.forward(data2);

		// Create analytic signal,
		double[] data3 = new double[data2.length];
		// Mirrored Hartley coefficients, with opposite signs on each side of data2.length/2, give
		// the Hilbert transform after the inverse.
		for (int i = 1; i < data2.length / 2; i++)
			data3[i] = data2[data2.length - i];
		for (int i = data2.length / 2 + 1; i < data2.length; i++)
			data3[i] = -data2[data2.length - i];

		// compute inverse transform
		dht.inverse(data3, true);

		// computed amplitude envelope of analytic signal (signal + hilbert transform of signal)
		for (int i = 0; i < length; i++)
			env[i] = Math.sqrt(data[i] * data[i] + data3[i] * data3[i]);

		return env;
	}

	public static double[] decayCurve (double[] data, int sampleRate) {
		data = AnalyserMath.scaleToPeak(data, 1);
		int truncationIndex = estimateTruncationIndex(data, 50, sampleRate);
		return backwardIntegrate(data, truncationIndex);
	}

	/**
	 * Schroeder backward integration up to upperBound. totalEnergy equals curve[0], so the curve
	 * always starts at 1. For example, data [1, 0.5] with bound 1 gives [1, 0.2]. upperBound must
	 * be a valid index of data.
	 */
	private static double[] backwardIntegrate (double[] data, int upperBound) {
		double[] curve = new double[upperBound + 1];
		curve[upperBound] = data[upperBound] * data[upperBound];
		double totalEnergy = curve[upperBound];
		for (int i = upperBound - 1; i >= 0; i--) {
			totalEnergy += data[i] * data[i];
			curve[i] = curve[i + 1] + data[i] * data[i];
		}

		for (int i = 0; i < curve.length; i++)
			curve[i] /= totalEnergy;

		return curve;
	}

	public static double[] downsample (double[] data, int targetSampleRate) {

		// keeps every fourth sample; the target rate is not used
		double[] downsampledIr = new double[data.length / 4];
		for (int i = 0; i < downsampledIr.length; i++)
			downsampledIr[i] = data[4 * i];

		return downsampledIr;
	}

	public static double maxInRange (double[] h, int start, int end) {
		// Values at or below -1022 are never returned. An empty range returns -1022.
		double max = -1022;
		for (int i = start; i < end; i++) {
			double hmax = h[i];
			if (hmax > max)
				max = hmax;
		}
		return (max);
	}

	public static int indexOfMax (double[] data) {
		int i = 0, index = 0;
		double max = Integer.MIN_VALUE;
		for (double value : data)
			if (value > max) {
				max = value;
				index = i;
				i++;
			} else {
				i++;
			}

		return index;
	}

	private static double maxAbs (double[] data, int length) {
		double max = Integer.MIN_VALUE;

		for (int i = 0; i < length; i++) {
			double value = Math.abs(data[i]);
			if (value > max)
				max = value;
		}

		return max;
	}

	public static int indexOfMaxAbs (double[] data) {
		return indexOfMaxAbsUpTo(data, data.length);
	}

	public static int indexOfMaxAbsUpTo (double[] data, int length) {
		double max = Integer.MIN_VALUE;
		int index = 0;

		for (int i = 0; i < length; i++) {
			double value = Math.abs(data[i]);
			if (value > max) {
				max = value;
				index = i;
			}
		}

		return index;
	}

	public static int detectOnsetSimple (double[] data) {
		return detectOnset(data, null);
	}

	/**
	 * The peak is searched only in the first half of the response. The result is the first earlier
	 * sample above the threshold, or 0 if none is. The envelope needs at least 100 samples for the
	 * context window.
	 */
	public static int detectOnset (double[] data, List debugTrace) {
		double[] preliminaryEnvelope = movingAverage(envelope(data, null), 15);
		preliminaryEnvelope = scaleToPeak(preliminaryEnvelope, 1);

		if (debugTrace != null)
			debugTrace.add(new LabeledData("normalizeETC", preliminaryEnvelope));

		int peakIndex = indexOfMaxAbsUpTo(preliminaryEnvelope, data.length / 2);

		// threshold: the larger of a tenth of the peak and twice the maximum of the first 100 samples
		double scale;
		double powerContext = maxAbs(preliminaryEnvelope, 20 * 5);
		scale = Math.abs(preliminaryEnvelope[peakIndex] / 10.0);
		double threshold = Math.max(scale, powerContext * 2);

		for (int i = 0; i < peakIndex; i++) {
			double envelopeValue = Math.abs(preliminaryEnvelope[i]);
			if (envelopeValue > threshold) {
				return i;
			}

		}

		return 0;
	}

	private static double rms (double[] taps) {
		int offset = 0, length = taps.length;
		double rms = 0;

		int end = Math.min(length, taps.length);
		for (int i = offset; i < end + offset; i++)
			rms += taps[i] * taps[i];

		rms = rms / (end + offset);
		rms = Math.sqrt(rms);

		return rms;
	}

	public static double[] add (double[] data1, double[] data2) {

		double[] res = new double[data1.length];

		for (int i = 0; i < data1.length; i++) {
			res[i] = data1[i] + data2[i];
		}

		return res;
	}

	/**
	 * The input phases are discarded. The result takes the minimum phase of the summed magnitudes.
	 */
	public static double[] addComplex (double[] data1, double[] data2) {

		double[] mag1 = interleavedMagnitude(data1, 1.0);
		double[] mag2 = interleavedMagnitude(data2, 1.0);

		double[] magSum = new double[mag1.length / 2];

		for (int i = 0; i < mag1.length / 2; i++) {
			magSum[i] = mag1[i] + mag2[i];
		}

		double[] phases1 = minimumPhaseDegrees(magSum, null, false);

		Complex[] result = new Complex[magSum.length];

		for (int i = 0; i < magSum.length; i++) {
			// real , imag
			result[i] = new Complex(magSum[i], phases1[i], (byte) 0);
		}

		double[] res = new double[result.length * 2];

		for (int i = 0; i < result.length; i++) {
			res[2 * i] = result[i].r;
			res[2 * i + 1] = result[i].i;
		}

		return res;
	}

	public static double[] subtractComplex (double[] data1, double[] data2) {

		double[] mag1 = interleavedMagnitude(data1, 1.0);
		double[] mag2 = interleavedMagnitude(data2, 1.0);

		double[] magDiff = new double[mag1.length / 2];

		for (int i = 0; i < mag1.length / 2; i++) {
			magDiff[i] = mag1[i] - mag2[i];
		}

		double[] phases1 = minimumPhaseDegrees(magDiff, null, false);

		Complex[] result = new Complex[magDiff.length];

		for (int i = 0; i < magDiff.length; i++) {
			// real , imag
			result[i] = new Complex(magDiff[i], phases1[i], (byte) 0);
		}

		double[] res = new double[result.length * 2];

		for (int i = 0; i < result.length; i++) {
			res[2 * i] = result[i].r;
			res[2 * i + 1] = result[i].i;
		}

		return res;
	}

	public static double[] subtract (double[] data1, double[] data2) {

		double[] res = new double[data1.length];

		for (int i = 0; i < data1.length; i++) {
			res[i] = data1[i] - data2[i];
		}

		return res;
	}

	/**
	 * A zero divisor bin yields NaN or infinity. A trailing odd element is copied unchanged.
	 */
	public static double[] divideComplex (double[] data1, double[] data2) {

		double[] res = new double[data1.length];

		for (int i = 0; i < data1.length - 1; i = i + 2) {
			// (a + bi) / (c + di) = ((ac + bd) + (bc - ad)i) / (c^2 + d^2)
			// the quotient is also written back into data1

			double divisor = ((data2[i] * data2[i] + data2[i + 1] * data2[i + 1]));
			double numerator = (data1[i] * data2[i] + data1[i + 1] * data2[i + 1]);
			double numerator1 = (data1[i + 1] * data2[i] - data1[i] * data2[i + 1]);

			data1[i] = numerator / divisor;
			data1[i + 1] = numerator1 / divisor;

		}
		System.arraycopy(data1, 0, res, 0, data1.length);

		return res;
	}

	public static double[] multiplyComplex (double[] data1, double[] data2) {

		double[] res = new double[data1.length];

		for (int i = 0; i < data1.length - 1; i = i + 2) {

			// (a + bi) * (c + di) = (ac - bd) + (ad + bc)i

			res[i] = data1[i] * data2[i] - data1[i + 1] * data2[i + 1];
			res[i + 1] = data1[i] * data2[i + 1] + data1[i + 1] * data2[i];
		}

		return res;
	}

	/**
	 * Divides out a linear phase of truncation samples before taking the angle. For example,
	 * length 1024, truncation 10 and bin 3 (i = 6) give a delay angle of -π·10·6/1024, about
	 * -0.184 rad.
	 */
	public static double[] phaseDegrees (double[] H, int truncation, boolean unwrap) {

		double k = -Math.PI * truncation / H.length;

		double[] data = new double[H.length];
		double[] delay = new double[H.length];

		for (int i = 0; i < H.length - 1; i = i + 2) {
			delay[i] = Math.cos(k * i);
			delay[i + 1] = -Math.sin(k * i);

			data[i] = H[i];
			data[i + 1] = H[i + 1];
		}

		double[] quotient = divideComplex(data, delay);

		double[] phase = new double[quotient.length / 2];

		for (int i = 0; i < phase.length; i++) {
			phase[i] = Math.atan2(quotient[i * 2 + 1], quotient[i * 2]) * 180 / Math.PI;
		}

		if (unwrap)
			unwrapPhase(phase, H);

		return phase;
	}

	/**
	 * The log magnitude is mirrored to twice its length, so index i pairs with 2n-1-i. For
	 * example, n = 4 pairs 0 with 7 and 3 with 4.
	 */
	public static double[] minimumPhaseDegrees (double[] magnitude, double[] referencePhase,
	    boolean unwrap) {

		double[] logMagnitude = new double[magnitude.length * 2];
		int mirrorIndex = (magnitude.length << 1) - 1;
		for (int i = 0; i < magnitude.length; i++)
			logMagnitude[i] = logMagnitude[mirrorIndex - i] = Math.log(magnitude[i]);

		int length = logMagnitude.length;
		DoubleDHT_1D dht = new DoubleDHT_1D(logMagnitude.length);
		dht.forward(logMagnitude);

		double[] data = new double[logMagnitude.length];
		// The sign-swapped mirrored Hartley coefficients give the Hilbert transform of the log
		// magnitude, which is the minimum phase in radians.
		for (int i = 1; i < length / 2; i++)
			data[i] = -logMagnitude[length - i];
		for (int i = length / 2 + 1; i < length; i++)
			data[i] = logMagnitude[length - i];

		dht.inverse(data, true);
		// Without unwrapping, the full doubled array is returned in radians. Only the first half
		// is converted to degrees below.
		if (!unwrap)
			return data;

		for (int i = 0; i < data.length / 2; i++)
			data[i] *= 180 / Math.PI;

		unwrapPhase(data, referencePhase);
		return data;

	}

	/**
	 * Jumps of more than 180 degrees between neighbours are taken as wraps, and bias counts the
	 * whole turns added. The array is modified in place and must hold at least two values.
	 */
	public static void unwrapPhase (double[] unwrappedPhase, double[] magnitude) {
		if (unwrappedPhase == null)
			return;

		double bias = 0;

		double sample1 = unwrappedPhase[1];
		double sample0 = unwrappedPhase[0] + bias;
		double halfTurn = 180;
		double fullTurn = 360;
		double diff1 = sample1 - sample0;
		if (diff1 > halfTurn) // which way did we wrap around?
			bias--;
		else if (diff1 < -halfTurn)
			bias++;

		unwrappedPhase[1] = sample1 + bias * fullTurn;
		double maxPhase = unwrappedPhase[1];

		for (int i = 1; i < unwrappedPhase.length - 1; i++) {

			sample0 = unwrappedPhase[i];
			sample1 = unwrappedPhase[i + 1];

			double diff0 = sample1 + bias * fullTurn - sample0;

			if (diff0 > halfTurn) {
				// step down only if the magnitude is not dropping steeply or the jump is large
				double diffX = (magnitude == null ? -halfTurn : magnitude[2 * i] - magnitude[2 * i - 1]);
				if (diffX > -6 || diff0 > 270)
					bias--;
			} else if (diff0 < -halfTurn)
				bias++;

			unwrappedPhase[i + 1] = sample1 + bias * fullTurn;
			maxPhase = Math.max(maxPhase, unwrappedPhase[i + 1]);
		}

		// shift everything except the last value so that the maximum is at most 180 degrees
		if (maxPhase > halfTurn) {
			double increment = maxPhase - halfTurn;
			for (int i = 0; i < unwrappedPhase.length - 1; i++)
				unwrappedPhase[i] -= increment;
		}
	}

	public static double[] wrapAllDegrees (double[] unwrapped) {

		double[] wrapped = new double[unwrapped.length];

		for (int i = 0; i < unwrapped.length; i++)
			wrapped[i] = AnalyserMath.wrapDegree(unwrapped[i]);

		return wrapped;
	}

	/**
	 * Bands are filtered in list order, with each output feeding the next. Bands without a gain
	 * are skipped, and every element must be a CarmaEqBand.
	 */
	public static double[] applyEqBands (double[] taps, List bands, int sampleRate) {
		for (int i = 0; i < bands.size(); i++) {
			CarmaEqBand band = (CarmaEqBand) bands.get(i);
			if (band.isGainSet()) {
				double[][] coefficients = band.getEqCoefficients(sampleRate);
				taps = EqualizerFilter.biquadFilter(coefficients, taps);
			}
		}
		return taps;
	}

	public static double[] applyBandFilter (double[] taps, double frequency, int sampleRate,
	    int bandSet) {
		int octaveBandwidth;
		// Only 0 selects octave bands. Every other value gives third-octave filters.
		if (bandSet == 0)
			octaveBandwidth = 1;
		else
			octaveBandwidth = 3;
		FilterGenerator.FilterCoefficients filterCoefficients = FilterGenerator
		    .designOctave(sampleRate, frequency, octaveBandwidth).getFilter();
		return EqualizerFilter.applyFilterChain(filterCoefficients, taps);
	}

	// AMPLITUDE SCALING

	public static double[] scale (double[] taps, double scalar) {

		double[] ampAdj = new double[taps.length];

		for (int i = 0; i < taps.length; i++) {
			ampAdj[i] = taps[i] * scalar;
		}

		return ampAdj;
	}

	/**
	 * A positive i moves samples later and wraps the tail to the front. For example, [a, b, c, d]
	 * shifted by 1 gives [d, a, b, c]. |i| must not exceed the length.
	 */
	public static double[] circularShift (double[] taps, int i) {
		if (taps == null)
			return null;

		double[] shifted = new double[taps.length];

		if (i < 0) {
			i = -i;
			System.arraycopy(taps, i, shifted, 0, taps.length - i);
			System.arraycopy(taps, 0, shifted, taps.length - i, i);
		} else if (i > 0) {
			System.arraycopy(taps, taps.length - i, shifted, 0, i);
			System.arraycopy(taps, 0, shifted, i, taps.length - i);
		} else {
			System.arraycopy(taps, 0, shifted, 0, taps.length);
		}

		return shifted;
	}

	/**
	 * Prefix sums make each output the mean of the width samples that follow i. Near the end the
	 * window shrinks, and the last sample is copied as is. A width of 0 returns the input itself.
	 */
	private static double[] movingAverage (double[] taps, int width) {
		if (taps == null || width == 0)
			return taps;

		int length = taps.length;
		double averaged[] = new double[taps.length];
		double ma[] = new double[taps.length];

		ma[0] = taps[0];
		for (int i = 1; i < length; i++)
			ma[i] += taps[i] + ma[i - 1];

		for (int i = 0; i < taps.length; i++) {

			int hi = Math.min(i + width, length - 1);
			int lo = Math.min(i, hi);

			if (lo == hi)
				averaged[i] = taps[i];
			else
				averaged[i] = (ma[hi] - ma[lo]) / (hi - lo);
		}

		return averaged;
	}

	public static double[] smoothFractionalOctave (double[] ff, int smoothDivisor, int sampleRate,
	    int nResamples, double intendedUpperFreqLimit) {
		if (ff == null)
			return ff;

		if (smoothDivisor == 0)
			return ff;

		// 483 selects variable smoothing with a minimum divisor of 3, and anything larger uses 9.
		// Zero or null input is returned unchanged.
		if (smoothDivisor == 483)
			return smoothVariableOctave(ff, sampleRate, nResamples, intendedUpperFreqLimit, 3);

		if (smoothDivisor > 483)
			return smoothVariableOctave(ff, sampleRate, nResamples, intendedUpperFreqLimit, 9);

		int length = ff.length;
		double averaged[] = new double[ff.length];
		double ma[] = new double[ff.length];

		ma[0] = ff[0];
		for (int i = 1; i < length; i++)
			ma[i] += ff[i] + ma[i - 1];

		double lowSlope, highSlope;
		// The window runs from i·2^(-1/2n) to i·2^(1/2n), which spans 1/n octave. For example, n =
		// 3 and i = 100 give lo 89 and hi 112, averaging samples 90–112.
		lowSlope = Math.pow(2, -1.0 / (2 * smoothDivisor));
		highSlope = Math.pow(2, 1.0 / (2 * smoothDivisor));

		for (int i = 0; i < length; i++) {

			int hi = (int) Math.min(Math.round(i * highSlope), length - 1);
			int lo = (int) Math.min(Math.round(i * lowSlope), hi);

			if (lo == hi)
				averaged[i] = ff[i];
			else
				averaged[i] = (ma[hi] - ma[lo]) / (hi - lo);
		}

		return averaged;
	}

	private static double[] smoothVariableOctave (double[] ff, int sampleRate, int nResamples,
	    double intendedUpperFreqLimit, int minimum) {

		if (ff == null)
			return ff;

		// number of samples
		int length = ff.length;
		double averaged[] = new double[ff.length];
		double ma[] = new double[ff.length];

		ma[0] = ff[0];
		for (int i = 1; i < length; i++)
			ma[i] += ff[i] + ma[i - 1];

		int smoothDivisor = 192; // 1/192 octave

		double lowSlope, highSlope;
		lowSlope = Math.pow(2, -1.0 / (2 * smoothDivisor));
		highSlope = Math.pow(2, 1.0 / (2 * smoothDivisor));

		int nextFreqStep = (int) Math.round(intendedUpperFreqLimit / 4);

		// Frequency is converted to a bin index with integer division before rounding. For
		// example, 5000 * 65536 / 48000 gives 6826.
		int nextIndex = (int) Math.round(nextFreqStep * nResamples / sampleRate); // index

		for (int i = 0; i < length; i++) {
			int hi = (int) Math.min(Math.round(i * highSlope), length - 1);
			int lo = (int) Math.min(Math.round(i * lowSlope), hi);
			if (lo == hi)
				averaged[i] = ff[i];
			else
				averaged[i] = (ma[hi] - ma[lo]) / (hi - lo);

			if (smoothDivisor > minimum) {
				if (i > nextIndex) {
					// widen the smoothing band for the next frequency step
					smoothDivisor = Math.max(3, smoothDivisor / 4);
					nextFreqStep *= 2;
					nextIndex = (int) Math.round(nextFreqStep * nResamples / sampleRate);
					lowSlope = Math.pow(2, -1.0 / (2 * smoothDivisor));
					highSlope = Math.pow(2, 1.0 / (2 * smoothDivisor));
				}
			}
		}

		// linearly interpolate across the upper frequency limit
		int center = (int) Math.round(intendedUpperFreqLimit * nResamples / sampleRate);
		// The half-width of the interpolated span is 1 below 4096 resamples, otherwise nResamples
		// / 8192. For example, 65536 gives 8. center ± this half-width must lie inside the array.
		int halfWidth = nResamples < 4096 ? 1 : nResamples / 8192;

		double start = averaged[center - halfWidth];
		double delta = (averaged[center + halfWidth] - start) / (2 * halfWidth);

		for (int i = 0; i < 2 * halfWidth; i++)
			averaged[center - halfWidth + i] = start + i * delta;

		return averaged;
	}

	public static void forwardFft (double[] data) {
		DoubleFFT_1D fft = getFft(data.length);
		fft.realForward(data);
	}

	// divides the spectrum of data by the interleaved complex spectrum, in place
	public static void deconvolve (double[] data, double[] divisorSpectrum) {
		DoubleFFT_1D fft = getFft(data.length);
		fft.realForward(data);
		divideComplex(data, divisorSpectrum);
		fft.realInverse(data, true);
	}

	// CONVERSIONS

	public static float toSamples (float milliseconds, int sampleRate) {
		return (milliseconds * sampleRate / 1000f);
	}

	public static float toMilliseconds (int sample, int sampleRate) {
		return (1000f * sample / sampleRate);
	}

	public static int centimetersToSamples (int centimeters, int sampleRate) {
		// Each sample covers 34000 / sampleRate units. For example, 100 at 48000 Hz gives 141
		// samples.
		return (Math.round(centimeters / (34000.0f / sampleRate)));
	}

	// CURVE PARAMETERS
	// index 0: band frequency (last column: unfiltered response)
	// index 1-2: T30 and fit value, 3-4: T20 and fit value, 5-6: T10 and fit value,
	// 7: early decay time, 8: C80, 9: C50, 10: D50, 11: centre time

	/**
	 * Computes reverberation times, early decay time, clarity, definition and centre time for each band and for
	 * the unfiltered response.
	 * 
	 * @param hi Measured impulse response.
	 * @param sampleRate Sample rate in Hz.
	 * @param bandSet Octave bands are used if equal to 0, otherwise third octave bands are used.
	 * @return Array containing results for each parameters.
	 */
	public static double[][] computeAcousticalParameters (double[] hi, int sampleRate, int bandSet) {

		int[] bands = (bandSet == 0) ? octaveCenterFrequencies : thirdOctaveFrequencies;

		double[][] results = new double[12][bands.length + 1];

		double[] filteredIr;
		double[] edc;
		int truncation;
		double[] revTimeParameters;
		double[] earlyTimeParameters;
		double[] timeParameters;
		double[] remainingDecayParameters;
		double clarity80;
		double clarity50;
		double definition;
		double centerTime;

		// foreach band...
		for (int i = 0; i < bands.length + 1; i++) {

			// The extra last column holds the unfiltered response. Its frequency entry in row 0
			// stays 0.
			if (i == bands.length)
				filteredIr = hi;
			else {
				results[0][i] = bands[i];

				filteredIr = AnalyserMath.applyBandFilter(hi, bands[i], sampleRate, bandSet);
			}

			// estimate truncation index
			truncation = AnalyserMath.estimateTruncationIndex(filteredIr, 50, sampleRate);

			// truncated, time reversed schroeder integration based EDC
			edc = AnalyserMath.backwardIntegrate(filteredIr, truncation);
			revTimeParameters = AnalyserMath.estimateDecayParameters(edc, sampleRate, -5, 30);

			// regression from -5 dB over 20 dB and over 10 dB
			remainingDecayParameters = AnalyserMath.estimateDecayParameters(edc, sampleRate, -5, 20);
			timeParameters = AnalyserMath.estimateDecayParameters(edc, sampleRate, -5, 10);

			// calculate a tau_E
			earlyTimeParameters = AnalyserMath.estimateDecayParameters(edc, sampleRate, -.5, 10);

			// clarity
			clarity80 = AnalyserMath.clarity(filteredIr, sampleRate, .08, truncation);
			clarity50 = AnalyserMath.clarity(filteredIr, sampleRate, .05, truncation);

			// deFinition
			definition = AnalyserMath.definition(filteredIr, sampleRate, .05, truncation);

			// centre time
			centerTime = AnalyserMath.centreTime(filteredIr, sampleRate, truncation);

			// fill out result array (returned!)

			// T30(s)
			results[1][i] = revTimeParameters[0];
			// negated coefficient of determination of the fit
			results[2][i] = revTimeParameters[1];

			// T20
			results[3][i] = remainingDecayParameters[0];
			// negated coefficient of determination of the fit
			results[4][i] = remainingDecayParameters[1];

			// T10
			results[5][i] = timeParameters[0];
			// negated coefficient of determination of the fit
			results[6][i] = timeParameters[1];

			// tau_e (decay time of initial part of curve, from -.5 db over 10 db)
			results[7][i] = earlyTimeParameters[0];

			// clarity
			results[8][i] = clarity80;
			results[9][i] = clarity50;

			// deFinition
			results[10][i] = definition;

			// centre time
			results[11][i] = centerTime;
		}

		return (results);
	}

	public static double[] computeBandParameters (double[] h, int sampleRate, double top, double range,
	    int bandSet) {

		int[] bands = (bandSet == 0) ? octaveCenterFrequencies : thirdOctaveFrequencies;

		// The first half holds decay times and the second half holds the negated fit values, both
		// in band order.
		double[] results = new double[2 * bands.length];

		double[] filteredIr;
		double[] edc;
		double[] timeParameters;

		for (int i = 0; i < bands.length; i++) {
			// apply filter

			filteredIr = AnalyserMath.applyBandFilter(h, bands[i], sampleRate, bandSet);

			// truncated, time reversed schroeder integration based EDC
			edc = decayCurve(filteredIr, sampleRate);

			timeParameters = AnalyserMath.estimateDecayParameters(edc, sampleRate, top, range);

			// fill out result array
			results[i] = timeParameters[0];

			results[bands.length + i] = timeParameters[1];

		}

		return results;

	}

	/**
	 * The edc is energy relative to its first sample, so top and range are in dB below that value.
	 * If no sample falls below top - range, all four results stay Double.MAX_VALUE.
	 */
	public static double[] estimateDecayParameters (double[] edc, int sampleRate, double top,
	    double range) {

		double[] parameters = new double[] { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
		    Double.MAX_VALUE };

		// Find upper index
		int upperLimit = 0;
		double power = Math.pow(10, top / 10);

		for (int i = 0; i < edc.length; i++) {
			if (edc[i] < power) {
				upperLimit = i;
				break;
			}
		}

		// find lower index

		int lowerLimit = 0;
		double power2 = Math.pow(10, (top - range) / 10); // lower limit is relative to top

		for (int i = upperLimit; i < edc.length; i++) {
			if (edc[i] < power2) {
				lowerLimit = i;
				break;
			}
		}

		// edc invalid (i.e. is all zeros) if lowerLimit is zero

		if (lowerLimit != 0) {
			// regression to estimate decay slope
			double[] lineParams = fitLine(edc, upperLimit, lowerLimit);

			// samples needed to decay over range, extrapolated to 60 dB

			int range2 = (int) Math.ceil(-range / lineParams[1]);

			double decayTime = (60.0 / range) * range2;
			decayTime = decayTime / sampleRate;

			parameters[0] = decayTime;
			parameters[1] = -lineParams[2];
			parameters[2] = lineParams[0];
			parameters[3] = lineParams[1];

		}

		return parameters;
	}

	/**
	 * Least-squares line through 10·log10 of data[upperLimit..lowerLimit-1], with x counted from
	 * upperLimit. r[2] is the explained variance divided by the total variance.
	 */
	private static double[] fitLine (double[] data, int upperLimit, int lowerLimit) {

		double[] r = new double[] { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };

		int lp = 0, j;

		lp = lowerLimit - upperLimit;

		double[] x = new double[lp];
		double[] y = new double[lp];

		// transform data
		int i = 0;
		double xBar = 0;
		double yBar = 0;

		for (j = 0; j < lp; j++) {
			x[i] = j;
			y[i] = 10 * Math.log10(data[j + upperLimit]);
			xBar += x[i];
			yBar += y[i];
			i++;
		}

		// calculate regression/correlation
		xBar = xBar / i;
		yBar = yBar / i;
		double sumXX = 0;
		double sumYY = 0;
		double sumXY = 0;

		for (j = 0; j < i; j++) {
			sumXX += (x[j] - xBar) * (x[j] - xBar);
			sumYY += (y[j] - yBar) * (y[j] - yBar);
			sumXY += (x[j] - xBar) * (y[j] - yBar);
		}

		double beta1 = sumXY / sumXX;
		double beta0 = yBar - beta1 * xBar;

		double rSquared = 0;
		double yHat;

		for (j = 0; j < i; j++) {
			yHat = beta1 * x[j] + beta0;
			rSquared += (yHat - yBar) * (yHat - yBar);
		}

		rSquared = rSquared / sumYY;

		r[0] = beta0;
		r[1] = beta1;
		r[2] = rSquared;

		return r;
	}

	/**
	 * Computes the clarity parameter for each frequency band. Largely the same as
	 * computeAcousticalParameters() but returns a single parameter for each band.
	 * 
	 * @param limit Boundary between early and late energy in seconds.
	 * @param bandSet Octave bands are used if equal to 0, otherwise third octave bands are used.
	 */
	public static double[] computeClarityBands (double[] hi, int sampleRate, double limit, int bandSet) {

		int[] bands = (bandSet == 0) ? octaveCenterFrequencies : thirdOctaveFrequencies;

		double[] results = new double[bands.length];

		double[] filteredIr;
		int truncation;
		double clarity;

		// foreach band...
		for (int i = 0; i < bands.length; i++) {

			// filter measured IR
			filteredIr = AnalyserMath.applyBandFilter(hi, bands[i], sampleRate, bandSet);

			// estimate truncation index
			truncation = AnalyserMath.estimateTruncationIndex(filteredIr, 50, sampleRate);

			// clarity
			clarity = AnalyserMath.clarity(filteredIr, sampleRate, limit, truncation);

			// fill out result array (returned!)
			results[i] = clarity;
		}

		return results;
	}

	private static double clarity (double[] impulseResponse, int sampleRate, double clarityTime,
	    int truncation) {
		int clarityTimeIndex = (int) Math.rint(clarityTime * sampleRate);
		double earlyEnergy = 0, lateEnergy = 0;

		for (int i = 0; i < clarityTimeIndex; i++)
			earlyEnergy += impulseResponse[i] * impulseResponse[i];

		for (int i = clarityTimeIndex; i < truncation; i++)
			lateEnergy += impulseResponse[i] * impulseResponse[i];

		// Early and late energy are split at clarityTime. For example, 0.08 s at 48000 Hz splits
		// at sample 3840. Zero late energy gives positive infinity.
		double result = 10 * Math.log10(earlyEnergy / lateEnergy);

		return (result);
	}

	/**
	 * Computes the definition parameter (early energy within 50 ms) for each frequency band. Largely the same as
	 * computeAcousticalParameters() but returns a single parameter for each band.
	 * 
	 * @param limit Not used; the boundary is always 0.05 seconds.
	 * @param bandSet Octave bands are used if equal to 0, otherwise third octave bands are used.
	 */
	public static double[] computeDefinitionBands (double[] hi, int sampleRate, double limit,
	    int bandSet) {

		int[] bands = (bandSet == 0) ? octaveCenterFrequencies : thirdOctaveFrequencies;

		double[] results = new double[bands.length];

		double[] filteredIr;
		int truncation;
		double definition;

		// foreach band...
		for (int i = 0; i < bands.length; i++) {

			filteredIr = AnalyserMath.applyBandFilter(hi, bands[i], sampleRate, bandSet);

			// estimate truncation index
			truncation = AnalyserMath.estimateTruncationIndex(filteredIr, 50, sampleRate);

			// definition
			definition = AnalyserMath.definition(filteredIr, sampleRate, .05, truncation);

			// fill out result array (returned!)
			results[i] = definition;
		}

		return results;
	}

	private static double definition (double[] impulseResponse, int sampleRate, double initialTime,
	    int truncation) {
		int definitionTimeIndex = (int) Math.rint(initialTime * sampleRate);
		double earlyEnergy = 0, totalEnergy = 0;

		for (int i = 0; i < definitionTimeIndex; i++)
			earlyEnergy += impulseResponse[i] * impulseResponse[i];

		for (int i = 0; i < truncation; i++)
			totalEnergy += impulseResponse[i] * impulseResponse[i];

		// The result is a percentage of the energy up to truncation.
		return 100 * (earlyEnergy / totalEnergy);
	}

	public static double[] computeCentreTimeBands (double[] hi, int sampleRate, int bandSet) {

		int[] bands = (bandSet == 0) ? octaveCenterFrequencies : thirdOctaveFrequencies;

		double[] results = new double[bands.length];

		double[] filteredIr;
		int truncation;
		double centreTime;

		// foreach band...
		for (int i = 0; i < bands.length; i++) {

			// filter measured IR
			filteredIr = AnalyserMath.applyBandFilter(hi, bands[i], sampleRate, bandSet);

			// estimate truncation index
			truncation = AnalyserMath.estimateTruncationIndex(filteredIr, 50, sampleRate);

			// centre time
			centreTime = AnalyserMath.centreTime(filteredIr, sampleRate, truncation);

			// fill out result array (returned!)
			results[i] = centreTime;
		}

		return results;
	}

	private static double centreTime (double[] impulseResponse, int sampleRate, int truncation) {

		double energySum = 0, tSum = 0;

		for (int i = 0; i < truncation; i++) {
			double energy = impulseResponse[i] * impulseResponse[i];
			energySum += energy;
			tSum += energy * i / sampleRate;
		}

		double meanTime = tSum / energySum * 1000;

		// Centre times of one second or more are reported as Double.MAX_VALUE.
		if (meanTime >= 1000)
			meanTime = Double.MAX_VALUE;

		return meanTime;
	}

	/**
	 * Estimates the index at which the decay of the impulse response disappears in the noise floor.
	 * 
	 * The noise level is taken as the RMS of the smoothed squared response near its end (or of an earlier window if
	 * that is more than 5 dB higher). A line is fitted to the decay down to the last point more than 5 dB above the
	 * noise level, and its crossing with the noise level gives the estimate. The estimate is then refined up to three
	 * times; the earliest positive crossing is returned.
	 * 
	 * @param impulseResponse The impulse response.
	 * @param analysisRange Not used.
	 * @param sampleRate IR's sampling rate.
	 * 
	 * @return Index of "asymptotic noise" in IR, or IR's length - 1 if none.
	 */
	private static int estimateTruncationIndex (double[] impulseResponse, int analysisRange,
	    int sampleRate) {

		// set analysis levels
		double noiseLimit = Math.pow(10, 5 / 20.0);
		double refitLimit = Math.pow(10, 15 / 20.0);

		// squared response
		double[] squared = new double[impulseResponse.length];

		for (int i = 0; i < impulseResponse.length; i++) {
			squared[i] = Math.abs(impulseResponse[i] * impulseResponse[i]);
		}

		// moving average over 50 ms
		int averagingRuntime = Math.round(toSamples(50.0F, sampleRate));
		double thresholds[] = new double[4];

		double[] smoothSquared = movingAverage(squared, averagingRuntime);

		// noise level near the end of the response
		thresholds[0] = rms(copyRange(smoothSquared, Math.round(0.85F * smoothSquared.length),
		    smoothSquared.length - 1));

		// A window at 55–65 % of the length that is more than 5 dB above the tail becomes the
		// noise level instead. The search for the last point above noise then stops at 65 % rather
		// than 90 % of the length.
		double tempMaxRms = rms(copyRange(smoothSquared, Math.round(0.55F * smoothSquared.length),
		    Math.round(0.65F * smoothSquared.length)));

		float windowPeakSearchFraction = 0.9F;

		if (tempMaxRms > noiseLimit * thresholds[0]) {
			thresholds[0] = tempMaxRms;
			windowPeakSearchFraction = 0.65F;
		}

		// If -1 comes back here, no sample before the search end lies 5 dB above the noise. The
		// whole response is then kept.
		int analysisLimit = findLastAbove(smoothSquared, noiseLimit * thresholds[0],
		    windowPeakSearchFraction);

		// abort if nothing lies more than 5 dB above the noise
		if (analysisLimit == -1)
			return impulseResponse.length - 1;

		int fitPointCount = 10;

		// find each fit point's value
		int step = analysisLimit / fitPointCount;

		double[] xPoints = new double[fitPointCount];
		double[] yPoints = new double[fitPointCount];

		for (int j = 0; j < fitPointCount - 1; j++) {
			xPoints[j] = j * step;
			yPoints[j] = 20.0 * Math.log10(smoothSquared[j * step]);
		}

		xPoints[fitPointCount - 1] = analysisLimit;
		yPoints[fitPointCount - 1] = 20.0 * Math.log10(smoothSquared[analysisLimit]);

		PolynomialFitter pf1 = new PolynomialFitter(xPoints, yPoints, 1);

		// linear fit: y = b1 * x + a
		double[] coeffs = pf1.getCoefficients();
		double b1 = coeffs[0];
		double a = coeffs[1];

		// calculate the first estimation based on the that noise floor
		double[] crossing = new double[4];
		// This is the sample index where the fitted decay line reaches the noise level in dB.
		crossing[0] = (20.0 * Math.log10(thresholds[0]) - a) / b1;

		// calculate other thresholds from the first one

		averagingRuntime = (int) Math.ceil(Math.ceil(-10 / b1) / 10.0);
		smoothSquared = movingAverage(squared, averagingRuntime);
		int index0 = 0;

		for (int i = 0; i < crossing.length - 1; i++) {
			// This is where the line sits 5 dB below the current threshold. It is capped at 90 %
			// of the length, and a negative index ends the refinement early.
			index0 = (int) Math.ceil((20.0 * Math.log10(thresholds[i]) - 5.0 - a) / b1);

			if (index0 > Math.floor(0.9F * smoothSquared.length))
				index0 = (int) Math.floor(0.9F * smoothSquared.length);

			if (index0 < 0)
				break;

			thresholds[i + 1] = rms(copyRange(smoothSquared, index0, smoothSquared.length - 1));

			analysisLimit = findLastAbove(smoothSquared, noiseLimit * thresholds[i + 1],
			    windowPeakSearchFraction);

			if (analysisLimit != -1) {
				// The refit starts at the last point 15 dB above the new noise level, or at index
				// 0 if there is none.
				index0 = findLastAbove(smoothSquared, refitLimit * thresholds[i + 1],
				    windowPeakSearchFraction);

				if (index0 == -1)
					index0 = 0;
			} else {
				continue;
			}

			int analysisRegionLength = analysisLimit - index0;
			// An empty region has no line to fit; its crossing stays unrefined, as above.
			if (analysisRegionLength == 0)
				continue;

			xPoints = new double[fitPointCount];
			yPoints = new double[fitPointCount];

			// find each fit point's value
			step = analysisRegionLength / fitPointCount;

			for (int j = 0; j < fitPointCount - 1; j++) {
				xPoints[j] = j * step + index0;
				yPoints[j] = 20.0 * Math.log10(smoothSquared[j * step + index0]);
			}

			xPoints[fitPointCount - 1] = analysisLimit;
			yPoints[fitPointCount - 1] = 20.0 * Math.log10(smoothSquared[analysisLimit]);

			pf1 = new PolynomialFitter(xPoints, yPoints, 1);
			coeffs = pf1.getCoefficients();
			b1 = coeffs[0];
			a = coeffs[1];

			crossing[i + 1] = (20.0 * Math.log10(thresholds[i + 1]) - a) / b1;
		}

		// find the most-conservative (earliest) amount of impulse energy to include

		int y = impulseResponse.length - 1;

		// Crossings that are zero or negative are ignored, including the entries that were never
		// refined. The result is therefore never above the last index.
		for (int i = 0; i < crossing.length; i++) {
			if ((crossing[i] > 0))
				y = Math.min(y, (int) Math.floor(crossing[i]));
		}

		return y;

	}

	private static double[] copyRange (double[] h, int start, int end) {

		double[] r = new double[end - start];

		System.arraycopy(h, start, r, 0, r.length);

		return r;
	}

	/**
	 * The scan runs backwards from round(endAnalysisNorm * length) - 2 down to index 1. Index 0 is
	 * never reported, and -1 means nothing exceeded the threshold.
	 */
	private static int findLastAbove (double[] h, double threshold, float endAnalysisNorm) {
		int end = Math.round(endAnalysisNorm * h.length) - 1;

		int index = -1;

		for (int i = end - 1; i > 0; i--) {

			if (h[i] > threshold) {
				index = i;
				break;
			}

		}

		return index;
	}

	protected static double[] addOrScale (double value, double[] offset, boolean phaseMode) {
		// add the value to each array element in phase mode, otherwise multiply it by each element
		double[] result = new double[offset.length];
		for (int i = 0; i < offset.length; i++)
			if (phaseMode)
				result[i] = value + offset[i];
			else
				result[i] = value * offset[i];

		return result;
	}

	// PHASE MODULO CALCULATIONS

	private static double modulo360 (double value, double module360) {
		// The floor-based modulo lands in [0, 360). A tiny negative value can round up to exactly
		// 360, so that case is mapped to 0. The second parameter is not read.
		double mod = value - 360 * Math.floor(value / 360);

		if (mod >= 360)
			return 0;

		if (mod < 0) {
			if (mod + 360 == 360)
				return 0;
			else
				return 360 + mod;
		}

		return mod;
	}

	private static double wrapDegree (double initialPhaseDeg) {
		// Maps any angle into [-180, 180). For example, 190 becomes -170 and 540 becomes -180.
		return modulo360(initialPhaseDeg + 180, 360) - 180;
	}

}
