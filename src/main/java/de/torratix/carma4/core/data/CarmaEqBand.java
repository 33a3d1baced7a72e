/*
 * Holds one equaliser band's type, frequency, Q and gain, together with the initial values it can
 * return to, and turns them into biquad filter coefficients. Each setter clamps and snaps its
 * input. When the static MAP_TO_TORRATIX_EQ_VALUES flag is set, frequency and Q snap to entries of
 * the CarmaEqBandInfo tables and gain snaps to half steps, while KSD_MODE switches to plain
 * rounding. setType overwrites Q and gain with per-type defaults, so updateBand applies the type
 * first. getEqCoefficients returns {{b0,b1,b2},{a0,a1,a2}} and falls back to the unnormalised
 * getEqCoefficients2 when the flag is off.
 */
package de.torratix.carma4.core.data;

import java.io.Serializable;

public class CarmaEqBand implements Serializable {
	// --------------------------------------------------------------------------------------
	private static final long serialVersionUID = 1L;

	/**
	 * The source's current values become the copy's initial values, so resetBand on the copy
	 * returns to the source's present state. The frequency range and KSD_MODE are not carried
	 * over, and the constructor stores the values without clamping.
	 */
	public static CarmaEqBand copy(CarmaEqBand bandIn) {
		return new CarmaEqBand(bandIn.getBandIndex(), bandIn.getFreq(),
				bandIn.getQ(), bandIn.getGain(), bandIn.getType());
	}

	// --------------------------------------------------------------------------------------

	public enum EqType {
		/**
		 * Ordinal order matters: setType, setGain and checkEqPoint compare ordinals, with
		 * LOW_PASS_2ND through HIGH_PASS_1ST treated as the pass filters and ALL_PASS as the last
		 * entry, so reordering changes their behaviour.
		 */
		PEAK_FILTER, HIGH_SHELF, LOW_SHELF, LOW_PASS_2ND, HIGH_PASS_2ND, LOW_PASS_1ST, HIGH_PASS_1ST, ALL_PASS
	};

	/**
	 * Bounds applied by setFreq; setFreqRange can replace them per band.
	 */
	private int freqMin = 20;
	private int freqMax = 20000;
	/**
	 * Bounds applied by getMapGain; in KSD_MODE the upper bound is doubled to 12 while the lower
	 * stays at -12.
	 */
	private int gainMin = -12;
	private int gainMax = 6;

	private int bandIndex;

	private EqType type;
	private EqType initType;
	private double freq;
	private double initFreq;
	private double q;
	private double initQ;
	private double gain;
	private double initGain;
	/**
	 * Static, so it is shared by every band: changing it alters snapping, hasQ and the coefficient
	 * routine of all instances at once.
	 */
	public static boolean MAP_TO_TORRATIX_EQ_VALUES = true;
	private boolean KSD_MODE = false;
	private static double ksdQMin = 0.1;
	private static double ksdQMax = 20;

	// --------------------------------------------------------------------------------------
	public final static int TORRATIX_NUM_EQ_TYPES = 7;

	/**
	 * Stores each value both as current and as initial, without clamping, snapping or type
	 * defaults.
	 */
	public CarmaEqBand(int bandIndex, double initFreq, double initQ,
			double initGain, EqType initType) {

		this.bandIndex = bandIndex;

		this.initType = initType;
		this.type = initType;

		this.initFreq = initFreq;
		this.freq = initFreq;

		this.initGain = initGain;
		this.gain = initGain;

		this.initQ = initQ;
		this.q = initQ;
	}

	public CarmaEqBand(int bandIndex, double initFreq, double initQ,
			double initGain) {
		this(bandIndex, initFreq, initQ, initGain, EqType.PEAK_FILTER);
	}

