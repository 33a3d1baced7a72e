/*
 * Base for measurements that play a signal through a SignalGenerator while a CarmaRecording
 * delivers the recorded responses back to this object as a listener. prepareMeasurement reads the
 * application preferences, builds one shared audio format and starts the recording. It creates the
 * generator only after that, so startMeasurement and the stop methods depend on a successful
 * prepare. onResult splits each result into the selected channel and the other channel for the
 * subclass. finishMeasurement stops the generator, aborts the recording, detaches this listener
 * and calls the subclass hook.
 */
package de.torratix.carma4.core.measurement;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.audio.CarmaRecording;
import de.torratix.carma4.core.audio.CarmaSweep;
import de.torratix.carma4.core.audio.MeasurementListener;
import de.torratix.carma4.core.audio.ResponseData;
import de.torratix.carma4.core.audio.SignalGenerator;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.tools.TorratixPrefs;

import javax.sound.sampled.AudioFormat;

public abstract class AudioMeasurement extends Measurement2 implements MeasurementListener {
    private boolean running = false;
    private int recChannel = 0;
    protected TorratixPrefs prefs;
    private AudioFormat audioFormat;
    protected SignalGenerator signalGenerator;
    private CarmaRecording carmaRecording;



    public boolean prepareMeasurement() {
	prefs = Carma4Settings.getInstance().getApplicationPrefs();

	recChannel = prefs.getInt("REC_INPUT_CHANNEL", 0);
	
	// set audio parameters
	fs = prefs.getInt("SAMPLING_RATE", 48000);
	// 16-bit signed little-endian stereo at the configured rate, used for both recording and
	// playback.
	audioFormat = new AudioFormat(fs, 16, 2, true, false);
	 int channel = prefs.getInt("REC_INPUT_CHANNEL", 0);
	 CarmaSweep.SweepGeneration sweepGeneration = CarmaSweep.SweepGeneration.INTERNAL;
	 int deconvolutionBufferSize = 8192;
	 carmaRecording = new CarmaRecording(audioFormat, sweepGeneration, channel,
			 deconvolutionBufferSize);

	 // A value of -1 means no input device index is stored, so the recording keeps its default
	 // device.
	 int recIndex = prefs.getInt("INPUT_MIXERINFO_INDEX", -1);
	 if (recIndex != -1){
		 carmaRecording.setMixerIndex(recIndex);
	 }

	 // On failure the translated error is shown, and neither the listener nor the generator is set
	 // up.
	 if (!carmaRecording.start()) {
		    String str = Localizer.translate(carmaRecording.getErrorMsg());
		    MainWindowController.getInstance().showInfo(str, Localizer.translate("ERROR"));
		    return false;
		}
	 carmaRecording.addListener((MeasurementListener) this);
	
	signalGenerator = new SignalGenerator(audioFormat);

	int plaIndex = prefs.getInt("OUTPUT_MIXERINFO_INDEX", -1);
       
        if (plaIndex != -1){
        	 signalGenerator.setMixerIndex(plaIndex);
        }
	return true;
    }

    

    @Override
    public final void setActive(final boolean active) {
	
    }

    @Override
    public final void onComplete() {
	

    }

    @Override
    public final void onResult(final ResponseData responseData) {
	// A channel setting of 2 makes the right samples the primary input; any other value, including
	// the default 0, uses the left.
	if (recChannel == 2){//right
		processChannels(responseData.getRightSamples(), responseData.getLeftSamples());
	}
	else {//left
		processChannels(responseData.getLeftSamples(), responseData.getRightSamples());
	}
    }

    public final boolean isRunning() {
	return running;
    }

    public void setRunning(final boolean running) {
	this.running = running;
    }
    
    protected abstract void processChannels(double[] responseData, double[] responseData2);
    
    protected abstract void onMeasurementStarting();
    
    protected abstract void onMeasurementFinished();
    
    public final boolean startMeasurement() {
	onMeasurementStarting();
	// The starting hook has already run when opening the line fails, and running then stays false.
	if (!signalGenerator.openLine()) {
	    String str = Localizer.translate(signalGenerator.getErrorMessage());
	    MainWindowController.getInstance().showInfo(str, Localizer.translate("ERROR"));
	    return false;
	}
	signalGenerator.start();
	setRunning(true);
	return true;
    }
    
    /**
     * Only playback stops here; the recording and its listener stay in place until
     * finishMeasurement.
     */
    public final void stopMeasurement() {
	signalGenerator.stop();
	setRunning(false);
    }
    
    
    public final void finishMeasurement() {
	signalGenerator.stop();
	carmaRecording.abort();
	carmaRecording.removeListener(this);
	onMeasurementFinished();
    }
}
