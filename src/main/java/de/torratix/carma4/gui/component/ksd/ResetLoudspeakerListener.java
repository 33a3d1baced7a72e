/*
 * Starts an EqResetWorker for the frame when clicked, but only while KsdFinalFrFrame has a
 * loudspeaker attached.
 */
package de.torratix.carma4.gui.component.ksd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetLoudspeakerListener implements ActionListener {
  KsdFinalFrFrame frame;

  ResetLoudspeakerListener(final KsdFinalFrFrame frame) {
    this.frame = frame;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    if (KsdFinalFrFrame.getLoudspeaker() != null) {
      new EqResetWorker(frame).execute();
    }
  }
}
