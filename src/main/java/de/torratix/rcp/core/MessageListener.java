package de.torratix.rcp.core;

import java.util.EventListener;

/**
 * Listener of the MessageDispatcher: onCoreMessage gets every CoreMessage, onLogMessage every log
 * text (tunnel traffic, UPnP XML) for the debug frame.
 */
public interface MessageListener extends EventListener {
	public void onCoreMessage(CoreMessage message);

	public void onLogMessage(String message);
}
