package de.torratix.rcp.core.upnp;

import java.util.EventListener;

public interface RendererListener extends EventListener {
	public void onMessage(final String volumeText);
	/**
	 * mute is "1" or "0"; volume and volumeText are the renderer's volume as number and as text.
	 */
	public void onStateChange(final String mute, final int volume, final String volumeText);
}
