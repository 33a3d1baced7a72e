/*
 * Builds the modal settings dialog for the spectrum analyser plot and pushes each choice into the
 * analysis code. The FFT size, smoothing and window combos use the dialog itself as item listener,
 * and onSelectionChanged copies all three into the panel's SpectrumAnalyser before refreshing the
 * panel. The distortion unit, weighting and high-pass combos each have their own listener, which
 * sets a static analyser value and stores the chosen index in the application preferences. RTA
 * mode, averaging type and the three visible-curve checkboxes update the measurement, the owning
 * SpectrumAnalyserDialog and the shared static trace mask. The constructor loads the current
 * values through loadSettings before clearing init, so listeners that test init ignore those
 * programmatic selections.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.data.CarmaFreqBandFactory;
import de.torratix.carma4.core.data.CarmaFreqBandFactory.FreqBands;
import de.torratix.carma4.core.math.Averager.AverageType;
import de.torratix.carma4.core.math.DistortionCalculator;
import de.torratix.carma4.core.math.DistortionInfo.DistortionFormat;
import de.torratix.carma4.core.math.WeightingFunction.SplWeighting;
import de.torratix.carma4.core.math.WindowFunction;
import de.torratix.carma4.core.math.WindowFunction.WindowType;
import de.torratix.carma4.core.measurement.SpectrumAnalyser;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.DataPanelSpectrumAnalyser;
import de.torratix.carma4.gui.util.FractionUtil;
import de.torratix.tools.TorratixPrefs;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Settings dialog for the spectrum analyser plot.
 */

public class PlotSettingsDialogSpectrum extends PlotSettingsDialog {

	private static final long				serialVersionUID	= 1L;

	private JComboBox						jcobx_Smoothing;
	private JComboBox						jcobx_window;
	private JComboBox						jcobx_fftSize;
	private JComboBox						jcobx_distortionScale;
	private JComboBox						jcobx_eqNumber;
	private JComboBox						jcobx_weighting;
	/**
	 * Application preferences that keep the distortion, weighting and high-pass combo indices
	 * across runs, each stored as a plain int under the key used in its listener.
	 */
	private TorratixPrefs					prefs				= Carma4Settings.getInstance().getApplicationPrefs();

	private JCheckBox						jcbx_original;
	private JCheckBox						jcbx_corrected;
	private JCheckBox						jcbx_rtaPlot;

	private JComboBox						jcobx_averageType;
	private JComboBox						jcobx_rtaMode;

	/**
	 * One listener instance is shared by all three visible-curve checkboxes. It rebuilds the whole
	 * mask from every box rather than toggling a single bit.
	 */
	private VisibleCurvesListener			cbxListener;

	private SpectrumAnalyserDialog			spectrumAnalyserDialog;

