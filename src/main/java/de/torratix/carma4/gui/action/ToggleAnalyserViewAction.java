/*
 * Binds the T key without modifiers to an action that asks the main window controller to select a
 * data panel through selectDataPanelByName.
 */
package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.action.CarmaAbstractAction;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;

/**
 * Key T: returns to the data panel shown before the last panel switch.
 */
public class ToggleAnalyserViewAction extends CarmaAbstractAction {
	private static final long serialVersionUID = 1L;

	public ToggleAnalyserViewAction() {
		// Passing null text leaves the action without a label, so the private constructor always
		// fills in the tooltip.
		this(null, null);
	}

	private ToggleAnalyserViewAction(String text, Icon icon) {
		super(text, icon);
		if (text == null)
			putValue(SHORT_DESCRIPTION, Localizer.translate("PRINT"));
		putValue(ACCELERATOR_KEY, createAcceleratorKey(KeyEvent.VK_T, 0));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		MainWindowController.getInstance().selectDataPanelByName();
	}

}
