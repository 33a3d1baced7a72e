/*
 * Copies or pastes overplot data through the clipboard. The command number chosen at construction
 * picks a keyboard shortcut and, together with the overplot, is passed to the main window
 * controller, which does the copying or pasting.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class CopyAndPasteDataAction extends CarmaAbstractAction {

    private static final long serialVersionUID = 2617012227817969186L;

    private int cmd;
    private CarmaOverplot ovp;

    public CopyAndPasteDataAction(String aName, Icon anIcon, int aCommand,
            CarmaOverplot aOverplot) {
        super(Localizer.translate(aName), anIcon);
        if (aName != null) {
            putValue(Action.SHORT_DESCRIPTION, Localizer.translate(aName));
        }
        this.ovp = aOverplot;
        // The same command value that picks the accelerator below is later forwarded by
        // actionPerformed. Only 0, 2 and 4 get a shortcut; any other value leaves the action
        // without one.
        this.cmd = aCommand;
        // PUT ACCEKERATOR KEY
        if (aCommand == 0) {
            // The menu modifier is command on a Mac and control elsewhere, so command 4 gives that
            // modifier plus Shift plus V, and command 2 gives it plus V alone.
            putValue(Action.ACCELERATOR_KEY,
                    createAcceleratorKey(KeyEvent.VK_C, 0));
        } else if (aCommand == 2) {
            putValue(Action.ACCELERATOR_KEY,
                    createAcceleratorKey(KeyEvent.VK_V, 0));
        } else if (aCommand == 4) {
            putValue(Action.ACCELERATOR_KEY,
                    createAcceleratorKey(KeyEvent.VK_V, KeyEvent.SHIFT_DOWN_MASK));
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MainWindowController.getInstance().copyToClipboard(cmd, ovp);
    }

}
