/*
 * Builds a modal dialog that drives a SpectrumAnalyser measurement. A header row of controls for
 * channel, signal form, frequency, level and balance pushes each change straight into the
 * measurement through listeners, while the centre shows a MainPanelSpectumAnalyser. The
 * constructor fills each control from the measurement's current settings, registers the selected
 * data panel with the main window and restores the geometry kept in static fields. Play and stop
 * call the measurement and then switch the dialog state, which decides which of the two buttons is
 * enabled. closeDialog saves the geometry, finishes the measurement and clears the main window's
 * data panel, and refreshControls re-derives the averaging buttons and menu export items from the
 * analyser's static settings.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.core.action.ExportDataPanelImageAction;
import de.torratix.carma4.core.action.ExportRtaAction;
import de.torratix.carma4.core.action.ExportSpectrumAction;
import de.torratix.carma4.core.action.ImportFrdAction;
import de.torratix.carma4.core.audio.SignalGenerator;
import de.torratix.carma4.core.math.Averager;
import de.torratix.carma4.core.measurement.AudioMeasurement;
import de.torratix.carma4.core.measurement.SpectrumAnalyser;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.MainPanelSpectumAnalyser;
import de.torratix.rcp.core.util.FormatUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.pushingpixels.substance.api.DecorationAreaType;
import org.pushingpixels.substance.api.SubstanceLookAndFeel;

/**
 * Dialog for the signal generator and spectrum analyser.
 */
public class SpectrumAnalyserDialog extends CarmaMainPanelDialog {

	private static final long serialVersionUID = 1L;

	private JButton jb_playSignal;
	private JButton jb_stop;

	private JComboBox jcobx_signal;
	private JSpinner jsp_sweepLevel;
	protected JComboBox jcobx_channel;
	private JSpinner jsp_freq;
	private JSpinner jsp_balance;

	private SpectrumAnalyser spectrumMeasurement;
	/**
	 * Static, so shared by every instance of the dialog; both fields are written together only in
	 * closeDialog and read by the constructor to reopen the dialog where it was last closed.
	 */
	private static Dimension lastSize;
	private static Point lastLocation;

	/**
	 * Created at the start of the constructor because refreshControls, called at the end of it,
	 * uses this field through refreshExportItems.
	 */
	private SpectrumAnalyserMenuBar menuBar;

	private JToggleButton jb_startStopAverager;
	private JButton jb_resetAverager;

