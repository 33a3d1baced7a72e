package de.torratix.carma4.core.math;

import de.torratix.carma4.core.util.localization.Localizer;

import java.text.DecimalFormat;

/**
 * Evaluates one spectrum after weighting: it takes the highest bin as the fundamental, then the
 * THD, the noise ratio, the 2nd, 3rd and 5th harmonic ratios, and the overall level.
 */
public class DistortionCalculator {
	
	/**
	 * weighted spectrum
	 */
	private double[] spectrum;
	
	/**
	 * bin of fundamental
	 */
	private int fundamentalBin;
		
	/**
	 * frequency of the fundamental
	 */
	private float fundamentalFrequency;
		
	/**
	 * amplitude at fundamental
	 */
	private double fundamentalAmplitude;
	
	/**
	 * total harmonic distortion ratio
	 */
	private double thdRatio;
	
	/**
	 * noise ratio
	 */
	private double noiseRatio;
	
	/**
	 * total harmonic distortion ratio 2nd
	 */
	private double harmonic2Ratio;
	
	/**
	 * total harmonic distortion ratio 3rd
	 */
	private double harmonic3Ratio;
	
	/**
	 * total harmonic distortion ratio 5th
	 */
	private double harmonic5Ratio;
	
	/**
	 * sample rate
	 */
	private int sampleRate;
	
	/**
	 * bandwidth factor
	 */
	private double bandwidthFactor = 1;
	
	/**
	 * format of string representation of distortion
	 */
	private static DistortionInfo.DistortionFormat distortionFormat = DistortionInfo.DistortionFormat.DECIBEL;
	
	/**
	 * format
	 */
	private static DecimalFormat preciseFormat = new DecimalFormat("##0.0000"); 
	private static DecimalFormat format = new DecimalFormat("##0.0");
	
	/**
	 * flag indicating whether the harmonic numbers shall be calculated
	 */
	private boolean withHarmonics = false;

	/**
	 * 10*log10(sum of squares / bandwidthFactor): estimate of the level of this spectrum
	 */
	private double levelDb;
	
	private WeightingFunction.SplWeighting splWeighting;
	
	/**
	 * weighting function instance;
	 */
	private static WeightingFunction weighting = new WeightingFunction();

	
	public DistortionCalculator(double[] sram, int sampleRate, double bandwidthFactor, 
								boolean withHarmonics, WeightingFunction.SplWeighting splWeighting) {

		this.sampleRate = sampleRate;
		this.bandwidthFactor  = bandwidthFactor;
		this.splWeighting = splWeighting;
		this.spectrum = weighting.applyWeighting(sram, sampleRate, splWeighting);
		this.withHarmonics = withHarmonics;
		final int lastIndex = spectrum.length - 1;

		// find fundamental by search for maximum peak
		fundamentalBin = Analyser.indexOfMax(spectrum);
		
		// evaluate fundamental
		fundamentalFrequency = 0.5f * this.sampleRate / spectrum.length * fundamentalBin;
					
		// ignore signals less than -100 dB
		final int aboveCutoff = 5;
		// For a fundamental at or below bin 5 the amplitude is read from bin 5.
		fundamentalAmplitude = spectrum[Math.max(fundamentalBin, aboveCutoff)];

		// 1.0e-5 is -100 dB. Ratios stay 0 unless harmonics are requested and the peak lies above
		// bin 5.
		if (this.withHarmonics && fundamentalAmplitude > 1.0e-5 && fundamentalBin > aboveCutoff) {
			// compute harmonic distortions
			// number of harmonics including fundamental but only up to Nyquist frequency
			final int harmonicCount = (int) Math.ceil(0.5f * this.sampleRate / fundamentalFrequency);
			double sumSquares = 0;
			// sum over the harmonics starting with order 2
			for (int k = 2; k < harmonicCount; k++) {
				final float frequencyK = k * fundamentalFrequency;
				double harmonicK = peakNear(frequencyK);
				sumSquares += harmonicK * harmonicK;
			}
			// A harmonic at or beyond the last bin leaves its ratio at 0.
			if (2 * fundamentalBin < lastIndex)
				harmonic2Ratio = peakNear(2.0f * fundamentalFrequency) / fundamentalAmplitude;
			if (3 * fundamentalBin < lastIndex)
				harmonic3Ratio = peakNear(3.0f * fundamentalFrequency) / fundamentalAmplitude;
			if (5 * fundamentalBin < lastIndex)
				harmonic5Ratio = peakNear(5.0f * fundamentalFrequency) / fundamentalAmplitude;
			thdRatio = Math.sqrt(sumSquares / (fundamentalAmplitude * fundamentalAmplitude));

			// compute noise (including thd)
			double noiseSquares = 0;
			double meanSquares = 0;
			// Half-width of the band excluded around the fundamental, for example 16384 / 200 * 1
			// = 82 bins.
			final int bandWidthBins = (int) Math.round((spectrum.length / 200f) * bandwidthFactor);
			for (int i = 0; i < spectrum.length; i++) {
				meanSquares += spectrum[i] * spectrum[i];
				// bins 0 and 1 and the band around the fundamental are omitted for the noise
				if (i > 1 && (i < fundamentalBin - bandWidthBins || i > fundamentalBin + bandWidthBins)) {
					noiseSquares += spectrum[i] * spectrum[i];
				}
			}
			// The noise is related to the energy of all bins, not to the fundamental.
			noiseRatio = Math.sqrt(noiseSquares / meanSquares);
			
		}
		
		// average level is in relation to sample bandwidth
		double s = 0;
		for (double si : spectrum) {
			s += si * si;
		}
		s = s / bandwidthFactor;
		// Power sum, hence 10 * log10. A spectrum that is all zero gives -Infinity, which
		// getLevelString shows as "-".
		levelDb = 10 * Math.log10(s);		
	}

