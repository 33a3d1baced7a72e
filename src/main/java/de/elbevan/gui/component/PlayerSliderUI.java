package de.elbevan.gui.component;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

import org.pushingpixels.substance.internal.ui.SubstanceSliderUI;

// slider UI whose track listener reports dragging to the player panel
class PlayerSliderUI extends SubstanceSliderUI {
	CarmaAudioPlayerPanel playerPanel;
	
	@Override
	protected BasicSliderUI.TrackListener createTrackListener(JSlider s) {
		// Installs the custom track listener; playerPanel must be set before the first mouse
		// press.
		return new PlayerSliderTrackListener(this, this);
	}
}
