/*
 * Builds the scrolling settings panel for one input channel and keeps its widgets in step with an
 * Input object. The constructor stacks five sections: input selection, user settings, channel
 * configuration, loudspeaker setup and a sync button. loadInput takes the current Input from a
 * RemoteInputInfo, fills every widget and then calls updateSetupEnabled. commitInput copies the
 * widget values back into that Input. The equalizer box, the bass manager and speaker size boxes,
 * and the crossover and sub spinners write into the Input as soon as they change, and most of them
 * ask MainWindowController to refresh the selected channel; updateForDeviceType shows or hides
 * widget groups by the device mode label.
 */
package de.torratix.carma4.gui.component;

import de.torratix.carma4.core.data.CarmaEqBandInfo;
import de.torratix.carma4.core.data.DnxChannel;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.images.ImageLoader;
import de.torratix.rcp.core.remote.Input;
import de.torratix.rcp.core.remote.RemoteInputInfo;
import de.torratix.rcp.core.util.FormatUtils;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.java.SkinColors;
import de.torratix.rcp.java.action.ShowDeviceSetupAction;
import de.torratix.rcp.java.action.shared.SelectInputAction;
import de.torratix.rcp.java.action.shared.SyncChannelDataAction;
import de.torratix.rcp.java.action.shared.UserSettingAction;
import de.torratix.rcp.java.gui.component.RcpInputPanel;
import de.torratix.tools.SystemTools;
import de.torratix.tools.gui.TorratixGradientPanel;
import de.torratix.tools.gui.JTextFieldLimit;
import de.torratix.tools.gui.TorratixBaseWindow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerListModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * commitInput overrides a method of RcpInputPanel, so callers can reach it through the base type.
 */
public class CarmaInputTabPanel extends RcpInputPanel {
	private static final long serialVersionUID = 1L;
	private JComboBox jcobx_inputs;
	private JTextField jtf_inputName;
	private JCheckBox jcbx_adcAttenuation;
	private JSpinner jsp_subTwoVolOffset;
	private JSpinner jsp_subOneVolOffset;
	private JSpinner jsp_volumeOffset;
	/**
	 * Channel being edited; it stays null until loadInput runs, and the equalizer and combo box
	 * listeners check for null before using it.
	 */
	private Input input;
	private JCheckBox jcbx_eqEnabled;
	private JCheckBox jcbx_dcServo;
	/**
	 * Replaced as a whole by setInputNames; setInputIndex reads its size to bound the requested
	 * index.
	 */
	private DefaultComboBoxModel inputsComboBoxModel;
	private JCheckBox jcbx_triggerOut;
	private JComboBox jcobx_speakerSize;
	private JComboBox jcobx_speakerConfig;
	/**
	 * True only while setInputIndex runs with init set, so selections made during that call do not
	 * start a SelectInputAction.
	 */
	private boolean initInputCobx;
	private JPanel jp_settingHolder;
	private JScrollPane jscrollPane;
	private JLabel jl_userSetting;
	private JPanel jp_leftSplitPane;
	private JTextField jtf_userSetting;

	private JLabel jl_triggerOut;

	private JSpinner jsp_highPassQ;

	private JSpinner jsp_xOverFreq;
	private JSpinner jsp_subPhase1;
	/**
	 * Two localized labels: index 0 means normal and index 1 means inverted. loadInput and
	 * commitInput map the reversed flag to and from index 1.
	 */
	private String[] phaseValues;
	private JSpinner jsp_subPhase2;
	private JLabel jl_dcServo;
	private JLabel jl_eqEnabled;
	private JLabel jl_adcAttenuation;
	private JPanel jp_loudspeakerSetup;

	/**
	 * Seven loudspeaker-setup widgets at fixed positions: 0 speaker size, 1 crossover frequency, 2
	 * high-pass Q, 3 sub 1 offset, 4 sub 1 phase, 5 sub 2 offset, 6 sub 2 phase.
	 * updateSetupEnabled enables them by these indices.
	 */
	private Component[] setupComponents;

	private TorratixBaseWindow torratixGUI;

	/**
	 * Group that setDnxComponentsVisible shows or hides together; it is filled at the end of the
	 * constructor.
	 */
	private Component[] dnxUiComponents;

	private JLabel jl_volumeOffset;

