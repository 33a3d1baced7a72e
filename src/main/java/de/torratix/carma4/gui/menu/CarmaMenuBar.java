/*
 * Builds the main menu bar and then keeps its items' enabled states in step with the open
 * measurement, the EQ view and the network renderer. initMenus must run first: the menu builders
 * it calls store the items in fields, and the public update methods later read and toggle those
 * fields, so calling them earlier fails on null fields. Two pieces of state link the updates:
 * rendererSelected is written by setRendererSelected and read by onMeasurementChanged, and the EQ
 * toggle item's text records the last visibility passed in and gates the other EQ items.
 */
package de.torratix.carma4.gui.menu;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.action.CheckForUpdatesAction;
import de.torratix.carma4.core.action.ExitApplicationAction;
import de.torratix.carma4.core.action.ExportCarmaAction;
import de.torratix.carma4.core.action.ExportDataPanelImageAction;
import de.torratix.carma4.core.action.ExportFrdAndIrAction;
import de.torratix.carma4.core.action.ExportTxtAction;
import de.torratix.carma4.core.action.ExportWavAction;
import de.torratix.carma4.core.action.ImportCarmaAction;
import de.torratix.carma4.core.action.ImportFrdAction;
import de.torratix.carma4.core.action.OpenAction;
import de.torratix.carma4.core.action.OpenWebBrowserAction;
import de.torratix.carma4.core.action.ProcessLastPluginAction;
import de.torratix.carma4.core.action.ProcessUndoAction;
import de.torratix.carma4.core.action.RecordAction;
import de.torratix.carma4.core.action.SaveAction;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.plugin.Plugin;
import de.torratix.carma4.core.plugin.PluginRegistry;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.action.CloseTabsAction;
import de.torratix.carma4.gui.action.PrintAction;
import de.torratix.carma4.gui.action.SelectDataPanelByNameAction;
import de.torratix.carma4.gui.action.SetEqVisibilityAction;
import de.torratix.carma4.gui.action.SetTabViewAction;
import de.torratix.carma4.gui.action.ShowAboutAction;
import de.torratix.carma4.gui.action.ShowAcoutsticalParamsDialogAction;
import de.torratix.carma4.gui.action.ShowAveragingDialogAction;
import de.torratix.carma4.gui.action.ShowCalibrationDialogAction;
import de.torratix.carma4.gui.action.ShowDebugLevelDialogAction;
import de.torratix.carma4.gui.action.ShowEqInfoDialogAction;
import de.torratix.carma4.gui.action.ShowEqIrDialogAction;
import de.torratix.carma4.gui.action.ShowEqPresetsDialogAction;
import de.torratix.carma4.gui.action.ShowFileInfoDialogAction;
import de.torratix.carma4.gui.action.ShowKsdBmDialogAction;
import de.torratix.carma4.gui.action.ShowMemoryInfo;
import de.torratix.carma4.gui.action.ShowPluginDialogAction;
import de.torratix.carma4.gui.action.ShowPreferencesAction;
import de.torratix.carma4.gui.action.ShowShortCutsAction;
import de.torratix.carma4.gui.action.ShowSoundcardSetupDialogAction;
import de.torratix.carma4.gui.action.ShowSpectrumAnalyserAction;
import de.torratix.carma4.gui.action.ShowSubscriptionInfoAction;
import de.torratix.carma4.gui.panels.csd.MainPanelCSD;
import de.torratix.carma4.gui.panels.freq.MainPanelFrequency;
import de.torratix.carma4.gui.panels.time.MainPanelTime;
import de.torratix.carma4.gui.util.CarmaTabViewManager;
import de.torratix.rcp.core.util.DebugFlags;
import de.torratix.rcp.java.action.shared.RescanNetworkAction;
import de.torratix.rcp.java.action.shared.ToggleSerialAction;
import de.torratix.rcp.java.action.upnp.SelectRendererAction;
import de.torratix.rcp.java.action.upnp.UnselectRendererAction;

