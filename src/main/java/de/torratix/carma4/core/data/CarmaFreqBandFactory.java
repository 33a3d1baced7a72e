/*
 * Builds lists of CarmaFreqBand for a chosen octave resolution. Full and third octaves come from
 * fixed tables with hand-set edges. Sixth, twelfth and twenty-fourth octaves are computed as
 * geometric series of centers, and CarmaFreqBand derives their edges itself.
 */
package de.torratix.carma4.core.data;

import de.torratix.carma4.core.util.localization.Localizer;

import java.util.ArrayList;

public class CarmaFreqBandFactory {

	/**
	 * Each constant carries the denominator n of its 1/n-octave band width.
	 */
	public enum FreqBands {
		BAND_NONE(0), 
		BAND_1_1(1), 
		BAND_1_3(3), 
		BAND_1_6(6), 
		BAND_1_12(12), 
		BAND_1_24(24);

		private int octaveOrder = 1;
		
		FreqBands(int octaveOrder) {
			this.octaveOrder = octaveOrder;
		}
		
		/**
		 * Returns the constant's name passed through the localizer rather than the raw enum name.
		 */
		public final String toString() {
			return Localizer.translate(FreqBands.this.name().toString());
		}

		public final int getOctaveOrder() {
			return octaveOrder;
		}
	}

	public static ArrayList getFreqBandList(FreqBands option) {
		ArrayList fbl = new ArrayList();

		switch (option) {
		case BAND_1_1:
			addFullOctaveFreqs(fbl);
			break;
		case BAND_1_3:
			addThridOctaveFreqs(fbl);
			break;
		case BAND_1_6:
		case BAND_1_12:
		case BAND_1_24:
			calcAndAddCarmaFreqBand(fbl, option);
			break;
		// BAND_NONE ends up here, so the returned list stays empty.
		default:
			break;
		}
		return fbl;
	}

	private static void calcAndAddCarmaFreqBand(ArrayList fbl, FreqBands option) {

		double fmin = 10.0;
		double fmax = 20000.0;
		final int octaveOrder = option.getOctaveOrder();
		double fcenter = 0.0;
		// The exponent (20n/3 - i) / (10n/3) simplifies to 2 - 3i/(10n). Each step of i therefore
		// changes the center by a factor of 10^(3/(10n)), which is about 2^(1/n) since 10^0.3 ≈ 2.
		double freqHighCut = 20.0 / 3.0 * octaveOrder;
		double freqLowCut = 10.0 / 3.0 * octaveOrder;

		int c = octaveOrder * 20;

		// i runs down from 20n to 0, so the centers rise from 0.1 to 100000. For n = 6, i = 40
		// gives exactly 1000 and i = 39 gives about 1122.
		for (int i = c; i >= 0; i--) {
			fcenter = 1000.0 * Math.pow(10.0, (freqHighCut - i) / freqLowCut);

			// Only centers between 10 and 20000 are kept; the rest of the series is skipped.
			if (fcenter > fmax || fcenter < fmin)
				continue;

			fbl.add(new CarmaFreqBand(fcenter, octaveOrder));
		}
	}

	private static void addFullOctaveFreqs(ArrayList fbl) {
		// fixed band limits for full octaves
		fbl.add(new CarmaFreqBand(16, 1, 11, 22));
		fbl.add(new CarmaFreqBand(31.5, 1, 22, 44));
		fbl.add(new CarmaFreqBand(63, 1, 44, 88));
		fbl.add(new CarmaFreqBand(125, 1, 88, 177));
		fbl.add(new CarmaFreqBand(250, 1, 177, 355));
		fbl.add(new CarmaFreqBand(500, 1, 355, 710));
		fbl.add(new CarmaFreqBand(1000, 1, 710, 1420));
		fbl.add(new CarmaFreqBand(2000, 1, 1420, 2840));
		fbl.add(new CarmaFreqBand(4000, 1, 2840, 5680));
		fbl.add(new CarmaFreqBand(8000, 1, 5680, 11360));
		fbl.add(new CarmaFreqBand(16000, 1, 11360, 22720));

	}

	/**
	 * The third-octave table runs from 10 to 20000 with its edges given directly, so the band
	 * constructor computes nothing.
	 */
	private static void addThridOctaveFreqs(ArrayList fbl) {
		fbl.add(new CarmaFreqBand(10, 3, 8.9, 11.2));
		fbl.add(new CarmaFreqBand(12.5, 3, 11.2, 14.1));
		fbl.add(new CarmaFreqBand(16, 3, 14.1, 17.8));
		fbl.add(new CarmaFreqBand(20, 3, 17.8, 22.4));

		fbl.add(new CarmaFreqBand(25, 3, 22.4, 28.2));
		fbl.add(new CarmaFreqBand(31.5, 3, 28.2, 35.5));
		fbl.add(new CarmaFreqBand(40, 3, 35.5, 44.7));
		fbl.add(new CarmaFreqBand(50, 3, 44.7, 56.2));

		fbl.add(new CarmaFreqBand(63, 3, 56.2, 70.8));
		fbl.add(new CarmaFreqBand(80, 3, 70.8, 89.1));
		fbl.add(new CarmaFreqBand(100, 3, 89.1, 112));
		fbl.add(new CarmaFreqBand(125, 3, 112, 141));

		fbl.add(new CarmaFreqBand(160, 3, 141, 178));
		fbl.add(new CarmaFreqBand(200, 3, 178, 224));
		fbl.add(new CarmaFreqBand(250, 3, 224, 282));
		fbl.add(new CarmaFreqBand(315, 3, 282, 355));

		fbl.add(new CarmaFreqBand(400, 3, 355, 447));
		fbl.add(new CarmaFreqBand(500, 3, 447, 562));
		fbl.add(new CarmaFreqBand(630, 3, 562, 708));
		fbl.add(new CarmaFreqBand(800, 3, 708, 891));

		fbl.add(new CarmaFreqBand(1000, 3, 891, 1122));
		fbl.add(new CarmaFreqBand(1250, 3, 1122, 1413));
		fbl.add(new CarmaFreqBand(1600, 3, 1413, 1778));
		fbl.add(new CarmaFreqBand(2000, 3, 1778, 2239));

		fbl.add(new CarmaFreqBand(2500, 3, 2239, 2818));
		fbl.add(new CarmaFreqBand(3150, 3, 2818, 3548));
		fbl.add(new CarmaFreqBand(4000, 3, 3548, 4467));
		fbl.add(new CarmaFreqBand(5000, 3, 4467, 5623));

		fbl.add(new CarmaFreqBand(6300, 3, 5623, 7079));
		fbl.add(new CarmaFreqBand(8000, 3, 7079, 8913));
		fbl.add(new CarmaFreqBand(10000, 3, 8913, 11220));
		fbl.add(new CarmaFreqBand(12500, 3, 11220, 14130));

		fbl.add(new CarmaFreqBand(16000, 3, 14130, 17780));
		fbl.add(new CarmaFreqBand(20000, 3, 17780, 22390));
	}

	public static void main(String[] args) {
		// Computes the 1/12-octave list, discards it and terminates the JVM.
		getFreqBandList(FreqBands.BAND_1_12);
		System.exit(0);
	}

}
