/*
 * Lets the user choose signal generation mode, output and input device, input channel and sampling
 * rate, and stores them in the application prefs when Apply is pressed. The constructor builds a
 * grid of labelled combos, restores the saved sampling rate, packs the dialog and then calls
 * loadSettings to restore devices, mode and channel. Apply first checks two conditions. A "java
 * sound" output with a rate other than 44100 shows a notice and resets the rate. INTERNAL_DNX in
 * KSD mode shows an error. Otherwise saveSettings persists everything, sets online mode and
 * network menu actions, and the dialog is disposed. Devices are stored as mixer indices through
 * AudioDeviceRegistry and the rate as its Hz value, not as a combo index.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.CarmaController;
import de.torratix.carma4.core.audio.AudioDeviceRegistry;
import de.torratix.carma4.core.audio.CarmaRecording;
import de.torratix.carma4.core.audio.CarmaSweep;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;
import de.torratix.tools.gui.TorratixNumberTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class SoundcardSetupDialog extends TorratixDialog{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Supplies the device names for both combos and converts between a name and its mixer index
	 * when saving and loading.
	 */
	private AudioDeviceRegistry carmaAudioSetup;

	private JComboBox jcobx_outputDevice;
	private JComboBox jcobx_inputDevice;
	private JCheckBox cbx_autosave_wav;
	private JComboBox jcobx_recordingMode;
	private JComboBox jcobx_samplingRate;
	private JComboBox jcobx_mode;
	
	private JCheckBox cbx_splMode;

	private JComboBox jcobx_recInputChannel;
	private Component[] splUiComponents;
	
	private TorratixNumberTextField jtf_micPreampGain;
	private TorratixNumberTextField jtf_micSensitivity;
	private TorratixNumberTextField jtf_lineSensitivity;
	
	/**
	 * Initialized before the constructor body runs, so the sampling-rate lookup in the constructor
	 * can already read it.
	 */
	private TorratixPrefs prefs = Carma4Settings.getInstance().getApplicationPrefs();
	private JComboBox jcobx_measurementMode;
	
	public SoundcardSetupDialog(final TorratixFrame parent) {
		super(parent, Localizer.translate("SOUNDCARD_AND_SIGNAL_GENERATION"));
		this.carmaAudioSetup = new AudioDeviceRegistry();
		// Alias used by the anonymous button listeners to reach this dialog's fields and methods.
		final SoundcardSetupDialog dialog = this;
		dialog.setLayout(new BorderLayout());

		JLabel jl;
		JSeparator jsep;
		GridBagConstraints constr;
		GridBagConstraints labelConstr;
		Insets constrInset;

		final JPanel jp_settings = new JPanel(new GridBagLayout());
		jp_settings.setBorder(new EmptyBorder(new Insets(20, 5, 10, 5)));

		constrInset = new Insets(0, 5, 0, 10);

		jl = new JLabel(Localizer.translate("SIGNAL_GENERATION"));
		labelConstr = new GridBagConstraints();
		labelConstr.fill = GridBagConstraints.BOTH;
		// labelConstr is shared by every label in column 0; only gridy and insets change between
		// rows.
		labelConstr.insets = constrInset;
		labelConstr.gridy = 0;
		
		jp_settings.add(jl, labelConstr);
		
		this.jcobx_mode = new JComboBox(CarmaSweep.SweepGeneration.values());
		constr = new GridBagConstraints();
		constr.fill = GridBagConstraints.BOTH;
		constr.insets = new Insets(0, 0, 0, 5);
		constr.gridx = 1;
		constr.gridy = 0;
		constr.gridwidth = 3;
		jp_settings.add(this.jcobx_mode, constr);			
		
		jsep = new JSeparator();
		jsep.setOrientation(SwingConstants.HORIZONTAL);
		constr = new GridBagConstraints();
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.gridy = 1;
		constr.gridwidth = 4;
		constr.insets = new Insets(15, 0, 0, 0);
		jp_settings.add(jsep, constr);
		
		
		jl = new JLabel(Localizer.translate("SOUNDCARD_OUTPUT_DEVICE"));
		// From row 2 on, labels get a 15 px top gap to line up with the combos beside them.
		labelConstr.insets = new Insets(15, 5, 0, 10);
		labelConstr.gridy = 2;
		jp_settings.add(jl, labelConstr);
    	
		this.jcobx_outputDevice = new JComboBox(this.carmaAudioSetup.getOutputNames());
		constr = new GridBagConstraints();
		constr.fill = GridBagConstraints.BOTH;
		constr.insets = new Insets(15, 0, 0, 5);
		constr.gridx = 1;
		constr.gridy = 2;
		constr.gridwidth = 3;
		jp_settings.add(this.jcobx_outputDevice, constr);
		
		jl = new JLabel(Localizer.translate("SOUNDCARD_INPUT_DEVICE"));
		labelConstr.gridy = 3;
		jp_settings.add(jl, labelConstr);
		
		this.jcobx_inputDevice = new JComboBox(this.carmaAudioSetup.getInputNames());
		// Reuses the output combo's constraints, moving only to row 3.
		constr.gridy = 3;
		jp_settings.add(this.jcobx_inputDevice, constr);
		
		if(Carma4Defaults.flag) {
		}

		jl = new JLabel(Localizer.translate("SOUNDCARD_INPUT_CHANNEL"));
		labelConstr.gridy = 4;
		jp_settings.add(jl, labelConstr);
		
		final String [] channels = {Localizer.translate("LEFT"), Localizer.translate("RIGHT")};
		this.jcobx_recInputChannel = new JComboBox(channels);
		constr = new GridBagConstraints();
		constr.anchor = GridBagConstraints.WEST;
		constr.fill = GridBagConstraints.BOTH;
		constr.insets = new Insets(15, 0, 0, 0);
		constr.gridx = 1;
		constr.gridy = 4;
		jp_settings.add(this.jcobx_recInputChannel, constr);
		
		jl = new JLabel(Localizer.translate("SAMPLING_RATE"));
		constr.anchor = GridBagConstraints.EAST;
		constr.fill = GridBagConstraints.BOTH;
		constr.insets = new Insets(15, 35, 0, 10);
		constr.gridx = 2;
		jp_settings.add(jl, constr);
		
		final String[] samplingRates = new String[Carma4Defaults.CARMA_SAMPLING_RATES.values().length];
		// The combo selection falls back to index 1 when no rate matches the saved value (default
		// 48000). If several rates match, the last one wins. A saved 44100 selects the index whose
		// rate is 44100.
		int last44100 = 1;
		final int lastSamplingRate = this.prefs.getInt("SAMPLING_RATE", 48000);
		for (int i = 0 ; i < samplingRates.length; i++) {
			samplingRates[i] = Localizer.translate(Carma4Defaults.CARMA_SAMPLING_RATES.values()[i].name());
			if (Carma4Defaults.CARMA_SAMPLING_RATES.rateAt(i) == lastSamplingRate) {
				last44100 = i;
			}
		}
		
		this.jcobx_samplingRate = new JComboBox(samplingRates);

		this.jcobx_samplingRate.setSelectedIndex(last44100);
		constr.anchor = GridBagConstraints.WEST;
		constr.fill = GridBagConstraints.BOTH;
		constr.insets = new Insets(15, 0, 0, 5);
		constr.gridx = 3;
		constr.gridy = 4;
		jp_settings.add(this.jcobx_samplingRate, constr);
		
		// An empty label with weightx and weighty of 1, spanning three columns in row 4, takes up
		// spare space when the dialog grows.
		jl = new JLabel();
		constr = new GridBagConstraints();
		constr.gridwidth = 3;
		constr.weighty = 1;
		constr.weightx = 1;
		constr.fill = GridBagConstraints.BOTH;
		constr.anchor = GridBagConstraints.NORTHWEST;
		constr.insets = new Insets(0, 0, 5, 15);
		constr.gridx = 0;
		constr.gridy = 4;
		jp_settings.add(jl, constr);
		
		
		
		dialog.add(jp_settings, BorderLayout.CENTER);

		final JPanel jp_buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		jp_buttons.setBorder(new EmptyBorder(5, 10, 10, 10));
		
		final JButton jb_apply = new JButton(Localizer.translate("APPLY"));
		final Font buttonFont = jb_apply.getFont();
		// OR-ing BOLD into the existing style keeps any italic flag of the default font.
		jb_apply.setFont(buttonFont.deriveFont(buttonFont.getStyle() | Font.BOLD)); 
		jb_apply.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(final ActionEvent e_p) {
				final String selectedOutput = (String)dialog.jcobx_outputDevice.getSelectedItem();
				final int selectedSamplingRate = Carma4Defaults.CARMA_SAMPLING_RATES.rateAt(dialog.jcobx_samplingRate.getSelectedIndex());
				// Output names starting with "java sound", in any letter case, accept only 44100
				// here. Otherwise the rate is reset to the first entry and the dialog stays open
				// without saving.
				if (selectedOutput.toLowerCase().startsWith("java sound") && selectedSamplingRate != 44100) {
					MainWindowController.getInstance().showMessage(Localizer.translate("INFO_JAVA_SOUND_ENGINE"),
							Localizer.translate("INFO"), JOptionPane.INFORMATION_MESSAGE);
					dialog.jcobx_samplingRate.setSelectedIndex(0);
					return;
				}
				// In KSD mode INTERNAL_DNX is refused with an error, and nothing is saved or
				// closed.
				if (dialog.jcobx_mode.getSelectedIndex() == CarmaSweep.SweepGeneration.INTERNAL_DNX.ordinal() && Carma4Settings.KSD_MODE) {
					MainWindowController.getInstance().showMessageOnEdt(dialog, Localizer.translate("ERROR_KSD_DNX"),
							Localizer.translate("INFO"), JOptionPane.ERROR_MESSAGE);
				} else {
					dialog.saveSettings();
					dialog.dispose();
				}
			}
		});
		
		jp_buttons.add(jb_apply);

		final JButton jb_cancel = new JButton(Localizer.translate("CANCEL"));
		jb_cancel.setFont(jb_apply.getFont());
		jb_cancel.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(final ActionEvent e_p) {
				dialog.dispose();
			}
		});
		jp_buttons.add(jb_cancel);

		
		dialog.add(jp_buttons, BorderLayout.SOUTH);

		dialog.pack();
		
		this.loadSettings();
		
	}
	
	
	public final void saveSettings() {
		// Names are stored as mixer indices; loadSettings turns them back into names through the
		// same registry.
		final int oIndex = this.carmaAudioSetup.getMixerIndex((String)this.jcobx_outputDevice.getSelectedItem());		
		this.prefs.putInt("OUTPUT_MIXERINFO_INDEX", oIndex);
		
		final int iIndex = this.carmaAudioSetup.getMixerIndex((String)this.jcobx_inputDevice.getSelectedItem());		
		this.prefs.putInt("INPUT_MIXERINFO_INDEX", iIndex);

		// stored as the channel's sample offset: left = 0, right = 2
		int recInputChannel = this.jcobx_recInputChannel.getSelectedIndex() << 1;
		this.prefs.putInt("REC_INPUT_CHANNEL", recInputChannel);
		
		final int samplingRateIndex = this.jcobx_samplingRate.getSelectedIndex();
		// The rate is saved in Hz, which the constructor matches against CARMA_SAMPLING_RATES to
		// find the combo index again.
		final int samplingRate = Carma4Defaults.CARMA_SAMPLING_RATES.rateAt(samplingRateIndex);
		this.prefs.putInt("SAMPLING_RATE", samplingRate);
		
		final int signalGenerationMode = this.jcobx_mode.getSelectedIndex();
		this.prefs.putInt("SIGNAL_GENERATION", signalGenerationMode);
		// Only INTERNAL_DNX counts as online: it turns online mode and the menu's network actions
		// on together, and any other mode turns both off.
		final boolean isInternal = signalGenerationMode == CarmaSweep.SweepGeneration.INTERNAL_DNX.ordinal();
		CarmaController.getInstance().setOnlineMode(isInternal);
		MainWindowController.getInstance().getMenuBar().setNetworkActionsEnabled(isInternal);
		// Choosing external generation discards the current recording calibration.
		if (signalGenerationMode == CarmaSweep.SweepGeneration.EXTERNAL.ordinal()) {
			CarmaRecording.resetCalibration();
		}

		if (Carma4Defaults.flag) {
		}
	}

	
	public final void loadSettings() {
		int oIndex = -1;
		oIndex = this.prefs.getInt("OUTPUT_MIXERINFO_INDEX", -1);
		// -1 means no device has been saved yet, so the combo keeps its first entry.
		if (oIndex != -1) this.jcobx_outputDevice.setSelectedItem(this.carmaAudioSetup.getMixerName(oIndex));
		
		int iIndex = -1;
		iIndex = this.prefs.getInt("INPUT_MIXERINFO_INDEX", -1);
		if (iIndex != -1) this.jcobx_inputDevice.setSelectedItem(this.carmaAudioSetup.getMixerName(iIndex));

		// Without a saved value the mode defaults to INTERNAL. The sampling rate is not restored
		// here; the constructor already did that.
		int mode = this.prefs.getInt("SIGNAL_GENERATION", CarmaSweep.SweepGeneration.INTERNAL.ordinal());
		this.jcobx_mode.setSelectedIndex(mode);

		int recInputChannel = this.prefs.getInt("REC_INPUT_CHANNEL", 0 );
		this.jcobx_recInputChannel.setSelectedIndex(recInputChannel / 2);

		
		if(Carma4Defaults.flag){ 
		}

	}

}
