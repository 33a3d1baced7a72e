/*
 * Swing panel for a device's global setup: a left column with general options and a bypass-input
 * section, a right column with speaker distances and subwoofer offsets, a status line, and a
 * Sync/Close button bar. refreshDeviceInfo pulls the selected renderer's DeviceSettings into the
 * widgets and rebuilds the bypass-input list. applySettings writes the widgets back into those
 * same settings. refreshContent, run by Sync, calls applySettings and then sends the settings
 * array to the renderer. Each of the three looks up the currently selected renderer from
 * RendererManager and casts it to TorratixRenderer, and all of them use the widgets the
 * one-argument constructor builds, so that constructor must run first.
 */
package de.torratix.rcp.java.gui.remote.devices;

import de.torratix.rcp.core.remote.DeviceSettings;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.util.FormatUtils;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.java.gui.dialog.shared.DeviceSetupDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Overrides refreshContent and refreshDeviceInfo from GlobalSetupPanel, and relies on the
 * inherited deviceSetupDialog, jl_status, showBlinkingStatus and dropLastThree.
 */
public class GlobalSetupPanelDNP extends GlobalSetupPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Stored as the auto-start flag by applySettings and set from it by refreshDeviceInfo.
	 */
	private JCheckBox jcbx_autoStartOn;
	private JCheckBox jcbx_bypassModeTriggerOut;
	private JCheckBox jcbx_bypassModeDcServo;
	private JComboBox jcobx_displayBrightness;
	private JComboBox jcobx_phones;
	/**
	 * Index 0 is treated as bypass off, and any other index enables the DC-servo and trigger-out
	 * options; the entries are replaced on each refreshDeviceInfo.
	 */
	private JComboBox jcobx_bypassMode;
	/**
	 * Index 0 maps to normal power-off and any other index to quick, in both directions.
	 */
	private JComboBox jcobx_powerOffMode;
	private JSpinner jsp_balance;
	private JSpinner jsp_distanceLeft;
	private JSpinner jsp_distanceRight;
	private JSpinner jsp_distanceSub1;
	private JSpinner jsp_distanceSub2;
	private JSpinner jsp_virtualOffsetSub1;
	private JSpinner jsp_virtualOffsetSub2;
	/**
	 * Kept as fields, unlike most labels, so the item listener and refreshDeviceInfo can enable or
	 * hide them together with their checkboxes.
	 */
	private JLabel jl_dcServo;
	private JLabel jl_triggerOut;
	/**
	 * Replaced on every refreshDeviceInfo with the selected renderer's input names, and used only
	 * as the current model of jcobx_bypassMode.
	 */
	private DefaultComboBoxModel inputsComboBoxModel;

	/**
	 * Builds no widgets, so every widget field stays null; the methods below dereference them and
	 * work only after the other constructor has run.
	 */
	public GlobalSetupPanelDNP() {}

	/**
	 * Builds all widgets and their layout but loads no values from the device; values arrive only
	 * through refreshDeviceInfo.
	 */
	public GlobalSetupPanelDNP(DeviceSetupDialog deviceSetupDialog) {
		
		super(deviceSetupDialog);
		// Inside the anonymous listeners below, this refers to the listener, so the panel is
		// reached through dlPanel.
		final GlobalSetupPanelDNP dlPanel = this;	
		
		dlPanel.setLayout(new BorderLayout(0, 0));
		
		final JPanel contentPanel = new JPanel(new GridBagLayout());
		contentPanel.setBorder(new EmptyBorder(10,10,10,10));
		dlPanel.add(contentPanel, BorderLayout.CENTER);
		
		final JPanel variousPanel = new JPanel(new GridBagLayout());
		final JPanel distancePanel = new JPanel(new GridBagLayout());
		
		// yd is the next free row of the grid being filled, and xd is the column of the value
		// widgets. Labels leave gridx unset and land in column 0 of their new row, and headings
		// span xd + 1 = 2 columns.
		int yd = 0;
		int xd = 1;
		final int fill  = GridBagConstraints.BOTH;
		final int right = GridBagConstraints.EAST;
		final int left  = GridBagConstraints.WEST;
		
		// ### VARIOUS ###
		
		JLabel jl_various = new JLabel(Localizer.translate("GLOBAL_SETUP_VARIOUS"));
		jl_various.setFont(jl_various.getFont().deriveFont(jl_various.getFont().getStyle() | Font.BOLD,jl_various.getFont().getSize() + 1.0f));
		GridBagConstraints cs_jl_various = new GridBagConstraints();
		cs_jl_various.gridwidth = xd + 1;
			cs_jl_various.fill = fill;
			cs_jl_various.insets = new Insets(0,0,5,0);
			cs_jl_various.gridy = yd;
			variousPanel.add(jl_various, cs_jl_various);
		yd++;
		
		JLabel jl_balance = new JLabel(Localizer.translate("GLOBAL_SETUP_BALANCE"));		
		jl_balance.setHorizontalAlignment(SwingConstants.LEFT);	
		GridBagConstraints cs_jl_balance = new GridBagConstraints();
			cs_jl_balance.fill = fill;
			cs_jl_balance.insets = new Insets(0,0,5,0);
			cs_jl_balance.gridy = yd;
			variousPanel.add(jl_balance, cs_jl_balance);
		// The balance spinner steps through these text labels instead of numbers, so any value
		// written to it must be one of them.
		ArrayList<String> al = FormatUtils.buildLabels(-9.0, 9.0, 0.5, " dB", true, "%.1f");		
		jsp_balance = new JSpinner();
		jsp_balance.setModel(new SpinnerListModel(al));
		// SpinnerListModel.setValue throws IllegalArgumentException for a value not in its list,
		// so "0.0 dB" must match a label from buildLabels exactly.
		jsp_balance.getModel().setValue("0.0 dB");
		((JSpinner.DefaultEditor)jsp_balance.getEditor()).getTextField().setEditable(false);
		GridBagConstraints cs_jsp_balance = new GridBagConstraints();
			cs_jsp_balance.anchor = right;
			cs_jsp_balance.fill = fill;
			cs_jsp_balance.insets = new Insets(0,10,5,0);
			cs_jsp_balance.gridx = xd;
			cs_jsp_balance.gridy = yd;
			variousPanel.add(jsp_balance, cs_jsp_balance);
		yd++;
		
		JLabel jl = new JLabel(Localizer.translate("GLOBAL_SETUP_DISPLAY_BRIGHTNESS"));	
		GridBagConstraints cs_jl = new GridBagConstraints();
			cs_jl.fill = fill;
			cs_jl.insets = new Insets(0,0,5,0);
			cs_jl.gridy = yd;
			variousPanel.add(jl, cs_jl);
		// The selected index, not the text, is what gets stored as the display mode: 0 for "100%"
		// up to 4 for "0%". Reordering these entries changes the stored meaning.
		jcobx_displayBrightness = new JComboBox<String>(new String[]{"100%", "75%", "50%", "25%", "0%"});
		jcobx_displayBrightness.setRenderer(new ComboBoxRenderer(jcobx_displayBrightness));
		GridBagConstraints cs_jcbx_displayBrightness = new GridBagConstraints();
			cs_jcbx_displayBrightness.anchor = right;
			cs_jcbx_displayBrightness.fill = fill;
			cs_jcbx_displayBrightness.insets = new Insets(0,10,5,0);
			cs_jcbx_displayBrightness.gridy = yd;
			variousPanel.add(jcobx_displayBrightness, cs_jcbx_displayBrightness);
		yd++;
		
		jl = new JLabel(Localizer.translate("GLOBAL_SETUP_HEADPHONES"));	
		GridBagConstraints cs_jl_headphones = new GridBagConstraints();
			cs_jl_headphones.anchor = left;
			cs_jl_headphones.insets = new Insets(0,0,5,0);
			cs_jl_headphones.gridy = yd;
			variousPanel.add(jl, cs_jl_headphones);
		// The order of these entries matters because the selected index is stored as the phones
		// mode and restored with setSelectedIndex.
		jcobx_phones = new JComboBox(new String[]{
				Localizer.translate("GLOBAL_SETUP_HEADPHONES_OFF"),
				Localizer.translate("GLOBAL_SETUP_HEADPHONES_ON1"),
				Localizer.translate("GLOBAL_SETUP_HEADPHONES_ON2")
				});
		GridBagConstraints cs_jcbx_headphones = new GridBagConstraints();
			cs_jcbx_headphones.insets = new Insets(0,10,5,0);
			cs_jcbx_headphones.fill = GridBagConstraints.HORIZONTAL;
			cs_jcbx_headphones.gridx = xd;
			cs_jcbx_headphones.gridy = yd;
			variousPanel.add(jcobx_phones, cs_jcbx_headphones);
		yd++;
		
		JLabel jl_powerOffMode = new JLabel(Localizer.translate("GLOBAL_SETUP_POWER_OFF_MODE"));
		GridBagConstraints cs_jl_powerOffMode = new GridBagConstraints();
			cs_jl_powerOffMode.fill = fill;
			cs_jl_powerOffMode.insets = new Insets(0,0,5,0);
			cs_jl_powerOffMode.gridy = yd;
			variousPanel.add(jl_powerOffMode, cs_jl_powerOffMode);
		// Only the index counts: 0 (normal) is stored as false and 1 (quick) as true.
		jcobx_powerOffMode = new JComboBox<String>(new String[]{
				Localizer.translate("GLOBAL_SETUP_POWER_OFF_MODE_NORMAL"),
				Localizer.translate("GLOBAL_SETUP_POWER_OFF_MODE_QUICK")
		});
		GridBagConstraints cs_jcobx_powerOffMode = new GridBagConstraints();
			cs_jcobx_powerOffMode.fill = fill;
			cs_jcobx_powerOffMode.insets = new Insets(0,10,5,0);
			cs_jcobx_powerOffMode.gridx = xd;
			cs_jcobx_powerOffMode.gridy = yd;
			variousPanel.add(jcobx_powerOffMode, cs_jcobx_powerOffMode);
		yd++;
		
		jl = new JLabel(Localizer.translate("GLOBAL_SETUP_AUTOSTART"));	
		GridBagConstraints cs_jl_autoStart = new GridBagConstraints();
			cs_jl_autoStart.anchor = left;
			cs_jl_autoStart.insets = new Insets(0,0,15,0);
			cs_jl_autoStart.gridy = yd;
			variousPanel.add(jl, cs_jl_autoStart);
		jcbx_autoStartOn = new JCheckBox();
		GridBagConstraints cs_jcbx_autoStartOn = new GridBagConstraints();
			cs_jcbx_autoStartOn.anchor = left;
			cs_jcbx_autoStartOn.insets = new Insets(0,10,15,0);
			cs_jcbx_autoStartOn.gridx = xd;
			cs_jcbx_autoStartOn.gridy = yd;
			variousPanel.add(jcbx_autoStartOn, cs_jcbx_autoStartOn);
		yd++;
		
		
		JLabel jl_bypassMode = new JLabel(Localizer.translate("GLOBAL_SETUP_BYPASS_MODE"));
		jl_bypassMode.setFont(jl_bypassMode.getFont().deriveFont(jl_bypassMode.getFont().getStyle() | Font.BOLD,jl_bypassMode.getFont().getSize() + 1.0f));
		GridBagConstraints cs_jl_bypassMode = new GridBagConstraints();
			cs_jl_bypassMode.anchor = left;
			cs_jl_bypassMode.insets = new Insets(5,0,5,0);
			cs_jl_bypassMode.gridy = yd;
			variousPanel.add(jl_bypassMode, cs_jl_bypassMode);
		yd++;
		
		JLabel jl_bypassModeChannel = new JLabel(Localizer.translate("GLOBAL_SETUP_BYPASS_MODE_CHANNEL"));
		jl_bypassModeChannel.setPreferredSize(new Dimension(100, 14));
		jl_bypassModeChannel.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints cs_jl_bypassModeChannel = new GridBagConstraints();
			cs_jl_bypassModeChannel.anchor = left;
			cs_jl_bypassModeChannel.gridy = yd;
			variousPanel.add(jl_bypassModeChannel, cs_jl_bypassModeChannel);
		// Created without entries; refreshDeviceInfo installs the renderer's input names as its
		// model.
		jcobx_bypassMode = new JComboBox();
		GridBagConstraints cs_jcobx_bypassMode = new GridBagConstraints();
			cs_jcobx_bypassMode.insets = new Insets(0,10,5,0);
			cs_jcobx_bypassMode.fill = GridBagConstraints.HORIZONTAL;
			cs_jcobx_bypassMode.gridx = xd;
			cs_jcobx_bypassMode.gridy = yd;
			variousPanel.add(jcobx_bypassMode, cs_jcobx_bypassMode);
		yd++;
		
		// Row 1 of the bypass options; its enabled and visible state follows the bypass selection
		// and the renderer.
		jl_triggerOut = new JLabel(Localizer.translate("TRIGGER_OUT"));
		GridBagConstraints cs_jl_triggerOut = new GridBagConstraints();
			cs_jl_triggerOut.anchor = left;
			cs_jl_triggerOut.insets = new Insets(0,0,0,0);
			cs_jl_triggerOut.gridy = yd;
			variousPanel.add(jl_triggerOut, cs_jl_triggerOut);
		jcbx_bypassModeTriggerOut = new JCheckBox();
		GridBagConstraints cs_jcbx_bypassModeTriggerOut = new GridBagConstraints();
			cs_jcbx_bypassModeTriggerOut.anchor = left;
			cs_jcbx_bypassModeTriggerOut.insets = new Insets(5,10,0,0);
			cs_jcbx_bypassModeTriggerOut.gridx = xd;
			cs_jcbx_bypassModeTriggerOut.gridy = yd;
			variousPanel.add(jcbx_bypassModeTriggerOut, cs_jcbx_bypassModeTriggerOut);
		yd++;
		
		jl_dcServo = new JLabel(Localizer.translate("DC_SERVO"));
		GridBagConstraints cs_jl_dcServo = new GridBagConstraints();
			cs_jl_dcServo.anchor = left;
			cs_jl_dcServo.insets = new Insets(0,0,0,0);
			cs_jl_dcServo.gridy = yd;
			variousPanel.add(jl_dcServo, cs_jl_dcServo);
		// Last row of the left column; its checkbox is saved only while a bypass input other than
		// index 0 is chosen.
		jcbx_bypassModeDcServo = new JCheckBox();
		GridBagConstraints cs_jcbx_bypassModeDcServo = new GridBagConstraints();
			cs_jcbx_bypassModeDcServo.anchor = left;
			cs_jcbx_bypassModeDcServo.insets = new Insets(5,10,0,0);
			cs_jcbx_bypassModeDcServo.gridx = xd;
			cs_jcbx_bypassModeDcServo.gridy = yd;
			variousPanel.add(jcbx_bypassModeDcServo, cs_jcbx_bypassModeDcServo);
		yd++;
		
		// The constraint variable is reused to place the whole left column in contentPanel.
		// Weights of 1 let it take the spare space, NORTHWEST keeps it at the top left, and the
		// 40-pixel right inset separates it from the distance column.
		cs_jl_various = new GridBagConstraints();
		cs_jl_various.anchor = GridBagConstraints.NORTHWEST;
		cs_jl_various.insets = new Insets(0,0,0,40);
		cs_jl_various.weightx = 1.0f;
		cs_jl_various.weighty = 1.0f;
		contentPanel.add(variousPanel, cs_jl_various);
		
		// distancePanel has its own grid, so its rows count from 0 again.
		yd = 0;
		
		// ### SPEAKER DISTANCE ###
		
		JLabel jl_speakerDistance = new JLabel(Localizer.translate("GLOBAL_SETUP_SPEAKER_DISTANCE"));
		jl_speakerDistance.setFont(jl_speakerDistance.getFont().deriveFont(jl_speakerDistance.getFont().getStyle() | Font.BOLD,jl_speakerDistance.getFont().getSize() + 1.0f));
		cs_jl_various = new GridBagConstraints();
		cs_jl_various.gridwidth = xd + 1;
			cs_jl_various.fill = fill;
			cs_jl_various.insets = new Insets(0,0,5,0);
			cs_jl_various.gridy = yd;
			distancePanel.add(jl_speakerDistance, cs_jl_various);
		yd++;
		
		JLabel jl_speakerDistanceFrontLeft = new JLabel(Localizer.translate("GLOBAL_SETUP_SPEAKER_DISTANCE_LEFT"));		
		jl_speakerDistanceFrontLeft.setHorizontalAlignment(SwingConstants.LEFT);	
		GridBagConstraints cs_jl_speakerDistanceFrontLeft = new GridBagConstraints();
			cs_jl_speakerDistanceFrontLeft.fill = fill;
			cs_jl_speakerDistanceFrontLeft.insets = new Insets(0,0,5,0);
			cs_jl_speakerDistanceFrontLeft.gridy = yd;
			distancePanel.add(jl_speakerDistanceFrontLeft, cs_jl_speakerDistanceFrontLeft);
		// One label list serves all four distance spinners, from 0 to 700 in steps of 5 with a "
		// cm" suffix.
		al = FormatUtils.buildLabels(0,700,5," cm",false, "%.0f");		
		jsp_distanceLeft = new JSpinner();
		// Only this spinner gets a fixed size. The others share column 1 with fill BOTH, so they
		// stretch to the same width.
		jsp_distanceLeft.setMinimumSize(new Dimension(120, 20));
		jsp_distanceLeft.setPreferredSize(new Dimension(120, 20));
		jsp_distanceLeft.setModel(new SpinnerListModel(al));
		((JSpinner.DefaultEditor)jsp_distanceLeft.getEditor()).getTextField().setEditable(false);
		GridBagConstraints cs_jsp_distanceLeft = new GridBagConstraints();
			cs_jsp_distanceLeft.fill = fill;
			cs_jsp_distanceLeft.insets = new Insets(0,10,5,0);
			cs_jsp_distanceLeft.gridx = xd;
			cs_jsp_distanceLeft.gridy = yd;
			distancePanel.add(jsp_distanceLeft, cs_jsp_distanceLeft);
		yd++;
		
		JLabel jl_speakerDistanceFrontRight = new JLabel(Localizer.translate("GLOBAL_SETUP_SPEAKER_DISTANCE_RIGHT"));		
		jl_speakerDistanceFrontRight.setHorizontalAlignment(SwingConstants.LEFT);				
		GridBagConstraints cs_jl_speakerDistanceFrontRight = new GridBagConstraints();
			cs_jl_speakerDistanceFrontRight.fill = fill;
			cs_jl_speakerDistanceFrontRight.insets = new Insets(0,0,5,0);
			cs_jl_speakerDistanceFrontRight.gridy = yd;
			distancePanel.add(jl_speakerDistanceFrontRight, cs_jl_speakerDistanceFrontRight);
		jsp_distanceRight = new JSpinner();
		jsp_distanceRight.setModel(new SpinnerListModel(al));
		((JSpinner.DefaultEditor)jsp_distanceRight.getEditor()).getTextField().setEditable(false);
		GridBagConstraints cs_jsp_distanceRight = new GridBagConstraints();
			cs_jsp_distanceRight.fill = fill;
			cs_jsp_distanceRight.insets = new Insets(0,10,5,0);
			cs_jsp_distanceRight.gridx = xd;
			cs_jsp_distanceRight.gridy = yd;
			distancePanel.add(jsp_distanceRight, cs_jsp_distanceRight);
		yd++;
		
		JLabel jl_speakerDistanceSub1 = new JLabel(Localizer.translate("GLOBAL_SETUP_SPEAKER_DISTANCE_SUB1"));		
		jl_speakerDistanceSub1.setHorizontalAlignment(SwingConstants.LEFT);			
		GridBagConstraints cs_jl_speakerDistanceSub1 = new GridBagConstraints();
			cs_jl_speakerDistanceSub1.fill = fill;
			cs_jl_speakerDistanceSub1.insets = new Insets(0,0,5,0);
			cs_jl_speakerDistanceSub1.gridy = yd;
			distancePanel.add(jl_speakerDistanceSub1, cs_jl_speakerDistanceSub1);
		jsp_distanceSub1 = new JSpinner();
		jsp_distanceSub1.setModel(new SpinnerListModel(al));
		((JSpinner.DefaultEditor)jsp_distanceSub1.getEditor()).getTextField().setEditable(false);
		GridBagConstraints cs_jsp_distanceSub1 = new GridBagConstraints();
			cs_jsp_distanceSub1.fill = fill;
			cs_jsp_distanceSub1.insets = new Insets(0,10,5,0);
			cs_jsp_distanceSub1.gridx = xd;
			cs_jsp_distanceSub1.gridy = yd;
			distancePanel.add(jsp_distanceSub1, cs_jsp_distanceSub1);
		yd++;
		
		JLabel jl_speakerDistanceSub2 = new JLabel(Localizer.translate("GLOBAL_SETUP_SPEAKER_DISTANCE_SUB2"));		
		jl_speakerDistanceSub2.setHorizontalAlignment(SwingConstants.LEFT);				
		GridBagConstraints cs_jl_speakerDistanceSub2 = new GridBagConstraints();
			cs_jl_speakerDistanceSub2.fill = fill;
			cs_jl_speakerDistanceSub2.insets = new Insets(0,0,5,0);
			cs_jl_speakerDistanceSub2.gridy = yd;
			distancePanel.add(jl_speakerDistanceSub2, cs_jl_speakerDistanceSub2);
		jsp_distanceSub2 = new JSpinner();
		jsp_distanceSub2.setModel(new SpinnerListModel(al));
		((JSpinner.DefaultEditor)jsp_distanceSub2.getEditor()).getTextField().setEditable(false);
		GridBagConstraints cs_jsp_distanceSub2 = new GridBagConstraints();
			cs_jsp_distanceSub2.fill = fill;
			cs_jsp_distanceSub2.insets = new Insets(0,10,5,0);
			cs_jsp_distanceSub2.gridx = xd;
			cs_jsp_distanceSub2.gridy = yd;
			distancePanel.add(jsp_distanceSub2, cs_jsp_distanceSub2);
		yd++;
		
		JLabel jl_subwooferOffset = new JLabel(Localizer.translate("GLOBAL_SETUP_SUBWOOFER_OFFSET"));
		jl_subwooferOffset.setFont(jl_subwooferOffset.getFont().deriveFont(jl_subwooferOffset.getFont().getStyle() | Font.BOLD,jl_subwooferOffset.getFont().getSize() + 1.0f));
		cs_jl_various = new GridBagConstraints();
			cs_jl_various.fill = fill;
			cs_jl_various.anchor = left;
			cs_jl_various.gridwidth = xd + 1;
			cs_jl_various.insets = new Insets(10,0,5,0);
			cs_jl_various.gridy = yd;
			distancePanel.add(jl_subwooferOffset, cs_jl_various);
		yd++;
		
		JLabel jl_subwooferOffsetSub1 = new JLabel(Localizer.translate("GLOBAL_SETUP_SUBWOOFER_OFFSET_SUB1"));		
		jl_subwooferOffsetSub1.setHorizontalAlignment(SwingConstants.LEFT);			
		GridBagConstraints cs_jl_subwooferOffsetSub1 = new GridBagConstraints();
			cs_jl_subwooferOffsetSub1.fill = fill;
			cs_jl_subwooferOffsetSub1.insets = new Insets(0,0,5,0);
			cs_jl_subwooferOffsetSub1.gridy = yd;
			distancePanel.add(jl_subwooferOffsetSub1, cs_jl_subwooferOffsetSub1);
		// Reassigning al gives the offset spinners a new list running from -700 to 700. The
		// distance spinners keep the list they were built with.
		al = FormatUtils.buildLabels(-700,700,5," cm",true, "%.0f");		
		jsp_virtualOffsetSub1 = new JSpinner();
		jsp_virtualOffsetSub1.setModel(new SpinnerListModel(al));
		((JSpinner.DefaultEditor)jsp_virtualOffsetSub1.getEditor()).getTextField().setEditable(false);
		GridBagConstraints cs_jsp_virtualOffsetSub1 = new GridBagConstraints();
			cs_jsp_virtualOffsetSub1.fill = fill;
			cs_jsp_virtualOffsetSub1.insets = new Insets(0,10,5,0);
			cs_jsp_virtualOffsetSub1.gridx = xd;
			cs_jsp_virtualOffsetSub1.gridy = yd;
			distancePanel.add(jsp_virtualOffsetSub1, cs_jsp_virtualOffsetSub1);
		yd++;
		
		JLabel jl_subwooferOffsetSub2 = new JLabel(Localizer.translate("GLOBAL_SETUP_SUBWOOFER_OFFSET_SUB2"));
		jl_subwooferOffsetSub2.setPreferredSize(new Dimension(100, 14));
		jl_subwooferOffsetSub2.setHorizontalAlignment(SwingConstants.LEFT);				
		GridBagConstraints cs_jl_subwooferOffsetSub2 = new GridBagConstraints();
			cs_jl_subwooferOffsetSub2.fill = fill;
			cs_jl_subwooferOffsetSub2.insets = new Insets(0,0,5,0);
			cs_jl_subwooferOffsetSub2.gridy = yd;
			distancePanel.add(jl_subwooferOffsetSub2, cs_jl_subwooferOffsetSub2);
		jsp_virtualOffsetSub2 = new JSpinner();
		jsp_virtualOffsetSub2.setModel(new SpinnerListModel(al));
		((JSpinner.DefaultEditor)jsp_virtualOffsetSub2.getEditor()).getTextField().setEditable(false);
		GridBagConstraints cs_jsp_virtualOffsetSub2 = new GridBagConstraints();
			cs_jsp_virtualOffsetSub2.insets = new Insets(0,10,5,0);
			cs_jsp_virtualOffsetSub2.fill = fill;
			cs_jsp_virtualOffsetSub2.gridx = xd;
			cs_jsp_virtualOffsetSub2.gridy = yd;
			distancePanel.add(jsp_virtualOffsetSub2, cs_jsp_virtualOffsetSub2);
		yd++;
		
		// Placed next to the left column in contentPanel and anchored to the top, so both columns
		// start at the same height.
		GridBagConstraints cs_jp_content = new GridBagConstraints();
			cs_jp_content.weighty = 1.0f;
			cs_jp_content.anchor = GridBagConstraints.NORTH;
			contentPanel.add(distancePanel, cs_jp_content);
		
		// The status line sits in row 1 of contentPanel under both columns and spans them, aligned
		// right. It starts as a single space so the label already has a line's height before any
		// message appears.
		jl_status = new JLabel(" ");
		jl_status.setFont(jl_status.getFont().deriveFont(jl_status.getFont().getStyle() | Font.BOLD,jl_status.getFont().getSize() - 2.0f));
		GridBagConstraints cs_jl_status = new GridBagConstraints();
		cs_jl_status.anchor = GridBagConstraints.EAST;
		cs_jl_status.insets = new Insets(0,0,0,5);
		cs_jsp_virtualOffsetSub2.fill = fill;
		cs_jl_status.gridwidth = 2;
		cs_jl_status.gridy = 1;
		contentPanel.add(jl_status, cs_jl_status);	
		
		JPanel buttonPanel = new JPanel();
		// The button bar takes the dialog's toolbar color.
		buttonPanel.setBackground(dlPanel.deviceSetupDialog.getToolbarColor());
		buttonPanel.setBorder(new EmptyBorder(5,0,5,0));
		
		JButton jbt_syncButton = new JButton(Localizer.translate("SYNC"));
		// Sync pushes the current widget values to the device through refreshContent; it does not
		// read from the device.
		jbt_syncButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dlPanel.refreshContent();
			}
		});
		jbt_syncButton.setFont(jbt_syncButton.getFont().deriveFont(jbt_syncButton.getFont().getStyle() | Font.BOLD));
		buttonPanel.add(jbt_syncButton);
		
		JButton jbt_closeButton = new JButton(Localizer.translate("CLOSE"));
		jbt_syncButton.setFont(jbt_syncButton.getFont());
		// Close only hides the dialog; it neither applies nor sends anything.
		jbt_closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dlPanel.deviceSetupDialog.setVisible(false);
			}
		});
		buttonPanel.add(jbt_closeButton);
		
		dlPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		// Only SELECTED events are handled. A change also fires DESELECTED for the old item, which
		// would otherwise run this a second time. Choosing index 1, for example, enables the four
		// bypass options, and going back to index 0 disables them.
		jcobx_bypassMode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				if (ie.getStateChange() == ItemEvent.SELECTED) {
					boolean b = jcobx_bypassMode.getSelectedIndex() != 0;
					jl_dcServo.setEnabled(b);
					jcbx_bypassModeDcServo.setEnabled(b);
					jl_triggerOut.setEnabled(b);
					jcbx_bypassModeTriggerOut.setEnabled(b);
				}
			}
		});
	}
	
	@Override
	protected final void refreshContent() {
		
		// The glass pane is shown at once and the work is queued with invokeLater, so the pane can
		// be painted before the queued work occupies the event thread.
		deviceSetupDialog.setGlassPaneVisible(true);
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {					
				// Widgets are written into the settings first, so the globals array read next
				// reflects what is on screen.
				applySettings();
				TorratixRenderer ar = (TorratixRenderer)RendererManager.getInstance().getSelectedRenderer();
				DeviceSettings ds = ar.getDeviceSettings();
				int[] channels = ds.getGlobalsSettings();
				// The glass pane is hidden before the command is sent, not after.
				deviceSetupDialog.setGlassPaneVisible(false);	
				// 17 and -1 are passed unchanged along with the globals array. Only a true result
				// leads to the status message, the change notification and the optional close. On
				// false the dialog stays open and shows no message.
				if (ar.sendCommandArgs(17, -1, channels)) {
					showBlinkingStatus(Localizer.translate("SYNC_COMPLETE"), 1000);
					ar.notifySettingsChanged();
					if(ar.getDeviceSettings().shouldCloseAfterSync()) {
						deviceSetupDialog.setVisible(false);
					}
				} 
			}
		});	
	}
	
	/**
	 * Copies every widget into the selected renderer's settings and always returns true. The
	 * selected renderer must be an TorratixRenderer, or the cast fails.
	 */
	public final boolean applySettings() {
		
		// The selected renderer is looked up again on every call instead of being cached, so each
		// call works on whichever renderer is selected at that moment.
		TorratixRenderer renderer = (TorratixRenderer)RendererManager.getInstance().getSelectedRenderer();
		DeviceSettings settings = renderer.getDeviceSettings();
				
		if (jcobx_bypassMode.getSelectedIndex() != 0) {			
			// The mode stored is the position of the selected name in the renderer's channel list,
			// not the combo index. refreshDeviceInfo maps it back with getInputName.
			settings.setPresetCount(renderer.getInputInfo().indexOf((String)jcobx_bypassMode.getSelectedItem()));
			settings.setBypassDcServo(jcbx_bypassModeDcServo.isSelected());
			settings.setBypassTriggerOut(jcbx_bypassModeTriggerOut.isSelected());
		} else {
			// With index 0 chosen, mode 0 and two false flags are stored whatever the checkboxes
			// show, which matches refreshDeviceInfo treating mode 0 as no bypass.
			settings.setPresetCount(0);
			settings.setBypassDcServo(false);
			settings.setBypassTriggerOut(false);
		}
		
		// The index is stored directly. For example, "50%" at index 2 is saved as display mode 2
		// and restored to index 2.
		settings.setDisplayMode(jcobx_displayBrightness.getSelectedIndex());
		// Each spinner value is a label ending in a three-character unit (" dB" or " cm"), and 3
		// is passed with every one of them.
		settings.setTrimText(dropLastThree(jsp_balance.getValue(), 3));
		settings.setAutoStart(jcbx_autoStartOn.isSelected());
		settings.setPhonesMode(jcobx_phones.getSelectedIndex());
		// Distance slots 0 to 3 are left, right, sub 1 and sub 2. refreshDeviceInfo reads the same
		// slots, so the two methods must change together.
		settings.setDistance(dropLastThree(jsp_distanceLeft.getValue(),3), 0);
		settings.setDistance(dropLastThree(jsp_distanceRight.getValue(),3), 1);
		settings.setDistance(dropLastThree(jsp_distanceSub1.getValue(),3), 2);
		settings.setDistance(dropLastThree(jsp_distanceSub2.getValue(),3), 3);
		// The offsets go to delay slots 0 and 2, and slot 1 is not written here. refreshDeviceInfo
		// reads slots 0 and 2, so both places must use the same indices.
		settings.setDelay(dropLastThree(jsp_virtualOffsetSub1.getValue(),3), 0);
		settings.setDelay(dropLastThree(jsp_virtualOffsetSub2.getValue(),3), 2);
		settings.setPowerOffQuick(jcobx_powerOffMode.getSelectedIndex() != 0);
		
		// The result is true on every path that returns, so a caller cannot learn about a failed
		// save from it.
		return true;
	}
	
	@Override
	public final void refreshDeviceInfo() {
		
		// The whole refresh is queued onto the event thread, so the method can be called from any
		// thread while the widgets are touched only by Swing's thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				
				TorratixRenderer renderer = (TorratixRenderer)RendererManager.getInstance().getSelectedRenderer();
				DeviceSettings settings = renderer.getDeviceSettings();
				
				// JComboBox.setSelectedIndex throws IllegalArgumentException for an index outside
				// -1 to 4, so the stored mode must stay in that range.
				jcobx_displayBrightness.setSelectedIndex(settings.getDisplayMode());
				
				// Like the default at construction, each text written to a spinner here must equal
				// one of its list labels, or SpinnerListModel throws IllegalArgumentException.
				jsp_balance.setValue(settings.getTrimText());
				
				jcbx_autoStartOn.setSelected(settings.isAutoStart());
				jcobx_phones.setSelectedIndex(settings.getPhonesMode());
				
				jsp_distanceLeft.setValue(settings.getDistanceText(0));
				jsp_distanceRight.setValue(settings.getDistanceText(1));
				jsp_distanceSub1.setValue(settings.getDistanceText(2));
				jsp_distanceSub2.setValue(settings.getDistanceText(3));
				jsp_virtualOffsetSub1.setValue(settings.getDelayText(0));
				jsp_virtualOffsetSub2.setValue(settings.getDelayText(2));
				
				// The boolean is mapped back to an index: true selects "quick" at 1 and false
				// selects "normal" at 0.
				jcobx_powerOffMode.setSelectedIndex(settings.isPowerOffQuick() ? 1 : 0);
				
				String[] inputItems = renderer.getInputNames();
				// The old index is captured before the model swap; it is -1 when the combo box has
				// no entries yet.
				int preOptionInputId = jcobx_bypassMode.getSelectedIndex();
				inputsComboBoxModel = new DefaultComboBoxModel(inputItems);
				jcobx_bypassMode.setModel(inputsComboBoxModel);
				// The popup row count equals the number of inputs, so the full list shows without
				// scrolling.
				jcobx_bypassMode.setMaximumRowCount(inputItems.length);
				
				// Right after setModel the selected item is the first entry of the new list, so
				// this test checks that entry and not the old selection. The old index is
				// reapplied by position, only where it still lies inside the new list.
				if(preOptionInputId > 0 && preOptionInputId < inputItems.length && !jcobx_bypassMode.getSelectedItem().equals("None")) {
					jcobx_bypassMode.setSelectedIndex(preOptionInputId);
				}
				
				// A stored mode other than 0 selects by name and overrides the positional restore
				// above. An uneditable JComboBox keeps its current selection when the name is not
				// in the list.
				boolean isSelected = settings.getPresetCount() != 0;
				if (isSelected) {
					String exitValue = renderer.getInputInfo().getInputName(settings.getPresetCount());
					jcobx_bypassMode.setSelectedItem(exitValue);
				}
				
				// These calls run after all selection changes, so they overwrite whatever the item
				// listener set. The enabled state follows the stored mode, not the combo box.
				jl_dcServo.setEnabled(isSelected);
				jcbx_bypassModeDcServo.setEnabled(isSelected);
				jl_triggerOut.setEnabled(isSelected);
				jcbx_bypassModeTriggerOut.setEnabled(isSelected);
				// The checkboxes show the stored flags even while disabled.
				jcbx_bypassModeDcServo.setSelected(settings.isBypassDcServo());
				jcbx_bypassModeTriggerOut.setSelected(settings.isBypassTriggerOut());	
				
				// Visibility follows whether the selected renderer has bypass outputs.
				boolean hasBypassOutputs = renderer.getDeviceSettings().hasBypassOutputs();
				jl_dcServo.setVisible(hasBypassOutputs);
				jcbx_bypassModeDcServo.setVisible(hasBypassOutputs);
				jl_triggerOut.setVisible(hasBypassOutputs);
				jcbx_bypassModeTriggerOut.setVisible(hasBypassOutputs);
			}
		});
		
	}
}