	public CarmaInputTabPanel(TorratixBaseWindow torratixGUI) {

		// Named reference to this panel so the anonymous listeners below can reach its fields and
		// methods.
		final CarmaInputTabPanel self = this;
		this.torratixGUI = torratixGUI;
		// Size 7 matches the indices 0 to 6 assigned below; updateSetupEnabled calls a method on
		// every slot, so each one must be filled.
		this.setupComponents = new Component[7];

		setLayout(new BorderLayout(0, 0));
		self.setBorder(new EmptyBorder(5, 0, 0, 0));

		jscrollPane = new JScrollPane();
		// Sets the vertical scroll step to 25 pixels per unit.
		jscrollPane.getVerticalScrollBar().setUnitIncrement(25);
		// Horizontal scrolling is off, so the sections must fit the viewport width;
		// updateForDeviceType narrows the panel on older Java versions for this reason.
		jscrollPane
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		self.add(jscrollPane, BorderLayout.CENTER);

		// Sections are stacked in this GridBagLayout by gridy: 0 input selection, 1 user settings,
		// 2 configuration, 3 loudspeaker setup, 4 an empty filler, 5 the sync button.
		jp_leftSplitPane = new JPanel(new GridBagLayout());
		jscrollPane.setViewportView(jp_leftSplitPane);
		// currently selected channel
		JPanel jp_channelSelection = new JPanel(new BorderLayout(0, 0));
		{// channel selection combobox
			GridBagConstraints gbc;

			// Input selection gradient panel
			TorratixGradientPanel jp_inputPanel = new TorratixGradientPanel(
					SkinColors.titleColorScheme, de.torratix.carma4.core.util.localization.Localizer
							.translate("DNX_CONTROL"), SkinColors.textColor,
					SkinColors.FONT_BIG);

			ImageLoader imageLibrary = new ImageLoader();
			ImageIcon icon = imageLibrary.loadIcon("applications-system-4.png");

			JButton btn_device = new JButton(new ShowDeviceSetupAction(icon));

			// Column 1 with weight 1 and an EAST anchor pushes the device setup button to the
			// right edge of the header.
			gbc = new GridBagConstraints();
			gbc.gridx = 1;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.weightx = 1f;
			gbc.insets = new Insets(0, 0, 0, 5);
			jp_inputPanel.add(btn_device, gbc);

			jp_channelSelection.add(jp_inputPanel, BorderLayout.NORTH);

			JPanel jp_inputs = new JPanel(new GridLayout(0, 2, 0, 3));
			jp_inputs.setBorder(new EmptyBorder(5, 5, 5, 5));

			jp_inputs.add(new JLabel(de.torratix.rcp.core.util.localization.Localizer.translate("Input")));

			jcobx_inputs = new JComboBox();
			jcobx_inputs.setFont(getFont());
			// select default model, which shows no channels
			inputsComboBoxModel = new DefaultComboBoxModel(
					new String[] { de.torratix.rcp.core.util.localization.Localizer
							.translate("NO_INPUT_CHANNELS") });
			jcobx_inputs.setModel(inputsComboBoxModel);
			jcobx_inputs.addItemListener(new ItemListener() {

				@Override
				public final void itemStateChanged(ItemEvent event) {
					// The deselect event for the old item is ignored.
					// initInputCobx mutes selections made by setInputIndex with init set to true.
					if (event.getStateChange() == ItemEvent.SELECTED && !self.initInputCobx) {
						// Combo indices start at 0, but the action receives index + 1, so the
						// first entry selects input 1.
						new SelectInputAction(jcobx_inputs.getSelectedIndex() + 1);
					}
				}
			});
			jp_inputs.add(jcobx_inputs);

			jp_channelSelection.add(jp_inputs, BorderLayout.CENTER);
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridy = 0;
			jp_leftSplitPane.add(jp_channelSelection, gbc);

			jp_settingHolder = new JPanel(new BorderLayout(0, 0));
			{// user setting panel
				GridBagConstraints gbc2;
				TorratixGradientPanel jp_userSettings = new TorratixGradientPanel(
						SkinColors.titleColorScheme, Localizer
								.translate("USER_SETTINGS"),
						SkinColors.textColor, SkinColors.FONT_BIG);
				jp_settingHolder.add(jp_userSettings, BorderLayout.NORTH);

				JPanel jp_userSettging = new JPanel(new GridLayout(0, 4, 5, 5));
				jp_userSettging.setBorder(new EmptyBorder(5, 5, 5, 5));
				jp_userSettging.add(new JButton(new UserSettingAction(
						"BTN_LOAD_SETTING", self.torratixGUI, self)));
				jp_userSettging.add(new JButton(new UserSettingAction(
						"BTN_SAVE_SETTING", self.torratixGUI, self)));
				jp_userSettging.add(new JButton(new UserSettingAction(
						"BTN_COPY_SETTING", self.torratixGUI, self)));
				jp_userSettging
						.add(new JButton(new UserSettingAction(
								"BTN_EDIT_SETTING_NAMES", self.torratixGUI,
								self)));
				jp_settingHolder.add(jp_userSettging, BorderLayout.CENTER);

				gbc2 = new GridBagConstraints();
				gbc2.anchor = GridBagConstraints.WEST;
				gbc2.fill = GridBagConstraints.HORIZONTAL;
				gbc2.gridy = 1;
				jp_leftSplitPane.add(jp_settingHolder, gbc2);
			}

			{// channel settings
				GridBagConstraints gbc2;

				JPanel jp_channelSettings = new JPanel(new BorderLayout(0, 0));
				jp_channelSettings
						.add(
								new TorratixGradientPanel(
										SkinColors.titleColorScheme,
										Localizer.translate("CONFIGURATION"), SkinColors.textColor,
										SkinColors.FONT_BIG), BorderLayout.NORTH);

				{

					JPanel jp_channelsettings = new JPanel(new GridLayout(7, 2,
							0, 3));
					jp_channelsettings.setBorder(new EmptyBorder(5, 8, 5, 8));

					jp_channelsettings.add(new JLabel(de.torratix.rcp.core.util.localization.Localizer.translate("CHANNEL_NAME")));

					jtf_inputName = new JTextField();
					jtf_inputName.setDocument(new JTextFieldLimit(12)); // set
																		// to 12
					jtf_inputName.setColumns(10);
					jp_channelsettings.add(jtf_inputName);

					jl_userSetting = new JLabel(de.torratix.rcp.core.util.localization.Localizer.translate("USER_SETTING"));
					jp_channelsettings.add(jl_userSetting);

					jtf_userSetting = new JTextField();
					jtf_userSetting.setDocument(new JTextFieldLimit(12));
					jtf_userSetting.setColumns(10);
					jtf_userSetting.setEditable(false);
					jp_channelsettings.add(jtf_userSetting);

					
					jl_volumeOffset = new JLabel(Localizer.translate("VOL_OFFSET_DB"));
					jp_channelsettings.add(jl_volumeOffset);

					JFormattedTextField jft = null;
					// The arguments request labels from -9.0 to 9.0 in 0.5 steps, formatted with
					// %.1f and ending in " dB".
					ArrayList<String> volVals = FormatUtils.buildLabels(-9.0, 9.0, 0.5, " dB", true, "%.1f");
					jsp_volumeOffset = new JSpinner();
					jsp_volumeOffset.setModel(new SpinnerListModel(volVals));					
					// The start value must match one of the built labels exactly, because
					// SpinnerListModel.setValue throws IllegalArgumentException for a value that
					// is not in its list.
					jsp_volumeOffset.getModel().setValue("0.0 dB");
					jft = ((JSpinner.DefaultEditor) jsp_volumeOffset
							.getEditor()).getTextField();
					// The text is read-only, so the value changes only by stepping through the
					// list and always stays a valid label.
					jft.setEditable(false);

					jp_channelsettings.add(jsp_volumeOffset);

					jl_eqEnabled = new JLabel(de.torratix.rcp.core.util.localization.Localizer.translate("EQUALIZER"));
					jp_channelsettings.add(jl_eqEnabled);

					jcbx_eqEnabled = new JCheckBox();
					// Fires on every state change, including those made by loadInput. It writes
					// the equalizer flag straight into the Input and then reevaluates the setup
					// widgets.
					jcbx_eqEnabled.addItemListener(new ItemListener() {
						public final void itemStateChanged(ItemEvent event) {
							if (self.input != null) {
								self.input.setEqOn(jcbx_eqEnabled.isSelected());
								self.updateSetupEnabled();
							}
						}
					});
					jp_channelsettings.add(jcbx_eqEnabled);

					jl_triggerOut = new JLabel(de.torratix.rcp.core.util.localization.Localizer.translate("TRIGGER_OUT"));
					jp_channelsettings.add(jl_triggerOut);

					jcbx_triggerOut = new JCheckBox();
					jp_channelsettings.add(jcbx_triggerOut);

					jl_adcAttenuation = new JLabel(de.torratix.rcp.core.util.localization.Localizer.translate("6DB_ATTENUATION"));
					jp_channelsettings.add(jl_adcAttenuation);

					jcbx_adcAttenuation = new JCheckBox();
					jp_channelsettings.add(jcbx_adcAttenuation);

					jl_dcServo = new JLabel(de.torratix.rcp.core.util.localization.Localizer.translate("DC_SERVO"));
					jp_channelsettings.add(jl_dcServo);

					jcbx_dcServo = new JCheckBox();
					jp_channelsettings.add(jcbx_dcServo);

					jp_channelSettings.add(jp_channelsettings,
							BorderLayout.SOUTH);

				}

				gbc2 = new GridBagConstraints();
				gbc2.anchor = GridBagConstraints.WEST;
				gbc2.fill = GridBagConstraints.HORIZONTAL;
				gbc2.gridy = 2;
				jp_leftSplitPane.add(jp_channelSettings, gbc2);

			}

			{
				GridBagConstraints gbc2;
				jp_loudspeakerSetup = new JPanel(new BorderLayout(0, 0));
				TorratixGradientPanel jp_loudspeakerHeader = new TorratixGradientPanel(
						SkinColors.titleColorScheme, Localizer
								.translate("LOUDSPEAKER_SETUP"), SkinColors.textColor,
						SkinColors.FONT_BIG);
				jp_loudspeakerSetup.add(jp_loudspeakerHeader,
						BorderLayout.NORTH);

				// add panel
				final JPanel jp_loudspeakerGrid = new JPanel(new GridLayout(8,
						2, 0, 3));
				jp_loudspeakerGrid.setBorder(new EmptyBorder(5, 8, 5, 8));

				jp_loudspeakerGrid.add(new JLabel(de.torratix.rcp.core.util.localization.Localizer.translate("BASS_MANAGER_CONFIGURATION")));

				{// bassmanger(0) combobox
					String[] speakerConfigs = Localizer
							.translateAll(new String[] {
									"BASS_MANAGER_2_0",
									"BASS_MANAGER_2_1",
									"BASS_MANAGER_2_2M",
									"BASS_MANAGER_2_2S",
									"BASS_MANAGER_MULTIROOM" });
					// The list order sets the stored value: setBassManagerConfig receives the
					// index from 0 to 4, and updateSetupEnabled branches on that same index.
					jcobx_speakerConfig = new JComboBox(speakerConfigs);
					jcobx_speakerConfig.addItemListener(new ItemListener() {

						public final void itemStateChanged(ItemEvent event) {
							// Only SELECTED events act, so a change of selection writes the new
							// index once and not a second time for the deselected item.
							if (event.getStateChange() == ItemEvent.SELECTED && self.input != null) {
								self.input
										.setBassManagerConfig(jcobx_speakerConfig
												.getSelectedIndex());
								self.updateSetupEnabled();
							}
						}
					});
					jp_loudspeakerGrid.add(jcobx_speakerConfig);

				}

				jp_loudspeakerGrid.add(new JLabel(de.torratix.rcp.core.util.localization.Localizer.translate("FRONT_SPEAKER_SIZE")));

				{// bassmanger(1) combobox
					String[] speakerSizes = Localizer.translateAll(new String[] {
							"FRONT_SPEAKER_SIZE_FULL_RANGE",
							"FRONT_SPEAKER_SIZE_HP_FILTERED" });

					jcobx_speakerSize = new JComboBox(speakerSizes);
					// Starts disabled; updateSetupEnabled enables it only for bass manager configs
					// 1, 2 and 3.
					jcobx_speakerSize.setEnabled(false);
					jcobx_speakerSize.addItemListener(new ItemListener() {

						public final void itemStateChanged(ItemEvent event) {
							if (event.getStateChange() == ItemEvent.SELECTED && self.input != null) {
								self.input
										.setSpeakerSize(jcobx_speakerSize
												.getSelectedIndex());
								self.updateSetupEnabled();
							}
						}
					});
					jp_loudspeakerGrid.add(jcobx_speakerSize);

					setupComponents[0] = jcobx_speakerSize;
				}

				// Shared by the Q and crossover spinners, so a change to either one sends both
				// current values together to setEqFreqAndQ.
				ChangeListener xOverChangeListener = new ChangeListener() {

					@Override
					public final void stateChanged(ChangeEvent event) {
						// Q labels are plain numbers and are parsed directly; for example, "0.7"
						// gives 0.7.
						Double qVal = new Double((String) jsp_highPassQ.getValue());
						
						String frequency = (String) jsp_xOverFreq.getValue();
						// Cuts the last three characters, the " Hz" suffix, so "102 Hz" becomes
						// "102" and parses as 102.0.
						Double freqVal = new Double(frequency.substring(0,
								frequency.length() - 3));
						
						self.input.setEqFreqAndQ(freqVal, qVal);
						MainWindowController.getInstance().refreshSelectedChannel();
					}
				};

				{// highpassQ label | spinner
					jp_loudspeakerGrid.add(new JLabel(de.torratix.rcp.core.util.localization.Localizer.translate("HIGH_PASS_Q")));

					jsp_highPassQ = new JSpinner(new SpinnerListModel(
							DnxChannel.BASSMANGER_QVALUES));
					// Must be an entry of BASSMANGER_QVALUES, or SpinnerListModel rejects it.
					jsp_highPassQ.setValue("0.7");
					jsp_highPassQ.setEnabled(false);
					// The listener is attached after the start value is set, so building the panel
					// does not call setEqFreqAndQ while input is still null.
					jsp_highPassQ.addChangeListener(xOverChangeListener);
					((JSpinner.DefaultEditor) jsp_highPassQ.getEditor())
							.getTextField().setEditable(false);
					jp_loudspeakerGrid.add(jsp_highPassQ);

					// Index 2 is used here, while the crossover spinner created next takes index
					// 1; updateSetupEnabled depends on these indices, not on the creation order.
					setupComponents[2] = jsp_highPassQ;

				}

				{// xOverFreq label | spinner
					jp_loudspeakerGrid.add(new JLabel(de.torratix.rcp.core.util.localization.Localizer.translate("X_OVER_FREQ")));

					jsp_xOverFreq = new JSpinner(new SpinnerListModel(
							DnxChannel.BASSMANAGER_XOVERFREQS));
					jsp_xOverFreq.setValue("102 Hz");
					jsp_xOverFreq.setEnabled(false);
					jsp_xOverFreq.addChangeListener(xOverChangeListener);
					((JSpinner.DefaultEditor) jsp_xOverFreq.getEditor())
							.getTextField().setEditable(false);
					jp_loudspeakerGrid.add(jsp_xOverFreq);

					setupComponents[1] = jsp_xOverFreq;
					
				}

				// sub 1 volume offset
				jp_loudspeakerGrid
						.add(new JLabel(Localizer.translate("OFFSET_SUB_1")));
				// Sub offsets use a wider range, -24.0 to 12.0 in 0.5 steps, and both sub spinners
				// share this one list.
				ArrayList<String> subVolVals = FormatUtils.buildLabels(-24.0, 12.0,
						0.5, " dB", true, "%.1f");

				jsp_subOneVolOffset = new JSpinner(new SpinnerListModel(
						subVolVals));
				jsp_subOneVolOffset.getModel().setValue("0.0 dB");
				jsp_subOneVolOffset.setEnabled(false);
				jsp_subOneVolOffset.addChangeListener(new ChangeListener() {

					@Override
					public final void stateChanged(ChangeEvent event) {
						// trimSuffix receives 3, the length of the " dB" suffix on each label,
						// before the sub 1 offset text is stored.
						self.input
								.setVolOffsetSub1Text(trimSuffix(
										jsp_subOneVolOffset.getValue(), 3));
						MainWindowController.getInstance().refreshSelectedChannel();
					}
				});
				
				JFormattedTextField jft = ((JSpinner.DefaultEditor) jsp_subOneVolOffset
						.getEditor()).getTextField();
				jft.setEditable(false);

				jp_loudspeakerGrid.add(jsp_subOneVolOffset);

				setupComponents[3] = jsp_subOneVolOffset;

				// sub1 Phase
				phaseValues = new String[2];
				// Both phase spinners share these two labels, so a comparison with phaseValues[1]
				// identifies inversion for either sub.
				phaseValues[0] = de.torratix.rcp.core.util.localization.Localizer.translate("PHASE_SUB_NORMAL");
				phaseValues[1] = de.torratix.rcp.core.util.localization.Localizer.translate("PHASE_SUB_INVERTED");

				jp_loudspeakerGrid.add(new JLabel(Localizer
						.translate("PHASE_SUB_1")));
				jsp_subPhase1 = new JSpinner(new SpinnerListModel(phaseValues));
				jsp_subPhase1.getEditor().setEnabled(false);
				jsp_subPhase1.getModel().setValue(phaseValues[0]);

				jsp_subPhase1.setEnabled(false);
				((JSpinner.DefaultEditor) jsp_subPhase1.getEditor())
						.getTextField().setEditable(false);

				jp_loudspeakerGrid.add(jsp_subPhase1);
				setupComponents[4] = jsp_subPhase1;

				jp_loudspeakerGrid
						.add(new JLabel(Localizer.translate("OFFSET_SUB_2")));
				jsp_subTwoVolOffset = new JSpinner(new SpinnerListModel(
						subVolVals));
				jsp_subTwoVolOffset.getEditor().setEnabled(false);
				jsp_subTwoVolOffset.getModel().setValue("0.0 dB");
				jsp_subTwoVolOffset.setEnabled(false);
				jsp_subTwoVolOffset.addChangeListener(new ChangeListener() {

					@Override
					public final void stateChanged(ChangeEvent event) {
						// Same as the sub 1 listener, but writes the sub 2 offset.
						self.input
								.setVolOffsetSub2Text(trimSuffix(
										jsp_subTwoVolOffset.getValue(), 3));
						MainWindowController.getInstance().refreshSelectedChannel();
					}
				});
				jft = ((JSpinner.DefaultEditor) jsp_subTwoVolOffset.getEditor())
						.getTextField();
				jft.setEditable(false);

				jp_loudspeakerGrid.add(jsp_subTwoVolOffset);
				setupComponents[5] = jsp_subTwoVolOffset;

				jp_loudspeakerGrid.add(new JLabel(Localizer
						.translate("PHASE_SUB_2")));
				jsp_subPhase2 = new JSpinner(new SpinnerListModel(phaseValues));
				jsp_subPhase2.getEditor().setEnabled(false);
				jsp_subPhase2.getModel().setValue(phaseValues[0]);

				jsp_subPhase2.setEnabled(false);
				((JSpinner.DefaultEditor) jsp_subPhase2.getEditor())
						.getTextField().setEditable(false);


				jp_loudspeakerGrid.add(jsp_subPhase2);
				setupComponents[6] = jsp_subPhase2;
				
				jp_loudspeakerSetup.add(jp_loudspeakerGrid, BorderLayout.CENTER);

				// add grid
				gbc2 = new GridBagConstraints();
				gbc2.anchor = GridBagConstraints.WEST;
				gbc2.fill = GridBagConstraints.HORIZONTAL;
				gbc2.gridy = 3;
				jp_leftSplitPane.add(jp_loudspeakerSetup, gbc2);

			}

			// With weighty 1, this empty row takes all spare height, so the sections stay at the
			// top and the sync button sits at the bottom.
			JLabel filler = new JLabel();
			gbc = new GridBagConstraints();
			gbc.weighty = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridy = 4;
			jp_leftSplitPane.add(filler, gbc);

			JButton syncChSetup = new JButton(new SyncChannelDataAction(
					this.torratixGUI, this));
			Font f = syncChSetup.getFont();
			// Bold and 3 points larger than the button's default font.
			syncChSetup
					.setFont(f.deriveFont(f.getStyle() | Font.BOLD, f.getSize()
							+ 3f));

			gbc = new GridBagConstraints();
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridy = 5;
			jp_leftSplitPane.add(syncChSetup, gbc);

		}

		// Draws a 1-pixel line in the background color along the right edge only.
		jp_leftSplitPane.setBorder(new MatteBorder(0, 0, 0, 1,
				SkinColors.backgroundColor));

		// The volume offset, equalizer, trigger, attenuation and DC servo rows plus the whole
		// loudspeaker section form the group that updateForDeviceType hides or shows; the channel
		// name, user setting and input selection are not in it.
		Vector<Component> uiComps = new Vector<Component>();
		uiComps.add(jl_volumeOffset);
		uiComps.add(jsp_volumeOffset);
		uiComps.add(jl_eqEnabled);
		uiComps.add(jcbx_eqEnabled);
		uiComps.add(jl_triggerOut);
		uiComps.add(jcbx_triggerOut);
		uiComps.add(jl_adcAttenuation);
		uiComps.add(jcbx_adcAttenuation);
		uiComps.add(jl_dcServo);
		uiComps.add(jcbx_dcServo);
		uiComps.add(jp_loudspeakerSetup);
		dnxUiComponents = uiComps.toArray(new Component[0]);

		// All children start disabled until a caller enables the panel.
		setPanelEnabled(false);

	}