	/**
	 * Constructor.
	 * 
	 * @param mainWinController
	 *            Controller of the main window.
	 * @param measurement
	 *            Spectrum analyser measurement.
	 */
	public SpectrumAnalyserDialog(MainWindowController mainWinController, SpectrumAnalyser measurement) {

		// window settings
		super(mainWinController.getFrame(), Localizer.translate("GENERATOR_AND_SPECTRUM_ANALYSER"), true);
		// Stored before any listener is built, because every listener reads the measurement
		// through this field.
		this.spectrumMeasurement = measurement;

		this.menuBar = new SpectrumAnalyserMenuBar(this);
		this.setJMenuBar(menuBar);

		// *************************************************************************************************************
		// create other elements

		final SpectrumAnalyserDialog self = this;

		this.setLayout(new BorderLayout());

		// average start stop
		jb_startStopAverager = new JToggleButton(Localizer.translate("START_STOP_AVERAGING"));
		jb_startStopAverager.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {

				// The toggle's selected state is passed straight on, so averaging runs only while
				// the button stays pressed.
				self.spectrumMeasurement.setAveragingEnabled(jb_startStopAverager.isSelected());
			}
		});
		// getAverageType is static, so the result does not depend on this particular measurement;
		// manual start and stop only makes sense for the LINEAR_MANUALLY type.
		jb_startStopAverager.setEnabled(SpectrumAnalyser.getAverageType() == Averager.AverageType.LINEAR_MANUALLY);

		// average reset
		jb_resetAverager = new JButton(Localizer.translate("RESET_AVERAGE_AND_PEAK_HOLD"));
		jb_resetAverager.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				self.spectrumMeasurement.resetAverager();
			}
		});
		// Reset is offered for every averaging type except NO_AVERAGING.
		jb_resetAverager.setEnabled(SpectrumAnalyser.getAverageType() != Averager.AverageType.NO_AVERAGING);

		mainPanel = new MainPanelSpectumAnalyser(self, spectrumMeasurement);
		// This panel is refreshed once the constructor has registered it with the main window.
		dataPanel = mainPanel.getSelectedDataPanel();

		// Used by pack when no earlier size is known, so the first opening shows a 985 x 620 graph
		// area plus the header row.
		mainPanel.setPreferredSize(new Dimension(985, 620));
		this.add(mainPanel, BorderLayout.CENTER);

		JPanel settingsPanel = new JPanel(new GridBagLayout());
		settingsPanel.setBorder(new EmptyBorder(10, 6, 10, 2));
		SubstanceLookAndFeel.setDecorationType(settingsPanel, DecorationAreaType.HEADER);
		self.add(settingsPanel, BorderLayout.NORTH);

		// channel
		JLabel jl_channel = new JLabel(Localizer.translate("CHANNEL"));
		Font fontRegularBold = jl_channel.getFont().deriveFont(jl_channel.getFont().getStyle() | java.awt.Font.BOLD);
		jl_channel.setFont(fontRegularBold);
		GridBagConstraints gbc_jl_channel = new GridBagConstraints();
		gbc_jl_channel.insets = new Insets(0, 0, 0, 5);
		settingsPanel.add(jl_channel, gbc_jl_channel);

		// channel list
		String[] channelsNames = new String[SignalGenerator.SignalChannel.values().length];
		// Names follow the enum's declaration order, so a combo index equals the enum ordinal, and
		// that index is what the listener passes to setChannel; getChannel must give an index in
		// range, or setSelectedIndex throws IllegalArgumentException.
		for (int i = 0; i < SignalGenerator.SignalChannel.values().length; i++) {
			channelsNames[i] = Localizer.translate(SignalGenerator.SignalChannel.values()[i].name());
		}
		this.jcobx_channel = new JComboBox(channelsNames);
		this.jcobx_channel.setSelectedIndex(self.spectrumMeasurement.getChannel());
		// Added after the initial selection, so setting up the combo does not write back to the
		// measurement; a user change sends both a DESELECTED and a SELECTED event, and both pass
		// the new index to setChannel.
		this.jcobx_channel.addItemListener(new ItemListener() {
			@Override
			public final void itemStateChanged(ItemEvent e) {
				self.spectrumMeasurement.setChannel(self.jcobx_channel.getSelectedIndex());
			}
		});
		GridBagConstraints gbc_jcobx_channel = new GridBagConstraints();
		settingsPanel.add(this.jcobx_channel, gbc_jcobx_channel);

		// signal label
		JLabel signal_label = new JLabel(Localizer.translate("SIGNAL"));
		signal_label.setFont(fontRegularBold);
		GridBagConstraints gbc_jl_signal_label = new GridBagConstraints();
		gbc_jl_signal_label.insets = new Insets(0, 15, 0, 5);
		settingsPanel.add(signal_label, gbc_jl_signal_label);

		// signal list
		String[] signals = new String[SignalGenerator.SignalForm.values().length];
		for (int i = 0; i < SignalGenerator.SignalForm.values().length; i++) {
			signals[i] = Localizer.translate(SignalGenerator.SignalForm.values()[i].name());
		}

		jcobx_signal = new JComboBox(signals);
		jcobx_signal.setSelectedIndex(spectrumMeasurement.getSignalIndex());
		// Added after the initial selection, like the channel listener; it only runs on user
		// changes once the constructor has finished, so jsp_freq, which is created further down,
		// already exists by then.
		jcobx_signal.addItemListener(new ItemListener() {
			@Override
			public final void itemStateChanged(ItemEvent e) {

				int signalNewIndex = self.jcobx_signal.getSelectedIndex();

				self.spectrumMeasurement.setSignalIndex(signalNewIndex);

				// set writable freq based on signal index
				boolean isFreqWritable = self.spectrumMeasurement.isTonal();
				// The frequency can only be edited while the chosen signal is tonal, and this is
				// re-checked on every signal change.
				self.jsp_freq.setEnabled(isFreqWritable);
			}
		});
		GridBagConstraints gbc_jcobx_signal = new GridBagConstraints();
		settingsPanel.add(jcobx_signal, gbc_jcobx_signal);

		// freq label
		JLabel jl_freq = new JLabel(Localizer.translate("FREQ"));
		jl_freq.setFont(fontRegularBold);
		GridBagConstraints gbc_jl_freq = new GridBagConstraints();
		gbc_jl_freq.insets = new Insets(0, 15, 0, 5);
		settingsPanel.add(jl_freq, gbc_jl_freq);

		this.jsp_freq = new JSpinner();
		// Frequency runs from 20 to 20000 Hz in steps of 0.5; the stored frequency must lie in
		// that range, or the SpinnerNumberModel constructor throws IllegalArgumentException.
		this.jsp_freq.setModel(new SpinnerNumberModel(spectrumMeasurement.getFreq(), 20.0, 20000.0, 0.5));
		this.jsp_freq.setEnabled(spectrumMeasurement.isTonal());
		this.jsp_freq.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent arg0) {
				// The model's Number is narrowed to float for setFreq, so a value such as 1000.5
				// is passed as 1000.5f.
				float freq = ((SpinnerNumberModel) jsp_freq.getModel()).getNumber().floatValue();
				spectrumMeasurement.setFreq(freq);
			}
		});

		// Shows one decimal place, which matches the 0.5 Hz step.
		JSpinner.NumberEditor editor = new JSpinner.NumberEditor(this.jsp_freq, "0.0");
		this.jsp_freq.setEditor(editor);
		// Fixed width of 80 pixels, and 2 pixels lower than the default height so the spinner
		// lines up with the header row.
		jsp_freq.setPreferredSize(new Dimension(80, jsp_freq.getPreferredSize().height - 2));
		GridBagConstraints gbc_jsp_freq = new GridBagConstraints();
		settingsPanel.add(jsp_freq, gbc_jsp_freq);

		JLabel jl_hz = new JLabel(Localizer.translate("UNIT_HZ"));
		jl_hz.setFont(fontRegularBold);
		GridBagConstraints gbc_jl_hz = new GridBagConstraints();
		gbc_jl_hz.insets = new Insets(0, 5, 0, 0);
		settingsPanel.add(jl_hz, gbc_jl_hz);

		// level label
		JLabel jl_level = new JLabel(Localizer.translate("LEVEL"));
		jl_level.setFont(fontRegularBold);
		GridBagConstraints gbc_jl_level = new GridBagConstraints();
		gbc_jl_level.insets = new Insets(0, 15, 0, 5);
		settingsPanel.add(jl_level, gbc_jl_level);

		// jsp_sweepLevel
		ArrayList levelList = FormatUtils.buildLabels(-90.0, 0.0, 1.0, "", true, "%.0f");
		jsp_sweepLevel = new JSpinner();
		jsp_sweepLevel.setModel(new SpinnerListModel(levelList));
		((JSpinner.DefaultEditor) jsp_sweepLevel.getEditor()).getTextField().setEditable(false);
		((JSpinner.DefaultEditor) jsp_sweepLevel.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.RIGHT);
		jsp_sweepLevel.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent arg0) {
				spectrumMeasurement.setSignalLevel((String) jsp_sweepLevel.getValue());
			}
		});
		// Set after the listener is added, so a change here also writes the level back to the
		// measurement; the stored level must be one of the list entries, or SpinnerListModel
		// throws IllegalArgumentException.
		jsp_sweepLevel.setValue(spectrumMeasurement.getSignalLevel());
		jsp_sweepLevel.setPreferredSize(new Dimension(60, jsp_sweepLevel.getPreferredSize().height - 2));
		GridBagConstraints gbc_jsp_sweepLevel = new GridBagConstraints();
		gbc_jsp_sweepLevel.anchor = GridBagConstraints.WEST;
		gbc_jsp_sweepLevel.insets = new Insets(0, 0, 0, 0);
		settingsPanel.add(jsp_sweepLevel, gbc_jsp_sweepLevel);

		// db label
		JLabel jl_db = new JLabel(Localizer.translate("UNIT_DB"));
		jl_db.setFont(fontRegularBold);
		GridBagConstraints gbc_jl_db = new GridBagConstraints();
		gbc_jl_db.insets = new Insets(0, 5, 0, 0);
		settingsPanel.add(jl_db, gbc_jl_db);

		// balance label
		JLabel jl_balance = new JLabel(Localizer.translate("BALANCE_LR2"));
		jl_balance.setFont(fontRegularBold);
		GridBagConstraints gbc_jl_balance = new GridBagConstraints();
		gbc_jl_balance.insets = new Insets(0, 15, 0, 5);
		settingsPanel.add(jl_balance, gbc_jl_balance);

		// balanceSpinner
		jsp_balance = new JSpinner(new SpinnerNumberModel(0.0, -60.0, 60.0, 0.1));
		jsp_balance.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent arg0) {
				double balanceDeltaLdB = ((SpinnerNumberModel) jsp_balance.getModel()).getNumber().doubleValue();
				spectrumMeasurement.setBalanceDb(balanceDeltaLdB);
			}
		});

		JSpinner.NumberEditor spinner_editor = new JSpinner.NumberEditor(jsp_balance, "0.0");
		jsp_balance.setEditor(spinner_editor);
		// Applied after the listener, so a stored balance other than 0.0 fires the listener and
		// hands the same value back to setBalanceDb.
		jsp_balance.setValue(spectrumMeasurement.getBalanceDb());
		jsp_balance.setPreferredSize(new Dimension(60, jsp_balance.getPreferredSize().height - 2));
		GridBagConstraints gbc_jsp_balance = new GridBagConstraints();
		gbc_jsp_balance.anchor = GridBagConstraints.WEST;
		gbc_jsp_balance.insets = new Insets(0, 0, 0, 0);
		settingsPanel.add(jsp_balance, gbc_jsp_balance);

		// db label
		JLabel jl_db2 = new JLabel(Localizer.translate("UNIT_DB"));
		jl_db2.setFont(fontRegularBold);
		GridBagConstraints gbc_jl_db2 = new GridBagConstraints();
		gbc_jl_db2.anchor = GridBagConstraints.WEST;
		gbc_jl_db2.insets = new Insets(0, 5, 0, 0);
		// The only header cell with horizontal weight, so it takes up all the extra width and
		// pushes the play and stop panel to the right edge.
		gbc_jl_db2.weightx = 1;
		settingsPanel.add(jl_db2, gbc_jl_db2);

		// jb_playSignal
		jb_playSignal = new JButton(Localizer.translate("PLAY"));
		jb_playSignal.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {

				// The dialog enters PLAYBACK only when startMeasurement reports success; if it
				// doesn't, play stays enabled and stop stays disabled.
				boolean started = spectrumMeasurement.startMeasurement();

				if (started) {
					self.setDialogState(DialogState.PLAYBACK);

				}
			}
		});

		// put buttons in extra panel
		JPanel jp_buttons = new JPanel();
		jp_buttons.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		GridBagConstraints gbc_jb_playSignal = new GridBagConstraints();
		jp_buttons.add(jb_playSignal);

		// jb_stop
		jb_stop = new JButton(Localizer.translate("STOP"));
		// Starts disabled to match the IDLE layout, since no playback runs when the dialog opens.
		jb_stop.setEnabled(false);
		jb_stop.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {

				// Stop does not look at a result; it always returns the buttons to the IDLE
				// layout.
				self.spectrumMeasurement.stopMeasurement();

				self.setDialogState(DialogState.IDLE);
			}
		});
		GridBagConstraints gbc_jb_stop = new GridBagConstraints();
		jp_buttons.add(jb_stop);
		GridBagConstraints gbc_jp_buttons = new GridBagConstraints();
		gbc_jp_buttons.anchor = GridBagConstraints.EAST;
		settingsPanel.add(jp_buttons, gbc_jp_buttons);

		// *************************************************************************************************************

		// register the data panel at the main window
		mainWinController.setDataPanel(mainPanel.getSelectedDataPanel());
		// Refreshed after registration so the data panel shows its current state as soon as it is
		// shown.
		dataPanel.refresh();

		// restore the last size and location of the dialog if known, otherwise pack it
		if (lastLocation != null) {
			this.setLocation(lastLocation);
			this.setSize(lastSize);
		} else {
			this.pack();
			this.setResizable(true);
		}
		// Re-applies the averager button states, clears the toggle and sets the export items from
		// the current averaging settings.
		refreshControls();
	}

	/**
	 * Saves the size and location first, then finishes the measurement and clears the main
	 * window's data panel before the superclass closes the dialog; the menu's Close item comes
	 * through here as well.
	 */
	@Override
	public final void closeDialog() {

		// remember size and location for the next opening
		SpectrumAnalyserDialog.lastSize = this.getSize();
		SpectrumAnalyserDialog.lastLocation = this.getLocation();

		// finish the measurement and reset the data panel of the main window
		this.spectrumMeasurement.finishMeasurement();
		// The cast picks the DataPanel overload of setDataPanel when passing null.
		MainWindowController.getInstance().setDataPanel((DataPanel) null);

		// forwards closing to super class
		super.closeDialog();
	}

	/**
	 * @return the spectrumMeasurement
	 */
	public final AudioMeasurement getSpectrumMeasurement() {
		// Returned under the wider AudioMeasurement type.
		return spectrumMeasurement;
	}

	/**
	 * @return the jb_startStopAverager
	 */
	public final JToggleButton getStartStopAveragerButton() {
		return jb_startStopAverager;
	}

	/**
	 * @return the jb_resetAverager
	 */
	public final JButton getResetAveragerButton() {
		return jb_resetAverager;
	}

	/**
	 * Records the state in the inherited field; states other than IDLE and PLAYBACK leave both
	 * buttons as they are.
	 */
	public final void setDialogState(DialogState state) {

		this.state = state;

		switch (state) {
		case IDLE:

			// enable play, disable stop
			jb_stop.setEnabled(false);
			jb_playSignal.setEnabled(true);

			break;

		case PLAYBACK:

			// disable play, enable stop
			jb_stop.setEnabled(true);
			jb_playSignal.setEnabled(false);

			break;
		default:
			break;
		}
	}

	/**
	 * Enables and disables the averager buttons, and refreshes the export items of the dialog menu.
	 */
	public final void refreshControls() {

		jb_startStopAverager.setEnabled(SpectrumAnalyser.getAverageType() == Averager.AverageType.LINEAR_MANUALLY);
		// setSelected does not fire ActionEvents, so this clears the button without calling
		// setAveragingEnabled on the measurement.
		jb_startStopAverager.setSelected(false);

		jb_resetAverager.setEnabled(SpectrumAnalyser.getAverageType() != Averager.AverageType.NO_AVERAGING);

		// Lets the menu bar enable or disable its export entries to match the same averaging
		// settings.
		menuBar.refreshExportItems(spectrumMeasurement);

	}

	// *********************************************************************************************************************
	// Inner class
	/**
	 * Menu bar of the <code>SpectrumAnalyserDialog</code>.
	 */
	class SpectrumAnalyserMenuBar extends JMenuBar {

		private static final long serialVersionUID = 1L;
		/**
		 * Held as the base dialog type; used to build the actions and to close the dialog.
		 */
		private CarmaMainPanelDialog dialog;

		// Items
		private JMenuItem jmi_exportSpectrum;
		private JMenuItem jmi_exportRta;

		/**
		 * Constructor.
		 * 
		 * @param dialog
		 *            <code>SpectrumAnalyserDialog</code>.
		 */
		public SpectrumAnalyserMenuBar(SpectrumAnalyserDialog dialog) {

			this.dialog = dialog;
			// Captured so the anonymous close listener can reach the dialog field.
			final SpectrumAnalyserMenuBar bar = this;

			// File menu
			JMenu fileMenu = new JMenu(Localizer.translate("FILE"));
			// The translated mnemonic must be a string KeyStroke.getKeyStroke can parse, since
			// getKeyCode is called directly on its result.
			fileMenu.setMnemonic(KeyStroke.getKeyStroke(Localizer.translate("FILE_MNEMONIC")).getKeyCode());

			// The export items are kept as fields so refreshExportItems can enable or disable them
			// later.
			jmi_exportSpectrum = new JMenuItem(new ExportSpectrumAction(this.dialog));
			fileMenu.add(jmi_exportSpectrum);

			jmi_exportRta = new JMenuItem(new ExportRtaAction(this.dialog));
			fileMenu.add(jmi_exportRta);

			fileMenu.addSeparator();

			// getOuter gives the same dialog as this.dialog, but typed as SpectrumAnalyserDialog.
			JMenuItem importFRDMenuItem = new JMenuItem(new ImportFrdAction("IMPORT_FREQUENCY_RESPONSE_DATA",
					getOuter()));
			fileMenu.add(importFRDMenuItem);

			fileMenu.addSeparator();

			JMenuItem exportVisibleGraphMenuItem = new JMenuItem(new ExportDataPanelImageAction(
					"EXPORT_VISIBLE_GRAPH_AS_JPG_OR_PNG_TOOLTIP", null, null, this.dialog, true));
			fileMenu.add(exportVisibleGraphMenuItem);

			fileMenu.addSeparator();

			JMenuItem closeItem = new JMenuItem(Localizer.translate("CLOSE"));
			closeItem.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent e) {

					// Closing goes through closeDialog, so size and location are saved and the
					// measurement is finished.
					bar.dialog.closeDialog();
				}
			});
			fileMenu.add(closeItem);

			// Adding menus
			this.add(fileMenu);
		}

		/**
		 * Spectrum export depends on the static isAveraging flag and RTA export on hasFreqBands;
		 * both are read from the class, not from the argument.
		 */
		public final void refreshExportItems(SpectrumAnalyser spectrumAnalyser) {

			jmi_exportSpectrum.setEnabled(SpectrumAnalyser.isAveraging());
			jmi_exportRta.setEnabled(SpectrumAnalyser.hasFreqBands());
		}

		/**
		 * Returns the enclosing dialog instance of this inner menu bar.
		 */
		private SpectrumAnalyserDialog getOuter() {

			return SpectrumAnalyserDialog.this;
		}

	}
}
