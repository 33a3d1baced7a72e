/*
 * Saves the selected measurement as a GZIP-compressed serialized CarmaMeasFile, either to the file
 * it already has or to one the user picks. actionPerformed calls promptAndSave, which keeps the
 * measurement in the meas field and settles the target file. writeMeasurementFile then writes that
 * file and restores the measurement's file and info if the write fails. The static cancelled flag
 * and lastErrorMessage are shared by all instances and read by showSaveError, so a dismissed file
 * chooser shows no error.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.GuiBridge;
import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.io.CarmaMeasFile;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.RecentFilesMenu;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * The global save function for all types of measurements
 */
@SuppressWarnings("serial")
public class SaveAction extends CarmaAbstractAction  {
	private static final long serialVersionUID = 2121519513105079748L;
	private CarmaMeasurement meas;
	private String exportErrorMsg;
	/**
	 * Static, so setCancelled or another instance's promptAndSave changes what showSaveError
	 * reports for every instance.
	 */
	private static boolean cancelled = false;
	private static String lastErrorMessage;

	private boolean saveAs = false;

	public SaveAction(final boolean saveAs) {
		super(saveAs ? Localizer.translate("SAVE_AS"):Localizer.translate("SAVE"));
		this.saveAs=saveAs;
		if (!saveAs)
			putValue(ACCELERATOR_KEY, CarmaAbstractAction.createAcceleratorKey(KeyEvent.VK_S,0));
		else
			putValue(ACCELERATOR_KEY, CarmaAbstractAction.createAcceleratorKey(KeyEvent.VK_S, InputEvent.SHIFT_DOWN_MASK));
	}

	public SaveAction(boolean saveAs, ImageIcon icon) {
		super(null,icon);
		this.saveAs=saveAs;
		putValue(SHORT_DESCRIPTION, Localizer.translate("SAVE"));
		putValue(ACCELERATOR_KEY, CarmaAbstractAction.createAcceleratorKey(KeyEvent.VK_S,0));
	}

	/**
	 * Reports only a failed save that was not cancelled; the message ends with the text of the
	 * most recent caught write exception.
	 */
	public static void showSaveError(boolean isSaved) {
		// check if write to file was OK
		if(!isSaved && !cancelled) {
			String error = Localizer.translate("SAVE_ERROR")+"<br><br> " + lastErrorMessage;
			MainWindowController.getInstance().showMessage(error, Localizer.translate("ERROR"), JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		CarmaMeasurement selectedMeas = MeasurementSelection.getInstance().getSelected();
		if (selectedMeas == null)
			return;
		// Kept before saving so that a failed or cancelled save puts the measurement's changed
		// flag back as it was.
		boolean hasChanged = selectedMeas.hasChanged();
		boolean measSaved = promptAndSave(selectedMeas);

		if (measSaved) {
			// meas was set to selectedMeas by promptAndSave, so it is not null here.
			meas.setChanged(false);
		} else
			meas.setChanged(hasChanged);

		showSaveError(measSaved);
		
		GuiBridge.getInstance().selectMeasurement(meas);
	}

	public final boolean promptAndSave(CarmaMeasurement m) {	
		cancelled = false;
		this.meas=m;
		File selectedFile = null;

		if (meas == null) {
			exportErrorMsg = Localizer.translate("SAVE_ERROR_NO_DATA");
			MainWindowController.getInstance().showMessage(exportErrorMsg, Localizer.translate("INFO"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Plain Save reuses the file the measurement already has; Save As, or a measurement
		// without a file, opens the chooser, and only the first returned file is used.
		if (!saveAs && meas.getFile() != null)
			selectedFile = meas.getFile();
		else {
			selectedFile = MainWindowController.getInstance().chooseFiles(null, 1, 16, meas.getName(false))[0];
		}

		if (selectedFile != null) {
			return writeMeasurementFile(selectedFile);
		}
		else {
			// A null file means the chooser was dismissed, and showSaveError then stays silent.
			cancelled = true;
			return false;
		}
	}

	/**
	 * Writes the measurement as a GZIP-compressed serialized object to the given file.
	 * On failure the previous file and measurement info are restored.
	 * 
	 * @param file the target file
	 * @return true if the file was written successfully
	 */
	private boolean writeMeasurementFile(File file) {
		boolean measSaved = true;
		// The glass pane stays visible during the write and is hidden again once either outcome
		// has been handled.
		MainWindowController.getInstance().setGlassPaneVisible(true);
		// remember the current state to restore it on failure
		HashMap<String, String> measInfoOriginal = meas.getMeasInfo();
		File originalFile = meas.getFile();

		// save the measurement
		CarmaMeasFile cmfWrite = meas.getCarmaMeasFile(file);

		ObjectOutputStream out = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			GZIPOutputStream gzos = new GZIPOutputStream(fos);			 
			out = new ObjectOutputStream(gzos);
			out.writeObject(cmfWrite);
			out.close();
			RecentFilesMenu.getInstance().addFile(file); // add to recent files menu 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			lastErrorMessage = e.getMessage();
			measSaved = false;
		} catch (IOException e) {
			e.printStackTrace();
			lastErrorMessage = e.getMessage();
			measSaved = false;
		} finally {
			// fos is closed directly only when the object stream was never created; otherwise
			// closing the ObjectOutputStream closes the GZIP and file streams beneath it. A
			// failure here marks the save as failed but leaves lastErrorMessage unchanged.
			try {
				if (out != null) {
					out.flush();
					out.close();
				} else if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				measSaved = false;
			}

		}
		// getCarmaMeasFile was called with the new file before writing, so on failure it is called
		// again with the earlier file and the saved info map is put back.
		if (!measSaved) {
			meas.getCarmaMeasFile(originalFile);	// restore the previous file association
			meas.setMeasInfo(measInfoOriginal);		
		}
		MainWindowController.getInstance().setGlassPaneVisible(false);
		return measSaved;
	}

	public static void setCancelled(boolean b) {
		cancelled = b;
	}
}
