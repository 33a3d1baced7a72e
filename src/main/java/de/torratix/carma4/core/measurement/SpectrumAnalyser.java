package de.torratix.carma4.core.measurement;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.audio.SignalGenerator;
import de.torratix.carma4.core.data.CarmaCalData;
import de.torratix.carma4.core.data.CarmaCalDataSet;
import de.torratix.carma4.core.data.CarmaCalPoint;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.data.CarmaEqBand.EqType;
import de.torratix.carma4.core.data.CarmaFreqBand;
import de.torratix.carma4.core.data.CarmaFreqBandFactory;
import de.torratix.carma4.core.data.CarmaFreqBandFactory.FreqBands;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.Averager;
import de.torratix.carma4.core.math.Averager.AverageType;
import de.torratix.carma4.core.math.DistortionCalculator;
import de.torratix.carma4.core.math.WeightingFunction;
import de.torratix.carma4.core.math.WeightingFunction.SplWeighting;
import de.torratix.carma4.core.math.WindowFunction;
import de.torratix.carma4.core.util.SplModeSettings;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.util.CarmaLineType;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The spectrum analyzer can display two kinds of spectra. The first is the immediate
 * spectrum of the current input signal, the second are stored spectra (from impulse
 * responses or calibration data). To avoid confusion when naming variables and functions,
 * the first spectrum is usually called "spectrum" and the second "overplot".
 */

public class SpectrumAnalyser extends AudioMeasurement {
	
	
	/**
	 * List for all overplots to be displayed.
	 */
	private static List overplotList = new ArrayList();

	/**
	 * Array for distinct Eq frequencies.
	 */
	public static final int[] eqFreqs = {0, 10, 22, 100, 400};
	
	/**
	 * Current FFT size.
	 */
	private int fftSize;
	
	/**
	 *  Current smoothing.
	 */
	private int smoothing = 0;
	
	/**
	 * Current window type.
	 */
	private WindowFunction.WindowType windowType;
	    
	/**
	 * Input buffer for incoming audio data.
	 */
	private double[] inputBuffer;
	
	/**
	 * Output buffer with data from the last calculation
	 */
	private double[] outputBuffer;
		
	/**
	 * List of EQ bands.
	 */
	private static List eqBands = new ArrayList();
	
	/**
	 * Current set Eq frequency.
	 */
	private static int eqFreq;
	
	/**
	 * Current spl Weighting.
	 */
	private static WeightingFunction.SplWeighting splWeighting = WeightingFunction.SplWeighting.NO_Weighting;
	
	/**
	 * Buffer position in the input buffer, where the next element is to be inserted.
	 */
	private int bufferPos = 0;
	
	/**
	 * Current frequency of tonal signal.
	 */
	private float freq;
	
	/**
	 * Current signal type of signal generator.
	 */
	private int signalIndex;
	
	/**
	 * Current channel mode of signal generator.
	 */
	private int channel;
	
	/**
	 * Current signal level of signal generator.
	 */
	private String signalLevel;
	
	/**
	 * Object for performing averaging.
	 */
	private Averager averager;
	
	/**
	 * Current averaging type.
	 */
	private static Averager.AverageType averageType = Averager.AverageType.PEAK_HOLD;
	
	/**
	 * Current frequency band mode (RTA mode).
	 */
	private static CarmaFreqBandFactory.FreqBands freqBands = CarmaFreqBandFactory.FreqBands.BAND_NONE;
	
	/**
	 * Current balance in [dB].
	 */
	private double balanceDb = 0.0;
	
	/**
	 * Flag if overplot data is averaged.
	 */
	private boolean overplotAveraging = true;

	/**
	 * List with frequency bands calculated from freqBands
	 */
	private ArrayList freqBandList = new ArrayList();	
	
	
	public SpectrumAnalyser() {
		
		fftSize = 16384;
	        windowType = WindowFunction.WindowType.BLACKMAN_HARRIS;
        
		// Sized for eight times the default FFT. setRunning(true) and setFftSize replace it with
		// one of exactly fftSize.
		inputBuffer = new double[131072];
		outputBuffer = new double[fftSize];
	}
	
