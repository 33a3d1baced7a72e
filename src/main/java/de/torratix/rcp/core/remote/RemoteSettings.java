package de.torratix.rcp.core.remote;

import java.util.HashMap;

/**
 * The texts of the device per input number.
 */
public class RemoteSettings {
	private HashMap texts = new HashMap();

	/**
	 * Creates the (empty) texts of an input on first use.
	 */
	public final RemoteText getText(int input) {
		RemoteText text = (RemoteText) texts.get(Integer.valueOf(input));
		if (text == null) {
			text = new RemoteText();
			texts.put(Integer.valueOf(input), text);
		}
		return text;
	}

	/**
	 * Makes sure the texts of the given input exist.
	 */
	public final void refresh(int input) {
		getText(input);
	}
}
