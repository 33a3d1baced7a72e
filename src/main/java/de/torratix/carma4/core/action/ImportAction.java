/*
 * Base for import actions that need a selected measurement. Subclasses store the selection in meas
 * through actionPerformed or checkMeasurement. When nothing is selected, importErrorMsg is set,
 * and showImportError displays it as an error dialog.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public abstract class ImportAction
		extends CarmaAbstractAction {

	private static final long serialVersionUID = 2121519513105079748L;
	protected CarmaMeasurement meas;
	protected String   importErrorMsg;

	/**
	 * @param name for dropdown menu
	 */
	public ImportAction(String name) {
		super(Localizer.translate(name));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Shows the error at once when nothing is selected; subclasses that call this still have
		// to check meas themselves afterwards.
		meas = MeasurementSelection.getInstance().getSelected();
		if (meas == null) {
			importErrorMsg = Localizer.translate("IMPORT_ERROR_NO_DATA");
			showImportError();
		}
	}

	/**
	 * Does the same check without the dialog, so the caller decides when to show the error.
	 */
	protected final boolean checkMeasurement() {
		meas = MeasurementSelection.getInstance().getSelected();
		if (meas == null) {
			importErrorMsg = Localizer.translate("IMPORT_ERROR_NO_DATA");
			return false;
		}
		return true;
	}

	protected final void showImportError() {
		MainWindowController.getInstance().showMessage(importErrorMsg, Localizer.translate("ERROR"), JOptionPane.ERROR_MESSAGE);
	}
}
