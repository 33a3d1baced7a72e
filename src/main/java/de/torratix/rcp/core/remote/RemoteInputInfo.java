package de.torratix.rcp.core.remote;

import java.util.ArrayList;

import de.torratix.rcp.core.remote.devices.TorratixDeviceBase;

/**
 * The inputs of a Torratix device: one Input per entry of the device class's input names and
 * types (index 0 is the "No Input" slot, so the index is the input number), the selected input
 * and the names of the user settings.
 */
public class RemoteInputInfo {
	private UserSettings userSettings;
	private TorratixDeviceBase deviceBase;
	private String[] inputNames = new String[0];
	private Input[] inputs = new Input[0];
	private int selectedInput = 0;
	private int selectedIndex = 0;
	private String label = "";

	public RemoteInputInfo(UserSettings userSettings) {
		this.userSettings = userSettings;
	}

	/**
	 * Builds the inputs the first time a device class is passed in.
	 */
	public final String[] getInputNames(TorratixDeviceBase base) {
		if (base != deviceBase) {
			deviceBase = base;
			inputNames = base.getInputNames();
			Input.InputType[] types = base.getInputTypes();
			inputs = new Input[inputNames.length];
			for (int i = 0; i < inputs.length; i++) {
				inputs[i] = new Input(i, inputNames[i], types[i]);
			}
		}
		return inputNames;
	}

	public final int getSelectedIndex(TorratixDeviceBase base) {
		getInputNames(base);
		return selectedIndex;
	}

	public final void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	public final Input getInput(int index) {
		return inputs[index];
	}

	/**
	 * Returns null while the inputs are not built or the selection is outside them.
	 */
	public final Input getCurrentInput() {
		if (selectedInput >= 0 && selectedInput < inputs.length) {
			return inputs[selectedInput];
		}
		return null;
	}

	public final Input getDnxInput() {
		return getCurrentInput();
	}

	public final int getSelectedInput() {
		return selectedInput;
	}

	public final void setSelectedInput(int input) {
		selectedInput = input;
	}

	/**
	 * The selected input number, counted from 1.
	 */
	public final int getInputId() {
		return selectedInput;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Labels of the inputs after the "No Input" slot, without the given input.
	 */
	public final String[] getInputLabels(int input) {
		ArrayList labels = new ArrayList();
		for (int i = 1; i < inputs.length; i++) {
			if (i != input) {
				labels.add(inputs[i].getLabel());
			}
		}
		return (String[]) labels.toArray(new String[labels.size()]);
	}

	public final boolean isInputAvailable(int input) {
		return (input > 0) && (input < inputs.length);
	}

	/**
	 * Returns -1 for a name that is not an input name.
	 */
	public final int indexOf(String name) {
		for (int i = 0; i < inputNames.length; i++) {
			if (inputNames[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public final String getInputName(int index) {
		return inputNames[index];
	}

	public final String[] getSettingNames() {
		return userSettings.getSettingNames();
	}

	/**
	 * Labels of the inputs after the "No Input" slot; the copy command sends input + 6, 6 for all.
	 */
	public final String[] getCopyItemNames() {
		return getInputLabels(0);
	}

	/**
	 * Name of the user setting of the selected input (numbers count from 1, 0 is none).
	 */
	public final String getUserSettingName() {
		Input current = getCurrentInput();
		if (current == null) {
			return "";
		}
		int number = current.getUserSettingNumber();
		String[] names = userSettings.getSettingNames();
		if (number > 0 && number <= names.length) {
			return names[number - 1];
		}
		return "";
	}
}
