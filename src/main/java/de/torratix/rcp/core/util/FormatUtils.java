/*
 * Formats and parses clock times, percentages, numeric scale labels, hex digests and URL parts
 * with independent static helpers. Times are passed as whole seconds. formatTime splits them into
 * h:mm:ss using HMS_WEIGHTS, and parseTime reverses this with the same weights. The label helpers
 * and formatLinearValue share one format: Locale.US digits, an optional unit suffix, and a '+' for
 * positive relative values.
 */
package de.torratix.rcp.core.util;

import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

public final class FormatUtils {
	/**
	 * Seconds per hour, minute and second: formatTime divides by them, and parseTime multiplies by
	 * them, aligned from the right.
	 */
	private static int[] HMS_WEIGHTS = { 3600, 60, 1 };
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static String formatSignedTime(int left, int digits,
			int durationSeconds, boolean isPlaying) {
		// While playing, shows the remaining time with a minus sign, so left 30 and duration 200
		// gives "-0:02:50".
		if (isPlaying && (durationSeconds != 362439)) {
			String formatted = formatTime(durationSeconds - left, 1, false);
			return "-" + formatted;
		}
		return formatTime(left, 1, false);
	}

	public static String formatTimeShort(int seconds) {
		return formatTime(seconds, 1, false);
	}

	public static String formatTime(int seconds, int hourDigits,
			boolean stripZeros) {
		// 362439 marks an unknown time
		if (seconds == 362439) {
			return "99:99:99";
		}
		// Example: 3725 gives hours 1, remainder 125, minutes 2 and secs 5, so "1:02:05", or
		// "01:02:05" when hourDigits is not 1.
		int hours = seconds / HMS_WEIGHTS[0];
		int remainder = seconds - HMS_WEIGHTS[0] * hours;

		int minutes = remainder / HMS_WEIGHTS[1];
		remainder -= minutes * HMS_WEIGHTS[1];

		int secs = remainder;
		String[] sArr = new String[3];
		if (hourDigits == 1)
			sArr[0] = String.format("%01d", new Object[] { Integer
					.valueOf(hours) });
		else {
			sArr[0] = String.format("%02d", new Object[] { Integer
					.valueOf(hours) });
		}
		sArr[1] = String.format("%02d", new Object[] { Integer.valueOf(minutes) });
		sArr[2] = String.format("%02d", new Object[] { Integer.valueOf(secs) });

		String h = sArr[0];
		h = h.equals("") ? "" : new StringBuilder(String.valueOf(h)).append(":")
				.toString();

		String time = h + sArr[1] + ":" + sArr[2];
		if (stripZeros) {
			time = stripLeadingZeros(time);
		}
		return time;
	}

	public static String stripLeadingZeros(String time) {
		String strippedTime = time;
		String[] sArr = time.split(":");
		// Text with fewer than three fields is returned unchanged.
		if (sArr.length > 2) {
			// Drops all leading zeros of the hour; if none are left, one leading zero of the
			// minutes goes too, so "0:02:05" becomes "2:05" while "1:02:05" stays.
			sArr[0] = sArr[0].replaceAll("^0*", "");
			if ((sArr[0].equals("")) && (sArr[1].startsWith("0"))) {
				sArr[1] = sArr[1].substring(1);
			}
			String h = sArr[0];
			h = h.equals("") ? "" : new StringBuilder(String.valueOf(h))
					.append(":").toString();
			strippedTime = h + sArr[1] + ":" + sArr[2];
		}
		return strippedTime;
	}

	public static int parseTime(String value) {
		int time = 0;
		if (value == null) {
			return time;
		}

		String[] sArr = value.split(":");
		// Fields align to the right: "2:05" uses weights 60 and 1, giving 125. With more than
		// three fields only the first three count, as hours, minutes and seconds.
		int length = Math.min(sArr.length, HMS_WEIGHTS.length);
		int offset = HMS_WEIGHTS.length - length;

		int i = 0;
		while (i < length) {
			try {
				time += Integer.parseInt(sArr[i]) * HMS_WEIGHTS[(offset + i)];

				i++;
			} catch (NumberFormatException e) {
				// Any non-numeric field, including an empty string, makes the result -1, whereas
				// null gives 0.
				time = -1;
				break;
			}
		}
		return time;
	}

