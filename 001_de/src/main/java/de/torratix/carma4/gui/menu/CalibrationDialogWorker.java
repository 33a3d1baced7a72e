package de.torratix.carma4.gui.menu;

import javax.swing.SwingWorker;

/**
 * Clears the calibration data in calDialog and refreshes the dialog off the event thread, then
 * ends the busy state.
 */
final class CalibrationDialogWorker extends SwingWorker {

  private CalibrationMenuBar$4 owner;

  CalibrationDialogWorker(CalibrationMenuBar$4 calibrationMenuBar$4) {

    owner = calibrationMenuBar$4;
  }

  @Override
  protected final Object doInBackground() throws Exception {

    owner.menuBar.calDialog.getCalibrationData().clear();
    owner.menuBar.calDialog.refresh();
    return null;
  }

  @Override
  protected final void done() {

    // SwingWorker calls done on the event thread even if doInBackground threw, so the busy state
    // always ends.
    owner.menuBar.calDialog.setBusy(false);
  }
}
