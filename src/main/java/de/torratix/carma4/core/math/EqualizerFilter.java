package de.torratix.carma4.core.math;

import de.torratix.carma4.core.data.CarmaEqBand;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides filter functionality for Carma's equalizer.
 */
public final class EqualizerFilter {
	/**
	 * impulse response for the convolution mode
	 */
	private double[] impulseResponse;

	/**
	 * linear convolved signal
	 */
	private double[] convOutput;
	
	/**
	 * overlap with previous block for overlap-add convolution
	 */
	private double[] overlap;
	
	/**
	 * ir spectrum
	 */
	private double[] irSpectrum;
	
	/**
	 * input spectrum
	 */
	private double[] inputSpectrum;
	
	/**
	 * product spectrum
	 */
	private double[] productSpectrum;

	/**
	 * fft engine
	 */
	private DoubleFFT_1D fftEngine;


	/**
     * convolution length
	 */
	private int convLength = 0;
	
	/**
     * conv length rounded to power of two
	 */
	private int fftSize = 0;

	/** 
	 * cached block size
	 */
	private int cachedBlockSize = -1;

	/**
	 * filter mode, 0 = biquad processing, else convolution
	 */
	private int filterMode = 0;
	
	private int fs = 48000;
	private boolean bypass = false;

	/**
	 * previous state variable (last input and last output), for biquad processing
	 */
	private double[] biquadState;

	/**
	 * Eq filter sections (corresponds to actual eq bands)
	 */
	private List /* <BiquadSection> */ sections = new ArrayList /* <biquadSection> */();
	
	/**
	 * overall gain of the filter     
	 */
	private double gain = 1;

	/**
	 * filterMode 0 selects biquad processing, and any other value selects convolution. An empty
	 * impulse response makes the overlap array size -1, which throws.
	 */
	public EqualizerFilter(ArrayList /* <CarmaEqBand> */ eqBands, float fs, double[] impulseResponse, final int filterMode) {
		// The rate is truncated, for example 44100.0f becomes 44100.
		this.fs = (int) fs;
		this.filterMode = filterMode;
		rebuildSections(eqBands);
		if (impulseResponse != null) {
			this.impulseResponse = impulseResponse;
			overlap = new double[impulseResponse.length - 1];
		}
	}
	
	private synchronized void rebuildSections(List /* <CarmaEqBand> */ eqBands) {
		// There are four state slots per band: x[n-1], x[n-2], y[n-1], y[n-2]. Rebuilding resets
		// all state to zero.
		biquadState = new double[4 * eqBands.size()];
		sections.clear();
		
		for (int i = 0; i < eqBands.size(); i++) {
			CarmaEqBand band = (CarmaEqBand) eqBands.get(i);
			// Don't consider inactive filters
			if (!band.isGainSet()) continue;

			double[][] coefficients = band.getEqCoefficients(fs);
			sections.add(new BiquadSection(coefficients));
		}
	}
	
	/**
	 * @param x the signal to be filtered
	 * @return the filtered signal
	 */
	public final double[] filter(final double[] x) {
		// target array
		double[] ram = new double[x.length];
		
		if (filterMode == 0) {
			for (int i = 0; i < x.length; i++) {
				// State persists between calls, so consecutive blocks filter as one continuous
				// signal. Each output is rounded to a whole number.
				ram[i] = Math.round(processSample(x[i], true));
			}
			return ram;
			
		} else if (impulseResponse != null) {
			// pre-apply static gain...
			double[] y = new double[x.length];
			for (int i = 0; i < x.length; i++) {
				// Gain is applied here because the convolution path does not go through
				// processSample.
				y[i] = gain * x[i];
			}

			// ... then call convolution method
			return convolveOverlapAdd(y, x.length);
		}

		// Convolution mode without an impulse response returns only zeros.
		return ram;
	}
	
/* ========================================================================== */
/* =============================== IIR part ================================= */
/* ========================================================================== */

	/*
	 * Returns the output of the filter for the given sample
	 * @param[in] x current sample
	 * @param[in] filterEq if true, the Eq filter is applied
	 * @return y output
	 */
	private double processSample(double x, boolean filterEq) {
		double y;
		/* Static Gain */
		y = gain * x;

		// Dynamic Eq
		if (filterEq) {
			// apply the filter sections in cascade
			for (int i = 0; i < sections.size(); i++) {
				y = processSection(y, ((BiquadSection) sections.get(i)), i);				
			}
			
		}
		return y;
	}

