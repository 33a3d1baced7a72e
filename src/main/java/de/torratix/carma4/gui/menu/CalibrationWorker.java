/*
 * Updates the calibration dialog's model in the background, then clears the dialog's processing
 * flag.
 */
package de.torratix.carma4.gui.menu;

import javax.swing.SwingWorker;

final class CalibrationWorker extends SwingWorker
{
	private CalibrationMenuBar$4 outer;
	
	CalibrationWorker(CalibrationMenuBar$4 par){
		outer = par;
	}
	
	@Override
	protected final void done()
	{
		// SwingWorker calls this on the event thread after the background work ends, even when
		// that work throws.
		outer.menuBar.calDialog.setProcessing(false);
	}

	@Override
	protected final Object doInBackground() throws Exception
	{
		outer.menuBar.calDialog.getCalibrationModel().update();
		outer.menuBar.calDialog.refreshCalibration();
		return null;
	}
}
