/*
 * Renders each record as one fixed-width line: the time, the level padded to 8, and source class
 * and method cut to its last 80 characters and padded to 80. A colon follows, then the message and
 * any stack trace.
 */
package de.torratix.rcp.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public final class LogFormatter extends Formatter {
	private static String LINE_SEPARATOR = System.getProperty("line.separator");
	private static final DateFormat timeFormat = new SimpleDateFormat(
			"HH:mm:ss   ");

	@Override
	public final String format(LogRecord record) {
		StringBuilder builder = new StringBuilder();

		// SimpleDateFormat is not thread-safe, and this instance is shared by every call.
		synchronized (timeFormat) {
			builder.append(timeFormat.format(new Date(record.getMillis())));
		}
		builder.append(String.format("%-8s", record.getLevel()));

		String fullClass = record.getSourceClassName() + "."
				+ record.getSourceMethodName();

		int classLength = fullClass.length();
		// Keeping the tail preserves the method name when the qualified name exceeds 80
		// characters.
		int start = Math.max(0, classLength - 80);
		String trimmed = fullClass.substring(start, classLength);

		builder.append(String.format("%-80s", trimmed)).append("   : ");

		builder.append(formatMessage(record));
		builder.append(LINE_SEPARATOR);

		if (record.getThrown() != null) {
			try {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);

				record.getThrown().printStackTrace(pw);
				pw.close();

				builder.append(sw.toString());
			} catch (Exception e) {
			}
		}

		return builder.toString();
	}
}