	public static int percent(long n, long total) {
		// Float arithmetic truncated toward zero: (1, 3) gives 33. A zero total gives 0 for n 0
		// and Integer.MAX_VALUE for positive n.
		return (int) (100.0F * n / total);
	}

	public static int scaleByPercent(int percent, int value) {
		return (int) (percent / 100.0D * value);
	}

	public static ArrayList buildLabelRange(int startFrequency,
			int stepCount, int currentFrequency, String descriptionUnit,
			boolean isRelative, String fmt) {
		// Labels run from startFrequency to 700 inclusive, in steps of 5.
		return buildLabels(startFrequency, 700.0D, 5.0D, descriptionUnit,
				isRelative, fmt);
	}

	public static ArrayList buildLabels(double start, double end, double step,
			String descriptionUnit, boolean isRelative, String fmt) {
		ArrayList labels = new ArrayList();
		// The end is inclusive, but i accumulates in floating point, so a fractional step may miss
		// the last value. Step must be positive or the loop never ends.
		for (double i = start; i <= end; i += step) {
			String str = String.format(Locale.US, fmt, new Object[] { Double
					.valueOf(i) });
			if (descriptionUnit != null) {
				str = new StringBuilder(String.valueOf(str)).append(
						descriptionUnit).toString();
			}
			// Zero and negative values get no '+': start -10, end 10, step 5, fmt "%.0f", unit
			// "dB" and relative yields -10dB, -5dB, 0dB, +5dB, +10dB.
			if ((i > 0.0D) && (isRelative))
				str = "+" + str;
			labels.add(str);
		}
		return labels;
	}

	public static double linearValue(double slope, double y0, double n) {
		return y0 + slope * n;
	}

	public static String formatLinearValue(double slope, double y0, double n,
			String descriptionUnit, boolean isRelative, String fmt) {
		double j = y0 + slope * n;
		String str = String.format(Locale.US, fmt, new Object[] { Double
				.valueOf(j) });
		if (descriptionUnit != null) {
			str = new StringBuilder(String.valueOf(str)).append(descriptionUnit)
					.toString();
		}
		if ((j > 0.0D) && (isRelative))
			str = "+" + str;
		return str;
	}

	public static int toIndex(String value, int y0, double slope) {
		// Inverse of formatLinearValue, truncated toward zero: "-8" with y0 -10 and slope 0.5
		// gives 4.
		return (int) ((Double.valueOf(value).doubleValue() - y0) / slope);
	}

	public static String padRight(String s, int n) {
		return String.format("%1$-" + n + "s", new Object[] { s });
	}

	/**
	 * Pads with spaces or cuts to exactly n characters: ("Tuner", 3) gives "Tun".
	 */
	public static String fitLength(String s, int n) {
		return String.format("%1$-" + n + "." + n + "s", new Object[] { s });
	}

	/**
	 * Hex digest (SHA-1, upper case) of the text, used to sign Airable requests; the code does
	 * not name the algorithm.
	 */
	public static String hash(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
			char[] hex = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// Masking after the shift keeps sign-extended negative bytes within 0-15. High
				// nibble then low nibble, so 20 digest bytes give 40 characters.
				hex[2 * i] = HEX_DIGITS[(digest[i] >> 4) & 0x0F];
				hex[2 * i + 1] = HEX_DIGITS[digest[i] & 0x0F];
			}
			return new String(hex);
		} catch (Exception e) {
			return "";
		}
	}

	public static final String extractHost(String url) {
		try {
			URL mURL = new URL(url);
			return mURL.getHost();
		} catch (Exception e) {
		}
		return "";
	}

	public static final String buildHttpUrl(String host, int port) {
		return "http://" + host + ":" + port;
	}
}