	@Override
	public boolean prepareMeasurement() {
		boolean success = super.prepareMeasurement();
		
		smoothing = prefs.getInt("SPECTRUM_ANALYSER_SMOOTHING", smoothing);
		fftSize = prefs.getInt("SPECTRUM_ANALYSER_FFT_SIZE", fftSize);
		// Only the output buffer follows the stored size here. The input buffer is resized when
		// the run starts.
		outputBuffer = new double[fftSize];
		int winType = prefs.getInt("SPECTRUM_ANALYSER_WINDOW", windowType.ordinal());
		// Enum values are stored by ordinal. Reordering a constant changes what saved settings
		// mean, and an index outside values() throws ArrayIndexOutOfBoundsException.
		windowType = WindowFunction.WindowType.values()[winType];
		int weightType = prefs.getInt("SPECTRUM_ANALYSER_WEIGHTING", splWeighting.ordinal());
		splWeighting = WeightingFunction.SplWeighting.values()[weightType];
		int avType = prefs.getInt("SPECTRUM_ANALYSER_AVERAGING_TYPE", averageType.ordinal());
		averageType = Averager.AverageType.values()[avType];
		int bandType = prefs.getInt("SPECTRUM_ANALYSER_RTA_MODE", freqBands.ordinal());
		freqBands = CarmaFreqBandFactory.FreqBands.values()[bandType];
		overplotAveraging = prefs.getBoolean("SPECTRUM_ANALYSER_OVERPLOT_AVERAGING", overplotAveraging);
		
		averager = new Averager();
		
		// eqBands is static and shared by all instances. These are the same two bands that
		// rebuildEqBands builds.
		eqBands.clear();
		eqBands.add(new CarmaEqBand(0, eqFreq, 0.7, -3, EqType.HIGH_PASS_2ND));
		eqBands.add(new CarmaEqBand(1, eqFreq, 0.7, -3, EqType.HIGH_PASS_1ST));
		
		channel = prefs.getInt("SPECTRUM_ANALYSER_CHANNEL", 2);
		signalIndex = prefs.getInt("SPECTRUM_ANALYSER_SIGNAL", 0);
		freq = prefs.getFloat("SPECTRUM_ANALYSER_FREQUENCY", 440f);
		signalLevel = prefs.getString("SPECTRUM_ANALYSER_SIGNAL_LEVEL", "-10 dB");
		// Strips the trailing " dB" (three characters), so "-10 dB" becomes "-10". setSignalLevel
		// and onMeasurementStarting parse this value with Double.valueOf.
		if (signalLevel.endsWith("dB"))
			signalLevel = signalLevel.substring(0, signalLevel.length() - 3);
		balanceDb = prefs.getDouble("PREVIEW_BALANCE_DB", balanceDb);

		freqBandList = CarmaFreqBandFactory.getFreqBandList(freqBands);
			
		return success;
	}
	
	@Override
	protected final void onMeasurementFinished() {
		// Keys must match those read in prepareMeasurement for the settings to be restored.
		prefs.putInt("SPECTRUM_ANALYSER_CHANNEL", channel);
		prefs.putInt("SPECTRUM_ANALYSER_SIGNAL", signalIndex);
		prefs.putFloat("SPECTRUM_ANALYSER_FREQUENCY", freq);
		prefs.put("SPECTRUM_ANALYSER_SIGNAL_LEVEL", signalLevel);
		prefs.putDouble("PREVIEW_BALANCE_DB", balanceDb);
		prefs.putInt("SPECTRUM_ANALYSER_FFT_SIZE", fftSize);
		prefs.putInt("SPECTRUM_ANALYSER_WINDOW", getWindowType().ordinal());
		prefs.putInt("SPECTRUM_ANALYSER_SMOOTHING", smoothing);
		prefs.putInt("SPECTRUM_ANALYSER_WEIGHTING", splWeighting.ordinal());
		prefs.putInt("SPECTRUM_ANALYSER_AVERAGING_TYPE", averageType.ordinal());
		prefs.putInt("SPECTRUM_ANALYSER_RTA_MODE", freqBands.ordinal());
		prefs.putBoolean("SPECTRUM_ANALYSER_OVERPLOT_AVERAGING", overplotAveraging);
	}
	
