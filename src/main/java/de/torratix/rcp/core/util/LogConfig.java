/*
 * Configures java.util.logging for the rcp, carma4 and cybergarage Debug loggers from two static
 * flags. setLogLevel and setVerbose parse "key=value" text into logLevel and verbose, which
 * startFileLogging reads, so they must run first. startFileLogging either sends the loggers to one
 * shared timestamped file, or turns Debug off and leaves rcp logging at WARNING through parent
 * handlers. release closes that shared handler through the rcp logger.
 */
package de.torratix.rcp.core.util;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Formatter;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cybergarage.util.Debug;

public class LogConfig {
	private static Logger rootLogger = Logger.getLogger("de.torratix.rcp");
	private static Logger carmaLogger = Logger.getLogger("de.torratix.carma4");
	private static Logger debugLogger = Logger
			.getLogger("org.cybergarage.util.Debug");

	public static int logLevel = 0;
	public static int LEVEL_1 = 1;
	public static int LEVEL_2 = 2;
	public static int LEVEL_4 = 4;
	public static int LEVEL_8 = 8;
	public static int LEVEL_16 = 16;
	public static int LEVEL_32 = 32;
	public static int LEVEL_64 = 64;
	public static int LEVEL_ALL = 255;
	public static boolean verbose = false;
	private static String filePrefix = "rcp_";
	private static FileHandler fileHandler;

	public static void startFileLogging(File createPath, String prefix) {
		// Only logLevel of exactly 255, or verbose, enables the file; a single flag such as 64
		// does not.
		if ((logLevel == LEVEL_ALL) || (verbose)) {
			filePrefix = prefix;

			rootLogger.setUseParentHandlers(false);
			rootLogger.setLevel(Level.INFO);

			Debug.on();

			debugLogger.setUseParentHandlers(false);
			debugLogger.setLevel(Level.ALL);
			try {
				Formatter frmtr = new Formatter();
				Calendar currentDate = Calendar.getInstance();
				// The name is the prefix, "log_", the local date and time as yyyyMMdd_HHmmss, then
				// ".txt", so each start gets its own file.
				String fileName = frmtr.format(
						filePrefix + "log_%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS",
						currentDate).toString()
						+ ".txt";
				frmtr.close();

				if (!createPath.exists()) {
					createPath.mkdirs();
				}
				File logfile = new File(createPath, fileName);

				fileHandler = new FileHandler(logfile.getAbsolutePath());
				fileHandler.setFormatter(new LogFormatter());

				rootLogger.addHandler(fileHandler);
				debugLogger.addHandler(fileHandler);
				// The carma4 logger joins the same file only for a prefix other than the default.
				if (!filePrefix.equals("rcp_")) {
					carmaLogger.setUseParentHandlers(false);
					carmaLogger.setLevel(Level.INFO);

					carmaLogger.addHandler(fileHandler);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Debug.off();

			rootLogger.setUseParentHandlers(true);
			rootLogger.setLevel(Level.WARNING);
		}
	}

	public static void release() {
		for (Handler h : rootLogger.getHandlers()) {
			h.close();
		}
	}

	public static void setLogLevel(String value) {
		// The text must contain "=", or valueArray[1] throws ArrayIndexOutOfBoundsException; a
		// non-numeric value leaves logLevel unchanged.
		String[] valueArray = value.split("=");
		try {
			logLevel = Integer.parseInt(valueArray[1]);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
	}

	public static void setVerbose(String value) {
		String[] valueArray = value.split("=");
		// Only an exact lower-case "true" sets verbose, and nothing here resets it to false.
		if (valueArray[1].equals("true")) {
			verbose = true;
		}
	}
}