import java.awt.Component;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 * Carma's main menubar.
 */
public class CarmaMenuBar extends JMenuBar {

  private static final long serialVersionUID = 1L;

  // Menus:
  private JMenu jm_setup;
  private JMenu jm_ToolsMenu;
  private JMenu jm_analysis;
  private JMenu jm_process;
  private JMenu jm_recentMenu;
  private JMenu jm_exportMenu;
  private JMenu jm_import;
  /**
   * Holds every View radio item, so selecting one tab view mode deselects the rest.
   */
  private ButtonGroup bg_view;

  // File
  private JMenuItem jmi_record;
  private JMenuItem jmi_open;
  private JMenuItem jmi_save;
  private JMenuItem jmi_saveAs;
  private JMenuItem jmi_close;
  private JMenuItem jmi_closeAll;
  private JMenuItem jmi_info;
  private JMenuItem jmi_print;

  // Setup
  private JMenuItem jmi_selectRenderer;
  private JMenuItem jmi_unselectMediaRenderer;
  private JMenuItem jmi_rescanNetwork;

  // Tools
  private JMenuItem jmi_magAndDnxEq;
  private JMenuItem jmi_eqState;
  private JMenuItem jmi_eqManager;
  private JMenuItem jmi_eqInfo;
  private JMenuItem jmi_eqRepsonse;
  private JMenuItem jmi_eqApply;
  private JMenuItem jmi_pasteImpulseResponse;
  private JMenuItem jmi_copyImpulseResponse;
  private JMenuItem jmi_mixImpulseResponse;
  private JMenuItem jmi_importIR;
  private JMenuItem jmi_averaging;
  private JMenuItem jmi_eqDevUpdate;

  // Process
  private JMenuItem jmi_undoProcess;
  private JMenuItem jmi_redoProcess;

  // KSD
  private JMenuItem jmi_ksdFinalFr;

  /**
   * Set by initMenus before any builder runs, because the builders read it to leave out Exit,
   * Preferences and About.
   */
  private boolean isMac = false;
  private boolean isDebugMode = false;
  /**
   * True only while a renderer is selected and compression is enabled; onMeasurementChanged reads
   * it to decide whether the magnitude-and-DNX item becomes enabled.
   */
  private boolean rendererSelected = false;

  /**
   * Meant to be called once, because each call appends another full set of menus. The order
   * matters: getTools creates jmi_eqState before the final updateEqToggleText call sets its text.
   */
  public final void initMenus(final boolean isMac) {

    this.isMac = isMac;
    // The Debug menu appears only when the log level is above 0 and below LEVEL_ALL, so neither
    // level 0 nor LEVEL_ALL shows it.
    this.isDebugMode = DebugFlags.logLevel > 0
        && DebugFlags.logLevel < DebugFlags.LEVEL_ALL;

    this.add(this.getFileMenu());
    this.add(this.getDataPlotMenu());
    this.add(this.getTools());
    this.add(this.getSetup());
    this.add(this.getViewMenu());
    this.add(this.getHelpMenu());

    if (this.isDebugMode) {
      final JMenu debugMenu = new JMenu("Debug");
      debugMenu.add(new ShowDebugLevelDialogAction());
      debugMenu.addSeparator();
      debugMenu.add(new ShowSubscriptionInfoAction());
      debugMenu.add(new ToggleSerialAction());
      debugMenu.add(new ShowMemoryInfo());
      this.add(debugMenu);
    }

    // Tab -1 is never 0, so this sets the toggle text to SHOW_EQ and starts every EQ item
    // disabled.
    this.updateEqToggleText(false, -1, -1);
  }