	/**
	 * Returns the list with all overplots to display.
	 * 
	 * @return list of overplots.
	 */
	@Override
	public List getOverplotList() {
		return overplotList;
	}
	
	/**
	 * Remove all overplots from the data hash.
	 */
	@Override
	public void removeAllOverplotsFromFreqDataHash() {
		super.removeAllOverplotsFromFreqDataHash();
		// The averaged frames were computed with the old settings, so they are dropped together
		// with the cached overplots.
		averager.reset();
	}
	
    public final float getFreq() {
        return freq;
    }
        
    public final void setFreq(float freq) {
        this.freq = freq;
        
        signalGenerator.setFreq(freq);
    }
    
    public final int getSignalIndex() {
        return signalIndex;
    }
    
    /**
     * Is a tonal signal active?
     */
    public final boolean isTonal() {
        // Relies on every tonal signal form being declared before PINKNOISE in
        // SignalGenerator.SignalForm.
        if (signalIndex < SignalGenerator.SignalForm.PINKNOISE.ordinal())
            return true;
        else
            return false;
    }
    
    public final void setSignalIndex(int signalIndex) {
        this.signalIndex = signalIndex;
        signalGenerator.setSignalForm(SignalGenerator.SignalForm.values()[signalIndex]);
    }

    public final int getChannel() {
        return channel;
    }
    
    public final void setChannel(int channel) {
        this.channel = channel;
        signalGenerator.setChannelMode(channel);
    }
    
    public final String getSignalLevel() {
        return signalLevel;
    }
    
    public final void setSignalLevel(String signalLevel) {
        this.signalLevel = signalLevel;
        signalGenerator.setAmplitudeDb(Double.valueOf(signalLevel));
    }
    
    public final double getBalanceDb() {
        return balanceDb;
    }
    
    public final void setBalanceDb(double balanceDb) {
        this.balanceDb = balanceDb;
        signalGenerator.setBalanceDb(this.balanceDb);
    }
    
    public final int getFftSize() {
        return fftSize;
    }    

    public final synchronized void setFftSize(int fftSize) {
        this.fftSize = fftSize;
        // Position and buffer are reset together so that no samples of the old size are mixed into
        // a frame of the new size. outputBuffer keeps its old length until the next full frame.
        this.bufferPos = 0;
        
        inputBuffer = new double[fftSize];
	    // Cached overplot spectra have the old length and the averaged frames have the old size,
	    // so both are discarded.
	    removeAllOverplotsFromFreqDataHash();
    }
    
    public final WindowFunction.WindowType getWindowType() {
        return windowType;
    }

    public final void setWindowType(WindowFunction.WindowType windowType) {
        this.windowType = windowType;
        removeAllOverplotsFromFreqDataHash();
    }

    public final int getSmoothing() {
        return smoothing;
    }
    
    public final void setSmoothing(int smoothing) {
        this.smoothing = smoothing;
        removeAllOverplotsFromFreqDataHash();
    }
    
    public static AverageType getAverageType() {
        return averageType;
    }
    
    public final void setAverageType(AverageType average) {
        averageType = average;
        // Switching to NO_AVERAGING also makes overplots come from the live output buffer instead
        // of the average.
        overplotAveraging = averageType != AverageType.NO_AVERAGING;
        averager.reset();
    }
    
    public static boolean isAveraging() {
    	return averageType != AverageType.NO_AVERAGING;
    }

    public static FreqBands getFreqBands() {
        return freqBands;
    }
    
