package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Shows the equalizer impulse response through MainWindowController each time the action fires.
 */
public class ShowEqIrDialogAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public ShowEqIrDialogAction() {
        super(Localizer.translate("EQUALIZER_IMPULSE_RESPONSE"));
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
        // The flag is fixed to true; this action never passes false.
        MainWindowController.getInstance().showImpulseResponse(true);
    }
}
