/*
 * Receives each chunk of characters that the tunnel's reader thread reads.
 */
package de.torratix.rcp.core.remote;

import java.util.EventListener;

public interface TunnelListener extends EventListener {
	public void onData(char[] data);
}
