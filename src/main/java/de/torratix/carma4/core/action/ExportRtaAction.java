/*
 * Exports the per-band levels of the measurement shown in a spectrum analyser dialog as a text
 * file. actionPerformed stops on an empty band list and asks confirmExport for the export
 * settings, which it stores in the inherited exportInfo. It then lets the user pick a file and
 * hands the writing to a background SwingWorker. writeRtaData builds a header of "* " lines plus
 * one frequency/level row per band, and writeText saves it as ISO-8859-1. confirmExport must have
 * run before writeRtaData, because writeRtaData reads its settings from exportInfo.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.data.CarmaFreqBand;
import de.torratix.carma4.core.measurement.SpectrumAnalyser;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.dialog.CarmaMainPanelDialog;
import de.torratix.carma4.gui.dialog.ExportDialog;
import de.torratix.carma4.gui.dialog.SpectrumAnalyserDialog;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.SystemTools;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class ExportRtaAction extends ExportAction{
	
	private static final long serialVersionUID = 3567638973516975948L;
	
	/**
	 * CRLF line ends are written on every platform.
	 */
	private static String lineSeparator = "\r\n";
	
	/**
	 * Every method casts this to SpectrumAnalyserDialog, so any other dialog type throws
	 * ClassCastException on first use.
	 */
	private CarmaMainPanelDialog carmaMainPanelDialog;
	
	public ExportRtaAction(CarmaMainPanelDialog carmaMainPanelDialog) {
		this(Localizer.translate("EXPORT_RTA_DATA"), null, carmaMainPanelDialog);
	}

	private ExportRtaAction(String text, Icon icon, CarmaMainPanelDialog carmaMainPanelDialog) {
		super(text, icon);
		// The short description is set only for a null label; the public constructor always passes
		// the translated label.
		if(text == null)
			putValue(SHORT_DESCRIPTION, Localizer.translate("EXPORT_RTA_DATA"));
		this.carmaMainPanelDialog = carmaMainPanelDialog;
		// Shift+R triggers this action; createAcceleratorKey is inherited from ExportAction.
		putValue(ACCELERATOR_KEY, createAcceleratorKey(KeyEvent.VK_R, InputEvent.SHIFT_DOWN_MASK));
	}

	@Override
	protected final boolean confirmExport(){
		SpectrumAnalyserDialog spectrumAnalyserDialog = (SpectrumAnalyserDialog)carmaMainPanelDialog;
		SpectrumAnalyser spectrumAnalyser = (SpectrumAnalyser)spectrumAnalyserDialog.getSpectrumMeasurement();
		// A null result from the dialog means the user cancelled; a non-null result is kept in
		// exportInfo for writeRtaData to read.
		exportInfo = ExportDialog.exportSplMeasurement(MainWindowController.getInstance().getFrame(), spectrumAnalyser);
		if(exportInfo != null)
			return true;
		else
			return false;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// check for export data
		SpectrumAnalyserDialog spectrumAnalyserDialog = (SpectrumAnalyserDialog)carmaMainPanelDialog;
		final SpectrumAnalyser spectrumAnalyser = (SpectrumAnalyser)spectrumAnalyserDialog.getSpectrumMeasurement(); 
		final ArrayList freqBandList = spectrumAnalyser.getFreqBandList();
		
		// With no bands there is nothing to write, so the error shows before any dialog or file
		// chooser opens.
		if(freqBandList.size() == 0){
			exportErrorMsg = Localizer.translate("EXPORT_ERROR_NO_DATA");
			showExportError();
			return;
		}
		
		// confirm export
		if(!confirmExport()) return;

		// choose file
		MainWindowController mwController = MainWindowController.getInstance();
		// Only the first chosen file is used; null means the chooser was cancelled.
		final File outputFile = mwController.chooseFiles(carmaMainPanelDialog, 3, 256)[0];
		if(outputFile == null)
			return;
		
		// The status set here stays until done() clears it on the event thread.
		carmaMainPanelDialog.setStatus(true, Localizer.translate("EXPORTING_DATA"));
		
		// Writing runs off the event thread. done() clears the status before reporting, and shows
		// exportErrorMsg, which writeText sets on failure, when the result is false, and the
		// export error when it throws.
		SwingWorker worker = new SwingWorker(){
			protected Object doInBackground() throws Exception {
				boolean exportSuccessful = writeRtaData(outputFile);
				return Boolean.valueOf(exportSuccessful);
			}

			protected final void done() {
				carmaMainPanelDialog.clearStatus();
				try {
					boolean exportSuccessful = ((Boolean)get()).booleanValue();
					if(exportSuccessful) return;
					MainWindowController mwController = MainWindowController.getInstance();					
					mwController.showMessage(exportErrorMsg, Localizer.translate("INFO"), JOptionPane.ERROR_MESSAGE);
				} 
				catch (Exception e) {
					e.printStackTrace();
					MainWindowController.getInstance().showMessage(Localizer.translate("EXPORT_ERROR"), Localizer.translate("INFO"), JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		worker.execute();
	}

	public final boolean writeRtaData(File outputFile) {
		boolean success = true;
				
		String fileName = outputFile.getName();
		// Rebuilt from the parent directory and the name, so it points at the same location as
		// outputFile.
		File realOutputFile = new File(outputFile.getParentFile(), fileName);
		
		SpectrumAnalyserDialog spectrumAnalyserDialog = (SpectrumAnalyserDialog)carmaMainPanelDialog;
		SpectrumAnalyser spectrumAnalyser = (SpectrumAnalyser)spectrumAnalyserDialog.getSpectrumMeasurement();
		
		double applicationFs = spectrumAnalyser.getFs();
		
		TorratixPrefs prefs = exportInfo.getPrefs();
		String comment = prefs.getString("comment", "");
		// The offset, 100 by default, is added to every dB value written.
		double dBOffset = prefs.getDouble("offset", 100);
		String delimiter = prefs.getString("delimiter", Localizer.translate("DELIMITER_TAB"));
		String strDelimeter = null;
		// The tab and space labels map to the real characters; any other delimiter gets a trailing
		// space, so ";" becomes "; ".
		if(delimiter.equals(Localizer.translate("DELIMITER_TAB")))
			strDelimeter = "\t";
		else if(delimiter.equals(Localizer.translate("DELIMITER_SPACE")))
			strDelimeter = " ";
		else
			strDelimeter = delimiter + " ";
		String decimalSymbol = prefs.getString("decimalSymbol", ".");		
		Locale locale = null;
		// "." selects US symbols; any other value selects German symbols, so 1000.5 prints as
		// "1000,50".
		if(decimalSymbol.equals("."))
			locale = Locale.US;
		else 
			locale = Locale.GERMAN;
				
		// compose header		
		StringBuffer textBuffer = new StringBuffer();
		// HashMap has no order, so headerOrder fixes the order in which these entries are written.
		HashMap headerData = new HashMap();
		headerData.put("SOFTWARE_VERSION", "Measurement Suite 4.7.5");
		headerData.put("DATE", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(Calendar.getInstance().getTime()));
		
		String[] headerOrder = {"SOFTWARE_VERSION", "DATE"};
		
		for(int h = 0; h < headerOrder.length; h++){
			String key = headerOrder[h];			
			String value = (String)headerData.get(key);
			textBuffer.append("* ").append(Localizer.translate(key)).append(": ").append(value).append(lineSeparator);
		}
		
		// The sampling rate uses Java's default double text, for example 48000.0, and ignores the
		// chosen decimal symbol.
		textBuffer.append("* ").append(Localizer.translate("SAMPLING_RATE")).append(": ").append(applicationFs).append(" ").append(Localizer.translate("UNIT_HZ")).append(lineSeparator);
		
		// The comment block is written only for comments longer than one character, wrapped by
		// SystemTools.wrapText at width 60 with the "* " prefix.
		if(comment.length() > 1){
			String wrappedComment = SystemTools.wrapText(comment, 60, "* ");
			textBuffer.append("* ").append(lineSeparator);
			textBuffer.append("* ").append(Localizer.translate("COMMENT")).append(": ").append(wrappedComment).append(lineSeparator);
			textBuffer.append("* ").append(lineSeparator);
		}		
		textBuffer.append("* ").append(Localizer.translate("FREQUENCY_HZ")).append("   ").append(Localizer.translate("SPL_DBR")).append(lineSeparator).append(lineSeparator);
		
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
		// Every number is written with exactly two decimals.
		DecimalFormat decimalFormat = new DecimalFormat("0.00");
		decimalFormat.setDecimalFormatSymbols(symbols);
		
		// write data		
		ArrayList carmaFreqBandList = spectrumAnalyser.getFreqBandList();		
		for(Iterator i = carmaFreqBandList.iterator(); i.hasNext(); ) {
			CarmaFreqBand freqBand = (CarmaFreqBand)i.next();
			// Converts the band's power to decibels, so a level of 0.01 gives -20 and, with offset
			// 100, the row value is 80.00; a level of 0 gives negative infinity.
			double level = 10.0*Math.log10(freqBand.level);
			
			textBuffer.append(decimalFormat.format(freqBand.fcenter)).append(strDelimeter);
			textBuffer.append(decimalFormat.format(dBOffset + level)).append(lineSeparator);
		}
		
		success &= writeText(realOutputFile, textBuffer.toString());		
		
		return success;		
	}
	
	/**
	 * Returns false and sets the generic export error on any exception. The inner finally closes
	 * the stream even when the write throws.
	 */
	private boolean writeText(File outputFile, String text){
		boolean success = true;
		try{
			FileOutputStream fos = new FileOutputStream(outputFile);
			try{
				Writer writer = new OutputStreamWriter(fos, "ISO-8859-1");
				writer.write(text);
				writer.close();
			}
			finally{
				fos.close();
			}
		}
		catch(Exception e){
			success = false;
			exportErrorMsg = Localizer.translate("EXPORT_ERROR");
			e.printStackTrace();
		}
		return success;
	}
}
