package de.torratix.carma4.gui.menu;

import javax.swing.SwingWorker;

/**
 * Refreshes calDialog off the event thread without clearing its data, then ends the busy state.
 */
final class CalibrationResetWorker extends SwingWorker {

  private CalibrationMenuBar$5 owner;

  CalibrationResetWorker(CalibrationMenuBar$5 calibrationMenuBar$5) {

    owner = calibrationMenuBar$5;
  }

  @Override
  protected final Object doInBackground() throws Exception {

    owner.menuBar.calDialog.refresh();
    return null;
  }

  @Override
  protected final void done() {

    // Runs on the event thread even after a failed refresh, so the busy state always ends.
    owner.menuBar.calDialog.setBusy(false);
  }
}
