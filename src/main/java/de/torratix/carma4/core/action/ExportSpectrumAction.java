/*
 * Exports the averaged spectrum of a spectrum analyser dialog, and each overplot chosen in the
 * export dialog, as text files. actionPerformed treats the export as empty only when the averaged
 * spectrum sums to zero and there are no overplots. It records whether the main spectrum is
 * missing, asks confirmExport for settings stored in exportInfo, and writes on a SwingWorker.
 * writeSpectrumData samples each spectrum at log-spaced frequencies. It writes the main file
 * unless the spectrum is missing, then one file per overplot named after the chosen file.
 * writeText and delimiterString are the shared helpers, and confirmExport must have filled
 * exportInfo first.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaOverplot;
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
import java.util.List;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class ExportSpectrumAction extends ExportAction {
	
	private static final long serialVersionUID = 3567638973516975948L;
	
	private static String lineSeparator = "\r\n";
	
	/**
	 * Cast to SpectrumAnalyserDialog wherever it is used, so another dialog type throws
	 * ClassCastException.
	 */
	CarmaMainPanelDialog carmaMainPanelDialog;
	
	public ExportSpectrumAction(CarmaMainPanelDialog carmaMainPanelDialog) {
		this(Localizer.translate("EXPORT_AVARAGE_DATA"), null, carmaMainPanelDialog);
	}

	private ExportSpectrumAction(String text, Icon icon, CarmaMainPanelDialog carmaMainPanelDialog) {
		super(text, icon);
		if(text == null)
			putValue(SHORT_DESCRIPTION, Localizer.translate("EXPORT_AVARAGE_DATA"));
		this.carmaMainPanelDialog = carmaMainPanelDialog;
		// Shift+E triggers this action.
		putValue(ACCELERATOR_KEY, createAcceleratorKey(KeyEvent.VK_E, InputEvent.SHIFT_DOWN_MASK));
	}

	@Override
	protected final boolean confirmExport(){
		SpectrumAnalyserDialog spectrumAnalyserDialog = (SpectrumAnalyserDialog)carmaMainPanelDialog;
		SpectrumAnalyser spectrumAnalyser = (SpectrumAnalyser)spectrumAnalyserDialog.getSpectrumMeasurement();
		// A null result means the dialog was cancelled; otherwise the settings and the selected
		// overplots come from exportInfo.
		exportInfo = ExportDialog.exportFrdMeasurement(MainWindowController.getInstance().getFrame(), spectrumAnalyser);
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
		
		// dpmax holds the sum of all averaged bins; a sum of exactly zero is taken to mean no
		// measured spectrum.
		double[] dparray = spectrumAnalyser.computeAveragedSpectrum();
		double dpmax = 0;
		for(double i : dparray) 
			dpmax += i;
		
		List overplotList = spectrumAnalyser.getOverplotList();
		
		// no measurement data and no overplot
		if(dpmax == 0 && overplotList.size() == 0){
				exportErrorMsg = Localizer.translate("EXPORT_ERROR_NO_DATA");
				showExportError();
				return;
			}
		
		// Final so the worker can read it; when true, only the overplot files are written.
		final boolean noSpectrum = dpmax == 0; 
		
		// confirm export
		if(!confirmExport()) return;

		// choose file
		MainWindowController mwController = MainWindowController.getInstance();
		// Only the first chosen file is used, and null cancels the export.
		final File outputFile = mwController.chooseFiles(carmaMainPanelDialog, 3, 256)[0];
		if(outputFile == null) return;
		
		carmaMainPanelDialog.setStatus(true, Localizer.translate("EXPORTING_DATA"));
		
		// The file is written off the event thread. done() runs back on it, clears the status
		// first, and shows an error when the result is false or the export throws.
		SwingWorker worker = new SwingWorker(){
			protected Object doInBackground() throws Exception {
				boolean exportSuccessful = writeSpectrumData(outputFile, noSpectrum);
				return Boolean.valueOf(exportSuccessful);				
			}

			protected final void done() {
				carmaMainPanelDialog.clearStatus();
				try {
					boolean exportSuccessful = ((Boolean)get()).booleanValue();
					if(exportSuccessful) 
						return;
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

	/**
	 * Returns the AND of every file write, so one failure yields false while the remaining files
	 * are still attempted.
	 */
	public final boolean writeSpectrumData(File outputFile, boolean noSpectrum) {
		boolean success = true;
				
		String fileName = outputFile.getName();
		File realOutputFile = new File(outputFile.getParentFile(), fileName);
		
		// Declared once and assigned separately in the main-spectrum branch and in the overplot
		// loop.
		SpectrumAnalyserDialog spectrumAnalyserDialog;
		SpectrumAnalyser spectrumAnalyser;
		String comment;
		double fmin;
		double fmax;
		double dBOffset;
		int dataPoints;
		String delimiter;
		String decimalSymbol;
		Locale locale;
		double fs;
		int fftLen;
	
		
		if(!noSpectrum){
			spectrumAnalyserDialog = (SpectrumAnalyserDialog)this.carmaMainPanelDialog;
			spectrumAnalyser = (SpectrumAnalyser)spectrumAnalyserDialog.getSpectrumMeasurement();
			
			double applicationFs = spectrumAnalyser.getFs();
			
			TorratixPrefs prefs = exportInfo.getPrefs();
			comment = prefs.getString("comment", "");
			// The defaults are 20 to 20000 Hz with 450 output points.
			fmin = prefs.getDouble("fmin", 20);
			fmax = prefs.getDouble("fmax", 20000);
			dBOffset = prefs.getDouble("offset", 100);
			dataPoints = prefs.getInt("dataPoints", 450);
			
			delimiter = prefs.getString("delimiter", Localizer.translate("DELIMITER_TAB"));
			String strDelimeter = delimiterString(delimiter); 
			decimalSymbol = prefs.getString("decimalSymbol", ".");		
			locale = null;
			if(decimalSymbol.equals("."))
				locale = Locale.US;
			else 
				locale = Locale.GERMAN;
									
			// compose header		
			StringBuffer textBuffer = new StringBuffer();
			HashMap headerData = new HashMap();
			headerData.put("SOFTWARE_VERSION", "Measurement Suite 4.7.5");
			headerData.put("DATE", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(Calendar.getInstance().getTime()));
			
			String[] headerOrder = {"SOFTWARE_VERSION", "DATE"};
			
			for(int h = 0; h < headerOrder.length; h++){
				String key = headerOrder[h];			
				String value = (String)headerData.get(key);
				textBuffer.append("* ").append(Localizer.translate(key)).append(": ").append(value).append(lineSeparator);
			}
			
			textBuffer.append("* ").append(Localizer.translate("SAMPLING_RATE")).append(": ").append(applicationFs).append(" ").append(Localizer.translate("UNIT_HZ")).append(lineSeparator);		
			textBuffer.append("* ").append(Localizer.translate("DATA_POINTS")).append(": ").append(dataPoints).append(lineSeparator);
			
			if(comment.length() > 1){
				String wrappedComment = SystemTools.wrapText(comment, 60, "* ");
				textBuffer.append("* ").append(lineSeparator);
				textBuffer.append("* ").append(Localizer.translate("COMMENT")).append(": ").append(wrappedComment).append(lineSeparator);
				textBuffer.append("* ").append(lineSeparator);
			}		
			textBuffer.append("* ").append(Localizer.translate("FREQUENCY_HZ")).append("   ").append(Localizer.translate("SPL_DBR")).append(lineSeparator).append(lineSeparator);
			
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
			DecimalFormat decimalFormat = new DecimalFormat("0.00");
			decimalFormat.setDecimalFormatSymbols(symbols);
			
			// write data
			double[] powerSpectrum = spectrumAnalyser.computeAveragedSpectrum();
			double[] powerSpectrumDb = Analyser.toDecibels(powerSpectrum);
			fftLen = spectrumAnalyser.getFftSize();
			// Frequencies are spaced evenly in log10, and fmin is clamped to at least 1 Hz. For 20
			// to 20000 Hz over 450 points, logf is 1.301 and logInc is 3/449, about 0.00668.
			double logf = Math.log10(Math.max(1, fmin));
			double logfmax = Math.log10(fmax);
			double logInc = (logfmax - logf) / (dataPoints - 1);
			int i0 = -1;
			
			for(int i = 0; i < dataPoints; i++) {
				double f = Math.pow(10, i * logInc + logf);
				// With fftLen 4096 and fs 48000, 20 Hz gives 1.71 and 20.31 Hz gives 1.73, both
				// bin 2. The second point is skipped because i0 remembers the last bin written, so
				// each bin is written once. Frequencies only grow, so the first bin past the
				// spectrum's end ends the loop.
				int fpos = (int)Math.round(f * fftLen / applicationFs);
				if(fpos == i0) continue;
				if(fpos >= powerSpectrumDb.length) break;
				i0 = fpos;
								
				// The written frequency is the requested log-spaced value, not the centre
				// frequency of the bin it was read from.
				textBuffer.append(decimalFormat.format(f)).append(strDelimeter);
				textBuffer.append(decimalFormat.format(dBOffset + powerSpectrumDb[fpos])).append(lineSeparator);
			}
			success &= writeText(realOutputFile, textBuffer.toString());
		}
		
		String eachSpectrum = ".txt";
		// The overplots come from the export dialog's selection in exportInfo, not from the
		// analyser's full overplot list.
		ArrayList overPlotList = exportInfo.getSecondaryList();
		
		// for each overplots
		for (int i = 0; i < overPlotList.size(); i++) {
			CarmaOverplot carmaOverplot = (CarmaOverplot)overPlotList.get(i);
			String overplotName = carmaOverplot.getName();
			
			String outputPath = outputFile.getName();
			// The last four characters of the chosen name are replaced, so "meas.txt" with
			// overplot "ref" becomes "meas - ref.txt". A name shorter than four characters makes
			// substring throw, which done() reports as the export error.
			String substringStr = outputPath.substring(0, outputPath.length() - 4);
			String carmaOverFile = substringStr + " - " + overplotName + eachSpectrum;
			File carmaOverplotFile = new File(outputFile.getParentFile(), carmaOverFile);
			overplotName = carmaOverplot.getName();			
			
			spectrumAnalyserDialog = (SpectrumAnalyserDialog)carmaMainPanelDialog;
			
			// Settings are read again for each overplot but are the same values as for the main
			// file.
			TorratixPrefs prefs = exportInfo.getPrefs();
			comment = prefs.getString("comment", "");
			fmin = prefs.getDouble("fmin", 20);
			fmax = prefs.getDouble("fmax", 20000);
			dBOffset = prefs.getDouble("offset", 100);
			dataPoints = prefs.getInt("dataPoints", 450);
			
			delimiter = prefs.getString("delimiter", Localizer.translate("DELIMITER_TAB"));
			String strDelimeter = delimiterString(delimiter);
			decimalSymbol = prefs.getString("decimalSymbol", ".");		
			locale = null;
			if(decimalSymbol.equals("."))
				locale = Locale.US;
			else 
				locale = Locale.GERMAN;
			
			// The overplot's own sampling rate is used for its header and its bin mapping.
			fs = carmaOverplot.getFs();
			
			// compose header		
			StringBuffer textBuffer = new StringBuffer();
			HashMap headerData = new HashMap();
			headerData.put("SOFTWARE_VERSION", "Measurement Suite 4.7.5");
			headerData.put("DATE", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(Calendar.getInstance().getTime()));
			
			String[] headerOrder = {
					"SOFTWARE_VERSION", 
					"DATE"
			};
			for(int h = 0; h < headerOrder.length; h++){
				String key = headerOrder[h];			
				String value = (String)headerData.get(key);
				textBuffer.append("* ").append(Localizer.translate(key)).append(": ").append(value).append(lineSeparator);
			}
			
			textBuffer.append("* ").append(Localizer.translate("SAMPLING_RATE")).append(": ").append(fs).append(" ").append(Localizer.translate("UNIT_HZ")).append(lineSeparator);		
			textBuffer.append("* ").append(Localizer.translate("DATA_POINTS")).append(": ").append(dataPoints).append(lineSeparator);
			
			if(comment.length() > 1){
				String wrappedComment = SystemTools.wrapText(comment, 60, "* ");
				textBuffer.append("* ").append(lineSeparator);
				textBuffer.append("* ").append(Localizer.translate("COMMENT")).append(": ").append(wrappedComment).append(lineSeparator);
				textBuffer.append("* ").append(lineSeparator);
			}
			
			textBuffer.append("* ").append(Localizer.translate("FREQUENCY_HZ")).append("   ").append(Localizer.translate("SPL_DBR")).append(lineSeparator).append(lineSeparator);
			
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
			DecimalFormat decimalFormat = new DecimalFormat("0.00");
			decimalFormat.setDecimalFormatSymbols(symbols);
			
			// write data
			spectrumAnalyser = (SpectrumAnalyser)spectrumAnalyserDialog.getSpectrumMeasurement();
			// These values get dBOffset added directly, without the toDecibels conversion applied
			// to the main spectrum.
			double[] carmaPowerSpactra = spectrumAnalyser.getOverplotSpectrum(carmaOverplot);
			
			fftLen = spectrumAnalyser.getFftSize();
			double logf = Math.log10(Math.max(1, fmin));
			double logfmax = Math.log10(fmax);
			double logInc = (logfmax - logf) / (dataPoints - 1);
			int fpos = 0;
			
			for(int j = 0; j < dataPoints; j++) {
				double f = Math.pow(10, j * logInc + logf);
				// The bin here is f * fftLen / fs, with fs taken from the overplot. For example,
				// 1000 Hz with fftLen 4096 and fs 48000 gives 85.33, so bin 85. Repeated bins are
				// not skipped in this loop.
				fpos = (int)Math.round(f * fftLen / fs);
				if(fpos == -1) continue;
				// Stops once the bin index passes the end of this overplot's spectrum.
				if(fpos >= carmaPowerSpactra.length) break;		
				textBuffer.append(decimalFormat.format(f)).append(strDelimeter);
				textBuffer.append(decimalFormat.format(dBOffset + carmaPowerSpactra[fpos])).append(lineSeparator);
			}
			
			// Each overplot gets its own file, and its result is folded into success.
			success &= writeText(carmaOverplotFile, textBuffer.toString());
		}
		return success;		
	}
	
	/**
	 * Any failure while opening or writing returns false and sets the generic error. A failure
	 * while closing in finally is only printed and does not change the result.
	 */
	private boolean writeText(File outputFile, String text){
		boolean success = true;
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(outputFile);
			Writer writer = new OutputStreamWriter(fos, "ISO-8859-1");
			writer.write(text);
			writer.close();
		}
		catch(Exception e){
			success = false;
			exportErrorMsg = Localizer.translate("EXPORT_ERROR");
			e.printStackTrace();
		}
		finally{
			if(fos != null){
				try{
					fos.close();
				}
				catch(Exception closeException){
					closeException.printStackTrace();
				}
			}
		}
		return success;
	
	}
	
	
	/**
	 * Maps the tab and space labels to their characters; any other delimiter text gets a trailing
	 * space, for example "," becomes ", ".
	 */
	private static String delimiterString(String delimiter) {
		String strDelimeter = null;
		if(delimiter.equals(Localizer.translate("DELIMITER_TAB")))
			strDelimeter = "\t";
		else if(delimiter.equals(Localizer.translate("DELIMITER_SPACE")))
			strDelimeter = " ";
		else
			strDelimeter = delimiter + " ";
		
		return strDelimeter;
	}
}
