/*
 * Writes the selected measurement to a plain text file, either as a per-channel list of equalizer
 * bands or as a per-channel table of octave-band acoustical parameters, depending on the export
 * type set at construction. actionPerformed checks the measurement and asks for confirmation and a
 * target file, then runs exportData on a SwingWorker background thread. done reports a failure
 * through exportErrorMsg, which exportData and writeFile set before returning false. Both export
 * kinds start with the same metadata header from buildHeader and are written through writeFile, so
 * meas must be set before exportData runs.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.math.AcousticalParameter;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.dialog.EqInfoDialog;
import de.torratix.tools.SystemTools;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class ExportTxtAction extends ExportAction {
	private static final long  serialVersionUID = 2861624916269951611L;
	/**
	 * CRLF line ends are used in every part of the export, whatever the platform.
	 */
	private static String      NEWLINE          = "\r\n"; // for text files
	/** type of text export (1: EQ info, 2: acoustical parameters) */
	private int                exportType       = -1;
	/** parent component for dialog */
	private Component          parent;

	/**
	 * Constructor for EqInfoDialog Save
	 */
	public ExportTxtAction(String name, int type, EqInfoDialog parent) {
		// Sets the export type to 1, so this path writes equalizer info; the dialog becomes the
		// parent of the file chooser.
		this(name, 1);
		this.parent = parent;
	}

	public ExportTxtAction(String name, int type) {
		super(name);
		exportType = type;
		putValue(ACCELERATOR_KEY, createAcceleratorKey(KeyEvent.VK_Q, InputEvent.SHIFT_DOWN_MASK));
	}

	/**
	 * shows system file chooser for export of text file
	 */
	@Override public void actionPerformed(ActionEvent e) {
		// Without a usable measurement the export error is shown and nothing else is asked.
		if (!checkMeasurement()) {
			showExportError();
			return;
		}
		if (!confirmExport()) { return; }
		// ask target file name
		final File chosenFile = MainWindowController.getInstance().chooseFiles(parent, 3, 256)[0];
		// Only the first chosen file is used; a null entry means the chooser was cancelled, so the
		// action ends before any progress is shown.
		if (chosenFile == null) { return; }
		MainWindowController.getInstance().setProgress(true, Localizer.translate("EXPORTING_DATA"));
		// The file is written off the event dispatch thread. done then runs on the event dispatch
		// thread, clears the progress display, and shows exportErrorMsg when exportData returned
		// false, or a generic export error if the background work threw.
		SwingWorker sw = new SwingWorker() {
			@Override protected final void done() {
				MainWindowController.getInstance().clearProgress();
				try {
					boolean success = ((Boolean) get()).booleanValue();
					if (success) {
						return;
					}
					MainWindowController.getInstance().showMessage(exportErrorMsg, Localizer.translate("INFO"), JOptionPane.OK_OPTION);
				} catch (Exception ex) {
					ex.printStackTrace();
					MainWindowController.getInstance().showMessage(Localizer.translate("EXPORT_ERROR"), Localizer.translate("INFO"), JOptionPane.OK_OPTION);
				}
			}

			@Override protected final Object doInBackground() throws Exception {
				return new Boolean(exportData(chosenFile));
			}
		};
		sw.execute();
	}

	/**
	 * Returns false with a no-data message when meas is null. For type 1 or 2 it puts the header
	 * in front and returns whether the write succeeded; any other type writes nothing and still
	 * returns true.
	 */
	public final boolean exportData(File fileName) {
		boolean success = true;
		if (meas == null) {
			exportErrorMsg = Localizer.translate("EXPORT_ERROR_NO_DATA");
			return false;
		}
		String header = null;
		if (exportType == 1) {
			// equalizer info
			header = buildHeader();
			String eqInfo = header + getEqInfo();
			success = writeFile(fileName, eqInfo);
		} else if (exportType == 2) {
			// acoustical parameters
			header = buildHeader();
			String dataString = header + getMetaData();
			success = writeFile(fileName, dataString);
		}
		return success;
	}

	private String getEqInfo() {
		// Gains use English symbols, an explicit plus sign and one decimal, so 3 prints as +3.0
		// and -2 as -2.0.
		DecimalFormat gainFormat = new DecimalFormat("#0.0");
		gainFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
		gainFormat.setPositivePrefix("+");
		StringBuffer dataString = new StringBuffer();
		dataString.append(Localizer.translate("EQUALIZER_INFO")).append(NEWLINE).append(NEWLINE);
		List channelList = meas.getChannelList();
		// Each channel gives one block: a channel line, one line per EQ band numbered from 1, then
		// a blank line.
		for (int c = 0; c < channelList.size(); c++) {
			CarmaChannel channel = meas.getChannel(c);
			dataString.append(Localizer.translate("CHANNEL")).append(": ")
					.append(Localizer.translate(channel.getName()) + NEWLINE);
			List eqBands = channel.getEq().getEqBands();
			for (int b = 0; b < eqBands.size(); b++) {
				CarmaEqBand band = (CarmaEqBand) eqBands.get(b);
				dataString.append(Localizer.translate("EQ") + " ").append(Integer.toString(b + 1)).append(": ");
				dataString.append(SystemTools.padRight(band.getType().toString(), 24)).append("\t");
				// The frequency is truncated, not rounded, so 999.9 Hz prints as 999.
				String freq = Integer.toString((int) band.getFreq());
				dataString.append(Localizer.translate("FREQ") + " = ").append(SystemTools.padLeft(freq, 6));
				dataString.append(" ").append(Localizer.translate("UNIT_HZ")).append("   ");
				// Bands without a Q show a dash instead of a number.
				String q = !band.hasQ() ? "-" : Double.toString(band.getQ());
				dataString.append(Localizer.translate("EQ_Q") + " = ").append(SystemTools.padRight(q, 4)).append("    ");
				dataString.append(Localizer.translate("GAIN") + " = ")
						.append(SystemTools.padLeft(gainFormat.format(band.getGain()), 5));
				dataString.append(" ").append(Localizer.translate("UNIT_DB")).append(NEWLINE);
			}
			dataString.append(NEWLINE);
		}
		return dataString.toString();
	}

	private String getMetaData() {
		List channelList = meas.getChannelList();
		int[] bandFreqs = Analyser.getInstance().getOctaveBandFrequencies();
		// first column: row titles, last column: linear
		String[] columnTitles = new String[bandFreqs.length + 2];
		// With N octave bands there are N+2 titles, e.g. 10 bands give 12: the label column, one
		// column per band, and the linear column.
		columnTitles[0] = Localizer.translate("FREQUENCY_HZ");
		for (int i = 0; i < bandFreqs.length; i++) {
			columnTitles[i + 1] = String.valueOf(bandFreqs[i]);
		}
		columnTitles[columnTitles.length - 1] = Localizer.translate("LINEAR");
		// Row 0 stays null and rows from 1 hold the parameter labels, so row r names parameter r-1
		// and lines up with params[r].
		int rowCount = AcousticalParameter.values().length + 1;
		String[] rowTitles = new String[rowCount];
		for (int i = 1; i < rowCount; i++) {
			rowTitles[i] = AcousticalParameter.getLabel(i - 1);
		}
		StringBuffer dataString = new StringBuffer();
		dataString.append(Localizer.translate("ACOUSTICAL_PARAMETERS_ISO3382")).append(NEWLINE).append(NEWLINE);
		// Unlike the EQ export, numbers here use the configured application locale, so the decimal
		// separator follows that setting.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Carma4Settings.locale);
		for (int c = 0; c < channelList.size(); c++) {
			CarmaChannel channel = meas.getChannel(c);
			dataString.append(Localizer.translate("CHANNEL")).append(": ")
					.append(Localizer.translate(channel.getName()) + NEWLINE);
			// Parameters are computed per channel from its impulse response over the analyser's
			// current octave band range; params[0] is never printed.
			double[][] params = Analyser.computeAcousticalParameters(meas.getImpulseResponse(c), meas.getFs(), Analyser.getInstance().getOctaveBandRange());
			for (int col = 0; col < columnTitles.length; col++) {
				if (col == 0) {
					dataString.append(SystemTools.padRight(columnTitles[col], 10)).append("  ");
				} else {
					dataString.append(SystemTools.padLeft(columnTitles[col], 8)).append(" ");
				}
			}
			dataString.append(NEWLINE);
			DecimalFormat format = new DecimalFormat("###");
			format.setDecimalFormatSymbols(symbols);
			// Before formatting a row's values, the number pattern is switched to the one for that
			// row's parameter.
			for (int row = 1; row < params.length; row++) {
				dataString.append(SystemTools.padRight(rowTitles[row], 14)).append(" ");
				format.applyPattern(AcousticalParameter.getFormat(row - 1));
				for (int col = 0; col < params[row].length; col++) {
					double value = params[row][col];
					// Double.MAX_VALUE marks a missing value
					dataString.append(SystemTools.padLeft(value == Double.MAX_VALUE ? "-" : format.format(value), 8)).append(" ");
				}
				dataString.append(NEWLINE);
			}
			dataString.append(NEWLINE + NEWLINE);
		}
		return dataString.toString();
	}

	/**
	 * Encodes the text as ISO-8859-1, so characters outside that set are replaced. Any failure
	 * sets the generic export error and returns false.
	 */
	private boolean writeFile(File fname, String xString) {
		FileOutputStream outputStream = null;
		try {
      outputStream = new FileOutputStream(fname);
      Writer  writer = new OutputStreamWriter(outputStream, "ISO-8859-1");
		  writer.write(xString);
			writer.close();
		  return true; 
		} catch (Exception e) {
			exportErrorMsg = Localizer.translate("EXPORT_ERROR");
			e.printStackTrace();
			return false;
		} finally {
			// The stream is closed here so it is released even when creating the writer or writing
			// threw.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Keys are written in this fixed order as lines of the form "* translated key: value". Keys
	 * missing from the measurement info are skipped, and a blank line ends the header. Each value
	 * must be a String or the cast fails.
	 */
	private String buildHeader() {
		final StringBuffer dataString = new StringBuffer();
		final String[] data = { "SOFTWARE_VERSION", "FILENAME", "DATE", "SAMPLING_RATE", "COMMENT" };
		@SuppressWarnings("unchecked") HashMap metaInfo = meas.getMeasInfo();
		for (int i = 0; i < data.length; i++) {
			if (metaInfo.containsKey(data[i])) {
				String key = data[i];
				String value = (String) metaInfo.get(key);
				dataString.append("* ").append(Localizer.translate(key)).append(": ").append(value).append(NEWLINE);
			}
		}
		dataString.append(NEWLINE);
		return dataString.toString();
	}

}
