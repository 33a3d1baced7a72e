/*
 * Gives the base class this model's fourteen inputs with their types, a default input of 9 and
 * thresholds for firmware levels 1 to 6. initialize() runs runStep for steps 0 to 4, zeroing
 * elapsedMs before each and stopping at the first failure. Steps poll the renderer's response code
 * for a reply and reset it to 0 afterwards, and step 4 restores the input saved in step 1.
 */
package de.torratix.rcp.core.remote.devices;

import de.torratix.rcp.core.remote.Input;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;

public class TorratixDNA20 extends TorratixDeviceBase
{
	private static final String[] inputNames = { "No Input", "D1", "D2", "D3", "D4", "D5", "D6", "NET", "USB", "FM", "An1", "An2", "An3", "An4" };
	/**
	 * One type per entry of inputNames, in the same order and with length 14, so index 12 pairs
	 * An3 with PHONO.
	 */
	private static final Input.InputType inputTypes[] = { Input.InputType.OTHER, Input.InputType.DIGITAL, Input.InputType.DIGITAL, Input.InputType.DIGITAL, Input.InputType.DIGITAL, Input.InputType.DIGITAL,
													Input.InputType.DIGITAL, Input.InputType.OTHER, Input.InputType.USB, Input.InputType.OTHER, Input.InputType.ANALOG, Input.InputType.ANALOG,
													Input.InputType.PHONO, Input.InputType.ANALOG };

	@Override
	public final int getVersionThreshold(int version)
	{
		int threshold = Integer.MAX_VALUE;

		switch (version)
		{
			case 1:
				// Level 1 passes for any non-negative parsed firmware; levels 2 to 6 rise from
				// 1020100 to 1020350, so 1020250 passes levels up to 4 but not 5.
				threshold = 0;
				break;

			case 2:
				threshold = 1020100;
				break;

			case 3:
				threshold = 1020200;
				break;

			case 4:
				threshold = 1020250;
				break;

			case 5:
				threshold = 1020300;
				break;

			case 6:
				threshold = 1020350;
				break;
		}

		return threshold;
	}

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
		return 9;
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

			// Waits for 0x11, the command plus one, or until waitWithTimeout gives up.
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
				// Arguments start at 7 for index 1 and rise by one per input.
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
				// Fresh timeout for the next input.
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
			success = renderer.sendCommand(64, -1);
			
			while (success && (renderer.getResponseCode() != 0x41))
			{
				success = waitWithTimeout(1);
			}
			
			renderer.setResponseCode(0);
		}
		else if (step == 4) // switch back to originally selected input
		{
			renderer.getInputInfo().setSelectedInput(inputId);

			// Command 52 is only sent when the renderer's firmware check passes, and a timeout
			// here does not fail initialize().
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
