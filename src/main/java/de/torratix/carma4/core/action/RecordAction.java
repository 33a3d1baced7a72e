package de.torratix.carma4.core.action;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.audio.CarmaRecording;
import de.torratix.carma4.core.audio.CarmaSweep;
import de.torratix.carma4.core.audio.CarmaSweep.SweepGeneration;
import de.torratix.carma4.core.audio.CarmaSweepDnx;
import de.torratix.carma4.core.audio.CarmaSweepExt;
import de.torratix.carma4.core.audio.CarmaSweepInt;
import de.torratix.carma4.core.audio.CarmaRecordingLoader;
import de.torratix.carma4.core.audio.DnxSweep;
import de.torratix.carma4.core.audio.ReferenceChannelLoader;
import de.torratix.carma4.core.audio.RecordingLoader;
import de.torratix.carma4.core.audio.RecordingLoader.MeasResult;
import de.torratix.carma4.core.audio.SoundPlayer;
import de.torratix.carma4.core.data.CarmaCalData;
import de.torratix.carma4.core.data.CarmaCalDataSet;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.dialog.RecordingDialogDnx;
import de.torratix.carma4.gui.dialog.RecordingDialogExt;
import de.torratix.carma4.gui.dialog.RecordingDialogInt;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.util.DebugFlags;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.SystemTools;
import de.torratix.tools.gui.TorratixConfirmDialog;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * The record action initiates the recording process.
 */
@SuppressWarnings("serial")
public class RecordAction extends CarmaAbstractAction {
	private static final long serialVersionUID = -7065873481832482040L;
	/**
	 * the audio format used to open the input line
	 */
	private AudioFormat audioFormat;
	/**
	 * the playback component (used for the internal sweep)
	 */
	private SoundPlayer carmaPlayback;
	/**
	 * the record object
	 */
	CarmaRecording carmaRecording;
	/**
	 * the sampling rate
	 */
	private int sampleRate;
	/**
	 * reference to the main GUI component
	 */
	MainWindowController carmaGui;
	/**
	 * the application preferences
	 */
	TorratixPrefs prefs;

	/**
	 * the logger instance (used only for debug output)
	 */
	private static Logger logger;
	/**
	 * flag indicating whether the debug mode is currently on
	 */
	private boolean isDebugMode;

	/**
	 * The constructor.
	 */
	public RecordAction() {
		this(Localizer.translate("RECORD"), null);
	}

	/**
	 * The constructor with action icon.
	 * 
	 * @param icon the action icon
	 */
	public RecordAction(ImageIcon icon) {
		this(null, icon);
	}

	/**
	 * The constructor with action name.
	 * 
	 * @param name the action name
	 * @param icon the action icon
	 */
	public RecordAction(String name, Icon icon) {
		super(name, icon);
		if (name == null)
			putValue(SHORT_DESCRIPTION, Localizer.translate("RECORD"));
		putValue(ACCELERATOR_KEY, CarmaAbstractAction.createAcceleratorKey(KeyEvent.VK_R,0));
		// The debug flag is read once here; a later change to DebugFlags.logLevel does not
		// affect an existing action.
		logger = Logger.getLogger(this.getClass().getName());
		prefs = Carma4Settings.getInstance().getApplicationPrefs();
		isDebugMode = DebugFlags.logLevel > 0;
	}

	final void logDebug(String msg) {
		if (isDebugMode) {
			// Debug output uses SEVERE so it passes any logger threshold up to SEVERE.
			logger.log(Level.SEVERE, msg);
		}
	}

