package de.torratix.rcp.core.upnp.devices;

import de.torratix.rcp.core.upnp.RendererManager;

import org.cybergarage.upnp.Device;

public final class PausedStateRenderer extends MediaRenderer {

    public PausedStateRenderer(Device device) {
    	super(device);
    }

    /**
	 * Clears the metadata display when playback is paused.
	 */
	@Override
	public final void onTransportState(String newState) {
		// Base handling runs first; on PAUSED_PLAYBACK, empty metadata follows its PAUSED
		// play-state notice.
		super.onTransportState(newState);
		
        if (newState.equals("PAUSED_PLAYBACK")) {
        	// send empty metadata
        	RendererManager.getInstance().notifyMetadata("", udn);
        }
	}
}
