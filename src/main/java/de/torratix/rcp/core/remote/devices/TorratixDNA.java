/*
 * Supplies the model data the base class asks for (input names with matching types, a default
 * input and a level 1 firmware threshold), plus a five-step start-up handshake with the renderer.
 * initialize() runs steps 0 to 4 in order and stops at the first failing step. Steps share
 * elapsedMs with waitWithTimeout and poll the renderer's response code, clearing it to 0 after
 * every wait.
 */
package de.torratix.rcp.core.remote.devices;

import de.torratix.rcp.core.remote.Input;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;

public class TorratixDNA extends TorratixDeviceBase
{
	private static final String   inputNames[] = { "No Input", "D1", "D2", "D3", "D4", "D5", "D6", "NET", "FM", "An1", "An2", "An3", "An4" };
	/**
	 * Entry k gives the type of the input named at index k, so both arrays must stay the same
	 * length, 13 here.
	 */
	private static final Input.InputType inputTypes[] = { Input.InputType.OTHER, Input.InputType.DIGITAL, Input.InputType.DIGITAL, Input.InputType.DIGITAL,
													Input.InputType.DIGITAL, Input.InputType.DIGITAL, Input.InputType.DIGITAL, Input.InputType.OTHER,
													Input.InputType.OTHER, Input.InputType.ANALOG, Input.InputType.ANALOG, Input.InputType.PHONO,
													Input.InputType.ANALOG };

	private static int defaultInput = 8;
	private static int   versionThreshold  = 1010000;

	@Override
	public final String[] getInputNames()
	{
		return inputNames;
	}

	@Override
	public final Input.InputType[] getInputTypes()
	{
		return inputTypes;
	}

	@Override
	public final int getDefaultInput()
	{
		return defaultInput;
	}

	@Override
	public final int getVersionThreshold(int version)
	{
		// Only level 1 is set here: isFirmwareAtLeast1 holds from a parsed firmware of 1010000
		// upward, while higher levels compare against Integer.MAX_VALUE.
		int threshold = Integer.MAX_VALUE; // error is default so comparison fails

		switch (version)
		{
			case 1:
				threshold = versionThreshold;
				break;
		}

		return threshold;
	}

	@Override
	public final boolean initialize()
	{
		int step = 0;
		boolean success = true;

		while (success && (step < 5))
		{
			elapsedMs = 0;
			success = runStep(step++);
		}

		return success;
	}

	@Override
	protected final boolean runStep(int step)
	{
		boolean success = true;

		// each step sends an action and waits until the matching reply id arrives or the wait times out
		if (step == 0)
		{
			success = renderer.sendCommand(16, -1);
			
			// Reply ids are the command plus one (16 gives 0x11); polling ends on that reply or on
			// timeout.
			while (success && (renderer.getResponseCode() != 0x11))
			{
				success = waitWithTimeout(1);
			}

			renderer.setResponseCode(0);
		}
		else if (step == 1)
		{
			//get current input
			inputId = renderer.getDeviceSettings().getSelectedIndex();

			int nInputCount = renderer.getInputNames().length;

			for (int i = 1; i < nInputCount; ++i)
			{
				// For i = 1 the argument is 7; each input index the renderer lists after 0 gets
				// its own request and waits for reply 0x08.
				success = renderer.sendCommand(7, i + 6);

				while (success && (renderer.getResponseCode() != 0x08))
				{
					success = waitWithTimeout(1);
				}
				renderer.setResponseCode(0);
				if (!success)
				{
					break;
				}
				// Restarts the timeout so every input gets a full wait.
				elapsedMs = 0;
			}
		}
		else if (step == 2)
		{
			success = renderer.sendCommand(20, -1);
			
			while (success && (renderer.getResponseCode() != 0x15))
			{
				success = waitWithTimeout(1);
			}

			renderer.setResponseCode(0);
		}
		else if (step == 3)
		{
			if (isFirmwareAtLeast1())
			{
				success = renderer.sendCommand(64, -1);

				while (success && (renderer.getResponseCode() != 0x41))
				{
					success = waitWithTimeout(1);
				}

				renderer.setResponseCode(0);
			}
		}
		else if (step == 4) // switch back to originally selected input
		{
			renderer.getInputInfo().setSelectedInput(inputId);

			if (renderer.checkFirmware())
			{
				success = renderer.sendCommand(52, -1);

				while (success && (renderer.getResponseCode() != 0x35))
				{
					success = waitWithTimeout(1);
				}

				renderer.setResponseCode(0);
			}

			success = true; // to allow initialize() to complete
		}
		else
		{
			success = false;
		}

		return success;
	}
}
