package de.torratix.carma4.gui.menu;

import javax.swing.SwingWorker;

/**
 * Generates the minimum phase of calDialog's calibration off the event thread, then ends the busy
 * state.
 */
final class CalibrationResetWorker extends SwingWorker {

  private CalibrationMenuBar owner;

  CalibrationResetWorker(CalibrationMenuBar calibrationMenuBar) {

    owner = calibrationMenuBar;
  }

  @Override
  protected final Object doInBackground() throws Exception {

    owner.calDialog.applyCalibration();
    return null;
  }

  @Override
  protected final void done() {

    // Runs on the event thread even after a failed calculation, so the busy state always ends.
    owner.calDialog.setGlassPaneVisible(false);
  }
}