	/**
	 * Create the appropriate input and playback objects according to the user setup.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		// Fetched on every invocation rather than in the constructor.
		carmaGui = MainWindowController.getInstance();

		// get the sample rate
		sampleRate = prefs.getInt("SAMPLING_RATE", 48000);

		// audio format
		audioFormat = new AudioFormat(sampleRate, 16, 2, true, false);

		// The stored value is an ordinal used to index values(), so reordering SweepGeneration
		// changes what saved preferences mean, and an out-of-range stored value throws
		// ArrayIndexOutOfBoundsException.
		int sweepGenerationInt = prefs.getInt("SIGNAL_GENERATION", CarmaSweep.SweepGeneration.INTERNAL.ordinal());
		SweepGeneration sweepGeneration = CarmaSweep.SweepGeneration.values()[sweepGenerationInt];

		// DNx checks run before the input line is opened, so a failed check has nothing to
		// release. The first failing check reports its error and ends the action.
		if (sweepGeneration == CarmaSweep.SweepGeneration.INTERNAL_DNX) {
			// search for renderer
			TorratixRenderer rendererObject = RendererManager.getInstance().getSelectedTorratixRenderer();

			if (rendererObject == null) {
				// check for renderer available
				logDebug("Record Error (DNx Mode): No renderes found");
				carmaGui.showNoRenderersDialog();
				return; 
			}

			if (!rendererObject.checkFirmware()) {
				// check versions
				logDebug("Record Error (DNx Mode): Old DNx firmware Version");
				carmaGui.showInfo(Localizer.translate("ERROR_CARMA_DNX_FIRMWARE"), Localizer.translate("ERROR")); 
				return;
			} 

			if (!rendererObject.isInputAvailable()) {
				// check input source
				logDebug("Record Error (DNx Mode): Not a valid carma input");
				carmaGui.showInfo(Localizer.translate("ERROR_NO_CARMA_INPUT"), Localizer.translate("ERROR")); 
				return;
			} 

			if (rendererObject.isBassManagerInput()) {
				// check multiroom
				logDebug("Record Error (DNx Mode): No multiroom support");
				carmaGui.showInfo(Localizer.translate("ERROR_NO_MULTIROOM_SUPPORT"), Localizer.translate("ERROR")); 
				return;
			}
		}

		// create new record object with audio input
		carmaRecording = new CarmaRecording(audioFormat, sweepGeneration, prefs.getInt("REC_INPUT_CHANNEL", 0));

		// get last mixer from prefs
		int mixerInfoIndex = prefs.getInt("INPUT_MIXERINFO_INDEX", -1);
		// -1 means no mixer has been saved, and CarmaRecording keeps its own default.
		if (mixerInfoIndex != -1) {
			carmaRecording.setMixerIndex(mixerInfoIndex);
		}

		// getErrorMsg returns a localization key, which is translated before display.
		if (!carmaRecording.start()) {
			String errorMsg = Localizer.translate(carmaRecording.getErrorMsg());
			logDebug("Init recording Error: " + errorMsg);
			carmaGui.showInfo(errorMsg, Localizer.translate("ERROR"));
			return; // exit here, can't record
		}

		// create the appropriate sweep object according to the selected signal generation mode
		TorratixFrame frame = carmaGui.getFrame();
		// The recording state is read as soon as showPacked returns. Only a FINISHED recording is
		// loaded; any other state ends the action without a measurement.
		if (sweepGeneration == SweepGeneration.EXTERNAL) {
			CarmaSweepExt carmaSweep = new CarmaSweepExt(sampleRate);
			carmaSweep.setSweepGeneration(SweepGeneration.EXTERNAL);

			RecordingDialogExt recordingDialog = new RecordingDialogExt(frame, prefs, carmaRecording, carmaSweep);
			recordingDialog.showPacked();

			// load the recording once it is finished
			if (carmaRecording.getState() == CarmaRecording.RecordState.FINISHED )  {
				// get data stream
				startRecordingLoad(new CarmaRecordingLoader(carmaSweep));
			}
		} else if (sweepGeneration == SweepGeneration.INTERNAL || sweepGeneration == SweepGeneration.INTERNAL_DNX) {

			// get selected output mixer index
			int playbackMixer = prefs.getInt("OUTPUT_MIXERINFO_INDEX", -1);

			//get playback delay
			int playbackDelay = prefs.getInt("PLAYBACK_DELAY", 2);

			if (sweepGeneration == SweepGeneration.INTERNAL) {
				// sampleRate / 2 is integer division, so Math.round receives an int: 48000 gives
				// 24000 and 44100 gives 22050.
				CarmaSweepInt sweepInt = new CarmaSweepInt(audioFormat, playbackDelay, 10, Math.round(sampleRate / 2));
				sweepInt.setSweepGeneration(CarmaSweep.SweepGeneration.INTERNAL); 

				// Replaces any player left over from a previous run.
				carmaPlayback = new SoundPlayer(sweepInt);
				// apply playback mixer if set
				if (playbackMixer != -1) {
					carmaPlayback.setMixerIndex(playbackMixer);
				}

				RecordingDialogInt recordingDialogInt = new RecordingDialogInt(frame, prefs, carmaRecording, sweepInt, carmaPlayback);
				recordingDialogInt.showPacked();

				if (carmaRecording.getState() == CarmaRecording.RecordState.FINISHED ) {
					// get data stream
					startRecordingLoad(new ReferenceChannelLoader(sweepInt));
				}
			} else if (sweepGeneration == SweepGeneration.INTERNAL_DNX) {			
				CarmaSweepDnx carmaSweep = new CarmaSweepDnx(audioFormat, playbackDelay, 10, Math.round(sampleRate / 2));
				carmaSweep.setSweepGeneration(CarmaSweep.SweepGeneration.INTERNAL_DNX);

				carmaPlayback = new SoundPlayer(carmaSweep);

				// apply playback mixer if set
				if (playbackMixer != -1) {
					carmaPlayback.setMixerIndex(playbackMixer);
				}

				RecordingDialogDnx recordingDialogDnx = new RecordingDialogDnx(frame, prefs, carmaRecording, carmaSweep, carmaPlayback);
				recordingDialogDnx.showPacked();
				if (carmaRecording.getState() == CarmaRecording.RecordState.FINISHED ) {
					// get data stream
					startRecordingLoad(new DnxSweep(carmaSweep));
				}
			}
		}
	}


	/**
	 * Starts a new Swing worker to load the recording data
	 * 
	 * @param loader the loader that turns the recording into a measurement
	 */
	private void startRecordingLoad(final RecordingLoader loader) {
		// doInBackground runs off the event thread, so the load does not block the GUI. done()
		// runs on the event thread afterwards, even if the load ended in an exception.
		SwingWorker<Void, Void> worker = new SwingWorker<Void,Void>() {
			@Override
			protected Void doInBackground() throws Exception {

				// get impulse response data
				loader.init(carmaRecording.getAudioData());

				// get the measurement object
				CarmaMeasurement meas = loader.createMeasurement();

				// check measurement result and show respective messages
				MeasResult measResult = loader.getMeasResult();

				// A null measurement or a FAILED result adds nothing, but done() still reports the
				// result.
				if (meas != null && measResult != MeasResult.FAILED) {

					CarmaCalDataSet calDataSet = Analyser.getInstance().getCalDataSet();
					// save a copy of the current cal data 
					int measMode = prefs.getInt("MEASUREMENT_MODE", CarmaMeasurement.MeasurementMode.LOUDSPEAKER_MEASUREMENT.ordinal());
					// Only loudspeaker mode keeps the microphone calibration. Every other mode
					// gets an empty CarmaCalData in its place, while the soundcard calibration is
					// kept in both cases.
					if(measMode == CarmaMeasurement.MeasurementMode.LOUDSPEAKER_MEASUREMENT.ordinal()) {
						meas.setCalibrationDataSet(new CarmaCalDataSet(calDataSet.getMicCalData(), calDataSet.getSoundcardCalData()));
					}
					else {
						meas.setCalibrationDataSet(new CarmaCalDataSet(new CarmaCalData(), calDataSet.getSoundcardCalData()));
					}
					// add the new measurement to the current selection
					MeasurementSelection.getInstance().add(meas);

					// save automatically if the setting says so
					if(prefs.getBoolean("SAVE_MEASUREMENTS_AS_WAV", false)) {
						// The WAV is written from the worker thread, right after the measurement
						// is added.
						saveRecordingAsWav(meas.getName());
					}

				}

				return null;
			}

			// Warnings that offer a checkbox use their message key as the preference key for
			// "don't show again". WRONG_INPUT_CHANNEL and FAILED are always shown as errors.
			@Override
			protected final void done() {
				// end the busy state before any dialog is shown
				carmaGui.endBusy(false);

				String messageKey = null;
				boolean checkBox = false;
				MeasResult measLoaderResult = loader.getMeasResult();

				switch (measLoaderResult) {
				case CLIPPING:
					messageKey = "REC_WARNING_CLIPPING";
					checkBox = true;
					break;
				case LEVEL_LOW:
					messageKey = "REC_WARNING_LEVEL_LOW";
					checkBox = true;
					break;
				case SNR_LOW:
					messageKey = "REC_WARNING_SNR_LOW";
					checkBox = true;
					break;
				case CHANNEL_MISSING:
					messageKey = "REC_WARNING_CHANNEL_MISSING"; 
					checkBox = true;
					break;
				case WRONG_INPUT_CHANNEL:
					messageKey = "WRONG_INPUT_CHANNEL"; 
					break;

				case FAILED:
					messageKey = "REC_WARNING_FAILED";
					break;
				default:
					break;
				}

				// check for message to display
				if (messageKey != null) {
					logDebug("Warning MeasLoader : " + Localizer.translate(messageKey));
					if (checkBox) {
						// show warning dialog
						if (!prefs.getBoolean(messageKey, false)) {
							TorratixConfirmDialog.Result result =
									carmaGui.askConfirm(Localizer.translate(messageKey), Localizer.translate("WARNING"), Localizer.translate("DONT_SHOW_THIS_DIALOG_AGAIN"), false, JOptionPane.WARNING_MESSAGE);
							prefs.putBoolean(messageKey, result.isChecked());
						}
					} else {
						carmaGui.showInfo(Localizer.translate(messageKey), Localizer.translate("ERROR"));
					}
				}
			}
		};
		worker.execute();
	}


