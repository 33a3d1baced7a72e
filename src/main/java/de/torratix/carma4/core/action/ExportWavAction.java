/*
 * Writes chosen channels of the current measurement as 16-bit mono PCM WAV files, one file per
 * channel. confirmExport shows the export dialog and stores the choices in exportInfo, which
 * exportWav reads later, so it must run first. actionPerformed then asks for a target file and
 * runs exportWav on a SwingWorker, reporting a failure when it completes.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.dialog.ExportDialog;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.SystemTools;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Exports measurements as Wav files
 */
public class ExportWavAction extends ExportAction {

	private static final long serialVersionUID = 1L;

	public ExportWavAction(String name) {
		super(name);
	}

	/** shows export dialog, returns false if canceled */
	@Override
	protected final boolean confirmExport() {
		// A null result means the dialog was cancelled; otherwise exportInfo holds the chosen
		// channels and preferences.
		if ((exportInfo =
				ExportDialog.exportImpulseResponse(MainWindowController.getInstance().getFrame(), meas)) != null) {
			return true;
		}
		return false;
	}

	/**
	 * shows system file chooser for export of WAV file
	 */
	@Override public void actionPerformed(ActionEvent e) {
		if (!checkMeasurement()) {
			showExportError();
			return;
		}
		if (!confirmExport()) { return; }
    // ask target file name
		final File chosenFile = MainWindowController.getInstance().chooseFiles(3, 768)[0];
		if (chosenFile == null) { return; }
		MainWindowController.getInstance().setProgress(true, Localizer.translate("EXPORTING_DATA"));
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
				return new Boolean(exportWav(chosenFile));
			}
		};
		sw.execute();
	}

	/** exports data according to selected options */
	public final boolean exportWav(File fileName) {
		// success is ANDed over every channel written, so one failed file makes the result false
		// while the remaining channels are still written.
		boolean success = true;
		TorratixPrefs jtxp = exportInfo.getPrefs();
		boolean normalize = jtxp.getBoolean("normalize", false);
		ArrayList selectedChannels = exportInfo.getPrimaryList();
		List l = meas.getChannelList();
		for (int c = 0; c < l.size(); c++) {
			String chname = meas.getChannel(c).getName();
			// Channels are matched by their untranslated name against the selection from the
			// dialog.
			if (!selectedChannels.contains(chname)) {
				continue;
			}
			// append channel name to file name
			String targetName = fileName.getName();
			// When the measurement has more than one channel, even if only one is selected, the
			// last four characters are cut and replaced. For example out.wav with channel LEFT
			// becomes out_ plus the translated LEFT plus .wav. This relies on the name ending in a
			// four-character extension.
			if (l.size() > 1) {
				targetName = targetName.substring(0, (targetName.length() - 4)) + "_" + Localizer.translate(chname) + ".wav";
			}
			File targetFile = new File(fileName.getParentFile(), targetName);
			  double[] dIR = meas.getImpulseResponse(c, false); 
			  if (normalize) dIR = Analyser.normalize(dIR);
			  int[]  outData = new int[dIR.length]; // soundcard only handles 16 bits
			  for (int n = 0; n < dIR.length; n++) {
			    // Scales to the 16-bit range and rounds, e.g. 0.5 becomes 16384 and -1.0 becomes
			    // -32767.
			    outData[n] = (int) Math.rint(dIR[n]*32767);
			  }
        int sampleSizeInBits = 16;
		    byte[]   audioBytes = new byte[outData.length * sampleSizeInBits / 8];
            // 16 bit little endian
            int pos;
            for (int sample = 0; sample < outData.length; ++sample) {
                // Two bytes per sample, low byte first: sample 300 (0x012C) gives 0x2C, then 0x01.
                pos = sample * sampleSizeInBits / 8;
                audioBytes[pos] = (byte) outData[sample];
                audioBytes[pos + 1] = (byte) (outData[sample] >>> 8);
            }
		    final ByteArrayInputStream bais = new ByteArrayInputStream( audioBytes );
        boolean    _Signed = true;
        boolean    bigEnding = false;
		    final AudioFormat afmt = new AudioFormat(meas.getFs(), 16, 1, _Signed, bigEnding);
		    // The frame count is the byte count divided by the 2-byte mono frame size, which
		    // equals the sample count.
		    final AudioInputStream ais = new AudioInputStream(bais, afmt, audioBytes.length / afmt.getFrameSize());
				success &= SystemTools.writeWav(ais, targetFile);
		}
		return success;
	}
}
