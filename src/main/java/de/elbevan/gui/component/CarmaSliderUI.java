/*
 * A Substance slider UI that installs CarmaSliderTrackListener, which reaches the player panel
 * through playerPanel.
 */
package de.elbevan.gui.component;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

import org.pushingpixels.substance.internal.ui.SubstanceSliderUI;

class CarmaSliderUI
  extends SubstanceSliderUI
{
  /**
   * Must be set before the slider is pressed, since the track listener dereferences it on both
   * press and release.
   */
  CarmaAudioPlayerPanel playerPanel;
  
  protected BasicSliderUI.TrackListener createTrackListener(JSlider slider)
  {
    return new CarmaSliderTrackListener(this, this);
  }
}
