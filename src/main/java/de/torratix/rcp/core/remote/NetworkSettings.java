/*
 * Holds one set of addressing and wireless values as plain mutable fields, each with its own
 * getter and setter. Nothing is checked, converted or sent here, so callers can read and write
 * each value independently and in any order.
 */
package de.torratix.rcp.core.remote;

/**
 * Network settings of one profile of the device: addressing (DHCP or fixed addresses) and the
 * wireless setup (SSID, security mode, WEP keys, WPA pass phrase).
 */
public class NetworkSettings {
	/**
	 * Starts true, so a new object reports DHCP on while the address fields below are still empty
	 * strings.
	 */
	private boolean dhcp = true;
	private String ipAddress = "";
	private String ipMask = "";
	private String gateway = "";
	private String dns = "";
	private String ssid = "";
	private String wpaPassPhrase = "";
	/**
	 * The int fields start at 0 and accept any value; no range is checked here.
	 */
	private int wirelessSecurityMode = 0;
	private int wpaCipherType = 0;
	private int networkMode = 0;
	private int wepAuthentication = 0;
	private int wepKeyIndex = 0;
	/**
	 * Always four slots, indexed 0 to 3. Only the entries are ever replaced, never the array.
	 */
	private String[] wepKeys = { "", "", "", "" };

	public final boolean isDhcp() {
		return dhcp;
	}

	public final void setDhcp(boolean dhcp) {
		// The address fields keep their values when DHCP is switched on; nothing here clears them.
		this.dhcp = dhcp;
	}

	public final String getIpAddress() {
		return ipAddress;
	}

	public final void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public final String getIpMask() {
		return ipMask;
	}

	public final void setIpMask(String ipMask) {
		this.ipMask = ipMask;
	}

	public final String getGateway() {
		return gateway;
	}

	public final void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public final String getDns() {
		return dns;
	}

	public final void setDns(String dns) {
		this.dns = dns;
	}

	public final String getSsid() {
		return ssid;
	}

	public final void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public final String getWpaPassPhrase() {
		return wpaPassPhrase;
	}

	public final void setWpaPassPhrase(String wpaPassPhrase) {
		this.wpaPassPhrase = wpaPassPhrase;
	}

	public final int getWirelessSecurityMode() {
		return wirelessSecurityMode;
	}

	public final void setWirelessSecurityMode(int wirelessSecurityMode) {
		this.wirelessSecurityMode = wirelessSecurityMode;
	}

	public final int getWpaCipherType() {
		return wpaCipherType;
	}

	public final void setWpaCipherType(int wpaCipherType) {
		this.wpaCipherType = wpaCipherType;
	}

	public final int getNetworkMode() {
		return networkMode;
	}

	public final void setNetworkMode(int networkMode) {
		this.networkMode = networkMode;
	}

	public final int getWepAuthentication() {
		return wepAuthentication;
	}

	public final void setWepAuthentication(int wepAuthentication) {
		this.wepAuthentication = wepAuthentication;
	}

	public final int getWepKeyIndex() {
		return wepKeyIndex;
	}

	/**
	 * Not checked against the four keys, so a stored value outside 0 to 3 makes
	 * getWepKey(getWepKeyIndex()) throw ArrayIndexOutOfBoundsException.
	 */
	public final void setWepKeyIndex(int wepKeyIndex) {
		this.wepKeyIndex = wepKeyIndex;
	}

	/**
	 * An index outside 0 to 3 throws ArrayIndexOutOfBoundsException; an unset key reads as an
	 * empty string.
	 */
	public final String getWepKey(int index) {
		return wepKeys[index];
	}

	public final void setWepKey(String key, int index) {
		// The key comes first and the index second, unlike getWepKey. The string is stored as
		// given, null included.
		wepKeys[index] = key;
	}
}
