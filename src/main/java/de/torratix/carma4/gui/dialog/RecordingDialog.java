/*
 * Base for the recording dialogs: it creates the shared buttons, VU meter and progress bar, and
 * subclasses call buildContent before laying these out in jp_content and attaching their own
 * actions. Two timer-driven sequences share the timer field and the progress bar: a countdown in
 * whole seconds that ends in onCountdownFinished, and a 100-step ProgressTicker that either
 * finishes a calibration or marks the recording finished. As a MeasurementListener, the dialog
 * shows level results on the meter and closes itself on completion. setState switches which
 * buttons are enabled, and closing the dialog aborts the player and the recording.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.audio.CarmaRecording;
import de.torratix.carma4.core.audio.CarmaSweep;
import de.torratix.carma4.core.audio.MeasurementListener;
import de.torratix.carma4.core.audio.ResponseData;
import de.torratix.carma4.core.audio.SoundPlayer;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.component.CarmaVuMeter;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.gui.TorratixBaseWindow;
import de.torratix.tools.gui.TorratixDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Prototype for the recording dialogs ( internal and external ).
 */
public abstract class RecordingDialog extends TorratixDialog implements MeasurementListener {
    private static final long serialVersionUID = -1888145655404372182L;

    /** The record button. */
    protected JButton jb_record;
    /** The play button for playing the calibration signal. */
    protected JButton jb_playCal;
    /** The stop button to terminate playing the sweep signal. */
    protected JButton jb_stop;
    /** The cancel button. */
    protected JButton jb_cancel;

    /** Combo box with the signal types. */
    protected JComboBox jcobx_signalType;

    /** Used to show recording progress or countdown */
    protected JProgressBar jpb_recordingTime;
    /** Spinner for the number of averaging times. */
    protected JSpinner jsp_averaging;

    /** Vertical bar showing the input level. */
    protected CarmaVuMeter carmaVuMeter;

    /** The recording instance */
    protected CarmaRecording cr;

    /** The audio player */
    protected SoundPlayer cp;

    /** The sweep of this recording. */
    protected CarmaSweep carmaSweep;

    /** Reference to the preferences. */
    protected TorratixPrefs prefs;

    /**
     * Holds whichever Swing timer was started last, countdown or progress ticker, so resetProgress
     * and each listener's stop call act on that most recent one.
     */
    protected Timer timer;
    /** Amount of averaging. */
    protected int averaging;

    /**
     * Grid-bag panel that subclasses fill with the components created in buildContent.
     */
    protected JPanel jp_content;

    /** List of components included in the measurement setup for disabling during measurement */
    protected List setupComponents = new ArrayList();
    /**
     * Static, and reassigned by every constructor to a logger named after the runtime subclass.
     */
    protected static Logger logger;
    /** If set, progress display is suppressed and a timeout is reported as an error. */
    protected static boolean suppressProgress = false;
	/**
	 * Read from the REC_INPUT_CHANNEL preference (default 0); onResult uses 0 for the left level
	 * and any other value for the right.
	 */
	int recInputChannel;

	/**
	 * Each state selects a fixed enabled/disabled pattern for the buttons in setState.
	 */
	protected enum RecDialogState {
    	IDLE, RECORD, PLAYBACK, CALIBRATING, SYNC
    }

    /**
     * Starts IDLE; onResult shows the noise warning only while the dialog is in this state.
     */
    protected RecDialogState recDialogState = RecDialogState.IDLE;

