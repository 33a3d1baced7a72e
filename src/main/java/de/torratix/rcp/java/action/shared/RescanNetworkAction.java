/*
 * Action that starts a new UPnP device search through the UpnpController singleton and is bound to
 * F5 with no modifiers. The static rescanNetwork makes the same call for code that holds no action
 * instance.
 */
package de.torratix.rcp.java.action.shared;

import de.torratix.rcp.core.upnp.UpnpController;
import de.torratix.rcp.core.util.localization.Localizer;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class RescanNetworkAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	public RescanNetworkAction() {
		super(Localizer.translate("MENU_RESCAN_NETWORK"));
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		UpnpController.getInstance().startSearch();
	}
	
	public static void rescanNetwork() {
		UpnpController.getInstance().startSearch();
	}
}
