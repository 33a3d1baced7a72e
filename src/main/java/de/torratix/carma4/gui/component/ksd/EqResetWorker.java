/*
 * Resets the EQ channel of KsdFinalFrFrame's static loudspeaker on a background thread. Back on
 * the event thread, it reports any failure and then refreshes the owner's EQ plot and table in
 * every case.
 */
package de.torratix.carma4.gui.component.ksd;

import de.torratix.carma4.core.util.localization.Localizer;

import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

final class EqResetWorker extends SwingWorker
{
	private KsdFinalFrFrame	owner;

	EqResetWorker(KsdFinalFrFrame owner)
	{
		this.owner = owner;
	}

	@Override
	protected final void done()
	{
		try
		{
			get();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (ExecutionException e)
		{
			// get() rethrows a background exception wrapped in ExecutionException, and only its
			// cause is shown to the user.
			JOptionPane.showMessageDialog(owner, String.valueOf(e.getCause()), Localizer.translate("ERROR"),
					JOptionPane.ERROR_MESSAGE);
		}
		owner.dataPanelFreqKsdEq.refresh();
		owner.carmaTableModelEq.fireTableDataChanged();
	}

	@Override
	protected final Object doInBackground() throws Exception
	{
		KsdFinalFrFrame.loudspeaker.resetEqChannel();
		return null;
	}
}