	/**
	 * Acts like a user choice: init is false, so a changed selection starts a SelectInputAction.
	 */
	public final void selectInput(int channelIndex) {

		setInputIndex(channelIndex, false);
	}

	/**
	 * With init true, only the combo box moves and no action starts. An index at or above the
	 * model size is ignored, and selecting the index that is already selected fires no SELECTED
	 * event.
	 */
	public final void setInputIndex(int channelIndex, boolean init) {
		initInputCobx = init;

		if (this.inputsComboBoxModel.getSize() > channelIndex) {
			jcobx_inputs.setSelectedIndex(channelIndex);
		}

		// Reset so that later user selections act again.
		initInputCobx = false;
	}

	/**
	 * Updates the combobox list of inputs
	 * 
	 * @param inputs
	 *            must contain all available inputs in its intended order
	 */
	public final void setInputNames(String[] inputs) {
		// A new model built from an array starts on its first item; the item listener stays
		// attached to the combo box.
		inputsComboBoxModel = new DefaultComboBoxModel(inputs);
		jcobx_inputs.setModel(inputsComboBoxModel);
		// Lets the popup list every input without a scroll bar.
		jcobx_inputs.setMaximumRowCount(inputs.length);
	}

	/**
	 * sets all children of jpleftsplitpane enabled or disabled
	 */
	public final void setPanelEnabled(boolean enabled) {
		// Only the children change, not jp_leftSplitPane itself. Enabling also turns on the setup
		// widgets that updateSetupEnabled had disabled, until it runs again.
		setChildrenEnabled(jp_leftSplitPane, enabled);
	}

