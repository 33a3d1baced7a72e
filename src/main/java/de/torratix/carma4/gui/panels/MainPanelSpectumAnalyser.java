/*
 * Shows a spectrum analyser plot inside its dialog. Below the plot, a south area stacks the data
 * panel's optional bottom panel above a status panel whose progress bar starts hidden. The toolbar
 * takes the averager start/stop and reset buttons from the owning dialog and places them ahead of
 * the inherited zoom buttons. Unlike the averaging and calibration panels, plot settings stay
 * enabled and open a spectrum settings dialog for the single data panel.
 */
package de.torratix.carma4.gui.panels;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.measurement.SpectrumAnalyser;
import de.torratix.carma4.gui.dialog.PlotSettingsDialogSpectrum;
import de.torratix.carma4.gui.dialog.SpectrumAnalyserDialog;
import de.torratix.tools.gui.TorratixBaseWindow;
import de.torratix.tools.gui.TorratixStatusPanel;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class MainPanelSpectumAnalyser extends MainPanel {
	
	/**
	 * Always the SpectrumAnalyserDialog passed to the constructor, which is why the later cast to
	 * that type holds.
	 */
	private JDialog dialog;
	
	private static final long serialVersionUID = -7123514875092263168L;

	public MainPanelSpectumAnalyser(final SpectrumAnalyserDialog owner, final SpectrumAnalyser spectrumAnalyser) {		
		super();
		
		this.dialog = owner;
		
		// 1) INIT DATA PANELS
		this.dataPanels = new DataPanel[1];
		this.dataPanels[0] = new DataPanelSpectrumAnalyser(spectrumAnalyser);
		
		// 2) UPDATE CENTER PANEL
		updateCenterPanel(0);
		
		// 3) STATUS PANEL
		TorratixStatusPanel torratixStatusPanel;

		torratixStatusPanel = new TorratixStatusPanel(TorratixBaseWindow.buttonHeight,
				null,
				Carma4Defaults.darkColor,
				Carma4Defaults.foregroundColor);		 		

		torratixStatusPanel.getProgressBar().setVisible(false);
		this.setTorratixProgressBar(torratixStatusPanel.getProgressBar());

		// ADD COMPONENTS TO MAIN PANEL

		
		bottomPanel = new JPanel(new BorderLayout(0,0));
		// Adds three pixels above and below the bottom panel's content.
		bottomPanel.setBorder(new EmptyBorder(3, 0, 3, 0));

		JPanel dataPanelPanel = new JPanel(new BorderLayout(0,0));		

		// bottomPanel sits on top of the status panel, and the pair goes into this panel's SOUTH
		// slot.
		dataPanelPanel.add(bottomPanel, BorderLayout.NORTH);
		dataPanelPanel.add(torratixStatusPanel, BorderLayout.SOUTH);
		
		this.add(dataPanelPanel, BorderLayout.SOUTH);						
		this.dataPanels[0].setStatusPanel(torratixStatusPanel);
		
		BottomPanel bP;
		// If the data panel has no bottom panel, bottomPanel stays empty and only its border takes
		// up space.
		if ((bP = dataPanels[0].getBottomPanel()) != null) {
			
			bottomPanel.add(bP, BorderLayout.CENTER);
		}
		
		// 4) TOP BUTTON BAR
		
		// INIT SPECTRUM ANALYZER TOOLBAR
		SpectrumAnalyserDialog spectrumAnalyserDialog = (SpectrumAnalyserDialog) dialog;
		// These two buttons come from the owning dialog, so they sit left of the zoom controls in
		// the right-aligned bar.
		topButtonBar.add(spectrumAnalyserDialog.getStartStopAveragerButton());
		topButtonBar.add(spectrumAnalyserDialog.getResetAveragerButton());		
		topButtonBar.add(jtb_zoomMode);
		topButtonBar.add(jb_zoomAll);
		// Left enabled here, so the button and the inherited hotkey both reach openPlotSettings
		// below.
		topButtonBar.add(jb_plotSettings);
		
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

	/**
	 * Creates a new settings dialog on each call, parented to the owning dialog and bound to
	 * dataPanels[0].
	 */
	@Override
	public final void openPlotSettings() {
		(new PlotSettingsDialogSpectrum(dialog, dataPanels[0])).showDialog();
	}
}
