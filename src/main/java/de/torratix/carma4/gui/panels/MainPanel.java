/*
 * Base for the plot panels: a header strip with a right-aligned button bar sits above a center
 * area that shows one data panel at a time, together with its vertical axis on the east and its
 * horizontal axis on the south. Subclasses must fill dataPanels before any call that indexes it,
 * then add the buttons they want to topButtonBar. The zoom toggle, zoom reset, plot settings
 * button and Ctrl+D (Cmd+D on Mac) hotkey all act on the data panel at selectedPanelIndex. An
 * optional combo box forwards user selections to the main window controller, and selectPanel
 * switches the view programmatically.
 */
package de.torratix.carma4.gui.panels;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.images.ImageLoader;
import de.torratix.tools.SystemTools;
import de.torratix.tools.gui.TorratixBaseWindow;
import de.torratix.tools.gui.TorratixComboBox;
import de.torratix.tools.gui.TorratixGradientPanel;
import de.torratix.tools.gui.TorratixProgressBar;
import de.torratix.tools.gui.TorratixStatusPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.pushingpixels.substance.api.DecorationAreaType;
import org.pushingpixels.substance.api.SubstanceLookAndFeel;

/**
 * Layout is fixed in the no-argument constructor; dataPanels stays null until a subclass assigns
 * it.
 */
public abstract class MainPanel extends JPanel {
	
	private static final long serialVersionUID = -6962848485066073407L;

	/**
	 * Static, so every MainPanel instance shares one zoom state; applyZoomMode re-reads it to
	 * bring a panel's toggle in line after another panel changed it.
	 */
	public static boolean zoomMode = false;

	/**
	 * Static flag checked by the combo listener; selectPanel sets it only around its own
	 * setSelectedIndex call and clears it straight after.
	 */
	public static boolean ignoreSelectionEvents = false; 

	/**
	 * Index into dataPanels of the panel currently placed in centerPanel.
	 */
	protected int selectedPanelIndex = 0;

	// TOP BUTTON BAR
	protected JButton jb_plotSettings;
	protected JButton jb_zoomAll;

	// TOP COMBO BOX
	protected TorratixComboBox jcobx_dataPanelSelector;

	// CENTER
	protected JPanel topButtonBar;
	protected JPanel centerPanel;
	protected JPanel bottomPanel;

	protected JToggleButton jtb_zoomMode;

	// INTERNAL DATA
	protected DataPanel[] dataPanels;
	protected TorratixGradientPanel topPanel;
	protected TorratixBaseWindow torratixGUI;
	/**
	 * Stays -1 unless the two-argument constructor is used, and is the id sent to the controller
	 * in notifyDataPanelChanged.
	 */
	protected int mainPanelID = -1;

	/**
	 * Null until a subclass or caller sets it.
	 */
	private TorratixProgressBar torratixProgressBar = null;

	public MainPanel(TorratixBaseWindow torratixGUI) {
		this(-1, torratixGUI);
	}

	public MainPanel(final int mainPanelID, final TorratixBaseWindow torratixGUI) {
		// this() builds all components first. The no-argument constructor leaves torratixGUI null,
		// so updateStatusPanel needs one of the other constructors.
		this();
		this.mainPanelID = mainPanelID;
		this.torratixGUI = torratixGUI;
	}
	
