package de.torratix.carma4.core.action.ksd;

import de.torratix.carma4.core.data.ksd.KsdPreset;
import de.torratix.carma4.core.data.ksd.KsdPresetFactory;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.ksd.KsdFinalFrFrame;
import de.torratix.carma4.gui.dialog.ksd.KsdLoadPresetDialog;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Action executed when presets are loaded or saved in the KSD frame.
 */
public class KsdFramePresetAction extends AbstractAction {

    private static final long serialVersionUID = 1L;
    private KsdFinalFrFrame ksdFinalFrFrame;

    public KsdFramePresetAction(String actionCommand, KsdFinalFrFrame dlg) {
        super(Localizer.translate(actionCommand));
        this.ksdFinalFrFrame = dlg;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The command text is matched against the translated button labels with contains, so
        // labels must match the current language.
        String text = e.getActionCommand();

        //check if load or save setting command
        if (text.contains(Localizer.translate("KSD_BTN_LOAD_SETTING"))) {
            //show list of presets
            KsdPreset preset = (KsdPreset) KsdLoadPresetDialog.choosePreset(ksdFinalFrFrame, Localizer.translate("KSD_BTN_LOAD_SETTING"));
            // Only a non-null preset is applied to the frame.
            if (preset != null) {
                ArrayList bands = preset.getPresetEq();
                ksdFinalFrFrame.applyEqSettings(bands, false);
            }
        } else if (text.contains(Localizer.translate("KSD_BTN_SAVE_SETTING"))) {
            //save current setting into a Preset KSD file
            String response = JOptionPane.showInputDialog(ksdFinalFrFrame, "<html><body>" + Localizer.translate("KSD_SETTING_SAVE_TEXT") + "</body></html>",
                    Localizer.translate("KSD_BTN_SAVE_SETTING"), JOptionPane.QUESTION_MESSAGE);

            //check and only store if user input a non empty name
            if (response != null && response.length() != 0) {
                // EQ bands come from channel 0 of the loudspeaker only, which must be a
                // CarmaMeasurement.
                List currEq = ((CarmaMeasurement) KsdFinalFrFrame.getLoudspeaker()).getChannel(0).getEq().getEqBands();
                //check if name is already in the preset list
                KsdPreset existingPreset = KsdPresetFactory.getInstance().isPresetAlreadyInList(response);
                // Names are only checked for being non-empty, so a blank-looking name is stored as
                // typed.
                if (existingPreset == null) {
                    //if Preset name is not used already then add it to the KSD
                    KsdPresetFactory.getInstance().addPreset(response, currEq);
                } else {
                    // A preset that is not editable is never overwritten. The user is only told
                    // so.
                    if (existingPreset.isEditable()) {
                        //preset already in the list so --> overwrite
                        int decision = JOptionPane.showConfirmDialog(ksdFinalFrFrame, "<html>"
                                + Localizer.translate("OVERWRITE_SETTING") + "</html>", Localizer.translate("WARNING"),
                                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
                        //overwrite if yes else do nothing
                        if (decision == JOptionPane.YES_OPTION) {
                            // Overwrites only on an explicit Yes. No or closing the dialog keeps
                            // the old preset.
                            KsdPresetFactory.getInstance().updatePreset(existingPreset, currEq);
                        }
                    } else {
                        JOptionPane.showMessageDialog(ksdFinalFrFrame, "<html>"
                                + Localizer.translate("PRESET_NOT_EDITABLE") + "</html>", Localizer.translate("INFO"),
                                JOptionPane.INFORMATION_MESSAGE);

                    }
                }

            }
        }
    }
}
