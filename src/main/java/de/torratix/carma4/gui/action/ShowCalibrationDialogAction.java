/*
 * Opens a CalibrationDialog, not centered, over the main frame for one calibration type.
 */
package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.dialog.CalibrationDialog;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowCalibrationDialogAction extends AbstractAction {
    
    private static final long serialVersionUID = 1L;
    /**
     * Used untranslated. The constructor uses it as the localization key for the label, and
     * actionPerformed passes it as the dialog's type argument.
     */
    private String calType;
    
    public ShowCalibrationDialogAction(String type) {
        super(Localizer.translate(type));
        calType = type;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        TorratixFrame frame = MainWindowController.getInstance().getFrame();
        new CalibrationDialog(frame, calType).showCentered(false);
    }
}
