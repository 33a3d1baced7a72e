package de.torratix.carma4.gui.menu;

import javax.swing.SwingWorker;

/**
 * Inverts the calibration magnitudes in calDialog and refreshes the dialog off the event thread,
 * then ends the busy state.
 */
final class CalibrationDialogWorker extends SwingWorker {

  private CalibrationMenuBar owner;

  CalibrationDialogWorker(CalibrationMenuBar calibrationMenuBar) {

    owner = calibrationMenuBar;
  }

  @Override
  protected final Object doInBackground() throws Exception {

    owner.calDialog.getCalTableModel().invertMagnitudes();
    owner.calDialog.refreshView();
    return null;
  }

  @Override
  protected final void done() {

    // SwingWorker calls done on the event thread even if doInBackground threw, so the busy state
    // always ends.
    owner.calDialog.setGlassPaneVisible(false);
  }
}
