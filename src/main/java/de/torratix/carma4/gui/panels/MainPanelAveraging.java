/*
 * Shows a single frequency-averaging plot built from a MeasurementAverager inside an averaging
 * dialog. The constructor fills dataPanels, gives the plot its own status panel at the bottom,
 * adds a target curve button ahead of the inherited zoom buttons, and finally selects panel 0.
 * Plot settings are shown but disabled, and the override of openPlotSettings does nothing, so the
 * inherited hotkey has no effect either.
 */
package de.torratix.carma4.gui.panels;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.math.MeasurementAverager;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.dialog.AveragingDialog;
import de.torratix.carma4.gui.dialog.TargetCurveDialog;
import de.torratix.carma4.gui.images.ImageLoader;
import de.torratix.tools.gui.TorratixBaseWindow;
import de.torratix.tools.gui.TorratixStatusPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingConstants;

public class MainPanelAveraging extends MainPanel {

	private static final long serialVersionUID = -2591039002299939589L;

	/**
	 * Parent for the target curve dialog opened from the button.
	 */
	private JDialog owner;
	
	private JButton jb_targetCurve;
		
	public MainPanelAveraging(final AveragingDialog owner, final MainWindowController parentController, final MeasurementAverager measurementAverager) {
		// The two-argument path stores parentController as torratixGUI and leaves mainPanelID at
		// -1.
		super(parentController);
				
		this.owner = owner;
		
		// 1) INIT DATA PANELS
		
		this.dataPanels = new DataPanel[1];
		this.dataPanels[0] = new DataPanelFreqAveraging(measurementAverager);
		
		// 2) UPDATE CENTER PANEL
		
		updateCenterPanel(0);
		
		// 3) STATUS PANEL
		
		TorratixStatusPanel torratixStatusPanel;

		torratixStatusPanel = new TorratixStatusPanel(TorratixBaseWindow.buttonHeight,
													  null,
													  Carma4Defaults.darkColor,
													  Carma4Defaults.foregroundColor);		 		
		// The progress bar is hidden yet still stored, so getTorratixProgressBar returns it for
		// callers to show.
		torratixStatusPanel.getProgressBar().setVisible(false);
		this.setTorratixProgressBar(torratixStatusPanel.getProgressBar());
		this.add(torratixStatusPanel, BorderLayout.SOUTH);
		this.dataPanels[0].setStatusPanel(torratixStatusPanel);
		
		// 4) TOP BUTTON BAR
		
		ImageLoader imageLoader = new ImageLoader();
		
		ImageIcon icon; 
		icon = imageLoader.loadIcon("go-home-10.png");
		
		jb_targetCurve = new JButton(icon);
		jb_targetCurve.setPreferredSize(new Dimension(jb_targetCurve.getPreferredSize().width, TorratixBaseWindow.buttonHeight));
		
		jb_targetCurve.setToolTipText(Localizer.translate("TARGET_CURVE"));
		jb_targetCurve.addActionListener(new ActionListener() {			
			@Override
			public final void actionPerformed(ActionEvent e) {
				// Opens a new dialog on each click, tied to the only data panel.
				TargetCurveDialog targetCurveDialog = new TargetCurveDialog(MainPanelAveraging.this.owner, dataPanels[0]);
				targetCurveDialog.showDialog();
			}
		});
		
		// Button order here is the on-screen left-to-right order in the right-aligned bar.
		topButtonBar.add(jb_targetCurve);		
		topButtonBar.add(jtb_zoomMode);
		topButtonBar.add(jb_zoomAll);
		jb_plotSettings.setEnabled(false);
		topButtonBar.add(jb_plotSettings);
		
		// Rebuilds the center once more and revalidates now that the status panel and buttons are
		// in place.
		setSelectedPanelIndex(0);
	}

	@Override
	public final String[] getPanelNames() {
		// Null because there is no panel selector with only one data panel.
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
