package de.torratix.carma4.core.math;

import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.util.SplModeSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a measured impulse response into the linear part and the harmonic orders 2..10, then
 * keeps one magnitude spectrum per range plus the accumulated total of orders 2..10.
 */
public class DistortionAnalyser {
	// ranges[0] = unused placeholder, ranges[1] = linear part, ranges[k] = range for harm. distortion of order k
	private List /*<DistortionRange>*/ ranges;
	private List /*<double[]>*/ freqDataList = new ArrayList /*<double[]>*/();
	private int selectedIndex = -1;
	
	public DistortionAnalyser(final CarmaChannel data, final int sampleRate, boolean legacyAuralDist, final SplModeSettings splMode) {
		calculateRanges(data, sampleRate, legacyAuralDist, splMode);
	}
	
	public final void calculateRanges(final CarmaChannel data, final int sampleRate, boolean legacyAuralDist, final SplModeSettings splMode) {
		ranges = new ArrayList /*<DistortionRange>*/();

		// uncompressed data, start at this index to compensate correctly for delay time
		double[] data_ = data.getIrRawMeasData();
		// Without raw data the ranges list stays empty and the spectra are not recomputed, so
		// freqDataList keeps its previous contents.
		if (data_ == null) return;
		final int originalStartIndex = Math.max(0, data.getIrStartIndex());

		// range starts for the linear part and the harmonic orders 2..10

		final int rangeStart[] = new int[11];
		rangeStart[0] = rangeStart[1] = 0;

		// scale range params to actual length of measured IR
		final int scale = (int) Math.floor(data_.length / 65335.0f);

		/*
		 * distance [in samples] between order 1 and next higher order
		 */
		int diff = 2918; // default
		if (legacyAuralDist) {
			diff = 3105;
		} else if (sampleRate < 48000) {
			diff = 2950;
		}
		// order k starts log2(1/k) * diff * scale samples relative to the linear part,
		// only computed if there is a start index
		for (int k = 2; k <= 10 && originalStartIndex > 0; k++) {
			// log2(1/k) is negative, so higher orders lie further left. Example with diff 2918 and
			// scale 2: k = 2 gives -5836, and k = 10 gives -3.3219 * 5836 = -19387.
			rangeStart[k] = (int) Math.round(Math.log(1.0 / k) / Math.log(2.0) * (diff * scale));
		}

		double[] shiftedData = Analyser.circularShift(data_, -originalStartIndex);
		// now move order 10 block so that start at 0, keep others at the same place
		shiftedData = Analyser.circularShift(shiftedData, -rangeStart[10]);

		// the starting index for each range, separated for 2nd. 3rd. ... 10th. order
		// higher orders are more to the "left" of the starting block
		// (last one is the 10th order at the very left after the shift above)
		int offsetIndex = -rangeStart[10];

		// now crop the individual ranges

		int start = 0;
		int length = 0;
		double[] rangeData = null;

		for (int k = 0; k < rangeStart.length; k++) {
			if (k <= 0) {
				// irrelevant
				ranges.add(new DistortionRange(k, 0, 0, null));

			} else if (k == 1) {
				// linear part
				start = offsetIndex + rangeStart[1];
				// rangeStart[1] is 0, so the linear part reaches up to the start of order 2, for
				// example 0 - (-5836) = 5836 samples.
				length = rangeStart[1] - rangeStart[2];
				rangeData = new double[length];
				System.arraycopy(shiftedData, start, rangeData, 0, length);
				if (splMode != null && splMode.isSplModeEnabled()) {
					double[] newData = splMode.scaleSamples(rangeData);
					rangeData = newData;
				}
				ranges.add(new DistortionRange(k, start, length, rangeData));
			
			} else {
				// k = 2..10: each range extends up to the start of the next lower order
				final int overlap = rangeStart[Math.max(2, k) - 1] - rangeStart[Math.max(2, k)];

				start = offsetIndex + rangeStart[k];
				length = overlap;
				rangeData = new double[length];
				// start + length must not exceed shiftedData.length, otherwise arraycopy throws.
				System.arraycopy(shiftedData, start, rangeData, 0, length);
				if (splMode != null && splMode.isSplModeEnabled()) {
					double[] newData = splMode.scaleSamples(rangeData);
					rangeData = newData;
				}
				ranges.add(new DistortionRange(k, start, length, rangeData));
			}
		}

		// Spectra use the FFT size that the analyser holds at this moment.
		calculateSpectra(Analyser.getInstance().getFftSize());
	}
	
