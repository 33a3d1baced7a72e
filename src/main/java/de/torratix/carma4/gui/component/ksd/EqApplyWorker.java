/*
 * Applies EQ bands to the loudspeaker shared through KsdFinalFrFrame on a worker thread, then on
 * the event thread shows any failure in an error dialog and refreshes that frame's table and
 * curves.
 */
package de.torratix.carma4.gui.component.ksd;

import de.torratix.carma4.core.util.localization.Localizer;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Sends the bands, after a reset if requested, off the event thread. done() then refreshes the
 * table and curves on it.
 */
final class EqApplyWorker extends SwingWorker {
  private KsdFinalFrFrame frame;
  private final boolean reset;
  private final List bands;

  EqApplyWorker(KsdFinalFrFrame frame, boolean reset, List bands) {
    this.frame = frame;
    this.reset = reset;
    this.bands = bands;
  }

  @Override
  protected void done() {
    // get() rethrows a failure from doInBackground wrapped in ExecutionException, and its cause is
    // the text shown in the dialog.
    try {
      get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      JOptionPane.showMessageDialog(this.frame, String.valueOf(e.getCause()), Localizer.translate("ERROR"),
          JOptionPane.ERROR_MESSAGE);
    }
    // Runs after success or failure alike, so the view shows whatever state the speaker reached.
    this.frame.carmaTableModelEq.fireTableDataChanged();
    this.frame.dataPanelFreqKsdEq.refresh();
  }

  @Override
  protected Object doInBackground() throws Exception {
    // The reset comes before setEqSettings, so the new bands are sent to a channel that was just
    // reset.
    if (this.reset) {
      KsdFinalFrFrame.getLoudspeaker().resetEqChannel();
    }
    KsdFinalFrFrame.getLoudspeaker().setEqSettings(this.bands);
    return null;
  }
}
