/*
 * Clears one calibration entry of a calibration data set after the user confirms. The constructor
 * keeps the owning dialog, the data set and a calibration type index. actionPerformed looks the
 * entry up by that index, asks for confirmation, and on OK puts a new empty CarmaCalData in its
 * place, marks the set as changed and refreshes the dialog.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.data.CarmaCalData;
import de.torratix.carma4.core.data.CarmaCalDataSet;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.tools.gui.TorratixDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Action to reset the current calibration settings
 */
@SuppressWarnings("serial")
public class ResetCalibrationAction extends AbstractAction {
	private static final long serialVersionUID = -7065873481832482040L;

	private TorratixDialog dialog;
	private CarmaCalDataSet calDataSet;
	private int calType;

	public ResetCalibrationAction(String name, TorratixDialog dialog, int calType, CarmaCalDataSet calDataSet) {
		super(Localizer.translate(name));
		this.dialog = dialog;
		this.calDataSet = calDataSet;
		this.calType = calType;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		CarmaCalData calData = calDataSet.getCalData(calType);
		
		// An entry with no calibration points and no file has nothing to reset, so no confirmation
		// dialog is shown.
		if(calData.getCalPoints().size() <= 0 && calData.getFile() == null)
			return;
		
		// show confirmation dialog
		// get the main GUI
        MainWindowController carmaGui = null;
        carmaGui = MainWindowController.getInstance();

        int confOption =
        	carmaGui.showHtmlConfirm(dialog,
        						     Localizer.translate("RESET_CAL_CONFIRM"),
        							 Localizer.translate("WARNING"));
        if(confOption == JOptionPane.OK_OPTION) {
        	calDataSet.setCalData(calType, new CarmaCalData());
        	calDataSet.setChanged(true);
        	dialog.refreshView();
        }
	}
}
