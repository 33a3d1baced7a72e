/*
 * Reads a frequency-response file into calibration points and shows it as an overplot, either on
 * the selected measurement or on a spectrum analyser dialog. importCalibrationFile shows an import
 * dialog for a CalibrationFileReader, then reads the points on a background worker; done() passes
 * the outcome to addCalibrationOverplot, which wraps the points in a calibration data set and
 * builds the overplot. calDataSet, calPoints and calComment carry the read data from the worker to
 * addCalibrationOverplot, so the two must run in that order for the same import.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.data.CarmaCalData;
import de.torratix.carma4.core.data.CarmaCalDataSet;
import de.torratix.carma4.core.data.CarmaCalPoint;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.util.CalibrationFileReader;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.dialog.CalibrationImportDialog;
import de.torratix.carma4.gui.dialog.SpectrumAnalyserDialog;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Action to import an FRD file as a calibration overplot.
 *
 */
public class ImportFrdAction extends CarmaAbstractAction {

	private static final long serialVersionUID = -6367386069473220226L;
	/**
	 * Rebuilt for each import; the read data goes into its slot 0.
	 */
	protected CarmaCalDataSet calDataSet;
	/**
	 * Raw list of CarmaCalPoint values, cast where used; holds the points of the latest read.
	 */
	protected List calPoints;
	protected String calComment = "";
	protected boolean isAcfFile = false;
	/**
	 * Null when created for the main window; then the overplot goes to the selected measurement
	 * and the default rate is used.
	 */
	private SpectrumAnalyserDialog spectrumAnalyserDialog;

	/**
	 * Creates the action.
	 */
	public ImportFrdAction(String title) {
		super(Localizer.translate(title));
		putValue(ACCELERATOR_KEY, createAcceleratorKey(KeyEvent.VK_F, InputEvent.SHIFT_DOWN_MASK));
	}

	/**
	 * Creates the action, called from spectrum analyser dialog.
	 * 
	 * @param title
	 * @param spectrumAnalyserDialog
	 */
	public ImportFrdAction(String title, SpectrumAnalyserDialog spectrumAnalyserDialog) {
		super(Localizer.translate("IMPORT") + " - " + Localizer.translate(title));
		this.spectrumAnalyserDialog = spectrumAnalyserDialog;
		putValue(ACCELERATOR_KEY, createAcceleratorKey(KeyEvent.VK_F, InputEvent.SHIFT_DOWN_MASK));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the first chosen file is used; null means nothing was chosen.
		File file = MainWindowController.getInstance().chooseFiles(2, 512)[0];
		if (file == null) {
			return;
		}
		importCalibrationFile(512, file);
	}

	/**
	 * Importing of calibration data.
	 * 
	 * @param calDataType
	 * @param file
	 */
	public final void importCalibrationFile(int calDataType, File file) {

		isAcfFile = false;
		final CalibrationFileReader reader = new CalibrationFileReader(file, Carma4Settings.locale);
		CalibrationImportDialog importDialog = new CalibrationImportDialog(MainWindowController.getInstance().getFrame(), reader, true);
		importDialog.showDialog();

		// Reading goes ahead only when the reader reports no comments after the dialog; otherwise
		// the method returns without importing.
		if (!reader.hasComments()) {
			// Both entries start empty; only the first one is filled later.
			calDataSet = new CarmaCalDataSet(new CarmaCalData(), new CarmaCalData());
			MainWindowController.getInstance().setProgress(true, Localizer.translate("IMPORTING_DATA"));

			SwingWorker<Boolean, ?> worker = new SwingWorker<Boolean, Object>() {
				@Override
				protected Boolean doInBackground() throws Exception {
					reader.readPlainFile();
					calPoints = new ArrayList(reader.getCalPoints());
					calComment = reader.getComments();
					// At least two points are required, since the plot range is taken from the
					// first and last point; an empty or single-point file counts as a failure.
					return calPoints.size() > 1 ? true : false;
				}

				@Override
				protected final void done() {
					MainWindowController.getInstance().clearProgress();
					try {
						boolean result = get().booleanValue();
						// A false result and any exception from the worker both end in the same
						// import error message.
						addCalibrationOverplot(result, file);
					} catch (Exception e) {
						e.printStackTrace();
						MainWindowController.getInstance().showMessage(Localizer.translate("IMPORT_ERROR"), Localizer.translate("INFO"), JOptionPane.ERROR_MESSAGE);
					}
				}
			};
			worker.execute();
		}
	}

	public final void addCalibrationOverplot(boolean result, File file) {
		if (!result) {
			MainWindowController.getInstance().showMessage(Localizer.translate("IMPORT_ERROR"), Localizer.translate("INFO"), JOptionPane.ERROR_MESSAGE);
		} else {
			CarmaCalData calData = new CarmaCalData(file, calPoints, calComment);
			calDataSet.setCalData(0, calData);
			calDataSet.setChanged(true);

			// 96000 is used unless the action belongs to a spectrum analyser dialog, whose
			// measurement rate is taken instead.
			int fs = 96000;
			if (spectrumAnalyserDialog != null) {
				fs = spectrumAnalyserDialog.getSpectrumMeasurement().getFs();
			}
			CarmaOverplot ovpalotData = new CarmaOverplot(fs, true, calDataSet);
			ovpalotData.setName("[FRD] " + file.getName());
			// The range spans the rounded frequencies of the first and last points in reader
			// order, e.g. points from 19.6 to 20000.4 give 20 to 20000.
			ovpalotData.setPlotRange(Math.round(((CarmaCalPoint) calPoints.get(0)).getFreq()), Math.round(((CarmaCalPoint) calPoints.get(calPoints.size() - 1)).getFreq()));
			ovpalotData.setComment(calComment);

			if (spectrumAnalyserDialog != null) {
				// The dialog's measurement receives the overplot, then its main panel is activated
				// and redrawn to show it.
				spectrumAnalyserDialog.getSpectrumMeasurement().addGraphicalOverplot(ovpalotData);
				spectrumAnalyserDialog.activateMainPanel();
				spectrumAnalyserDialog.getMainPanel().getSelectedDataPanel().refresh();
			} else {
				MeasurementSelection.getInstance().getSelected().addGraphicalOverplot(ovpalotData);
				MainWindowController.getInstance().refreshSelectedChannel();
			}
		}
	}
}
