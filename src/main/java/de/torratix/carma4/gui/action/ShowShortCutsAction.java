package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action labelled with the translated KEYBOARD_SHORTCUTS key that asks MainWindowController to
 * show the keyboard shortcuts.
 */
public class ShowShortCutsAction extends AbstractAction {
    
    private static final long serialVersionUID = 1L;

    public ShowShortCutsAction() {
        super(Localizer.translate("KEYBOARD_SHORTCUTS"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MainWindowController.getInstance().showKeyboardShortcuts();
    }
}
