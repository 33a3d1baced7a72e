/*
 * Holds the string attributes of one media resource and turns some of them into display text.
 * Numeric strings are parsed on every call, and a NumberFormatException is printed and gives an
 * empty result rather than being thrown. getSampleRateText relies on getFormat, which maps the
 * MIME type to a short label or to the DLNA.ORG_PN value in it.
 */
package de.torratix.rcp.core.upnp.objects;

import de.torratix.rcp.core.util.localization.Localizer;

import java.util.Locale;

public final class AudioInfo
{
	public final String getBitrate() { return this.bitrate; }
	public final void setBitrate(final String bitrate) { this.bitrate = bitrate; }

	/**
	 * bitrate is read as bytes per second: shifting left by 3 gives bits, and dividing by 1000 gives
	 * kbit/s. Example: "176400" gives 1411 kbps. Results under 10, and non-numeric input, give "".
	 */
	public final String getBitrateText()
	{
		String result = "";

		// Null and empty input return "" before parsing, so they print no stack trace.
		if (this.bitrate == null || this.bitrate.length() == 0) return result;

		long bitrate = 0;
		try {
			bitrate = Math.round((Long.valueOf(this.bitrate).longValue() << 3) / 1000L);

			if (bitrate >= 10) result = Long.toString(bitrate) + " " + Localizer.translate("BITRATE_KBPS");
		} catch (NumberFormatException err) { err.printStackTrace(); }

		return result;
	}

	public final String getBitsPerSample() { return this.bitsPerSample; }
	public final void setBitsPerSample(final String bitsPerSample) { this.bitsPerSample = bitsPerSample; }

	public final String getDuration() { return this.duration; }

	public final void setDuration(final String duration) { this.duration = duration; }
	/**
	 * Cuts fractional seconds after the first dot, e.g. "0:03:25.120" gives "0:03:25". Null and an
	 * exact "0:00:00" give "99:99:99". A dot at position 0 is not treated as a separator, so that
	 * string comes back whole.
	 */
	public final String getDurationHms()
	{
		String result = "99:99:99";

		if (this.duration == null) return result;

		int pos = this.duration.indexOf(".");
		if (pos > 0) result = this.duration.substring(0, pos);
		else result = this.duration;
		if (result.equals("0:00:00")) result = "99:99:99";

		return result;
	}

	public final String getMimeType() { return this.mimeType; }
	public final void setMimeType(final String mimeType) { this.mimeType = mimeType; }

	public final String getResolution() { return this.resolution; }
	public final void setResolution(final String resolution) { this.resolution = resolution; }

	public final void setResourceUri(final String uri) { this.resourceUri = uri; }
	public final String getResourceUri() { return this.resourceUri; }

	public final String getSampleRateRaw() { return this.sampleRate; }
	/**
	 * A non-empty sampleRate in Hz is divided by 1000, e.g. "44100" gives "44.1". An empty one on
	 * a FLAC resource with a bitrate is estimated from the bitrate. Every other case, a null
	 * sampleRate included, gives a fixed 44.1.
	 */
	public final String getSampleRateText()
	{
		String result = "";
		float khz;

		if (this.sampleRate != null && this.sampleRate.length() != 0) {
			try {
				khz = Float.valueOf(this.sampleRate).floatValue() / 1000.0F;
				// Locale.US keeps a dot as decimal separator whatever the default locale is.
				result = String.format(Locale.US, "%.1f", Float.valueOf(khz));

				result = result + " " + Localizer.translate("SAMPLING_FREQUENCY_KHZ");
			} catch (NumberFormatException err) { err.printStackTrace(); }
		} else if (this.sampleRate != null && this.sampleRate.length() == 0 &&
			this.bitrate != null && getFormat().equals("FLAC")) {
			try {
				float kbps = Float.valueOf(this.bitrate).floatValue() / 1000.0F * 8.0F;
				khz = 44.1F;
				// Example: "288000" gives 2304 kbps, and 2304 / 2 / 24 is 48.0. "176400" gives
				// 1411.2 kbps, which stays at 44.1.
				if (kbps > 1420.0F) khz = kbps / 2.0F / 24.0F;
				result = String.format(Locale.US, "%.1f", Float.valueOf(khz));

				result = result + " " + Localizer.translate("SAMPLING_FREQUENCY_KHZ");
			} catch (NumberFormatException err) { err.printStackTrace(); }
		} else {
			result = "44.1 " + Localizer.translate("SAMPLING_FREQUENCY_KHZ");
		}

		return result;
	}

	public final void setSampleRate(final String rate) { this.sampleRate = rate; }
	public final String getSize() { return this.size; }
	public final void setSize(final String size) { this.size = size; }
	/**
	 * A set formatOverride is returned as is. Otherwise the lower-cased MIME string is split on
	 * "audio/", "video/", then "image/" and "application/", and the text after the marker is
	 * matched by substring. Unmatched subtypes fall back to extractDlnaProfile.
	 */
	public final String getFormat()
	{
		String result = "";

		if (this.formatOverride != null) return this.formatOverride;
		if (this.mimeType == null) return result;

		String output = "";
		String[] parts = this.mimeType.toLowerCase(Locale.getDefault()).split("audio/");
		if (parts.length > 1)
		{
			// "x-mpegurl" is tested before "mpeg" because it contains "mpeg" and would otherwise
			// be labelled MP3.
			if (parts[1].contains("flac")) output = "FLAC";
			else if (parts[1].contains("mp4")) output = "MP4";
			else if (parts[1].contains("wav")) output = "WAV";
			else if (parts[1].contains("musepack")) output = "MPC";
			else if (parts[1].contains("ape")) output = "APE";
			else if (parts[1].contains("ogg")) output = "OGG";
			else if (parts[1].contains("x-mpegurl")) output = "M3U";
			else if (parts[1].contains("mpeg")) output = "MP3";
			else if (parts[1].contains("aac")) output = "AAC";
			else if (parts[1].contains("wma")) output = "WMA";
			else output = extractDlnaProfile();
		} else {
			parts = this.mimeType.toLowerCase(Locale.getDefault()).split("video/");
			if (parts.length > 1) {
				if (parts[1].contains("flv")) output = "FLV";
				else if (parts[1].contains("mp4")) output = "MP4";
				else if (parts[1].contains("quicktime")) output = "MOV";
				else output = extractDlnaProfile();
			} else {
				parts = this.mimeType.toLowerCase(Locale.getDefault()).split("image/");
				if (parts.length > 1) output = extractDlnaProfile();
				// This check runs after the image check, so a string holding both markers takes
				// its label from here.
				parts = this.mimeType.toLowerCase(Locale.getDefault()).split("application/");
				if (parts.length > 1) {
					if (parts[1].contains("ogg")) output = "OGG";
					else output = extractDlnaProfile();
				}
			}
		}

		return output;
	}

	private String extractDlnaProfile()
	{
		String result = "";
		// Searches the original string, not the lower-cased one, because the marker is upper case.
		// Example: ";DLNA.ORG_PN=MP3;DLNA.ORG_OP=01" gives "MP3".
		if (this.mimeType.contains("DLNA.ORG_PN="))
		{
			result = this.mimeType.split("DLNA.ORG_PN=")[1];
			result = result.split(";")[0];
		}

		return result;
	}

	private String bitrate;
	private String bitsPerSample;
	private String duration = "99:99:99";
	private String mimeType;
	private String resolution;
	private String resourceUri;
	private String sampleRate;
	private String size;
	private String formatOverride;
}
