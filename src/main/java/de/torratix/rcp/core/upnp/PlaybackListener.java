package de.torratix.rcp.core.upnp;

import de.torratix.rcp.core.upnp.devices.MediaRenderer;
import de.torratix.rcp.core.upnp.objects.CDItem;

import java.util.EventListener;

/**
 * Callbacks for a renderer's play state, title and play position changes.
 */
public interface PlaybackListener extends EventListener { 
	void onStateChanged(MediaRenderer.PlayState state, CDItem item);
	void onTitleChanged(String status);
	void onMetadataChanged(String position, String duration);
}