    public final void setFreqBands(FreqBands bands) {
    	SpectrumAnalyser.freqBands = bands;
    	freqBandList = CarmaFreqBandFactory.getFreqBandList(SpectrumAnalyser.freqBands);
    }
    
    public static boolean hasFreqBands() {
    	return freqBands != CarmaFreqBandFactory.FreqBands.BAND_NONE;
    }
    
    @Override
    public final void onMeasurementStarting() {
        signalGenerator.setChannelMode(channel);
        signalGenerator.setFreq(freq);
        signalGenerator.setAmplitudeDb(Double.valueOf(signalLevel));
        signalGenerator.setSignalForm(SignalGenerator.SignalForm.values()[signalIndex]);
    }

    /**
     * Starts or stops this measurement.
	 * @param running true to start, false to stop
	 */
	@Override
	public final void setRunning(boolean running) {
		if (running) {
		    // A new run starts with an empty buffer of fftSize, so partial data from an earlier
		    // run never ends up in a frame.
		    this.bufferPos = 0;
		    this.inputBuffer = new double[fftSize];
		}
		
		super.setRunning(running);
	}
	
	/**
	 * Takes new frames from the audio device and performs the calculation.
	 */
    @Override
    public final synchronized void processChannels(double[] in1, double[] in2) {    

    	// copy to input buffer
	int nSamples = Math.min(in1.length, inputBuffer.length - bufferPos);
    	// Only as many samples as fit into the free part of the buffer are copied. The rest of in1
    	// is dropped.
    	System.arraycopy(in1, 0, inputBuffer, bufferPos, nSamples);
    	bufferPos += nSamples;
	
	// A frame is complete once fftSize samples are in. Only the first fftSize samples are passed
	// on.
	if((bufferPos >= fftSize)) {
		nSamples = Math.min(inputBuffer.length, fftSize);
		// A fresh array each frame; addSpectrumOverplot copies it when averaging is off.
		outputBuffer = new double[fftSize];
		System.arraycopy(inputBuffer, 0, outputBuffer, 0, nSamples);
		// The averager gets inputBuffer itself. Later calls overwrite it from index 0 because
		// bufferPos is reset.
		this.averager.addFrame(inputBuffer, nSamples);
		bufferPos = 0;
		
		// inform observers about new spectrum
		setChanged();
	}     
    }
    
    /**
     * Returns current set Eq frequency.
     * @return frequency [Hz].
     */
    public static double getEqFreq() {
        return eqFreq;
    }
    
    /**
     * Set Eq frequency via array index.
     * @param index index into eqFreqs
     */
    public static void setEqFreqIndex(int index) {
        // The index must lie within eqFreqs. The new frequency reaches the bands only once
        // rebuildEqBands or prepareMeasurement runs.
        SpectrumAnalyser.eqFreq = eqFreqs[index];
    }
    
    /**
     * Set SPL weighting via array index.
     * @param index ordinal of the SPL weighting
     */
    public static void setSplWeightingIndex(int index) {
        SpectrumAnalyser.splWeighting = SplWeighting.values()[index];
    }
    
    public static SplWeighting getSplWeighting() {
        return splWeighting;
    }    
    
    /**
     * Rebuild equalizing bands according to current frequency.
     */
    public static void rebuildEqBands() {
        // Locked so that readers holding the list lock never see it half rebuilt.
        synchronized (eqBands) {
            eqBands.clear();
            eqBands.add(new CarmaEqBand(0, eqFreq, 0.7, -3, EqType.HIGH_PASS_2ND));
            eqBands.add(new CarmaEqBand(1, eqFreq, 0.7, -3, EqType.HIGH_PASS_1ST));
        }
    }
    
    /**
     * Convert a frequency range in Hz to FFT bins using the provided sample rate.
     * 
     * @param startFreq low frequency in Hz.
     * @param endFreq high frequency in Hz.
     * @return double array containing the bins
     */
    public final double[] freqRangeToBins(double startFreq, double endFreq)
    {
        double[] result = new double[2];
        // bins are fractional
        result[0] = freqToBin(startFreq, fs);
        result[1] = freqToBin(endFreq, fs);
        return result;
    }
        
