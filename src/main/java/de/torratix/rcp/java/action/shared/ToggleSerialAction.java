/*
 * Action with a fixed English label and mnemonic T that sends code 121 to the selected renderer.
 * It casts that renderer to TorratixRenderer and does nothing when no renderer is selected.
 */
package de.torratix.rcp.java.action.shared;

import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.upnp.RendererManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;

public class ToggleSerialAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	public ToggleSerialAction() {
		super("Toggle Serial");
		putValue(SHORT_DESCRIPTION, "Switch: Audivo <-> CPU");
		putValue(MNEMONIC_KEY, KeyEvent.VK_T);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		final TorratixRenderer renderer = (TorratixRenderer) RendererManager.getInstance().getSelectedRenderer();
		if (renderer != null) {
			renderer.sendCode(121);
		}
	}
}
