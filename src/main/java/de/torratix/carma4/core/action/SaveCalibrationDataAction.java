package de.torratix.carma4.core.action;

import de.torratix.carma4.core.data.CarmaCalData;
import de.torratix.carma4.core.data.CarmaCalDataSet;
import de.torratix.carma4.core.data.CarmaCalPoint;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.dialog.CalibrationDialog;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.tools.gui.TorratixDialog;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingWorker;

/**
 * 
 *  Saves the currently selected calibration data set
 */
public class SaveCalibrationDataAction extends CarmaAbstractAction {

	private static final long serialVersionUID = 3567638973516975948L;
	/**
	 * Lines always end with CR LF, whatever platform writes the file.
	 */
	private static String lineEnd = "\r\n";
	private TorratixDialog dialog;
	private CarmaCalData calData;
	private CarmaCalDataSet calDataSet;
	protected String exportErrorMsg;
	private int calType;

	public SaveCalibrationDataAction(String title, CalibrationDialog dialog, int calType,
			CarmaCalDataSet calDataSet) {
		super(Localizer.translate(title));
		this.dialog = dialog;
		this.calDataSet = calDataSet;
		this.calType = calType;
	}

	/**
	 * Called when our action is invoked.
	 * 
	 * @param e The ActionEvent that caused this method to be called.
	 */
	@Override
    public void actionPerformed(ActionEvent e) {
		save();
    }

	/**
	 * Saves the data
	 */
	public final void save() {
		// The data is looked up again on each save, so it follows the set's current entry for
		// calType. done() later records the chosen file on this same object.
		calData = calDataSet.getCalData(calType);
		// With no points there is nothing to export, so no file chooser is shown.
		if ((calData.getCalPoints() == null) || (calData.getCalPoints().size() == 0)) {
			this.exportErrorMsg = Localizer.translate("SAVE_ERROR_NO_DATA");
			MainWindowController.getInstance().showMessageOnEdt(this.dialog, exportErrorMsg, 
					Localizer.translate("INFO"), 0);
			return;
		}
		// Let the user choose a save location to save the data to.
		final File selectedFile = MainWindowController.getInstance().chooseFiles(this.dialog, 1, 64)[0];
		if (selectedFile == null) {
			// We can not export the data then
			return;
		}
		MainWindowController.getInstance().setProgress(true, Localizer.translate("SAVING_DATA"));
		// The export runs off the event thread. done() runs back on it and shows exportErrorMsg,
		// which writeToFile sets on failure.
		SwingWorker<Object, Object> o = new SwingWorker<Object, Object>() {
			@Override
            protected final void done() {
				MainWindowController.getInstance().clearProgress();
				try {
					// Did we export the data successfully or did an error occur?
					boolean success = (Boolean) get();
					if (!success) {
						MainWindowController.getInstance().showMessageOnEdt(dialog, exportErrorMsg, 
								Localizer.translate("INFO"), 0);
						return;
					}
					// The file is recorded only after a successful write.
					calData.setFile(selectedFile);
					dialog.refreshView();
				} catch (Exception e) {
					e.printStackTrace();
					MainWindowController.getInstance().showMessageOnEdt(dialog, Localizer.translate("SAVE_ERROR"), 
							Localizer.translate("INFO"), 0);
				}
			}

			@Override
            protected final Object doInBackground() throws Exception {
				// Export the calibration data
				return exportCalibrationData(selectedFile);
			}
		};
		
		o.execute();
	}

	/**
	 * Exports the calibration data onto the local file system 
	 * 
	 * @param exportFile
	 * @return true if export was successful
	 */
	public final boolean exportCalibrationData(final File exportFile) {
		// English symbols force a dot as the decimal separator whatever the default locale is.
		// "0.00" gives two decimals and no grouping, e.g. 1000.456 becomes "1000.46".
		DecimalFormatSymbols decimalFormSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
		DecimalFormat formatter = new DecimalFormat("0.00");
		formatter.setDecimalFormatSymbols(decimalFormSymbols);
		StringBuffer sb = new StringBuffer();
		String comment = calData.getComment();
		// Any run of CR/LF counts as one break, so blank lines vanish. An empty comment still
		// yields one line holding just "* ".
		String[] commentLines = comment.split("[\\r\\n]+");
		for(int i=0; i<commentLines.length; i++){
			sb.append("* ");
			sb.append(commentLines[i]);
			sb.append(SaveCalibrationDataAction.lineEnd);
		}
		List<CarmaCalPoint> cals = calData.getCalPoints();
		// write one line per calibration point into the text file
		for(CarmaCalPoint cal:cals){
			sb.append(formatter.format(cal.getFreq()));
			sb.append("\t");
			sb.append(formatter.format(cal.getMag()));
			sb.append("\t");
			sb.append(formatter.format(cal.getPhase()));
			sb.append(SaveCalibrationDataAction.lineEnd);
		}
		return writeToFile(exportFile, sb.toString());
	}
	
	/**
	 * Writes a string to a text file
	 * 
	 * @param file the file to write to
	 * @param str the string to write 
	 * @return true if writing the file was successful
	 */
	private boolean writeToFile(File file, String str) {
		try (FileOutputStream fs = new FileOutputStream(file)) {
			Writer out;
			// Characters outside ISO-8859-1 are written as '?' instead of failing.
			out = new OutputStreamWriter(fs, "ISO-8859-1");
			out.write(str);
			out.close();
		} catch (Exception e) {
			exportErrorMsg = Localizer.translate("SAVE_ERROR");
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
}
