/*
 * Serializable holder for a device info string and two int arrays of global and input settings.
 * Its helpers read the EQ state from the input array and read a speaker delay through
 * DeviceSettings.
 */
package de.torratix.carma4.core.data;

import de.torratix.rcp.core.remote.DeviceSettings;

import java.io.Serializable;

public class DnxSettings implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String deviceInfoString;
	private int globalsSettings[];
	private int inputSettings[];

	public DnxSettings() {

	}

	public DnxSettings(String deviceInfo, int[] globalCmdIndex, int[] inputCmdIndex) {
		deviceInfoString = deviceInfo;
		this.globalsSettings = globalCmdIndex;
		this.inputSettings = inputCmdIndex;
	}

	public String getDeviceInfoString() {
		return deviceInfoString;
	}

	public void setDeviceInfoString(String deviceInfoString) {
		this.deviceInfoString = deviceInfoString;
	}

	public int[] getGlobalsSettings() {
		return globalsSettings;
	}

	public void setGlobalsSettings(int[] globalsSettings) {
		this.globalsSettings = globalsSettings;
	}

	public int[] getInputSettings() {
		return inputSettings;
	}

	public void setInputSettings(int[] inputSettings) {
		this.inputSettings = inputSettings;
	}

	
	/**
	 * @return a boolean value whether Eq is switched on or off.
	 */
	public boolean isEqOn() {
		// Needs inputSettings to have at least six entries. EQ counts as on when the value minus 6
		// is odd: 7 gives 1 (on), 6 gives 0 (off).
		int fnType = inputSettings[5] - 6;
		return ((fnType & 1) != 0);
	}

	public int getVirtualSubOffset(int speaker) {
		// Wraps the globals array in a new DeviceSettings on every call.
		DeviceSettings globals = new DeviceSettings(globalsSettings);
		return globals.getDelayValue(speaker);
	}

}
