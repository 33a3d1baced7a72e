/*
 * One entry of the recent-files menu, labelled with its number and the file name, with the full
 * path as its tooltip. When the file no longer exists, activating it removes the entry and shows
 * an error. Otherwise it opens the file through OpenAction.openFiles and stores the file's folder
 * as the last path for type 16, the value OpenAction passes to its file chooser.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.util.RecentFilesMenu;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

public class OpenRecentAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private File file;

	private static Logger logger;

	public OpenRecentAction(File file, int number) {
		super(number + ": " + file.getName());
		this.file = file;
		this.putValue(Action.SHORT_DESCRIPTION, file.toString());
		logger = Logger.getLogger(getClass().getName());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (!file.exists()) {
			// remove file from list;
			RecentFilesMenu.getInstance().removeFile(file);
			// info message!
			logger.log(Level.INFO, "FILE_NOT_FOUND");
			MainWindowController.getInstance().showMessage(Localizer.translate("FILE_NOT_FOUND"),
					Localizer.translate("ERROR"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		final File[] files = new File[1];
		files[0] = file;

		// openFiles only starts loading, so the path is stored before the file has loaded, and
		// also when it was already open.
		new OpenAction().openFiles(files);
		// hold path for next opening
		Carma4Settings.getInstance().setPathForType(file.getParentFile().getAbsolutePath(), 16);
	}
}
