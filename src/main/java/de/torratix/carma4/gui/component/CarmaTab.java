/*
 * One tab of measurement views. It holds three main panels built for the same measurement:
 * frequency at index 0, time at 1 and CSD at 2. A CarmaTabViewManager lays them out. The index of
 * the active main panel is static, so it is shared by every tab, and the getters read that panel's
 * selected data panel. Other methods spread a change over the main panels, select an option by
 * name, or copy view settings from another tab.
 */
package de.torratix.carma4.gui.component;

import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.MainPanel;
import de.torratix.carma4.gui.panels.csd.MainPanelCSD;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqEq;
import de.torratix.carma4.gui.panels.freq.MainPanelFrequency;
import de.torratix.carma4.gui.panels.time.MainPanelTime;
import de.torratix.carma4.gui.util.CarmaTabViewManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

public class CarmaTab extends JPanel {

	private static final long	serialVersionUID	=	-2206275384105523215L;

	// main panels of this tab (frequency, time and CSD)
	private List				mainPanels				=	new ArrayList();

	private CarmaMeasurement	carmaMeasurement;

	/**
	 * Static: selecting a main panel in one tab sets the index that every CarmaTab reads.
	 */
	private static int			selectedPanelIndex	=	0;

	private CarmaTabViewManager	tabViewManager;

	public CarmaTab(MainWindowController controller, CarmaMeasurement carmaMeasurement) {
		super();
		this.carmaMeasurement = carmaMeasurement;
		setLayout(new BorderLayout(0, 0));
		mainPanels.add(new MainPanelFrequency(0, controller, carmaMeasurement));
		mainPanels.add(new MainPanelTime(1, controller, carmaMeasurement));
		mainPanels.add(new MainPanelCSD(2, controller, carmaMeasurement));
		tabViewManager = new CarmaTabViewManager(mainPanels);
		final JPanel p = tabViewManager.getPanel();
		add(p, BorderLayout.CENTER);
	}

	// returns the i-th panel of the tab
	public final MainPanel getMainPanel(int i) {
		return (MainPanel) mainPanels.get(i);
	}

	private MainPanel getCurrentMainPanel() {
		return (MainPanel) mainPanels.get(selectedPanelIndex);
	}

	public final int getCurrentTabIndex() {
		return getCurrentMainPanel().getSelectedPanelIndex();
	}

	public final DataPanel getCurrentDataPanel() {
		return getCurrentMainPanel().getSelectedDataPanel();
	}

	// returns the selected channel of the active data panel
	public final int getSelectedChannel() {
		final DataPanel currentPanel = getCurrentMainPanel().getSelectedDataPanel();
		return currentPanel.getSelectedChannel();
	}

	// sets a new active tab
	public final int selectMainPanel(int index) {
		selectedPanelIndex = index;
		final MainPanel newPanel = (MainPanel) mainPanels.get(selectedPanelIndex);

		// The panel is notified before the view manager lays out the panels around the new index.
		newPanel.onActivated();

		tabViewManager.layoutPanels(index);
		revalidate();
		repaint();

		// Returns the index of the sub-panel now selected inside the activated main panel.
		return newPanel.getSelectedPanelIndex();
	}

	// sets the channel's visibility on all panels and updates them
	public final void applyToAllPanels(int channel, boolean visible) {
		for (Iterator i = mainPanels.iterator(); i.hasNext();) {
			final MainPanel element = (MainPanel) i.next();
			element.setDataPanelOption(channel, visible);
			// Only the currently selected data panel of each main panel is refreshed.
			element.getSelectedDataPanel().refresh();
		}
	}

	// applies the zoom mode of all panels
	public final void refreshAllPanels() {
		for (Iterator i = mainPanels.iterator(); i.hasNext();) {
			final MainPanel element = (MainPanel) i.next();
			// Each main panel reapplies its own zoom mode; nothing else is refreshed here.
			element.applyZoomMode();
		}
	}

