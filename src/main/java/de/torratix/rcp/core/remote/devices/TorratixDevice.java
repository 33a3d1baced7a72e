package de.torratix.rcp.core.remote.devices;

import de.torratix.rcp.core.AppSettings;
import de.torratix.rcp.core.remote.Input;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;

/**
 * Base class of the Torratix device models.
 */
public abstract class TorratixDevice {
	/**
	 * Indexed by error number. Indices 7 and 8 share a name.
	 */
	private static final String[] errorNames = new String[] {
		"Power Failure", "Overload Right", "Overload Left",
		"DC-Failure Right", "DC-Failure Left", "High Frequency Right",
		"High Frequency Left", "Multiple Errors", "Multiple Errors",
		"Overheating Right", "Overheating Left", "Mains Phase incorrect" };

	/**
	 * Must be set through setRenderer before any method that uses it.
	 */
	protected TorratixRenderer renderer;
	/**
	 * Milliseconds since the last reset, compared against the limit in waitWithTimeout.
	 */
	protected int elapsedMillis = 0;
	/**
	 * Saved by init step 1 and selected again in step 4.
	 */
	protected int currentInput = 0;

	public abstract int getThreshold(int step);

	/**
	 * The bootloader version of the renderer as a comparable integer.
	 * 
	 * @return the version, or Integer.MAX_VALUE if it cannot be parsed
	 */
	public final int getFirmwareVersion() {
		return parseVersion(renderer.getDeviceInfo().getBootloaderVersion());
	}

	/** @see #getFirmwareVersion() */
	public final boolean isFirmwareAtLeastStep2() {
		if (getFirmwareVersion() >= getThreshold(2)) {
			return true;
		} else
			return false;
	}

	/** @see #getFirmwareVersion() */
	public final boolean isFirmwareAtLeastStep3() {
		if (getFirmwareVersion() >= getThreshold(3)) {
			return true;
		} else
			return false;
	}

	public static int parseVersion(String s) {
		int firmwareVersion;
		try {
			// Dots are removed before parsing, so 1.010.000 becomes 1010000. A failed parse gives
			// Integer.MAX_VALUE, which meets every threshold.
			firmwareVersion = Integer.valueOf(s.replaceAll("\\.", ""));
		} catch (NumberFormatException e) {
			firmwareVersion = Integer.MAX_VALUE;
		}
		return firmwareVersion;
	}

	public final void setRenderer(TorratixRenderer renderer) {
		this.renderer = renderer;
	}

	public abstract String[] getInputNames();

	public abstract Input.InputType[] getInputTypes();

	public abstract int getSelectorIndex();

	public abstract boolean runInitSequence();

	/**
	 * Pauses for 25 ms and adds it to the elapsed time.
	 * 
	 * @param timeoutSteps
	 *        the number of timeout intervals ({@link AppSettings#timeoutMs}) to
	 *        allow
	 * @return false if the pause was interrupted, or if the elapsed time since
	 *         the last reset is greater than
	 *         timeoutSteps * AppSettings.timeoutMs, true otherwise
	 */
	public final boolean waitWithTimeout(int timeoutSteps) {
		int n = 25;
		try {
			Thread.sleep(n);
			elapsedMillis += n;
			// For example, with timeoutMs 1000 and one step, the 41st call reaches 1025 ms and
			// returns false.
			if (elapsedMillis > timeoutSteps * AppSettings.timeoutMs) {
				// Reset so the next wait starts from zero.
				elapsedMillis = 0;
				return false;
			}
		} catch (InterruptedException e) {
			elapsedMillis = 0;
			return false;
		}
		return true;
	}

	/**
	 * @see #waitWithTimeout(int)
	 */
	public final boolean waitOneStep() {
		return waitWithTimeout(1);
	}

	public static boolean pauseBriefly(int steps) {
		try {
			Thread.sleep(100);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	public static String getErrorMessage(int errorIndex) {
		String errorName = "INVALID ERROR";
		try {
			// Any index outside 0-11, negative ones included, leaves INVALID ERROR.
			errorName = errorNames[errorIndex];
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		return errorName;
	}

	public final void resetElapsed() {
		elapsedMillis = 0;
	}

	public final int getCurrentInput() {
		return this.currentInput;
	}
}
