/*
 * Swing panel for editing one network profile of the selected renderer, with a toolbar (profile
 * combo plus load, save and apply buttons backed by NetworkProfileActionDNA), a TCP/IP column, a
 * wireless column and a close button. init loads the renderer's stored profile once and sets the
 * init flag. Until then loadSettings does nothing; after that it copies the renderer's
 * NetworkSettings into the widgets. saveSettings copies the widgets back into the NetworkSettings
 * object returned by the same getter. updateEnabledStates greys out fields from the DHCP box and
 * the security-mode index, and runs from both listeners and at the end of loadSettings.
 */
package de.torratix.rcp.java.gui.remote.devices;

import de.torratix.rcp.core.remote.AudioBlock;
import de.torratix.rcp.core.remote.NetworkSettings;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.java.action.shared.NetworkProfileActionDNA;
import de.torratix.rcp.java.gui.dialog.shared.DeviceSetupDialog;
import de.torratix.tools.gui.IPField;
import de.torratix.tools.gui.JTextFieldLimit;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Widgets are fields because loadSettings, saveSettings and updateEnabledStates read and write
 * them long after the constructor has laid them out.
 */
public class NetworkSetupPanelDNA extends NetworkSetupPanel {
	private static final long serialVersionUID = 1L;
	private JPasswordField jtf_webKey0;
	private JPasswordField jtf_webKey1;
	private JPasswordField jtf_webKey2;
	private JPasswordField jtf_webKey3;
	private JPasswordField jtf_wpaPassPhrase;
	private IPField jif_ipAdress;
	private IPField jif_ipMask;
	private IPField jif_gateway;
	private IPField jif_dns1;
	private JCheckBox jcbx_dhcp;
	private JTextField jtf_ssid;
	private JComboBox jcobx_wirelessSecurityMode;
	private JComboBox jcobx_wpaCipherType_1;
	private JComboBox jcobx_wepAuthentication;
	private JComboBox jcobx_wepKeyIndex;
	private JComboBox cobx_networkProfiles;
	private JLabel jL_profileName;
	/**
	 * Stays false until init() has finished its load; while false, loadSettings returns at once
	 * and the widgets keep their constructor defaults.
	 */
	private boolean init = false;
	/**
	 * Display names indexed exactly like the profile combo, so a renderer profile index or a combo
	 * index can be used directly to pick the text for jL_profileName.
	 */
	private String[] profilStrings;
	