	/**
	 * Returns the maximum spectral value within the bins from 3 below up to
	 * (excluding) 3 above the bin of the given frequency, at least -1022.
	 * 
	 * @param frequency frequency to search at
	 * @return the maximum spectral value near the frequency
	 */
	private double peakNear(float frequency) {
		// This is the inverse of the bin-to-frequency mapping in the constructor. The window is
		// centerBin-3 up to centerBin+3, upper end excluded. If it is empty, -1022 is returned.
		int centerBin = Math.round(frequency * 2.0f * spectrum.length / sampleRate);

		double maxV = -1022.0;
		int end = Math.min(spectrum.length - 1, centerBin + 3);
		for (int i = centerBin - 3; i < end; i++) {
			maxV = Math.max(maxV, spectrum[i]);
		}

		return maxV;
	}

	/**
	 * @return the levelString
	 */
	public final String getLevelString() {
		String result = "-";
		if (levelDb != Double.NEGATIVE_INFINITY) {			
			result = format.format(levelDb) + " " + Localizer.translate("UNIT_DBFS") + " " + 
				     splWeighting.toString();
		}
		return result;
	}

	/**
	 * @return the fundamental level String
	 */
	public final String getFundamentalLevelString() {
		// Below -100 dBFS the level is shown as "-".
		if (fundamentalAmplitude < 1.0e-5) {
			return "-";
		}
		return format.format(20 * Math.log10(fundamentalAmplitude)) + " " + Localizer.translate("UNIT_DBFS") + " " + 
		       splWeighting.toString();
	}

	public final String getDistortionString(int index) {
		String result = "-";
		DistortionInfo.DistortionFormat format = getDistortionFormat();
		
		if (withHarmonics) {
			double value = Double.MAX_VALUE;
			// Index 0 is THD, 1 is noise, and 2, 3 and 5 are the harmonic ratios.
			switch (index) {
			  case (0): value = thdRatio; break;
			  case (1): value = noiseRatio; break;
			  case (2): value = harmonic2Ratio; break;
			  case (3): value = harmonic3Ratio; break;
			  case (5): value = harmonic5Ratio; break;
			  default: 
			}

			if (format == DistortionInfo.DistortionFormat.PERCENT) {
				value *= 100;
				// Above 1 % one decimal is shown, between 0.0001 % and 1 % four decimals, and
				// otherwise "-". Example: ratio 0.0032 is shown as "0.3200 %".
				if (value > 1) {
					result = DistortionCalculator.format.format(value) + " %";
				} else if (value > 0.0001) {
					result = preciseFormat.format(value) + " %";
				}
			} else if (format == DistortionInfo.DistortionFormat.DECIBEL) {
				// 1.0e-7 is -140 dB. Example: ratio 0.01 is shown as "-40.0 dB".
				if (value > 1.0e-7) {
					result = DistortionCalculator.format.format(20 * Math.log10(value)) + " " + Localizer.translate("UNIT_DB");
				}
			}
			if (!result.equals("-") && index == 1) {
				// i.e. only for noise ratio
				result += " " + splWeighting.toString();
			}
		}
		return result;
	}

	public static DistortionInfo.DistortionFormat getDistortionFormat() {
		return distortionFormat;
	}

	/**
	 * This is static, so the format changes for every instance at once.
	 */
	public static void setDistortionFormat(DistortionInfo.DistortionFormat distortionFormat) {
		DistortionCalculator.distortionFormat = distortionFormat;
	}

	/**
	 * computed in constructor -> need getter
	 * @return the fundamentalBin
	 */
	public final int getFundamentalBin() {
		return fundamentalBin;
	}
	
}
