/*
 * Action that toggles mute on the currently selected renderer and does nothing when none is
 * selected. It is labeled with the translated mute text and has no icon.
 */
package de.torratix.rcp.java.action.shared;

import de.torratix.rcp.core.upnp.devices.MediaRenderer;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.util.localization.Localizer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ToggleMuteAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	public ToggleMuteAction() {
		super(Localizer.translate("BTN_MUTE"), null);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		final MediaRenderer renderer = RendererManager.getInstance().getSelectedRenderer();
		if (renderer != null) {
			renderer.toggleMute();
		}
	}
	
}
