/*
 * Builds a modal dialog with three tabs (global settings, network settings and device info) for
 * the renderer currently selected in RendererManager. The global-settings panel variant is chosen
 * from the firmware version prefix, and the network panel variant from the device's class. Each
 * panel receives this dialog, which exposes the toolbar colour through getToolbarColor. The
 * network panel is initialised lazily whenever its tab is selected, and refreshView reloads all
 * three panels before delegating to the superclass.
 */
package de.torratix.rcp.java.gui.dialog.shared;

import de.torratix.rcp.core.remote.devices.TorratixDNA;
import de.torratix.rcp.core.remote.devices.TorratixDeviceBase;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.java.gui.remote.devices.DeviceInfoPanel;
import de.torratix.rcp.java.gui.remote.devices.GlobalSetupPanel;
import de.torratix.rcp.java.gui.remote.devices.GlobalSetupPanelDNA;
import de.torratix.rcp.java.gui.remote.devices.GlobalSetupPanelDNA1;
import de.torratix.rcp.java.gui.remote.devices.GlobalSetupPanelDNC;
import de.torratix.rcp.java.gui.remote.devices.GlobalSetupPanelDNP;
import de.torratix.rcp.java.gui.remote.devices.NetworkSetupPanel;
import de.torratix.rcp.java.gui.remote.devices.NetworkSetupPanelDNA;
import de.torratix.rcp.java.gui.remote.devices.NetworkSetupPanelDNX;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.Color;

import javax.swing.JTabbedPane;

import org.pushingpixels.substance.api.SubstanceConstants;

public class DeviceSetupDialog extends TorratixDialog{
  private static final long serialVersionUID = 1L;
  /**
   * Instance starter
   *
   * @param owner
   * @param toolbarColor
   */
  public DeviceSetupDialog(final TorratixFrame owner, final Color toolbarColor) {
    super(owner, Localizer.translate("BTN_DEVICE_SETUP"), true);
    this.toolbarColor = toolbarColor;
    final JTabbedPane tabbedPane = new JTabbedPane() {
      /**
       * Serial Id.
       */
      private static final long serialVersionUID = 1L;

      @Override
      public void setSelectedIndex(final int index) {
        super.setSelectedIndex(index);
        // Index 1 is the network tab only because the tabs are added in the order global, network,
        // info. Reordering the addTab calls would run init on the wrong tab.
        if (index == 1)
          networkSetupPanel.init();
      }
    };
    tabbedPane.putClientProperty("substancelaf.tabbedPaneContentBorderKind", SubstanceConstants.TabContentPaneBorderKind.SINGLE_FULL);
    // Assumes a renderer is selected and that it is an TorratixRenderer; otherwise the cast or the
    // next call fails.
    final TorratixRenderer renderer = (TorratixRenderer) RendererManager.getInstance().getSelectedRenderer();
    final TorratixDeviceBase device = renderer.getDeviceBase();

    final String versionString = renderer.getDeviceInfo().getFirmwareVersionNumeric();
    // "DNA1" must be tested before "DNA", since every "DNA1…" version also starts with "DNA" and
    // would otherwise get the plain DNA panel.
    if(versionString.startsWith("DNA1")) {
      globalSetupPanel = new GlobalSetupPanelDNA1(this);
    } else if(versionString.startsWith("DNA")) {
      globalSetupPanel = new GlobalSetupPanelDNA(this);
    } else if(versionString.startsWith("DNP")) {
      globalSetupPanel = new GlobalSetupPanelDNP(this);
    } else if(versionString.startsWith("DNC")) {
      globalSetupPanel = new GlobalSetupPanelDNC(this);
    }
    tabbedPane.addTab(Localizer.translate("TAB_GLOBAL_SETTINGS"), globalSetupPanel);

    // Unlike the global panel, the network panel is chosen by the device's class and not by the
    // version string: any device that is not a TorratixDNA gets the DNX variant.
    if (device instanceof TorratixDNA)
      networkSetupPanel = new NetworkSetupPanelDNA(this);
    else
      networkSetupPanel = new NetworkSetupPanelDNX(this);
    tabbedPane.addTab(Localizer.translate("TAB_NETWORK_SETTINGS"), networkSetupPanel);

    deviceInfoPanel = new DeviceInfoPanel(this);
    tabbedPane.addTab(Localizer.translate("TAB_DEVICE_INFO"), deviceInfoPanel);

    // Index 0 is the global tab, so this selection does not trigger the network panel's init.
    tabbedPane.setSelectedIndex(0);

    this.add(tabbedPane);
  }

  @Override
  public final void refreshView() {
    // Refreshes every panel from the device before the superclass refresh runs.
    globalSetupPanel.refreshDeviceInfo();
    networkSetupPanel.loadSettings();
    deviceInfoPanel.refreshDeviceInfo();
    super.refreshView();
  }

  public final Color getToolbarColor() {
    return toolbarColor;
  }

  private Color toolbarColor;
  private GlobalSetupPanel globalSetupPanel;
  private NetworkSetupPanel networkSetupPanel;
  private DeviceInfoPanel deviceInfoPanel;
}
