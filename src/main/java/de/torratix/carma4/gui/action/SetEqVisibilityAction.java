/*
 * Action bound to the E key that toggles the frequency panel through MainWindowController,
 * whichever label it carries.
 */
package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.action.CarmaAbstractAction;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

public class SetEqVisibilityAction extends CarmaAbstractAction {

   private static final long serialVersionUID = 1L;

   public SetEqVisibilityAction() {
      this(Localizer.translate("SHOW_EQ"));
   }

   /**
    * The flag only picks the label, SHOW_EQ or HIDE_EQ. actionPerformed toggles either way, so the
    * flag does not change what the action does.
    */
   public SetEqVisibilityAction(boolean toVisible) {
      this(toVisible ? Localizer.translate("SHOW_EQ") : Localizer.translate("HIDE_EQ"));
   }

   /**
    * Every public constructor ends here, so each instance gets the E accelerator and no icon.
    */
   private SetEqVisibilityAction(String name) {
      super(name, null);
      putValue(ACCELERATOR_KEY, createAcceleratorKey(KeyEvent.VK_E, 0));
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      MainWindowController.getInstance().toggleFrequencyPanel();
   }
}
