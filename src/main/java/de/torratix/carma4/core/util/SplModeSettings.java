package de.torratix.carma4.core.util;

import java.util.HashMap;

/**
 * The settings of the SPL Mode window.
 */
public class SplModeSettings {

	private boolean splModeEnabled = false; // whether in spl testing mode or not
	private double lineInSensitivity = 1D;
	private double micPreampGain = 0D; // in dB
	private double micSensitivity = 10D;
	
	public SplModeSettings(HashMap splModeSettings) {
		loadSettings(splModeSettings);
	}

    /**
     * The other values are read only when SPL_MODE is present. Missing or invalid entries keep the
     * current values. Any text but "true", in any case, turns the mode off.
     */
    public final void loadSettings(HashMap map) {
    	
    	if(map.containsKey("SPL_MODE")) {
        	splModeEnabled = Boolean.valueOf((String)map.get("SPL_MODE"));
        	lineInSensitivity = readDouble(map, "SPL_MODE_LINE_IN_SENSITIVITY", lineInSensitivity);
        	micPreampGain = readDouble(map, "SPL_MODE_MIC_PREAMP_GAIN", micPreampGain);
        	micSensitivity = readDouble(map, "SPL_MODE_MIC_SENSITIVITY", micSensitivity);
        }
    }
   
    private static double readDouble(HashMap map, String id, double fallback) {
    	
    	double value = fallback;
    	if(map.containsKey(id)) {
    		String valueText = (String) map.get(id);
    		try {
    			value = Double.parseDouble(valueText);
    		} catch (NumberFormatException e) {
    			// use fallback default value for incorrect values
    		}
    	}
    	return value;
    }
    
    public final boolean isSplModeEnabled() {
    	return splModeEnabled;
    }
    
    /**
     * Gain = lineInSensitivity / (2E-5 * micSensitivity) / 10^(gain/20). The defaults give 1 /
     * (2E-5 * 10) = 5000, and a 20 dB preamp reduces that to 500. Returns a new array and leaves
     * the input unchanged.
     */
    public final double[] scaleSamples(double[] samples) {
        // gain relative to the 2E-5 reference, reduced by the preamp gain
        double nonLogicalGain = lineInSensitivity / (2E-5 * micSensitivity);
        nonLogicalGain = nonLogicalGain / Math.pow(10D, micPreampGain / 20D);
        double[] scaledSamples = new double[samples.length];
        for(int k = 0; k < samples.length; k++) {
            scaledSamples[k] = samples[k] * nonLogicalGain;
        }
        return scaledSamples;
    }
	
}
