package de.torratix.rcp.core.upnp;

import java.util.EventListener;

public interface RendererListener extends EventListener {
	public void onMessage(final String message);
	/**
	 * channel receives the index passed to RendererManager.notifyStateChange.
	 */
	public void onStateChange(final String var, final int channel, final String val);
}