	private void setChildrenEnabled(Container container, boolean enabled) {
		// Recurses into every Container, and every Swing component is one, so combo boxes and
		// spinners have their inner editors and buttons switched too.
		for (Component comp : container.getComponents()) {
			comp.setEnabled(enabled);
			if (comp instanceof Container) {
				setChildrenEnabled((Container) comp, enabled);
			}
		}
	}

	public final void updateForDeviceType(String modeLabel) {
		// For a "DNC" label the whole group is hidden first and then the equalizer and trigger
		// rows are shown again, so those two rows are the only part of the group left visible.
		if (modeLabel.startsWith("DNC")) {
			// hide all dnx components
			setDnxComponentsVisible(false);

			// show eq bypass jcheckbox
			jl_eqEnabled.setVisible(true);
			jcbx_eqEnabled.setVisible(true);

			// show trigger
			jl_triggerOut.setVisible(true);
			jcbx_triggerOut.setVisible(true);

			// reenable usersetting panel
			jp_settingHolder.setVisible(true);
			jl_userSetting.setEnabled(true);
			jtf_userSetting.setEnabled(true);
		} else if (modeLabel.startsWith("DNA1")) {
			// hide all dnx components
			setDnxComponentsVisible(false);

			// show volume offset
			jl_volumeOffset.setVisible(true);
			jsp_volumeOffset.setVisible(true);

			// For a "DNA1" label the user settings section is hidden and its field disabled; only
			// the volume offset row of the group stays visible.
			jp_settingHolder.setVisible(false);
			jl_userSetting.setEnabled(false);
			jtf_userSetting.setEnabled(false);
		} else {
			// Any other label shows the whole group and the user settings section.
			setDnxComponentsVisible(true);

			// reenable usersetting panel
			jp_settingHolder.setVisible(true);
			jl_userSetting.setEnabled(true);
			jtf_userSetting.setEnabled(true);
		}

		// resizing is only done for java versions below 1.7
		if (SystemTools.javaVersion < 1.7) {
			// ensure scrollbar does not cover gui parts
			int scrollwidth = jscrollPane.getVerticalScrollBar()
					.getPreferredSize().width;
			// Subtracts the scroll bar width from the preferred width, for example 400 - 15 = 385,
			// so the vertical bar does not cover the right edge; this happens only when
			// javaVersion is below 1.7.
			jp_leftSplitPane.setPreferredSize(new Dimension(jp_leftSplitPane
					.getPreferredSize().width
					- scrollwidth, jp_leftSplitPane.getPreferredSize().height));
		}
		// The minimum size follows the preferred size after the visibility changes above.
		setMinimumSize(jp_leftSplitPane.getPreferredSize());
	}