	public NetworkSetupPanelDNA(DeviceSetupDialog dialog){
		super(dialog);
		// The anonymous listeners below reach the private updateEnabledStates through this
		// reference.
		final NetworkSetupPanelDNA owner = this;
		setLayout(new BorderLayout(0, 0));
		
		JPanel toolBar = new JPanel();
		toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		// deviceSetupDialog comes from the superclass; its toolbar color is reused for the bottom
		// button bar as well.
		toolBar.setBackground(deviceSetupDialog.getToolbarColor());
		toolBar.setBorder(new EmptyBorder(5, 0, 5, 0));
		add(toolBar, BorderLayout.NORTH);
		
		JLabel lbl_1 = new JLabel(Localizer.translate("NETWORK_PROFILE_FULL"));
		// OR-ing Font.BOLD into the current style keeps any existing italic flag while adding
		// bold.
		lbl_1.setFont(lbl_1.getFont().deriveFont(lbl_1.getFont().getStyle() | Font.BOLD));
		toolBar.add(lbl_1);
		
		cobx_networkProfiles = new JComboBox();
		// The combo reuses the label's bold font so the toolbar text matches.
		cobx_networkProfiles.setFont(lbl_1.getFont());
		
		// One combo entry per key in AudioBlock.PROFILE_NAME_KEYS, so the number of profiles shown
		// follows that array's length.
		profilStrings = new String[AudioBlock.PROFILE_NAME_KEYS.length];
		for (int i = 0; i < profilStrings.length; i++) {
			String s = Localizer.translate(AudioBlock.PROFILE_NAME_KEYS[i]);
			// Entry 0 shows the bare translated name; every later entry gets its index appended,
			// e.g. a key translating to "Profile" at index 2 becomes "Profile 2".
			if(i>0){
				s = s + " " + i;
			}
			profilStrings[i] = s;
		}		
		
		// The model holds the array in order, so the combo's selected index is the profile index
		// that init, loadSettings and saveSettings pass around.
		cobx_networkProfiles.setModel(new DefaultComboBoxModel(profilStrings));
		toolBar.add(cobx_networkProfiles);
		
		// All three buttons use the same action class, told apart only by the translation keys;
		// each gets the profile combo and this panel.
		JButton btn_1 = new JButton(new NetworkProfileActionDNA("NETWORK_BTN_LOAD_PROFILE", "NETWORK_BTN_LOAD_PROFILE_TXT", cobx_networkProfiles, this));
		btn_1.setFont(btn_1.getFont().deriveFont(btn_1.getFont().getStyle() | Font.BOLD));
		toolBar.add(btn_1);
		
		JButton btn_2 = new JButton(new NetworkProfileActionDNA("NETWORK_BTN_SAVE_PROFILE", "NETWORK_BTN_SAVE_PROFILE_TXT", cobx_networkProfiles, this));
		btn_2.setFont(btn_2.getFont().deriveFont(btn_2.getFont().getStyle() | Font.BOLD));
		toolBar.add(btn_2);
		
		JButton btn = new JButton(new NetworkProfileActionDNA("NETWORK_BTN_APPLY_PROFILE", "NETWORK_BTN_APPLY_PROFILE_TXT", cobx_networkProfiles, this));
		btn.setFont(btn.getFont().deriveFont(btn.getFont().getStyle() | Font.BOLD));
		toolBar.add(btn);
		
		// Two columns: TCP/IP fields at gridx 0 and wireless fields at gridx 2; gridx 1 stays
		// empty and the 40-pixel right inset provides the gap.
		JPanel centerPanel = new JPanel();
		add(centerPanel, BorderLayout.CENTER);
		centerPanel.setBorder(new EmptyBorder(10, 10, 0, 10));
		
		GridBagLayout gbl_centerPanel = new GridBagLayout();
		centerPanel.setLayout(gbl_centerPanel);
		
		JPanel tcpIpPanel = new JPanel();
		GridBagConstraints gbc_tcpIpPanel = new GridBagConstraints();
		// Only the TCP/IP column has weightx, so it takes any spare width while the wireless
		// column keeps its preferred size.
		gbc_tcpIpPanel.weighty = 1.0;
		gbc_tcpIpPanel.weightx = 1.0;
		gbc_tcpIpPanel.anchor = GridBagConstraints.NORTHWEST;
		gbc_tcpIpPanel.insets = new Insets(0, 0, 0, 40);
		gbc_tcpIpPanel.gridx = 0;
		gbc_tcpIpPanel.gridy = 0;
		centerPanel.add(tcpIpPanel, gbc_tcpIpPanel);
		GridBagLayout gbl_tcpPanel = new GridBagLayout();
		
		tcpIpPanel.setLayout(gbl_tcpPanel);
		
		JLabel lbl_nwProfile = new JLabel(Localizer.translate("NETWORK_PROFILE_NAME"));
		GridBagConstraints gbc_lbl_ssid = new GridBagConstraints();
		gbc_lbl_ssid.fill = GridBagConstraints.BOTH;
		gbc_lbl_ssid.insets = new Insets(0, 0, 10, 0);
		gbc_lbl_ssid.gridx = 0;
		gbc_lbl_ssid.gridy = 0;
		tcpIpPanel.add(lbl_nwProfile, gbc_lbl_ssid);
		
		// Empty until loadSettings or saveSettings writes the profile name into it.
		jL_profileName = new JLabel("");
		GridBagConstraints gbc_nw_profile = new GridBagConstraints();
		gbc_nw_profile.fill = GridBagConstraints.BOTH;
		gbc_nw_profile.insets = new Insets(0, 10, 10, 0);
		gbc_nw_profile.gridx = 1;
		gbc_nw_profile.gridy = 0;
		tcpIpPanel.add(jL_profileName, gbc_nw_profile);
		
		JLabel lbl_dhcp = new JLabel(Localizer.translate("NETWORK_DHCP"));
		GridBagConstraints gbc_lbl_dhcp = new GridBagConstraints();
		gbc_lbl_dhcp.fill = GridBagConstraints.BOTH;
		gbc_lbl_dhcp.insets = new Insets(0, 0, 5, 0);
		gbc_lbl_dhcp.gridx = 0;
		gbc_lbl_dhcp.gridy = 1;
		tcpIpPanel.add(lbl_dhcp, gbc_lbl_dhcp);
		
		jcbx_dhcp = new JCheckBox();
		// Toggling DHCP re-runs updateEnabledStates so the four address fields follow the box at
		// once.
		jcbx_dhcp.addItemListener(new ItemListener() {
			@Override
			public final void itemStateChanged(ItemEvent arg0) {
				owner.updateEnabledStates();
			}
		});
		GridBagConstraints gbc_jtf_dhcp = new GridBagConstraints();
		gbc_jtf_dhcp.fill = GridBagConstraints.BOTH;
		gbc_jtf_dhcp.insets = new Insets(0, 10, 5, 0);
		gbc_jtf_dhcp.gridx = 1;
		gbc_jtf_dhcp.gridy = 1;
		tcpIpPanel.add(jcbx_dhcp, gbc_jtf_dhcp);
		
		JLabel lbl_ipAdress = new JLabel(Localizer.translate("NETWORK_IP_ADRESS"));
		GridBagConstraints gbc_lbl_ipAdress = new GridBagConstraints();
		gbc_lbl_ipAdress.fill = GridBagConstraints.BOTH;
		gbc_lbl_ipAdress.insets = new Insets(0, 0, 5, 0);
		gbc_lbl_ipAdress.gridx = 0;
		gbc_lbl_ipAdress.gridy = 2;
		tcpIpPanel.add(lbl_ipAdress, gbc_lbl_ipAdress);
		
		// The four IPFields below are editable only when DHCP is off; see updateEnabledStates.
		jif_ipAdress = new IPField();
		GridBagConstraints gbc_jif_ipAdress = new GridBagConstraints();
		gbc_jif_ipAdress.fill = GridBagConstraints.BOTH;
		gbc_jif_ipAdress.insets = new Insets(0, 10, 5, 0);
		gbc_jif_ipAdress.gridx = 1;
		gbc_jif_ipAdress.gridy = 2;
		tcpIpPanel.add(jif_ipAdress, gbc_jif_ipAdress);
		
		JLabel lbl_ipMask = new JLabel(Localizer.translate("NETWORK_IP_MASK"));
		GridBagConstraints gbc_lbl_ipMask = new GridBagConstraints();
		gbc_lbl_ipMask.fill = GridBagConstraints.BOTH;
		gbc_lbl_ipMask.insets = new Insets(0, 0, 5, 0);
		gbc_lbl_ipMask.gridx = 0;
		gbc_lbl_ipMask.gridy = 3;
		tcpIpPanel.add(lbl_ipMask, gbc_lbl_ipMask);
		
		jif_ipMask = new IPField();
		GridBagConstraints gbc_jif_ipMask = new GridBagConstraints();
		gbc_jif_ipMask.fill = GridBagConstraints.BOTH;
		gbc_jif_ipMask.insets = new Insets(0, 10, 5, 0);
		gbc_jif_ipMask.gridx = 1;
		gbc_jif_ipMask.gridy = 3;
		tcpIpPanel.add(jif_ipMask, gbc_jif_ipMask);
		
		JLabel lbl_gateway = new JLabel(Localizer.translate("NETWORK_GATEWAY"));
		GridBagConstraints gbc_lbl_gateway = new GridBagConstraints();
		gbc_lbl_gateway.fill = GridBagConstraints.BOTH;
		gbc_lbl_gateway.insets = new Insets(0, 0, 5, 0);
		gbc_lbl_gateway.gridx = 0;
		gbc_lbl_gateway.gridy = 4;
		tcpIpPanel.add(lbl_gateway, gbc_lbl_gateway);
		
		jif_gateway = new IPField();
		GridBagConstraints gbc_jif_gateway = new GridBagConstraints();
		gbc_jif_gateway.fill = GridBagConstraints.BOTH;
		gbc_jif_gateway.insets = new Insets(0, 10, 5, 0);
		gbc_jif_gateway.gridx = 1;
		gbc_jif_gateway.gridy = 4;
		tcpIpPanel.add(jif_gateway, gbc_jif_gateway);
		
		JLabel lbl_dns1 = new JLabel(Localizer.translate("NETWORK_DNS_SERVER"));
		GridBagConstraints gbc_lbl_dns1 = new GridBagConstraints();
		gbc_lbl_dns1.fill = GridBagConstraints.BOTH;
		gbc_lbl_dns1.insets = new Insets(0, 0, 5, 0);
		gbc_lbl_dns1.gridx = 0;
		gbc_lbl_dns1.gridy = 5;
		tcpIpPanel.add(lbl_dns1, gbc_lbl_dns1);
		
		jif_dns1 = new IPField();
		GridBagConstraints gbc_jif_dns1 = new GridBagConstraints();
		gbc_jif_dns1.fill = GridBagConstraints.BOTH;
		gbc_jif_dns1.insets = new Insets(0, 10, 5, 0);
		gbc_jif_dns1.gridx = 1;
		gbc_jif_dns1.gridy = 5;
		tcpIpPanel.add(jif_dns1, gbc_jif_dns1);
		
		JLabel lbl_ssid = new JLabel(Localizer.translate("NETWORK_SSID"));
		GridBagConstraints gbc_lbl_dns2 = new GridBagConstraints();
		gbc_lbl_dns2.fill = GridBagConstraints.BOTH;
		gbc_lbl_dns2.insets = new Insets(0, 0, 5, 0);
		gbc_lbl_dns2.gridx = 0;
		gbc_lbl_dns2.gridy = 6;
		tcpIpPanel.add(lbl_ssid, gbc_lbl_dns2);
		
		jtf_ssid = new JTextField();
		jtf_ssid.setColumns(10);
		
		// The document is swapped before any text is set, so nothing typed or loaded is lost by
		// the replacement.
		JTextFieldLimit ssidDocument = new JTextFieldLimit(33);
		jtf_ssid.setDocument(ssidDocument);
		
		GridBagConstraints gbc_jtf_ssid = new GridBagConstraints();
		gbc_jtf_ssid.fill = GridBagConstraints.BOTH;
		gbc_jtf_ssid.insets = new Insets(0, 10, 5, 0);
		gbc_jtf_ssid.gridx = 1;
		gbc_jtf_ssid.gridy = 6;
		tcpIpPanel.add(jtf_ssid, gbc_jtf_ssid);
		
		JLabel lbl_wirelessSecurityMode = new JLabel(Localizer.translate("NETWORK_WIRELESS_SECURITY_MODE"));
		GridBagConstraints gbc_lbl_wirelessSecurityMode = new GridBagConstraints();
		gbc_lbl_wirelessSecurityMode.fill = GridBagConstraints.BOTH;
		gbc_lbl_wirelessSecurityMode.insets = new Insets(0, 0, 5, 0);
		gbc_lbl_wirelessSecurityMode.gridx = 0;
		gbc_lbl_wirelessSecurityMode.gridy = 7;
		tcpIpPanel.add(lbl_wirelessSecurityMode, gbc_lbl_wirelessSecurityMode);
		
		// The entry order fixes the integers stored as wirelessSecurityMode: 0 none, 1 WEP, 2
		// WPA-PSK, 3 WPA2-PSK. Reordering would change saved values and break the index checks in
		// updateEnabledStates.
		jcobx_wirelessSecurityMode = new JComboBox(new String[] {Localizer.translate("NETWORK_NONE"), Localizer.translate("NETWORK_WEP"), Localizer.translate("NETWORK_WPAPSK"), Localizer.translate("NETWORK_WPA2PSK")});
		GridBagConstraints gbc_jcobx_wirelessSecurityMode = new GridBagConstraints();
		gbc_jcobx_wirelessSecurityMode.fill = GridBagConstraints.BOTH;
		gbc_jcobx_wirelessSecurityMode.insets = new Insets(0, 10, 5, 0);
		gbc_jcobx_wirelessSecurityMode.gridx = 1;
		gbc_jcobx_wirelessSecurityMode.gridy = 7;
		tcpIpPanel.add(jcobx_wirelessSecurityMode, gbc_jcobx_wirelessSecurityMode);
		// JComboBox fires action events on programmatic selection too, so setSelectedIndex in
		// loadSettings also triggers this listener.
		jcobx_wirelessSecurityMode.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent arg0) {
				owner.updateEnabledStates();
			}
		});
		
		// Holds the wireless security details: WPA cipher and pass phrase, then WEP
		// authentication, key index and four keys.
		JPanel panel_1 = new JPanel();
		
		panel_1.setLayout(new GridBagLayout());
		
		JLabel lbl_wpaCipherType_1 = new JLabel(Localizer.translate("NETWORK_WPA_CIPHER_TYPE"));
		GridBagConstraints gbc_lbl_wpaCipherType_1 = new GridBagConstraints();
		gbc_lbl_wpaCipherType_1.fill = GridBagConstraints.BOTH;
		gbc_lbl_wpaCipherType_1.insets = new Insets(0, 0, 5, 0);
		gbc_lbl_wpaCipherType_1.gridx = 0;
		gbc_lbl_wpaCipherType_1.gridy = 0;
		panel_1.add(lbl_wpaCipherType_1, gbc_lbl_wpaCipherType_1);
		
		// Index 0 is TKIP and 1 is AES; that index is what gets stored as the WPA cipher type.
		jcobx_wpaCipherType_1 = new JComboBox(new String[] {Localizer.translate("NETWORK_WPA_CIPHER_TKIP"), Localizer.translate("NETWORK_WPA_CIPHER_AES")});
		GridBagConstraints gbc_jcobx_wpaCipherType_1 = new GridBagConstraints();
		gbc_jcobx_wpaCipherType_1.fill = GridBagConstraints.BOTH;
		gbc_jcobx_wpaCipherType_1.insets = new Insets(0, 10, 5, 0);
		gbc_jcobx_wpaCipherType_1.gridx = 1;
		gbc_jcobx_wpaCipherType_1.gridy = 0;
		panel_1.add(jcobx_wpaCipherType_1, gbc_jcobx_wpaCipherType_1);
		
		JLabel lbl_wpaPassPhrase = new JLabel(Localizer.translate("NETWORK_WPA_PASS_PHRASE"));
		GridBagConstraints gbc_lbl_wpaPassPhrase = new GridBagConstraints();
		gbc_lbl_wpaPassPhrase.fill = GridBagConstraints.BOTH;
		gbc_lbl_wpaPassPhrase.insets = new Insets(0, 0, 5, 0);
		gbc_lbl_wpaPassPhrase.gridx = 0;
		gbc_lbl_wpaPassPhrase.gridy = 1;
		panel_1.add(lbl_wpaPassPhrase, gbc_lbl_wpaPassPhrase);
		
		jtf_wpaPassPhrase = new JPasswordField();
		jtf_wpaPassPhrase.setColumns(10);
		jtf_wpaPassPhrase.setText("");
		GridBagConstraints gbc_jtf_wpaPassPhrase = new GridBagConstraints();
		gbc_jtf_wpaPassPhrase.fill = GridBagConstraints.BOTH;
		gbc_jtf_wpaPassPhrase.insets = new Insets(0, 10, 5, 0);
		gbc_jtf_wpaPassPhrase.gridx = 1;
		gbc_jtf_wpaPassPhrase.gridy = 1;
		panel_1.add(jtf_wpaPassPhrase, gbc_jtf_wpaPassPhrase);
		
		JLabel lbl_wepAuthentication = new JLabel(Localizer.translate("NETWORK_WEP_AUTHENTIFICATION"));
		GridBagConstraints gbc_lbl_wepAuthentication = new GridBagConstraints();
		gbc_lbl_wepAuthentication.fill = GridBagConstraints.BOTH;
		gbc_lbl_wepAuthentication.insets = new Insets(0, 0, 5, 0);
		gbc_lbl_wepAuthentication.gridx = 0;
		gbc_lbl_wepAuthentication.gridy = 2;
		panel_1.add(lbl_wepAuthentication, gbc_lbl_wepAuthentication);
		
		// Index 0 is open and 1 is shared authentication, stored as the WEP authentication value.
		jcobx_wepAuthentication = new JComboBox(new String[] {Localizer.translate("NETWORK_WEP_OPEN"), Localizer.translate("NETWORK_WEP_SHARED")});
		GridBagConstraints gbc_jcobx_wepAuthentication = new GridBagConstraints();
		gbc_jcobx_wepAuthentication.fill = GridBagConstraints.BOTH;
		gbc_jcobx_wepAuthentication.insets = new Insets(0, 10, 5, 0);
		gbc_jcobx_wepAuthentication.gridx = 1;
		gbc_jcobx_wepAuthentication.gridy = 2;
		panel_1.add(jcobx_wepAuthentication, gbc_jcobx_wepAuthentication);
		
		JLabel lbl_wepKeyIndex = new JLabel(Localizer.translate("NETWORK_WEP_KEY_INDEX"));
		GridBagConstraints gbc_lbl_wepKeyIndex = new GridBagConstraints();
		gbc_lbl_wepKeyIndex.fill = GridBagConstraints.BOTH;
		gbc_lbl_wepKeyIndex.insets = new Insets(0, 0, 5, 0);
		gbc_lbl_wepKeyIndex.gridx = 0;
		gbc_lbl_wepKeyIndex.gridy = 3;
		panel_1.add(lbl_wepKeyIndex, gbc_lbl_wepKeyIndex);
		
		// Entries "0" to "3" make the selected index equal to the displayed number, matching the
		// key slots passed to getWepKey and setWepKey.
		jcobx_wepKeyIndex = new JComboBox(new String[] {"0", "1", "2", "3"});
		GridBagConstraints gbc_jcobx_wepKeyIndex = new GridBagConstraints();
		gbc_jcobx_wepKeyIndex.fill = GridBagConstraints.BOTH;
		gbc_jcobx_wepKeyIndex.insets = new Insets(0, 10, 5, 0);
		gbc_jcobx_wepKeyIndex.gridx = 1;
		gbc_jcobx_wepKeyIndex.gridy = 3;
		panel_1.add(jcobx_wepKeyIndex, gbc_jcobx_wepKeyIndex);
		
		// The number appended to each label is the same slot index the matching field uses in
		// loadSettings and saveSettings.
		JLabel lbl_webKey0 = new JLabel(Localizer.translate("NETWORK_WEP_KEY") + " 0");
		GridBagConstraints gbc_lbl_webKey0 = new GridBagConstraints();
		gbc_lbl_webKey0.fill = GridBagConstraints.BOTH;
		gbc_lbl_webKey0.insets = new Insets(0, 0, 5, 0);
		gbc_lbl_webKey0.gridx = 0;
		gbc_lbl_webKey0.gridy = 4;
		panel_1.add(lbl_webKey0, gbc_lbl_webKey0);
		
		// Password fields mask the key; saveSettings reads them back with getPassword, not
		// getText.
		jtf_webKey0 = new JPasswordField();
		jtf_webKey0.setText("");
		jtf_webKey0.setColumns(10);
		GridBagConstraints gbc_jtf_webKey0 = new GridBagConstraints();
		gbc_jtf_webKey0.fill = GridBagConstraints.BOTH;
		gbc_jtf_webKey0.insets = new Insets(0, 10, 5, 0);
		gbc_jtf_webKey0.gridx = 1;
		gbc_jtf_webKey0.gridy = 4;
		panel_1.add(jtf_webKey0, gbc_jtf_webKey0);
		
		JLabel lbl_webKey1 = new JLabel(Localizer.translate("NETWORK_WEP_KEY") + " 1");
		GridBagConstraints gbc_lbl_webKey1 = new GridBagConstraints();
		gbc_lbl_webKey1.fill = GridBagConstraints.BOTH;
		gbc_lbl_webKey1.insets = new Insets(0, 0, 5, 0);
		gbc_lbl_webKey1.gridx = 0;
		gbc_lbl_webKey1.gridy = 5;
		panel_1.add(lbl_webKey1, gbc_lbl_webKey1);
		
		jtf_webKey1 = new JPasswordField();
		jtf_webKey1.setText("");
		jtf_webKey1.setColumns(10);
		GridBagConstraints gbc_jtf_webKey1 = new GridBagConstraints();
		gbc_jtf_webKey1.fill = GridBagConstraints.BOTH;
		gbc_jtf_webKey1.insets = new Insets(0, 10, 5, 0);
		gbc_jtf_webKey1.gridx = 1;
		gbc_jtf_webKey1.gridy = 5;
		panel_1.add(jtf_webKey1, gbc_jtf_webKey1);
		
		JLabel lbl_webKey2 = new JLabel(Localizer.translate("NETWORK_WEP_KEY") + " 2");
		GridBagConstraints gbc_lbl_webKey2 = new GridBagConstraints();
		gbc_lbl_webKey2.fill = GridBagConstraints.BOTH;
		gbc_lbl_webKey2.insets = new Insets(0, 0, 5, 0);
		gbc_lbl_webKey2.gridx = 0;
		gbc_lbl_webKey2.gridy = 6;
		panel_1.add(lbl_webKey2, gbc_lbl_webKey2);
		
		jtf_webKey2 = new JPasswordField();
		jtf_webKey2.setText("");
		jtf_webKey2.setColumns(10);
		GridBagConstraints gbc_jtf_webKey2 = new GridBagConstraints();
		gbc_jtf_webKey2.fill = GridBagConstraints.BOTH;
		gbc_jtf_webKey2.insets = new Insets(0, 10, 5, 0);
		gbc_jtf_webKey2.gridx = 1;
		gbc_jtf_webKey2.gridy = 6;
		panel_1.add(jtf_webKey2, gbc_jtf_webKey2);
		
		JLabel lbl_webKey3 = new JLabel(Localizer.translate("NETWORK_WEP_KEY") + " 3");
		GridBagConstraints gbc_lbl_webKey3 = new GridBagConstraints();
		gbc_lbl_webKey3.fill = GridBagConstraints.BOTH;
		gbc_lbl_webKey3.insets = new Insets(0, 0, 5, 0);
		gbc_lbl_webKey3.gridx = 0;
		gbc_lbl_webKey3.gridy = 7;
		panel_1.add(lbl_webKey3, gbc_lbl_webKey3);
		
		jtf_webKey3 = new JPasswordField();
		jtf_webKey3.setText("");
		jtf_webKey3.setColumns(10);
		GridBagConstraints gbc_jtf_webKey3 = new GridBagConstraints();
		gbc_jtf_webKey3.fill = GridBagConstraints.BOTH;
		gbc_jtf_webKey3.insets = new Insets(0, 10, 5, 0);
		gbc_jtf_webKey3.gridx = 1;
		gbc_jtf_webKey3.gridy = 7;
		panel_1.add(jtf_webKey3, gbc_jtf_webKey3);
		
		// Anchored top-right with no weightx, so this column stays at its preferred width at the
		// right edge.
		GridBagConstraints gbc_wirelessPanel = new GridBagConstraints();
		gbc_wirelessPanel.weighty = 1.0;
		gbc_wirelessPanel.anchor = GridBagConstraints.NORTHEAST;
		gbc_wirelessPanel.gridx = 2;
		gbc_wirelessPanel.gridy = 0;
		centerPanel.add(panel_1, gbc_wirelessPanel);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBackground(deviceSetupDialog.getToolbarColor());
		buttonPanel.setBorder(new EmptyBorder(5, 0, 5, 0));
		add(buttonPanel, BorderLayout.SOUTH);
		
		JButton btn_close = new JButton(Localizer.translate("CLOSE"));
		// Close only hides the dialog; it calls no save, so unsaved edits stay only in the
		// widgets.
		btn_close.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(final ActionEvent e) {
				deviceSetupDialog.setVisible(false);
			}
		});
		buttonPanel.add(btn_close);
	}
	
	/**
	 * Exposes the inherited dialog typed as a plain JDialog.
	 */
	public final JDialog getDialog(){
		return deviceSetupDialog;
	}

	/**
	 * Example: DHCP checked and security index 2 disables the four address fields and all WEP
	 * widgets, but enables the cipher combo and pass phrase. With no selection (index -1) both
	 * wireless groups are disabled.
	 */
	private void updateEnabledStates() {
		
		boolean dhcp = jcbx_dhcp.isSelected();
		
		// Goes through setPanelEnabled, which enables or disables the IPField's inner components
		// one by one.
		setPanelEnabled(jif_ipAdress, !dhcp);
		setPanelEnabled(jif_ipMask, !dhcp);
		setPanelEnabled(jif_gateway, !dhcp);
		setPanelEnabled(jif_dns1, !dhcp);
		
		// index 1 is WEP
		boolean value = jcobx_wirelessSecurityMode.getSelectedIndex() == 1;
		jtf_webKey0.setEnabled(value);
		jtf_webKey1.setEnabled(value);
		jtf_webKey2.setEnabled(value);
		jtf_webKey3.setEnabled(value);
		jcobx_wepKeyIndex.setEnabled(value);
		jcobx_wepAuthentication.setEnabled(value);
		
		// indices 2 and 3 are WPA-PSK and WPA2-PSK
		boolean value2 = jcobx_wirelessSecurityMode.getSelectedIndex() == 2 || jcobx_wirelessSecurityMode.getSelectedIndex() == 3;
		jcobx_wpaCipherType_1.setEnabled(value2);
		jtf_wpaPassPhrase.setEnabled(value2);
		
	}


	// The IPField keeps its input fields inside a nested panel at index 0
	private static void setPanelEnabled(IPField panel, boolean isEnabled) {
		// Casts component 0 to JPanel on each pass; an IPField laid out differently would throw
		// ClassCastException here.
		for (int i = 0; i < ((JPanel)panel.getComponent(0)).getComponentCount(); i++) {
			((JPanel)panel.getComponent(0)).getComponent(i).setEnabled(isEnabled);
		}
	}

	/**
	 * Runs only once per panel instance. It selects the renderer's stored profile, loads it
	 * through the same action the load button uses, and only then sets the flag, so any
	 * loadSettings call made while the profile is loading still returns early. It assumes the
	 * selected renderer is an TorratixRenderer, because the cast fails otherwise.
	 */
	@Override
	public final void init() {
		if(!init){
			TorratixRenderer ren = (TorratixRenderer) RendererManager.getInstance().getSelectedRenderer();
			// The combo is moved to the renderer's stored profile index before the load action is
			// created with that combo.
			cobx_networkProfiles.setSelectedIndex(ren.getNetworkConfig().getProfileIndex());
			NetworkProfileActionDNA lNPA = new NetworkProfileActionDNA("NETWORK_BTN_LOAD_PROFILE", "NETWORK_BTN_LOAD_PROFILE_TXT", this.cobx_networkProfiles, this);
			lNPA.loadProfile();
			// The flag is set only after loadProfile returns; if loadProfile throws, init stays
			// false and the next init() call tries again.
			init = true;
		}
	}
	
	@Override
	public final void loadSettings() {
		// Before init() has finished, the widgets are left untouched.
		if(!init){
			return;
		}
		
		TorratixRenderer ren = (TorratixRenderer) RendererManager.getInstance().getSelectedRenderer();
		// The same getter is used in saveSettings, so both methods work on whatever object the
		// renderer's network config hands back for the current profile.
		NetworkSettings possibleNetworkSettings = ren.getNetworkConfig().getProfileSettings();

		
		// This index both selects the combo item and indexes profilStrings; a value outside
		// 0..length-1 makes setSelectedIndex throw IllegalArgumentException.
		int profil = ren.getNetworkConfig().getProfileIndex();
		cobx_networkProfiles.setSelectedIndex(profil);
		// Example: stored profile 2 and active profile 2 give "Profile 2 (…)" with the translated
		// active marker; if profile 1 is active instead, only "Profile 2" is shown.
		if(ren.getNetworkConfig().getActiveProfile() == profil){
			jL_profileName.setText(profilStrings[profil] + " (" + Localizer.translate("NETWORK_ACTIVE_PROFILE") + ")");
		}else{
			jL_profileName.setText(profilStrings[profil]);
		}
		
		// setSelected raises no item event when the box already has that state, which is one
		// reason updateEnabledStates is called again at the end.
		jcbx_dhcp.setSelected(possibleNetworkSettings.isDhcp());
		jif_ipAdress.setAddress(possibleNetworkSettings.getIpAddress());
		jif_ipMask.setAddress(possibleNetworkSettings.getIpMask());
		jif_gateway.setAddress(possibleNetworkSettings.getGateway());
		jif_dns1.setAddress(possibleNetworkSettings.getDns());

		jtf_ssid.setText(possibleNetworkSettings.getSsid());
		// Each stored integer must lie within its combo's size (0–3, 0–1, 0–1, 0–3); otherwise
		// setSelectedIndex throws.
		jcobx_wirelessSecurityMode.setSelectedIndex(possibleNetworkSettings.getWirelessSecurityMode());
		jcobx_wpaCipherType_1.setSelectedIndex(possibleNetworkSettings.getWpaCipherType());
		jcobx_wepAuthentication.setSelectedIndex(possibleNetworkSettings.getWepAuthentication());
		jcobx_wepKeyIndex.setSelectedIndex(possibleNetworkSettings.getWepKeyIndex());
		// Slots 0 to 3 line up with the four key fields and the key-index combo entries.
		jtf_webKey0.setText(possibleNetworkSettings.getWepKey(0));
		jtf_webKey1.setText(possibleNetworkSettings.getWepKey(1));
		jtf_webKey2.setText(possibleNetworkSettings.getWepKey(2));
		jtf_webKey3.setText(possibleNetworkSettings.getWepKey(3));
		jtf_wpaPassPhrase.setText(possibleNetworkSettings.getWpaPassPhrase());
		
		// Runs last so enabled states match every loaded value, even when no listener fired
		// because nothing changed.
		updateEnabledStates();
	}
	
	/**
	 * Copies every widget into the NetworkSettings from getProfileSettings; unlike loadSettings it
	 * does not check the init flag.
	 */
	public final void saveSettings() {

		TorratixRenderer ren = (TorratixRenderer) RendererManager.getInstance().getSelectedRenderer();
		NetworkSettings possibleNetworkSettings = ren.getNetworkConfig().getProfileSettings();
		
		// The label takes the combo's current name without the active marker; a combo with no
		// selection (index -1) would throw ArrayIndexOutOfBoundsException here.
		jL_profileName.setText(profilStrings[cobx_networkProfiles.getSelectedIndex()]);
		possibleNetworkSettings.setDhcp(jcbx_dhcp.isSelected());

		possibleNetworkSettings.setIpAddress(jif_ipAdress.getAddress());
		possibleNetworkSettings.setIpMask(jif_ipMask.getAddress());
		possibleNetworkSettings.setGateway(jif_gateway.getAddress());
		possibleNetworkSettings.setDns(jif_dns1.getAddress());
		possibleNetworkSettings.setSsid(jtf_ssid.getText());
		possibleNetworkSettings.setWirelessSecurityMode(jcobx_wirelessSecurityMode.getSelectedIndex());
		possibleNetworkSettings.setWpaCipherType(jcobx_wpaCipherType_1.getSelectedIndex());
		possibleNetworkSettings.setWepAuthentication(jcobx_wepAuthentication.getSelectedIndex());
		possibleNetworkSettings.setWepKeyIndex(jcobx_wepKeyIndex.getSelectedIndex());
		// getPassword returns a char array, turned into a String for each key slot 0 to 3 and for
		// the pass phrase below.
		possibleNetworkSettings.setWepKey(new String(jtf_webKey0.getPassword()), 0);
		possibleNetworkSettings.setWepKey(new String(jtf_webKey1.getPassword()), 1);
		possibleNetworkSettings.setWepKey(new String(jtf_webKey2.getPassword()), 2);
		possibleNetworkSettings.setWepKey(new String(jtf_webKey3.getPassword()), 3);
		possibleNetworkSettings.setWpaPassPhrase(new String(jtf_wpaPassPhrase.getPassword()));
	}
}
