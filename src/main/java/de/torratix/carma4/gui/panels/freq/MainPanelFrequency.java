package de.torratix.carma4.gui.panels.freq;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.dialog.PlotSettingsDialogFreq;
import de.torratix.carma4.gui.dialog.TargetCurveDialog;
import de.torratix.carma4.gui.images.ImageLoader;
import de.torratix.carma4.gui.panels.BottomPanel;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.MainPanel;
import de.torratix.tools.gui.TorratixBaseWindow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Panel holding the frequency domain measurement results.
 * It consists of a top button bar, the data panel of the selected
 * result page and a bottom panel belonging to that data panel.
 *
 */
public class MainPanelFrequency extends MainPanel
{
	private static final long serialVersionUID = -2591039002299939589L;

	/**
	 * names of the result pages
	 */
	public static String[] panelNames =
	{ 
		// Names of the result pages
		"MAGNITUDE_AND_EQ_CARMA", // 0
		"MAGNITUDE_AND_EQ_DNX", // 1
		"MAGNITUDE_AND_PHASE", // 2
		"GROUP_DELAY", // 3
		"DISTORTION", // 4
		"ACOUSTICAL_PARAMETERS", // 5
		"CHANNEL_SUMMATION" // 6
	};
		
	/**
	 * indicates whether or not the EQ filters 
	 * shall be applied to the determination of several parameters
	 */
	public static boolean eqEnabled = false;
	
	/**
	 * Toggle-button for the eq-enabled status
	 */
	private JToggleButton jtb_eq;
	
	// Toggle button for enabling linking the settings of the filter buttons
	private JToggleButton jtb_linkEqChannels;

	private JButton jb_targetCurve;
	