	private void setDnxComponentsVisible(boolean visible) {
		for (int i = 0; i < dnxUiComponents.length; i++) {
			dnxUiComponents[i].setVisible(visible);
		}
	}

	@Override
	public final void commitInput() {
		// Nothing is written when no input has been loaded.
		if (this.input != null) {
			this.input.setInputName(jtf_inputName.getText());
			this.input.setEqOn(jcbx_eqEnabled.isSelected());
			this.input.setDcServoOn(jcbx_dcServo.isSelected());
			this.input.setTriggerOutOn(jcbx_triggerOut.isSelected());
			this.input.setAdcAttenuationOn(jcbx_adcAttenuation.isSelected());
			this.input.setBassManagerConfig(jcobx_speakerConfig
					.getSelectedIndex());
			this.input.setSpeakerSize(jcobx_speakerSize.getSelectedIndex());
			// The volume offset is stored as its label text with the 3-character " dB" suffix
			// removed by trimSuffix.
			this.input.setVolOffsetText(trimSuffix(jsp_volumeOffset.getValue(), 3));
			// Phase counts as reversed only when the spinner shows phaseValues[1]. Crossover
			// frequency and Q are not copied here, because their spinner listener writes them as
			// they change.
			this.input.setSub1PhaseReverse(jsp_subPhase1.getValue().equals(
					phaseValues[1]));
			this.input.setSub2PhaseReverse(jsp_subPhase2.getValue().equals(
					phaseValues[1]));
			this.input
					.setVolOffsetSub1Text(trimSuffix(
							jsp_subOneVolOffset.getValue(), 3));
			this.input
					.setVolOffsetSub2Text(trimSuffix(
							jsp_subTwoVolOffset.getValue(), 3));
		}
	}

