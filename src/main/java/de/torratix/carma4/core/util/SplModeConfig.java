package de.torratix.carma4.core.util;

import java.util.HashMap;

/**
 * The {@link SplModeConfig} reads the SPL mode settings, which describe the gain structure
 * of the measurement chain.
 *  
 * {@link #loadSettings(HashMap)} this method has to get called when the property configuration has changed to update the internal field representation.
 */
public final class SplModeConfig {
	/** Whether the SPL mode is switched on. */
	private boolean splMode;
	
	/** Sensitivity of the measurement microphone. */
	private double micSensitivity;
	
	/** The gain of the measurement mic preamplifier in dB. */
	private double micPreampGain;
	
	/** Sensitivity of the line in. */
	private double lineInSensitivity;
	
	/**
	 * Constructs a new {@link SplModeConfig}. 
	 * 
	 * @param audioSettings measurement audio setting panel configurations
	 */
	public SplModeConfig(HashMap audioSettings) {
		// These defaults stay in effect until a configuration containing SPL_MODE is loaded.
		splMode = false;
		
		lineInSensitivity = 1;
		
		micPreampGain = 0;
		micSensitivity = 10;
		
		loadSettings(audioSettings);
	}

	/**
	 * Loads all relevant properties and set the instance fields.
	 * 
	 * @param audioSettings measurement audio setting panel configurations
	 */
	public void loadSettings(HashMap audioSettings) {
		// Without SPL_MODE, the other SPL keys are ignored as well, even when they are present.
		if(!audioSettings.containsKey("SPL_MODE"))
			return;
		
		// Load the basics:
		splMode = Boolean.valueOf((String) audioSettings.get("SPL_MODE"));
		lineInSensitivity = getDoubleOrDefault(audioSettings, "SPL_MODE_LINE_IN_SENSITIVITY", lineInSensitivity);
		micPreampGain = getDoubleOrDefault(audioSettings, "SPL_MODE_MIC_PREAMP_GAIN", micPreampGain);
		micSensitivity = getDoubleOrDefault(audioSettings, "SPL_MODE_MIC_SENSITIVITY", micSensitivity);
	}
	
	/**
	 * Gives back the audio setting property as number (double).
	 * Returns default values if the expected data type is not a double.
	 * 
	 * @param audioSettings set of configurations
	 * @param key name of the property
	 * @param defaultVal returned in case of conversion error
	 * @return the audio setting property as number
	 */
	private static double getDoubleOrDefault(HashMap audioSettings, String key, double defaultVal) {
		double retVal = defaultVal;
		
		if(audioSettings.containsKey(key)) {
			// Values are expected as Strings. A missing key or an unparsable value keeps the given
			// default.
			String stringVal = (String) audioSettings.get(key);
			try {
				retVal = Double.parseDouble(stringVal);
			} catch (NumberFormatException e) {
				retVal = defaultVal;
			}
		}
		
		return retVal;
	}

	/**
	 * @return true if the SPL mode is switched on
	 */
	public boolean isSplMode() {
		return splMode;
	}
	
	/**
	 * Converts amplitudes (linearly representing recorded sound levels) into pascal values. 
	 * 
	 * @param amplitudes recorded sound levels
	 * @return {@code amplitudes} converted to pascal using the current configuration setting 
	 */
	public double[] convertToPascal(double[] amplitudes) {
		// With the defaults (1, 10, 0 dB): 1 / (2e-5 × 10) = 5000.
		double microphoneSensitivity = lineInSensitivity / (2e-5 * micSensitivity);
		// The gain in dB becomes a linear factor: 20 dB gives 10, so a factor of 5000 becomes 500.
		double compensationFactor = microphoneSensitivity / Math.pow(10, micPreampGain / 20);
		
		double[] pascals = new double[amplitudes.length];
		for(int i = 0; i < amplitudes.length; i++) {
			// Amplitudes are scaled linearly, so the output has the same length as the input and
			// an empty input gives an empty result.
			pascals[i] = compensationFactor * amplitudes[i];
		}
		
		return pascals;
	}
}
