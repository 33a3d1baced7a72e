package de.torratix.rcp.core.remote.devices;

import de.torratix.rcp.core.AppSettings;
import de.torratix.rcp.core.remote.Input;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;

/**
 * Torratix device implementation base which contains common functionality.
 */
public abstract class TorratixDeviceBase
{
	/**
	 * Indexed by the device error code. getErrorMessage maps any code outside 0-11 to "INVALID
	 * ERROR".
	 */
	private static final String errorMessages[] = { "Power Failure",
													"Overload Right",
													"Overload Left",
													"DC-Failure Right",
													"DC-Failure Left",
													"High Frequency Right",
													"High Frequency Left",
													"Multiple Errors",
													"Multiple Errors",
													"Overheating Right",
													"Overheating Left",
													"Mains Phase incorrect"};

	// milliseconds elapsed since last timeout reset
	protected int elapsedMs = 0;
	/**
	 * Input id saved in step 1 of initialization and restored in step 4. It is also returned by
	 * getSelectedInput.
	 */
	protected int inputId = 0;
	private int connectTimeout = 6000;
	private int readTimeout    = 5000;

	protected TorratixRenderer renderer;
	
	/**
	 * Get the numeric firmware version threshold for the given level of the
	 * specific model.
	 * 
	 * @param version
	 * @return threshold, or Integer.MAX_VALUE for an unknown level
	 */
	public abstract int getVersionThreshold(int version);
	
	private int getFirmwareVersion()
	{
		return parseVersion(renderer.getDeviceInfo().getBootloaderVersion());		
	}
	
	/**
	 * Convenience method to check whether device supports "version 1" operations
	 * 
	 * @return 
	 */
	public final boolean isFirmwareAtLeast1()
	{
		int current_firmware = getFirmwareVersion();		
		// An unparseable version becomes Integer.MAX_VALUE, so it passes this check at every
		// level.
		if (current_firmware >= getVersionThreshold(1))
		{
			return true;
		}
		
		return false;
	}
	
	public final boolean isFirmwareAtLeast2()
	{
		int current_firmware = getFirmwareVersion();
		if (current_firmware >= getVersionThreshold(2))
		{
			return true;
		}
		
		return false;
	}
	
	public final boolean isFirmwareAtLeast3()
	{
		int current_firmware = getFirmwareVersion();
		if (current_firmware >= getVersionThreshold(3))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Method for parsing a version string to a number for comparison.
	 * Since the versions are decimal in the form x.y.z any decimal points are removed.
	 * 
	 * ie) 0.11.3 -> 0113
	 * 
	 * @return version number, or Integer.MAX_VALUE if invalid
	 */
	public static int parseVersion(String version)
	{
		int numericVersion;
		
		try
		{
			// Just remove the decimal points and parse
			numericVersion = Integer.valueOf(version.replaceAll("\\.", ""));
		}
		catch (NumberFormatException n)
		{
			// just indicate the string passed in was invalid
			numericVersion = Integer.MAX_VALUE;
		}
		
		return numericVersion;
	}
	
	/**
	 * Set the renderer implementation
	 * 
	 * @param renderer
	 */
	public final void setRenderer(TorratixRenderer renderer)
	{
		this.renderer = renderer;
	}
	
	/**
	 * Get an array of the available inputs.
	 * 
	 * @return
	 */
	public abstract String[] getInputNames();
	
	/**
	 * Get an array of InputType values corresponding to the available inputs
	 * 
	 * @return
	 */
	public abstract Input.InputType[] getInputTypes();

	/**
	 * Get the default input id.
	 * 
	 * @return
	 */
	public abstract int getDefaultInput();
	
	/**
	 * Initialize the device.
	 * 
	 * @return true if successful
	 */
	public abstract boolean initialize();
	
	/**
	 * Method to run specific steps related to initialization. Return 'true'
	 * value if successful in some action or finished loop.
	 * 
	 * @param step
	 * @return
	 */
	protected abstract boolean runStep(int step);
	
	/**
	 * Wait a short moment; returns false once the specified timeout interval has elapsed
	 * 
	 * @param multiple
	 */
	public final boolean waitWithTimeout(int multiple)
	{
		// check for timeout
		try
		{
			// Polls in 25 ms ticks. With multiple 1 and a timeout of 1000 ms, the 41st tick (1025
			// ms) returns false.
			Thread.sleep(25);
			elapsedMs += 25;
			
			if (elapsedMs > multiple * AppSettings.timeoutMs)
			{
				// Reset here so the next wait starts from zero.
				elapsedMs = 0;
				return false;
			}
		}
		catch (InterruptedException e)
		{
			// An interruption ends the wait the same way as a timeout.
			elapsedMs = 0;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Pause for a short fixed time. This is useful when waiting for
	 * processes to complete.
	 * 
	 * @param milliseconds
	 * @return
	 */
	public static boolean pause(final int milliseconds)
	{
		try
		{
			Thread.sleep(100l); 
		}
		catch (InterruptedException e)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Get the error message corresponding to the specified code.
	 * 
	 * @param id
	 * @return
	 */
	public static String getErrorMessage(int id)
	{
		String message;
		
		try
		{
			// Negative ids also throw ArrayIndexOutOfBoundsException and get "INVALID ERROR".
			message = errorMessages[id];
		}
		catch(ArrayIndexOutOfBoundsException a)
		{
			message = "INVALID ERROR";
		}
			
		return message;
	}
	
	/**
	 * Reset the elapsed wait time.
	 */
	public final void resetElapsed()
	{
		elapsedMs = 0;
	}
	
	public final int getSelectedInput()
	{
		return inputId;
	}
}
