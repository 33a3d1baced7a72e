package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action labelled with the translated EQUALIZER_INFO key that calls
 * MainWindowController.showEqInfo each time it fires.
 */
public class ShowEqInfoDialogAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public ShowEqInfoDialogAction() {
        super(Localizer.translate("EQUALIZER_INFO"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MainWindowController.getInstance().showEqInfo();
    }
}