	public CarmaEqBand(int bandIndex, double initFreq, double initQ) {
		this(bandIndex, initFreq, initQ, 0.0, EqType.PEAK_FILTER);
	}
	/**
	 * KSD_MODE is set after construction, so it only affects later setter calls, not the stored
	 * initial values.
	 */
	public CarmaEqBand(int bandIndex, double initFreq, double initQ, boolean ksd) {
		this(bandIndex, initFreq, initQ, 0.0, EqType.PEAK_FILTER);
		setKSD_MODE(ksd);
	}
	
	/**
	 * @return the KSD_MODE
	 */
	public boolean isKSD_MODE() {
		return KSD_MODE;
	}
	/**
	 * @param kSD_MODE the KSD_MODE to set
	 */
	public void setKSD_MODE(boolean kSD_MODE) {
		KSD_MODE = kSD_MODE;
	}

	public void setFreqRange(int freqMinIn, int freqMaxIn) {
		this.freqMin = freqMinIn;
		this.freqMax = freqMaxIn;
	}

	/**
	 * Restores the constructor values directly, bypassing the setters and their snapping.
	 */
	public void resetBand() {

		this.type = initType;
		this.freq = initFreq;
		this.gain = initGain;
		this.q = initQ;
	}

	/**
	 * Order is required: setType may overwrite q and gain with defaults, then setFreq and setQ
	 * run. For types without Q, setQ is skipped so the -1 marker stays, and setGain comes last
	 * because its result depends on the type.
	 */
	public void updateBand(double freqIn, double qIn, double gainIn,
			EqType typeIn) {

		setType(typeIn);
		setFreq(freqIn);
		if (hasQ()) {
			setQ(qIn);
		}
		setGain(gainIn);
	}

	public int getBandIndex() {
		return bandIndex;
	}

	public void setBandIndex(int bandIndex) {
		this.bandIndex = bandIndex;
	}

	public EqType getType() {
		return type;
	}

	/**
	 * Returns early on an unchanged type, so q and gain keep their values. Otherwise second-order
	 * pass types get Q 0.7, and shelves get it too when the flag is off. PEAK_FILTER and ALL_PASS
	 * get 2.0; remaining types keep q until checkEqPoint.
	 */
	public void setType(EqType typeIn) {
		if (this.type == typeIn) {
			return;
		}
		this.type = typeIn;
		if (this.type == EqType.HIGH_PASS_2ND
				|| this.type == EqType.LOW_PASS_2ND
				|| (!MAP_TO_TORRATIX_EQ_VALUES && (this.type == EqType.HIGH_SHELF || this.type == EqType.LOW_SHELF))) {
			q = 0.7;
		} else if (this.type == EqType.PEAK_FILTER
				|| this.type.ordinal() > EqType.HIGH_PASS_1ST.ordinal()) {
			q = 2.0;
		}
		checkEqPoint();
	}

	public double getFreq() {
		return freq;
	}

	/**
	 * Clamps to [freqMin, freqMax] before mapping; e.g. 25000 with the defaults becomes 20000 and
	 * is then snapped.
	 */
	public double setFreq(double value) {
		double freqIn = value;
		if (freqIn < freqMin) {
			freqIn = freqMin;
		} else if (freqIn > freqMax) {
			freqIn = freqMax;
		}
		freq = getMapFreq(freqIn);
		return freq;
	}

	/**
	 * Without the flag the value passes through; in KSD_MODE it is rounded to a whole number;
	 * otherwise it snaps to a table entry.
	 */
	private double getMapFreq(double value) {
		// Returned when no adjacent pair of table entries brackets the value.
		double mapValue = 500.0;
		if (!MAP_TO_TORRATIX_EQ_VALUES) {
			return value;
		}
		
		if (KSD_MODE) {
			return Math.rint(value);
		}
		
		for (int i = 0; i < CarmaEqBandInfo.DNX_FREQ_ARRAY.length - 1; i++) {

			if (value <= CarmaEqBandInfo.DNX_FREQ_ARRAY[i + 1]
					&& value >= CarmaEqBandInfo.DNX_FREQ_ARRAY[i]) {
				// Picks the nearer of the two bracketing entries; an exact midpoint goes to the
				// lower index because the comparison is strict.
				if (Math
						.abs(value - CarmaEqBandInfo.DNX_FREQ_ARRAY[i + 1]) < Math
						.abs(value - CarmaEqBandInfo.DNX_FREQ_ARRAY[i])) {
					mapValue = CarmaEqBandInfo.DNX_FREQ_ARRAY[i + 1];
				} else {
					mapValue = CarmaEqBandInfo.DNX_FREQ_ARRAY[i];
				}
				break;
			}

		}
		return mapValue;
	}