    /**
     * Converts a frequency in Hz to a fractional FFT bin using the provided sample rate.
     * @param freq frequency in Hz
     * @param sr sample rate
     * @return fractional bin
     */
    public final double freqToBin(double freq, int sr) {
		// At 48000 Hz with fftSize 16384, 1000 Hz maps to bin 341.33.
		return freq * fftSize / sr;
	}
    
    /**
     * Computes a spectrum with the given SPL mode settings.
     * @param paSplMode Parameters for for SPL mode.
     * @return spectrum to plot.
     */
    public final double[] computeSpectrum(SplModeSettings paSplMode) {
    	
    	double[] result = averager.computeAverage(averageType, fs, eqBands, windowType, paSplMode);
    	if (result != null) {
        	/* band levels are computed from the bins a band covers.
    		 */
    		if (!overplotAveraging) {
    			// Band levels come from the live spectrum only when overplotAveraging is off.
    			// Otherwise computeAveragedSpectrum applies them, so each mode fills the bands
    			// once.
    			if (freqBands != CarmaFreqBandFactory.FreqBands.BAND_NONE) {
    				applyBandLevels(result);
    			}
    		}
    	}
    	
    	result = Analyser.getInstance().smoothWithBandwidth(result, smoothing, fs, fftSize);

    	return result;
    }
    
    /**
     * Returns the average spectrum of the SpectrumAnalyser
     * @return spectrum to plot.
     */
    public final double[] computeAveragedSpectrum() {
    	double[] result = averager.getAverage();
    	if (result != null) {
    		/* band levels are computed from the bins a band covers.
    		 */
        	if (overplotAveraging) {
        		if (freqBands != CarmaFreqBandFactory.FreqBands.BAND_NONE) {
        			applyBandLevels(result);
        		}
    		}
    	}
    	
    	result = Analyser.getInstance().smoothWithBandwidth(result, smoothing, fs, fftSize);
    	
    	return result;    	
    }
    
    private void applyBandLevels(double[] result) {
		Iterator iterator = freqBandList.iterator();
		while(iterator.hasNext()) {
			CarmaFreqBand band = (CarmaFreqBand)iterator.next();
			double []freqs = freqRangeToBins(band.fmin, band.fmax);
			// A band from bin 10.3 to 14.6 gives minBin 10 and maxBin 15. Bin 10 counts with
			// weight 0.7, bins 11 to 13 count fully, and bin 14 (maxBin - 1) counts with weight
			// 0.6. The level is the squared sum divided by the width, 4.3.
			int minBin = (int)Math.floor(freqs[0]);
			int maxBin = (int)Math.ceil(freqs[1]);
			maxBin = Math.min(maxBin, (result.length - 1));
			double sum = 0.0;
			// first and last bin are weighted by the fraction inside the band
			double freqRatioCutOff = freqs[1] - freqs[0]; // range of band in freq bins
			// A band starting past the last bin keeps its previous level. If maxBin was clipped to
			// the last index, the last bin weighted is the one before it.
			if (minBin <= (result.length - 1)) { // band starts inside the spectrum
				// first bin
				double freqRatio = Math.ceil(freqs[0]) - freqs[0]; // cut off ratio of the first bin
				sum += result[minBin] * freqRatio;
				// full bins
				for (int i = (minBin + 1); (i < (maxBin - 1)); i++) { // for all bins that are fully inside the band
					sum += result[i];
				}
				// last bin
				freqRatio = Math.floor(freqs[1]) - freqs[1]; // cut off ratio of the last bin
				// floor(x) - x is zero or negative, so it is negated to give the fraction of the
				// last bin inside the band.
				freqRatio = -freqRatio;
				sum += result[maxBin - 1] * freqRatio;
				// set level of band
				band.level = (sum * sum) / freqRatioCutOff;
			}
		}
    }
    