	public PlotSettingsDialogSpectrum(JDialog dialog, final DataPanel panel) {
		super(dialog, "SETTINGS", panel);
		PlotSettingsDialogSpectrum self = this;
		// The owner must be a SpectrumAnalyserDialog, or this cast throws ClassCastException. The
		// RTA and averaging listeners call refreshControls on it.
		spectrumAnalyserDialog = (SpectrumAnalyserDialog) owner;

		// ###############################################
		// ##### FFT-SETTINGS ######
		// ###############################################
		JPanel jp_fftSettings = new JPanel(new GridBagLayout());
		jp_fftSettings.setBorder(createTitledBorder(Localizer.translate("FFT_SETTINGS"), Carma4Defaults.smallFont));
		JLabel jlbl_Smoothing;
		GridBagConstraints gbc;
		jlbl_Smoothing = new JLabel(Localizer.translate("SMOOTHING"));
		(gbc = new GridBagConstraints()).anchor = GridBagConstraints.WEST;
		// The 15 pixel right inset separates the label column from the combo column. The combo's
		// cell resets it to zero because the same constraints object is reused.
		gbc.insets = new Insets(0, 0, 0, 15);
		jp_fftSettings.add(jlbl_Smoothing, gbc);
		(self.jcobx_Smoothing = new JComboBox<>(Localizer.translateAll(Carma4Defaults.smoothingFractions)))
				.addItemListener(self);
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;

		jp_fftSettings.add(self.jcobx_Smoothing, gbc);

		JLabel jlbl_fftSize;
		jlbl_fftSize = new JLabel(Localizer.translate("FFT_SIZE"));
		gbc.insets = labelInsets;
		gbc.gridx = 0;
		gbc.gridy = 1;
		jp_fftSettings.add(jlbl_fftSize, gbc);
		// the two largest FFT sizes are not offered here
		String[] newFFTSizes = new String[Carma4Defaults.fftSizes.length - 2];
		for (int i = 0; i < newFFTSizes.length; i++)
			newFFTSizes[i] = Localizer.translate(Carma4Defaults.fftSizes[i]);
		(self.jcobx_fftSize = new JComboBox<>(newFFTSizes)).addItemListener(self);
		gbc.insets = fieldInsets;
		gbc.gridx = 1;
		gbc.gridy = 1;
		jp_fftSettings.add(self.jcobx_fftSize, gbc);

		JLabel jlbl_window;
		jlbl_window = new JLabel(Localizer.translate("WINDOW_FUNCTION"));
		gbc.insets = labelInsets;
		gbc.gridx = 0;
		gbc.gridy = 2;
		jp_fftSettings.add(jlbl_window, gbc);
		(self.jcobx_window = new JComboBox<>(WindowFunction.allWindowTypes())).addItemListener(self);
		// Fixes the width at 145 pixels and keeps the natural height. The distortion and weighting
		// combos reuse this height so the columns line up.
		self.jcobx_window.setPreferredSize(new Dimension(145,
				self.jcobx_window.getPreferredSize().height));
		gbc.insets = fieldInsets;
		gbc.gridx = 1;
		gbc.gridy = 2;
		jp_fftSettings.add(self.jcobx_window, gbc);

		self.jp_top.add(jp_fftSettings);
		self.jp_top.add(Box.createRigidArea(new Dimension(5, 5)));

		// ###############################################
		// ##### DISTORTION-SETTINGS #####
		// ###############################################
		JPanel jp_distortionSettings = new JPanel(new GridBagLayout());
		jp_distortionSettings.setBorder(createTitledBorder(Localizer.translate("DISTORTION"),
				Carma4Defaults.smallFont));

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 0, 0, 15);

