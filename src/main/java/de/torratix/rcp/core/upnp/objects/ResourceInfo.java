/*
 * Holds the attributes of one media resource as raw strings. Display helpers format bitrate,
 * sample frequency and duration for the UI, and getFormat derives a short format label from
 * protocolInfo. It falls back to the DLNA profile when no known MIME subtype matches.
 */
package de.torratix.rcp.core.upnp.objects;

import java.util.Locale;

import de.torratix.rcp.core.util.localization.Localizer;

public final class ResourceInfo {
	
	private String bitrate;
	private String bitsPerSample;
	private String duration;
	private String protocolInfo;
	private String resolution;
	private String resourceUri;
	private String sampleFrequency;
	private String size;

	public ResourceInfo() {
		// The same placeholder that getDurationDisplay returns for a missing or zero duration.
		duration = "99:99:99";
	}

	public final String getBitrate() {
		return bitrate;
	}

	public final void setBitrate(String bitrate) {
		this.bitrate = bitrate;
	}

	/**
	 * Multiplies by 8 with the shift and divides by 1000 using integer division. For example,
	 * "40000" gives 320000 / 1000 = 320, which becomes "320 " plus the translated unit. Results
	 * below 10 give "". A non-numeric value prints a stack trace and gives "".
	 */
	public final String getBitrateDisplay() {
		String bitrateStr = "";
		if ((bitrate != null) && (bitrate.length() != 0))
			try {
				Long br = Long.valueOf(bitrate);
				long brKb = Math.round((br.longValue() << 3) / 1000L);

				if (brKb >= 10L)
					bitrateStr = Long.toString(brKb) + " "
							+ Localizer.translate("BITRATE_KBPS");
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		return bitrateStr;
	}

	public final String getBitsPerSample() {
		return bitsPerSample;
	}

	public final void setBitsPerSample(String bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}

	public final String getDuration() {
		return duration;
	}

	public final void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * Cuts the text at the first dot, so "0:01:23.500" becomes "0:01:23". A dot at position 0
	 * keeps the whole string. Null or "0:00:00" gives the placeholder.
	 */
	public final String getDurationDisplay() {
		String durationDisplay = "99:99:99";

		if (duration != null) {
			int pos = duration.indexOf(".");
			if (pos > 0)
				durationDisplay = duration.substring(0, pos);
			else {
				durationDisplay = duration;
			}
			if (durationDisplay.equals("0:00:00")) {
				durationDisplay = "99:99:99";
			}
		}
		return durationDisplay;
	}

	public final String getProtocolInfo() {
		return protocolInfo;
	}

	public final void setProtocolInfo(String protocolInfo) {
		this.protocolInfo = protocolInfo;
	}

	public final String getResolution() {
		return resolution;
	}

	public final void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public final void setResourceUri(String resourceUri) {
		this.resourceUri = resourceUri;
	}

	public final String getResourceUri() {
		return resourceUri;
	}

	public final String getSampleFrequency() {
		return sampleFrequency;
	}

	/**
	 * "44100" gives 44.1 and then "44.1 " plus the translated unit. Locale.US keeps the decimal
	 * separator a dot. A non-numeric value prints a stack trace and gives "".
	 */
	public final String getSampleFrequencyDisplay() {
		String sampleFreqStr = "";
		if ((sampleFrequency != null) && (sampleFrequency.length() != 0))
			try {
				Float sfHz = Float.valueOf(sampleFrequency);
				Float sfKHz = sfHz / 1000F;
				String khzStr = String.format(Locale.US, "%.1f", sfKHz );
				sampleFreqStr = khzStr + " "
						+ Localizer.translate("SAMPLING_FREQUENCY_KHZ");
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		return sampleFreqStr;
	}

	public final void setSampleFrequency(String sampleFrequency) {
		this.sampleFrequency = sampleFrequency;
	}

	public final String getSize() {
		return size;
	}

	public final void setSize(String size) {
		this.size = size;
	}

	/**
	 * Splitting on a MIME prefix yields more than one part only when that prefix occurs, and part
	 * [1] is the text after its first occurrence. Audio is tested before video. The order of the
	 * contains tests matters: "x-mpegurl" is checked before "mpeg", so playlists are not labeled
	 * MP3. For example, "http-get:*:audio/mpeg:*" gives "MP3".
	 */
	public final String getFormat() {
		String format = "";
		if (protocolInfo == null)
			return format;
		String[] audio = protocolInfo.toLowerCase(Locale.getDefault()).split("audio/");
		String[] video = protocolInfo.toLowerCase(Locale.getDefault()).split("video/");
		String[] pic = protocolInfo.toLowerCase(Locale.getDefault()).split("image/");
		String[] app = protocolInfo.toLowerCase(Locale.getDefault()).split("application/");
		if (audio.length > 1) {
			if (audio[1].contains("flac"))
				format = "FLAC";
			else if (audio[1].contains("wav"))
				format = "WAV";
			else if (audio[1].contains("musepack"))
				format = "MPC";
			else if (audio[1].contains("ape"))
				format = "APE";
			else if (audio[1].contains("ogg"))
				format = "OGG";
			else if (audio[1].contains("x-mpegurl"))
				format = "M3U";
			else if (audio[1].contains("mpeg"))
				format = "MP3";
			else if (audio[1].contains("aac"))
				format = "AAC";
			else if (audio[1].contains("wma"))
				format = "WMA";
			else
				format = getDlnaProfile();
		} else if (video.length > 1) {
			if (video[1].contains("flv"))
				format = "FLV";
			else if (video[1].contains("mp4"))
				format = "MP4";
			else if (video[1].contains("quicktime"))
				format = "MOV";
			else
				format = getDlnaProfile();
		} else {
			if (pic.length > 1) {
				format = getDlnaProfile();
			}
			// an application type, if present, overrides the image result
			if (app.length > 1)
				if (app[1].contains("ogg"))
					format = "OGG";
				else
					format = getDlnaProfile();
		}
		return format;
	}

	/**
	 * Returns the text between "DLNA.ORG_PN=" and the next ";", for example "JPEG_SM" from
	 * "DLNA.ORG_PN=JPEG_SM;DLNA.ORG_OP=01". The match is case-sensitive and runs on the original
	 * protocolInfo, not the lower-cased copy.
	 */
	private String getDlnaProfile() {
		String format = "";
		if (protocolInfo.contains("DLNA.ORG_PN="))
			format = protocolInfo.split("DLNA.ORG_PN=")[1].split(";")[0];
		return format;
	}
}
