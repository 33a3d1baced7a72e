/*
 * Builds the application's main window: a frame with a menu bar, a toolbar, a status panel and a
 * tabbed pane of measurement tabs. View changes are applied to every open tab. The chosen main
 * panel and channel live in mainPanelIndex and selectedChannnel and are pushed to all tabs.
 * Toolbar and menu state are refreshed by updateToolBars, part of it deferred onto the event
 * thread. Expensive views update their tabs in a queued event-thread task, behind a glass pane and
 * a progress indicator. closeDebugFrame stores window geometry and dialog preferences only after
 * every tab has agreed to close. Several dialog and clipboard methods act on the measurement
 * selected in MeasurementSelection.
 */
package de.torratix.carma4.gui;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.CarmaController;
import de.torratix.carma4.core.GuiBridge;
import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.audio.CarmaSweep;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.ClipBoardDataInfo;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.measurement.Measurement2;
import de.torratix.carma4.core.plugin.Plugin;
import de.torratix.carma4.core.util.RecentFilesMenu;
import de.torratix.carma4.core.util.TargetCurve;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.action.SelectDataPanelByNameAction;
import de.torratix.carma4.gui.component.CarmaFrame;
import de.torratix.carma4.gui.component.CarmaTab;
import de.torratix.carma4.gui.component.CarmaTabbedPane;
import de.torratix.carma4.gui.component.CarmaToolBar;
import de.torratix.carma4.gui.dialog.AcousticalParamsDialog;
import de.torratix.carma4.gui.dialog.CarmaMainPanelDialog;
import de.torratix.carma4.gui.dialog.EqImpulseResponseDialog;
import de.torratix.carma4.gui.dialog.EqInfoDialog;
import de.torratix.carma4.gui.dialog.EqPresetsDialog;
import de.torratix.carma4.gui.dialog.ExportScreenshotDialog;
import de.torratix.carma4.gui.dialog.FileChooserDialogs;
import de.torratix.carma4.gui.dialog.FileInfoDialog;
import de.torratix.carma4.gui.dialog.KeyboardShortcutsDialog;
import de.torratix.carma4.gui.dialog.PluginDialog;
import de.torratix.carma4.gui.dialog.PreferencesDialog;
import de.torratix.carma4.gui.dialog.ksd.KsdFinalFrDialog;
import de.torratix.carma4.gui.images.ImageLoader;
import de.torratix.carma4.gui.menu.CarmaMenuBar;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.MainPanel;
import de.torratix.carma4.gui.panels.freq.MainPanelFrequency;
import de.torratix.carma4.gui.util.FileDropListener;
import de.torratix.carma4.gui.util.PrintManager;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.SystemTools;
import de.torratix.tools.gui.TorratixBaseWindow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/**
 * Registered as a measurement listener so that a tab's title follows changes to its measurement.
 */
public class CarmaMainWindow extends TorratixBaseWindow implements Measurement2.MeasChangedListener
{
	/**
	 * Index of the main panel shown in every tab. Index 0 and index 2 are treated specially by
	 * needsBackgroundUpdate.
	 */
	protected int mainPanelIndex   = 0;
	/**
	 * Channel used by the dialogs and by the clipboard actions. The deferred part of
	 * updateToolBars overwrites it with the current tab's selected channel.
	 */
	protected int selectedChannnel = 0;

	protected static Logger logger;

	protected CarmaMenuBar menuBar;
	protected CarmaToolBar toolBar;
	protected CarmaTabbedPane tabbedPane;

	private CarmaGuiAddonOSX osxAddon;
	