	/**
	 * updates the biquad coefficients with the new sample rate,
	 * applies only to the eq, not to the convolution mode
	 * 
	 * @param fs new sample rate
	 */
	public final synchronized void updateSampleRate(ArrayList /* <CarmaEqBand> */ bands, float fs) {
		this.fs = (int) fs;
		rebuildSections(bands);
	}

	/**
	 * Processes one sample with the biquad section m, using and updating its state.
	 */
	private double processSection(double xn, BiquadSection section, int m) {
		// calculate output        
		final double yn =   section.b0*xn + section.b1*biquadState[4*m]
						  + section.b2*biquadState[4*m + 1] - section.a1*biquadState[4*m + 2] 
						  - section.a2*biquadState[4*m + 3];

		// write previous inputs/outputs           
		biquadState[4*m + 1] = biquadState[4*m];
		biquadState[4*m] = xn;        
		biquadState[4*m + 3] =  biquadState[4*m + 2];
		biquadState[4*m + 2] = yn;
		
		return yn;
	}

/* ========================================================================== */
/* ================================ FIR part ================================ */
/* ========================================================================== */

	/**
	 * @param[in] ir (impulse response)
	 * @param[in] filterType mode of the filter
	 */
	public final synchronized void setImpulseResponse(double[] ir, final int filterType) {
			this.impulseResponse = ir;
			if (impulseResponse != null) {
				// The new overlap starts at zero, so the tail of the previous response is dropped.
				this.overlap = new double[ir.length - 1];
			}
			// This forces the IR spectrum and buffers to be rebuilt on the next block.
			this.cachedBlockSize = -1;
			
			filterMode = filterType;
	}
    
    /**
     * implements overlap/add convolution
     * @param[in] y signal to be convolved
     * @param[in] blockSize number of samples to be processed
     * @return y output
     */
    private double[] convolveOverlapAdd(double[] y, final int blockSize) {
		// create all internal class members
    	final int length = blockSize;
		// Buffers and the IR spectrum are rebuilt only when the block length changes. The overlap
		// is kept.
		if (cachedBlockSize != length) {
			cachedBlockSize = length;
			
			// length of the linear convolution
			convLength = impulseResponse.length + length - 1;
			convOutput = new double[convLength];

			// ==> FFT
			// smallest power of two above convLength, at least 4096.
			int size = 4096;
			// The size is strictly above convLength and at least 4096. Example: IR 1000 and block
			// 4096 give 5095, so the size is 8192.
			while (size <= convLength) {
				size <<= 1;
			}
			fftSize = size;
			
			// realForwardFull needs 2 * n doubles for the interleaved real and imaginary spectrum.
			irSpectrum = new double[2 * fftSize];
			inputSpectrum = new double[2 * fftSize];
			productSpectrum = new double[2 * fftSize];
			fftEngine = Analyser.getFft(fftSize);
			
			// prepare the IR spectrum for convolution
			System.arraycopy(impulseResponse, 0, irSpectrum, 0, impulseResponse.length);
			fftEngine.realForwardFull(irSpectrum);
		}
		
		/* 
		 * overlap/add convolution: the block is zero-padded, convolved via FFT,
		 * and the tail of the previous block is added.
		 */

		double[] output = new double[length];

		if (length > 0) {
			// perform FFT of the signal block
			for (int j = 0; j < length; j++)
				inputSpectrum[j] = y[j];
			// realForwardFull overwrites the array in place, so the padding must be zeroed for
			// every block.
			for (int i = length; i<inputSpectrum.length; i++)
				inputSpectrum[i] = 0;
			fftEngine.realForwardFull(inputSpectrum);
			
			// multiplication in the frequency domain
			for (int i = 0; i < fftSize; i++) {
				productSpectrum[2*i] = inputSpectrum[2*i] * irSpectrum[2*i] - inputSpectrum[2*i+1] * irSpectrum[2*i + 1]; //real
				productSpectrum[2*i+1] = inputSpectrum[2*i] * irSpectrum[2*i + 1] + inputSpectrum[2*i + 1] * irSpectrum[2*i]; //imag
			}

			// inverse FFT
			fftEngine.complexInverse(productSpectrum, true);

			// take the first convLength-values
			for (int i = 0; i<convLength; i++) {
				convOutput[i] = productSpectrum[2*i];
			}

			// add overlap from previous block
			for (int i = 0; i < overlap.length; i++) {
				// overlap holds the last impulseResponse.length - 1 samples of the previous
				// block's result.
				convOutput[i] = convOutput[i] + overlap[i];
			}

			// create output signal block
			for (int i = 0; i < length; i++) {
				output[i] = convOutput[i];
			}

			// save overlap for next block
			System.arraycopy(convOutput, length, overlap, 0, overlap.length);
		}
		
		return output;
    }
    
    
    /* ========================================================================== */
    /* ============================= static methods ============================= */
    /* ========================================================================== */

