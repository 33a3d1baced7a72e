package de.torratix.carma4.core.action;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.audio.CarmaRecording;
import de.torratix.carma4.core.audio.CarmaSweep;
import de.torratix.carma4.core.audio.CarmaSweepInt;
import de.torratix.carma4.core.audio.SoundPlayer;
import de.torratix.carma4.core.audio.ReferenceChannelLoader;
import de.torratix.carma4.core.data.CarmaCalData;
import de.torratix.carma4.core.data.CarmaCalPoint;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.AnalyserMath;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.dialog.CalibrationDialog;
import de.torratix.carma4.gui.dialog.CalibrationSoundcardDialog;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.tools.TorratixPrefs;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.swing.AbstractAction;
import javax.swing.SwingWorker;

public class StartSoundcardCalibrationAction extends AbstractAction {
	
	private static final long serialVersionUID = -7065873481832482040L;
	private TorratixPrefs prefs;
	private AudioFormat audioFormat;
	private SoundPlayer carmaPlayback;
	CarmaRecording carmaRecording;
	int fs;
	CalibrationDialog calDialog;
	
	public StartSoundcardCalibrationAction(CalibrationDialog calDialog) {
		super(Localizer.translate("START_SOUNDCARD_CALIBRATION"));
		this.calDialog = calDialog;
	}
	
	/**
	 * Called when our action is invoked.
	 * 
	 * @param e The ActionEvent that caused this method to be called.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		// Get the sample rate from the torratix prefs.
		this.prefs = Carma4Settings.getInstance().getApplicationPrefs();
		// Falls back to 48000 Hz when no rate is stored.
		this.fs = this.prefs.getInt("SAMPLING_RATE", 48000);
        // 16-bit signed little-endian stereo at the stored rate.
        this.audioFormat = new AudioFormat(fs, 16, 2, true, false);
        // The sweep starts without pre-delay
        final int preDelay = 0;
        // Initialize the recorder:
    	this.carmaRecording = new CarmaRecording(audioFormat, CarmaSweep.SweepGeneration.INTERNAL);
    	// set the mixer index in the recorder:
    	int mixerIndex = this.prefs.getInt("INPUT_MIXERINFO_INDEX", -1);
    	// -1 means no mixer was stored, so the recorder keeps its default.
    	if (mixerIndex != -1) {
    		this.carmaRecording.setMixerIndex(mixerIndex);
    	}
    	// Recording has to be running before the sweep dialog opens. On failure the error is shown
    	// and nothing else happens.
    	if (!this.carmaRecording.start()) {
    		String errorMsg = Localizer.translate(carmaRecording.getErrorMsg());
    		MainWindowController.getInstance().showInfo(errorMsg, Localizer.translate("ERROR"));
    		return;
    	}
    	// Create the sweep to play:
		CarmaSweepInt carmaSweep = new CarmaSweepInt(audioFormat, preDelay, 10, Math.round(fs / 2));
		carmaSweep.setSweepGeneration(CarmaSweep.SweepGeneration.INTERNAL);
		this.carmaPlayback = new SoundPlayer(carmaSweep);
		// set the mixer index:
		mixerIndex = this.prefs.getInt("OUTPUT_MIXERINFO_INDEX", -1);
		if (mixerIndex != -1) {
			this.carmaPlayback.setMixerIndex(mixerIndex);
		}
		// Create and launch the calibration dialog for a soundcard calibration.
		CalibrationSoundcardDialog calSoundcardDialog = new CalibrationSoundcardDialog(this.calDialog, this.prefs,
				this.carmaRecording, carmaSweep, this.carmaPlayback);
		// Analysis runs only if the recording reached FINISHED once showDialog returns.
		calSoundcardDialog.showDialog();
		// if we've successfully recorded the stream, then analyse it...
		if (this.carmaRecording.getState() == CarmaRecording.RecordState.FINISHED) {
	        // Convert the stream data to a CarmaMeasurement object...
			final ReferenceChannelLoader loader = new ReferenceChannelLoader(carmaSweep);
			final StartSoundcardCalibrationAction action = this;
			// Run the analysis in a background thread:
			action.calDialog.setGlassPaneVisible(true);
			MainWindowController.getInstance().setProgress(true, Localizer.translate("GENERATING_RESULTS"));  
			SwingWorker<?, ?> operation = new SwingWorker<Void, Void>() {

				/**
				 * Does the analysis in a separate thread
				 */
				@Override
                protected final Void doInBackground() throws Exception {
					loader.init(action.carmaRecording.getAudioData());
					// Create a new measurement object
					final CarmaMeasurement m = loader.createMeasurement();
					if (m == null) {
						return null;
					}
					final Analyser analyser = Analyser.getInstance();
					// The analyser is shared, so its FFT size and smoothing are saved here and
					// restored before returning.
					int origFFTSize = analyser.getFftSize();
					int origSmoothing = analyser.getSmoothing();
					// Use a large fft size
					final int fftSize = (int) Math.pow(2, 18);
					analyser.setFftSize(fftSize);
					// Use moderate smoothing
					analyser.setSmoothing(24);
					// use the minimum phase for the phase response
					final AnalyserMath.PhaseType phaseType = AnalyserMath.PhaseType.MINIMUM_PHASE;
					final double[] fData = m.getFreqData(0);
					final double[] smoothMagResponse = m.getLog20MagSmoothed(fData);
					final double[] phaseResponse = m.getPhaseResponse(fData, phaseType, false);
					// Create calibration data for frequencies up to the sampling
					// frequency / 2
					List<CarmaCalPoint> calData = new ArrayList<CarmaCalPoint>();
					
					// Normalize to the level at 1 kHz:
					double refLevel = smoothMagResponse[Math.round(1000.0F * fftSize / fs)];
					for (int i = 0; i < smoothMagResponse.length; i++) {
						smoothMagResponse[i] -= refLevel;
					}
					// Take every 16th bin, starting at bin 15
					for (int i = 15; i < (fftSize / 2); i += 16) {
						float freq = (float) i * fs / fftSize;
						// Above 100 Hz frequencies are rounded to whole hertz. Below that the
						// fraction is kept.
						if (freq > 100) {
							freq = Math.round(freq);
						}
						CarmaCalPoint cp = new CarmaCalPoint(freq, (float) smoothMagResponse[i], (float) phaseResponse[i]);
						calData.add(cp);
					}
					if (calData.size() > 0) {
						CarmaCalData calDataObj = new CarmaCalData(null, calData);
						// Replaces the calibration data for the dialog's current calibration type.
						Analyser.getInstance().getCalDataSet().setCalData(action.calDialog.getCalType(), calDataObj);
					}
					analyser.setSmoothing(origSmoothing);
					analyser.setFftSize(origFFTSize);
					return null;
				}
				
				/**
				 * Called after the operation is finished.
				 */
				@Override
                protected final void done() {
					// Runs on the event thread. It clears the busy state even when no measurement
					// was created.
					MainWindowController.getInstance().clearProgress();
					action.calDialog.setGlassPaneVisible(false);
					action.calDialog.refreshView();
					action.calDialog.repaint();
					MainWindowController.getInstance().refreshSelectedChannel();
				}
			};
			operation.execute();
		}
	}
	
}
