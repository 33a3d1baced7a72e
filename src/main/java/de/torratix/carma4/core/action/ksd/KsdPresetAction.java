package de.torratix.carma4.core.action.ksd;

import de.torratix.carma4.core.data.ksd.KsdPreset;
import de.torratix.carma4.core.data.ksd.KsdPresetFactory;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.dialog.ksd.KsdFinalFrDialog;
import de.torratix.carma4.gui.dialog.ksd.KsdLoadPresetDialog;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Same load/save preset handling as KsdFramePresetAction, but for a KsdFinalFrDialog.
 */
public class KsdPresetAction extends AbstractAction{

	private static final long serialVersionUID = 1L;
	private KsdFinalFrDialog ksdFinalFrDialog;

	public KsdPresetAction(String actionCommand, KsdFinalFrDialog dlg) {
		super(Localizer.translate(actionCommand));
		this.ksdFinalFrDialog = dlg;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The command text is compared with translated labels through contains.
		String text = e.getActionCommand();
		
		/*check if load or save setting command*/
		if(text.contains(Localizer.translate("KSD_BTN_LOAD_SETTING"))){
			//show list of presets
			KsdPreset preset  = (KsdPreset) KsdLoadPresetDialog.choosePreset(ksdFinalFrDialog, Localizer.translate("KSD_BTN_LOAD_SETTING"));
			if(preset != null){
				ArrayList bands = preset.getPresetEq();
				// Only a chosen preset is reloaded into the dialog.
				ksdFinalFrDialog.reloadEqSettings(bands, false);
			}
		}else if(text.contains(Localizer.translate("KSD_BTN_SAVE_SETTING"))){
			//save current setting into a Preset KSD file
			String response = JOptionPane.showInputDialog(ksdFinalFrDialog, "<html><body>" + Localizer.translate("KSD_SETTING_SAVE_TEXT") + "</body></html>", 
					Localizer.translate("KSD_BTN_SAVE_SETTING"),
					JOptionPane.QUESTION_MESSAGE);
			
			//check and only store if user input a non empty name
			if(response != null && response.length() != 0){
				// Only channel 0's EQ bands are saved, and the loudspeaker must be a
				// CarmaMeasurement.
				List currEq = ((CarmaMeasurement) KsdFinalFrDialog.getLoudspeaker()).getChannel(0).getEq().getEqBands();
				//check if name is already in the preset list
				KsdPreset existingPreset = KsdPresetFactory.getInstance().isPresetAlreadyInList(response);
				if(existingPreset == null){
					//if Preset name is not used already then add it to the KSD
					KsdPresetFactory.getInstance().addPreset(response, currEq);
				}else{
					// Existing presets are replaced only if editable and only after the user
					// confirms with Yes.
					if(existingPreset.isEditable()){
						//preset already in the list so --> overwrite 
						int decision = JOptionPane.showConfirmDialog(ksdFinalFrDialog, "<html>"
								+ Localizer.translate("OVERWRITE_SETTING") + "</html>", Localizer.translate("WARNING"), 
										JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
						//overwrite if yes else do nothing
						if (decision == JOptionPane.YES_OPTION)
							KsdPresetFactory.getInstance().updatePreset(existingPreset, currEq);
					}else{
						// A non-editable preset stays unchanged. The user just gets an info
						// message.
						JOptionPane.showMessageDialog(ksdFinalFrDialog, "<html>"
								+ Localizer.translate("PRESET_NOT_EDITABLE") 
								+ "</html>", Localizer.translate("INFO"), JOptionPane.INFORMATION_MESSAGE);

					}
				}
				
			}
		}
	}
}