	/**
	 * The resulting list has an empty array at index 0, spectra for indices 1..10, and the total
	 * as the last entry. The list is rebuilt from scratch, so repeated calls don't add up.
	 */
	public final void calculateSpectra(final int fftSize) {
		freqDataList.clear();
		WindowFunction.WindowType windowType = Analyser.getInstance().getWindowType();

		for (int i = 0; i < ranges.size(); i++) {
			if (i <= 0) {
				freqDataList.add(new double[0]);
				continue;
			}
			DistortionRange range = (DistortionRange) ranges.get(i);
			// The window spans the range, or only the first fftSize samples of it when the range
			// is longer.
			double[] window = WindowFunction.computeWindow(0, Math.min(range.length, fftSize),
					                                       fftSize, windowType);
			WindowFunction.applyLeadingWindow(window, 0, 20, windowType);
			final double[] tmp = Analyser.convolvedMagnitude(range.data, window);
			// For order k, bin i is moved to bin i / k, so the k-th harmonic lands on the bin of
			// its fundamental. Order 1 is only cut at 95 %.
			final double[] spectra = spreadBins(tmp, i);
			
			freqDataList.add(spectra);
		}
		
		// calculate total (accumulated) distortion:
		double[] total = new double[((double[]) freqDataList.get(2)).length];

		// The total has not been added yet, so this sums orders 2..10 as a root of the summed
		// squares per bin.
		for (int i = 2; i < freqDataList.size(); i++) {
			final double[] distData = (double[]) freqDataList.get(i);
			for (int j = 0; j < distData.length; j++) {
				total[j] += distData[j] * distData[j];
			}
		}

		for (int i = 0; i < total.length; i++) {
			total[i] = Math.sqrt(total[i]);
		}
		freqDataList.add(total);
	}

	public final int getRangeLength(int rangeIndex) {
		int length = 0;

		if (rangeIndex != -1 && rangeIndex < ranges.size()) {
			length = ((DistortionRange) ranges.get(rangeIndex)).length;
		} else if (rangeIndex == -1 && ranges.size() > 2) {
			length = ((DistortionRange) ranges.get(2)).length;
		}
		return length;
	}

	/*
	 * Moves bin i of the input to bin i / rangeNum of the output,
	 * for the lower 95 % of the bins.
	 */
	private static double[] spreadBins(final double[] in, final int rangeNum) {
		double[] out = new double[in.length];
		final int cutoff95 = Math.round(0.95f * out.length);
		for (int i = 0; i < cutoff95; i++) {
			// Several input bins can map to one target, and the last write wins. With rangeNum 3,
			// bins 2, 3 and 4 all round to 1, so out[1] = in[4]. Bins above about 95 % / rangeNum
			// stay 0.
			final int target = Math.round(i / (float) rangeNum);
		    out[target] = in[i];
		}
		return out;
	}

	public final double[] getSpectrum(int rangeIndex) {
		if (rangeIndex >= freqDataList.size()) return null;
		
		// -1 selects the last entry, which is the total. Indices below -1 make get() throw.
		if (rangeIndex == -1) {
			return (double[]) freqDataList.get(freqDataList.size() - 1);
			
		} else {
			return (double[]) freqDataList.get(rangeIndex);
		}
	}
	
	public static final class DistortionRange {
		int length;
		private int start;
		private int order;
		double[] data;
		
		public DistortionRange(final int order, final int start,
							   final int length, final double[] data) {
			this.order = order;
			this.start = start;
			this.length = length;
			this.data = data;
		}
		
		@Override
		public final String toString() {
			return "DistortionRange k" + order + ": " + start + "|" + length;
		}
	}
}