	public final void loadInput(RemoteInputInfo registry) {
		// input is assigned before any widget changes, so listeners that fire while the widgets
		// are filled already write to this Input.
		input = registry.getCurrentInput();
		jtf_inputName.setText(input.getInputName());
		jtf_userSetting.setText(registry.getUserSettingName());
		jcbx_eqEnabled.setSelected(input.isEqOn());
		// Attenuation and DC servo apply only to analog and phono inputs. For any other type they
		// are cleared, and commitInput then writes false.
		if (!(input.getInputType() == Input.InputType.ANALOG || input
				.getInputType() == Input.InputType.PHONO)) {
			jl_adcAttenuation.setEnabled(false);
			jcbx_adcAttenuation.setEnabled(false);
			jcbx_adcAttenuation.setSelected(false);

			jl_dcServo.setEnabled(false);
			jcbx_dcServo.setEnabled(false);
			jcbx_dcServo.setSelected(false);
		} else {
			jl_adcAttenuation.setEnabled(true);
			jcbx_adcAttenuation.setEnabled(true);
			jcbx_adcAttenuation.setSelected(input.isAdcAttenuationOn());

			jl_dcServo.setEnabled(true);
			jcbx_dcServo.setEnabled(true);
			jcbx_dcServo.setSelected(input.isDcServoOn());
		}
		jcbx_triggerOut.setSelected(input.isTriggerOutOn());
		// The stored indices must lie inside the combo box lists, 0 to 4 and 0 to 1, or
		// setSelectedIndex throws IllegalArgumentException.
		jcobx_speakerConfig.setSelectedIndex(input.getBassManagerConfig());
		jcobx_speakerSize.setSelectedIndex(input.getSpeakerSize());
		// Stored offset texts must match a spinner label exactly, including the suffix, or
		// SpinnerListModel rejects them.
		jsp_volumeOffset.getModel().setValue(input.getVolOffsetText());

		jsp_subPhase1.getModel().setValue(
				phaseValues[input.isSub1PhaseReverse() ? 1 : 0]);
		jsp_subPhase2.getModel().setValue(
				phaseValues[input.isSub2PhaseReverse() ? 1 : 0]);
		jsp_subOneVolOffset.getModel()
				.setValue(input.getVolOffsetSub1Text());
		jsp_subTwoVolOffset.getModel()
				.setValue(input.getVolOffsetSub2Text());
		
		CarmaEqBandInfo ebi = input.getMainEqBandInfo();
		// The frequency is truncated to an int to match the labels; for example, 102.7 gives "102
		// Hz". Changing this spinner fires xOverChangeListener, which writes the frequency and Q
		// pair back.
		jsp_xOverFreq.setValue(new Integer((int) ebi.getFreq()).toString()
				+ " Hz");
		// Double.toString must produce a listed Q label; for example, 0.7 gives "0.7".
		jsp_highPassQ.setValue(new Double(ebi.getQ()).toString());
		
		// Runs last, after the bass manager config and speaker size are set, because it reads
		// both.
		updateSetupEnabled();
	}

