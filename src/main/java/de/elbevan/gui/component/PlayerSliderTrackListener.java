/*
 * Sets the player panel's trackingTouch flag when the mouse is pressed on the slider, and makes
 * the panel seek to the slider position when the mouse is released.
 */
package de.elbevan.gui.component;

import java.awt.event.MouseEvent;

import javax.swing.plaf.basic.BasicSliderUI;

	final class PlayerSliderTrackListener extends BasicSliderUI.TrackListener {
		
		private PlayerSliderUI sliderUi;

		PlayerSliderTrackListener(PlayerSliderUI sliderUi, BasicSliderUI basicSliderUI) {
			// Qualified super call: TrackListener is an inner class, so it needs an enclosing
			// BasicSliderUI instance.
			basicSliderUI.super();
			this.sliderUi = sliderUi;
		}

		@Override
		public final void mousePressed(MouseEvent e) {
			// the user is dragging the slider
			sliderUi.playerPanel.trackingTouch = true;
			super.mousePressed(e);
		}

		@Override
		public final void mouseReleased(MouseEvent e) {
			sliderUi.playerPanel.seekToSliderPosition();
			super.mouseReleased(e);
		}
	}
