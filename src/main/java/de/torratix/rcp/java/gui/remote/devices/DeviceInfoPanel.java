/*
 * Shows read-only details of the currently selected renderer as five caption/value rows, with a
 * close button underneath. The constructors build the whole component tree once through
 * buildLayout and keep the five value labels in fields. refreshDeviceInfo later reads the selected
 * renderer's device info from RendererManager and writes it into those labels, which stay empty
 * until it is called. The close button only hides the dialog passed to the constructor, so the
 * same dialog can be shown again.
 */
package de.torratix.rcp.java.gui.remote.devices;

import de.torratix.rcp.core.remote.devices.TorratixDeviceInfo;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.java.ThemeColors;
import de.torratix.rcp.java.gui.dialog.shared.DeviceSetupDialog;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class DeviceInfoPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Dialog hidden by the close button; it stays null with the no-argument constructor, and then
	 * a click on close throws a NullPointerException.
	 */
	private JDialog dialog;

	/**
	 * Value labels of the right-hand column, written only by refreshDeviceInfo.
	 */
	private JLabel jtf_deviceName;
	private JLabel jtf_firmwareVersion;
	private JLabel jtf_bootloaderVersion;
	private JLabel jtf_deviceMAC;
	private JLabel jtf_currentIP;

	public DeviceInfoPanel() {
		buildLayout();
	}

	public DeviceInfoPanel(DeviceSetupDialog parent) {
		this.dialog = parent;
		buildLayout();
	}

	private void buildLayout() {
		// The info grid fills the center and the button bar runs along the bottom edge.
		setLayout(new BorderLayout(0, 0));

		JPanel mainPanel = new JPanel();
		add(mainPanel, BorderLayout.CENTER);
		// Padding on the top and sides only, because the button bar below brings its own vertical
		// padding.
		mainPanel.setBorder(new EmptyBorder(10, 10, 0, 10));
		GridBagLayout gbl_mainPanel = new GridBagLayout();
		mainPanel.setLayout(gbl_mainPanel);

		JPanel infoPanel = new JPanel();

		GridBagConstraints gbc_infoPanel = new GridBagConstraints();
		// Weights of 1 give infoPanel's cell all spare space, and NORTHWEST keeps the unstretched
		// grid pinned to the top-left corner instead of centred.
		gbc_infoPanel.weighty = 1.0;
		gbc_infoPanel.weightx = 1.0;
		gbc_infoPanel.anchor = GridBagConstraints.NORTHWEST;
		// The right inset of 40 keeps the values away from the window edge.
		gbc_infoPanel.insets = new Insets(0, 0, 0, 40);
		gbc_infoPanel.gridx = 0;
		gbc_infoPanel.gridy = 0;
		mainPanel.add(infoPanel, gbc_infoPanel);

		GridBagLayout gbl_infoPanel = new GridBagLayout();
		infoPanel.setLayout(gbl_infoPanel);

		JLabel label = new JLabel(Localizer.translate("TAB_DEVICE_INFO_DEVICE-NAME"));
		// OR-ing BOLD into the current style keeps any italic flag while making the caption bold;
		// the later captions copy this font, so this line must run before them.
		label.setFont(label.getFont().deriveFont(label.getFont().getStyle() | Font.BOLD));
		GridBagConstraints gbc_label = new GridBagConstraints();
		gbc_label.fill = GridBagConstraints.BOTH;
		// Captions sit in column 0 and values in column 1, one row per gridy from 0 to 4, and the
		// bottom inset of 10 spaces the rows apart.
		gbc_label.insets = new Insets(0, 0, 10, 0);
		gbc_label.gridx = 0;
		gbc_label.gridy = 0;

		infoPanel.add(label, gbc_label);

		this.jtf_deviceName = new JLabel();
		GridBagConstraints gbc_jtf_deviceName = new GridBagConstraints();
		gbc_jtf_deviceName.fill = GridBagConstraints.BOTH;
		// The left inset of 10 separates each value from its caption; every value row repeats
		// these settings.
		gbc_jtf_deviceName.insets = new Insets(0, 10, 10, 0);
		gbc_jtf_deviceName.gridx = 1;
		gbc_jtf_deviceName.gridy = 0;
		infoPanel.add(jtf_deviceName, gbc_jtf_deviceName);

		JLabel label_1 = new JLabel(Localizer.translate("TAB_DEVICE_INFO_FIRMWARE_VERSION"));
		// Reuses the bold font derived for the first caption so all captions match.
		label_1.setFont(label.getFont());

		GridBagConstraints gbc_label_1 = new GridBagConstraints();
		gbc_label_1.fill = GridBagConstraints.BOTH;
		gbc_label_1.insets = new Insets(0, 0, 10, 0);
		gbc_label_1.gridx = 0;
		gbc_label_1.gridy = 1;

		infoPanel.add(label_1, gbc_label_1);

		this.jtf_firmwareVersion = new JLabel();

		GridBagConstraints gbc_jtf_firmwareVersion = new GridBagConstraints();
		gbc_jtf_firmwareVersion.fill = GridBagConstraints.BOTH;
		gbc_jtf_firmwareVersion.insets = new Insets(0, 10, 10, 0);
		gbc_jtf_firmwareVersion.gridx = 1;
		gbc_jtf_firmwareVersion.gridy = 1;

		infoPanel.add(this.jtf_firmwareVersion, gbc_jtf_firmwareVersion);

		JLabel label_2 = new JLabel(Localizer.translate("TAB_DEVICE_INFO_BOOTLOADER_VERSION"));
		label_2.setFont(label.getFont());

		GridBagConstraints gbc_label_2 = new GridBagConstraints();
		gbc_label_2.fill = GridBagConstraints.BOTH;
		gbc_label_2.insets = new Insets(0, 0, 10, 0);
		gbc_label_2.gridx = 0;
		gbc_label_2.gridy = 2;

		infoPanel.add(label_2, gbc_label_2);

		this.jtf_bootloaderVersion = new JLabel();

		GridBagConstraints gbc_jtf_bootloaderVersion = new GridBagConstraints();
		gbc_jtf_bootloaderVersion.fill = GridBagConstraints.BOTH;
		gbc_jtf_bootloaderVersion.insets = new Insets(0, 10, 10, 0);
		gbc_jtf_bootloaderVersion.gridx = 1;
		gbc_jtf_bootloaderVersion.gridy = 2;

		infoPanel.add(this.jtf_bootloaderVersion, gbc_jtf_bootloaderVersion);

		JLabel label_3 = new JLabel(Localizer.translate("TAB_DEVICE_INFO_MAC"));
		label_3.setFont(label.getFont());
		GridBagConstraints gbc_label_3 = new GridBagConstraints();
		gbc_label_3.fill = GridBagConstraints.BOTH;
		gbc_label_3.insets = new Insets(0, 0, 10, 0);
		gbc_label_3.gridx = 0;
		gbc_label_3.gridy = 3;
		infoPanel.add(label_3, gbc_label_3);

		this.jtf_deviceMAC = new JLabel();

		GridBagConstraints gbc_jtf_deviceMAC = new GridBagConstraints();
		gbc_jtf_deviceMAC.fill = GridBagConstraints.BOTH;
		gbc_jtf_deviceMAC.insets = new Insets(0, 10, 10, 0);
		gbc_jtf_deviceMAC.gridx = 1;
		gbc_jtf_deviceMAC.gridy = 3;

		infoPanel.add(this.jtf_deviceMAC, gbc_jtf_deviceMAC);

		JLabel label_5 = new JLabel(Localizer.translate("TAB_DEVICE_INFO_IP"));
		label_5.setFont(label.getFont());
		GridBagConstraints gbc_label_5 = new GridBagConstraints();
		gbc_label_5.fill = GridBagConstraints.BOTH;
		gbc_label_5.insets = new Insets(0, 0, 10, 0);
		gbc_label_5.gridx = 0;
		gbc_label_5.gridy = 4;
		infoPanel.add(label_5, gbc_label_5);

		this.jtf_currentIP = new JLabel();

		GridBagConstraints gbc_jtf_currentIP = new GridBagConstraints();
		gbc_jtf_currentIP.fill = GridBagConstraints.BOTH;
		gbc_jtf_currentIP.insets = new Insets(0, 10, 10, 0);
		gbc_jtf_currentIP.gridx = 1;
		gbc_jtf_currentIP.gridy = 4;

		infoPanel.add(jtf_currentIP, gbc_jtf_currentIP);

		JPanel buttonPanel = new JPanel();
		// The accent-coloured strip marks the button area apart from the info grid.
		buttonPanel.setBackground(ThemeColors.accentColor);
		buttonPanel.setBorder(new EmptyBorder(5, 0, 5, 0));
		add(buttonPanel, BorderLayout.SOUTH);

		JButton b_close = new JButton(Localizer.translate("CLOSE"));
		b_close.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Hides rather than disposes, leaving the dialog and its panels intact for reuse.
				dialog.setVisible(false);
			}
		});

		buttonPanel.add(b_close);
	}

	public final void refreshDeviceInfo() {
		// Needs a selected renderer that is an TorratixRenderer. A null selection ends in a
		// NullPointerException below, and any other renderer type in a ClassCastException.
		TorratixRenderer player = (TorratixRenderer) RendererManager.getInstance().getSelectedRenderer();
		final TorratixDeviceInfo info = player.getDeviceInfo();
		// The name row is built by prefixing the reported firmware string with "Torratix "; the
		// next four rows take the bootloader, netmodule, MAC and extra-info strings in that order.
		this.jtf_deviceName.setText("Torratix " + info.getFirmwareVersion());
		this.jtf_firmwareVersion.setText(info.getBootloaderVersion());
		this.jtf_bootloaderVersion.setText(info.getNetmoduleVersion());
		this.jtf_deviceMAC.setText(info.getMacAddress());
		this.jtf_currentIP.setText(info.getExtraInfo());
	}

}