	public double getGain() {
		return gain;
	}

	/**
	 * Pass-filter types always get -3 and ALL_PASS 0, whatever value is passed in.
	 */
	public double setGain(double value) {
		if (type.ordinal() >= EqType.LOW_PASS_2ND.ordinal()
				&& type.ordinal() < EqType.ALL_PASS.ordinal()) {
			gain = -3;
		} else if (type == EqType.ALL_PASS) {
			gain = 0.0;
		} else {
			gain = getMapGain(value);
		}
		return gain;
	}

	/**
	 * With the flag or KSD_MODE the value is clamped and rounded to the nearest 0.5, e.g. 3.3
	 * gives rint(6.6)/2 = 3.5 and 20 gives 6. Otherwise it is rounded to tenths and capped at 24.0
	 * with no lower bound, e.g. 30 gives min(240, 300)/10 = 24.0.
	 */
	private double getMapGain(double value) {
		double mapValue = 0.0;
		if (MAP_TO_TORRATIX_EQ_VALUES || KSD_MODE) {
			double maxVal = KSD_MODE ? 2 * gainMax : gainMax;
			if (value >= gainMin && value <= maxVal) {
				mapValue = value;
				mapValue = Math.rint(2 * mapValue) / 2;
			} else if (value < gainMin) {
				mapValue = gainMin;
			} else if (value > maxVal) {
				mapValue = maxVal;
			}
		} else {
			mapValue = Math.min(240, Math.round(value * 10));
			return mapValue / 10.0;
		}
		return mapValue;
	}

