/*
 * Opens the about dialog, parented to the main window frame obtained from MainWindowController.
 */
package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.dialog.AboutDialog;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowAboutAction extends AbstractAction {
    
    private static final long serialVersionUID = 1L;
    
    public ShowAboutAction() {
        super(Localizer.translate("ABOUT"));
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        TorratixFrame topFrame = MainWindowController.getInstance().getFrame();
        // A new dialog is built on every invocation; none is kept in the action.
        new AboutDialog(topFrame).showDialog();
    }
}