    /**
     * Creates the dialogs GUI elements without any active listeners.
     */
    protected void buildContent() {
        // Only creates components: record, play and stop get no action listener here, so a
        // subclass must call this first and then wire and place them.
        setLayout(new BorderLayout());
        jp_content = new JPanel(new GridBagLayout());
        jp_content.setBorder(new EmptyBorder(10, 10, 10, 10));
        add(jp_content, BorderLayout.CENTER);

        carmaVuMeter = new CarmaVuMeter();

        jb_record = new JButton(Localizer.translate("RECORD"));
        jb_playCal = new JButton(Localizer.translate("PLAY"));
        jb_stop = new JButton(Localizer.translate("STOP"));
        // Stop stays disabled until setState enters RECORD, PLAYBACK or CALIBRATING.
        jb_stop.setEnabled(false);
        jb_cancel = new JButton(Localizer.translate("CANCEL"));
        jb_cancel.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
            	closeDialog();
            }
        });

        jpb_recordingTime = new JProgressBar(JProgressBar.HORIZONTAL, 0,
                                             100);
        jpb_recordingTime.setStringPainted(true);
        jpb_recordingTime.setString("");
        jpb_recordingTime.setFont(Carma4Defaults.smallFont);
        // Keeps the default width but makes the bar three pixels taller than a button so it lines
        // up with the button row.
        jpb_recordingTime.setPreferredSize(new Dimension(jpb_recordingTime.getPreferredSize().width, TorratixBaseWindow.buttonHeight + 3));
    }

	/**
	 * Application-modal, so other windows of the application are blocked while recording.
	 */
	public RecordingDialog(Window window, String title, TorratixPrefs prefs, CarmaRecording cr, CarmaSweep cs) {
		super(window, title);
	    setModalityType(ModalityType.APPLICATION_MODAL);
		this.prefs = prefs;
		this.cr = cr;
		this.carmaSweep = cs;
		recInputChannel = prefs.getInt("REC_INPUT_CHANNEL", 0);
	    logger = Logger.getLogger(this.getClass().getName());
	}

	/**
	 * Only with this constructor is cp set, and only then does closeDialog abort a player.
	 */
	public RecordingDialog(Window window, String title, TorratixPrefs prefs, CarmaRecording cr, CarmaSweep cs, SoundPlayer cp) {
		this(window, title, prefs, cr, cs);
		this.cp = cp;
	}

	protected final void focusRecordButton() {
		// Making record the default button lets Enter start a recording.
		getRootPane().setDefaultButton(jb_record);
		jb_record.requestFocus();
	}
    /**
     * Setup before the actual recording starts.
     */
    public abstract void onCountdownFinished();

    /**
     * Called when a progress timer with timeout runs out.
     */
    public abstract void onMeasurementTimeout();


    /**
     * Pack the GUI and center relative to its parent
     */
	public final void showPacked() {
		pack();
		showCentered(false);
	}

    /**
     * Start a countdown, defined in Preferences.
     */
    protected final void startCountdown() {
        // COUNTDOWN_TIME is in seconds; 0 skips the timer and calls onCountdownFinished straight
        // away.
        int countdown = prefs.getInt("COUNTDOWN_TIME", 0);

        if (countdown == 0) {
            onCountdownFinished();
            return;
        }

        jpb_recordingTime.setMaximum(countdown);
        jpb_recordingTime.setValue(countdown);
        jpb_recordingTime.setString(Localizer.translate("RECORDING_COUNTDOWN_PROGRESS") + " " +
                                  countdown + "s");

        ActionListener listener = new ActionListener() {
            // Counted down once per one-second tick; for a countdown of 3 the bar shows 3s, then
            // 2s, 1s, 0s, and at 0 the sequence ends after about three seconds.
            private int remaining = countdown;

            @Override
            public final void actionPerformed(ActionEvent e) {
                remaining--;
                jpb_recordingTime.setValue(remaining);
                jpb_recordingTime.setString(Localizer.translate("RECORDING_COUNTDOWN_PROGRESS") +
                                          " " + remaining + "s");
                if (remaining <= 0) {
                    timer.stop();
                    jpb_recordingTime.setString("");
                    // Restores the 0–100 range expected by the progress ticker after the countdown
                    // used its own range.
                    jpb_recordingTime.setMaximum(100);
                    onCountdownFinished();
                }
            }
        };

        timer = new Timer(1000, listener);
        timer.start();
    }

    /**
     * Resets the progess bar to 'ready to start' state.
     */
    public final void resetProgress() {
        // The timer is still null if no countdown or progress has ever started.
        if (timer != null)
            timer.stop();
        jpb_recordingTime.setValue(0);
        jpb_recordingTime.setString("");
        jpb_recordingTime.setMaximum(100);
    }

    /**
     * Generic method to start a progress / counting sequence
     */
    public final void startProgress(int amountComplete, int time) {
    	// Passes no label, so the ticker takes the unlabelled path and ends by marking the
    	// recording finished.
    	startTimer(0, time, null);
    }

    /**
     * Counts from amountComplete towards 100 on each timer tick; the labelled case ends a
     * calibration, the unlabelled case ends a recording.
     */
    final class ProgressTicker implements ActionListener {
    	private int count = 0;
    	private boolean hasLabel = false;
    	private boolean withTimeout = false;

		/**
		 * Purely local implementation of a Timer Callback
		 */
		public ProgressTicker(int amountComplete, boolean hasLabel, boolean withTimeout) {
			this.count = amountComplete;
			this.hasLabel = hasLabel;
			this.withTimeout = withTimeout;
		}

		@Override
        public final void actionPerformed(ActionEvent e) {
            count++;
            // In timeout mode the sequence is cut off once the count passes 50, about half the
            // requested time when starting from 0.
            if (withTimeout && count > 50) {
            	jpb_recordingTime.setString("");
            	onMeasurementTimeout();
            	timer.stop();
            	return;
            }
            if (count > 100) {
                // setState(IDLE) runs before the warning check so that a wrong-input warning can
                // disable the record button again afterwards.
                if (hasLabel) {
                	jpb_recordingTime.setValue(0);
                    jpb_recordingTime.setString("");

                    setState(RecDialogState.IDLE);

                    // check for Warnings
                    int warnNum = cr.checkCalibration(false);
                    showCalibrationWarning(warnNum);
                } else {
                	// With suppressProgress set, running out the count is reported as error code 2
                	// instead of finishing the recording.
                	if (suppressProgress)
                		onMeasurementError(2);
                	else
                		cr.markFinished();
                }
                timer.stop();
                return;
            } else {
            	if (!suppressProgress)
            		jpb_recordingTime.setValue(count);
            }
        }
    }
 /**
         * Will be called on timeout
     */
    protected void onMeasurementError(int i) {
	}


	/**
    * Starts a counting timer
    */
    public final void startTimer(int amountComplete, int time, String string) {
    	startTimerWithMode(amountComplete, time, string, false);
    }

    /**
     * The mode flag enables the timeout cut-off in ProgressTicker; a null label shows the generic
     * in-progress text and also selects the unlabelled finish path.
     */
    public final void startTimerWithMode(int amountComplete, int time, String string, boolean mode) {
    	if (!suppressProgress) {
	        jpb_recordingTime.setValue(amountComplete);
	    	jpb_recordingTime.setString( ((string == null) ?
	    			Localizer.translate("MEASUREMENT_IN_PROGRESS") : string));
    	}

    	ProgressTicker progressTicker = new ProgressTicker(amountComplete, (string != null), mode);

    	// The total time is split into 100 tick periods; for time 5000 and amountComplete 0 each
    	// tick is 50 ms and the count passes 100 after 101 ticks, about 5050 ms.
    	int sampleSize = Math.round((float)time / 100.0F);
    	timer = new Timer(sampleSize, progressTicker);
        timer.start();
    }

    /**
     * Show warnings about bad input signals or wrong configurations
     */
    protected final void showCalibrationWarning(int warnNum) {

		String msg = null;
        // Codes 1 and 2 produce a message; any other value shows nothing.
        switch (warnNum) {
            case 1:
            	msg = Localizer.translate("CAL_LEVEL_HIGH_NOISE");
                break;
            case 2:
            	msg = Localizer.translate("WRONG_INPUT_CHANNEL");
                // A wrong input channel discards the calibration and keeps recording disabled
                // until the record button is enabled again elsewhere.
                CarmaRecording.resetCalibration();
            	jb_record.setEnabled(false);
                break;
        }
        if (msg != null) {
            logger.log(Level.WARNING, "Warning CalLevel : " + msg);
            MainWindowController.getInstance().showMessage(msg,
                                                           Localizer.translate("WARNING"),
                                                           JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
     * Interface MeasurementListener, not needed here
     *
     */
    @Override
    public void setActive(boolean isActive) {
    }

	@Override
	public void onComplete() {
        // Hidden first so the busy indicator is visible while results are generated.
        this.setVisible(false);
        MainWindowController mwc = MainWindowController.getInstance();
        mwc.showBusy(true, Localizer
                .translate("GENERATING_RESULTS"), true);
		this.closeDialog();
	}

	/* (non-Javadoc)
	 * @see de.torratix.carma4.core.audio.MeasurementListener#onResult(de.torratix.carma4.core.audio.ResponseData)
	 */
	@Override
	public void onResult(final ResponseData result) {
        // The meter and bar are updated on the Swing event thread by handing the work to
        // invokeLater.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	final double decibelLL = result.getLeftGainDb();
            	final double decibelRR = result.getRightGainDb();
                carmaVuMeter.setDecibelLevels(decibelLL, decibelRR);

                if ((recDialogState == RecDialogState.IDLE)) {
		                double level = (recInputChannel == 0) ? decibelLL : decibelRR;
	                	// Any level above -35 dB on the chosen channel counts as too noisy: -30 dB
	                	// shows the warning, -40 dB clears it.
	                	String newVal = (level > -35.0) ? Localizer.translate("WARNING_HIGH_NOISE_LEVEL") : "";
	                	String oldVal = jpb_recordingTime.getString();
	                	// Writes and repaints only when the text changes, so repeated results with
	                	// the same verdict cause no redraw.
	                	if (!oldVal.equals(newVal)) {
	                		jpb_recordingTime.setString(newVal);
	                		jpb_recordingTime.repaint();
	                	}
                }
            }
        });
	}

	@Override
	public void closeDialog() {

		// Stops playback and recording before the window itself is closed.
		if (cp != null)
			cp.abort();
		cr.abort();

		super.closeDialog();
	}


	public void setState(RecDialogState newState) {
		recDialogState = newState;
		switch (newState) {
		case IDLE :
            jb_cancel.setEnabled(true);
			jb_record.setEnabled(true);
			jb_stop.setEnabled(false);
			jb_playCal.setEnabled(true);
			setSetupEnabled(true);
			break;
		case RECORD :
            jb_cancel.setEnabled(false);
			jb_record.setEnabled(false);
			jb_stop.setEnabled(true);
			jb_playCal.setEnabled(false);
			setSetupEnabled(false);
			break;
		case PLAYBACK :
		case CALIBRATING :
            jb_cancel.setEnabled(false);
			jb_record.setEnabled(false);
			jb_stop.setEnabled(true);
			jb_playCal.setEnabled(false);
			setSetupEnabled(false);
			break;
		// SYNC disables every button but leaves the setup components as they were.
		case SYNC :
			jb_cancel.setEnabled(false);
			jb_record.setEnabled(false);
			jb_stop.setEnabled(false);
			jb_playCal.setEnabled(false);
			break;
		}
	}

	/**
	 * Drops the last three characters, e.g. "500 ms" becomes "500"; a non-String argument fails
	 * the cast and a text shorter than three characters makes substring throw.
	 */
	protected static String stripSuffix(Object aLength, int length) {
		String text = (String) aLength;
		int l = text.length();
		l -= 3;
		return text.substring(0, l);
	}

	public void setSetupEnabled(boolean isEnabled) {
		// Enables or disables every component that a subclass has registered in setupComponents.
		for (Iterator iterator = setupComponents.iterator(); iterator.hasNext();) {
			Component c = (Component) iterator.next();
			c.setEnabled(isEnabled);
		}
	}

}
