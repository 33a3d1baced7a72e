/*
 * Opens a generator and spectrum analyser window on demand and binds it to the F key. Each
 * invocation builds a fresh SpectrumAnalyser and asks it to prepare a measurement. Only when that
 * succeeds is the analyser wrapped in a SpectrumAnalyserDialog owned by the main window
 * controller.
 */
package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.action.CarmaAbstractAction;
import de.torratix.carma4.core.measurement.SpectrumAnalyser;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.dialog.SpectrumAnalyserDialog;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;

public class ShowSpectrumAnalyserAction extends CarmaAbstractAction {
    private static final long serialVersionUID = -7065873481832482040L;

    public ShowSpectrumAnalyserAction() {
        this(Localizer.translate("GENERATOR_AND_SPECTRUM_ANALYSER"), null);
    }

    private ShowSpectrumAnalyserAction(String text, Icon icon) {
        super(text, icon);
        if (text == null)
            putValue(SHORT_DESCRIPTION, Localizer.translate("GENERATOR_AND_SPECTRUM_ANALYSER"));
        // The accelerator is F with modifier mask 0, so no Shift, Ctrl or Alt is needed.
        putValue(ACCELERATOR_KEY, createAcceleratorKey(KeyEvent.VK_F, 0));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SpectrumAnalyser spectrumAnalyser = new SpectrumAnalyser();
        // If preparation returns false, nothing is shown and the analyser is simply dropped.
        if (spectrumAnalyser.prepareMeasurement()) {
            // Each action creates its own analyser and dialog. The dialog opens via showCentered(false).
            SpectrumAnalyserDialog spectrumDialog = new SpectrumAnalyserDialog(MainWindowController.getInstance(), spectrumAnalyser);
            spectrumDialog.showCentered(false);
        }
    }

}
