package de.torratix.carma4.gui.component.ksd;

import java.util.List;

import javax.swing.SwingWorker;

/**
 * Sends the bands, after a reset if requested, off the event thread. done() then refreshes the
 * table and curves on it.
 */
final class EqApplyWorker extends SwingWorker {
  private KsdFinalFrFrame frame;
  private final boolean reset;
  private final List bands;

  EqApplyWorker(KsdFinalFrFrame f, boolean r, List l) {
    this.frame = f;
    this.reset = r;
    this.bands = l;
  }

  @Override
  protected void done() {
    this.frame.carmaTableModelEq.fireTableDataChanged();
    this.frame.dataPanelFreqKsdEq.refresh();
  }

  @Override
  protected Object doInBackground() throws Exception {
    if (this.reset) {
      KsdFinalFrFrame.getLoudspeaker().resetEqChannel();
    }
    KsdFinalFrFrame.getLoudspeaker().setEqSettings(this.bands);
    return null;
  }
}
