/*
 * Swing action that asks the main window controller singleton to show the device setup. The
 * no-argument constructor makes a text action with the translated label, while the icon
 * constructor leaves the name empty and puts the same translated text in the tooltip instead.
 */
package de.torratix.rcp.java.action;

import de.torratix.carma4.gui.MainWindowController;
import de.torratix.rcp.core.util.localization.Localizer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class ShowDeviceSetupAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	public ShowDeviceSetupAction() {
		super(Localizer.translate("BTN_DEVICE_SETUP"));
	}
	
	public ShowDeviceSetupAction(final ImageIcon img) {
		super("", img);
		putValue(SHORT_DESCRIPTION, Localizer.translate("BTN_DEVICE_SETUP"));
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		MainWindowController.getInstance().showDeviceSetup();
	}
}