	public MainPanel() {
		setLayout(new BorderLayout(0, 0));
		
		topPanel = new TorratixGradientPanel(Carma4Defaults.colorScheme);
		topPanel.setLayout(new BorderLayout(0, 0));
		
		topPanel.setBorder(new EmptyBorder(3, 3, 3, 2));
				
		SubstanceLookAndFeel.setDecorationType(topPanel, DecorationAreaType.HEADER);
		
			
		// TOP BUTTON BAR		
		ImageLoader imageLoader = new ImageLoader();
		
		
		ImageIcon icon; 
		icon = imageLoader.loadIcon("applications-system-4.png");
		this.jb_plotSettings = new JButton(icon);
		// Keeps the icon's natural width but forces the shared button height so all header buttons
		// line up; the toggle and reset buttons below do the same.
		jb_plotSettings.setPreferredSize(new Dimension(jb_plotSettings.getPreferredSize().width, TorratixBaseWindow.buttonHeight));
		
		jb_plotSettings.setToolTipText(Localizer.translate("PLOT_SETTINGS"));
		jb_plotSettings.addActionListener(new ActionListener() {		
			@Override
			public final void actionPerformed(ActionEvent e) {
				openPlotSettings();
			}
		});
		
		ImageIcon icon2;
		icon2 = imageLoader.loadIcon("zoom-4.png");
		jtb_zoomMode = new JToggleButton(icon2);
		jtb_zoomMode.setPreferredSize(new Dimension(jtb_zoomMode.getPreferredSize().width, TorratixBaseWindow.buttonHeight));
		
		jtb_zoomMode.setEnabled(true);
		jtb_zoomMode.setToolTipText(Localizer.translate("ZOOM_MODE"));
		jtb_zoomMode.addActionListener(new ActionListener() {		
			@Override
			public final void actionPerformed(ActionEvent e) {
				// Writes the toggle state into the shared static before applyZoomMode, which reads
				// it back.
				zoomMode = jtb_zoomMode.isSelected();
				applyZoomMode();
			}
		});
		// A newly built panel starts in whatever zoom mode the other panels are already in.
		jtb_zoomMode.setSelected(zoomMode);
		
		jb_zoomAll = new JButton(Carma4Defaults.resetZoomIcon);
		jb_zoomAll.setPreferredSize(new Dimension(jb_zoomAll.getPreferredSize().width, TorratixBaseWindow.buttonHeight));
		
		jb_zoomAll.setToolTipText(Localizer.translate("ZOOM_RESET"));
		jb_zoomAll.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				zoomAll();
			}
		});
		
		// Left empty here; the order in which subclasses add buttons is their left-to-right order,
		// pushed to the right edge.
		topButtonBar = new JPanel();
		topButtonBar.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		
		topPanel.add(topButtonBar, BorderLayout.EAST);
			
		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout(0, 0));
		
		this.add(centerPanel, BorderLayout.CENTER);
		this.add(topPanel, BorderLayout.NORTH);
		
		// HOTKEYS
		
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_D, SystemTools.getOperatingSystem() == SystemTools.OS_LIST.MAC ? InputEvent.META_MASK : InputEvent.CTRL_MASK);
		
		AbstractAction abstractAction = new AbstractAction() {
			
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				
				openPlotSettings();
				
			}
		};
		
		int c;
		String keyStr;
		
		
        // WHEN_IN_FOCUSED_WINDOW fires the hotkey whenever any component in this panel's window
        // has focus, not only this panel.
        c = JComponent.WHEN_IN_FOCUSED_WINDOW;
        keyStr = "mainpanelplotsettings";
        getInputMap(c).put(ks, keyStr);
        getActionMap().put(keyStr, abstractAction);
		
	}

	public final TorratixBaseWindow getTorratixGUI() {
		return torratixGUI;
	}

	/**
	 * Resets only the visible data panel; resetDataPanels resets every one.
	 */
	protected void zoomAll() {
		dataPanels[selectedPanelIndex].resetZoom();
	}

	/**
	 * Builds a fresh combo box from the translated names and selects index 0 before adding the
	 * listener, so that first selection is not forwarded to the controller; an empty array would
	 * make setSelectedIndex(0) fail.
	 */
	public final void setDataPanelNames(String[] dataPanelNames) {

		String[] dataPanelNames_t = new String[dataPanelNames.length];

		for (int i = 0; i < dataPanelNames.length; i++) {
			dataPanelNames_t[i] = Localizer.translate(dataPanelNames[i]);
		}

		this.jcobx_dataPanelSelector = new TorratixComboBox(dataPanelNames_t);

		this.jcobx_dataPanelSelector.setSelectedIndex(0);
		this.jcobx_dataPanelSelector.addItemListener(new ItemListener() {	
			
			@Override
			public final void itemStateChanged(ItemEvent e) {
				
				// A selection change fires both DESELECTED and SELECTED, so filtering on SELECTED
				// forwards each change once.
				if (e.getStateChange() == ItemEvent.SELECTED && !ignoreSelectionEvents) {
					notifyDataPanelChanged(jcobx_dataPanelSelector.getSelectedIndex());
				}
			}
		});
	}

	/**
	 * Only reports the new index to the controller; the view itself is switched later through
	 * selectPanel or setSelectedPanelIndex.
	 */
	public void notifyDataPanelChanged(int selectedIndex) {
		// Forward the selection to the main window controller
		MainWindowController.getInstance().setPanelOption(mainPanelID, selectedIndex);
	}

	/**
	 * Needs setDataPanelNames to have run first, since it uses the combo box. A null array gives
	 * an empty set, and repeated indices collapse into one entry.
	 */
	public final void setDisabledOptions(int[] selectedIndices) {
		// Turn int[] to HashSet<Integer>
		HashSet<Integer> selectedIndices_t = new HashSet<Integer>();

		if (selectedIndices != null) {

			for (int i = 0; i < selectedIndices.length; i++) {
				selectedIndices_t.add(selectedIndices[i]);
			}
		}

		this.jcobx_dataPanelSelector.setDisabledIndices(selectedIndices_t);
	}

	protected final void updateStatusPanel() {
		TorratixStatusPanel torratixStatusPanel = this.torratixGUI.getStatusPanel();

		for (int i = 0; i < dataPanels.length; i++) {
			dataPanels[i].setStatusPanel(torratixStatusPanel);
		}
	}

	/**
	 * Pushes the shared zoom state into the toggle and the visible data panel and refreshes it. It
	 * then re-syncs the combo box, if there is one, and rebuilds the center through
	 * setSelectedPanelIndex.
	 */
	public void applyZoomMode() {
		
		jtb_zoomMode.setSelected(zoomMode);
		dataPanels[selectedPanelIndex].setZoomMode(zoomMode);
		
		dataPanels[selectedPanelIndex].refresh();
		
		if (jcobx_dataPanelSelector != null) {
			jcobx_dataPanelSelector.setSelectedIndex(selectedPanelIndex);
		}
		
		setSelectedPanelIndex(selectedPanelIndex);		
	}
	
	public void onActivated() { }

	public static boolean getZoomMode() {
		return zoomMode;
	}

	public final int getSelectedPanelIndex() {
		return selectedPanelIndex;
	}

	public final DataPanel getSelectedDataPanel() {
		return dataPanels[selectedPanelIndex];
    }

	/**
	 * The combo box is touched only when its index differs, so ignoreEvents matters only then.
	 * Example: combo at 0 and selectPanel(2, true) moves the combo to 2 without notifying the
	 * controller. The view is switched to panel 2 in every case.
	 */
	public final void selectPanel(int panelIdx, boolean ignoreEvents) {

		if (jcobx_dataPanelSelector.getSelectedIndex() != panelIdx) {

			ignoreSelectionEvents = ignoreEvents;

			jcobx_dataPanelSelector.setSelectedIndex(panelIdx);

			ignoreSelectionEvents = false;
		}

		setSelectedPanelIndex(panelIdx);
	}

	/**
	 * The center is rebuilt from the new index before the field is stored; revalidate then lays
	 * out the swapped children.
	 */
	public void setSelectedPanelIndex(final int selectedIndex) {
		// Switch view
		updateCenterPanel(selectedIndex);

		this.selectedPanelIndex = selectedIndex;

		revalidate();
	}

	/**
	 * Clears the center first so the previous data panel and its axis panels do not stay next to
	 * the new ones.
	 */
	protected void updateCenterPanel(int selectedIndex) {
		centerPanel.removeAll();

		centerPanel.add(dataPanels[selectedIndex], BorderLayout.CENTER);
		centerPanel.add(dataPanels[selectedIndex].getAxisPanel(SwingConstants.VERTICAL), BorderLayout.EAST);
		centerPanel.add(dataPanels[selectedIndex].getAxisPanel(SwingConstants.HORIZONTAL), BorderLayout.SOUTH);
	}

	public void refresh() {
		getSelectedDataPanel().refresh();
	}

	/**
	 * Empty by default; both the plot settings button and the hotkey call this, so subclasses
	 * decide what it opens.
	 */
	public void openPlotSettings() {
		
	}
	
	/**
	 * Applies the channel visibility to all data panels, not just the visible one.
	 */
	public void setDataPanelOption(int option, boolean value) {
		for (int i = 0; i < dataPanels.length; i++)
			dataPanels[i].setChannelVisible(option, value);
	}

    /**
     * Each of the three subclasses here returns null.
     */
    public abstract String[] getPanelNames();

    public final DataPanel[] getDataPanels() {
		return dataPanels;
	}

	public final void resetDataPanels() {
		for (int i = 0; i < dataPanels.length; i++) {
			dataPanels[i].resetZoom();
		}
	}

	public final TorratixProgressBar getTorratixProgressBar() {
		return torratixProgressBar;
	}

	public final void setTorratixProgressBar(TorratixProgressBar torratixProgressBar) {
		this.torratixProgressBar = torratixProgressBar;
	}
}
