package de.torratix.carma4.core.math;

/**
 * Deconvolves the answer to an MLS of order 16 into an impulse response
 * by a fast Hadamard transform. The prepare method has to be called once
 * with the MLS to set up the permutation tables.
 */
public final class MlsDeconvolver {
	/**
	 * forward permutation array
	 */
	private int[] forwardPermutation;
	
	/**
	 * inverse permutation array
	 */
	private int[] inversePermutation;
	
	/**
	 * @param samples MLS measurement answer
	 * @return IR answer signal
	 */
	public final double[] deconvolve(final double[] samples) {
		double fac = 1.0 / (1 << 16);
		// prepare must have run before, otherwise the permutation tables are null.
		int[] permutation = forwardPermutation;

		// The transform touches indices up to 65535, so samples needs at least 65535 values. The
		// result has samples.length + 1 entries.
		double[] linear = new double[samples.length + 1];
		linear[0] = 0.0;

		int limit = Math.min(samples.length, permutation.length);
		for (int i = 0; i < limit; i++) {
			linear[permutation[i]] = samples[i];
		}
		
		// fast Hadamard transform of order 16, in place
		int blockSize = 1 << 16;
		// There are 16 stages of sum/difference butterflies, with the block size halving from
		// 65536 down to 2.
		for (int stage = 0; stage < 16; stage++) {
			int half = blockSize >> 1;
			for (int k = 0; k < half; k++) {
				for (int i = k; i < (1 << 16); i += blockSize) {
					int j = i + half;
					double sum = linear[i] + linear[j];
					linear[j] = linear[i] - linear[j];
					linear[i] = sum;
				}
			}
			blockSize >>= 1;
		}

		// reorder with the inverse permutation and scale by 1 / 65536
		int[] inverse = inversePermutation;
		double[] transformed = linear.clone();
		for (int z = 0; z < ((1 << 16) - 1); z++) {
			linear[z] = transformed[inverse[z]] * fac;
		}
		// Only indices 0..65534 carry the result.
		linear[(1 << 16) - 1] = 0.0;

		return linear;
	}

	/**
	 * prepares the permutation tables for the given MLS
	 * 
	 * @param maxLengthSequence the MLS values (0 or 1)
	 */
	public final void prepare(final int[] maxLengthSequence) {

		final int[] mls = maxLengthSequence;

		final int order = 16;
		// The period of an order-16 MLS: 65535.
		final int mlsLength = (1 << order) - 1;
		
		int[] inverse = new int[mlsLength];
		int[] y = new int[mlsLength];
		int[] j = new int[order];

		// tag each position with the preceding 16 sequence values as a binary word
		for (int x = 0; x < mlsLength; x++) {
			y[x] = 0;
			for (int k = 0; k < order; k++) {
				// The tag has mls[x] as its highest bit and mls[x-15] as its lowest, wrapping
				// around the period. Values must be 0 or 1.
				y[x] += mls[(x + mlsLength - k) % mlsLength] << (order - 1) - k;
			}

			// remember the positions whose tag is a single power of two
			for (int k = 0; k < order; k++) {
				// In an MLS every nonzero 16-bit word occurs once per period, so each single-bit
				// word marks one position.
				if (y[x] == (1 << k)) {
					j[k] = x;
				}
			}
		}

		// inverse permutation table
		for (int x = 0; x < mlsLength; x++) {
			inverse[x] = 0;
			for (int k = 0; k < order; k++) {
				inverse[x] += mls[(mlsLength + j[k] - x) % mlsLength] * (1 << k);
			}
		}
		inversePermutation = inverse;

		// forward permutation table
		int[] permutation = new int[mlsLength];
		for (int x = 0; x < mlsLength; x++) {
			permutation[x] = 0;
			for (int q = 0; q < order; q++) {
				// This builds the same word as the tag y[x] above.
				permutation[x] += mls[(x + mlsLength - q) % mlsLength] * (1 << (order - 1) - q);
			}
		}
		
		forwardPermutation = permutation;
	}
}
