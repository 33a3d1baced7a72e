package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action labelled with the translated EQ_PRESETS key that calls MainWindowController.showEqPresets
 * each time it fires.
 */
public class ShowEqPresetsDialogAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public ShowEqPresetsDialogAction() {
        super(Localizer.translate("EQ_PRESETS"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MainWindowController.getInstance().showEqPresets();
    }
}
