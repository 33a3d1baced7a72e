/*
 * Main panel that shows a data panel in its center area with the right axis panel on the east and
 * the bottom axis panel on the south. Plot settings are opened with the dialog field as owner and
 * always for data panel 0. getPanelNames returns null.
 */
package de.torratix.carma4.gui.panels.eq;

import de.torratix.carma4.gui.dialog.PlotSettingsDialogFreq;
import de.torratix.carma4.gui.panels.MainPanel;
import de.torratix.tools.gui.TorratixStatusPanel;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JToggleButton;

/**
 * Controller for a frame to show an equalizer optimizer dialog.
 */
public class MainPanelEqOptimizer extends MainPanel {
	private static final long serialVersionUID = -7123514875092263168L;

	private JDialog dialog;
	private JToggleButton jtb_eq;
	private JToggleButton jtb_linkEqChannels;

	private TorratixStatusPanel valuePanel;

	@Override
	public final String[] getPanelNames() { return null; }

	@Override
	protected final void updateCenterPanel(final int modeID) {
		// Clears the area first so that only the chosen panel and its axes remain.
		centerPanel.removeAll();

		centerPanel.add(dataPanels[modeID], BorderLayout.CENTER);
		centerPanel.add(dataPanels[modeID].getAxisPanel(1), BorderLayout.EAST);
		centerPanel.add(dataPanels[modeID].getAxisPanel(0), BorderLayout.SOUTH);
	}

	@Override
	public final void openPlotSettings() {
		final PlotSettingsDialogFreq psd = new PlotSettingsDialogFreq(dialog, dataPanels[0]);
		psd.showDialog();
	}
}
