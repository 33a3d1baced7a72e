package de.torratix.rcp.core.upnp;

import java.util.EventListener;

/**
 * Interface which notifies listeners of the renderer about changes of the
 * playback
 * 
 */
public interface UpnpEventListener extends EventListener {
	/**
	 * Called only for events from the selected renderer.
	 */
	public void onStateChanged(String newState);

	public void onVariableChanged(String serviceId, int currentTrack,
			String metadata);
}
