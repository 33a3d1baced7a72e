package de.torratix.rcp.core.remote;

import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.util.FormatUtils;

/**
 * The user settings (presets) stored on the device: their names, the selected one, the setting
 * numbers and an info text. The text layouts are not given by the code; they are read as the
 * other replies are: names as 12-character fields ('A', or 'C' with the index + 7 first), the
 * selected index + 7 ('B'), the setting numbers + 6 ('E'). A name is written back with 'C' in
 * the layout the device uses for it.
 */
public class UserSettings {
	private static final int NAME_LENGTH = 12;

	private TorratixRenderer renderer;
	private String[] names = new String[0];
	private int selectedIndex = 0;
	/** number of the current setting, counted from 1; 0 is none */
	private int current = 0;
	private int[] settingNumbers = new int[0];
	private String info = "";

	public UserSettings(TorratixRenderer renderer) {
		this.renderer = renderer;
	}

	public final void parseNames(String text) {
		names = new String[text.length() / NAME_LENGTH];
		for (int i = 0; i < names.length; i++) {
			names[i] = text.substring(i * NAME_LENGTH, (i + 1) * NAME_LENGTH).trim();
		}
	}

	public final void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	/**
	 * The selected setting becomes the current one.
	 */
	public final void applySelection() {
		current = selectedIndex + 1;
	}

	/**
	 * Ignores an index outside the known names.
	 */
	public final void setName(int index, String name) {
		if (index >= 0 && index < names.length) {
			names[index] = name.trim();
		}
	}

	public final void parseSettings(String text) {
		settingNumbers = new int[text.length()];
		for (int i = 0; i < settingNumbers.length; i++) {
			settingNumbers[i] = text.charAt(i) - 6;
		}
	}

	/**
	 * A setting number without a name becomes 0 (none).
	 */
	public final void validateSettings() {
		for (int i = 0; i < settingNumbers.length; i++) {
			if (settingNumbers[i] < 0 || settingNumbers[i] > names.length) {
				settingNumbers[i] = 0;
			}
		}
	}

	public final void parseInfo(String text) {
		info = text;
	}

	public final String[] getSettingNames() {
		return names;
	}

	/**
	 * Stores the names and writes each of them to the device.
	 */
	public final void setSettingNames(String[] newNames) {
		names = (String[]) newNames.clone();
		for (int i = 0; i < names.length; i++) {
			renderer.sendTextCommand(0x43, i + 7, FormatUtils.fitLength(names[i], NAME_LENGTH));
		}
	}

	/**
	 * The current setting number as the device takes it (+ 6).
	 */
	public final int[] getCurrentSettingsNumber() {
		return new int[] { current + 6 };
	}
}
