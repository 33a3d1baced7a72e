/*
 * Holds a version string and a date string; getDateAsInt returns the date as an integer, or -1
 * when it is null or not an integer.
 */
package de.torratix.rcp.core.util;

public final class VersionInfo {
	private String date;
	private String version;

	public final int getDateAsInt() {
		int parsed = -1;
		try {
			parsed = Integer.parseInt(this.date);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return parsed;
	}

	public final void setDate(String date) {
		this.date = date;
	}

	public final String getVersion() {
		return this.version;
	}

	public final void setVersion(String version) {
		this.version = version;
	}
}
