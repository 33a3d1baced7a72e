package de.torratix.rcp.core.util;

/**
 * Debug switches of the remote and measurement code. The debug level is LogConfig.logLevel itself
 * (logLevel, LEVEL_ALL, verbose and release are inherited), so the debug dialog, the tunnel log and
 * the UPnP log read one field; the constants name its bits.
 */
public final class DebugFlags extends LogConfig {
	public static final int LOGGER = 1;
	public static final int RENDERER_XML = 2;
	public static final int SERVER_XML = 4;
	public static final int TUNNEL_SEND = 8;
	public static final int TUNNEL_RECEIVED = 16;
	public static final int TUNNEL_VOLUME = 32;
	public static final int VSC = 64;
}