	/**
	 * ALL_PASS counts as set even though its gain is 0.
	 */
	public boolean isGainSet() {
		if (gain != 0.0 || type == EqType.ALL_PASS) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the same type tests as checkEqPoint, so a band reports no Q exactly when checkEqPoint
	 * stores -1 in q.
	 */
	public boolean hasQ() {
		if (MAP_TO_TORRATIX_EQ_VALUES
				&& (type == EqType.HIGH_SHELF || type == EqType.LOW_SHELF
						|| type == EqType.LOW_PASS_1ST || type == EqType.HIGH_PASS_1ST)) {
			return false;
		} else if (!MAP_TO_TORRATIX_EQ_VALUES
				&& (type == EqType.LOW_PASS_1ST || type == EqType.HIGH_PASS_1ST)) {
			return false;
		}
		return true;
	}

	public double getQ() {
		return q;
	}

	/**
	 * KSD_MODE takes precedence over the table mapping.
	 */
	public double setQ(double value) {
		if (KSD_MODE) {
			q = getKsdQ(value);
		} else {
			q = getMapQ(value);
		}
		return q;
	}

	/**
	 * Clamps to [0.1, 20], then rounds to tenths below 1 and to whole numbers above; e.g. 0.46
	 * gives 0.5 and 3.6 gives 4.
	 */
	private double getKsdQ(double value) {
		if (value < ksdQMin)
			return ksdQMin;
		else if (value > ksdQMax)
			return ksdQMax;

		if (value < 1) {
			return ((double) Math.round(value * 10.0)) / 10.0;
		}
		else
			return Math.round(value);
	}

	/**
	 * Without the flag only second-order pass filters are limited, to 100. With it, values below
	 * 0.3 return 0.3. Second-order pass filters search only the first half of the table and
	 * default to 2.0; other types search all of it and default to 8.0.
	 */
	private double getMapQ(double value) {
		double mapValue = 8.0;
		if (!MAP_TO_TORRATIX_EQ_VALUES) {
			// Limit Q to 100 for 2nd order pass filters
			if (type == EqType.HIGH_PASS_2ND || type == EqType.LOW_PASS_2ND)
				return Math.min(value, 100.0);
			else 
				return value;
		}
		
		int last = CarmaEqBandInfo.DNX_Q_ARRAY.length -1;
		if (type == EqType.HIGH_PASS_2ND || type == EqType.LOW_PASS_2ND) {
			mapValue = 2.0;
			last = CarmaEqBandInfo.DNX_Q_ARRAY.length / 2;
		}
		
		if (value < 0.3) {
			return 0.3;
		}
		
		for (int i = 0; i < last; i++) {
			if (value <= CarmaEqBandInfo.DNX_Q_ARRAY[i + 1] && value >= CarmaEqBandInfo.DNX_Q_ARRAY[i]) {
				if (Math.abs(value - CarmaEqBandInfo.DNX_Q_ARRAY[i + 1]) < Math.abs(value - CarmaEqBandInfo.DNX_Q_ARRAY[i])) {
					mapValue = CarmaEqBandInfo.DNX_Q_ARRAY[i + 1];
				} else {
					mapValue = CarmaEqBandInfo.DNX_Q_ARRAY[i];
				}
				break;
			}
		}
		return mapValue;
	}

	/**
	 * Returns freq scaled by 2^(-1/q) and 2^(1/q); e.g. 1000 Hz at Q 2 gives about 707.1 and
	 * 1414.2 Hz.
	 */
	public double[] getQFreqs() {

		double[] qFreqs = new double[2];
		qFreqs[0] = freq * Math.pow(2., (-1. / q));
		qFreqs[1] = freq * Math.pow(2., (1. / q));
		return qFreqs;
	}

	/**
	 * Stores -1 in q for types hasQ reports as Q-less. It sets gain to -3 for the four pass types,
	 * whose ordinals lie strictly between LOW_SHELF and ALL_PASS, and to 0 for all others.
	 */
	private void checkEqPoint() {

		if (MAP_TO_TORRATIX_EQ_VALUES
				&& (type == EqType.HIGH_SHELF || type == EqType.LOW_SHELF
						|| type == EqType.LOW_PASS_1ST || type == EqType.HIGH_PASS_1ST)) {
			q = -1;
		} else if (!MAP_TO_TORRATIX_EQ_VALUES
				&& (type == EqType.LOW_PASS_1ST || type == EqType.HIGH_PASS_1ST)) {
			q = -1;
		}
		gain = (type.ordinal() > EqType.LOW_SHELF.ordinal() && type.ordinal() < EqType.ALL_PASS
				.ordinal()) ? -3 : 0;
	}

	/**
	 * Copies the info's values without clamping or snapping and leaves the initial values
	 * untouched.
	 */
	public void setEqBand(CarmaEqBandInfo infoIn) {

		type = infoIn.getType();
		freq = infoIn.getFreq();
		gain = infoIn.getGain();
		q = infoIn.getQ();
	}

	public CarmaEqBandInfo getEqBandInfo() {
		return new CarmaEqBandInfo(freq, q, gain, type);
	}

	/**
	 * Returns coefficients without normalising, so a0 is generally not 1 and the caller must
	 * divide by it; only the first-order types already have a0 = 1.
	 */
	public double[][] getEqCoefficients2(int sampleRate) {
		double[][] coeffs = new double[2][3];

		double alpha;        /* general variables for alpha and beta */
		double beta;

		// biquad coefficients
		double b0 = 0.0;
		double b1 = 0.0;
		double b2 = 0.0;
		double a0 = 0.0;
		double a1 = 0.0;
		double a2 = 0.0;

		double w0, sinw, cosw;

		// Amplitude factor from half the dB gain over 40; e.g. 6 dB gives 10^0.15, about 1.413.
		double gainBf = Math.pow(10, gain / 40.0);

		w0 = 2. * Math.PI * freq / (double) sampleRate;
		sinw = Math.sin(w0);
		cosw = Math.cos(w0);
		// Bandwidth term from Q; e.g. 1000 Hz at 48000 Hz gives w0 about 0.1309.
		alpha = sinw / 2 / q;
		// Used only by the two shelf cases.
		beta = 2.0 * Math.sqrt(gainBf) * alpha;

		switch (type) {
		case PEAK_FILTER:
			a0 = 1.0 + (alpha / gainBf);
			a1 = -2.0 * cosw;
			a2 = 1.0 - (alpha / gainBf);
			b0 = 1.0 + (alpha * gainBf);
			b1 = -2.0 * cosw;
			b2 = 1.0 - (alpha * gainBf);
			break;
		case HIGH_SHELF:
			b0 = gainBf * ((gainBf + 1) + (gainBf - 1) * cosw + beta);
			b1 = gainBf * (-2.0 * ((gainBf - 1) + (gainBf + 1) * cosw));
			b2 = gainBf * ((gainBf + 1) + (gainBf - 1) * cosw - beta);
			a0 = (gainBf + 1) - (gainBf - 1) * cosw + beta;
			a1 = 2.0 * ((gainBf - 1) - (gainBf + 1) * cosw);
			a2 = (gainBf + 1) - (gainBf - 1) * cosw - beta;
			break;
		case LOW_SHELF:
			b0 = gainBf * ((gainBf + 1) - (gainBf - 1) * cosw + beta);
			b1 = gainBf * (2 * ((gainBf - 1) - (gainBf + 1) * cosw));
			b2 = gainBf * ((gainBf + 1) - (gainBf - 1) * cosw - beta);
			a0 = (gainBf + 1) + (gainBf - 1) * cosw + beta;
			a1 = -2.0 * ((gainBf - 1) + (gainBf + 1) * cosw);
			a2 = (gainBf + 1) + (gainBf - 1) * cosw - beta;
			break;
		case LOW_PASS_2ND:
			b0 = (1 - cosw) / 2.0;
			b1 = 1 - cosw;
			b2 = (1 - cosw) / 2.0;
			a0 = 1 + alpha;
			a1 = -2.0 * cosw;
			a2 = 1 - alpha;
			break;
		case HIGH_PASS_2ND:
			b0 = (1 + cosw) / 2.0;
			b1 = -(1 + cosw);
			b2 = (1 + cosw) / 2.0;
			a0 = 1 + alpha;
			a1 = -2.0 * cosw;
			a2 = 1 - alpha;
			break;
		case LOW_PASS_1ST: {
			// First-order types use the tangent-warped frequency instead of w0.
			double wc = Math.tan(Math.PI * freq / (double) sampleRate);
			b0 = wc / (1. + wc);
			b1 = wc / (1. + wc);
			b2 = 0.;
			a0 = 1.;
			a1 = (wc - 1.) / (1. + wc);
			a2 = 0.;
		}
			break;
		case HIGH_PASS_1ST: {
			double wc = Math.tan(Math.PI * freq / (double) sampleRate);
			b0 = 1 / (1. + wc);
			b1 = -1. / (1. + wc);
			b2 = 0.;
			a0 = 1.;
			a1 = (wc - 1.) / (1. + wc);
			a2 = 0.;
		}

			break;
		// The numerator is the denominator reversed, which gives unit magnitude at every
		// frequency.
		case ALL_PASS:
			b0 = 1.0 - alpha;
			b1 = -2.0 * cosw;
			b2 = 1.0 + alpha;
			a0 = b2;
			a1 = b1;
			a2 = b0;
			break;
		}
		;
		coeffs[0][0] = b0;
		coeffs[0][1] = b1;
		coeffs[0][2] = b2;
		coeffs[1][0] = a0;
		coeffs[1][1] = a1;
		coeffs[1][2] = a2;

		return coeffs;
	}

	/**
	 * Builds coefficients already divided through so that a0 is 1, from wc =
	 * tan(pi*freq/sampleRate). Peak and shelf cases branch on the sign of gain and use its
	 * magnitude, so a cut mirrors the matching boost; e.g. -6 dB gives gainBf = 10^0.3, about
	 * 1.995.
	 */
	public double[][] getEqCoefficients(int sampleRate) {
		double[][] coeffs = new double[2][3];

		if (!MAP_TO_TORRATIX_EQ_VALUES) {
			return getEqCoefficients2(sampleRate);
		}
		// biquad coefficients
		double b0 = 0.0;
		double b1 = 0.0;
		double b2 = 0.0;
		double a0 = 0.0;
		double a1 = 0.0;
		double a2 = 0.0;

		double w0, sinw, cosw, wc;
		double alpha;

		wc = Math.tan(Math.PI * freq / (double) sampleRate);

		w0 = 2. * Math.PI * freq / (double) sampleRate;
		sinw = Math.sin(w0);
		cosw = Math.cos(w0);
		alpha = sinw / 2 / q;

		switch (type) {
		case PEAK_FILTER: {
			// For a cut the gain factor widens the denominator term instead of the numerator term.
			if (gain <= 0) {
				double gainBf = Math.pow(10, -gain / 20.);
				double norm = 1. + (wc * gainBf / q) + (wc * wc);
				b0 = (1. + (wc / q) + (wc * wc)) / norm;
				b1 = (-2. * (1. - (wc * wc))) / norm;
				b2 = (1. - (wc / q) + (wc * wc)) / norm;
				a0 = 1.;
				a1 = b1;
				a2 = (1. - (wc * gainBf / q) + (wc * wc)) / norm;
			} else {
				double gainBf = Math.pow(10, gain / 20.);
				double norm = 1. + (wc / q) + (wc * wc);
				b0 = (1. + (wc * gainBf / q) + (wc * wc)) / norm;
				b1 = (-2. * (1. - (wc * wc))) / norm;
				b2 = (1. - (wc * gainBf / q) + (wc * wc)) / norm;
				a0 = 1.;
				a1 = b1;
				a2 = (1. - (wc / q) + (wc * wc)) / norm;
			}
			break;
		}
		// Shelves use fixed sqrt(2) damping terms and never read q, consistent with checkEqPoint
		// storing -1 there.
		case HIGH_SHELF: {
			if (gain <= 0) {
				double gainBf = Math.pow(10, -gain / 20.);
				// a0 first holds the normaliser for the numerator and is only set to 1 afterwards.
				a0 = gainBf + (wc * Math.sqrt(2 * gainBf)) + (wc * wc);
				b0 = (1. + (wc * Math.sqrt(2)) + (wc * wc)) / a0;
				b1 = (-2. * (1. - (wc * wc))) / a0;
				b2 = (1. - (wc * Math.sqrt(2)) + (wc * wc)) / a0;
				a0 = 1.;
				a1 = (-2. * (1. - (wc * wc / gainBf)))
						/ (1. + (wc * Math.sqrt(2 / gainBf)) + (wc * wc / gainBf));
				a2 = (1. - (wc * Math.sqrt(2 / gainBf)) + (wc * wc / gainBf))
						/ (1. + (wc * Math.sqrt(2 / gainBf)) + (wc * wc / gainBf));
			} else {
				double gainBf = Math.pow(10, gain / 20.);
				double norm = 1. + (wc * Math.sqrt(2)) + (wc * wc);
				b0 = (gainBf + (wc * Math.sqrt(2 * gainBf)) + (wc * wc)) / norm;
				b1 = (-2. * (gainBf - (wc * wc))) / norm;
				b2 = (gainBf - (wc * Math.sqrt(2 * gainBf)) + (wc * wc)) / norm;
				a0 = 1.;
				a1 = (-2. * (1. - (wc * wc))) / norm;
				a2 = (1. - (wc * Math.sqrt(2)) + (wc * wc)) / norm;
			}
			break;
		}
		case LOW_SHELF: {
			if (gain <= 0) {
				double gainBf = Math.pow(10, -gain / 20.);
				double norm = 1. + (wc * Math.sqrt(2 * gainBf)) + (gainBf * wc * wc);
				b0 = (1. + (wc * Math.sqrt(2)) + (wc * wc)) / norm;
				b1 = (-2. * (1. - (wc * wc))) / norm;
				b2 = (1. - (wc * Math.sqrt(2)) + (wc * wc)) / norm;
				a0 = 1.;
				a1 = (2. * (gainBf * wc * wc - 1.)) / norm;
				a2 = (1. - (wc * Math.sqrt(2 * gainBf)) + (gainBf * wc * wc)) / norm;
			} else {
				double gainBf = Math.pow(10, gain / 20.);
				double norm = 1. + (wc * Math.sqrt(2)) + (wc * wc);
				b0 = (1. + (wc * Math.sqrt(2 * gainBf)) + (gainBf * (wc * wc))) / norm;
				b1 = (2. * (gainBf * wc * wc - 1.)) / norm;
				b2 = (1. - (wc * Math.sqrt(2 * gainBf)) + (gainBf * wc * wc)) / norm;
				a0 = 1.;
				a1 = (2. * (wc * wc - 1.)) / norm;
				a2 = (1. - (wc * Math.sqrt(2)) + (wc * wc)) / norm;

			}
			break;
		}

		// Q enters as the wc/q damping term; e.g. Q 0.7 gives norm = 1 + 1.43*wc + wc^2.
		case LOW_PASS_2ND: {
			double norm = 1. + wc * (1. / q) + (wc * wc);
			b0 = (wc * wc) / norm;
			b1 = (2. * (wc * wc)) / norm;
			b2 = b0;
			a0 = 1.;
			a1 = (2. * ((wc * wc) - 1.)) / norm;
			a2 = (1. - wc * (1. / q) + (wc * wc)) / norm;
			break;
		}
		case HIGH_PASS_2ND: {
			double norm = 1. + wc * (1. / q) + (wc * wc);
			b0 = (1.) / norm;
			b1 = (-2.) / norm;
			b2 = b0;
			a0 = 1.;
			a1 = (2. * ((wc * wc) - 1.)) / norm;
			a2 = (1. - wc * (1. / q) + (wc * wc)) / norm;
			break;
		}

		case LOW_PASS_1ST: {
			double norm = wc + 1.;
			b0 = wc / norm;
			b1 = wc / norm;
			b2 = 0.;
			a0 = 1.;
			a1 = (wc - 1.) / norm;
			a2 = 0.;
			break;
		}
		case HIGH_PASS_1ST: {
			double norm = wc + 1.;
			b0 = 1 / norm;
			b1 = -1. / norm;
			b2 = 0.;
			a0 = 1.;
			a1 = (wc - 1.) / norm;
			a2 = 0.;
			break;
		}
		// Uses alpha from w0 and q, and keeps a1 equal to b1 and a2 equal to b0 so the all-pass
		// symmetry survives normalising.
		case ALL_PASS: {

			double norm = 1.0 + alpha;
			b0 = (1.0 - alpha) / norm;
			b1 = (-2.0 * cosw) / norm;
			b2 = (1.0 + alpha) / norm;
			a0 = 1.0;
			a1 = b1;
			a2 = (1.0 - alpha) / norm;
			break;
		}
		}
		
		coeffs[0][0] = b0;
		coeffs[0][1] = b1;
		coeffs[0][2] = b2;
		coeffs[1][0] = a0;
		coeffs[1][1] = a1;
		coeffs[1][2] = a2;

		return coeffs;
	}
}