	/**
	 * Save the last recording as a WAV file in the predefined location
	 */
	public final void saveRecordingAsWav(String measurementName) {

		// Reads the latest recording held in carmaRecording, so it has to be called before another
		// recording replaces it.
		ByteArrayOutputStream bufferStream = carmaRecording.getAudioData();
		byte audio[] = bufferStream.toByteArray();
		InputStream inputStream = new ByteArrayInputStream(audio);

		// get an audio input stream from the byte array
		AudioFileFormat.Type fileType = AudioFileFormat.Type.WAVE;
		AudioFormat format = carmaRecording.getAudioFormat();
		// The length is in frames, not bytes. With 16-bit stereo a frame is 4 bytes, so 192000
		// bytes give 48000 frames.
		AudioInputStream audioInputStream = new AudioInputStream(inputStream, format,
				audio.length / format.getFrameSize());

		// format date for file name 
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat();
		// The hyphens are quoted literals. The month is zero-padded, but the single d leaves the
		// day of the month unpadded.
		dateFormat.applyPattern("yyyy'-'MM'-'d");

		//create file in today's wav-recordings folder
		String folderName = dateFormat.format(date);
		File targetFolder = new File(SystemTools.getCarmaDir(), "wav-recordings" + File.separator +  folderName);
		if(!targetFolder.exists())
			targetFolder.mkdirs();

		// create the file name
		dateFormat.applyPattern("HH'-'mm'-'ss");
		// The file name is the time of day plus the measurement name, so two saves of the same
		// name within one second map to the same path.
		String fileName = dateFormat.format(date) + " - " + measurementName + ".wav";

		// create the file
		File outputFile = new File(targetFolder, fileName);
		try {
			AudioSystem.write(audioInputStream, fileType, outputFile);
		} catch (IOException e) {
			// Write failures are only printed; callers get no indication.
			e.printStackTrace();
		}
	}
}
