package de.torratix.carma4.core.math;

import de.torratix.carma4.core.util.localization.Localizer;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Daten und Funktionen zur Bestimmung der Verzerrungen eines Systems
 * Speichert zudem die Spektren der Klirrlinien.
 */
public class DistortionInfo {
	/**
	 * Format für Prozentzahl
	 */
	private static DecimalFormat preciseFormat= new DecimalFormat("##0.0000");
	/**
	 * Format für Dezibelzahl
	 */
	private static DecimalFormat shortFormat= new DecimalFormat("##0.0");
	/**
	 * (Referenz-)arrays
	 */
	private double[] reference;
	/**
	 * Spektren (Klirr)
	 *
	 * @see de.torratix.carma4.core.math.DistortionInfo.Spectrum
	 */
	private Map spectra= new HashMap();

	/**
	 * @param values Referenzwerte als reel-Array
	 */
	public DistortionInfo(final double[] values) {
		this.reference= values;
	}


	/**
	 * Legt ein Spektrum unter dem Index ab
	 *
	 * @param index Schlüssel des Spektrums
	 * @param spectrum das Spektrum
	 */
	public final void putSpectrum(final int index, final Spectrum spectrum) {
		// The int key is boxed, so formatDistortion finds the spectrum only under the same index.
		spectra.put(index, spectrum);
	}


	/**
	 * Spektrum einer Klirrmessung
	 */
	public static class Spectrum {
		private int divisor;
		private int count;
		private int startIndex;
		private double[] values;

		/**
		 *
		 * @param divisor Teiler für die Bestimmung der höchsten Harmonischen, -1 entspricht 2
		 * @param count Anzahl
		 * @param start Startindex
		 * @param fftValues Spektrumswerte
		 */
		public Spectrum(final int divisor, final int count, final int start, final double[] fftValues) {
			this.divisor= divisor;
			this.count= count;
			this.startIndex= start;
			this.values= fftValues;
		}

		/**
		 * @return die Spektrumswerte
		 */
		public final double[] getValues() {
			return values;
		}

		/**
		 * @return den Startindex
		 */
		public final int getStartIndex() {
			return startIndex;
		}

		public final int getMaxHarmonic() {
			// Rounds length/divisor and subtracts one: 100 values with divisor 3 give 32, and with
			// -1 give 49.
			return Math.round( (float)values.length / (divisor == -1 ? 2 : divisor))-1;
		}
	}

	/** Einheiten für den Klirrfaktor
	 * @see de.torratix.carma4.core.math.DistortionInfo
	 *
	 **/
	public enum DistortionFormat {
		/**
		 * Unit keys are looked up through Localizer, as are the constant names in toString.
		 */
		DECIBEL("UNIT_DB"),	PERCENT("UNIT_PERCENT");

		private String unit;
		DistortionFormat(final String unit) {this.unit= unit;}

		@Override
		public final String toString() {
			return Localizer.translate(this.name().toString());
		}

		public final String getUnitName() {
			return Localizer.translate(unit);
		}
	}

	/**
	 *
	 *
	 * @param index Schlüssel des Spektrums
	 * @param harmonic Index der Harmonischen
	 * @param dfor Ausgabeformat (Prozent oder Dezibel)
	 * @return die formatierte Verzerrung oder "-"
	 */
	public final String formatDistortion(final int index, final int harmonic, final DistortionFormat dfor) {
		double dB= Double.NEGATIVE_INFINITY;

		if (spectra.containsKey(index)) {
			final double[] values= ((Spectrum)spectra.get(index)).getValues();
			int startIndex= ((Spectrum)spectra.get(index)).getStartIndex();
			// Only harmonics above startIndex and inside both arrays yield a level; otherwise the
			// result is "-".
			if (harmonic < reference.length && harmonic < values.length && harmonic > startIndex)
				dB= values[harmonic]-reference[harmonic];
		}

		String normHarmonic= "-";
		if (dB != Double.NEGATIVE_INFINITY && dfor == DistortionFormat.PERCENT) {
			// dB is the level relative to the reference. -20 dB gives 10 and prints as "10.0"; -60
			// dB gives 0.1 and prints as "0.1000". Values at or below 0.0001 percent, near -180
			// dB, print as "-".
			double factor= 100*Math.pow(10,dB/20);
			if (factor > 1) {
				normHarmonic= shortFormat.format(factor)+" "+dfor.getUnitName() ;
			} else if (factor > 0.0001) {
				normHarmonic= preciseFormat.format(factor)+" "+dfor.getUnitName() ;
			}
		} else if (dB > -160 && dfor == DistortionFormat.DECIBEL)  {
			normHarmonic= shortFormat.format(dB)+" "+dfor.getUnitName() ;
		}
		return normHarmonic;
	}

}
