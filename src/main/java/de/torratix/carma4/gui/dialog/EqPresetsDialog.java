/*
 * A modal dialog that previews an EQ preset on one channel of a measurement and then applies or
 * cancels it. The constructor picks the channel; when DNX EQs are edited, that is the DNX channel
 * of the same name. It copies the channel's current bands into a backup channel. Each later change
 * of mode or preset rebuilds the preview: it clears the channel, restores the backup in add mode
 * and writes the preset bands. Apply keeps the preview and, if the all-channels box is checked,
 * writes the preset to the other channels. Cancel, and closeDialog through it, restore the backup.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.data.TorratixChannelFactory;
import de.torratix.carma4.core.data.TorratixEqPresetFactory;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.data.CarmaEqBandInfo;
import de.torratix.carma4.core.data.CarmaEqChannel;
import de.torratix.carma4.core.data.CarmaEqPreset;
import de.torratix.carma4.core.data.DnxChannel;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;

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
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public class EqPresetsDialog extends TorratixDialog {

	private static final long serialVersionUID = 1L;
	
	private static boolean skipFlag = false;
	private CarmaMeasurement meas;
	private JCheckBox jcbx_processAll;
	private JComboBox jcobx_eqPresets;
	private JRadioButton jrb_addEq;
	private JRadioButton jrb_newEq;
	/**
	 * Holds the selected channel's EQ bands as they were when the dialog opened; previews and
	 * Cancel restore from it.
	 */
	private CarmaChannel backupChannel;
	private CarmaChannel selectedChannnel;
	private CarmaEqChannel eqChannel;
	private List eqPresetList;
	/**
	 * In add mode the preset fills free bands after the existing ones. Otherwise the channel is
	 * cleared first. The value comes from the application preferences.
	 */
	private boolean addEqMode = false;
	private JButton jB_ok;
	private JLabel jl_state;
	private JButton jB_close;
	private boolean editDnxEq = false;

	public EqPresetsDialog(TorratixFrame parent, CarmaMeasurement meas, int channelNr, boolean editDnxEq) {
		super(parent, Localizer.translate("EQ_PRESETS"), true);
		this.meas = meas;
		this.editDnxEq = editDnxEq;
		if(editDnxEq) {
			// Only the name of the measurement channel is used, to find the matching channel of
			// the selected DNX input. If the channel, the input or the match is missing,
			// selectedChannnel stays null.
			CarmaChannel tmpChannel = meas.getChannel(channelNr);
			if(tmpChannel != null) {
				String tmpName = tmpChannel.getName();
				de.torratix.rcp.core.remote.Input input = CarmaMeasurement.getSelectedDnxInput();
				DnxChannel channel = null;
				if(input != null) {
					channel = input.getChannelByName(tmpName);
				}
				if(channel != null) {
					selectedChannnel = channel;
				}
			}
		}else {
			selectedChannnel = meas.getChannel(channelNr);
		}
		// Without a DNX channel there is nothing to edit: as in DataPanelFreqEqDnx the settings
		// are disabled (see the end of the constructor), and only Cancel closes the dialog.
		eqChannel = selectedChannnel != null ? selectedChannnel.getEq() : null;
		// The backup channel is created even when there is no EQ to copy into it.
		backupChannel = TorratixChannelFactory.getCarmaChannel("BackupChannel");
		if(eqChannel != null) {
			backupChannel.importEqBands(eqChannel);
		}
		addEqMode = Carma4Settings.getInstance().getApplicationPrefs().getBoolean("EQ_PRESETS_ADD", true);		

		JPanel jp_main = new JPanel(new BorderLayout());
		jp_main.setBorder(new EmptyBorder(10, 10, 0, 10));

		JPanel jp_settings = new JPanel(new GridBagLayout());
		jp_settings.setBorder(createTitledBorder(Localizer.translate(""), Carma4Defaults.smallFont));

		JLabel jl_mode = new JLabel(Localizer.translate("MODE"));
		GridBagConstraints gbc_sub;
		gbc_sub = new GridBagConstraints();
		gbc_sub.insets = new Insets(0, 0, 10, 15);
		gbc_sub.anchor = GridBagConstraints.WEST;
		jp_settings.add(jl_mode, gbc_sub);

		JPanel jp_mode = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		jrb_addEq = new JRadioButton(Localizer.translate("EQ_PRESETS_ADD"));
		jrb_addEq.setBorder(new EmptyBorder(0, 0, 0, 15));
		jp_mode.add(jrb_addEq);

		jrb_newEq = new JRadioButton(Localizer.translate("EQ_PRESETS_NEW"));
		jp_mode.add(jrb_newEq);

		ButtonGroup group = new ButtonGroup();
		group.add(jrb_addEq);
		group.add(jrb_newEq);
		// Set before the listeners are added, so no preview runs yet. If the preference is false,
		// the new mode button starts selected.
		jrb_addEq.setSelected(addEqMode);	
		jrb_newEq.setSelected(!addEqMode);

		jrb_addEq.addItemListener(new ItemListener() {

			@Override
			public final void itemStateChanged(ItemEvent ie) {
				if(ie.getStateChange() == ItemEvent.SELECTED) {
					addEqMode = true;
					// Switching mode reruns the preview for the current preset, so the channel
					// shows the new mode at once.
					selectPreset(jcobx_eqPresets.getSelectedIndex());
				}
			}
		});

		jrb_newEq.addItemListener(new ItemListener() {

			@Override
			public final void itemStateChanged(ItemEvent ie) {
				if(ie.getStateChange() == ItemEvent.SELECTED) {
					addEqMode = false;
					selectPreset(jcobx_eqPresets.getSelectedIndex());
				}
			}
		});

		gbc_sub = new GridBagConstraints();
		gbc_sub.anchor = GridBagConstraints.WEST;
		gbc_sub.insets = new Insets(0, 0, 10, 0);
		gbc_sub.gridx = 1;
		gbc_sub.gridy = 0;
		jp_settings.add(jp_mode, gbc_sub);

		JLabel jl_preset = new JLabel(Localizer.translate("PRESET"));
		GridBagConstraints gbc_layout;
		gbc_layout = new GridBagConstraints();
		gbc_layout.fill = GridBagConstraints.HORIZONTAL;
		gbc_layout.insets = new Insets(0, 0, 10, 15);
		gbc_layout.gridy = 1;
		jp_settings.add(jl_preset, gbc_layout);

		// Combo index equals list index, which selectPreset and applyPresetToChannels rely on.
		eqPresetList = TorratixEqPresetFactory.getEqPresets();
		String[] presets = new String[eqPresetList.size()];
		for(int i = 0; i < eqPresetList.size(); i++) {
			presets[i] = Localizer.translate(((CarmaEqPreset) eqPresetList.get(i)).toString());
		}
		jcobx_eqPresets = new JComboBox<String>(presets);
		jcobx_eqPresets.addItemListener(new ItemListener() {

			@Override
			public final void itemStateChanged(ItemEvent ie) {
				if(ie.getStateChange() == ItemEvent.SELECTED) {
					selectPreset(jcobx_eqPresets.getSelectedIndex());
				}
			}
		});

		gbc_layout.insets = new Insets(0, 0, 10, 0);
		gbc_layout.gridx = 1;
		gbc_layout.gridy = 1;
		jp_settings.add(jcobx_eqPresets, gbc_layout);

		JLabel jl_stateTitle = new JLabel(Localizer.translate("STATE"));
		gbc_layout = new GridBagConstraints();
		gbc_layout.fill = GridBagConstraints.HORIZONTAL;
		gbc_layout.insets = new Insets(0, 0, 0, 15);
		gbc_layout.gridy = 2;
		jp_settings.add(jl_stateTitle, gbc_layout);

		jl_state = new JLabel(Localizer.translate("OK"));
		gbc_layout = new GridBagConstraints();
		gbc_layout.fill = GridBagConstraints.HORIZONTAL;
		gbc_layout.insets = new Insets(0, 3, 0, 0);
		gbc_layout.gridx = 1;
		gbc_layout.gridy = 2;
		jp_settings.add(jl_state, gbc_layout);

		jp_main.add(jp_settings, BorderLayout.CENTER);

		jcbx_processAll = new JCheckBox();
		jcbx_processAll.setText(Localizer.translate("PROCESS_ALL_CHANNELS"));
		jcbx_processAll.setSelected(false);
		jp_main.add(jcbx_processAll, BorderLayout.SOUTH);

		add(jp_main, BorderLayout.CENTER);


		JPanel jp_button = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		jp_button.setBorder(new EmptyBorder(10, 10, 10, 10));

		// Button: Ok
		jB_ok = new JButton(Localizer.translate("APPLY"));
		// The bold style is OR-ed into the current style, so an italic font would stay italic.
		jB_ok.setFont(jB_ok.getFont().deriveFont(jB_ok.getFont().getStyle() | Font.BOLD));
		jB_ok.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(ActionEvent ae) {
				// The selected channel already holds the preview from selectPreset. Applying
				// therefore only has to handle the other channels.
				dispose();
				applyPresetToChannels();
			}
		});
		jp_button.add(jB_ok);

		// Button: Cancel
		jB_close = new JButton(Localizer.translate("CANCEL"));
		jB_close.setFont(jB_ok.getFont());
		jB_close.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(ActionEvent ae) {
				// Undoes the preview by clearing the channel and importing the bands saved when
				// the dialog opened.
				if(selectedChannnel != null) {
					selectedChannnel.getEq().resetChannel();
					selectedChannnel.importEqBands(backupChannel.getEq());
				}
				// The refresh runs even when there was no channel to restore.
				MainWindowController.getInstance().refreshSelectedChannel();
				dispose();
			}
		});
		jp_button.add(jB_close);

		add(jp_button, BorderLayout.SOUTH);

		// Initial preview of the preset shown in the combo box.
		if(selectedChannnel != null) {
			selectPreset(jcobx_eqPresets.getSelectedIndex());
		}else {
			jrb_addEq.setEnabled(false);
			jrb_newEq.setEnabled(false);
			jcobx_eqPresets.setEnabled(false);
			jcbx_processAll.setEnabled(false);
			jB_ok.setEnabled(false);
		}
	}
	
	/**
	 * ESC and the window's close button cancel as the Cancel button does, so the preview is
	 * undone.
	 */
	@Override
	public void closeDialog() {
		// doClick runs the Cancel listener, so the same restore and dispose happen.
		jB_close.doClick();
	}

	public final void applyPresetToChannels() {
		CarmaEqPreset eqPreset = (CarmaEqPreset) eqPresetList.get(jcobx_eqPresets.getSelectedIndex());
		if(jcbx_processAll.isSelected()) {
			List channels = meas.getChannelList();
			for(int i = 0; i < channels.size(); i++) {
				CarmaChannel tempChannel = (CarmaChannel) channels.get(i);
				// The selected channel is skipped because it already carries the previewed preset.
				if(tempChannel != selectedChannnel) {
					// In DNX mode each measurement channel is mapped by name to its DNX channel. A
					// name without a match is skipped, and so is the DNX channel being edited.
					if(tempChannel != null && editDnxEq) {
						String tmpName = tempChannel.getName();
						de.torratix.rcp.core.remote.Input input = CarmaMeasurement.getSelectedDnxInput();
						DnxChannel channel = null;
						if(input != null) {
							channel = input.getChannelByName(tmpName);
						}
						if(channel != null && channel != selectedChannnel) {
							applyPreset(eqPreset, channel, addEqMode);
						}
					}else {
						// Other channels get no band-count check. A preset band for which
						// applyPreset finds no free band is left out.
						applyPreset(eqPreset, tempChannel, addEqMode);
					}
				}
			}
		}
		// The measurement is marked changed even when only the previewed channel was modified.
		meas.setChanged();
	}
	
	private void applyPreset(CarmaEqPreset eqPreset, CarmaChannel channel, boolean addMode) {
		// Each preset band goes into the first band whose gain is not set, and that band becomes
		// the channel's selected band.
		List eqBands = channel.getEq().getEqBands();
		if(!addMode) {
			channel.getEq().resetChannel();
		}

		// Null band infos are skipped. Example: with bands 0 and 1 set, a 3-band preset fills the
		// first unset bands found, here 2, 3 and 4 if they exist.
		for(int i = 0; i < eqPreset.getEqBandCount(); i++) {				
			CarmaEqBandInfo eqBandInfo = eqPreset.getEqBandInfo(i);
			if(eqBandInfo != null) {
				CarmaEqBand eqBand = null;

				// get eqBand
				for(int j = 0; j < eqBands.size(); j++) {
					// The search starts again from band 0 for each preset band, and break stops it
					// at the first band without a gain.
					if(!((CarmaEqBand) eqBands.get(j)).isGainSet()) {
						eqBand = (CarmaEqBand) eqBands.get(j);

						// set selected Equalizer
						channel.getEq().setSelectedEqBand(j);
						break;
					}
				}

				// fill data
				if(eqBand != null) {
					eqBand.setType(eqBandInfo.getType());
					eqBand.setGain(eqBandInfo.getGain());
					eqBand.setQ(eqBandInfo.getQ());
					eqBand.setFreq(eqBandInfo.getFreq());
				}
			}
		}
	}
	
	/**
	 * selectedChannnel must not be null. The constructor calls this only when a channel exists and
	 * otherwise disables every control that would call it.
	 */
	private void selectPreset(int selectedIndex) {		
		CarmaEqPreset newEqPreset = (CarmaEqPreset) eqPresetList.get(selectedIndex);

		// erase selected channel
		selectedChannnel.getEq().resetChannel();
		if(addEqMode) {
			selectedChannnel.importEqBands(backupChannel.getEq());
		}

		// Example: with a count of 3 from getAvailibleEqBandCount and a 4-band preset, Apply is
		// disabled and the band-minimum message shows. The channel stays cleared, or restored in
		// add mode.
		int numBandsAvailable = selectedChannnel.getEq().getAvailibleEqBandCount();
		int numBandsRequired = newEqPreset.getEqBandCount();

		// Filter size check
		if(numBandsRequired > numBandsAvailable) {
			jl_state.setText(Localizer.translate("EQ_PRESETS_BAND_MIN"));
			jB_ok.setEnabled(false);
		}else {
			jB_ok.setEnabled(true);
			jl_state.setText(Localizer.translate("OK"));
			applyPreset(newEqPreset, selectedChannnel, addEqMode);
			MainWindowController.getInstance().refreshSelectedChannel();	
		}	
	}
}