	public MainPanelFrequency(int mainPanelID, TorratixBaseWindow torratixGUI, CarmaMeasurement meas)
	{
		super(0, torratixGUI);

		// The order and size must match panelNames. The page indices used below (4 distortion, 5
		// acoustical parameters, 6 summation) refer to this order.
		dataPanels = new DataPanel[7];
		
		dataPanels[0] = new DataPanelFreqEq(meas);
		dataPanels[1] = new DataPanelFreqEqDnx(meas);
		dataPanels[2] = new DataPanelFreqPhase(meas);
		dataPanels[3] = new DataPanelFreqGroupDelay(meas);
		dataPanels[4] = new DataPanelFreqDistortion(meas);
		dataPanels[5] = new DataPanelFreqAcousticalParams(meas);
		dataPanels[6] = new DataPanelFreqSummation(meas);
		
		updateStatusPanel();
		
		// eqEnabled is static, so a new instance starts from the EQ state of the previous one.
		dataPanels[0].getBottomPanel().setEnabled(eqEnabled);
		this.updateCenterPanel(0);
		
		// the panel holding the bottom panel of the selected data panel
		bottomPanel = new JPanel(new BorderLayout(0, 0));
		bottomPanel.setBorder(new EmptyBorder(3, 0, 3, 0));
		this.add(bottomPanel, BorderLayout.SOUTH);
		setDataPanelNames(MainPanelFrequency.panelNames);
		
		// the button for switching the EQ on and off
		this.jtb_eq = new JToggleButton(Localizer.translate("EQ"));
		jtb_eq.setToolTipText(Localizer.translate("EQUALIZER"));
		jtb_eq.putClientProperty("substancelaf.buttonnominsize", Boolean.TRUE);
		jtb_eq.setSelected(eqEnabled);
		jtb_eq.addItemListener(new ItemListener()
				{
					public final void itemStateChanged(ItemEvent eve)
					{
						// Updates the static flag first, so panels that read isEqEnabled see the
						// new state when the controller reacts.
						eqEnabled = eve.getStateChange() == ItemEvent.SELECTED;
						MainWindowController.getInstance().setFrequencyPanelVisible(eqEnabled);
					}
				});

		ImageIcon icon = (new ImageLoader().loadIcon("link.png"));
		jtb_linkEqChannels = new JToggleButton(icon);
		jtb_linkEqChannels.putClientProperty("substancelaf.buttonnominsize", Boolean.TRUE);
		jtb_linkEqChannels.setPreferredSize(new Dimension(
				jtb_linkEqChannels.getPreferredSize().width, TorratixBaseWindow.buttonHeight));
		jtb_linkEqChannels.setToolTipText(Localizer.translate("LINK_EQ_CHANNELS"));
		jtb_linkEqChannels.setSelected(Carma4Settings.linkEqChannels);
		jtb_linkEqChannels.setEnabled(eqEnabled);
		
		jtb_linkEqChannels.addItemListener(new ItemListener() {
			public final void itemStateChanged(ItemEvent eve) {
				Carma4Settings.linkEqChannels = eve.getStateChange() == ItemEvent.SELECTED;
			}
		});
		
		ImageIcon targetIcon = (new ImageLoader().loadIcon("go-home-10.png"));
		jb_targetCurve = new JButton(targetIcon);
		jb_targetCurve.setPreferredSize(new Dimension(
				jb_targetCurve.getPreferredSize().width, TorratixBaseWindow.buttonHeight));
		jb_targetCurve.setToolTipText(Localizer.translate("TARGET_CURVE"));
		jb_targetCurve.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				new TargetCurveDialog(MainPanelFrequency.this.torratixGUI.getFrame()).showDialog();
			}
		});
		
		// add elements to the top button bar
		topButtonBar.add(jcobx_dataPanelSelector);
		topButtonBar.add(jtb_eq);
		topButtonBar.add(jtb_linkEqChannels);
		topButtonBar.add(jb_targetCurve);
		topButtonBar.add(jtb_zoomMode);
		topButtonBar.add(jb_zoomAll);
		topButtonBar.add(jb_plotSettings);
		
		// Has to run after the buttons exist, because setSelectedPanelIndex enables and disables
		// them.
		setSelectedPanelIndex(0);	
	}

	/**
	 * get the names of the different result pages
	 * @returns the names of the result pages
	 */
	@Override
	public final String[] getPanelNames()
	{
		return panelNames;
	}

	/**
	 * notify the controller that the selected data panel has been changed.
	 * The update itself is delayed until the pending AWT events are processed.
	 */
	@Override
	public final void notifyDataPanelChanged (final int panelIndex) 
	{
		// if a transition to a panel requires some computation, we activate a
		// GlassPane
		if (panelIndex == 5)
		{
			// Only the acoustical parameters page shows progress and blocks the UI while its
			// results are generated.
			torratixGUI.startProgress(true, Localizer.translate("GENERATING_RESULTS"));
			torratixGUI.setGlassPaneVisible(true); // Make UI modal while in "processing" mode
		}
		
		// Deferring the switch lets the progress display paint before the selection work runs.
		// clearProgress runs for every page.
		SwingUtilities.invokeLater
		(
			new Runnable()  // performs the update and then clears the progress display
			{
				public final void run()
				{
					MainWindowController.getInstance().setPanelOption(mainPanelID, panelIndex);   
					torratixGUI.clearProgress();
				}
			}
		);
	}
	
	@Override
	public final void applyZoomMode()
	{
		super.applyZoomMode();
		
		// restore the EQ and link status
		this.setEqEnabled(eqEnabled);
		
		// Restores the EQ and link button states from the static settings after the base zoom
		// handling.
		jtb_linkEqChannels.setSelected(Carma4Settings.linkEqChannels);
	}

	@Override
	public final void onActivated()
	{
		this.applyZoomMode();
	}

	@Override
	public final void refresh()
	{
	}

	/**
	 * load a panel into the center panel
	 */
	@Override
	public final void setSelectedPanelIndex(int newSelectedPanelIndex)
	{
		this.updateCenterPanel(newSelectedPanelIndex);

		// Transfer Vertical zoom settings
		float[] yAxisSettings = dataPanels[this.selectedPanelIndex].getViewRange();
		// selectedPanelIndex still names the old page here. The y range and grid size come from
		// it, and it must not be updated before this point.
		int yAxisGridSize = dataPanels[this.selectedPanelIndex].getGridSize();
		// Do not transfer X-Axis zoom settings since they are highly different
		float[] xAxisSettings = dataPanels[newSelectedPanelIndex].getViewRange();

		// set y-range
		dataPanels[newSelectedPanelIndex].setViewRange(yAxisSettings[0], yAxisSettings[1], xAxisSettings[2], xAxisSettings[3]);
		dataPanels[newSelectedPanelIndex].setGridSize(yAxisGridSize);

		// set data point
		dataPanels[newSelectedPanelIndex].refresh();

		// toggle button is enabled when relevant
	   	boolean eqEnabled = (newSelectedPanelIndex < 4) || (newSelectedPanelIndex == 6);
		// This local shadows the static eqEnabled. It only decides whether the EQ button can be
		// used: pages 0-3 and 6.
		this.jtb_eq.setEnabled(eqEnabled);
		// The link button follows the static EQ state, not the page.
		this.jtb_linkEqChannels.setEnabled(MainPanelFrequency.eqEnabled);

		this.jtb_zoomMode.setEnabled(newSelectedPanelIndex != 4 && newSelectedPanelIndex != 5);
		this.jb_targetCurve.setEnabled(newSelectedPanelIndex <= 1 || newSelectedPanelIndex == 6);

		// load and initialize the bottom panel
		this.bottomPanel.removeAll();
		BottomPanel newPanel;
		if ((newPanel = dataPanels[newSelectedPanelIndex].getBottomPanel()) != null)
		{
			this.bottomPanel.add(newPanel, BorderLayout.CENTER);

			BottomPanel oldPanel;
			if ((oldPanel = dataPanels[selectedPanelIndex].getBottomPanel()) != null)
			{
				// The overplot visibility is taken over from the old page's bottom panel.
				newPanel.setOverplotVisible(oldPanel.isOverplotVisible());
			}
		}
		this.bottomPanel.repaint();

		// set selected panel index to new panel
		this.selectedPanelIndex = newSelectedPanelIndex;

		// reassemble
		this.validate();
		// refresh panel
		dataPanels[this.selectedPanelIndex].refresh();
	}

	@Override
	public final void openPlotSettings()
	{
		// open the dialog
		new PlotSettingsDialogFreq(torratixGUI.getFrame(), getSelectedDataPanel()).showDialog();
	}

	/**
	 * Sets the EQ state for all panels
	 * 
	 * @param eqState
	 *            EQ enabled?
	 */
	public final void setEqEnabled(boolean eqState)
	{
		jtb_eq.setSelected(eqState);
		eqEnabled = eqState;
		
		((BottomPanelFreqEq)dataPanels[0].getBottomPanel()).setSettingsEnabled(eqState);
		((BottomPanelFreqEq)dataPanels[1].getBottomPanel()).setSettingsEnabled(eqState);

		// Only the current page is redrawn; other pages pick up the state when they are selected,
		// since setSelectedPanelIndex calls updatePlot.
		dataPanels[selectedPanelIndex].refresh();

		// linking is only possible with EQ
		this.jtb_linkEqChannels.setEnabled(eqEnabled);
	}
	
	/**
	 * Get the EQ state (global for all panels)
	 * 
	 * @return true if the EQ is enabled
	 */
	public static boolean isEqEnabled()
	{
		// DataPanelFreqSummation reads this to choose between the impulse responses with and
		// without EQ.
		return eqEnabled;
	}
	
}
