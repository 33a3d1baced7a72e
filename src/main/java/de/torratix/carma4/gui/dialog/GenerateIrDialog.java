/*
 * Shows a form for choosing the channel, sweep length, sweep level and sampling rate of an
 * impulse-response measurement, then writes those choices into a caller-supplied AudioSettings.
 * Each control is first set from stored application preferences. Each change is written back to
 * those preferences at once. Pressing OK turns the current selections into concrete values
 * (channel names, buffer size in samples, linear threshold and sample rate), marks the settings
 * enabled and closes the dialog. In import mode the title changes, the level spinner is disabled
 * and the level is forced to 0 dB.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Defaults.CARMA_SAMPLING_RATES;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.audio.SignalGenerator;
import de.torratix.carma4.core.audio.SignalGenerator.SignalChannel;
import de.torratix.carma4.core.util.AudioSettings;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GenerateIrDialog extends TorratixDialog {

	private static final long serialVersionUID = -8292486417918798873L;
	private static final String CHANNEL = "CHANNEL";
	private static final String SWEEP_LENGTH = "SWEEP_LENGTH";
	private static final String SWEEP_LEVEL = "SWEEP_LEVEL";
	private static final String SAMPLING_RATE = "SAMPLING_RATE";
	private static final String UNIT_DB = "UNIT_DB";
	private static final String OK = "OK";
	private static final String CANCEL = "CANCEL";
	private JPanel jp_content;
	private JComboBox jcobx_channel;
	private JComboBox jcobx_sweepLength;
	private JComboBox jcobx_samplingRate;
	private JSpinner jsp_sweepLevel;
	private TorratixPrefs prefs;
	/**
	 * Working copies of the current selections; each listener below updates its field and stores
	 * it in prefs immediately, so a change persists even when the dialog is then cancelled.
	 */
	private int channel;
	private int samplingRateIndex;
	private String sweepLength;
	private double sweepLevel;
	private boolean splMode = false;
	/**
	 * Settings object owned by the caller; it is written only by the OK handler, so Cancel leaves
	 * it exactly as it was passed in.
	 */
	AudioSettings irInfo;
	private JButton jB_ok;
	private JCheckBox cbx_splMode;
	/**
	 * When true the dialog is used for importing rather than generating, which disables the level
	 * control and fixes the level at 0 dB on OK.
	 */
	private boolean importIr;

	/*
	 * GUI creation.
	 */
	public GenerateIrDialog(TorratixFrame frame, AudioSettings irInfo) {
		// Delegates to the full constructor in generate mode (importIr false).
		this(frame, irInfo, false);
	}

	public GenerateIrDialog(Frame frame, AudioSettings irInfo, boolean importIr) {

		// The title must be chosen inline because the super call has to come first, before the
		// importIr field can be assigned.
		super(frame, importIr ? Localizer.translate("IMPORT_IMPULSE_RESPONSE")
				: Localizer.translate("GENERATE_IMPULSE_RESPONSE"), true);

		this.irInfo = irInfo;
		this.importIr = importIr;

		this.prefs = Carma4Settings.getInstance().getApplicationPrefs();

		// Alias for this instance so the anonymous listeners can reach the dialog's fields.
		GenerateIrDialog dialog = this;
		this.setLayout(new BorderLayout());

		this.jp_content = new JPanel(new GridBagLayout());
		this.jp_content.setBorder(new EmptyBorder(10, 10, 10, 10));
		this.add(this.jp_content, BorderLayout.CENTER);

		GridBagConstraints gbc;

		boolean flag = Carma4Defaults.flag;

		/*
		 * Signal settings: channel, sweep length, sweep level and sampling rate
		 */
		{
			JLabel jl_percentOfSignal = new JLabel(Localizer.translate(GenerateIrDialog.CHANNEL));
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 0.25;
			gbc.insets = new Insets(0, 1, 5, 5);
			this.jp_content.add(jl_percentOfSignal, gbc);

			// Defaults to index 2 and is passed straight to setSelectedIndex, so a stored value
			// must lie within the SignalChannel values; unlike the sampling-rate index it is not
			// clamped.
			this.channel = this.prefs.getInt("IR_GENERATOR_CHANNEL", 2);
			SignalChannel[] channels = SignalGenerator.SignalChannel.values();
			String[] s = new String[channels.length];
			for (int i = 0; i < channels.length; i++) {
				s[i] = Localizer.translate(channels[i].name());
			}
			this.jcobx_channel = new JComboBox(s);
			this.jcobx_channel.setSelectedIndex(this.channel);
			this.jcobx_channel.addItemListener(new ItemListener() {

				@Override
				public final void itemStateChanged(ItemEvent e) {
					dialog.channel = dialog.jcobx_channel.getSelectedIndex();
					dialog.prefs.putInt("IR_GENERATOR_CHANNEL", dialog.channel);
				}
			});

			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			gbc.gridx = 1;
			gbc.gridy = 0;
			gbc.weightx = 0.25;
			gbc.insets = new Insets(0, 0, 5, 0);
			this.jp_content.add(this.jcobx_channel, gbc);

			JLabel jl_sweepDuration = new JLabel(Localizer.translate(GenerateIrDialog.SWEEP_LENGTH));
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
			gbc.gridx = 2;
			gbc.gridy = 0;
			gbc.weightx = 0.25;
			gbc.insets = new Insets(0, 25, 5, 5);
			this.jp_content.add(jl_sweepDuration, gbc);

			// The stored string is matched against the fixed item list; the OK handler later uses
			// the selected index, not this string, to compute the sample count.
			this.sweepLength = this.prefs.getString("IR_GENERATOR_LENGTH", "64k");
			this.jcobx_sweepLength = new JComboBox(new String[] { "32k", "64k", "128k", "256k", "512k" });
			this.jcobx_sweepLength.setSelectedItem(this.sweepLength);
			this.jcobx_sweepLength.addItemListener(new ItemListener() {

				@Override
				public final void itemStateChanged(ItemEvent e) {
					dialog.sweepLength = (String) dialog.jcobx_sweepLength.getSelectedItem();
					dialog.prefs.put("IR_GENERATOR_LENGTH", dialog.sweepLength);
				}
			});

			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 3;
			gbc.gridy = 0;
			gbc.weightx = 0.25;
			gbc.insets = new Insets(0, 0, 5, 0);
			this.jp_content.add(this.jcobx_sweepLength, gbc);

			JLabel jl_sweepLevel = new JLabel(Localizer.translate(GenerateIrDialog.SWEEP_LEVEL) + " ("
					+ Localizer.translate(GenerateIrDialog.UNIT_DB) + ")");
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.insets = new Insets(0, 1, 5, 10);
			this.jp_content.add(jl_sweepLevel, gbc);

			this.sweepLevel = this.prefs.getDouble("IR_GENERATOR_LEVEL", 0.0);
			this.jsp_sweepLevel = new JSpinner();
			// Level in dB, limited to -320..320 in steps of 0.1.
			this.jsp_sweepLevel.setModel(new SpinnerNumberModel(this.sweepLevel, -320.0, 320.0, 0.1));
			((JSpinner.DefaultEditor) this.jsp_sweepLevel.getEditor()).getTextField().setEditable(false);
			((JSpinner.DefaultEditor) this.jsp_sweepLevel.getEditor()).getTextField().setHorizontalAlignment(
					SwingConstants.RIGHT);
			this.jsp_sweepLevel.addChangeListener(new ChangeListener() {

				@Override
				public final void stateChanged(ChangeEvent e) {
					dialog.sweepLevel = ((SpinnerNumberModel) dialog.jsp_sweepLevel.getModel()).getNumber().floatValue();
					dialog.prefs.putDouble("IR_GENERATOR_LEVEL", dialog.sweepLevel);
				}
			});
			// Replaces the default editor with one showing one decimal place; its text field is
			// made read-only, so only the spinner arrows change the value.
			JSpinner.NumberEditor jse = new JSpinner.NumberEditor(this.jsp_sweepLevel, "0.0");
			this.jsp_sweepLevel.setEditor(jse);
			jse.getTextField().setEditable(false);
			// Re-applies the stored level after swapping editors so the new editor displays it.
			this.jsp_sweepLevel.setValue(this.sweepLevel);
			if (this.importIr) {
				this.jsp_sweepLevel.setEnabled(false);
			}

			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 1;
			gbc.gridy = 1;
			gbc.insets = new Insets(0, 0, 5, 0);
			this.jp_content.add(this.jsp_sweepLevel, gbc);

			JLabel jl_samplingRate = new JLabel(Localizer.translate(GenerateIrDialog.SAMPLING_RATE));
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
			gbc.gridx = 2;
			gbc.gridy = 1;
			gbc.insets = new Insets(0, 25, 5, 5);
			this.jp_content.add(jl_samplingRate, gbc);

			CARMA_SAMPLING_RATES[] rates = Carma4Defaults.CARMA_SAMPLING_RATES.values();
			String[] samplingRatesStrings = new String[rates.length];
			for (int i = 0; i < samplingRatesStrings.length; i++) {
				samplingRatesStrings[i] = Localizer.translate(rates[i].name());
			}
			// clamp a stored index to the available sampling rates
			this.samplingRateIndex = this.prefs.getInt("IR_GENERATOR_SAMPLING_RATE", 1);
			// Math.min caps the index only from above: with four rates (indices 0 to 3) a stored 7
			// becomes 3, while a negative stored value passes through unchanged.
			this.samplingRateIndex = Math.min(this.samplingRateIndex, samplingRatesStrings.length - 1);
			this.jcobx_samplingRate = new JComboBox(samplingRatesStrings);
			this.jcobx_samplingRate.setSelectedIndex(this.samplingRateIndex);
			this.jcobx_samplingRate.addItemListener(new ItemListener() {

				@Override
				public final void itemStateChanged(ItemEvent e) {
					dialog.samplingRateIndex = dialog.jcobx_samplingRate.getSelectedIndex();
					dialog.prefs.putInt("IR_GENERATOR_SAMPLING_RATE", dialog.samplingRateIndex);
				}
			});

			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.insets = new Insets(0, 0, 5, 0);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 3;
			gbc.gridy = 1;
			this.jp_content.add(this.jcobx_samplingRate, gbc);
		}

		/*
		 * Ok-Cancel-Buttons
		 */
		{
			JPanel jp_buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));

			this.jB_ok = new JButton(Localizer.translate(GenerateIrDialog.OK));
			this.jB_ok.setFont(this.jB_ok.getFont().deriveFont(this.jB_ok.getFont().getStyle() | Font.BOLD));
			this.jB_ok.addActionListener(new ActionListener() {

				@Override
				public final void actionPerformed(ActionEvent e) {

					SignalChannel[] channels = SignalChannel.values();
					String[] channelNames;
					/*
					 * any selection other than a single channel uses the first
					 * two channels
					 */
					if (dialog.channel != 0 && dialog.channel != 1) {
						channelNames = new String[] { channels[0].name(), channels[1].name() };
					} else {
						// Index 0 or 1 selects exactly one channel, named by its enum constant.
						channelNames = new String[] { channels[dialog.channel].name() };
					}

					dialog.irInfo.setChannelNames(channelNames);

					// The combo items are ordered as successive powers of two starting at 2^15, so
					// index 0 ("32k") gives 32768 samples and index 4 ("512k") gives 524288;
					// reordering the item list would break this mapping.
					int sweepLengthInSamples = (int) Math.pow(2, 15 + dialog.jcobx_sweepLength.getSelectedIndex());
					dialog.irInfo.setBufferSize(sweepLengthInSamples);

					if (dialog.importIr) {
						// In import mode the spinner is disabled and the level is fixed at 0 dB,
						// giving a threshold of exactly 1.0 below.
						dialog.sweepLevel = 0.0;
					}
					// Converts dB to a linear amplitude factor as 10^(dB/20), e.g. -6 dB gives
					// about 0.501 and 0 dB gives 1.0.
					dialog.irInfo.setThreshold(Math.pow(10.0, dialog.sweepLevel / 20.0));
					dialog.irInfo.setSampleRate(CARMA_SAMPLING_RATES.rateAt(dialog.samplingRateIndex));
					dialog.irInfo.setEnabled(true);

					dialog.irInfo.setSplMode(dialog.splMode);

					// Closes the dialog only after every field of irInfo has been set.
					dialog.dispose();
				}
			});
			jp_buttons.add(this.jB_ok);

			JButton jB_cancel = new JButton(Localizer.translate(GenerateIrDialog.CANCEL));
			jB_cancel.setFont(this.jB_ok.getFont());
			jB_cancel.addActionListener(new ActionListener() {

				@Override
				public final void actionPerformed(ActionEvent e) {
					// Closes without touching irInfo, so its enabled flag is not set by this
					// dialog.
					dialog.dispose();
				}
			});
			jp_buttons.add(jB_cancel);

			gbc = new GridBagConstraints();
			gbc.gridwidth = 4;
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridy = 2;
			gbc.insets = new Insets(10, 0, 0, 0);
			this.jp_content.add(jp_buttons, gbc);
		}

		// Sizes the window to its contents, then makes OK the default button so Enter confirms.
		this.pack();
		this.getRootPane().setDefaultButton(this.jB_ok);
		this.jB_ok.requestFocusInWindow();
	}
}