    /**
     * Static method that applies a biquad filter to the input
     * 
     * @param[in] b the numerator coefficients
     * @param[in] a the denominator coefficients
     * @param[in] u the input signal to be filtered
     * @return result the filtered signal
     */
    private static double[] biquadFilter(double[] b, double[] a, double[] u) {
        // The coefficients are normalized by a[0] per sample. State starts at zero on every call.
        double z1 = 0, z2 = 0;
        double temp1 = 0, temp2 = 0, temp3 = 0;  
        double[] result = new double[u.length];        

        // biquad filtering, direct form I 
        for (int k = 0; k < u.length; k++) {
            temp1 = b[0]/a[0]*u[k] + b[1]/a[0]*z1 + b[2]/a[0]*z2 - a[1]/a[0]*temp2 - a[2]/a[0] *temp3; // calculate filter output                
                
            // update state variables (shift registers)
            z2 = z1;
            z1 = u[k];
            temp3 = temp2;
            temp2 = temp1;
            // write result to output array
            result[k] = temp1;
        }
        
        return result;
    }

    /**
     * Static method that applies a EQ-Filter to the input
     * 
     * @param[in] coef numerator and denominator coefficients
     * @return result 
     */
    public static double[] biquadFilter(double[][] coef, double[] u) {
    	return biquadFilter(coef[0], coef[1], u);
    }
    
    /**
     * Applies all sections of the filter in cascade.
     * 
     * @param fc filter coefficients
     * @param u signal
     * @return the filtered signal, null if there are no sections
     */
    public static double[] applyFilterChain(FilterGenerator.FilterCoefficients fc, double[] u) {
    	// b's
    	double[] b = null;
        // a's
    	double[] a = null;
    	double[] output = null;
    	
    	for (int i = 0; i < fc.getSectionCount(); i++) {
    		a = fc.getDenominator(i);
    		b = fc.getNumerator(i);

    		// The first section reads u and later sections read the previous output. u itself is
    		// never written.
    		if (output == null) {
    			// first round -> use signal u
    			output = biquadFilter(a, b, u);
    		} else {
    			// else use output of last section as intermediate buffer
    			output = biquadFilter(a, b, output);
    		}
    	}
    	return output;
    }

	/**
	 * A struct to store the main eq filter biquad coefficients.
	 */
	final class BiquadSection {
		// direct form 1 IIR 
		/**
		 * b coefficients (numerator).
		 */
		public double b0, b1, b2;

		/**
		 * a coefficients (denominator).
		 */
		public double  a1, a2;
		
		private EqualizerFilter owner;

		/**
		 * Constructor filling the coefficients according to the decomposition in b0..a2.
		 * @param sectionCoefficients
		 */
		public BiquadSection(final double[][] sectionCoefficients) {
			owner = EqualizerFilter.this;
			/*
			 * Write b's and a's of the section, normalized with a0 = [1][0]
			 */
			double a0 = sectionCoefficients[1][0]; 

			// direct form 1 coefficients
			b0 = sectionCoefficients[0][0] / a0;
			b1 = sectionCoefficients[0][1] / a0;
			b2 = sectionCoefficients[0][2] / a0;
			a1 = sectionCoefficients[1][1] / a0;
			a2 = sectionCoefficients[1][2] / a0;
		}
	}
}
