/*
 * Builds the calibration plot panel in four steps: the data panel, the center layout, a status
 * panel with its progress bar hidden, and the inherited zoom buttons with plot settings disabled.
 */
package de.torratix.carma4.gui.panels;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.tools.gui.TorratixBaseWindow;
import de.torratix.tools.gui.TorratixStatusPanel;

import java.awt.BorderLayout;

import javax.swing.SwingConstants;

/**
 * Main panel showing one calibration data panel built from calibrationMode. The no-argument super
 * leaves torratixGUI null, so updateStatusPanel cannot be used here.
 */
public class MainPanelCalibration extends MainPanel {

	private static final long serialVersionUID = -2591039002299939589L;
	
	private int calibrationMode;
	
	public MainPanelCalibration(final int calibrationMode) {
		super();
		
		this.calibrationMode = calibrationMode;
		
		// 1) INIT DATA PANELS
		this.dataPanels = new DataPanel[1];
		// Filled before updateCenterPanel and setSelectedPanelIndex, both of which read index 0.
		this.dataPanels[0] = new DataPanelCalibration(this.calibrationMode);
		
		// 2) UPDATE CENTER PANEL
		updateCenterPanel(0);
		
		// 3) STATUS PANEL	
		TorratixStatusPanel torratixStatusPanel = new TorratixStatusPanel(TorratixBaseWindow.buttonHeight,
																		  null,
																		  Carma4Defaults.darkColor,
																		  Carma4Defaults.foregroundColor);
		
		this.add(torratixStatusPanel, BorderLayout.SOUTH);		
		// The progress bar is hidden but still stored, so getTorratixProgressBar returns it.
		torratixStatusPanel.getProgressBar().setVisible(false);
		this.setTorratixProgressBar(torratixStatusPanel.getProgressBar());
		this.dataPanels[0].setStatusPanel(torratixStatusPanel);
		
		// 4) TOP BUTTON BAR
		topButtonBar.add(jtb_zoomMode);
		topButtonBar.add(jb_zoomAll);
		// Disabled, and openPlotSettings below is empty, so neither the button nor the Ctrl/Cmd+D
		// hotkey does anything.
		jb_plotSettings.setEnabled(false);
		topButtonBar.add(jb_plotSettings);
				
		// Final rebuild and revalidate once every component is added.
		setSelectedPanelIndex(0);
	}

	@Override
	public final String[] getPanelNames() {
		return null;
	}

	@Override
	protected final void updateCenterPanel(int selectedIndex) {
		centerPanel.removeAll();

		centerPanel.add(dataPanels[selectedIndex], BorderLayout.CENTER);
		centerPanel.add(dataPanels[selectedIndex].getAxisPanel(SwingConstants.VERTICAL), BorderLayout.EAST);
		centerPanel.add(dataPanels[selectedIndex].getAxisPanel(SwingConstants.HORIZONTAL), BorderLayout.SOUTH);
	}

	@Override
	public final void openPlotSettings() {			
	}
}