	public final void setFrequencyPanelFlag(boolean isSpreadEQCurves) {
		// Index 0 always holds the MainPanelFrequency built in the constructor, so this cast
		// holds.
		final MainPanelFrequency freqPanel = (MainPanelFrequency) mainPanels.get(0);
		freqPanel.setEqEnabled(isSpreadEQCurves);
	}

	public final CarmaMeasurement getCarmaMeasurement() {
		return carmaMeasurement;
	}

	public final int selectOption(String optionName, int paneTabIndex) {
		return selectOptionInPanel(optionName, paneTabIndex, true);
	}

	private int selectOptionInPanel(String optionName, int paneTabIndex,
			boolean setActivePanel) {
		// select the panel option by name
		int selectedOptionIndex = 0;

		MainPanel seletPanel = (MainPanel) mainPanels.get(paneTabIndex);
		String[] optionNames = seletPanel.getPanelNames();
		// Linear search by exact name: the first match selects that sub-panel and switches to its
		// main panel. Without a match nothing changes and 0 is returned, the same value as a match
		// at position 0.
		for (int i = 0; i < optionNames.length; i++) {
			String name = optionNames[i];
			if (name.equals(optionName)) {
				selectedOptionIndex = i;
				seletPanel.selectPanel(selectedOptionIndex, true);
				selectMainPanel(paneTabIndex);
				break;
			}
		}
		return selectedOptionIndex;
	}

	public final String getCurrentOptionName() {
		final int index = getCurrentMainPanel().getSelectedPanelIndex();
		MainPanel mainPanel = (MainPanel) mainPanels.get(selectedPanelIndex);
		String[] optionNames = mainPanel.getPanelNames();
		return optionNames[index];
	}

	public final boolean isSecondOptionSelected() {
		// True only when the frequency panel is active and its sub-panel 1 is selected.
		if (selectedPanelIndex == 0) {
			final int index = getCurrentMainPanel().getSelectedPanelIndex();
			if (index == 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param firstCarmaTab
	 *            tab whose panel settings are copied
	 */
	public final void copySettingsFrom(CarmaTab firstCarmaTab) {

		carmaMeasurement.getFs();

		// Both tabs hold the same three main panels, so index i pairs like panels. For each pair,
		// the same sub-panel is selected and the other tab's saved view state is restored here.
		for (int i = 0; i < mainPanels.size(); i++) {
			MainPanel thisMainPanel = (MainPanel) mainPanels.get(i);
			MainPanel mainPanel = firstCarmaTab.getMainPanel(i);
			thisMainPanel.selectPanel(mainPanel.getSelectedPanelIndex(), true);
			
			float[] mainXCoords = mainPanel.getSelectedDataPanel().saveViewState();
			thisMainPanel.getSelectedDataPanel().restoreViewState(mainXCoords);
		}
		// Reactivates the current main panel so its layout and activation hook run after the copy.
		selectMainPanel(selectedPanelIndex);

	}

	public final DataPanelFreqEq getFrequencyEqPanel() {
		MainPanel mainPanel = (MainPanel) mainPanels.get(0);
		// The first data panel of the frequency main panel is cast to DataPanelFreqEq; any other
		// type there would throw a ClassCastException.
		final DataPanelFreqEq freqEqPanel = (DataPanelFreqEq) mainPanel
				.getDataPanels()[0];
		return freqEqPanel;
	}

	public final void refreshPanel(int tabIndex) {
		MainPanel selectedPanel = (MainPanel) mainPanels.get(tabIndex);
		selectedPanel.refresh();
	}

	public final void updateOtherPanels(DataPanel dataPanel) {
		JPanel allComponents = tabViewManager.getPanel();
		Component[] componentList = allComponents.getComponents();
		// Only direct MainPanel children of the view manager's panel are visited, and the passed
		// panel itself is skipped by equals.
		for (Component component : componentList) {
			if (component instanceof MainPanel) {
				DataPanel currentDataPanel = ((MainPanel) component).getSelectedDataPanel();
				if (!currentDataPanel.equals(dataPanel)) {
					currentDataPanel.refresh();
				}
			}
		}

	}
}
