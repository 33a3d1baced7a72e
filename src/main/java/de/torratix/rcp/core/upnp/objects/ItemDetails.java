package de.torratix.rcp.core.upnp.objects;

/**
 * Values of one renderer event. Only sid gets a default, the empty string from the no-argument
 * constructor. All other fields stay null until set.
 */
public final class ItemDetails {
	
	private String sid;
	private String transportState;
	private String transportStatus;
	private String nextUri;
	private CDItem item;
	private String volume;
	private String mute;
	private String transportUri;
	private boolean nextConsumed;

	public ItemDetails() {
		sid = "";
	}

	/**
	 * The sid is stored exactly as given, including null.
	 */
	public ItemDetails(String sid) {
		this.sid = sid;
	}

	public final String getSid() {
		return sid;
	}

	public final void setTransportState(String transportState) {
		this.transportState = transportState;
	}

	public final String getTransportState() {
		return transportState;
	}

	public final void setTransportStatus(String transportStatus) {
		this.transportStatus = transportStatus;
	}

	public final String getTransportStatus() {
		return transportStatus;
	}

	public final void setTransportUri(String transportUri) {
		this.transportUri = transportUri;
	}

	public final String getTransportUri() {
		return transportUri;
	}

	public final void setNextUri(String nextUri) {
		this.nextUri = nextUri;
	}

	public final String getNextUri() {
		return nextUri;
	}

	/**
	 * Marks the next URI as handled; the URI itself stays readable.
	 */
	public final void consumeNext() {
		nextConsumed = true;
	}

	public final void setItem(CDItem item) {
		this.item = item;
	}

	public final CDItem getItem() {
		return item;
	}

	public final String getVolume() {
		return volume;
	}

	public final void setVolume(String volume) {
		this.volume = volume;
	}

	public final String getMute() {
		return mute;
	}

	public final void setMute(String mute) {
		this.mute = mute;
	}
}
