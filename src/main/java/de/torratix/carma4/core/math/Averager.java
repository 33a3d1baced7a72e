package de.torratix.carma4.core.math;

import de.torratix.carma4.core.util.SplModeSettings;
import de.torratix.carma4.core.util.localization.Localizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Klasse zum Mittelwertbildung von errechneten Daten basierend auf
 * einfacher linearer Mittelwertbildung, Spitzenwerthaltung oder gleitendem Mittel gemäß (1-a) * avg + a * value
 */
public final class Averager {
	/**
	 * Anzahl der für die Mittelwertbildung zur Verfügung stehenden Frames (Messungen)
	 */
	private int frameCount= 0;
	/**
	 * Queue mit Meßwerten für die lineare Mittelwertbildung
	 */
	private ArrayList history= new ArrayList();
	/**
	 * Summe der historischen Meßwerte für rasche Mittelung
	 */
	private double[] sum= new double[1];
	/**
	 * letzter gemittelter Meßwert
	 */
	private double[] average= null;
	
	private double[] accumulator= null;
	
	private boolean manual= false;

	public enum AverageType {
		NO_AVERAGING(0,0),
		PEAK_HOLD(1,0),
		EXPONENTIAL(1,0.5),
		LINEAR04(4,0),
		LINEAR16(16,0),
		LINEAR32(32,0),
		LINEAR64(64,0),
		LINEAR128(128,0),
		/**
		 * Integer.MAX_VALUE means the frame limit never ends manual averaging.
		 */
		LINEAR_MANUALLY(Integer.MAX_VALUE,0);

		private int averageSize= 8;
		private double alpha= 0.5;
		AverageType(final int averageSize, final double alpha) {
			this.averageSize= averageSize;
			this.alpha= alpha;
		}

		@Override
		public final String toString() {
			return Localizer.translate(this.name().toString());
		}

		public final int getAverageSize() {
			return averageSize;
		}

		public final double getAlpha() {
			return alpha;
		}
	}

	final class Frame2 {
		double[] values;
		public Frame2(double[] values) {
			this.values= values;
		}
	}

	/**
	 * Copies the first size values, so the caller may reuse data, which must hold at least size
	 * entries. A new size clears the history and restarts sum at zero.
	 */
	public final void addFrame(final double[] data, final int size) {
		if (sum.length != size  ) {
			history.clear();
			sum= new double[size];
		}
		final double[] frame= new double[size];
		System.arraycopy(data, 0, frame, 0, size);
		// After each call the history holds at most one frame. The previous frame is subtracted as
		// the new one is added, so sum ends up equal to the latest frame.
		if (history.size() > 0) {
			final double[] op= ((Frame2)history.get(0)).values;
			history.add(new Frame2(frame));
			updateSum(frame, op);
			if (history.size() > 1) {
				history.remove(0);
			}
		} else {
			// The first frame is added against zeros.
			final double[] op= new double[size];
			history.add(new Frame2(frame));
			updateSum(frame, op);
		}
	}

	private void updateSum(final double[] add, final double[] subtract) {
		for (int i = 0; i < sum.length; i++) {
			sum[i] += add[i] - subtract[i];
		}
	}

	/**
	 *
	 * @param avgType Art der Mittelwertbildung
	 * @param rate Rate für die Anwendung der EQ-Bänder
	 * @param eqBands anzuwendende EQ-Bänder
	 * @param spectrumWindow Fensterfunktion für das Spektrum
	 * @param settings optionale Skalierung der Daten, darf null sein
	 * @return den gemittelten Spektrumswert
	 */
	public final double[] computeAverage(final AverageType avgType, final int rate, final List eqBands, final WindowFunction.WindowType spectrumWindow, final SplModeSettings settings) {
		double[] data= null;
		if (history.size() > 0) {
			// Works on a copy, so sum keeps its raw values.
			final double[] values= new double[sum.length];
			System.arraycopy(sum, 0, values, 0, sum.length);
			double[] ds= Analyser.applyEqBands(values, eqBands, rate);
			// optional skalieren, ansonsten bleiben die Daten unverändert
			if (settings != null) ds= settings.scaleSamples(ds);
			final double[] window= WindowFunction.makeSymmetricWindow(ds.length, spectrumWindow);
			// Amplitude scaling is 2/(N * coherent gain); for example, N=1024 and a gain of 0.5
			// give 1/256.
			data= Analyser.scaledConvolutionMagnitude(ds, window, 2.0 / (ds.length * spectrumWindow.getCoherentGain()));
			// On first use or a size change the buffers restart. Manual and no-averaging modes
			// start at zero without counting a frame; the other modes take this frame as frame 1.
			if (average == null || average.length != data.length ) {
				average= new double[data.length];
				accumulator= new double[data.length];
				frameCount= 0;
				if (avgType != AverageType.LINEAR_MANUALLY && avgType != AverageType.NO_AVERAGING) {
					System.arraycopy(data,0,average, 0, data.length);
					System.arraycopy(data,0,accumulator, 0, data.length);
					frameCount++;
				}
			} else {
				// Linear modes add frames until frameCount reaches averageSize (LINEAR04 stops
				// after 4), after which average stays fixed until reset. LINEAR_MANUALLY has no
				// such limit and adds frames only while manual is set.
				if (avgType.getAverageSize() > 1) {
					boolean findPeak= false;
					if (avgType == AverageType.LINEAR_MANUALLY) {
							if (manual) {
								findPeak= true;
							}
					} else {
						if (frameCount < avgType.getAverageSize()) {
							findPeak= true;
						}
					}
					if (findPeak) {
						frameCount++;
						for (int i = 0; i < data.length; i++) {
							accumulator[i]= accumulator[i] + data[i];
							average[i]= accumulator[i] / frameCount;
						}
					}
				} else {
					// Sizes 0 and 1 land here; NO_AVERAGING leaves average unchanged.
					if (avgType == AverageType.PEAK_HOLD) {
						for (int i = 0; i < data.length; i++) {
							average[i]= Math.max(average[i], data[i]);
						}
					} else if (avgType == AverageType.EXPONENTIAL) {
						final double alpha= avgType.getAlpha();
						for (int i = 0; i < data.length; i++) {
							// gleitender Mittelwert:
							// neuer Mittelwert = alter av + alpha * (value - alter av)
							double value= data[i];
							// For example, alpha 0.5, average 10 and value 20 give 15.
							value= average[i] + alpha * (value - average[i]);
							average[i]= value;
						}
					}
				}
			}
		}
		// Returns the current spectrum, not the average; getAverage returns the average.
		return data;
	}

	public final void setManual(final boolean manual) {
		this.manual= manual;
	}

	public final int getFrameCount() {
		return frameCount;
	}

	public final double[] getAverage() {
		return average;
	}

	/**
	 * Does nothing while no average exists, so frameCount is kept in that case.
	 */
	public final void reset() {
		if (average != null) {
			synchronized (average) {
				average= null;
				accumulator= null;
				frameCount= 0;
			}
		}
	}
}
