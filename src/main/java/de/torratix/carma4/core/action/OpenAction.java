/*
 * Opens measurement files and adds each loaded one to the shared measurement selection. openFiles
 * drops files that are already open, shows a busy indicator and runs loadMeasurements in a
 * SwingWorker. Its done() step then registers the results or reports that nothing valid was found.
 * loadMeasurements walks directories recursively and tries each .amf file first as a gzipped
 * serialized CarmaMeasFile, then through loadLegacyMeasurement. That method tries a gzipped
 * version-plus-objects layout and finally ImportOldAction. Every object stream opened in this
 * class is given the FILE_CLASSES filter before it reads.
 */
package de.torratix.carma4.core.action;

import de.Torratix.carma.core.data.Eq;
import de.Torratix.carma.core.data.EqChannel;
import de.Torratix.carma.core.data.Measurement;
import de.Torratix.carma.core.data.MeasurementInfo;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.data.TorratixChannelFactory;
import de.torratix.carma4.core.data.CarmaCalData;
import de.torratix.carma4.core.data.CarmaCalDataSet;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.CarmaEqChannel;
import de.torratix.carma4.core.io.CarmaMeasFile;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.RecentFilesMenu;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.tools.TorratixPrefs;
import de.torratix.carma4.core.MeasurementSelection;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class OpenAction extends CarmaAbstractAction {
	
	private static final long serialVersionUID = 1244925248304985016L;

	private static Logger logger;

	/**
	 * The classes a measurement, equalizer, overplot or calibration file may hold: the ones
	 * ImportOldAction lets through, arrays of primitives, and the time zone of a CARMA 3 date.
	 */
	static final ObjectInputFilter FILE_CLASSES = ObjectInputFilter.Config.createFilter("java.**;sun.util.calendar.ZoneInfo;de.Torratix.**;de.torratix.**;!*");

	public OpenAction() {
		this(Localizer.translate("OPEN"), null);
	}
	
	public OpenAction(ImageIcon icon) {
		this(null, icon);
	}
	
	/**
	 * Without text the action shows only its icon, so the translated label goes to the tooltip
	 * instead; both public constructors end here and get the accelerator built from VK_O.
	 */
	private OpenAction(String text, Icon icon) {
		super(text, icon);
		
		if(text == null)
			putValue(Action.SHORT_DESCRIPTION, Localizer.translate("OPEN"));
		putValue(Action.ACCELERATOR_KEY, CarmaAbstractAction.createAcceleratorKey(KeyEvent.VK_O, 0));
		logger = Logger.getLogger(getClass().getName());
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The 16 selects the file type for the chooser; OpenRecentAction stores its last path
		// under the same 16.
		File[] selectedFiles =  MainWindowController.getInstance().chooseFiles(FileDialog.LOAD, 16);
		
		// Nothing is opened when the first chosen entry is null.
		if(selectedFiles[0] == null)
			return;

		openFiles(selectedFiles);
	}
	
	public final void openFiles(File[] files) {
		// filter already loaded files
		final File[] newFiles = MeasurementSelection.getInstance().filterNewFiles(files);

		// check if we have files to load left
		if (newFiles.length <= 0) {
			MainWindowController.getInstance().showMessage(Localizer.translate("MEASUREMENT_ALREADY_OPEN"),
					Localizer.translate("INFO"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// start busy indicator
		MainWindowController.getInstance().showBusy(true,
				Localizer.translate("OPENING_MEASUREMENT"), true);
		
		// Loading runs in doInBackground off the event thread, while done() runs on the event
		// thread, so only done() touches the selection and the window.
		SwingWorker<Object, Void> worker = new SwingWorker<Object, Void>() {
			// the list of all loaded files
			private List<CarmaMeasurement> loadedMeasurements = new ArrayList<CarmaMeasurement>();
			
			@Override
			protected Object doInBackground() throws Exception {
				// Passing true records every successfully loaded file in the recent-files menu.
				loadedMeasurements = loadMeasurements(newFiles, true);
				return null;
			}
			
			@Override
			protected final void done() {			
				// If doInBackground threw, the field keeps its initial empty list, so the error
				// branch runs.
				if (loadedMeasurements.size() > 0) {
					for (CarmaMeasurement measurement : loadedMeasurements) {
						// add the file to the internal data structure
						MeasurementSelection.getInstance().add(measurement);
					}
				} else {
					MainWindowController.getInstance().endBusy(false);
					logger.log(Level.SEVERE, "No valide CARMA file");
					MainWindowController.getInstance().showMessage(
							Localizer.translate("MEASUREMENT_FILE_NOT_VALID"), Localizer.translate("INFO"), JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		worker.execute();
	}
	
	/**
	 * Returns the measurements in file order and expands directories in place by recursion. Files
	 * whose name does not end in .amf, in any letter case, are skipped. Files that fail in every
	 * format are left out, so the result may be empty but is never null.
	 */
	public static List<CarmaMeasurement> loadMeasurements(File[] files, boolean addToRecentFiles) {
		final List<CarmaMeasurement> loadedMeasurements = new ArrayList<CarmaMeasurement>(); 
		
		// for every file
		for (File file : files) {
			if (file.isDirectory()) {
				List<CarmaMeasurement> loadedDirMeasurements = loadMeasurements(file.listFiles(), addToRecentFiles);
				loadedMeasurements.addAll(loadedDirMeasurements);
			} else if (file.getName().toLowerCase().endsWith(".amf")) {
				CarmaMeasurement measurement = null;
				
				ObjectInputStream inputStream = null;
				FileInputStream fileStream = null;
				
				try {					
					fileStream = new FileInputStream(file);
					inputStream = new ObjectInputStream(new GZIPInputStream(fileStream));
					// The filter must be set before the first readObject; a class outside it makes
					// readObject throw an IOException, which sends the file to the legacy readers
					// below.
					inputStream.setObjectInputFilter(FILE_CLASSES);
					CarmaMeasFile measfile = (CarmaMeasFile) inputStream.readObject();
					// The measurement is built from the stored info, sample rate and calibration
					// set before channels and settings are added; setChanged(false) comes last so
					// these setup calls do not leave a freshly opened file marked as modified.
					measurement = new CarmaMeasurement(measfile.getMeasInfo(), measfile.getFs(), measfile.getCalDataSet(), file);
					measurement.addCarmaChannel(measfile.getChannelList());
					measurement.setDnxSettings(measfile.getDnxSettings());
					measurement.validateVersion();
					// at the end set this measurement as unchanged
					measurement.setChanged(false);
					
				} catch (EOFException e) {
					// check for CARMA 3.0 file below
				} catch (IOException e) {
					// check for CARMA 3.0 file below
				} catch (ClassNotFoundException e) {
					// check for CARMA 3.0 file below
				} finally {
					// Closing the object stream also closes the gzip and file streams beneath it;
					// the file stream is closed on its own only when the object stream was never
					// created, as when the gzip header is invalid.
					try {
						if(inputStream != null)
							inputStream.close();
						else if(fileStream != null)
							fileStream.close();
					} catch (IOException e) {
						// ignore
					}
					
					// A null measurement here means the current-format read failed, so the older
					// formats are tried inside finally.
					if(measurement == null) {
						logger.log(Level.INFO, "No CARMA 4 file -> try to open old CARMA 3.0 amf-file");
						measurement = loadLegacyMeasurement(file);
					}
				}
				
				// Only files that loaded in some format reach the recent-files menu and the
				// result.
				if (measurement != null) {
					if(addToRecentFiles)
						RecentFilesMenu.getInstance().addFile(file);
					loadedMeasurements.add(measurement);
				}
			}
		}
		return loadedMeasurements;
	}
	
	/**
	 * Reads the file as a 3.0 layout (a double version, then a Measurement and an Eq), or as a 2.0
	 * file through ImportOldAction when no Measurement came out. It then converts the old data
	 * into a CarmaMeasurement, or returns null when neither layout yields a measurement.
	 */
	@SuppressWarnings("deprecation")
	private static CarmaMeasurement loadLegacyMeasurement(File file) {
		CarmaMeasurement measurement = null;
		Measurement tmpMeasurement = null;
		Eq tmpEq = null;
		double version = 3.0;
		ObjectInputStream inputStream = null;
		FileInputStream fileStream = null;
		
		try {		
			fileStream = new FileInputStream(file);
			inputStream = new ObjectInputStream(new GZIPInputStream(fileStream));
			inputStream.setObjectInputFilter(FILE_CLASSES);
			// The version read here replaces the 3.0 default and ends up in the SOFTWARE_VERSION
			// entry; it is forced to 2.0 when the ImportOldAction fallback runs.
			version = inputStream.readDouble();
			tmpMeasurement = (Measurement)  inputStream.readObject();
			// A failure after the Measurement was read keeps that Measurement with a null Eq, so
			// the channels are built without copying equalizer points.
			tmpEq = (Eq)  inputStream.readObject();	

		} catch (EOFException e) {
			// check for CARMA 2.0 file below
		} catch (IOException e) {
			// check for CARMA 2.0 file below
		} catch (ClassNotFoundException e) {
			// check for CARMA 2.0 file below
		} finally {
			try {
				if(inputStream != null)
					inputStream.close();
				else if(fileStream != null)
					fileStream.close();
			} catch (IOException e) {
				// ignore
			}
			
			if(tmpMeasurement == null) {
				logger.log(Level.INFO, "No CARMA 3.0 file -> try to open old CARMA 2.0 amf-file");
				ImportOldAction legacyFileAction = new ImportOldAction(file, true);
				tmpMeasurement = legacyFileAction.getMeasurement();
				tmpEq = legacyFileAction.getEq();
				version = 2.0;
			}
		}

		if (tmpMeasurement != null) {
			// set file
			tmpMeasurement.setFile(file);
			// The old sampling rate is held as text; a non-numeric value makes parseInt throw
			// NumberFormatException out of this method.
			int fs = Integer.parseInt(tmpMeasurement.getMeasurementFs());
			
			final HashMap<String,String> infoMap = new HashMap<String,String>();
			final MeasurementInfo measInfo = tmpMeasurement.getMeasurementInfo();
			final TorratixPrefs pfs = Carma4Settings.getInstance().getApplicationPrefs();
			
			// These entries rebuild the current format's key-value header from the old fields;
			// sweep length, level and count are fixed values, not read from the file.
			infoMap.put("SOFTWARE_VERSION", "Acme CARMA " + version);
			infoMap.put("DATE", measInfo.getMeasDateAsString());
			infoMap.put("COMMENT", measInfo.getComments());
			infoMap.put("SIGNAL_CHANNELS", measInfo.getMeasurementType());
			infoMap.put("SIGNAL_GENERATION", measInfo.getMeasurementSignal());	
			infoMap.put("SWEEP_LENGTH", "65536 " + Localizer.translate("SAMPLES"));
			infoMap.put("SWEEP_LEVEL", -3.0 + " " + Localizer.translate("UNIT_DB"));
			infoMap.put("SWEEPS", "1");
			infoMap.put("SAMPLING_RATE", Integer.toString(fs) + " " + Localizer.translate("UNIT_HZ"));
			
			measurement = new CarmaMeasurement(infoMap, fs, null, file);
			// The measurement gets a set of two empty CarmaCalData objects rather than calibration
			// from the file.
			CarmaCalDataSet calSet = new CarmaCalDataSet(new CarmaCalData(), new CarmaCalData());
			measurement.setCalibrationDataSet(calSet);

			// Number of samples kept before the impulse peak, from the IR_START_OFFSET preference
			// with 100 as default.
			final int irOffset = pfs.getInt("IR_START_OFFSET", 100);
			
			// create a new torratix channel for each carma channel
			CarmaChannel aChannel = null;
			// Channel names come from the old measurement type; names whose index lookup gives -1
			// are skipped, and idx selects the matching entry in the old IR, delay and equalizer
			// data.
			final String[] channelNames = Carma4Settings.getChannelNames(tmpMeasurement.getMeasurementType());
			
			for (int i = 0; i < channelNames.length; i++) {
				int idx = Carma4Settings.getChannelIndex(channelNames[i]);
				if (idx != -1) {
					aChannel  = TorratixChannelFactory.getCarmaChannel(channelNames[i]);
					double[] ir = tmpMeasurement.getIr(idx);
					// The start index lies irOffset samples before the largest absolute sample,
					// clamped at 0: a peak at 5000 with offset 100 gives 4900, a peak at 40 gives
					// 0.
					int sIdx = Math.max(0, Analyser.indexOfMaxAbs(ir) - irOffset);
					// 2 to the power 16 is 65536, the same length written into the SWEEP_LENGTH
					// entry.
					aChannel.setMeasurementData(ir, (int) Math.pow(2.0, 16.0), sIdx);
					aChannel.setDistance(tmpMeasurement.getDelays()[idx]);
					// Map delays are optional in the old data; without them no virtual offset is
					// set.
					if(tmpMeasurement.getMapDelays() != null)
						aChannel.setVirtualOffset(tmpMeasurement.getMapDelays()[idx]);
					
					if(tmpEq != null) {
					EqChannel eqChannelLeft = tmpEq.getEqChannel(idx);
					CarmaEqChannel newEqChan = aChannel.getEq();	
					// Copies the old equalizer points for this channel into the bands of the new
					// channel's equalizer.
					ImportOldAction.copyEqPointsToBands(newEqChan, eqChannelLeft);
					}

					measurement.addCarmaChannel(aChannel);
				}
			}
			
		}

		return measurement;
	}
}