	public CarmaMainWindow()
	{
		super();

		String windowTitle = "Sonaris CARMA 4";
		if(Carma4Settings.KSD_MODE)
		{
		    windowTitle += " - " + Localizer.translate("KSD_BM_MODE");
		}
		frame = new CarmaFrame(windowTitle);
		frame.init();
		// Closing the window asks the controller to shut down instead of closing the frame
		// directly.
		frame.addWindowListener(new WindowAdapter()
		    {
		        @Override
		        public void windowClosing(WindowEvent e)
		        {
		            CarmaController.getInstance().shutdown();
		        }
		    });

        // add icon
        ImageLoader imgloader = new ImageLoader();
        Image iconImg = imgloader.loadImage("carma_app_icon_small.png");
        frame.setIconImage(iconImg);

        // apply the configured font size offset
        applyFontSizeDelta(Carma4Settings.applicationFontOffset);
        
		this.menuBar = new CarmaMenuBar();
		// On macOS the menus are initialised with true, and the addon installs the Aqua menu bar
		// and the system menu handlers. On other systems Swing look-and-feel decorations are
		// switched on for frames and dialogs created afterwards.
		if (SystemTools.getOperatingSystem() == SystemTools.OS_LIST.MAC)
		{
		    menuBar.initMenus(true);

		    osxAddon = new CarmaGuiAddonOSX(menuBar);
		    osxAddon.init();
		}
		else
        {
            JFrame.setDefaultLookAndFeelDecorated(true);
            JDialog.setDefaultLookAndFeelDecorated(true);
            menuBar.initMenus(false);
        }
		
		frame.setJMenuBar(menuBar);
		
		RecentFilesMenu.getInstance().attachMenu(menuBar.getRecentMenu());

        // Must exist before setMainPanelIndex, setTabStatus, setPanelOption or
        // selectDataPanelByName run, because they all read or write it.
        panelState = new MainPanelState();

        // add status panel
        createStatusPanel(super.buttonHeight, null, Carma4Defaults.darkColor, Carma4Defaults.textColor, true);

		tabbedPane = new CarmaTabbedPane(new ImageLoader().loadImage("Torratix_Logo_2015_Large.png"));
		// Files dropped onto the tab area are handled by FileDropListener.
		new DropTarget(tabbedPane, new FileDropListener());
		((CarmaFrame)frame).setCarmaTabbedPane(tabbedPane);

		toolBar = new CarmaToolBar();

		frame.add(toolBar, BorderLayout.NORTH);
		frame.add(statusPanel, BorderLayout.SOUTH);
		// With a null tab, the toolbar shows no channels and the menu bar gets no measurement,
		// since no tab exists yet.
		updateToolBars(null);
	}

    @Override
    public void applyFontSizeDelta(int deltaSize)
    {
        super.applyFontSizeDelta(deltaSize);

        // Reads the font back from UIManager after the base class has applied the delta, so
        // Carma4Defaults uses the adjusted size.
        Carma4Defaults.setBaseFont(
                UIManager.getFont("Label.font"));
    }
    
	@Override
	public boolean closeDebugFrame()
	{
		boolean canClose;

		// If any tab refuses to close, nothing is saved and false is returned, which keeps the
		// window open.
		canClose = closeAllTabs();
		if(canClose)
		{
			super.closeDebugFrame();
			TorratixPrefs prefs = Carma4Settings.getInstance().getApplicationPrefs();
			Dimension dim = frame.getSize();
			Point pos     = frame.getLocation();
			// Size, position and extended state (for example maximised) are stored under the app_*
			// keys before the frame is hidden.
			prefs.putInt("app_width", dim.width);
			prefs.putInt("app_height", dim.height);
			prefs.putInt("app_pos_x", pos.x);
			prefs.putInt("app_pos_y", pos.y);
			prefs.putInt("app_extendedState", frame.getExtendedState());

			frame.setVisible(false);
			
			FileChooserDialogs.saveViewPrefs(prefs);
			
            TargetCurve.savePrefs(prefs);
		}
		return canClose;
	}
	
	public CarmaToolBar getToolBar()
	{
		return toolBar;
	}

	public CarmaMenuBar getMenuBar()
	{
		return menuBar;
	}

	public void refreshSelectedChannel()
	{
		updateChannel(selectedChannnel, true);
	}
	
