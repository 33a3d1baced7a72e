package de.torratix.carma4.core.action;

import de.torratix.carma4.core.CarmaController;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.dialog.PreferencesDialog;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * The responsible action to initiate an application restart
 */
@SuppressWarnings("serial")
public class RestartApplicationAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	private PreferencesDialog preferencesDialog;

	/**
	 * The restart function is called from within the preferences dialog
	 * 
	 * @param dialog the preferences dialog from which the call is initiated
	 */
	public RestartApplicationAction(PreferencesDialog dialog) {
		super(Localizer.translate("RESTART"));
		preferencesDialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		confirmRestart();
	}


	/**
	 *  Confirms user intent before the restart by displaying a dialog.
	 */
	public final void confirmRestart() {

		MainWindowController carmaGui = MainWindowController.getInstance();

		// Declining the restart, or closing the dialog, also disposes the preferences dialog.
		int dialogResult = carmaGui.showHtmlConfirm(preferencesDialog, Localizer.translate("RESTART"), Localizer.translate("INFO"));

		// process the user's selection
		if (dialogResult == JOptionPane.OK_OPTION) {
			restart();
		} else {
			preferencesDialog.dispose();
		}
	}

	/**
	 *  Asks the user to confirm the restart; closes the dialog otherwise.
	 */
	public final void promptRestart() {

		MainWindowController carmaGui = MainWindowController.getInstance();

		int dialogResult = carmaGui.showHtmlConfirm(preferencesDialog, Localizer.translate("RESTART"), Localizer.translate("INFO"));

		// process the user's selection
		if (dialogResult == JOptionPane.OK_OPTION) {
			restart();
		}
		else {
			preferencesDialog.dispose();
		}
	}


	/**
	 *  Initiates the restart.
	 */
	private void restart() {
		// The dialog is disposed first. The restart is queued with invokeLater so it runs after
		// the current event has finished.
		preferencesDialog.dispose();
		EventQueue.invokeLater(new Runnable() {
			@Override
			public final void run() {
				// promptRestart behaves the same way and also ends here on OK.
				CarmaController.getInstance().restart();
			}});
	}
}