  /**
   * Translates key + "_MNEMONIC" (for example "FILE_MNEMONIC") and parses the result as a key
   * stroke. If the translation is not a valid key stroke, getKeyStroke returns null and the menu
   * gets no mnemonic.
   */
  private static final void setMnemonicFromKey(final JMenu menu, final String key) {

    final KeyStroke accel =
        KeyStroke.getKeyStroke(Localizer.translate(key + "_MNEMONIC"));
    if (accel != null) {
      menu.setMnemonic(accel.getKeyCode());
    }
  }

  /**
   * Keeps save, close, print, info, import and export in fields so that onMeasurementChanged can
   * switch them on and off later.
   */
  private JMenu getFileMenu() {

    JMenuItem jmi;
    final JMenu fileMenu;

    fileMenu = new JMenu(Localizer.translate("FILE"));
    setMnemonicFromKey(fileMenu, "FILE");

    this.jmi_record =
        new JMenuItem(new RecordAction(Localizer.translate("RECORD"), null));
    fileMenu.add(this.jmi_record);

    this.jmi_open = new JMenuItem(new OpenAction());
    fileMenu.add(this.jmi_open);

    this.jm_recentMenu = new JMenu(Localizer.translate("OPEN_RECENT"));
    fileMenu.add(this.jm_recentMenu);
    fileMenu.addSeparator();

    this.jmi_close = new JMenuItem(new CloseTabsAction("CLOSE"));
    fileMenu.add(this.jmi_close);
    this.jmi_closeAll = new JMenuItem(new CloseTabsAction("CLOSE_ALL"));
    fileMenu.add(this.jmi_closeAll);
    fileMenu.addSeparator();

    this.jmi_save = new JMenuItem(new SaveAction(false));
    fileMenu.add(this.jmi_save);

    this.jmi_saveAs = new JMenuItem(new SaveAction(true));

    fileMenu.add(this.jmi_saveAs);
    fileMenu.addSeparator();

    // The Import and Export titles and mnemonics are fixed strings, unlike the other menus, which
    // are translated and get their mnemonics through setMnemonicFromKey.
    final JMenu importMenu = new JMenu("Import");
    importMenu.setMnemonic('I');

    importMenu.add(new ImportCarmaAction("IMPORT_EQ_SETTINGS", 32));
    importMenu.add(new ImportCarmaAction("IMPORT_OVERPLOTS", 48));
    importMenu.addSeparator();
    importMenu.add(new ImportFrdAction("IMPORT_FREQUENCY_RESPONSE_DATA"));

    this.jm_import = importMenu;
    fileMenu.add(this.jm_import);

    final JMenu exportMenu = new JMenu("Export");
    exportMenu.setMnemonic('E');

    exportMenu.add(new ExportCarmaAction("EXPORT_EQ_SETTINGS", 32));
    exportMenu.add(new ExportCarmaAction("EXPORT_OVERPLOTS", 48));
    exportMenu.addSeparator();

    exportMenu.add(new ExportDataPanelImageAction(
        "EXPORT_VISIBLE_GRAPH_AS_JPG_OR_PNG"));
    exportMenu.addSeparator();
    exportMenu.add(new ExportFrdAndIrAction("EXPORT_FREQUENCY_RESPONSE_DATA", 0));
    exportMenu.add(new ExportTxtAction("EXPORT_TXT_EQ_SETTINGS", 1));
    exportMenu.add(new ExportTxtAction("EXPORT_TXT_ACOUSTICAL_PARAMS", 2));
    exportMenu.addSeparator();
    exportMenu.add(new ExportFrdAndIrAction("EXPORT_IMPULSE_RESPONSE_AS_TXT", 1));
    exportMenu.add(new ExportWavAction("EXPORT_IMPULSE_RESPONSE_AS_WAV"));

    this.jm_exportMenu = exportMenu;
    fileMenu.add(this.jm_exportMenu);
    fileMenu.addSeparator();

    this.jmi_info = new JMenuItem(new ShowFileInfoDialogAction());
    fileMenu.add(this.jmi_info);
    fileMenu.addSeparator();

    this.jmi_print = new JMenuItem(new PrintAction());
    fileMenu.add(this.jmi_print);

    // Exit is added only when not on a Mac.
    if (!this.isMac) {
      fileMenu.addSeparator();

      jmi = new JMenuItem(new ExitApplicationAction());
      fileMenu.add(jmi);
    }

    return fileMenu;
  }

