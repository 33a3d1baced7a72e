/*
 * Shows one measurement's cumulative spectral decay in two switchable views: a waterfall at index
 * 0 and a spectrogram at index 1. The constructor builds both views, applies the stored
 * quick-settings preset to the analyser and to both bottom panels, lays out the center and bottom
 * areas, then selects view 0. Switching views runs later on the Swing event queue and carries the
 * horizontal view range and quick-setting index from the old view to the new one. A panel-option
 * change shows progress and a glass pane, then hands the change to the main window controller on
 * the event queue.
 */
package de.torratix.carma4.gui.panels.csd;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.dialog.EqOptimizerDialog;
import de.torratix.carma4.gui.dialog.PlotSettingsDialogCSD;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.MainPanel;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqEq;
import de.torratix.carma4.gui.util.QuickSettingsCSD;
import de.torratix.carma4.gui.util.SpectrogramSettings;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.gui.TorratixBaseWindow;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Main panel showing the cumulative spectral decay either as waterfall or as spectrogram.
 */
public class MainPanelCSD extends MainPanel implements DataPanelFreqEq.ViewListener {
	private static final long serialVersionUID = 8220226559329473165L;

	/**
	 * Order must match the dataPanels indices; the array goes to setDataPanelNames and is returned
	 * by getPanelNames.
	 */
	public static String[] panelNames = { "WATERFALL", "SPECTROGRAM" };

	private JToggleButton jtb_eq;
	private JButton jb_eqOptimizer;
	/**
	 * Static, so it is shared by every instance; resetOptimizerDialog clears it.
	 */
	private static EqOptimizerDialog optimizerDialog = null;

	public MainPanelCSD(final int mainPanelID, final TorratixBaseWindow torratixGUI, final CarmaMeasurement meas) {
		super(2, torratixGUI);
		// Index 0 is the waterfall and index 1 the spectrogram, matching panelNames.
		dataPanels = new DataPanel[2];
		dataPanels[0] = new DataPanelCSDWaterfall(meas);
		dataPanels[1] = new DataPanelCSDSpectrogram(meas);

		updateStatusPanel();

		// Must come after both data panels exist, because it writes to their bottom panels.
		applyQuickSettings(meas);

		((DataPanelCSD)dataPanels[0]).updateScale();
		((DataPanelCSD)dataPanels[1]).updateScale();

		add(centerPanel, BorderLayout.CENTER);
		setDataPanelNames(panelNames);

		bottomPanel = new JPanel(new BorderLayout(0, 0));
		bottomPanel.setBorder(new EmptyBorder(3, 0, 3, 0));
		add(bottomPanel, BorderLayout.SOUTH);

		// Toolbar: DataPanel Selector
		topButtonBar.add(jcobx_dataPanelSelector);
		// Toolbar: Zoom All button
		topButtonBar.add(jb_zoomAll);
		// Toolbar: Plot settings button
		topButtonBar.add(jb_plotSettings);

		// The selection itself is deferred, so the layout finishes after the constructor returns.
		setSelectedPanelIndex(0);
	}

	@Override
	public final String[] getPanelNames() {
		return panelNames;
	}

	@Override
	public final void setDataPanelOption(final int idx, final boolean b) {
		super.setDataPanelOption(idx, b);
	}

	public static void resetOptimizerDialog() {
		optimizerDialog = null;
	}

