/*
 * Builds a Swing panel for editing a renderer's network setup: wired or wireless mode, DHCP,
 * static IP address, mask, gateway and DNS, SSID, wireless security mode, four WEP keys and a WPA
 * pass phrase. The constructor lays out the widgets and hooks the network mode combo, the DHCP
 * checkbox and the security mode combo to updateEnabledStates, which enables or disables fields to
 * match the current choices. init() runs once and sets the init flag; loadSettings does nothing
 * until then, and afterwards copies the selected renderer's profile NetworkSettings into the
 * widgets. saveSettings copies the widget values back into a caller-supplied NetworkSettings,
 * storing combo selections as plain indices, so the order of the items in each combo is the stored
 * encoding.
 */
package de.torratix.rcp.java.gui.remote.devices;

import de.torratix.rcp.core.remote.NetworkSettings;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.java.action.shared.NetworkProfileActionDNX;
import de.torratix.rcp.java.gui.dialog.shared.DeviceSetupDialog;
import de.torratix.tools.gui.IPField;
import de.torratix.tools.gui.JTextFieldLimit;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class NetworkSetupPanelDNX extends NetworkSetupPanel
{
   /**
    * Index of the wireless entry in jcobx_networkMode; the items are built wired first (index 0),
    * wireless second (index 1). The field is static, so its value is shared by every instance of
    * this panel.
    */
   private        static int                     wirelessModeIndex     = 1;
   private static final long serialVersionUID = 1L;
   

   /**
    * WEP key slots 0 to 3; loadSettings and saveSettings map jtf_webKeyN to getWepKey(N) and
    * setWepKey(..., N).
    */
   private              JPasswordField           jtf_webKey0;
   private              JPasswordField           jtf_webKey1;
   private              JPasswordField           jtf_webKey2;
   private              JPasswordField           jtf_webKey3;
   private              JPasswordField           jtf_wpaPassPhrase;
   /**
    * The four IP fields are disabled through setIPFieldEnabled whenever the DHCP checkbox is
    * selected.
    */
   private              IPField                  jif_ipAdress;
   private              IPField                  jif_ipMask;
   private              IPField                  jif_gateway;
   private              IPField                  jif_dns1;
   private              JCheckBox                jcbx_dhcp;
   private              JTextField               jtf_ssid;
   /**
    * Selected index is the stored security mode: 0 none, 1 WEP, 2 WPA-PSK, 3 WPA2-PSK, in the
    * order the items are added below.
    */
   private              JComboBox                jcobx_wirelessSecurityMode;
   private              JComboBox                jcobx_networkMode;
   private              JComboBox                jcobx_wepAuthentication;
   private              JComboBox                jcobx_wepKeyIndex;
   
   /**
    * False until init() has run; loadSettings returns at once while it is false, and init() uses
    * it so its body runs only once.
    */
   private boolean init = false;
   
   public NetworkSetupPanelDNX(final DeviceSetupDialog dlg)
   {
      super(dlg);
      
      // Alias for this panel so the anonymous listeners below can reach its fields and methods;
      // inside those classes "this" is the listener itself.
      final NetworkSetupPanelDNX thisPanel = this;
      
      this.setLayout(new BorderLayout(0, 0));

      final JPanel settingsPanel = new JPanel();

      // Weights of 1 let the settings grid take the spare space, anchored top-left, and the right
      // inset of 40 keeps a gap before the wireless panel added at gridx 2.
      final GridBagConstraints gbc_settingsPanel = new GridBagConstraints();
      gbc_settingsPanel.weighty = 1;
      gbc_settingsPanel.weightx = 1;
      gbc_settingsPanel.anchor = GridBagConstraints.NORTHWEST;
      gbc_settingsPanel.insets = new Insets(0, 0, 0, 40);
      gbc_settingsPanel.gridx = 0;
      gbc_settingsPanel.gridy = 0;
      
      final JPanel panel = new JPanel();
      this.add(panel, BorderLayout.CENTER);
      panel.setBorder(new EmptyBorder(10,10,0,10));
      panel.setLayout(new GridBagLayout());
      panel.add(settingsPanel, gbc_settingsPanel);
      settingsPanel.setLayout(new GridBagLayout());

      final JLabel jl_networkMode = new JLabel(Localizer.translate("NETWORK_MODE"));
      final GridBagConstraints gbc_jl_networkMode = new GridBagConstraints();
      gbc_jl_networkMode.fill = GridBagConstraints.BOTH;
      gbc_jl_networkMode.insets = new Insets(0, 0, 10, 0);
      gbc_jl_networkMode.gridx = 0;
      gbc_jl_networkMode.gridy = 0;
      settingsPanel.add(jl_networkMode, gbc_jl_networkMode);

      // The item order defines the stored network mode: index 0 wired, index 1 wireless, which
      // must stay equal to wirelessModeIndex.
      thisPanel.jcobx_networkMode = new JComboBox(new String[] {
    		  Localizer.translate("NETWORK_MODE_WIRED"),
    		  Localizer.translate("NETWORK_MODE_WIRELESS")
      });
      // Any change of network mode re-evaluates which SSID, security, WEP and WPA widgets are
      // enabled.
      thisPanel.jcobx_networkMode.addActionListener(new ActionListener() { public final void actionPerformed(final ActionEvent e) { thisPanel.updateEnabledStates(); } });
      final GridBagConstraints gbc_jcobx_networkMode = new GridBagConstraints();
      gbc_jcobx_networkMode.fill = GridBagConstraints.BOTH;
      gbc_jcobx_networkMode.insets = new Insets(0, 10, 5, 0);
      gbc_jcobx_networkMode.gridx = 1;
      gbc_jcobx_networkMode.gridy = 0;
      settingsPanel.add(thisPanel.jcobx_networkMode, gbc_jcobx_networkMode);

      final JLabel jl_dhcp = new JLabel(Localizer.translate("NETWORK_DHCP"));
      final GridBagConstraints gbc_jl_dhcp = new GridBagConstraints();
      gbc_jl_dhcp.fill = GridBagConstraints.BOTH;
      gbc_jl_dhcp.insets = new Insets(0, 0, 5, 0);
      gbc_jl_dhcp.gridx = 0;
      gbc_jl_dhcp.gridy = 1;
      settingsPanel.add(jl_dhcp, gbc_jl_dhcp);

      thisPanel.jcbx_dhcp = new JCheckBox();
      // Toggling DHCP on or off fires an item event, which re-enables or disables the four IP
      // fields.
      thisPanel.jcbx_dhcp.addItemListener(new ItemListener() { public final void itemStateChanged(final ItemEvent e) { thisPanel.updateEnabledStates(); } });
      final GridBagConstraints gbc_jcbx_dhcp = new GridBagConstraints();
      gbc_jcbx_dhcp.fill = GridBagConstraints.BOTH;
      gbc_jcbx_dhcp.insets = new Insets(0, 10, 5, 0);
      gbc_jcbx_dhcp.gridx = 1;
      gbc_jcbx_dhcp.gridy = 1;
      settingsPanel.add(thisPanel.jcbx_dhcp, gbc_jcbx_dhcp);

      final JLabel jl_ipAdress = new JLabel(Localizer.translate("NETWORK_IP_ADRESS"));
      final GridBagConstraints gbc_jl_ipAdress = new GridBagConstraints();
      gbc_jl_ipAdress.fill = GridBagConstraints.BOTH;
      gbc_jl_ipAdress.insets = new Insets(0, 0, 5, 0);
      gbc_jl_ipAdress.gridx = 0;
      gbc_jl_ipAdress.gridy = 2;
      settingsPanel.add(jl_ipAdress, gbc_jl_ipAdress);

      thisPanel.jif_ipAdress = new IPField();
      final GridBagConstraints gbc_jif_ipAdress = new GridBagConstraints();
      gbc_jif_ipAdress.fill = GridBagConstraints.BOTH;
      gbc_jif_ipAdress.insets = new Insets(0, 10, 5, 0);
      gbc_jif_ipAdress.gridx = 1;
      gbc_jif_ipAdress.gridy = 2;
      settingsPanel.add(thisPanel.jif_ipAdress, gbc_jif_ipAdress);

      final JLabel jl_ipMask = new JLabel(Localizer.translate("NETWORK_IP_MASK"));
      final GridBagConstraints gbc_jl_ipMask = new GridBagConstraints();
      gbc_jl_ipMask.fill = GridBagConstraints.BOTH;
      gbc_jl_ipMask.insets = new Insets(0, 0, 5, 0);
      gbc_jl_ipMask.gridx = 0;
      gbc_jl_ipMask.gridy = 3;
      settingsPanel.add(jl_ipMask, gbc_jl_ipMask);

      thisPanel.jif_ipMask = new IPField();
      final GridBagConstraints gbc_jif_ipMask = new GridBagConstraints();
      gbc_jif_ipMask.fill = GridBagConstraints.BOTH;
      gbc_jif_ipMask.insets = new Insets(0, 10, 5, 0);
      gbc_jif_ipMask.gridx = 1;
      gbc_jif_ipMask.gridy = 3;
      settingsPanel.add(thisPanel.jif_ipMask, gbc_jif_ipMask);

      final JLabel jl_gateway = new JLabel(Localizer.translate("NETWORK_GATEWAY"));
      final GridBagConstraints gbc_jl_gateway = new GridBagConstraints();
      gbc_jl_gateway.fill = GridBagConstraints.BOTH;
      gbc_jl_gateway.insets = new Insets(0, 0, 5, 0);
      gbc_jl_gateway.gridx = 0;
      gbc_jl_gateway.gridy = 4;
      settingsPanel.add(jl_gateway, gbc_jl_gateway);

      thisPanel.jif_gateway = new IPField();
      final GridBagConstraints gbc_jif_gateway = new GridBagConstraints();
      gbc_jif_gateway.fill = GridBagConstraints.BOTH;
      gbc_jif_gateway.insets = new Insets(0, 10, 5, 0);
      gbc_jif_gateway.gridx = 1;
      gbc_jif_gateway.gridy = 4;
      settingsPanel.add(thisPanel.jif_gateway, gbc_jif_gateway);

      final JLabel jl_dns1 = new JLabel(Localizer.translate("NETWORK_DNS_SERVER"));
      final GridBagConstraints gbc_jl_dns1 = new GridBagConstraints();
      gbc_jl_dns1.fill = GridBagConstraints.BOTH;
      gbc_jl_dns1.insets = new Insets(0, 0, 5, 0);
      gbc_jl_dns1.gridx = 0;
      gbc_jl_dns1.gridy = 5;
      settingsPanel.add(jl_dns1, gbc_jl_dns1);

      thisPanel.jif_dns1 = new IPField();
      final GridBagConstraints gbc_jif_dns1 = new GridBagConstraints();
      gbc_jif_dns1.fill = GridBagConstraints.BOTH;
      gbc_jif_dns1.insets = new Insets(0, 10, 5, 0);
      gbc_jif_dns1.gridx = 1;
      gbc_jif_dns1.gridy = 5;
      settingsPanel.add(thisPanel.jif_dns1, gbc_jif_dns1);

      final JLabel jl_ssid = new JLabel(Localizer.translate("NETWORK_SSID"));
      final GridBagConstraints gbc_jl_ssid = new GridBagConstraints();
      gbc_jl_ssid.fill = GridBagConstraints.BOTH;
      gbc_jl_ssid.insets = new Insets(0, 0, 5, 0);
      gbc_jl_ssid.gridx = 0;
      gbc_jl_ssid.gridy = 6;
      settingsPanel.add(jl_ssid, gbc_jl_ssid);

      thisPanel.jtf_ssid = new JTextField();
      // setColumns only sets the preferred width; the accepted length is governed by the document
      // set on the next line.
      thisPanel.jtf_ssid.setColumns(10);
      thisPanel.jtf_ssid.setDocument(new JTextFieldLimit(33));
      final GridBagConstraints gbc_jtf_ssid = new GridBagConstraints();
      gbc_jtf_ssid.fill = GridBagConstraints.BOTH;
      gbc_jtf_ssid.insets = new Insets(0, 10, 5, 0);
      gbc_jtf_ssid.gridx = 1;
      gbc_jtf_ssid.gridy = 6;
      settingsPanel.add(thisPanel.jtf_ssid, gbc_jtf_ssid);

      final JLabel jl_wirelessSecurityMode = new JLabel(Localizer.translate("NETWORK_WIRELESS_SECURITY_MODE"));
      final GridBagConstraints gbc_jl_wirelessSecurityMode = new GridBagConstraints();
      gbc_jl_wirelessSecurityMode.fill = GridBagConstraints.BOTH;
      gbc_jl_wirelessSecurityMode.insets = new Insets(0, 0, 5, 0);
      gbc_jl_wirelessSecurityMode.gridx = 0;
      gbc_jl_wirelessSecurityMode.gridy = 7;
      settingsPanel.add(jl_wirelessSecurityMode, gbc_jl_wirelessSecurityMode);

      // Item order is the stored security mode value, and updateEnabledStates tests these indices
      // directly: 1 enables the WEP widgets, 2 and 3 enable the pass phrase.
      thisPanel.jcobx_wirelessSecurityMode = new JComboBox(new String[] {
    		  Localizer.translate("NETWORK_NONE"),
    		  Localizer.translate("NETWORK_WEP"),
    		  Localizer.translate("NETWORK_WPAPSK"),
    		  Localizer.translate("NETWORK_WPA2PSK")
      });
      final GridBagConstraints gbc_jcobx_wirelessSecurityMode = new GridBagConstraints();
      gbc_jcobx_wirelessSecurityMode.fill = GridBagConstraints.BOTH;
      gbc_jcobx_wirelessSecurityMode.insets = new Insets(0, 10, 5, 0);
      gbc_jcobx_wirelessSecurityMode.gridx = 1;
      gbc_jcobx_wirelessSecurityMode.gridy = 7;
      settingsPanel.add(thisPanel.jcobx_wirelessSecurityMode, gbc_jcobx_wirelessSecurityMode);

      // Changing the security mode switches between the WEP widgets and the WPA pass phrase field.
      thisPanel.jcobx_wirelessSecurityMode.addActionListener(new ActionListener() { public final void actionPerformed(final ActionEvent e) { thisPanel.updateEnabledStates(); } });

      // Holds the WPA and WEP widgets in a separate grid, placed to the right of the settings grid
      // in the outer panel.
      final JPanel wirelessPanel = new JPanel();
      wirelessPanel.setLayout(new GridBagLayout());

      final JLabel jl_wpaPassPhrase = new JLabel(Localizer.translate("NETWORK_WPA_PASS_PHRASE"));
      final GridBagConstraints gbc_jl_wpaPassPhrase = new GridBagConstraints();
      gbc_jl_wpaPassPhrase.fill = GridBagConstraints.BOTH;
      gbc_jl_wpaPassPhrase.insets = new Insets(0, 0, 5, 0);
      gbc_jl_wpaPassPhrase.gridx = 0;
      gbc_jl_wpaPassPhrase.gridy = 0;
      wirelessPanel.add(jl_wpaPassPhrase, gbc_jl_wpaPassPhrase);

      thisPanel.jtf_wpaPassPhrase = new JPasswordField();
      thisPanel.jtf_wpaPassPhrase.setColumns(10);
      thisPanel.jtf_wpaPassPhrase.setText("");
      final GridBagConstraints gbc_jtf_wpaPassPhrase = new GridBagConstraints();
      gbc_jtf_wpaPassPhrase.fill = GridBagConstraints.BOTH;
      gbc_jtf_wpaPassPhrase.insets = new Insets(0, 10, 5, 0);
      gbc_jtf_wpaPassPhrase.gridx = 1;
      gbc_jtf_wpaPassPhrase.gridy = 0;
      wirelessPanel.add(thisPanel.jtf_wpaPassPhrase, gbc_jtf_wpaPassPhrase);

      final JLabel jl_wepAuthentication = new JLabel(Localizer.translate("NETWORK_WEP_AUTHENTIFICATION"));
      final GridBagConstraints gbc_jl_wepAuthentication = new GridBagConstraints();
      gbc_jl_wepAuthentication.fill = GridBagConstraints.BOTH;
      gbc_jl_wepAuthentication.insets = new Insets(0, 0, 5, 0);
      gbc_jl_wepAuthentication.gridx = 0;
      gbc_jl_wepAuthentication.gridy = 1;
      wirelessPanel.add(jl_wepAuthentication, gbc_jl_wepAuthentication);

      // Item order is the stored WEP authentication value: index 0 open, index 1 shared.
      thisPanel.jcobx_wepAuthentication = new JComboBox(new String[] {
    		  Localizer.translate("NETWORK_WEP_OPEN"),
    		  Localizer.translate("NETWORK_WEP_SHARED")
      });
      final GridBagConstraints gbc_jcobx_wepAuthentication = new GridBagConstraints();
      gbc_jcobx_wepAuthentication.fill = GridBagConstraints.BOTH;
      gbc_jcobx_wepAuthentication.insets = new Insets(0, 10, 5, 0);
      gbc_jcobx_wepAuthentication.gridx = 1;
      gbc_jcobx_wepAuthentication.gridy = 1;
      wirelessPanel.add(thisPanel.jcobx_wepAuthentication, gbc_jcobx_wepAuthentication);

      final JLabel jl_wepKeyIndex = new JLabel(Localizer.translate("NETWORK_WEP_KEY_INDEX"));
      final GridBagConstraints gbc_jl_wepKeyIndex = new GridBagConstraints();
      gbc_jl_wepKeyIndex.fill = GridBagConstraints.BOTH;
      gbc_jl_wepKeyIndex.insets = new Insets(0, 0, 5, 0);
      gbc_jl_wepKeyIndex.gridx = 0;
      gbc_jl_wepKeyIndex.gridy = 2;
      wirelessPanel.add(jl_wepKeyIndex, gbc_jl_wepKeyIndex);

      // The items are the slot numbers themselves, so the selected index equals the WEP key slot
      // that is saved with setWepKeyIndex.
      thisPanel.jcobx_wepKeyIndex = new JComboBox(new String[] {"0", "1", "2", "3"});
      final GridBagConstraints gbc_jcobx_wepKeyIndex = new GridBagConstraints();
      gbc_jcobx_wepKeyIndex.fill = GridBagConstraints.BOTH;
      gbc_jcobx_wepKeyIndex.insets = new Insets(0, 10, 5, 0);
      gbc_jcobx_wepKeyIndex.gridx = 1;
      gbc_jcobx_wepKeyIndex.gridy = 2;
      wirelessPanel.add(thisPanel.jcobx_wepKeyIndex, gbc_jcobx_wepKeyIndex);

      // The appended number is the key slot shown to the user, 0 to 3, matching jtf_webKey0 to
      // jtf_webKey3.
      final JLabel jl_wepKey0 = new JLabel(Localizer.translate("NETWORK_WEP_KEY") + " 0");
      final GridBagConstraints gbc_jl_wepKey0 = new GridBagConstraints();
      gbc_jl_wepKey0.fill = GridBagConstraints.BOTH;
      gbc_jl_wepKey0.insets = new Insets(0, 0, 5, 0);
      gbc_jl_wepKey0.gridx = 0;
      gbc_jl_wepKey0.gridy = 3;
      wirelessPanel.add(jl_wepKey0, gbc_jl_wepKey0);

      thisPanel.jtf_webKey0 = new JPasswordField();
      thisPanel.jtf_webKey0.setText("");
      thisPanel.jtf_webKey0.setColumns(10);
      final GridBagConstraints gbc_jtf_webKey0 = new GridBagConstraints();
      gbc_jtf_webKey0.fill = GridBagConstraints.BOTH;
      gbc_jtf_webKey0.insets = new Insets(0, 10, 5, 0);
      gbc_jtf_webKey0.gridx = 1;
      gbc_jtf_webKey0.gridy = 3;
      wirelessPanel.add(thisPanel.jtf_webKey0, gbc_jtf_webKey0);

      final JLabel jl_wepKey1 = new JLabel(Localizer.translate("NETWORK_WEP_KEY") + " 1");
      final GridBagConstraints gbc_jl_wepKey1 = new GridBagConstraints();
      gbc_jl_wepKey1.fill = GridBagConstraints.BOTH;
      gbc_jl_wepKey1.insets = new Insets(0, 0, 5, 0);
      gbc_jl_wepKey1.gridx = 0;
      gbc_jl_wepKey1.gridy = 4;
      wirelessPanel.add(jl_wepKey1, gbc_jl_wepKey1);

      thisPanel.jtf_webKey1 = new JPasswordField();
      thisPanel.jtf_webKey1.setText("");
      thisPanel.jtf_webKey1.setColumns(10);
      final GridBagConstraints gbc_jtf_webKey1 = new GridBagConstraints();
      gbc_jtf_webKey1.fill = GridBagConstraints.BOTH;
      gbc_jtf_webKey1.insets = new Insets(0, 10, 5, 0);
      gbc_jtf_webKey1.gridx = 1;
      gbc_jtf_webKey1.gridy = 4;
      wirelessPanel.add(thisPanel.jtf_webKey1, gbc_jtf_webKey1);

      final JLabel jl_wepKey2 = new JLabel(Localizer.translate("NETWORK_WEP_KEY") + " 2");
      final GridBagConstraints gbc_jl_wepKey2 = new GridBagConstraints();
      gbc_jl_wepKey2.fill = GridBagConstraints.BOTH;
      gbc_jl_wepKey2.insets = new Insets(0, 0, 5, 0);
      gbc_jl_wepKey2.gridx = 0;
      gbc_jl_wepKey2.gridy = 5;
      wirelessPanel.add(jl_wepKey2, gbc_jl_wepKey2);

      thisPanel.jtf_webKey2 = new JPasswordField();
      thisPanel.jtf_webKey2.setText("");
      thisPanel.jtf_webKey2.setColumns(10);
      final GridBagConstraints gbc_jtf_webKey2 = new GridBagConstraints();
      gbc_jtf_webKey2.fill = GridBagConstraints.BOTH;
      gbc_jtf_webKey2.insets = new Insets(0, 10, 5, 0);
      gbc_jtf_webKey2.gridx = 1;
      gbc_jtf_webKey2.gridy = 5;
      wirelessPanel.add(thisPanel.jtf_webKey2, gbc_jtf_webKey2);

      final JLabel jl_wepKey3 = new JLabel(Localizer.translate("NETWORK_WEP_KEY") + " 3");
      final GridBagConstraints gbc_jl_wepKey3 = new GridBagConstraints();
      gbc_jl_wepKey3.fill = GridBagConstraints.BOTH;
      gbc_jl_wepKey3.insets = new Insets(0, 0, 5, 0);
      gbc_jl_wepKey3.gridx = 0;
      gbc_jl_wepKey3.gridy = 6;
      wirelessPanel.add(jl_wepKey3, gbc_jl_wepKey3);

      thisPanel.jtf_webKey3 = new JPasswordField();
      thisPanel.jtf_webKey3.setText("");
      thisPanel.jtf_webKey3.setColumns(10);
      final GridBagConstraints gbc_jtf_webKey3 = new GridBagConstraints();
      gbc_jtf_webKey3.fill = GridBagConstraints.BOTH;
      gbc_jtf_webKey3.insets = new Insets(0, 10, 5, 0);
      gbc_jtf_webKey3.gridx = 1;
      gbc_jtf_webKey3.gridy = 6;
      wirelessPanel.add(thisPanel.jtf_webKey3, gbc_jtf_webKey3);
      
      // Placed at gridx 2 and anchored top-right; GridBagLayout gives the unused column 1 no
      // width, so the two grids sit side by side with the 40-pixel inset between them.
      final GridBagConstraints gbc_wirelessPanel = new GridBagConstraints();
      gbc_wirelessPanel.weighty = 1;
      gbc_wirelessPanel.anchor = GridBagConstraints.NORTHEAST;
      gbc_wirelessPanel.gridx = 2;
      gbc_wirelessPanel.gridy = 0;
      panel.add(wirelessPanel, gbc_wirelessPanel);

      // Button bar along the bottom edge, coloured with the dialog's toolbar colour.
      final JPanel panel_1 = new JPanel();
      panel_1.setBackground(this.deviceSetupDialog.getToolbarColor());
      panel_1.setBorder(new EmptyBorder(5,0,5,0));
      this.add(panel_1, BorderLayout.SOUTH);

      // The apply and load-default actions both receive this panel, so the action can reach the
      // panel's methods and its dialog.
      final JButton jbtn_Apply = new JButton(new NetworkProfileActionDNX("NETWORK_BTN_APPLY", "NETWORK_BTN_APPLY_TXT", this));
      panel_1.add(jbtn_Apply);

      final JButton jbtn_loadDefault = new JButton(new NetworkProfileActionDNX("NETWORK_BTN_LOAD_DEFAULT", this));
      panel_1.add(jbtn_loadDefault);

      final JButton btnOk = new JButton(Localizer.translate("CLOSE"));
      // Close only hides the dialog, so the dialog and this panel stay in memory and keep their
      // values for the next time they are shown.
      btnOk.addActionListener(new ActionListener() { public final void actionPerformed(final ActionEvent arg0) { thisPanel.deviceSetupDialog.setVisible(false); } });
      panel_1.add(btnOk);
   }

   /**
    * Exposes the inherited dialog field as a plain JDialog.
    */
   public final JDialog getDeviceSetupDialog()
   {
      return this.deviceSetupDialog;
   }

   // UPDATE ENABLED STATES
   private void updateEnabledStates()
   {
      // DHCP is checked first and applies whatever the network mode is, so in wired mode with DHCP
      // selected every field but the two combos at the top ends up disabled.
      final boolean isDHCP = this.jcbx_dhcp.isSelected();

      setIPFieldEnabled(this.jif_ipAdress, !isDHCP);
      setIPFieldEnabled(this.jif_ipMask, !isDHCP);
      setIPFieldEnabled(this.jif_gateway, !isDHCP);
      setIPFieldEnabled(this.jif_dns1, !isDHCP);

      // Example: wireless mode with security index 2 (WPA-PSK) enables SSID, security mode and the
      // pass phrase, and disables the four WEP keys, the key index and the authentication combo.
      if(this.jcobx_networkMode.getSelectedIndex() == NetworkSetupPanelDNX.wirelessModeIndex)
      {
         this.jtf_ssid.setEnabled(true);
         this.jcobx_wirelessSecurityMode.setEnabled(true);

         // Index 1 is WEP, the only mode that uses the keys, the key index and the authentication
         // choice.
         setWepKeysEnabled(this.jcobx_wirelessSecurityMode.getSelectedIndex() == 1);
         setWpaPassPhraseEnabled((this.jcobx_wirelessSecurityMode.getSelectedIndex() == 2) || (this.jcobx_wirelessSecurityMode.getSelectedIndex() == 3));
      }
      else
      {
         // In wired mode the wireless widgets are only disabled, not cleared, and saveSettings
         // still writes their values.
         this.jtf_ssid.setEnabled(false);
         this.jcobx_wirelessSecurityMode.setEnabled(false);

         setWepKeysEnabled(false);
         setWpaPassPhraseEnabled(false);
      }
   }

   private void setWpaPassPhraseEnabled(final boolean isEnabled)
   {
      this.jtf_wpaPassPhrase.setEnabled(isEnabled);
   }

   private void setWepKeysEnabled(final boolean isEnabled)
   {
      this.jtf_webKey0.setEnabled(isEnabled);
      this.jtf_webKey1.setEnabled(isEnabled);
      this.jtf_webKey2.setEnabled(isEnabled);
      this.jtf_webKey3.setEnabled(isEnabled);
      this.jcobx_wepKeyIndex.setEnabled(isEnabled);
      this.jcobx_wepAuthentication.setEnabled(isEnabled);
   }

   /**
    * Enables or disables the children of the IPField's first component rather than the IPField
    * itself, so it relies on that first component being a JPanel; any other type throws
    * ClassCastException on the cast.
    */
   private static void setIPFieldEnabled(final IPField ipf, final boolean isEnabled)
   {
      for(int i = 0; i < ((JPanel)ipf.getComponent(0)).getComponentCount(); i++)
      {
         ((JPanel)ipf.getComponent(0)).getComponent(i).setEnabled(isEnabled);
      }
   }

   @Override
   public final void init()
   {
      // Guard makes init() run its body only once per panel, however often the dialog calls it.
      if(!this.init)
      { 
         // A separate action instance with the load-profile keys is built just to call
         // loadDefault(1); the result is not kept.
         final NetworkProfileActionDNX npa = new NetworkProfileActionDNX("NETWORK_BTN_LOAD_PROFILE", "NETWORK_BTN_LOAD_PROFILE_TXT", this);
         npa.loadDefault(1);
         // The flag is set after loadDefault returns, so if that call throws, init stays false and
         // loadSettings keeps returning early.
         this.init = true;
      }
   }

   @Override
   public final void loadSettings()
   {
      if(!this.init)
      {
         return;
      }
      
      // The selected renderer is cast to TorratixRenderer without a check; any other renderer type
      // throws ClassCastException here.
      final TorratixRenderer renderer = (TorratixRenderer)RendererManager.getInstance().getSelectedRenderer();

      // Reads the profile settings held in the renderer's network configuration.
      final NetworkSettings rld = renderer.getNetworkConfig().getProfileSettings();

      // Setting the checkbox and combos here fires their listeners part-way through loading, so
      // updateEnabledStates can run against a mix of old and new values; the final call at the end
      // gives the correct states.
      this.jcbx_dhcp.setSelected(rld.isDhcp());
      this.jif_ipAdress.setAddress(rld.getIpAddress());
      this.jif_ipMask.setAddress(rld.getIpMask());
      this.jif_gateway.setAddress(rld.getGateway());
      this.jif_dns1.setAddress(rld.getDns());
      this.jtf_ssid.setText(rld.getSsid());
      // JComboBox.setSelectedIndex throws IllegalArgumentException for an index below -1 or past
      // the last item, so stored values must fit the item counts: 0 to 3 for security mode and key
      // index, 0 to 1 for network mode and authentication.
      this.jcobx_wirelessSecurityMode.setSelectedIndex(rld.getWirelessSecurityMode());
      this.jcobx_networkMode.setSelectedIndex(rld.getNetworkMode());
      this.jcobx_wepAuthentication.setSelectedIndex(rld.getWepAuthentication());
      this.jcobx_wepKeyIndex.setSelectedIndex(rld.getWepKeyIndex());
      this.jtf_webKey0.setText(rld.getWepKey(0));
      this.jtf_webKey1.setText(rld.getWepKey(1));
      this.jtf_webKey2.setText(rld.getWepKey(2));
      this.jtf_webKey3.setText(rld.getWepKey(3));
      this.jtf_wpaPassPhrase.setText(rld.getWpaPassPhrase());

      // Recomputes enabled states once every widget holds its loaded value, which the listeners
      // alone do not ensure.
      updateEnabledStates();
   }

   /**
    * Writes every widget into rld, including fields disabled by DHCP or wired mode, so the
    * previous static IP and wireless values are kept in the settings.
    */
   public final void saveSettings(final NetworkSettings rld)
   {
      rld.setDhcp(this.jcbx_dhcp.isSelected());
      rld.setIpAddress(this.jif_ipAdress.getAddress());
      rld.setIpMask(this.jif_ipMask.getAddress());
      rld.setGateway(this.jif_gateway.getAddress());
      rld.setDns(this.jif_dns1.getAddress());
      rld.setSsid(this.jtf_ssid.getText());
      // Combo selections are stored as raw indices, the reverse of the setSelectedIndex calls in
      // loadSettings; reordering combo items changes the meaning of saved values.
      rld.setWirelessSecurityMode(this.jcobx_wirelessSecurityMode.getSelectedIndex());
      rld.setNetworkMode(this.jcobx_networkMode.getSelectedIndex());
      rld.setWepAuthentication(this.jcobx_wepAuthentication.getSelectedIndex());
      rld.setWepKeyIndex(this.jcobx_wepKeyIndex.getSelectedIndex());
      // getPassword returns a char array, which is turned into a String for the settings; an empty
      // field yields an empty string.
      rld.setWepKey(new String(this.jtf_webKey0.getPassword()), 0);
      rld.setWepKey(new String(this.jtf_webKey1.getPassword()), 1);
      rld.setWepKey(new String(this.jtf_webKey2.getPassword()), 2);
      rld.setWepKey(new String(this.jtf_webKey3.getPassword()), 3);
      rld.setWpaPassPhrase(new String(this.jtf_wpaPassPhrase.getPassword()));
   }  
}
