/*
 * A toggle button that switches the selected renderer's channel between "Master" and "Room2".
 * updateRoomSelection reads the pressed state, sets the channel on the current renderer if there
 * is one, and then queues a label change to one of two localized room texts.
 */
package de.torratix.rcp.java.gui.component;

import de.torratix.rcp.core.upnp.devices.MediaRenderer;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.util.localization.Localizer;

import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class RcpRoomVolumeButton extends JToggleButton {

	private static final long serialVersionUID = 1L;
	/**
	 * Copy of isSelected() taken in updateRoomSelection; the queued Runnable reads this copy
	 * rather than the button state.
	 */
	private boolean isDown;
	private String room1;
	private String room2;
	
	public RcpRoomVolumeButton() {
		room1 = Localizer.translate("BTN_VOLUME_ROOM1");
		room2 = Localizer.translate("BTN_VOLUME_ROOM2");
		this.setText(room1);
	}
	
	public final void updateRoomSelection() {
		this.isDown = this.isSelected();
		MediaRenderer r = RendererManager.getInstance().getSelectedRenderer();
		// With no renderer selected, no channel is set, but the label still changes.
		if( r != null) {
			r.setChannel(this.isDown?"Room2":"Master");
		}
		// The text update is queued with invokeLater, so it runs on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (isDown) {
					setText(room2);
				} else {
					setText(room1);
				}
			}
		});
	}
}
