/*
 * Builds the internal-sweep recording dialog on top of RecordingDialog: a VU meter, then signal
 * type, sweep length, sweep level and averaging controls on a four-column grid, each of which
 * writes its value to the prefs as soon as it changes. The record button starts a countdown, and
 * when onCountdownFinished fires, applySweepSettings rebuilds the sweep stream from the current
 * controls, the player opens its line, recording is switched on and playback starts. Progress then
 * runs up to the sweep latency. The calibration button applies the same settings but loops
 * playback instead of recording. Stop either ends the loop or halts recording and playback, and
 * returns the dialog to IDLE; onComplete hides and closes the dialog behind a busy indicator.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.core.audio.CarmaRecording;
import de.torratix.carma4.core.audio.CarmaSweepInt;
import de.torratix.carma4.core.audio.SoundPlayer;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.rcp.core.util.FormatUtils;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RecordingDialogInt extends RecordingDialog{


	private static final long serialVersionUID = -8292486417918798873L;
	
	/**
	 * The sweep-length combo and sweep-level spinner exist only in this subclass;
	 * applySweepSettings reads them directly.
	 */
	private JComboBox jcobx_sweepLength              ;	
	private JSpinner jsp_sweepLevel                  ;	
	
	/**
	 * These strings mirror the selected sweep-length item and sweep-level label and are kept equal
	 * to what is stored under the same pref keys.
	 */
	private String sweepLength                       ;
	private String sweepLevel                        ;
	

	public RecordingDialogInt(
			final TorratixFrame parent, 
			final TorratixPrefs prefs_p, 
			final CarmaRecording recInt_p,
			final CarmaSweepInt sweepInt_p, 
			final SoundPlayer cp_p) {	
		
		super(parent, Localizer.translate("RECORDING_INTERNAL"), prefs_p, recInt_p, sweepInt_p, cp_p);

		// Components must exist before pack() and before the VU meter width is read below.
		buildContent();
		
		// Registers this dialog with the recording so the recording can call back into it.
		recInt_p.addListener(this);

		this.pack();
		
		// The width is read after pack() because before layout it is still zero; a 300 px meter
		// becomes 325 x 65, keeping a 5:1 ratio.
		int size = this.carmaVuMeter.getWidth() +25;
		this.carmaVuMeter.setPreferredSize(new Dimension(size, size/5));
		
		focusRecordButton();

	}
	
	@Override
	protected final void buildContent() {
		// Everything below goes into jp_content on a four-column grid using rows 0 to 4.
		super.buildContent();

		GridBagConstraints constr;

		constr = new GridBagConstraints();		
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.gridy = 0;
		constr.gridwidth = 4;
		constr.weightx = 1;
		constr.insets = new Insets(0, 0, 10, 0);
		this.jp_content.add(this.carmaVuMeter, constr);
		
		final JLabel jl_channel = new JLabel(Localizer.translate("CHANNEL"));
		constr = new GridBagConstraints();
		constr.anchor = GridBagConstraints.WEST;
		constr.gridx = 0;
		constr.gridy = 1;
		constr.weightx = 1.0/4;
		constr.insets = new Insets(0, 1, 5, 5);
		this.jp_content.add(jl_channel, constr);

		// The pref holds the position in SweepTypeInt.values(), defaulting to 2; setSelectedIndex
		// throws IllegalArgumentException if the stored index is outside that range.
		final int lastSignalType = this.prefs.getInt("SIGNAL_TYPE_INTERNAL", 2);
		this.jcobx_signalType = new JComboBox(CarmaSweepInt.SweepTypeInt.values());
		this.jcobx_signalType.setSelectedIndex(lastSignalType);
		this.jcobx_signalType.addItemListener(new ItemListener() {
			@Override
			public final void itemStateChanged(final ItemEvent e_p) {
				prefs.putInt("SIGNAL_TYPE_INTERNAL", jcobx_signalType.getSelectedIndex());
			}
		});
		this.setupComponents.add(this.jcobx_signalType);
		
		constr = new GridBagConstraints();		
		constr.anchor = GridBagConstraints.WEST;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.weightx = 1;
		constr.gridx = 1;
		constr.gridy = 1;
		constr.weightx = 1.0/4;
		constr.insets = new Insets(0, 0, 5, 0);
		this.jp_content.add(this.jcobx_signalType, constr);
		
		final JLabel jl_sweepLength = new JLabel(Localizer.translate("SWEEP_LENGTH"));
		constr = new GridBagConstraints();
		constr.anchor = GridBagConstraints.EAST;
		constr.gridx = 2;
		constr.gridy = 1;
		constr.weightx = 1.0/4;
		constr.insets = new Insets(0, 10, 5, 5);
		this.jp_content.add(jl_sweepLength, constr);
	
		// If the stored string is not one of the five entries, setSelectedItem leaves the
		// selection unchanged. applySweepSettings uses the combo index, not this string.
		this.sweepLength = this.prefs.getString("SWEEP_LENGTH", "64k");
		this.jcobx_sweepLength = new JComboBox(new String[]{"32k", "64k", "128k", "256k", "512k"});
		this.jcobx_sweepLength.setSelectedItem(this.sweepLength);
		// itemStateChanged fires for both the deselect and the select event, so the pref is
		// written twice per change, both times with the new selection.
		this.jcobx_sweepLength.addItemListener(new ItemListener() {
			@Override
			public final void itemStateChanged(final ItemEvent e_p) {
				sweepLength = (String)jcobx_sweepLength.getSelectedItem();
				prefs.put("SWEEP_LENGTH", sweepLength);
			}
		});
		this.setupComponents.add(this.jcobx_sweepLength);
		constr = new GridBagConstraints();		
		constr.anchor = GridBagConstraints.WEST;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.gridx = 3;
		constr.gridy = 1;
		constr.weightx = 1.0/4;
		constr.insets = new Insets(0, 0, 5, 0);
		this.jp_content.add(this.jcobx_sweepLength, constr);

		final JLabel jl_sweepLevel = new JLabel(Localizer.translate("SWEEP_LEVEL"));
		constr = new GridBagConstraints();
		constr.anchor = GridBagConstraints.WEST;
		constr.gridx = 0;
		constr.gridy = 2;
		constr.insets = new Insets(0, 1, 5, 10);
		this.jp_content.add(jl_sweepLevel, constr);
	
		this.sweepLevel = this.prefs.getString("SWEEP_LEVEL","-3 dB");
		final ArrayList<String> values = FormatUtils.buildLabels(-40.0, -3.0, 1.0, " dB", true, "%.0f");
		this.jsp_sweepLevel = new JSpinner();
		// The text field is made read-only so the value can only move through the list entries,
		// and every value stays one of the generated labels.
		this.jsp_sweepLevel.setModel(new SpinnerListModel(values));
		((JSpinner.DefaultEditor)this.jsp_sweepLevel.getEditor()).getTextField().setEditable(false);
		((JSpinner.DefaultEditor)this.jsp_sweepLevel.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.RIGHT);
		this.jsp_sweepLevel.addChangeListener(new ChangeListener() {
            @Override
            public final void stateChanged(final ChangeEvent evt) {
                sweepLevel = (String)jsp_sweepLevel.getValue();
                prefs.put("SWEEP_LEVEL", sweepLevel);
            }
                });
		// setValue throws IllegalArgumentException if the stored label is not in the list. The
		// listener is already attached, so a value that differs from the first entry also
		// refreshes the field and the pref.
		this.jsp_sweepLevel.setValue(this.sweepLevel);
		this.setupComponents.add(this.jsp_sweepLevel);
		
		constr = new GridBagConstraints();		
		constr.anchor = GridBagConstraints.WEST;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.gridx = 1;
		constr.gridy = 2;
		constr.insets = new Insets(0, 0, 5, 0);
		this.jp_content.add(this.jsp_sweepLevel, constr);
	
		final JLabel jl_averaging = new JLabel(Localizer.translate("SWEEPS"));
		constr = new GridBagConstraints();
		constr.anchor = GridBagConstraints.EAST;
		constr.gridx = 2;
		constr.gridy = 2;
		constr.insets = new Insets(0, 10, 5, 5);
		this.jp_content.add(jl_averaging, constr);
	
		this.averaging = this.prefs.getInt("AVERAGING",1);
		// Averaging is limited to 1..5 in steps of 1; SpinnerNumberModel rejects a stored value
		// outside that range with IllegalArgumentException.
		this.jsp_averaging = new JSpinner(new SpinnerNumberModel(this.averaging, 1, 5, 1));
		((JSpinner.DefaultEditor)this.jsp_averaging.getEditor()).getTextField().setEditable(false);
		this.jsp_averaging.addChangeListener(new ChangeListener() {
            @Override
            public final void stateChanged(final ChangeEvent evt) {
                averaging = ((SpinnerNumberModel)jsp_averaging.getModel()).getNumber().intValue();
                prefs.putInt("AVERAGING", averaging);
            }
		});
		this.setupComponents.add(this.jsp_averaging);

		constr = new GridBagConstraints();		
		constr.anchor = GridBagConstraints.WEST;
		constr.insets = new Insets(0, 0, 5, 0);
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.gridx = 3;
		constr.gridy = 2;
		this.jp_content.add(this.jsp_averaging, constr);

		
		
		// Recording does not start here; the countdown ends in onCountdownFinished, which does the
		// actual work.
		this.jb_record.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(final ActionEvent e_p) {
				startCountdown();
				setState(RecDialogState.RECORD);
			}
		});
		constr = new GridBagConstraints();
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.gridx = 0;
		constr.gridy = 3;
		this.jp_content.add(this.jb_record, constr);
		
		
		this.jb_playCal.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(final ActionEvent e_p) {
				
				// The stream is rebuilt first so the looping calibration signal matches the
				// controls currently shown.
				applySweepSettings();
				
				// On failure the player's error key is translated, logged and shown, and the
				// dialog state stays unchanged.
				if(!cp.openLine(true)) {
					final String msg = Localizer.translate(cp.getErrorMessage());
					logger.log(Level.SEVERE, "RecordingDialogInt Playback Error: "+msg);
					MainWindowController.getInstance().showInfo(msg, Localizer.translate("ERROR"));
					return;
				}
				cp.setLooping(true);
				setState(RecDialogState.PLAYBACK);						
			}
		}
		);
		// Play, stop and cancel reuse the record button's row-3 constraints, changing only the
		// column.
		constr.gridx = 1;
		this.jp_content.add(this.jb_playCal, constr);
		
		
		this.jb_stop.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(final ActionEvent e_p) {
				// A looping calibration playback only needs looping switched off; otherwise a
				// recording is running and is stopped along with its progress bar and the player.
				if(cp.isLooping()) {
					cp.setLooping(false);
				} else {
					cr.setRecording(false);
					resetProgress();
					cp.stop();
				}
				setState(RecDialogState.IDLE);
			}
		});
		constr.gridx = 2;
		this.jp_content.add(this.jb_stop, constr);
		
		constr.gridx = 3;
		constr.gridy = 3;
		constr.ipadx = 10;
		this.jp_content.add(this.jb_cancel, constr);
		
		constr = new GridBagConstraints();
		constr.gridwidth = 4;
		constr.weightx = 1;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.gridy = 4;
		constr.insets = new Insets(5, 0, 0, 0);
		this.jp_content.add(this.jpb_recordingTime, constr);
		
	}

	
	protected final void applySweepSettings() {
		

		final int type = this.jcobx_signalType.getSelectedIndex();
		// combo entries 32k..512k map to 2^15..2^19 samples
		final int sweepLength = (int) Math.pow(2., this.jcobx_sweepLength.getSelectedIndex() + 15);
		// The 3 matches the length of the " dB" suffix on each label, so "-12 dB" parses as -12.0.
		final double sweepLevel = Double.valueOf(stripSuffix(this.jsp_sweepLevel.getValue(), 3));

		// The order matters: old items are cleared, the new parameters set, and only then the
		// stream is built from them. The averaging value comes from the field kept current by the
		// spinner listener.
		this.carmaSweep.clearItems();
		this.carmaSweep.configure(type, sweepLength, sweepLevel, this.averaging);
		this.carmaSweep.buildStream();
	}
	
	
	@Override
	public final void onCountdownFinished() {

		// Settings are applied again at this point, so changes made during the countdown are used.
		applySweepSettings();
		
		if(!this.cp.openLine(false)) {
			final String msg = Localizer.translate(this.cp.getErrorMessage());
			logger.log(Level.SEVERE, "RecordingDialogInt Recording Error: "+msg);
			MainWindowController.getInstance().showInfo(msg, Localizer.translate("ERROR"));
			return;
		}
		// Capture is switched on before playback starts, so the beginning of the sweep is
		// recorded; the progress bar spans 0 to the sweep latency.
		this.cr.setRecording(true);

		this.cp.start();
		startProgress(0, this.carmaSweep.getLatency());
	}
	
	@Override
	public final void onMeasurementTimeout() {
	}

	@Override
	public final void onComplete() {
		// The dialog is hidden before the busy indicator appears, and closeDialog runs last.
		setVisible(false);
		MainWindowController.getInstance().showBusy(true, Localizer.translate("GENERATING_RESULTS"), true);			
		closeDialog();
	}

}
