/*
 * A slider track listener that wraps a drag with the player panel's seek logic: pressing marks the
 * panel as tracking, and releasing starts a seek to the slider's value before the default handling
 * runs.
 */
package de.elbevan.gui.component;

import java.awt.event.MouseEvent;

import javax.swing.plaf.basic.BasicSliderUI;

final class CarmaSliderTrackListener
  extends BasicSliderUI.TrackListener
{
  private CarmaSliderUI sliderUi;
  
  CarmaSliderTrackListener(CarmaSliderUI sliderUi, CarmaSliderUI enclosingUi)
  {
    // Qualified superclass call, needed because TrackListener is an inner class of BasicSliderUI
    // and must be bound to an enclosing UI instance.
    enclosingUi.super();
    this.sliderUi = sliderUi;
  }
  
  public final void mousePressed(MouseEvent e)
  {
    this.sliderUi.playerPanel.trackingTouch = true;
    
    super.mousePressed(e);
  }
  
  public final void mouseReleased(MouseEvent e)
  {
    this.sliderUi.playerPanel.seekToSliderPosition();
    
    super.mouseReleased(e);
  }
}
