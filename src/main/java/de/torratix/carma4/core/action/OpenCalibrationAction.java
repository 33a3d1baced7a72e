/*
 * Loads a calibration curve from a file into one slot of a calibration set and refreshes the
 * dialog showing it. actionPerformed picks the file and reads it as a serialized string array for
 * .amt, as a tab-delimited US-locale text file for .acf, or otherwise after an import dialog is
 * shown with the reader. Text files are parsed in a SwingWorker. The parsed points go to
 * applyImportedCalibration, which sorts them by frequency, wraps them in CarmaCalData and stores
 * them under calType. The fields calPoints, calComment and isAcfFile carry state between these
 * steps and are reset on each run.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.data.CarmaCalData;
import de.torratix.carma4.core.data.CarmaCalDataSet;
import de.torratix.carma4.core.data.CarmaCalPoint;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.util.CalibrationFileReader;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.dialog.CalibrationDialog;
import de.torratix.carma4.gui.dialog.CalibrationImportDialog;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.tools.gui.TorratixDialog;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class OpenCalibrationAction extends AbstractAction {
	
	private static final long serialVersionUID = -6367386069473220226L;
	
	private TorratixDialog dialog;
	protected CarmaCalDataSet calDataSet;
	/**
	 * Slot index passed to setCalData; 1 also selects file filter 64, any other value filter 80.
	 */
	protected int calType;
	
	/**
	 * Raw list holding CarmaCalPoint objects, cast back when sorted and read.
	 */
	protected List calPoints;
	protected String calComment = "";
	protected boolean isAcfFile = false;
	
	public OpenCalibrationAction(String locKey, TorratixDialog dialog, int calType, CarmaCalDataSet calDataSet) {
		super(Localizer.translate(locKey));
		this.dialog = dialog;
		this.calDataSet = calDataSet;
		this.calType = calType;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// choose the file filter by calibration type
		int fileFilter = ((calType == 1) ? 64 : 80);
		
		File file =  MainWindowController.getInstance().chooseFiles(dialog, FileDialog.LOAD, fileFilter)[0];
		if(file == null)
			return;
	
		// Reset on every run so values from a previous file cannot reach applyImportedCalibration.
		isAcfFile = false;
		calComment = "";
		calPoints = new ArrayList();
		String filename = file.getName();
		// The suffix is the text after the last dot; with no dot lastIndexOf gives -1, so dotPos
		// is 0 and the whole name counts as the suffix.
		int dotPos = filename.lastIndexOf(".") + 1;
		String suffix = filename.substring(dotPos, filename.length());


		// first case: serialized calibration file
		if (suffix.toLowerCase().equals("amt")) {
			calPoints = readCalPoints(file);
			// An .amt file counts as loaded when it produced at least one point, while a text file
			// needs more than one.
			applyImportedCalibration( (calPoints.size() > 0), file, fileFilter);
			
		// second case: ASCII file
		} else { 
			final CalibrationFileReader reader = new CalibrationFileReader(file, Carma4Settings.locale);

			// case of native calibration file
			if (suffix.toLowerCase().equals("acf")) {
				isAcfFile = true;
				// A tab delimiter and US locale read decimal points regardless of
				// Carma4Settings.locale.
				reader.setDelimiter("\\t");
				reader.setLocale(Locale.US);
			
			// case of unknown file (we use the import dialog) 
			} else {
				// The import dialog is shown with the reader before any reading starts.
				CalibrationImportDialog importDialog = new CalibrationImportDialog(dialog, reader);
				importDialog.showDialog();
			}

			if (!reader.hasComments()) {
				MainWindowController.getInstance().setProgress(true, Localizer.translate("IMPORTING_DATA"));
				final int fileFilter2 = fileFilter;
				
				SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
					@Override
					protected Boolean doInBackground() throws Exception {
						// calPoints and calComment are written on the worker thread and read in
						// done() after get(), which orders those writes before the reads.
						reader.readCalibrationFile();
						
						calPoints = reader.getCalPoints();
						calComment = reader.getComments();
					
						return (calPoints.size() > 1) ? true : false;
					}

					@Override
					protected final void done() {
						MainWindowController.getInstance().clearProgress();
						try {
							// get() rethrows any failure from doInBackground, which is then
							// reported as an import error.
							boolean calSuccess = get();
							applyImportedCalibration(calSuccess, file, fileFilter2);
						} catch (Exception e) {
							e.printStackTrace();
							applyImportedCalibration(false, file, fileFilter2);
						}
							
					}
				};
				
				worker.execute();
			}
		}
	}
	
	/**
	 * Expects calPoints and calComment to be filled already; on failure it only shows an error
	 * message and leaves the set unchanged.
	 */
	public final void applyImportedCalibration(boolean calSuccess, File file, int fileFilter) {
		// calibration file must have been parsed when coming here
		if(!calSuccess) {
			MainWindowController.getInstance().showMessageOnEdt(dialog,  Localizer.translate("IMPORT_ERROR"),
					Localizer.translate("INFO"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// sort calibration points, if necessary
		Collections.sort(calPoints, new Comparator() {			
			public int compare(Object o1, Object o2) {
				float freq1 = ((CarmaCalPoint) o1).getFreq();
				float freq2 = ((CarmaCalPoint) o2).getFreq();

				if (freq1 > freq2) {
					return 1;
				} else if (freq1 < freq2) {
					return -1;
				}
				return 0;
			}
		});

		// create CalData object and insert in set
		CarmaCalData cal = new CarmaCalData(file, calPoints, calComment);

		// Only filter 80 gets this check: when the phases of all points sum to exactly 0, as when
		// every phase is 0, calibratePhase is run on the new data.
		if (fileFilter == 80) {
			// automatic phase calibration when the phases sum up to zero
			float phaseSum = 0.0F;
			for (int i = 0; i < calPoints.size(); i++) {
				CarmaCalPoint calPoint = (CarmaCalPoint) calPoints.get(i);
				phaseSum += calPoint.getPhase();
			}
			if (phaseSum == 0.0F) {
				Analyser.getInstance().calibratePhase(cal);
			}
		}

		// store the new calibration
		calDataSet.setCalData(calType, cal);
		calDataSet.setChanged(true);

		// force re-draw of dialog
		this.dialog.refreshView();
		this.dialog.repaint();

		// display german comments
		if (calComment.length() > 5 && Carma4Settings.isGerman() && isAcfFile && (dialog instanceof CalibrationDialog)) {
			((CalibrationDialog) dialog).showCommentDialog(true);
		}
		
		MainWindowController.getInstance().refreshSelectedChannel();
	}

	/**
	 * Reads list of calibration points from a serialized object fiel
	 * @param selec Input File 	
	 */
	private static List readCalPoints(File selec) {
		// Unlike the measurement files, an .amt file is read without gzip. Each string becomes one
		// point whose frequency is the entry at the same index in Carma4Defaults.frequencies. A
		// string that is not a number gives 0, and a failed read gives an empty list.
		String[] sCal = null;
		FileInputStream in = null;

		// read AMT file with ObjectInputStream
		try {
			in = new FileInputStream(selec);
			ObjectInputStream ois;
			ois = new ObjectInputStream(in);
			ois.setObjectInputFilter(OpenAction.FILE_CLASSES);
			sCal = (String[]) ois.readObject();
			ois.close();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// convert data (String -> float)
		List calPoints = new ArrayList();

		if (sCal != null && sCal.length >= 0) {
			for (int i = 0; i < sCal.length; i++) {
				float calVal = 0;
				try {
					// calibration values are stored as Strings
					calVal = Float.valueOf(sCal[i]).floatValue();
				} catch (NumberFormatException e) {
				}
				calPoints.add(new CarmaCalPoint(Carma4Defaults.frequencies[i], calVal));
			}
			return calPoints;
		} else {
			return calPoints;
		}
	}
}
