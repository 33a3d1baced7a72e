/*
 * Menu action with the Y accelerator that shows the dialog of the plugin PluginRegistry reports as
 * current, so the last processing can be run again.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.plugin.Plugin;
import de.torratix.carma4.core.plugin.PluginRegistry;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;

public class ProcessLastPluginAction extends CarmaAbstractAction {

	private static final long serialVersionUID = 6250450983247747057L;

	
	public ProcessLastPluginAction() {
		super(Localizer.translate("LAST_PROCESSING"));

		putValue(Action.ACCELERATOR_KEY, CarmaAbstractAction.createAcceleratorKey(KeyEvent.VK_Y, 0));
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The current plugin is passed to showPluginDialog without any check.
		Plugin plugin = PluginRegistry.getCurrentPlugin();
		MainWindowController.getInstance().showPluginDialog(plugin);
	}
}
