package de.torratix.rcp.core.remote;

/**
 * The two texts the device holds for one input (commands 0x18 and 0x19).
 */
public class RemoteText {
	private String primaryText = "";
	private String secondaryText = "";

	public final void setPrimaryText(char[] text) {
		primaryText = new String(text);
	}

	public final void setSecondaryText(char[] text) {
		secondaryText = new String(text);
	}

	public final String getPrimaryText() {
		return primaryText;
	}

	public final String getSecondaryText() {
		return secondaryText;
	}
}
