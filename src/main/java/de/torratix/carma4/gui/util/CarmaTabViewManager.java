package de.torratix.carma4.gui.util;

import de.torratix.carma4.gui.panels.MainPanel;

import java.awt.Component;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Keeps track of the tab view mode and the tabs that are currently displayed. 
 *
 */
public class CarmaTabViewManager {

	/**
	 * toString returns the localization key, not the translated text.
	 */
	public static enum TabViewMode {
		/**Only one perspective is displayed.*/
		SINGLE				("TAB_VIEW_SINGLE"),
		/**The frequency domain perspective and the time domain perspective are displayed.*/
		SPLIT_FT			("TAB_VIEW_SPLIT_FT"),
		/**The frequency domain perspective and the complex spectral data are displayed.*/
		SPLIT_FCSD			("TAB_VIEW_SPLIT_FCSD"),
		/**The time domain perspective and the complex spectral data are displayed.*/
		SPLIT_TCSD			("TAB_VIEW_SPLIT_TCSD"),
		/**All 3 tabs are displayed.*/
		ALL					("TAB_VIEW_ALL");
		
		private String sign;
		
		private TabViewMode(String sign) {
			this.sign = sign;
		}
		
		public final String toString() {
			return sign;
		}
		
	}
	
	/**
	 * Static, so the mode is shared by every manager and by getVisiblePanels.
	 */
	private static TabViewMode tabViewMode = TabViewMode.SINGLE;
	private List mainPanels;
	private JPanel panel;
	
	/**
	 * 
	 * @param mainPanels tab panels belonging to the perspectives
	 */
	public CarmaTabViewManager(List mainPanels) {
		this.mainPanels = mainPanels;
		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
	}
	
	public static TabViewMode getTabViewMode() {
		return tabViewMode;
	}

	public static void setTabViewMode(TabViewMode mode) {
		tabViewMode = mode;
	}
	
	/**
	 * Checks which perspectives are visible depending on the tab view mode.
	 * @param activeTab index of tab that would be displayed in single view
	 * @return boolean array - an element is 'true' if the corresponding perspective (index) is visible
	 */
	public static boolean[] getVisiblePanels(int activeTab) {
		// Indices 0, 1 and 2 match the layout order in layoutPanels. For SPLIT_FT, tab 2 falls
		// through to the single view below.
		switch (tabViewMode) {
		case SPLIT_FT:
			if (activeTab != 2) return new boolean[] {true, true, false};
			break;
		case SPLIT_FCSD:
			if (activeTab == 1) return new boolean[] {false, true, false};
			else return new boolean[] {true, false, true};
		case SPLIT_TCSD:
			if (activeTab == 0) return new boolean[] {true, false, false};
			else return new boolean[] {false, true, true};
		case ALL:
			return new boolean[] {true, true, true};
		default:
		}
		// single view
		if (activeTab == 0) return new boolean[] {true, false, false};
		else if (activeTab == 1) return new boolean[] {false, true, false};
		else return new boolean[] {false, false, true};
	}

	/**
	 * 
	 * @return panel containing perspectives and/or dialog
	 */
	public final JPanel getPanel() {
		return panel;
	}
	
	/**
	 * Layouts the panel depending on the tab view mode and which tab is active.
	 * @param activeTab index of tab that would be displayed in single view 
	 */
	public final void layoutPanels(int activeTab) {		
		Component comp;
		MainPanel mp;
		// Cleared first, so calling this again does not stack the panels.
		panel.removeAll();
		switch (tabViewMode) {
		case SPLIT_FT:
			//frequency and time
			if (activeTab == 2) {
				// Entry 2 is only cast to Component and never treated as a MainPanel.
				comp = (Component) mainPanels.get(2);
				panel.add(comp);
				break;
			}
			// In SPLIT_FT and ALL, entry 0 is set inactive and entry 1 active.
			mp = (MainPanel) mainPanels.get(0);
			mp.getSelectedDataPanel().setActive(false);
			panel.add(mp);
			mp = (MainPanel) mainPanels.get(1);
			mp.getSelectedDataPanel().setActive(true);
			panel.add(mp);
			break;
		case SPLIT_FCSD:
			//frequency and complex spectral data
			if (activeTab == 1) {
				mp = (MainPanel) mainPanels.get(1);
				mp.getSelectedDataPanel().setActive(true);
				panel.add(mp);
				break;
			}
			mp = (MainPanel) mainPanels.get(0);
			mp.getSelectedDataPanel().setActive(true);
			panel.add(mp);
			comp = (Component) mainPanels.get(2);
			panel.add(comp);
			break;
		case SPLIT_TCSD:
			//time and complex spectral data
			if (activeTab == 0) {
				mp = (MainPanel) mainPanels.get(0);
				mp.getSelectedDataPanel().setActive(true);
				panel.add(mp);
				break;
			}
			mp = (MainPanel) mainPanels.get(1);
			mp.getSelectedDataPanel().setActive(true);
			panel.add(mp);
			comp = (Component) mainPanels.get(2);
			panel.add(comp);
			break;
		case ALL:
			//all three
			comp = (Component) mainPanels.get(2);
			panel.add(comp);
			mp = (MainPanel) mainPanels.get(0);
			mp.getSelectedDataPanel().setActive(false);
			panel.add(mp);
			mp = (MainPanel) mainPanels.get(1);
			mp.getSelectedDataPanel().setActive(true);
			panel.add(mp);
			break;
 		// activeTab must be a valid index into mainPanels, and that entry must be a MainPanel.
 		default:
			//single view
			mp = (MainPanel) mainPanels.get(activeTab);
			mp.getSelectedDataPanel().setActive(true);
			panel.add(mp);
		}
	}
}