	@Override
	public final void notifyDataPanelChanged(final int index) {
		// The busy state is set first and the controller call is queued behind it, so the progress
		// display can appear before the work runs.
		torratixGUI.startProgress(true, Localizer.translate("GENERATING_RESULTS"));
		torratixGUI.setGlassPaneVisible(true);

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public final void run() {
				MainWindowController.getInstance().setPanelOption(mainPanelID, index);

				torratixGUI.clearProgress();
			}
		});
	}

	/**
	 * Reads the preset index from the preferences, defaulting to 1. Only when it is not -1 does it
	 * look up that QuickSettingsCSD entry and pass the entry's block shift to the analyser. Both
	 * bottom panels get the index either way.
	 */
	private void applyQuickSettings(final CarmaMeasurement meas) {
		final TorratixPrefs appPrefs = Carma4Settings.getInstance().getApplicationPrefs();
		int quickSettingsIdx;
		if ((quickSettingsIdx = appPrefs.getInt("csd_quick_settings_preset", 1)) != -1) {
			final int fs = meas.getFs();
			final QuickSettingsCSD entry = QuickSettingsCSD.values()[quickSettingsIdx];
			final SpectrogramSettings params = entry.createSettings();
			// The block shift is passed together with the measurement's sample rate as a float.
			Analyser.getInstance().setSfftOverlapFromTime(params.getBlockShift(), (float)fs);
		}

		((BottomPanelCSD)dataPanels[0].getBottomPanel()).setQuickSettingIndex(quickSettingsIdx);
		((BottomPanelCSD)dataPanels[1].getBottomPanel()).setQuickSettingIndex(quickSettingsIdx);
	}

	@Override
	protected final void zoomAll() {
		// Only the visible view is reset.
		dataPanels[selectedPanelIndex].resetZoom();
	}

	@Override
	public final void update(final CarmaMeasurement meas, final int dataChangeIndex, final boolean overplot) {
		// Overplot updates are ignored here; only plain updates refresh the panel.
		if (!overplot) {
			refresh();
		}
	}

	@Override
	public final void setSelectedPanelIndex(final int index) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public final void run() {
				// Both ranges are read before selectedPanelIndex changes, so oldBounds still
				// belongs to the previous view.
				final float[] oldBounds = dataPanels[selectedPanelIndex].getViewRange();
				final float[] newBounds = dataPanels[index].getViewRange();

				updateCenterPanel(index);

				// keep the x range of the previous panel, take the y range of the new one
				dataPanels[index].setViewRange(oldBounds[0], oldBounds[1],
						newBounds[2], newBounds[3]);
				// A freshly shown view always starts outside zoom mode.
				dataPanels[index].setZoomMode(false);
				bottomPanel.removeAll();
				BottomPanelCSD bp;
				if ((bp = (BottomPanelCSD)dataPanels[index].getBottomPanel()) != null) {
					// Copies the previous view's quick-setting index so that both bottom panels
					// show the same preset.
					bp.setQuickSettingIndex(
							((BottomPanelCSD)dataPanels[selectedPanelIndex].getBottomPanel()).getQuickSettingIndex());
					bottomPanel.add(bp, BorderLayout.CENTER);
				}
				// Updated only after every read of the old view above.
				selectedPanelIndex = index;
				revalidate();
				bottomPanel.repaint();
				dataPanels[selectedPanelIndex].repaint();
			}
		});
	}

	@Override
	public final void applyZoomMode() {
		// Syncs the toggle with the zoom flag, re-applies quick settings from the selected view's
		// measurement, then re-selects the same index to rebuild the layout.
		jtb_zoomMode.setSelected(zoomMode);
		dataPanels[selectedPanelIndex].setZoomMode(zoomMode);
		dataPanels[selectedPanelIndex].setZoomMode(false);
		if (jcobx_dataPanelSelector != null)
			jcobx_dataPanelSelector.setSelectedIndex(selectedPanelIndex);
		applyQuickSettings(dataPanels[selectedPanelIndex].getMeasurement());
		setSelectedPanelIndex(selectedPanelIndex);
	}

	@Override
	public final void openPlotSettings() {
		// The dialog edits whichever data panel is currently selected.
		final PlotSettingsDialogCSD psd = new PlotSettingsDialogCSD(torratixGUI.getFrame(), getSelectedDataPanel());
		psd.showDialog();
	}

	@Override
	public final void onActivated() {
		// Only the visible view is refreshed on activation.
		final DataPanel dp = dataPanels[selectedPanelIndex];
		dp.refresh();
	}
}
