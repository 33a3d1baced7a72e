/*
 * Bound to the A key, this action builds a MeasurementAverager. It opens the averaging dialog only
 * when allChannelCountsMatch returns true. Otherwise it shows a localized error message through
 * MainWindowController.
 */
package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.action.CarmaAbstractAction;
import de.torratix.carma4.core.math.MeasurementAverager;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.dialog.AveragingDialog;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;

public class ShowAveragingDialogAction extends CarmaAbstractAction {
    
    private static final long serialVersionUID = 1L;
    
    public ShowAveragingDialogAction() {
        super(Localizer.translate("AVERARGE_MEASUREMENTS"));
        putValue(ACCELERATOR_KEY, createAcceleratorKey(KeyEvent.VK_A, 0));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A fresh averager is made on every invocation, so the channel check runs each time the
        // action fires.
        MeasurementAverager averager = new MeasurementAverager();
        if (averager.allChannelCountsMatch()) {
            // The dialog gets the same untranslated key that labels this action.
            new AveragingDialog(MainWindowController.getInstance(), "AVERARGE_MEASUREMENTS", averager).showDialog();
        } else {
            MainWindowController.getInstance().showMessage(Localizer.translate("AVERARGE_CHANNEL_ERROR"), Localizer.translate("ERROR"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
