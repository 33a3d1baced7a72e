/*
 * Holds one equalizer band's frequency, gain, Q and filter type. It converts these to and from
 * integer indexes into fixed lookup tables, so a band can be stored as four ints in a shared int
 * array and rebuilt later as a CarmaEqBand.
 */
package de.torratix.carma4.core.data;

public class CarmaEqBandInfo {
	public static final int[] DNX_FREQ_ARRAY = { 20, 21, 22, 24, 25, 26, 28, 29, 31, 33, 34, 36, 38, 41, 43, 45, 48, 50, 53, 56, 59, 63, 66, 70, 74, 78, 82, 87, 92, 97, 102, 108, 114, 120, 127, 134, 142, 150, 158, 167, 176, 186, 196, 207, 219, 231, 244, 258, 272, 287, 303, 320, 338, 357, 377, 398, 421, 444, 469, 495, 523, 552, 583, 615, 650, 686, 725, 765, 808, 853, 901, 951, 1004, 1060, 1120, 1182,
		1248, 1318, 1392, 1470, 1552, 1638, 1730, 1827, 1929, 2037, 2150, 2271, 2398, 2532, 2673, 2823, 2980, 3147, 3323, 3509, 3705, 3912, 4130, 4361, 4605, 4862, 5134, 5421, 5724, 6044, 6382, 6739, 7116, 7513, 7933, 8377, 8845, 9339, 9862, 10413, 10995, 11609, 12258, 12944, 13667, 14431, 15238, 16089, 16989, 17938, 18941, 20000 };

	public static final double[] DNX_Q_ARRAY = { 0.3, 0.36, 0.42, 0.5, 0.6, 0.7, 0.85, 1, 1.2, 1.41, 1.69, 2, 2.4, 2.8, 3.4, 4, 4.8, 5.7, 6.7, 8 };

	public static final double DNX_MIN_GAIN = -12;

	private double freq;
	private double gain;
	private double q;
	private CarmaEqBand.EqType type;

	public CarmaEqBandInfo() {
	}

	public CarmaEqBandInfo(double freq, double q, double gain, CarmaEqBand.EqType type) {
		this.freq = freq;
		this.gain = gain;
		this.q = q;
		this.type = type;
	}

	/**
	 * sets freq, gain, q, and type from an index list
	 * 
	 * @param freqIndex
	 * @param gainIndex
	 * @param qIndex
	 * @param typeIndex
	 */
	public void fromMapIndex(int freqIndex, int gainIndex, int qIndex, int typeIndex) {
		// Indexes past the end are clamped to the last entry, 20000.
		freq = DNX_FREQ_ARRAY[Math.min(freqIndex, DNX_FREQ_ARRAY.length - 1)];
		// Gain moves in half-unit steps above the minimum, so index 24 gives -12 + 24 * 0.5 = 0.
		gain = DNX_MIN_GAIN + gainIndex * 0.5;
		q = DNX_Q_ARRAY[qIndex];
		type = CarmaEqBand.EqType.values()[typeIndex];
	}

	/**
	 * put freq, gain, q, and type to an index list
	 * 
	 * @param map array of ints
	 * @param startIndex the index to start to put values in the list
	 */
	public void toMapIndex(int[] map, int startIndex) {
		// Writes four consecutive slots in the order frequency, gain, Q, type, the same order
		// fromMapIndex takes its arguments; map needs room up to startIndex + 3.
		map[startIndex] = getFreqIndex();
		map[startIndex + 1] = getGainIndex();
		map[startIndex + 2] = getQIndex();
		map[startIndex + 3] = getTypeIndex();
	}

	public double getFreq() {
		return freq;
	}

	public int getFreqIndex() {
		// The match uses double equality, so any freq not exactly equal to a table entry falls
		// back to index 66, which is 725 in the table.
		int value = 66;

		for (int i = 0; i < DNX_FREQ_ARRAY.length; i++) {
			if (freq == DNX_FREQ_ARRAY[i]) {
				value = i;
				break;
			}
		}

		return value;
	}

	public void setFreq(double freq) {
		this.freq = freq;
	}

	public double getGain() {
		return gain;
	}

	public int getGainIndex() {
		int index = 24;
		// The cast truncates toward zero: gain 3 gives 30, and gain -12.3 gives (int) -0.6 = 0.
		// Results outside 0..37 fall back to 24, which is gain 0.
		int temp = (int) ((gain - DNX_MIN_GAIN) * 2);
		if (temp >= 0 && temp <= 37)
			index = temp;
		return index;
	}

	public void setGain(double gain) {
		this.gain = gain;
	}

	public double getQ() {
		return q;
	}

	public int getQIndex() {
		// Q values with no exact table match fall back to index 5, which is 0.7.
		int value = 5;

		for (int i = 0; i < DNX_Q_ARRAY.length; i++) {
			if (q == DNX_Q_ARRAY[i]) {
				value = i;
				break;
			}
		}
		return value;
	}

	public void setQ(double q) {
		this.q = q;
	}

	public CarmaEqBand.EqType getType() {
		return type;
	}

	public int getTypeIndex() {
		return type.ordinal();
	}

	public void setType(CarmaEqBand.EqType type) {
		this.type = type;
	}

	public CarmaEqBand getEqBand(int index) {
		return new CarmaEqBand(index, this.freq, this.q, this.gain, this.type);
	}

}
