package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.action.CarmaAbstractAction;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

/**
 * Bound to the K key, this action opens the tools labelled by the KSD_BM_TOOLS key through
 * MainWindowController.showKsdFinalFr.
 */
public class ShowKsdBmDialogAction extends CarmaAbstractAction {

    private static final long serialVersionUID = 1L;

    public ShowKsdBmDialogAction() {
        super(Localizer.translate("KSD_BM_TOOLS"));
        putValue(ACCELERATOR_KEY, createAcceleratorKey(KeyEvent.VK_K, 0));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Delegates entirely to the controller; the action holds no state.
        MainWindowController.getInstance().showKsdFinalFr();
    }
}