	public void updateChannel(final int channel, final boolean forceUpdate)
	{
		// Stored first, so refreshSelectedChannel can later replay the same channel.
		selectedChannnel = channel;
		// For expensive views, progress and the glass pane are shown first. The per-tab work is
		// queued with invokeLater, so it runs after the current event and the progress display can
		// paint before the work starts.
		if(needsBackgroundUpdate() == true)
		{
			startProgress(true, Localizer.translate("GENERATING_RESULTS"));
			setGlassPaneVisible(true);
			SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				for(int i = 0 ; i < tabbedPane.getTabCount(); i++)
				{
					CarmaTab tab = (CarmaTab)tabbedPane.getComponentAt(i);
					tab.applyToAllPanels(channel, forceUpdate);
				}
				// Progress is cleared only after every tab has been updated inside the queued
				// task.
				clearProgress();
			}
			
		});
		}
		else
		{
			for(int i = 0 ; i < tabbedPane.getTabCount(); i++)
			{
				CarmaTab tab = (CarmaTab)tabbedPane.getComponentAt(i);
				tab.applyToAllPanels(channel, forceUpdate);
			}
		}
	}
	
	public void setMainPanelIndex(final int index)
	{
		// Remembers the previous main panel so that selectDataPanelByName can return to it.
		panelState.mainPanelIndex = this.mainPanelIndex;
		this.mainPanelIndex = index;
		
		// Runs after mainPanelIndex is set, so the toolbar and the background check both use the
		// new index.
		updateToolBars(getCurrentTab());
		
		if(needsBackgroundUpdate() == true)
		{
			setGlassPaneVisible(true);
			startProgress(true, Localizer.translate("GENERATING_RESULTS"));
			SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				for(int i = 0 ; i < tabbedPane.getTabCount(); i++)
				{
					CarmaTab tab = (CarmaTab)tabbedPane.getComponentAt(i);
					tab.selectMainPanel(index);
				}
				clearProgress();
			}
			
			});
		}
		else
		{
			for(int i = 0 ; i < tabbedPane.getTabCount(); i++)
			{
				CarmaTab tab = (CarmaTab)tabbedPane.getComponentAt(i);
				tab.selectMainPanel(index);
			}
		}
	}

	// main panel 2, or panel 5 within main panel 0, is updated in the background
	private boolean needsBackgroundUpdate()
	{
		// Index 2 always needs it. Index 0 needs it only when its selected panel is 5: (0,5) gives
		// true and (0,3) gives false. With no tab, only index 2 counts. When true, the selected
		// data panel is marked as changed so it redraws.
		boolean needsIt = mainPanelIndex == 2;

		CarmaTab tab = getCurrentTab();
		if(tab != null)
		{
			int panelIndex = tab.getMainPanel(mainPanelIndex).getSelectedPanelIndex();
			needsIt |= mainPanelIndex == 0 && panelIndex == 5;
			if(needsIt)
			{
				tab.getMainPanel(mainPanelIndex).getSelectedDataPanel().setViewChanged(true);
			}
		}

		return needsIt;
	}

	/**
	 * Remembers the main panel index and the panel option name to return to. The defaults are 0
	 * and MAGNITUDE_AND_EQ_CARMA until a change records others.
	 */
	final class MainPanelState
	{
		int mainPanelIndex = 0;
		String selectedPanelName = "MAGNITUDE_AND_EQ_CARMA";
	}

	private MainPanelState panelState ;
	public void selectDataPanelByName()
	{
		// Restores the remembered panel, using the values saved by the last setMainPanelIndex,
		// setTabStatus or setPanelOption.
		new SelectDataPanelByNameAction(panelState.selectedPanelName, panelState.mainPanelIndex).selectPanel();
	}


	private DataPanel dataPanel;
	/**
	 * A panel set through setDataPanel takes precedence. Otherwise the current tab's data panel is
	 * used, and null is returned when there is no tab.
	 */
	public DataPanel getDataPanel()
	{
	    DataPanel dataPanel = null; 
	    if(this.dataPanel != null)
	    {
	        // set from outside
	        dataPanel = this.dataPanel;
	    }
	    else
        {
	        CarmaTab tab = getCurrentTab();
	        if(tab != null)
	        {
	            dataPanel = tab.getCurrentDataPanel();
	        }
        }
	        
		return dataPanel;
	}

	public void setDataPanel(DataPanel dataPanel)
	{
	    // Passing null switches back to the lookup through the current tab.
	    this.dataPanel = dataPanel;
	}

    /**
     * Saves the current state, then selects the option on the current tab and on each other tab.
     * Unlike setMainPanelIndex, it sets mainPanelIndex without selectMainPanel and without a
     * background update. Nothing happens when no tab is selected.
     */
    public void setTabStatus(String status, int tabPanelIndex)
    {
        CarmaTab tab = getCurrentTab();
        if(tab != null)
        {
            panelState.mainPanelIndex = this.mainPanelIndex;
            panelState.selectedPanelName = tab.getCurrentOptionName();
            this.mainPanelIndex = tabPanelIndex;
            tab.selectOption(status, tabPanelIndex);
            
            for(int i = 0 ; i < tabbedPane.getTabCount(); i++)
            {
                CarmaTab indexedtab = (CarmaTab)tabbedPane.getComponentAt(i);
                if(indexedtab.equals(tab)== false)
                {
                	indexedtab.selectOption(status, tabPanelIndex);
                }
            }
            updateToolBars(tab);
        }
    }

    public void setPanelOption(int tabPanelIndex, int option)
    {
        CarmaTab tab = getCurrentTab();
        if(tab != null)
        {
            panelState.mainPanelIndex = this.mainPanelIndex;
            panelState.selectedPanelName = tab.getCurrentOptionName();
            // A tabPanelIndex of -1 means the main panel currently shown. The current tab gets
            // selectPanel with false and the other tabs with true.
            int index = tabPanelIndex == -1 ? this.mainPanelIndex : tabPanelIndex;
            MainPanel mainPanel = tab.getMainPanel(index);
            mainPanel.selectPanel(option, false);
            
            for(int i = 0 ; i < tabbedPane.getTabCount(); i++)
            {
                CarmaTab indexedtab = (CarmaTab)tabbedPane.getComponentAt(i);
                if(indexedtab.equals(tab)== false)
                {
                    indexedtab.getMainPanel(index).selectPanel(option, true);
                }
            }
            updateToolBars(tab);
        }
    }

    public void onMeasurementUpdate(CarmaMeasurement measurement, boolean refreshDataOnly)
    {
    }

    @Override
	public void onMeasChanged(Measurement2 measurement)
	{
		// Requires a CarmaMeasurement; the cast throws ClassCastException for any other
		// Measurement2. Only the first tab whose measurement is equal gets the new title.
		CarmaMeasurement cmeas = (CarmaMeasurement)measurement;
		for(int i = 0; i < tabbedPane.getTabCount(); i++)
		{
			CarmaTab tab = (CarmaTab)tabbedPane.getComponentAt(i);
			if(tab.getCarmaMeasurement().equals(cmeas))
			{
				tabbedPane.setTitleAt(i, cmeas.getTabTitle());
				tabbedPane.updateUI();
				break;
			}
		}
	}
	
	public void selectNextTab()
	{
	    int index = tabbedPane.getSelectedIndex();
	    if(index != -1)
	    {
	        // Wraps around. With three tabs, index 2 moves to 0. With a single tab the new index
	        // equals the old one, so nothing changes. -1 (no selection) is ignored.
	        int newIndex = (index+1 < tabbedPane.getTabCount()) ? index+1 : 0;
            if(newIndex != index)
            {
                tabbedPane.setSelectedIndex(newIndex);
            }
        }
	}

	public void updateTabTitle(CarmaMeasurement meas)
	{
		// Renames the currently selected tab, not the tab that holds meas. The toolbars are
		// refreshed even when no tab is selected.
		CarmaTab tab = getCurrentTab();
		if(tab != null)
		{
		    tab.refreshAllPanels();
		    
			int index = tabbedPane.getSelectedIndex();
			String title = meas.getTabTitle();
			tabbedPane.setTitleAt(index, title);
		}
		updateToolBars(tab);
	}
	
	public void refreshCurrentTab()
	{
	    CarmaTab tab = getCurrentTab();
	    if(tab != null)
	    {
	        // Re-selecting the current main panel rebuilds the tab's views for it.
	        tab.selectMainPanel(mainPanelIndex);
	        updateToolBars(tab);
	    }
	}
	
	/**
	 * The view and EQ state are updated at once, and only when there is a tab. Channel and
	 * measurement updates are queued on the event thread and read the captured tab when they run.
	 */
	private void updateToolBars(final CarmaTab tab)
	{
		if(tab != null)
		{
		    final int tabIndex = tab.getCurrentTabIndex();
		    toolBar.updateViewState(mainPanelIndex, tabIndex);
		    menuBar.refreshEqState(mainPanelIndex, tabIndex);
		}

	    SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                if (tab == null)
                {
                    toolBar.updateChannels(null, -1);
                    menuBar.onMeasurementChanged(null);
                }
                else
                {
                    TorratixPrefs prefs = Carma4Settings.getInstance().getApplicationPrefs();
                    
                    // no mode change here, just update
                    int measMode = CarmaSweep.SweepGeneration.INTERNAL.ordinal();
                    measMode = prefs.getInt("SIGNAL_GENERATION", measMode);
                    if(measMode == CarmaSweep.SweepGeneration.INTERNAL_DNX.ordinal())
                    {
                    }
                    
                    // refresh toolbar and menu bar
                    CarmaMeasurement meas = tab.getCarmaMeasurement();
                    // selectedChannnel is overwritten with the selected channel of the tab.
                    selectedChannnel = tab.getSelectedChannel();
                    toolBar.updateChannels(meas, selectedChannnel);
                    menuBar.onMeasurementChanged(meas);
                }
            }
        });
	}

	/**
	 * Walks from the last index down so that removing a tab does not shift the indices still to
	 * visit. It stops at the first tab that refuses to close and leaves the selected tab open.
	 */
	public boolean closeOtherTabs()
	{
		boolean canClose = true;
		Component comp = tabbedPane.getSelectedComponent();
		
		int iter = tabbedPane.getTabCount();
		while(iter > 0 && canClose == true)
		{
			iter--;
			if(tabbedPane.getComponentAt(iter) != comp)
			{
				// Each tab closes with closeAll set to true, so the prompt for several tabs is
				// used.
				canClose &= closeTab(iter, true);
			}
		}
		tabbedPane.resetRemoveSelection();
		return canClose;
	}

	public boolean closeAllTabs()
	{
		boolean canClose = true;
		int tabCount = tabbedPane.getTabCount();
		// The prompt for all tabs is used only when more than one tab was open at the start.
		boolean closeAll = tabCount > 1;
		while(tabCount > 0 && canClose == true)
		{
			tabCount--;
			// Example: three tabs give closeTab(2,true), closeTab(1,true), closeTab(0,true). One
			// tab gives closeTab(0,false).
			canClose &= closeTab(tabCount, closeAll);
		}
		tabbedPane.resetRemoveSelection();
		return canClose;
	}

	public boolean closeCurrentTab()
	{
		int index = tabbedPane.getSelectedIndex();
		tabbedPane.resetRemoveSelection();
		return closeTab(index, false);
	}

	public boolean closeTab(int iIndex, boolean closeAll)
	{
		// The tabbed pane decides whether the tab may close. The result tells callers whether
		// closing went ahead.
		return tabbedPane.closeTab(iIndex, closeAll);
	}
	
	/**************************** FREQUENCY PANEL TOOLBAR **********************************/

	/**
	 * @return the selected tab instance or null if no tab is selected
	 */
	public CarmaTab getCurrentTab()
	{
		// Every component in the tabbed pane is expected to be a CarmaTab.
		return (CarmaTab)tabbedPane.getSelectedComponent();
	}
	
	public void toggleFrequencyPanel()
	{
		// The new state is the opposite of MainPanelFrequency's static EQ flag.
		boolean isShown = MainPanelFrequency.isEqEnabled();
		setFrequencyPanelVisible(!isShown);
	}

	public void setFrequencyPanelVisible(boolean visible)
	{
		CarmaTab tab = getCurrentTab();
    	int index = -1;
    	if(tab != null)
    	{
        	// Only the current tab gets the flag. The menu text is updated even without a tab,
        	// using index -1.
        	tab.setFrequencyPanelFlag(visible);
    	    index = tab.getCurrentTabIndex();
        }
    	menuBar.updateEqToggleText(visible, mainPanelIndex, index);
	}

	public void showEqInfo()
	{
		CarmaMeasurement meas = MeasurementSelection.getInstance().getSelected();
		if(meas != null)
		{
			EqInfoDialog dialog = new EqInfoDialog(frame, meas);
			dialog.showDialog();
		}
	}

	public void showEqPresets()
	{
		CarmaMeasurement meas = MeasurementSelection.getInstance().getSelected();
		if(meas != null)
		{
		    CarmaTab tab = getCurrentTab();
            int targetIndex = tab.getCurrentTabIndex();
            // True only for main panel 0 with the tab's current index at 1. The non-short-circuit
            // & gives the same result here.
            boolean isMainMeas = (mainPanelIndex == 0) & (targetIndex == 1);
            
			EqPresetsDialog dialog = new EqPresetsDialog(frame, meas, selectedChannnel, isMainMeas);
			dialog.showDialog();
		}
	}

    public void showKsdFinalFr()
    {
		CarmaMeasurement meas = MeasurementSelection.getInstance().getSelected();
        KsdFinalFrDialog dialog = new KsdFinalFrDialog(frame, meas, false);
        dialog.showDialog();
    }
    
	public void showImpulseResponse(boolean isTabMeasuredIR)
	{
		CarmaTab tab = getCurrentTab();
		if(tab != null)
		{
			EqImpulseResponseDialog dialog = new EqImpulseResponseDialog(frame);
			dialog.showDialog();
			
			// The tab's EQ panel is refreshed after showDialog returns.
			tab.getFrequencyEqPanel().refresh();
		}
	}
	
	/**
	 * Operation 1 with an overplot copies the overplot's impulse response with start index 0 and
	 * distance 0. Operation 0 copies the channel's raw impulse response, length, start index and
	 * distance. Operation 2 pastes and mixes with false, and 4 with true. Other values copy
	 * nothing.
	 */
	public void copyToClipboard(int operation, CarmaOverplot overplot)
	{
	    ClipBoardDataInfo clipboardData;
		CarmaMeasurement measurement = MeasurementSelection.getInstance().getSelected();
		if(measurement == null)
		{
		    return;
		}
	
	    CarmaChannel channel = measurement.getChannel(selectedChannnel);
        if(overplot != null && operation == 1)
        {
            double[] impulseResponse = overplot.getImpulseResponse();
            clipboardData = new ClipBoardDataInfo(impulseResponse,
                                                  impulseResponse.length,
                                                  0, 0);

            CarmaMeasurement.setClipBoardData(clipboardData);
        }
		else if(channel != null)
		{
		    if(operation == 0)
	        {
    			clipboardData = new ClipBoardDataInfo(channel.getIrRawMeasData(),
    			                                channel.getIrLength(),
    			                                channel.getIrStartIndex(),
    			                                channel.getDistance());
    
    			CarmaMeasurement.setClipBoardData(clipboardData);
	        }
	        else if(operation == 2)
	        {
	            measurement.pasteAndMixClipBoardData(selectedChannnel, false);
	        }
	        else if(operation == 4)
	        {
	            measurement.pasteAndMixClipBoardData(selectedChannnel, true);
	        }
		}
		// Runs for every selected measurement, even when no operation matched, so listeners and
		// the selection are refreshed.
		measurement.setChanged();
        GuiBridge.getInstance().selectMeasurement(measurement);
	}
	
	public void showAcousticalParams()
	{
		CarmaMeasurement meas = MeasurementSelection.getInstance().getSelected();
		if(meas != null)
		{
			AcousticalParamsDialog dialog = new AcousticalParamsDialog(frame, meas, selectedChannnel);
			dialog.showDialog();
		}
	}
		
	public void showPluginDialog(Plugin plugin)
	{
		CarmaMeasurement meas = MeasurementSelection.getInstance().getSelected();
		if(meas != null && plugin != null)
		{
			PluginDialog dialog = new PluginDialog(frame, plugin, meas, selectedChannnel);
			dialog.showDialog();
			dialog.focusOkButton();
		}
	}
	
	public void showFileInfo()
	{
		CarmaMeasurement meas = MeasurementSelection.getInstance().getSelected();
		if(meas != null)
		{
			FileInfoDialog dialog = new FileInfoDialog(frame, meas);
			dialog.showDialog();
		}	
	}
	
	public static void openMeasurementFolder()
	{
		CarmaMeasurement meas = MeasurementSelection.getInstance().getSelected();
		// Opens the folder that contains the selected measurement's file with the system handler.
		File dir = new File(meas.getFile().getParent());
		SystemTools.openFile(dir);
	}
	
	public void showKeyboardShortcuts()
	{
		boolean isMac = (SystemTools.getOperatingSystem() == SystemTools.OS_LIST.MAC);
		// The platform flag lets the dialog present shortcuts for macOS or for other systems.
		new KeyboardShortcutsDialog(frame, Carma4Settings.language, isMac).showDialog();
	}
	
	public void showPreferences()
	{
		new PreferencesDialog(frame).showDialog();
	}
	
	public File[] chooseFiles(int dialogType, int flags)
	{
		return chooseFiles(null, dialogType, flags, null);
	}
	
	public File[] chooseFiles(Component comp, int dialogType, int flags)
	{
		return chooseFiles(comp, dialogType, flags, null);
	}
	
	
	public File[] chooseFiles(Component comp, int dialogType, int flags, String initialDir)
	{
		// With no parent component, the main frame is the dialog owner. The shorter overloads pass
		// a null initial directory.
		if(comp == null)
		{
			return FileChooserDialogs.chooseFiles(getFrame(), dialogType, flags, initialDir);
		}
		else
		{
			return FileChooserDialogs.chooseFiles(comp, dialogType, flags, initialDir);
		}
	}


	public void exportScreenshot(CarmaMainPanelDialog dialog, boolean includeFrame)
	{
		// Captures the given dialog if there is one, otherwise the main frame.
		if (dialog != null)
		{
			new ExportScreenshotDialog(dialog, includeFrame).showDialog();
		}
		else {
			new ExportScreenshotDialog(this.frame, includeFrame).showDialog();
		}
	}

	public void printPanel(DataPanel panel)
	{
	    CarmaTab tab = getCurrentTab();

	    // Shows an information message only when there is neither a tab nor an explicit panel to
	    // print.
	    if (tab == null && panel == null)
	    {
            showMessage("Noting To Print", "Info", JOptionPane.INFORMATION_MESSAGE);
            return;
	    }

	    final DataPanel panelToPrint = panel == null ? tab.getCurrentDataPanel() : panel;
        // An explicit panel takes precedence over the current tab's panel. Printing runs on a
        // SwingWorker thread, first setting the panel on the shared PrintManager and then
        // printing.
        final SwingWorker<?, ?> worker = new SwingWorker<Object, Object>()
        {
            @Override
            protected Object doInBackground() throws Exception
            {
                PrintManager.getInstance().setDataPanel(panelToPrint);
                PrintManager.getInstance().print();
                return null;
            }
        };
        worker.execute();
    }
}
