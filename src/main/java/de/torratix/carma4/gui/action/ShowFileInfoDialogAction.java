package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.action.CarmaAbstractAction;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

public class ShowFileInfoDialogAction extends CarmaAbstractAction {
    
    private static final long serialVersionUID = 1L;
    
    public ShowFileInfoDialogAction(boolean shortcut) {
        super(Localizer.translate("FILE_INFO"));
        // Without the shortcut flag no accelerator is set; the no-argument constructor passes
        // true.
        if (shortcut) {
            putValue(ACCELERATOR_KEY, createAcceleratorKey(KeyEvent.VK_I, 0));
        }
    }

    public ShowFileInfoDialogAction() {
        this(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MainWindowController.getInstance().showFileInfo();
    }
}