    public final ArrayList getFreqBandList() {
    	return freqBandList;
    }
    
    /**
     * Determines the current text for number of averages.
     * @return number of averages
     */
    public final String getAverageCounterText() {
        String text = null;
        
        int size = averageType.getAverageSize();
        // Returns null when averaging is off or covers a single frame. A size of Integer.MAX_VALUE
        // has no limit, so only the count is shown.
        if (size > 1 && overplotAveraging) {
        	text = Localizer.translate("AVERARGE_MEASUREMENT_COUNTER");
            if (size < Integer.MAX_VALUE) {
            	text += " (" + averager.getFrameCount() + "/" + size + ")";
            }
            else {
            	text += " (" + averager.getFrameCount() + ")";
            }
        }
        
        return text;
    }
    
    public final DistortionCalculator createSpectrum(double[] spectrumData) {
    	DistortionCalculator spectrum = new DistortionCalculator(spectrumData, 
                fs, windowType.getEnbw(), isTonalSignal(), splWeighting);
    	
    	return spectrum;
    }
    
    /**
     * Overplots the average spectrum (if averaging is enabled) in the current calculation window
     * If there is no data, nothing is plotted. If averaging is not enabled, the current spectrum
     * is added.
     */
    public final void addSpectrumOverplot() { 	
    	double[] spectrumData;
    	if (overplotAveraging) {

    		// overplot is the spectrum or the running average of the analyser (depending on overplotAveraging flag)
    		spectrumData = computeAveragedSpectrum();
    		if (spectrumData != null) {
    			
    			double sum = 0;
    			for (double val : spectrumData){
    				sum += val;
    			}
    			// An all-zero average means no frame has been added yet, so nothing is plotted.
    			if (sum == 0) return;
    			
    			// fill plot values
    			CarmaCalDataSet plotCalDataSet = new CarmaCalDataSet(new CarmaCalData(), new CarmaCalData());
    			
    			List plotList = new ArrayList();
    			double[] dbSpectrumData = Analyser.toDecibels(spectrumData);
    			
    			for (int i = 0; i < spectrumData.length; i++) {
    	            float frequency = (float) fs * i / fftSize;	        
    	            float levelFloat = ((float) dbSpectrumData[i]);   	
    	            CarmaCalPoint calPoint = new CarmaCalPoint(frequency, levelFloat);
    	            
    				plotList.add(calPoint);
    			}
    		    plotCalDataSet.setCalData(0, new CarmaCalData(null, plotList, ""));
    		    plotCalDataSet.setChanged(true);

    		    CarmaOverplot overplot = new CarmaOverplot(fs, true, plotCalDataSet);
    		    
				    overplot.setName(checkOverplotName(Localizer.translate("OVERPLOT")));
			    // Plotted up to the Nyquist frequency, fs / 2.
			    overplot.setPlotRange(0, fs / 2);
			    overplot.setColor(getOverplotColor());
			    overplot.setStroke(CarmaLineType.values()
				    	          [Carma4Settings.overplotLineType].createStroke());

    		    
    	        addOverplot(overplot);
    	        
    			setChanged();
    		}
    	}
    	else {
    		// Copied so that the overplot keeps this frame after later frames arrive.
    		spectrumData = Arrays.copyOf(outputBuffer, outputBuffer.length);
    		if (spectrumData != null) {
    			
    			CarmaCalDataSet calibrationDataSet = Analyser.getInstance().getCalDataSet();
    			
    			Color color = getOverplotColor();
    	        String name = checkOverplotName(Localizer.translate("OVERPLOT"));
    	        CarmaOverplot overplot = new CarmaOverplot(fs, spectrumData, name, color);
    	        overplot.setCalDataSet(calibrationDataSet);
    	        overplot.setPlotRange(0, fs / 2);
			    overplot.setStroke(CarmaLineType.values()
				    	          [Carma4Settings.overplotLineType].createStroke());
    	        addOverplot(overplot);
    			
    			setChanged();
    		}
    	}
	}
    
