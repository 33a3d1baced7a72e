/*
 * Exports frequency-response (.frd) or impulse-response (.txt) text files for the selected
 * channels of the current measurement and for the chosen overplots. actionPerformed checks the
 * measurement, shows an export dialog whose result is kept in exportInfo, asks for a target file
 * and runs exportFiles in a SwingWorker. exportFiles writes one file per selected channel and per
 * overplot into the chosen file's folder, reading format options from exportInfo's prefs. Each
 * write goes through writeFile, which records an error message that done() shows when the combined
 * result is false.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.AnalyserMath;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.dialog.ExportDialog;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.util.FractionUtil;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.SystemTools;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class ExportFrdAndIrAction extends ExportAction {

	private static final long serialVersionUID = 3567638973516975948L;
	/**
	 * Line ending for every exported line, so files use CR LF on any platform.
	 */
	private static String NEWLINE = "\r\n";

	// 0 = frequency response (frd), 1 = impulse response
	private int exportType = 0;
	
	/**
	 * Only type 0, the frequency response, gets the Shift+E accelerator.
	 */
	public ExportFrdAndIrAction(String actionName, int type) {
		super(actionName);
		exportType = type;
		if(exportType == 0) {	
			this.putValue(Action.ACCELERATOR_KEY, createAcceleratorKey(KeyEvent.VK_E, InputEvent.SHIFT_DOWN_MASK));
		}
	}

	@Override
	protected final boolean confirmExport() {
		if(exportType == 1) {
			exportInfo = ExportDialog.exportImpulseResponse(MainWindowController.getInstance().getFrame(), meas);
		} else if(exportType == 0) {
			exportInfo = ExportDialog.exportFrd(MainWindowController.getInstance().getFrame(), meas);
		}
		if(exportInfo != null) return true;
		return false;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		if(!checkMeasurement()) {
			showExportError();
			return;
		}
		
		if(!confirmExport()) return;

		// The file type code passed to the chooser depends on the export type: 256 for impulse
		// response, 512 for frequency response.
		int fileType = (exportType == 1 ? 256 : 512);
		File[] files = MainWindowController.getInstance().chooseFiles(null, 3, fileType, meas.getName(true));
		if(files[0] == null) return;
		final File fileToExport = files[0];
		
     	MainWindowController.getInstance().setProgress(true, Localizer.translate("EXPORTING_DATA"));

		
		SwingWorker exportWorker = new SwingWorker() {
			
			@Override
			protected Object doInBackground() throws Exception {
				boolean result = true;
				result = exportFiles(fileToExport);
				return result;
			}

			@Override
            protected final void done() {
				
				MainWindowController.getInstance().clearProgress();
				
		         boolean result;
				try {
					result = ((Boolean) get()).booleanValue();
					if (!result) {
						// exportErrorMsg was set by exportFiles or writeFile on the worker thread.
						MainWindowController.getInstance().showMessage(exportErrorMsg, Localizer.translate("INFO"), JOptionPane.ERROR_MESSAGE);
				        }
				} catch (Exception e) {
					e.printStackTrace();
					MainWindowController.getInstance().showMessage(Localizer.translate("EXPORT_ERROR"), Localizer.translate("INFO"), JOptionPane.ERROR_MESSAGE);
				}
				
            }
   		};
   		exportWorker.execute();

	}

	
	/**
	 * Keeps writing the remaining files after one fails, but then returns false; without a
	 * measurement it returns false at once.
	 */
	public final boolean exportFiles(File transFile) {
		
		boolean result = true;
		
		if(meas == null) {
			exportErrorMsg = Localizer.translate("EXPORT_ERROR_NO_DATA");
			return false;
		}

		TorratixPrefs prefs = exportInfo.getPrefs();
		boolean normalize = prefs.getBoolean("normalize", false);
		
		String filetype = ".txt";
		if(exportType != 1) filetype = ".frd";
		
		// Channels are matched by name against the dialog's primary list.
		ArrayList selectedChannels = exportInfo.getPrimaryList();
		
		List channelList = meas.getChannelList();
		for (int chanIndex = 0; chanIndex < channelList.size(); chanIndex++) {
			CarmaChannel channel = (CarmaChannel) channelList.get(chanIndex);
			String chanName = channel.getName();
			if(selectedChannels.contains(chanName)) {
		
				String fileName = transFile.getName();
				// With several channels the last four characters of the chosen name, such as
				// ".frd", are replaced by " - ", the translated channel name and the type's
				// extension, so "out.frd" becomes "out - <channel>.frd"; a single channel keeps
				// the chosen name.
				if(channelList.size() > 1) {
					fileName = fileName.substring(0, fileName.length() - 4);
					fileName += " - " + Localizer.translate(chanName) + filetype;
				}
				File file = new File(transFile.getParentFile(), fileName);
				
				
				if(exportType == 1) {
					double[] data = meas.getImpulseResponse(chanIndex, false);
					// normalize comes from the dialog prefs and applies to channels and overplots
					// alike.
					if(normalize) data = Analyser.normalize(data);
					StringBuffer ret = new StringBuffer();
					for (int j = 0; j < data.length; j++) {
						ret.append(String.valueOf(data[j])).append(NEWLINE);
					}
					// One sample per line, written with String.valueOf.
					result &= writeFile(file, ret.toString());
					
				} else if(exportType == 0) {
					
					// header, params 
					String comment = prefs.getString("comment", "");
					double fMin = prefs.getDouble("fmin", 20);
					double fMax = prefs.getDouble("fmax", 20000);
					double offsetdb = prefs.getDouble("offset", 100);
					int count = prefs.getInt("dataPoints", 450);
					int phasetypeIndex = prefs.getInt("phaseType", 1);
					String del = prefs.getString("delimiter", Localizer.translate("DELIMITER_TAB"));
					String del2 = delimiterFor(del);
					String decTranslateStr = prefs.getString("decimalSymbol", ".");
			        // "." selects US formatting; any other symbol selects German formatting, whose
			        // decimal separator is a comma.
			        Locale loc = (decTranslateStr.equals(".") ? Locale.US : Locale.GERMAN);
				
					// The stored index picks a PhaseType by ordinal, so reordering that enum
					// changes which phase type a stored value means.
					AnalyserMath.PhaseType phasetype = AnalyserMath.PhaseType.values()[phasetypeIndex];
					
					double fs = meas.getFs();
					// Upper frequency is capped at half the sampling rate; for example, fs 32000
					// limits 20000 Hz to 16000 Hz.
					double fmax = Math.min(fMax, fs / 2.0);
					int smoothing = Analyser.getInstance().getSmoothing();
					int fftSize = Analyser.getInstance().getFftSize();
					
					StringBuffer ret = new StringBuffer();
					
					// This header is written only when isChanged() reports true.
					if(exportInfo.isChanged()) {
						String[] checkinfo = new String[] { "SOFTWARE_VERSION", "FILENAME", "DATE", "SAMPLING_RATE" };
						HashMap map = meas.getMeasInfo();
						for(int i=0; i<checkinfo.length; i++) {
							if(map.containsKey(checkinfo[i])) {
								String key = checkinfo[i];
								String val = (String) map.get(key);
								ret.append("* ").append(Localizer.translate(key)).append(": ").append(val).append(NEWLINE);
							}
						}
						ret.append("* ").append(Localizer.translate("FREQUENCY_RESPONSE_MAGNITUDE_AND_PHASE")).append(" ").append(NEWLINE);
						ret.append("* ").append(Localizer.translate("SMOOTHING")).append(": ");
						ret.append(FractionUtil.fractionToString(smoothing)).append(" | ");
						ret.append(Localizer.translate("FFT_SIZE")).append(": ").append(fftSize).append(NEWLINE);
						ret.append("* ").append(Localizer.translate("CHANNEL")).append(": ").append(Localizer.translate(chanName)).append(NEWLINE);
						ret.append("* ").append(Localizer.translate("DATA_POINTS")).append(": ").append(count).append(NEWLINE);
						// An empty or one-character comment is left out.
						if(comment.length() > 1) {
							String commentString = SystemTools.wrapText(comment, 60, "* ");
							ret.append("* ").append(NEWLINE).append("* ").append(Localizer.translate("COMMENT")).append(": ");
							ret.append(commentString).append(NEWLINE).append("* ").append(NEWLINE);
						}
						ret.append("* ").append(Localizer.translate("FREQUENCY_HZ")).append("   ").append(Localizer.translate("SPL_DBR"));
						ret.append("   ").append(Localizer.translate("PHASE_DEGREE")).append(NEWLINE).append(NEWLINE);
						
					}
						
					DecimalFormatSymbols decFormatSymbols = new DecimalFormatSymbols(loc);
			        DecimalFormat decFormat = new DecimalFormat("0.00");
			        decFormat.setDecimalFormatSymbols(decFormatSymbols);
			        
					double[] data = meas.getFreqData(chanIndex);
					double[] mag = meas.getLog20MagSmoothed(data);
					double[] phase = meas.getPhaseResponse(data, phasetype, false);
					
					// Points are spaced evenly in log10 between max(1, fMin) and fmax. With 20 Hz,
					// 20000 Hz and 450 points, f1 is about 1.301, f2 about 4.301 and incr is
					// 3/449, about 0.00668.
					double f1 = Math.log10(Math.max(1, fMin));
					double f2 = Math.log10(fmax);
					double range = f2 - f1;
					double incr = range / (count - 1);
					
					int index = -1;
					for (int i = 0; i < count; i++) {
						double freq = f1 + i * incr;
						double f = Math.pow(10, freq);
						// Nearest FFT bin for f; with fftSize 65536 and fs 48000, 20 Hz gives
						// 27.3, rounded to 27.
						int bin = (int) Math.round(f * fftSize / fs);
						
						// At low frequencies neighbouring points round to the same bin, and only
						// the first of them is written, so the file can have fewer than count
						// lines.
						if(bin != index) {
							index = bin;
							
							// Bins only grow with i, so the first bin past the magnitude array
							// ends the loop.
							if(index >= mag.length) break;
							
							ret.append(decFormat.format(f)).append(del2);
							// offsetdb shifts every magnitude value; its default is 100.
							ret.append(decFormat.format(offsetdb + mag[index])).append(del2);
							
							ret.append(decFormat.format(phase[index])).append(NEWLINE);
						}
					}
					result &= writeFile(file, ret.toString());
				}
			}
		}
		

		// Overplot files are always named with " - " and the overplot name, whatever the channel
		// count.
		ArrayList overplots = exportInfo.getSecondaryList();
		for (int chanIndex = 0; chanIndex < overplots.size(); chanIndex++) {
			CarmaOverplot op = (CarmaOverplot) overplots.get(chanIndex);
			String opName = op.getName();
			String fileName = transFile.getName();
			fileName = fileName.substring(0, fileName.length() - 4);
			fileName += " - " + opName + filetype;
			File file = new File(transFile.getParentFile(), fileName);
			
			if(exportType == 1) {
				double[] data = op.getImpulseResponse();
				if(normalize) data = Analyser.normalize(data);
				StringBuffer ret = new StringBuffer();
				for (int j = 0; j < data.length; j++) {
					ret.append(String.valueOf(data[j])).append(NEWLINE);
				}
				result &= writeFile(file, ret.toString());

			} else if(exportType == 0) {
				
				// header, params 
				String comment = prefs.getString("comment", "");
				double fMin = prefs.getDouble("fmin", 20);
				double fMax = prefs.getDouble("fmax", 20000);
				double offsetdb = prefs.getDouble("offset", 100);
				int count = prefs.getInt("dataPoints", 450);
				int phasetypeIndex = prefs.getInt("phaseType", 1);
				String del = prefs.getString("delimiter", Localizer.translate("DELIMITER_TAB"));
				String del2 = delimiterFor(del);
				String decTranslateStr = prefs.getString("decimalSymbol", ".");
		        Locale loc = (decTranslateStr.equals(".") ? Locale.US : Locale.GERMAN);
			
				AnalyserMath.PhaseType phasetype = AnalyserMath.PhaseType.values()[phasetypeIndex];
	
				// Bins use the overplot's own sampling rate but the analyser's current FFT size.
				double fs = op.getFs();
				int smoothing = Analyser.getInstance().getSmoothing();
				int fftSize = Analyser.getInstance().getFftSize();
				
				StringBuffer ret = new StringBuffer();
				
				// Overplot files always get a header, whatever isChanged says. They take the
				// software version from the measurement and state the overplot's own sampling
				// rate.
				String[] checkinfo = new String[] { "SOFTWARE_VERSION" };
				HashMap map = meas.getMeasInfo();
				for(int i=0; i<checkinfo.length; i++) {
					if(map.containsKey(checkinfo[i])) {
						String key = checkinfo[i];
						String val = (String) map.get(key);
						ret.append("* ").append(Localizer.translate(key)).append(": ").append(val).append(NEWLINE);
					}
				}
				ret.append("* ").append(Localizer.translate("OVERPLOT")).append(": ").append(op.getName()).append(NEWLINE);
				ret.append("* ").append(Localizer.translate("SAMPLING_RATE")).append(": ").append(fs).append(" ").append(Localizer.translate("UNIT_HZ")).append(NEWLINE);
				ret.append("* ").append(Localizer.translate("FREQUENCY_RESPONSE_MAGNITUDE_AND_PHASE")).append(" ").append(NEWLINE);
				ret.append("* ").append(Localizer.translate("SMOOTHING")).append(": ");
				ret.append(FractionUtil.fractionToString(smoothing)).append(" | ");
				ret.append(Localizer.translate("FFT_SIZE")).append(": ").append(fftSize).append(NEWLINE);
				ret.append("* ").append(Localizer.translate("DATA_POINTS")).append(": ").append(count).append(NEWLINE);
				if(comment.length() > 1) {
					String commentString = SystemTools.wrapText(comment, 60, "* ");
					ret.append("* ").append(NEWLINE).append("* ").append(Localizer.translate("COMMENT")).append(": ");
					ret.append(commentString).append(NEWLINE).append("* ").append(NEWLINE);
				}
				ret.append("* ").append(Localizer.translate("FREQUENCY_HZ")).append("   ").append(Localizer.translate("SPL_DBR"));
				ret.append("   ").append(Localizer.translate("PHASE_DEGREE")).append(NEWLINE).append(NEWLINE);
						
				DecimalFormatSymbols decFormatSymbols = new DecimalFormatSymbols(loc);
		        DecimalFormat decFormat = new DecimalFormat("0.00");
		        decFormat.setDecimalFormatSymbols(decFormatSymbols);
		        
		        double[] mag = CarmaMeasurement.getOverplotLogMag(op);
				double[] phase = CarmaMeasurement.getOverplotPhaseResponse(op, phasetype, false);
				
				double f1 = Math.log10(Math.max(1, fMin));
				// Unlike the channel loop, fMax is not capped at fs/2, and every point is written
				// even when neighbours share a bin. Points past the end of the magnitude array are
				// left out.
				double f2 = Math.log10(fMax);
				double range = f2 - f1;
				double incr = range / (count - 1);
				
				for (int i = 0; i < count; i++) {
					double freq = f1 + i * incr;
					double f = Math.pow(10, freq);
					int bin = (int) Math.round(f * fftSize / fs);
					
					if(bin < mag.length) {
						ret.append(decFormat.format(f)).append(del2);
						ret.append(decFormat.format(offsetdb + mag[bin])).append(del2);
						ret.append(decFormat.format(phase[bin])).append(NEWLINE);
					}
				}
				result &= writeFile(file, ret.toString());
				
			}
			
		}
		
		return result;
	}

	/**
	 * Writes the text in ISO-8859-1, where the encoder replaces characters outside that set. On
	 * failure it sets exportErrorMsg and returns false; closing the writer flushes it before
	 * try-with-resources closes the stream.
	 */
	private boolean writeFile(File f, String text) {
		boolean result = true;
		try (FileOutputStream fos = new FileOutputStream(f)) {
			Writer out = new OutputStreamWriter(fos, "ISO-8859-1");
			out.write(text);
			out.close();
		} catch (Exception e) {
			exportErrorMsg = Localizer.translate("EXPORT_ERROR");
			result = false;
			e.printStackTrace();
		}
		return result;

	}
	
	/**
	 * Maps the translated labels for tab and space to those characters; any other entry is used
	 * with a trailing space, so ";" becomes "; ".
	 */
	private static String delimiterFor(String del) {
		String del2 = "";
		if(del.equals(Localizer.translate("DELIMITER_TAB"))) del2 = "\t";
		else if(del.equals(Localizer.translate("DELIMITER_SPACE"))) del2 = " ";
		else del2 = del + " ";
		return del2;
	}
	
}
