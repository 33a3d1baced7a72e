/*
 * Builds the settings dialog for time-domain plots, choosing its content from the type of the data
 * panel. An ETC panel gets a regression-line combo and a Schroeder-integral checkbox that drive
 * static settings of DataPanelTimeETC. Any other panel gets FFT size and window combos that drive
 * the Analyser singleton. The constructor, loadSettings and onSelectionChanged all branch on the
 * same instanceof test, so each method only touches the controls created for its branch while the
 * others stay null. All controls use the dialog itself as item listener.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.WindowFunction.WindowType;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.time.DataPanelTimeETC;
import de.torratix.carma4.gui.panels.time.DataPanelTimeETC.LinearRegressionType;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Settings dialog for time-domain plots.
 */

public class PlotSettingsDialogTime extends PlotSettingsDialog {

	private static final long			serialVersionUID	= 1L;

	// window settings
	private JComboBox					jcobx_window;

	private JComboBox					jcobx_fftSize;

	private JCheckBox					jcbx_showSchroederIntegral;

	private JComboBox					jcobx_linearRegression;

	public PlotSettingsDialogTime(final TorratixFrame parent, final DataPanel panel) {
		super(parent, "TIME_SETTINGS", panel);
		PlotSettingsDialogTime self = this;
		if (dataPanel instanceof DataPanelTimeETC) {
			JPanel jp_visibleCurves = new JPanel(new GridBagLayout());
			jp_visibleCurves.setBorder(createTitledBorder(Localizer.translate("VISIBLE_CURVES"), Carma4Defaults.smallFont));

			JLabel jlbl_regression = new JLabel(Localizer.translate("REGRESSION_LINE"));
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = new Insets(0, 0, 0, 15);
			jp_visibleCurves.add(jlbl_regression, gbc);

			self.jcobx_linearRegression = new JComboBox<>(LinearRegressionType.values());
			self.jcobx_linearRegression.addItemListener(this);
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.gridx = 1;
			gbc.gridy = 0;
			jp_visibleCurves.add(self.jcobx_linearRegression, gbc);

			JLabel jlbl_integral = new JLabel(Localizer.translate("SCHROEDER_INTEGRAL"));
			jlbl_integral.setOpaque(true);
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.insets = labelInsets;
			gbc.weightx = 1;
			gbc.gridy = 1;
			jp_visibleCurves.add(jlbl_integral, gbc);
			self.jcbx_showSchroederIntegral = new JCheckBox();
			self.jcbx_showSchroederIntegral.addItemListener(this);
			gbc.insets = fieldInsets;
			gbc.gridx = 1;
			gbc.weightx = 1;
			gbc.gridy = 1;
			jp_visibleCurves.add(self.jcbx_showSchroederIntegral, gbc);

			jp_top.add(Box.createRigidArea(new Dimension(5, 5)));
			self.jp_top.add(jp_visibleCurves);

		} else {
			JPanel jp_fftSettings = new JPanel(new GridBagLayout());
			jp_fftSettings.setBorder(createTitledBorder(Localizer.translate("FFT_SETTINGS"), Carma4Defaults.smallFont));

			JLabel jlbl_fftSize = new JLabel(Localizer.translate("FFT_SIZE"));
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = new Insets(0, 0, 0, 15);
			jp_fftSettings.add(jlbl_fftSize, gbc);

			// Offers every entry of Carma4Defaults.fftSizes, unlike the shortened list in the
			// spectrum dialog.
			self.jcobx_fftSize = new JComboBox<>(Carma4Defaults.fftSizes);
			self.jcobx_fftSize.addItemListener(this);

			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.gridx = 1;
			gbc.gridy = 0;
			jp_fftSettings.add(self.jcobx_fftSize, gbc);

			JLabel jlbl_window = new JLabel(Localizer.translate("WINDOW_FUNCTION"));
			gbc.insets = labelInsets;
			gbc.gridx = 0;
			gbc.gridy = 1;
			jp_fftSettings.add(jlbl_window, gbc);

			self.jcobx_window = new JComboBox<>(WindowType.values());
			self.jcobx_window.addItemListener(this);

			gbc.insets = fieldInsets;
			gbc.gridx = 1;
			gbc.gridy = 1;
			jp_fftSettings.add(self.jcobx_window, gbc);

			self.jp_top.add(jp_fftSettings);
		}
		loadSettings();
		// Cleared only after loadSettings, so selections made while loading can be told apart from
		// user changes by code that checks init.
		self.init = false;
	}

	public final void loadSettings() {
		if (dataPanel instanceof DataPanelTimeETC) {
			jcbx_showSchroederIntegral.setSelected(DataPanelTimeETC.isSchroederEnabled());
			jcobx_linearRegression.setSelectedItem(DataPanelTimeETC.getRegressionType());
		} else {
			Analyser analyser = Analyser.getInstance();
			String fftSize = new StringBuilder(String.valueOf(analyser.getFftSize())).toString();
			// Selection is by text. If the analyser's size is not a listed string, the
			// non-editable combo keeps its previous item.
			jcobx_fftSize.setSelectedItem(fftSize);
			// Indexing by ordinal works because the combo lists WindowType.values() in declaration
			// order.
			jcobx_window.setSelectedIndex(analyser.getWindowType().ordinal());
		}
	}

	@Override
	public final void onSelectionChanged() {
		// Writes every control of the active branch, not only the one that changed, then refreshes
		// the panel.
		if (dataPanel instanceof DataPanelTimeETC) {
			DataPanelTimeETC.setSchroederEnabled(jcbx_showSchroederIntegral.isSelected());
			DataPanelTimeETC.setRegressionType((LinearRegressionType) jcobx_linearRegression
					.getSelectedItem());
		} else {
			Analyser.getInstance().setWindowType((WindowType) jcobx_window.getSelectedItem());
			String fftSize = jcobx_fftSize.getSelectedItem().toString();
			// The selected entry must be plain integer text, or parseInt throws
			// NumberFormatException.
			Analyser.getInstance().setFftSize(Integer.parseInt(fftSize));
		}
		dataPanel.refresh();
	}
}
