/*
 * Recording dialog for an external signal source: it lays out the VU meter, a signal-type combo
 * whose choice is stored in preferences, four action buttons and the progress bar. Record runs the
 * preference countdown, after which the sweep is rebuilt for the chosen type and recording is
 * switched on; the progress ticker is started once the recording reports itself active. Calibrate
 * resets the calibration and runs a labelled five-second progress that ends with a calibration
 * check. The dialog registers itself as a listener on the recording so that level results and
 * completion reach it.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.core.audio.CarmaRecording;
import de.torratix.carma4.core.audio.CarmaSweepExt;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.gui.TorratixBaseWindow;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class RecordingDialogExt extends RecordingDialog {
    private static final long serialVersionUID = -6479436575904360889L;
    /**
     * The combo offers this many entries: the first seven enum values plus the last one.
     */
    private int OFFICIAL_SIGNAL_COUNT = 8;

    public RecordingDialogExt(TorratixFrame frame, TorratixPrefs prefs, CarmaRecording cr, CarmaSweepExt cs) {
        super(frame, Localizer.translate("RECORDING_EXTERNAL"), prefs, cr, cs);
        buildContent();
        /**
         * Disable recording until calibration data is valid
         */
        if (cr.getCalibrationLevel() == -2.147483648E9)
        	jb_record.setEnabled(false);
        // Registering here lets onResult, setActive and onComplete be driven by the recording.
        cr.addListener(this);
        focusRecordButton();
    }

    @Override
    protected final void buildContent() {
    	super.buildContent();

        // The meter scales with the button height; for a height of 25 this gives 410 by 88 pixels.
        float width = 160 + 10 * TorratixBaseWindow.buttonHeight;
        float height = 38 + 2 * TorratixBaseWindow.buttonHeight;
    	carmaVuMeter
                .setPreferredSize(new Dimension(Math.round(width),
                                                Math.round(height)));

        GridBagConstraints gbcon = new GridBagConstraints();
        gbcon.gridwidth = 4;
        gbcon.gridy = 0;
        gbcon.fill = GridBagConstraints.HORIZONTAL;
        jp_content.add(carmaVuMeter, gbcon);

        JPanel jp_internalSignal = new JPanel(new FlowLayout(FlowLayout.RIGHT,
                0,
                0));

        JLabel lbl_internalSignal = new JLabel(Localizer.translate("MEASUREMENT_SIGNAL"));
        lbl_internalSignal.setBorder(new EmptyBorder(0, 0, 0, 10));
        jp_internalSignal.add(lbl_internalSignal);

        DefaultComboBoxModel mode1 = new DefaultComboBoxModel();
        // Combo positions 0–6 match the enum ordinals and position 7 holds the last type. The
        // last combo index is mapped to the last enum ordinal before setSweepType.
        CarmaSweepExt.SweepTypeExt stArr[] = CarmaSweepExt.SweepTypeExt.values();
        for (int i = 0; i < OFFICIAL_SIGNAL_COUNT - 1; i++)
            mode1.addElement(stArr[i].toString());
        mode1.addElement(stArr[stArr.length - 1].toString());

        // Default index 2; a stored index of 8 or more falls back to the first entry.
        int numspan = prefs.getInt("SIGNAL_TYPE_EXTERNAL", 2);

        if (numspan >= OFFICIAL_SIGNAL_COUNT)
            numspan = 0;

        jcobx_signalType = new JComboBox(mode1);
        jcobx_signalType.setSelectedIndex(numspan);
        jcobx_signalType.addItemListener(new ItemListener() {
            @Override
            public final void itemStateChanged(ItemEvent e) {
                // The selected index, not the enum ordinal, is stored, so index 7 is saved as 7.
                prefs.putInt("SIGNAL_TYPE_EXTERNAL",
                                jcobx_signalType.getSelectedIndex());
            }
        });
        jp_internalSignal.add(jcobx_signalType);

        gbcon = new GridBagConstraints();
        gbcon.anchor = GridBagConstraints.EAST;
        gbcon.gridy = 1;
        gbcon.gridwidth = 4;
        gbcon.insets = new Insets(10, 0, 10, 0);
        jp_content.add(jp_internalSignal, gbcon);

        // Actions
        jb_record.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                // With a countdown of 0, onCountdownFinished runs before this setState call.
                startCountdown();
                setState(RecDialogState.RECORD);
            }
        });
        gbcon = new GridBagConstraints();
        gbcon.fill = GridBagConstraints.HORIZONTAL;
        gbcon.weightx = 1;
        gbcon.gridy = 2;
        jp_content.add(jb_record, gbcon);

        jb_playCal.setText(Localizer.translate("CALIBRATE"));
        jb_playCal.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                // Reset calibration
            	CarmaRecording.zeroCalibration(0.0);
                cr.checkCalibration(true);
                // A labelled run of 5000 ms, so when it ends the ticker returns to IDLE and checks
                // the calibration.
                startTimer(0, 5000, Localizer.translate("CALIBRATION_IN_PROGRESS"));
            	    setState(RecDialogState.CALIBRATING);
            }
        });
        // The same constraints are reused, so record, calibrate, stop and cancel share row 2 in
        // columns 0 to 3 with equal weight.
        gbcon.gridx = 1;
        jp_content.add(jb_playCal, gbcon);

        jb_stop.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
            	    // Turning recording off, then stopping the progress timer and returning to
            	    // IDLE re-enables the setup controls.
            	    cr.setRecording(false);
                resetProgress();
                setState(RecDialogState.IDLE);
            }
        });
        gbcon.gridx = 2;
        jp_content.add(jb_stop, gbcon);

        gbcon.gridx = 3;
        gbcon.gridy = 2;
        jp_content.add(jb_cancel, gbcon);

        gbcon = new GridBagConstraints();
        gbcon.fill = GridBagConstraints.HORIZONTAL;
        gbcon.gridy = 3;
        gbcon.gridwidth = 4;
        gbcon.insets = new Insets(5, 0, 0, 0);
        jp_content.add(jpb_recordingTime, gbcon);
    }

    @Override
    public final void onCountdownFinished() {
    	// Combo index 7 is turned into the last enum ordinal; indices 0 to 6 are passed through
    	// unchanged.
    	int signal = jcobx_signalType.getSelectedIndex();
        if (signal == OFFICIAL_SIGNAL_COUNT - 1)
            signal = CarmaSweepExt.SweepTypeExt.values().length - 1;
        // The sweep is cleared and rebuilt for the chosen type before recording is switched on.
        carmaSweep.clearItems();
        carmaSweep.setSweepType(signal);
        carmaSweep.buildStream();

        cr.setRecording(true);

        jpb_recordingTime.setString(Localizer
                .translate("WAITING_FOR_SIGNAL"));
    }

	@Override
	public final void setActive(boolean isActive) {
		// The sweep latency is used as the total duration of an unlabelled progress run, which
		// ends by marking the recording finished.
		if (isActive)
			startProgress(0, carmaSweep.getLatency());
	}

	@Override
	public final void onMeasurementTimeout() {
	}

}
