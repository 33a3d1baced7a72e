/*
 * Plain mutable holder of audio input settings. Each getter returns exactly what was last stored,
 * and no setter checks ranges or null.
 */
package de.torratix.carma4.core.util;

/**
 *  Holds audio settings: channel names, buffer size, noise threshold, sample rate
 *  and whether the SPL mode is on.
 */
public class AudioSettings {
    private String[] channelNames;
    private double threshold;
    private int bufferSize, sampleRate;
    private boolean enabled, splMode;
    
    /**
     * Every field keeps its Java default: channel names null, numbers zero and both flags false.
     * So, unlike the other constructor, this leaves enabled off until setEnabled(true) is called.
     */
    public AudioSettings() {}
    
    /**
     * Turns enabled on but leaves splMode false. The array reference is stored, not copied, so
     * later changes the caller makes to it show through getChannelNames.
     */
    public AudioSettings(String[] ch_names, int max_buf, double noise_threshold, int samp_rate) {
        channelNames = ch_names;
        bufferSize = max_buf;
        threshold  = noise_threshold;
        sampleRate = samp_rate;
        enabled = true;
    }
    
    public final String[] getChannelNames() {
        return channelNames;
    }
    
    public final void setChannelNames(String[] names) {
        channelNames = names;
    }
    
    public final int getBufferSize() {
        return bufferSize;
    }
    
    public final void setBufferSize(int max_buf) {
        bufferSize = max_buf;
    }
    
    public final double getThreshold() {
        return threshold;
    }
    
    public final void setThreshold(double thresh) {
        threshold = thresh;
    }
    
    public final int getSampleRate() {
        return sampleRate;
    }
    
    public final void setSampleRate(int rate) {
        sampleRate = rate;
    }
    
    public final boolean isEnabled() {
        return enabled;
    }
    
    public final void setEnabled(boolean tf) {
    	enabled = tf;
    }
    
    public final boolean isSplMode() {
        return splMode;
    }
    
    public final void setSplMode(boolean tf) {
        splMode = tf;
    }
    
}