    /**
     * Checks if an overplot with the given name already exists. If so, the procedure
     * appends a number in brackets to the overplot name.
     * 
     * @param name original name
     * 
     * @return unique name of overplot that doesn't exist yet.
     */
    private String checkOverplotName(String name) {
    	String titleText = name;
    	int counter = 1;
    	
    	List overplotList = getOverplotList();
    	for (int i = 0; i < overplotList.size(); ++i) {
    		CarmaOverplot plot = (CarmaOverplot)overplotList.get(i);
    		// Raises the counter while the candidate name is taken and rescans the list, so
    		// the resulting name does not exist yet.
    		String candidate = counter > 1 ? name + "[" + counter + "]" : name;
    		if (plot.getName().equals(candidate)) {
    			counter++;
    			i = -1;
    		}
    	}
    	
    	if (counter > 1) {
    		titleText += "[" + counter + "]";
    	}
    	
    	return titleText;
    }
    
	public final double[] getOverplotSpectrum(CarmaOverplot overplot) {
		double[] result = null;
		
		// A cached spectrum is reused until the overplot reports a change. Size and window setters
		// clear the cache through removeAllOverplotsFromFreqDataHash.
		if (overplotFreqDataHash.containsKey(overplot) &&
				!overplot.isChanged())
			result = (double[])overplotFreqDataHash.get(overplot);
		else if(overplot.isGraphicOverplot()) {
			CarmaCalDataSet calibrationDataSet = overplot.getCalDataSet();
			CarmaCalData calData = calibrationDataSet.getMicCalData();
			result = CalibrationCompensator.interpolateMagnitude(calData, 
					false, fftSize, overplot.getFs());
			
			// add scaling
			double scaling = overplot.getScaling();
			// The overplot's scaling is added as an offset to every bin of the interpolated
			// calibration magnitude.
			for (int i = 0; i < result.length; ++i)
				result[i] = result[i] + scaling;
			
			overplot.resetChanged(false);
			overplotFreqDataHash.put(overplot, result);
				
			return result;
		}
		else if (result == null || result.length != fftSize) {			
			
			double[] impulseResponse = overplot.getScaledImpulseResponse();
			    
			double[] dataWindowed = new double[fftSize];
			
			// The impulse response is truncated, or zero-padded, to fftSize samples.
			int numSamples = Math.min(impulseResponse.length, fftSize);
			System.arraycopy(impulseResponse, 0, dataWindowed, 0, numSamples);
			
			double[] windowValues = WindowFunction.makeSymmetricWindow(dataWindowed.length, windowType);
			// Normalises amplitude for a one-sided spectrum and divides out the window's coherent
			// gain. With N = 16384 and a gain of 0.5, the factor is 2 / 8192.
			double scaleFactor = 2.0 / (dataWindowed.length *  windowType.getCoherentGain());
			dataWindowed = Analyser.scaledConvolutionMagnitude(dataWindowed, windowValues, scaleFactor);
			double[] spectrum = Analyser.getInstance().smoothWithBandwidth(dataWindowed, smoothing, fs, fftSize);
			
			spectrum = Analyser.toDecibels(spectrum);
			result = new double[fftSize];
			// Bins beyond the smoothed spectrum's length stay zero.
			System.arraycopy(spectrum, 0, result, 0, spectrum.length);
			
			overplot.resetChanged(false);
			overplotFreqDataHash.put(overplot, result);
		}
		
		return result;
	}

	public final boolean isTonalSignal() {
		// Unlike isTonal, this also requires the measurement to be running.
		return isRunning() && (signalIndex < SignalGenerator.SignalForm.PINKNOISE.ordinal());
	}

	public final void resetAverager() {
		averager.reset();
	}

	public final void setAveragingEnabled(boolean enabled) {
		averager.setManual(enabled);
	}
}