  /**
   * Each panel group is passed its own type value (frequency 0, time 1, CSD 2), with separators
   * between the groups.
   */
  private JMenu getDataPlotMenu() {

    this.jm_analysis = new JMenu(Localizer.translate("ANALYSIS"));
    setMnemonicFromKey(this.jm_analysis, "ANALYSIS");

    this.addDataPanelItems(MainPanelFrequency.panelNames, 0, this.jm_analysis);
    this.jm_analysis.addSeparator();

    this.addDataPanelItems(MainPanelTime.panelTitleKeys, 1, this.jm_analysis);
    this.jm_analysis.addSeparator();

    this.addDataPanelItems(MainPanelCSD.panelNames, 2, this.jm_analysis);

    return this.jm_analysis;
  }

  /**
   * Adds one selection item per title key. ACOUSTICAL_PARAMETERS gets two entries, a graph
   * selector and a table dialog. MAGNITUDE_AND_EQ_DNX is kept in jmi_magAndDnxEq so its state can
   * follow the renderer; if several arrays contain that key, the field holds the last one. A null
   * key throws when equals is called on it.
   */
  private void addDataPanelItems(final String[] titleKeys, final int aType,
      final JMenu menu) {

    for (int i = 0; i < titleKeys.length; i++) {
      if (titleKeys[i].equals("ACOUSTICAL_PARAMETERS")) {
        menu.add(new SelectDataPanelByNameAction(titleKeys[i], aType, "GRAPH"));
        menu.add(new ShowAcoutsticalParamsDialogAction(titleKeys[i], "TABLE"));
      } else if (titleKeys[i].equals("MAGNITUDE_AND_EQ_DNX")) {
        this.jmi_magAndDnxEq = new JMenuItem(new SelectDataPanelByNameAction(
            titleKeys[i], aType));
        menu.add(this.jmi_magAndDnxEq);
      }
      else {
        menu.add(new SelectDataPanelByNameAction(titleKeys[i], aType));
      }
    }
  }