	public final void updateSetupEnabled() {
		int bm_config = jcobx_speakerConfig.getSelectedIndex();
		// Configs 0 and 4 disable all seven setup widgets and force speaker size to index 0, full
		// range. If that changes the size, its listener writes 0 to the Input and runs this method
		// once more.
		if (bm_config == 0 || bm_config == 4) {
			for (int i = 0; i < setupComponents.length; i++) {
				setupComponents[i].setEnabled(false);
			}

			jcobx_speakerSize.setSelectedIndex(0);
		} else if (bm_config == 1) {
			// Config 1 enables indices 0 to 4 and disables 5 and 6, the sub 2 offset and phase.
			for (int i = 0; i < setupComponents.length; i++) {
				setupComponents[i].setEnabled(i < 5);
			}

		} else if (bm_config == 2 || bm_config == 3) {
			// Configs 2 and 3 enable all seven widgets; any other index leaves their enabled state
			// unchanged.
			for (int i = 0; i < setupComponents.length; i++) {
				setupComponents[i].setEnabled(true);
			}
		}

		// Overrides the loops for Q: it is editable only when speaker size is index 1, high-pass
		// filtered. For example, config 2 with full range leaves Q disabled.
		jsp_highPassQ.setEnabled(jcobx_speakerSize.getSelectedIndex() == 1);

		// Refreshes the selected channel after every evaluation, including each one triggered by a
		// listener.
		MainWindowController.getInstance().refreshSelectedChannel();
	}
}
