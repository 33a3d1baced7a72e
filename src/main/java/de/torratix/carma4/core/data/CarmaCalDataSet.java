/*
 * Pairs a microphone and a soundcard calibration, selectable by the MIC or SOUNDCARD type code,
 * with a changed flag that callers maintain themselves.
 */
package de.torratix.carma4.core.data;

import java.io.Serializable;

public class CarmaCalDataSet implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int MIC = 0;

	public static final int SOUNDCARD = 1;

	private CarmaCalData micCalData;

	private CarmaCalData soundcardCalData;

	/**
	 * Never set by the setters here; only setChanged updates it.
	 */
	private boolean changed;

	public CarmaCalDataSet() {
		micCalData = new CarmaCalData();
		soundcardCalData = new CarmaCalData();
		changed = false;
	}

	public CarmaCalDataSet(CarmaCalData micCalData) {
		// Runs the default constructor first so the soundcard slot holds an empty calibration
		// instead of null.
		this();
		this.micCalData = micCalData;
	}

	public CarmaCalDataSet(CarmaCalData micCalData, CarmaCalData soundcardCalData) {
		this(micCalData);
		this.soundcardCalData = soundcardCalData;
	}

	public CarmaCalData getMicCalData() {
		return micCalData;
	}

	public void setMicCalData(CarmaCalData micCalData) {
		this.micCalData = micCalData;
	}

	public CarmaCalData getSoundcardCalData() {
		return soundcardCalData;
	}

	public void setSoundcardCalData(CarmaCalData soundcardCalData) {
		this.soundcardCalData = soundcardCalData;
	}

	public CarmaCalData getCalData(int type) {
		// Any code other than MIC, not just SOUNDCARD, selects the soundcard calibration.
		return type == MIC ? micCalData : soundcardCalData;
	}

	public void setCalData(int type, CarmaCalData calData) {
		// Same mapping as getCalData: unknown type codes overwrite the soundcard slot.
		if (type == MIC) {
			this.micCalData = calData;
		} else {
			this.soundcardCalData = calData;
		}
	}

	public boolean hasChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}
}
