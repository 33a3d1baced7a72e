package de.torratix.rcp.core;

import java.util.EventListener;

/**
 * Listener of the MessageDispatcher: onMeasChanged gets every CoreMessage, onMessage2 every log
 * text (tunnel traffic, UPnP XML) for the debug frame.
 */
public interface MessageListener extends EventListener {
	public void onMeasChanged(CoreMessage message);

	public void onMessage2(String message);
}
