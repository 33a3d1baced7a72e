/*
 * Undo action with the Z accelerator that calls onUndoProcess on the selected measurement and then
 * selects it again through GuiBridge.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.GuiBridge;
import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;

public class ProcessUndoAction extends CarmaAbstractAction {

	private static final long serialVersionUID = 6250450983247747057L;

	
	public ProcessUndoAction() {
		super(Localizer.translate("UNDO"));

		putValue(Action.ACCELERATOR_KEY, CarmaAbstractAction.createAcceleratorKey(KeyEvent.VK_Z, 0));
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// There is no null check, so a measurement must be selected when this runs.
		CarmaMeasurement meas = MeasurementSelection.getInstance().getSelected();
		meas.onUndoProcess();
		// Reselecting comes after the undo, so the GUI is handed the measurement in its undone
		// state.
		GuiBridge.getInstance().selectMeasurement(meas);
	}
}
