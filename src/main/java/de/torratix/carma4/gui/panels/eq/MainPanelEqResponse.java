/*
 * Holds two equalizer impulse-response views that start without a measurement: log at index 0 and
 * linear at index 1. Both share one status panel at the bottom. Switching views runs immediately.
 * The new view takes over the old view's measurement, selected channel and x range, keeps its own
 * y range, and is refreshed. The view selector is updated only when it shows a different index.
 */
package de.torratix.carma4.gui.panels.eq;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.gui.panels.BottomPanel;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.MainPanel;
import de.torratix.tools.gui.TorratixBaseWindow;
import de.torratix.tools.gui.TorratixStatusPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Main panel showing an equalizer's impulse response
 * on a logarithmic or linear amplitude scale.
 */
public class MainPanelEqResponse extends MainPanel {
	private static final long serialVersionUID = -2591039002299939589L;

	private static String[] panelNames = {
			"EQ_IMPULSE_RESPONSE_LOG", "EQ_IMPULSE_RESPONSE_LIN" };

	public MainPanelEqResponse() {
		super();

		// Index order must match panelNames: log first, then linear.
		dataPanels = new DataPanel[2];

		// Upper panel
		dataPanels[1] = new DataPanelEqResponseLin(null);
		dataPanels[0] = new DataPanelEqResponseLog(null);
		// The center panel is filled with view 0 before the first selection.
		updateCenterPanel(0);

		final JPanel bottomMasterPanel = new JPanel(new BorderLayout(0, 0));
		final TorratixStatusPanel statusPanel = new TorratixStatusPanel(TorratixBaseWindow.buttonHeight, null, Carma4Defaults.darkColor, Carma4Defaults.foregroundColor);
		bottomMasterPanel.add(statusPanel, BorderLayout.SOUTH);

		// Both views write to the same status panel.
		dataPanels[0].setStatusPanel(statusPanel);
		dataPanels[1].setStatusPanel(statusPanel);

		// Bottom panel
		bottomPanel = new JPanel(new BorderLayout(0, 0));
		bottomPanel.setBorder(new EmptyBorder(3, 0, 3, 0));
		bottomMasterPanel.add(bottomPanel, BorderLayout.NORTH);
		this.add(bottomMasterPanel, BorderLayout.SOUTH);

		setDataPanelNames(panelNames);
		// Selecting the current index installs the bottom panel and syncs the selector.
		setSelectedPanelIndex(selectedPanelIndex);

		// Toolbar: DataPanel Selector
		topButtonBar.add(jcobx_dataPanelSelector);
		// Toolbar: Zoom All button
		topButtonBar.add(jb_zoomAll);
	}

	@Override
	public final String[] getPanelNames() { return null; }

	@Override
	public final void notifyDataPanelChanged(final int index) {
		selectPanel(index, false);
	}

	@Override
	public final void setSelectedPanelIndex(final int index) {
		// Both ranges are read before the measurement or the index changes.
		final float[] oldBounds = dataPanels[selectedPanelIndex].getViewRange();
		final float[] newBounds = dataPanels[index].getViewRange();

		updateCenterPanel(index);

		// The new view inherits the measurement and, through setChannelVisible with setOnly true,
		// the selected channel.
		dataPanels[index].setMeasurement(dataPanels[selectedPanelIndex].getMeasurement());
		dataPanels[index].setChannelVisible(dataPanels[selectedPanelIndex].getSelectedChannel(), true);
		dataPanels[index].setViewRange(oldBounds[0], oldBounds[1],
				newBounds[2], newBounds[3]);
		dataPanels[index].refresh();
		bottomPanel.removeAll();
		BottomPanel bp;
		if ((bp = dataPanels[index].getBottomPanel()) != null)
			bottomPanel.add(bp, BorderLayout.CENTER);
		bottomPanel.repaint();
		// Updated only after every read from the old view above.
		selectedPanelIndex = index;
		if (jcobx_dataPanelSelector.getSelectedIndex() != index)
			jcobx_dataPanelSelector.setSelectedIndex(index);
		validate();
	}

	@Override
	protected final void updateCenterPanel(final int index) {
		centerPanel.removeAll();

		centerPanel.add(dataPanels[index], BorderLayout.CENTER);
		centerPanel.add(dataPanels[index].getAxisPanel(1), BorderLayout.EAST);
		centerPanel.add(dataPanels[index].getAxisPanel(0), BorderLayout.SOUTH);
	}

}
