package de.torratix.rcp.core.remote;

/**
 * Localisation keys of the network profiles of the device. Profile 0 is the default, which
 * cannot be saved; the others are shown with their number appended.
 */
public final class AudioBlock {
	public static final String[] PROFILE_NAME_KEYS = { "NETWORK_PROFILE_DEFAULT", "NETWORK_PROFILE",
			"NETWORK_PROFILE", "NETWORK_PROFILE" };
}
