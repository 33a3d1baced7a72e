package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.action.CarmaAbstractAction;
import de.torratix.carma4.core.plugin.Plugin;
import de.torratix.carma4.core.plugin.PluginNormalize;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

/**
 * Opens the dialog for one Plugin through MainWindowController; the action label is the translated
 * plugin name.
 */
public class ShowPluginDialogAction extends CarmaAbstractAction {

   private static final long serialVersionUID = 1L;
   private Plugin carmaPlugin;

   public ShowPluginDialogAction(Plugin plugin) {
      super(Localizer.translate(plugin.getName()));
      carmaPlugin = plugin;
      // Only a PluginNormalize gets an accelerator, the N key; every other plugin has none. A null
      // plugin throws at getName above.
      if (plugin instanceof PluginNormalize) putValue(ACCELERATOR_KEY, createAcceleratorKey(KeyEvent.VK_N, 0));
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      MainWindowController.getInstance().showPluginDialog(carmaPlugin);
   }

}