  private JMenu getTools() {

    JMenuItem jmi;

    // ***** Main Tools Menu *****
    this.jm_ToolsMenu = new JMenu(Localizer.translate("TOOLS"));
    setMnemonicFromKey(this.jm_ToolsMenu, "TOOLS");

    jmi = new JMenuItem(new ShowSpectrumAnalyserAction());
    this.jm_ToolsMenu.add(jmi);

    this.jm_ToolsMenu.addSeparator();

    // The item's starting state comes from the KSD_MODE setting; setKsdFinalFrEnabled can change
    // it later.
    this.jmi_ksdFinalFr = new JMenuItem(new ShowKsdBmDialogAction());
    this.setKsdFinalFrEnabled(Carma4Settings.KSD_MODE);
    this.jm_ToolsMenu.add(this.jmi_ksdFinalFr);

    // EQ
    this.jm_ToolsMenu.addSeparator();

    this.jmi_eqState = new JMenuItem(new SetEqVisibilityAction());
    this.jm_ToolsMenu.add(this.jmi_eqState);

    this.jmi_eqManager = new JMenuItem(new ShowEqPresetsDialogAction());
    this.jm_ToolsMenu.add(this.jmi_eqManager);

    this.jmi_eqInfo = new JMenuItem(new ShowEqInfoDialogAction());
    this.jm_ToolsMenu.add(this.jmi_eqInfo);

    this.jmi_eqRepsonse = new JMenuItem(new ShowEqIrDialogAction());
    this.jm_ToolsMenu.add(this.jmi_eqRepsonse);

    this.jm_ToolsMenu.addSeparator();

    this.jmi_averaging = new JMenuItem(new ShowAveragingDialogAction());
    this.jm_ToolsMenu.add(this.jmi_averaging);

    this.jm_ToolsMenu.addSeparator();

    // ***** Impulse Response Processing *****
    // Nested in the tools menu if there is one, otherwise a top-level "Edit" menu.
    final JMenu parentMenu = this.jm_ToolsMenu;
    this.jm_process = new JMenu(Localizer.translate(parentMenu == null ? "EDIT"
        : "PROCESS_IMPULSE_RESPONSE"));

    // The undo and redo items are kept in fields because onMeasurementChanged sets them separately
    // from the bulk enabling of this submenu.
    this.jmi_undoProcess = new JMenuItem(new ProcessUndoAction());
    this.jm_process.add(this.jmi_undoProcess);

    this.jmi_redoProcess = new JMenuItem(new ProcessLastPluginAction());
    this.jm_process.add(this.jmi_redoProcess);

    this.jm_process.addSeparator();

    // Adds one item per registered plugin, in the order the registry returns them. An empty list
    // leaves only undo, redo and the separator.
    List<Plugin> plugins = PluginRegistry.getPlugins();
    for (Plugin plugin : plugins) {
      jmi = new JMenuItem(new ShowPluginDialogAction(plugin));
      this.jm_process.add(jmi);
    }

    if (parentMenu != null) {
      parentMenu.add(this.jm_process);
    } else {
      this.add(this.jm_process);
    }

    return this.jm_ToolsMenu;
  }

  /**
   * Rescan, select and unselect start disabled. setNetworkActionsEnabled and setRendererSelected
   * enable them once the network side reports in.
   */
  private JMenu getSetup() {

    JMenuItem jmi;

    this.jm_setup = new JMenu(Localizer.translate("SETUP"));
    setMnemonicFromKey(this.jm_setup, "SETUP");

    jmi = new JMenuItem(new ShowSoundcardSetupDialogAction());
    this.jm_setup.add(jmi);
    this.jm_setup.addSeparator();

    jmi = new JMenuItem(new ShowCalibrationDialogAction("MIC_COMPENSATION"));
    this.jm_setup.add(jmi);

    jmi =
        new JMenuItem(new ShowCalibrationDialogAction(
            "SOUNDCARD_COMPENSATION"));
    this.jm_setup.add(jmi);

    this.jm_setup.addSeparator();

    this.jmi_rescanNetwork = new JMenuItem(new RescanNetworkAction());
    this.jmi_rescanNetwork.setEnabled(false);
    this.jm_setup.add(this.jmi_rescanNetwork);

    this.jmi_selectRenderer = new JMenuItem(new SelectRendererAction());
    this.jmi_selectRenderer.setEnabled(false);
    this.jm_setup.add(this.jmi_selectRenderer);

    this.jmi_unselectMediaRenderer =
        new JMenuItem(new UnselectRendererAction());
    this.jmi_unselectMediaRenderer.setEnabled(false);
    this.jm_setup.add(this.jmi_unselectMediaRenderer);

    if (!this.isMac) {
      this.jm_setup.addSeparator();

      jmi = new JMenuItem(new ShowPreferencesAction());
      this.jm_setup.add(jmi);
    }

    return this.jm_setup;
  }

