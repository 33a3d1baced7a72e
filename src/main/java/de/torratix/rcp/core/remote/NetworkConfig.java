package de.torratix.rcp.core.remote;

/**
 * The network profiles of a device (one per AudioBlock.PROFILE_NAME_KEYS entry), the loaded one
 * and the one the device runs. Only applying a profile (command 0x55) goes to the device; no
 * command reads or stores a profile there, so loading and saving are kept here.
 */
public class NetworkConfig {
	private NetworkSettings[] profiles = new NetworkSettings[AudioBlock.PROFILE_NAME_KEYS.length];
	private int profileIndex = 0;
	private int activeProfile = 0;

	public NetworkConfig() {
		for (int i = 0; i < profiles.length; i++) {
			profiles[i] = new NetworkSettings();
		}
	}

	public final int getProfileIndex() {
		return profileIndex;
	}

	/**
	 * The settings of the loaded profile, which the setup panel shows and edits.
	 */
	public final NetworkSettings getProfileSettings() {
		return profiles[profileIndex];
	}

	public final NetworkSettings getProfile(int index) {
		return profiles[index];
	}

	public final int getActiveProfile() {
		return activeProfile;
	}

	public final void loadProfile(int index) {
		profileIndex = index;
	}

	/**
	 * The panel has already written the values into profile index, which becomes the loaded one.
	 */
	public final void saveProfile(int index) {
		profileIndex = index;
	}

	/**
	 * The device restarts with the loaded profile.
	 */
	public final void restart() {
		activeProfile = profileIndex;
	}
}
