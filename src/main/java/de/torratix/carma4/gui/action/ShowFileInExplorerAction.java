package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.action.CarmaAbstractAction;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;

/**
 * Opens the measurement folder through MainWindowController. The constructor's name argument is
 * used only as a localization key for the label.
 */
public class ShowFileInExplorerAction extends CarmaAbstractAction {
    
    private static final long serialVersionUID = 1L;
    
    public ShowFileInExplorerAction(String name) {
        super(Localizer.translate(name));
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        MainWindowController.getInstance();
        // A static call, so no state of the action is involved.
        MainWindowController.openMeasurementFolder();
    }
}