  /**
   * Builds one radio item per TabViewMode value and preselects the one matching the manager's
   * current mode, so the menu opens showing the active view.
   */
  private JMenu getViewMenu() {

    JMenuItem jmi;
    JMenu viewMenu;

    this.bg_view = new ButtonGroup();
    viewMenu = new JMenu(Localizer.translate("VIEW"));
    setMnemonicFromKey(viewMenu, "VIEW");

    final CarmaTabViewManager.TabViewMode currentMode =
        CarmaTabViewManager.getTabViewMode();
    CarmaTabViewManager.TabViewMode[] modes =
        CarmaTabViewManager.TabViewMode.values();
    for (int i = 0; i < modes.length; i++) {
      CarmaTabViewManager.TabViewMode mode = modes[i];
      jmi = new JRadioButtonMenuItem(new SetTabViewAction(mode));
      this.bg_view.add(jmi);
      if (currentMode == mode) {
        ((JRadioButtonMenuItem) jmi).setSelected(true);
      }
      viewMenu.add(jmi);
    }
    return viewMenu;
  }

  /**
   * Public, and each call builds a new Help menu rather than returning the one added in initMenus.
   */
  public JMenu getHelpMenu() {

    JMenu helpMenu;

    helpMenu = new JMenu(Localizer.translate("HELP"));
    setMnemonicFromKey(helpMenu, "HELP");

    helpMenu.add(new OpenWebBrowserAction(
        Localizer.translate("TORRATIX_WEBSITE"), "http://www.vendor.example"));
    helpMenu.addSeparator();

    helpMenu.add(new OpenWebBrowserAction(
        Localizer.translate("DOWNLOAD_MANUAL"), 1));
    helpMenu.add(new OpenWebBrowserAction(
        Localizer.translate("DOWNLOAD_TUTORIAL"), 3));
    helpMenu.addSeparator();

    helpMenu.add(new ShowShortCutsAction());

    helpMenu.add(new OpenWebBrowserAction(
        Localizer.translate("SHOW_README_FAQ"), 2));
    helpMenu.addSeparator();

    helpMenu.add(new CheckForUpdatesAction());

    // About is left out on a Mac, the same as Exit and Preferences.
    if (!this.isMac) {
      helpMenu.addSeparator();

      helpMenu.add(new ShowAboutAction());
    }

    return helpMenu;
  }

  /**
   * A null measurement disables everything that works on a measurement; a non-null one enables it
   * all. In the null case the magnitude-and-DNX item is disabled along with the other analysis
   * entries. In the non-null case it is then narrowed again to rendererSelected, so it becomes
   * enabled only when a compressing renderer is selected.
   */
  public final void onMeasurementChanged(final CarmaMeasurement measurement) {

    if (measurement == null) {
      this.jm_import.setEnabled(false);
      this.jm_exportMenu.setEnabled(false);
      setMenuEnabled(this.jm_analysis, false);
      setMenuEnabled(this.jm_process, false);

      this.jmi_save.setEnabled(false);
      this.jmi_saveAs.setEnabled(false);
      this.jmi_close.setEnabled(false);
      this.jmi_closeAll.setEnabled(false);
      this.jmi_print.setEnabled(false);
      this.jmi_info.setEnabled(false);
      this.jmi_averaging.setEnabled(false);

      this.updateEqMenuItems(-1, -1);
    } else {
      this.jm_import.setEnabled(true);
      this.jm_exportMenu.setEnabled(true);
      setMenuEnabled(this.jm_analysis, true);
      setMenuEnabled(this.jm_process, true);

      this.jmi_close.setEnabled(true);
      this.jmi_closeAll.setEnabled(true);
      this.jmi_save.setEnabled(true);
      this.jmi_saveAs.setEnabled(true);
      this.jmi_print.setEnabled(true);
      this.jmi_info.setEnabled(true);
      this.jmi_averaging.setEnabled(true);

      this.jmi_magAndDnxEq.setEnabled(this.rendererSelected);
    }

    // Set after the process menu so these override its bulk enable state.
    this.jmi_undoProcess.setEnabled(measurement != null
        && measurement.isUndoSet());
    // Redo depends only on whether the registry has a current plugin, not on the measurement, so
    // it can stay enabled even when measurement is null.
    this.jmi_redoProcess.setEnabled(PluginRegistry.getCurrentPlugin() != null);
  }

