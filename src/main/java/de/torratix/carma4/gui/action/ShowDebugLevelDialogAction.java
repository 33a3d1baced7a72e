/*
 * Opens the debug setup dialog over the main frame. Its label is fixed English text and is not
 * passed through the Localizer.
 */
package de.torratix.carma4.gui.action;

import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.dialog.DebugSetupDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowDebugLevelDialogAction extends AbstractAction {
    
    private static final long serialVersionUID = 1L;
    
    public ShowDebugLevelDialogAction() {
        super("Set Debug Level");
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the constructor is invoked; the dialog instance is not kept.
        new DebugSetupDialog(MainWindowController.getInstance().getFrame(), true);
    }
}