		JLabel jlbl_unit = new JLabel(Localizer.translate("UNIT"));
		jp_distortionSettings.add(jlbl_unit, gbc);
		// Items are built in DistortionFormat.values() order, so a combo index equals the enum
		// ordinal. That lets setSelectedIndex take ordinal() and lets the listener map the index
		// back through values().
		String[] nDistortionFormats = new String[DistortionFormat.values().length];
		for (int i = 0; i < nDistortionFormats.length; i++){
			nDistortionFormats[i] = Localizer.translate(DistortionFormat.values()[i].name());
		}
		self.jcobx_distortionScale = new JComboBox(nDistortionFormats);
		self.jcobx_distortionScale.setSelectedIndex(DistortionCalculator.getDistortionFormat().ordinal());
		self.jcobx_distortionScale.setPreferredSize(new Dimension(145,
				self.jcobx_window.getPreferredSize().height));
		// The listener is added after the initial setSelectedIndex, so loading the current format
		// does not write it back to the preferences.
		self.jcobx_distortionScale.addItemListener(new ItemListener() {
			public final void itemStateChanged(ItemEvent e) {
				// Only SELECTED events act. The DESELECTED event for the previous item is ignored,
				// so each change is applied and saved once.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					int selIndex = self.jcobx_distortionScale.getSelectedIndex();
					DistortionCalculator.setDistortionFormat(DistortionFormat.values()[selIndex]);
					// The stored value is an enum ordinal, so reordering DistortionFormat changes
					// what an already saved preference selects.
					self.prefs.putInt("SPECTRUM_ANALYSER_DISTORTION_FORMAT", selIndex);
				}
			}
		});
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		jp_distortionSettings.add(self.jcobx_distortionScale, gbc);

		// Weighting
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.gridy = 1;
		gbc.insets = labelInsets;

		JLabel jlbl_weighting = new JLabel(Localizer.translate("WEIGHTING"));
		jp_distortionSettings.add(jlbl_weighting, gbc);
		String[] nWeightingFormats = new String[SplWeighting.values().length];
		for (int i = 0; i < nWeightingFormats.length; i++) {
			// Weighting names come from toString() and are not passed through the Localizer,
			// unlike the other combo labels.
			nWeightingFormats[i] = SplWeighting.values()[i].toString();
		}
		self.jcobx_weighting = new JComboBox(nWeightingFormats);
		self.jcobx_weighting.setSelectedIndex(SpectrumAnalyser.getSplWeighting().ordinal());
		self.jcobx_weighting.setPreferredSize(new Dimension(145,
				self.jcobx_window.getPreferredSize().height));
		self.jcobx_weighting.addItemListener(new ItemListener() {
			public final void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					int selIndex = self.jcobx_weighting.getSelectedIndex();
					SpectrumAnalyser.setSplWeightingIndex(selIndex);
					self.prefs.putInt("SPECTRUM_ANALYSER_WEIGHTING", selIndex);
				}
			}
		});
		gbc = new GridBagConstraints();
		gbc.insets = fieldInsets;
		gbc.gridx = 1;
		gbc.gridy = 1;
		jp_distortionSettings.add(self.jcobx_weighting, gbc);

		// HighPass
		JLabel jlbl_highPass = new JLabel(Localizer.translate("HIGH_PASS_FILTER"));
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = labelInsets;
		gbc.gridx = 0;
		gbc.gridy = 2;
		jp_distortionSettings.add(jlbl_highPass, gbc);
		// Each label is the frequency value followed by a space and the translated UNIT_HZ text,
		// so an entry of 20 becomes "20 " plus that unit.
		String[] nEqFrequencies = new String[SpectrumAnalyser.eqFreqs.length];
		for (int i = 0; i < nEqFrequencies.length; i++) {
			nEqFrequencies[i] = SpectrumAnalyser.eqFreqs[i] + " "
					+ Localizer.translate("UNIT_HZ");
		}
		self.jcobx_eqNumber = new JComboBox(nEqFrequencies);
		// The default of 0 selects the first frequency. A stored index outside the list makes
		// setSelectedIndex throw IllegalArgumentException.
		int savedIndex = self.prefs.getInt("SPECTRUM_ANALYSER_HIGH_PASS_FREQ", 0);
		self.jcobx_eqNumber.setSelectedIndex(savedIndex);
		self.jcobx_eqNumber.addItemListener(new ItemListener() {
			public final void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					int selIndex = self.jcobx_eqNumber.getSelectedIndex();
					self.prefs.putInt("SPECTRUM_ANALYSER_HIGH_PASS_FREQ", selIndex);
					// The index is stored first, then rebuildEqBands runs with no arguments, so
					// the rebuild only sees the new frequency through the state set on this line.
					SpectrumAnalyser.setEqFreqIndex(selIndex);
					SpectrumAnalyser.rebuildEqBands();
				}
			}
		});
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.insets = fieldInsets;
		jp_distortionSettings.add(self.jcobx_eqNumber, gbc);

		self.jp_top.add(jp_distortionSettings);

		// ###############################################
		// ##### RTA-SETTINGS #####
		// ###############################################
		JPanel jp_rta = new JPanel(new GridBagLayout());
		jp_rta.setBorder(createTitledBorder(Localizer.translate("RTA_ANALYSER"), Carma4Defaults.smallFont));

		JLabel jlbl_rta = new JLabel(Localizer.translate("MODE"));
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = labelInsets;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		jp_rta.add(jlbl_rta, gbc);
		self.jcobx_rtaMode = new JComboBox<>(CarmaFreqBandFactory.FreqBands.values());
		self.jcobx_rtaMode.setPreferredSize(new Dimension(145,
				self.jcobx_rtaMode.getPreferredSize().height));
		self.jcobx_rtaMode.addItemListener(new ItemListener() {
			public final void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// Skips selections made by loadSettings while the constructor is still
					// running.
					if (init)
						return;
					int selIndex = self.jcobx_rtaMode.getSelectedIndex();
					SpectrumAnalyser measurement = ((DataPanelSpectrumAnalyser) dataPanel)
							.getSpectrumMeasurement();
					// The combo holds the FreqBands constants themselves, so the selected item is
					// passed on directly without an index lookup.
					measurement.setFreqBands(
							(FreqBands) self.jcobx_rtaMode.getSelectedItem());
					// Keeps the owning analyser dialog's own controls in step with the new band
					// setting.
					spectrumAnalyserDialog.refreshControls();
					// The first FreqBands constant disables the RTA checkbox. The box keeps its
					// checked state, and bit 4 of the trace mask is left as it is.
					jcbx_rtaPlot.setEnabled(selIndex > 0);
				}
			}
		});
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.insets = fieldInsets;
		jp_rta.add(self.jcobx_rtaMode, gbc);

		self.jp_top.add(jp_rta);

		// ###############################################
		// ##### AVERAGETYPE-SETTINGS #####
		// ###############################################
		JPanel jp_averageType = new JPanel(new GridBagLayout());
		jp_averageType.setBorder(createTitledBorder(Localizer.translate("AVERAGE_AND_PEAK_HOLD"),
				Carma4Defaults.smallFont));

		JLabel jlbl_averageType = new JLabel(Localizer.translate("TYPE"));
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = labelInsets;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		jp_averageType.add(jlbl_averageType, gbc);
		self.jcobx_averageType = new JComboBox<>(AverageType.values());
		self.jcobx_averageType.setPreferredSize(new Dimension(145,
				self.jcobx_averageType.getPreferredSize().height));
		self.jcobx_averageType.addItemListener(new ItemListener() {
			public final void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					if (init)
						return;
					int selIndex = self.jcobx_averageType.getSelectedIndex();
					SpectrumAnalyser measurement = ((DataPanelSpectrumAnalyser) dataPanel)
							.getSpectrumMeasurement();
					// Re-applies the band mode from the RTA combo before the average type, so the
					// measurement always gets both settings together.
					measurement.setFreqBands(
							(FreqBands) self.jcobx_rtaMode.getSelectedItem());
					measurement.setAverageType(
							(AverageType) self.jcobx_averageType.getSelectedItem());
					spectrumAnalyserDialog.refreshControls();
					// The first AverageType constant disables the average checkbox, mirroring the
					// rule loadSettings applies at startup.
					jcbx_corrected.setEnabled(selIndex > 0);
				}
			}
		});
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.insets = fieldInsets;
		jp_averageType.add(self.jcobx_averageType, gbc);

		self.jp_top.add(jp_averageType);

		// ###############################################
		// ##### VISIBLE-CURVES #####
		// ###############################################
		JPanel jp_visibleCurves = new JPanel(new GridBagLayout());
		jp_visibleCurves.setBorder(createTitledBorder(Localizer.translate("VISIBLE_CURVES"), Carma4Defaults.smallFont));

		cbxListener = new VisibleCurvesListener();

		JLabel jlbl_measured = new JLabel(Localizer.translate("MEASURED"));
		jlbl_measured.setOpaque(true);
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 0, 15);
		gbc.weightx = 1;
		jp_visibleCurves.add(jlbl_measured, gbc);
		self.jcbx_original = new JCheckBox();
		self.jcbx_original.addItemListener(cbxListener);
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridx = 1;
		gbc.weightx = 1;
		gbc.gridy = 0;
		jp_visibleCurves.add(self.jcbx_original, gbc);

		JLabel jlbl_average = new JLabel(Localizer.translate("AVERAGE_AND_PEAK_HOLD"));
		gbc.insets = labelInsets;
		gbc.gridx = 0;
		gbc.gridy = 1;
		jp_visibleCurves.add(jlbl_average, gbc);
		jcbx_corrected = new JCheckBox();
		jcbx_corrected.addItemListener(cbxListener);
		gbc.insets = fieldInsets;
		gbc.gridx = 1;
		gbc.gridy = 1;
		jp_visibleCurves.add(jcbx_corrected, gbc);

		JLabel jlbl_rtaPlot = new JLabel(Localizer.translate("RTA_ANALYSER"));
		gbc.insets = labelInsets;
		gbc.gridx = 0;
		gbc.gridy = 2;
		jp_visibleCurves.add(jlbl_rtaPlot, gbc);
		jcbx_rtaPlot = new JCheckBox();
		jcbx_rtaPlot.addItemListener(cbxListener);
		gbc.insets = fieldInsets;
		gbc.gridx = 1;
		gbc.gridy = 2;
		jp_visibleCurves.add(jcbx_rtaPlot, gbc);

		self.jp_top.add(jp_visibleCurves);
		loadSettings();
		// Cleared only after loadSettings, so every setSelected and setSelectedIndex made while
		// loading is ignored by the guarded listeners.
		self.init = false;
		setModal(true);
	}

	/**
	 * Copies the measurement's current state into the controls. FFT size and smoothing are matched
	 * by text, while window, averaging and RTA mode are matched by enum ordinal. Ordinal matching
	 * requires those combos to list their types in declaration order.
	 */
	public final void loadSettings() {
		SpectrumAnalyser measurement = ((DataPanelSpectrumAnalyser) dataPanel)
				.getSpectrumMeasurement();

		String fftSize = new StringBuilder(
				String.valueOf(measurement.getFftSize())).toString();
		// If this text is not among the items, the non-editable combo keeps its current selection,
		// for example when the measurement uses one of the two sizes left out of the list.
		jcobx_fftSize.setSelectedItem(fftSize);

		// The fraction must format to exactly one of the translated smoothingFractions entries to
		// be selected.
		String smoothing = FractionUtil.fractionToString(measurement.getSmoothing());
		jcobx_Smoothing.setSelectedItem(smoothing);

		jcobx_window.setSelectedIndex(measurement.getWindowType().ordinal());

		// Averaging type and band mode are read from static SpectrumAnalyser getters, not from the
		// panel's measurement.
		int average = SpectrumAnalyser.getAverageType().ordinal();
		jcobx_averageType.setSelectedIndex(average);
		int rta = SpectrumAnalyser.getFreqBands().ordinal();
		jcobx_rtaMode.setSelectedIndex(rta);

		// trace mask bits: 1 = measured, 2 = average/peak hold, 4 = RTA
		jcbx_original.setSelected((DataPanelSpectrumAnalyser.traceMask&1)!=0);
		jcbx_corrected.setSelected((DataPanelSpectrumAnalyser.traceMask&2)!=0);
		jcbx_rtaPlot.setSelected((DataPanelSpectrumAnalyser.traceMask&4)!=0);

		// Enable states follow the same index greater than zero rule as the averaging and RTA
		// listeners.
		jcbx_corrected.setEnabled(average > 0);
		jcbx_rtaPlot.setEnabled(rta > 0);
	}

	@Override
	public final void onSelectionChanged() {
		// Applies window, FFT size and smoothing together whichever combo changed, then refreshes
		// the panel so the plot is redrawn.
		SpectrumAnalyser measurement = ((DataPanelSpectrumAnalyser) dataPanel)
				.getSpectrumMeasurement();
		measurement
				.setWindowType((WindowType) jcobx_window.getSelectedItem());

		// The selected text must be a plain integer, or parseInt throws NumberFormatException.
		int fftSize = Integer.parseInt(jcobx_fftSize.getSelectedItem().toString());
		measurement.setFftSize(fftSize);
		// stringToFraction reverses the fractionToString conversion used in loadSettings.
		measurement.setSmoothing(
				FractionUtil.stringToFraction(jcobx_Smoothing.getSelectedItem().toString()));
		dataPanel.refresh();
	}

	class VisibleCurvesListener implements ItemListener {

		PlotSettingsDialogSpectrum dialog;

		VisibleCurvesListener() {
			dialog = PlotSettingsDialogSpectrum.this;
		}

		public void itemStateChanged(ItemEvent ev) {
			// Without this guard, the setSelected calls in loadSettings would recompute the mask
			// while the later boxes are still unchecked, clearing their bits.
			if (dialog.init)
				return;
			// With measured and RTA checked and average unchecked, the mask is 1 + 0 + 4 = 5.
			int mask = (dialog.jcbx_original.isSelected() ? 1 : 0) +
					(dialog.jcbx_corrected.isSelected() ? 2 : 0) +
					(dialog.jcbx_rtaPlot.isSelected() ? 4 : 0);
			DataPanelSpectrumAnalyser.traceMask =mask;
		}
	}
}