  /**
   * Changes only the menu's direct components, separators included. A nested submenu gets its own
   * flag changed, but its children keep their states.
   */
  private static void setMenuEnabled(final JMenu menu, final boolean enabled) {

    for (Component component : menu.getMenuComponents()) {
      component.setEnabled(enabled);
    }
  }

  /**
   * Recomputes the EQ items for a new tab or view mode without changing the Show/Hide text.
   */
  public final void refreshEqState(final int currentTab,
      final int currentEqModeView) {

    this.updateEqMenuItems(currentTab, currentEqModeView);
  }

  /**
   * The text must be set before updateEqMenuItems runs, because that method reads the text to
   * decide what to enable.
   */
  public final void updateEqToggleText(final boolean isVisible,
      final int currentTab, final int currentEqModeView) {

    final String state =
        isVisible ? Localizer.translate("HIDE_EQ") : Localizer
            .translate("SHOW_EQ");
    this.jmi_eqState.setText(state);

    this.updateEqMenuItems(currentTab, currentEqModeView);
  }

  /**
   * The EQ items are enabled only on tab 0. For example, tab 0, mode 1 and text HIDE_EQ enable the
   * toggle and the presets item, but not info or response, which also need mode 0. Tab 2, or mode
   * -1, disables all four.
   */
  private void updateEqMenuItems(final int currentTab,
      final int currentEqModeView) {

    final boolean active = currentTab == 0;
    // EQ mode views 0 and 1 allow toggling the EQ; only 0 enables info and response
    final boolean eqInVisibleState =
        currentEqModeView == 0 || currentEqModeView == 1;

    // Equivalent to eqInVisibleState && active; the ternary only makes that value explicit.
    final boolean enabled = eqInVisibleState && active ? true : false;
    this.jmi_eqState.setEnabled(enabled);

    // True when the toggle currently reads HIDE_EQ, that is, when the last updateEqToggleText call
    // passed isVisible as true.
    final boolean eqHidden =
        this.jmi_eqState.getText().equals(Localizer.translate("HIDE_EQ"));
    this.jmi_eqManager.setEnabled(eqHidden && enabled);

    final boolean isEqVisible =
        eqHidden && currentEqModeView == 0 && active;
    this.jmi_eqInfo.setEnabled(isEqVisible && enabled);
    this.jmi_eqRepsonse.setEnabled(isEqVisible && enabled);
  }

  /**
   * Leaves the unselect item alone; only setRendererSelected changes it.
   */
  public final void setNetworkActionsEnabled(final boolean enabled) {

    this.jmi_rescanNetwork.setEnabled(enabled);
    this.jmi_selectRenderer.setEnabled(enabled);
  }

  /**
   * Unselect follows enabled alone, but rendererSelected needs both flags. For example, enabled
   * true with compression false gives an enabled unselect item, rendererSelected false and a
   * disabled magnitude-and-DNX item.
   */
  public final void setRendererSelected(final boolean enabled,
      final boolean compressionEnabled) {

    this.jmi_unselectMediaRenderer.setEnabled(enabled);
    this.rendererSelected = enabled && compressionEnabled;

    // jm_import is enabled exactly while onMeasurementChanged last saw a non-null measurement, so
    // this also keeps the item disabled when no measurement is open.
    this.jmi_magAndDnxEq
        .setEnabled(compressionEnabled && this.rendererSelected
            && this.jm_import.isEnabled());
  }

  /**
   * Returns the recent-files submenu, which getFileMenu creates empty and callers fill in; it is
   * null before initMenus.
   */
  public final JMenu getRecentMenu() {

    return this.jm_recentMenu;
  }

  /**
   * getTools calls this while building the menu, so jmi_ksdFinalFr must already exist at that
   * point.
   */
  public final void setKsdFinalFrEnabled(final boolean enabled) {

    this.jmi_ksdFinalFr.setEnabled(enabled);
  }
}
