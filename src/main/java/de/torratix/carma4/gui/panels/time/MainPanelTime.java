/*
 * Builds the time domain perspective from four data panels whose indices match panelTitleKeys, and
 * shows only the selected one in the center panel with its axis panels and its own bottom panel.
 * setSelectedPanelIndex hands the horizontal view range and horizontal grid scale from the old
 * panel to the new one, while the new panel keeps its vertical range. refresh and onActivated both
 * refresh just the selected panel. The data panels must exist before updateStatusPanel and
 * setDataPanelNames run.
 */
package de.torratix.carma4.gui.panels.time;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.gui.dialog.PlotSettingsDialogTime;
import de.torratix.carma4.gui.panels.BottomPanel;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.MainPanel;
import de.torratix.carma4.gui.panels.freq.MainPanelFrequency;
import de.torratix.tools.gui.TorratixBaseWindow;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

/**
 * The time domain perspective contains 4 data panels to display information on the loaded measurement.
 */
public class MainPanelTime extends MainPanel {
	
	private static final long serialVersionUID = 6570796529220004997L;
	/**
	 * Keys are matched to dataPanels by index, so this order must follow the creation order in the
	 * constructor.
	 */
	public static String[] panelTitleKeys = { "IMPULSE_RESPONSE_LIN",
												"IMPULSE_RESPONSE_LOG",
												"STEP_RESPONSE",
												"ENERGY_TIME_CURVE"};

	private JToggleButton jtb_eq;

	public MainPanelTime(final int firstTab, final TorratixBaseWindow aw, final CarmaMeasurement meas) {
		super(1, aw);

		dataPanels = new DataPanel[4];
		dataPanels[0] = new DataPanelTimeLin(meas);
		dataPanels[1] = new DataPanelTimeLog(meas);
		dataPanels[2] = new DataPanelTimeStep(meas);
		dataPanels[3] = new DataPanelTimeETC(meas);
		
		//do the following after the DataPanels have been created:
		updateStatusPanel();
		
		// A BorderLayout holder so setSelectedPanelIndex can swap the selected data panel's bottom
		// panel into its center.
		bottomPanel = new JPanel(new BorderLayout(0, 0));
		bottomPanel.setBorder(new EmptyBorder(3, 0, 3, 0));		
		add(bottomPanel, BorderLayout.SOUTH);
		
		boolean debug = Carma4Defaults.debug;
		// Panel 0 is placed first, with axis panel 1 to the east and axis panel 0 to the south.
		centerPanel.add(dataPanels[0], BorderLayout.CENTER);
		centerPanel.add(dataPanels[0].getAxisPanel(1), BorderLayout.EAST);
		centerPanel.add(dataPanels[0].getAxisPanel(0), BorderLayout.SOUTH);
		
		//Needs to be done after the data panels have been created. 
		//Causes calls to updateCenterPanel (which shouldn't happen before data panels are created).
		setDataPanelNames(panelTitleKeys);
		// Called with the current index, so the view range is copied from the panel to itself
		// while the bottom panel and selector are set up for it.
		setSelectedPanelIndex(selectedPanelIndex);
		
		topButtonBar.add(jcobx_dataPanelSelector);
		boolean debug1 = Carma4Defaults.debug;
		topButtonBar.add(jtb_zoomMode);
		topButtonBar.add(jb_zoomAll);
		topButtonBar.add(jb_plotSettings);
	}
	
	@Override
	public final String[] getPanelNames() {
		return panelTitleKeys;
	}
	
	@Override
	public final void onActivated() {
		boolean eqEnabled = MainPanelFrequency.eqEnabled;
		boolean debug = Carma4Defaults.debug;
		dataPanels[selectedPanelIndex].refresh();
	}

	@Override
	public final void refresh() {
		dataPanels[selectedPanelIndex].refresh();		
	}
	
	@Override
	public final void setSelectedPanelIndex(final int panelIndex) {
		
		// Read before selectedPanelIndex changes; the new panel takes elements 0 and 1 from the
		// old range and keeps its own 2 and 3, e.g. old {0, 50, -1, 1} and new {0, 200, -20, 110}
		// give {0, 50, -20, 110}.
		float[] range = dataPanels[selectedPanelIndex].getViewRange();
		int viewOption = dataPanels[selectedPanelIndex].getSelectedGridScaleX();
		float[] defaultRange = dataPanels[panelIndex].getViewRange();				

		updateCenterPanel(panelIndex);
		dataPanels[panelIndex].setViewRange(range[0], range[1], defaultRange[2], defaultRange[3]);
		dataPanels[panelIndex].setSelectedGridScaleX(viewOption);
		dataPanels[panelIndex].refresh();
		
		// A data panel without a bottom panel leaves this area empty.
		bottomPanel.removeAll();
		BottomPanel bp = dataPanels[panelIndex].getBottomPanel();
		if (bp != null) {
			bottomPanel.add(bp, BorderLayout.CENTER);		
		}		
		bottomPanel.repaint();
		selectedPanelIndex = panelIndex;
		
		// The selector is changed only when it differs, so a call coming from the selector does
		// not set it again.
		if (jcobx_dataPanelSelector.getSelectedIndex() != panelIndex) {
			jcobx_dataPanelSelector.setSelectedIndex(panelIndex);
		}		
		// validate lays out the swapped components again.
		validate();
	}

	@Override
	public final void openPlotSettings() {
		PlotSettingsDialogTime psd = 
			new PlotSettingsDialogTime(torratixGUI.getFrame(), getSelectedDataPanel());
		psd.showDialog();		
	}
	
}
