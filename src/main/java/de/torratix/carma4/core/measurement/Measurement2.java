package de.torratix.carma4.core.measurement;

import de.torratix.carma4.core.util.SplModeSettings;

import java.util.List;

/**
 * Base abstract class for measurements, holding change state, sampling frequency and SPL mode settings
 * 
 */
public abstract class Measurement2 extends OverplotHolder{

    /*****************************************************************************************************************
     * LOCAL CONSTANTS
     ****************************************************************************************************************/
    protected static final double VALUE_NOT_SET = Double.MAX_VALUE;
    /**
     * Marker for integer values that have not been set.
     */
    protected static final int UNDEFINED = -1;


    protected MeasChangedListener measChangedListener;
    /**
     * Starts true so a new measurement counts as changed.
     */
    protected boolean measChanged = true;

    public interface MeasChangedListener {
	void onMeasChanged(Measurement2 meas);
    }

    public void setOnMeasChangedListener(final MeasChangedListener listener) {
	measChangedListener = listener;
    }

    protected MeasChangedListener getOnMeasChangedListener() {
	return measChangedListener;
    }

    public void setChanged() {
	setChanged(true);
    }

    public void setChanged(final boolean changed) {
	// The listener fires only when setting true, and before measChanged is updated, so hasChanged
	// inside the listener still returns the old value.
	if (changed && measChangedListener != null) {
	    measChangedListener.onMeasChanged(this);
	}
	measChanged = changed;
    }

    public boolean hasChanged() {
	return measChanged;
    }

    /**
     * 48000 Hz until setFs or prepareMeasurement sets it.
     */
    protected int fs = 48000;

    /**
     * Get sampling frequency.
     * @return sampling frequency in Hz
     */
    public int getFs() {
	return fs;
    }
    
    /**
     * Set sampling frequency.
     * @param fs sampling frequency in Hz
     */
    public void setFs(final int fs) {
	this.fs = fs;
    }

    /**
     * SPL mode settings of this measurement.
     */
    protected SplModeSettings splMode;

    public SplModeSettings getSplMode() {
	return splMode;
    }

    public boolean isSplMeasurement() {
	// A null splMode counts as not an SPL measurement.
	if (splMode != null && splMode.isSplModeEnabled()) {
	    return true;
	}
	return false;
    }

    protected List channelList;

    public List getChannelList() {
	return channelList;
    }

}
