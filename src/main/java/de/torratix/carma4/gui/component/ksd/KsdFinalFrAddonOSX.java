/*
 * Routes the macOS quit and about events to the given FinalFr, registering its two public methods
 * as handlers by reflection.
 */
package de.torratix.carma4.gui.component.ksd;

import de.torratix.tools.gui.MacOsHandlers;
import de.quatedor.finalfr.FinalFr;

public class KsdFinalFrAddonOSX
{
	private FinalFr	finalFr;

	public KsdFinalFrAddonOSX(final FinalFr finalFr)
	{
		this.finalFr = finalFr;
		try
		{
			// The handlers are looked up by method name, so renaming onMacQuit or onMacAboutDialog
			// breaks registration; a failed lookup is only printed.
			MacOsHandlers.setQuitHandler(this, getClass().getDeclaredMethod("onMacQuit", null));
			MacOsHandlers.setAboutHandler(this, getClass().getDeclaredMethod("onMacAboutDialog", null));
		}
		catch ( final Exception e )
		{
			e.printStackTrace();
		}
	}

	public void onMacQuit()
	{
		finalFr.savePresetsAndExit();
	}

	public void onMacAboutDialog()
	{
		finalFr.showAboutDialog();
	}
}
