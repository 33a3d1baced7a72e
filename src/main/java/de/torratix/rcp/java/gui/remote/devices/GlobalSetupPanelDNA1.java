/*
 * Builds and runs the global settings page of a device setup dialog. The page has combo boxes, a
 * balance spinner and check boxes in two groups, a status line, and Sync and Close buttons.
 * refreshDeviceInfo copies the selected renderer's DeviceSettings into the controls on the Swing
 * event thread. applySettings copies the controls back, mostly as combo-box indexes, so the item
 * order in each combo is part of the stored format. Sync runs refreshContent, which applies the
 * controls, sends the global settings array to the renderer and reports success. Both directions
 * act on whatever renderer RendererManager currently has selected, cast to TorratixRenderer.
 */
package de.torratix.rcp.java.gui.remote.devices;

import de.torratix.rcp.core.remote.DeviceSettings;
import de.torratix.rcp.core.remote.Input;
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
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Global setup panel of the DNA1 device.
 * 
 */
public class GlobalSetupPanelDNA1 extends GlobalSetupPanel {
    
    private static final long serialVersionUID = 1L;

    /**
     * Shows and sets whether a phono card is installed; applySettings reads its live state to
     * reject a phono bypass input.
     */
    private JCheckBox jcbx_phonoAvailable;
    private JCheckBox jcbx_autoStartOn;

    /**
     * Indexes 0 to 4 stand for 100% down to 0% and are stored as the display mode, so the order of
     * the entries matters.
     */
    private JComboBox jcobx_displayBrightness;

    /**
     * The selected index, 0 to 2, is stored directly as the phones mode.
     */
    private JComboBox jcobx_phones;
    /**
     * Empty until refreshDeviceInfo fills it with the device's input names; a selected index of 0
     * is stored as a preset count of 0.
     */
    private JComboBox jcobx_bypassMode;
    /**
     * Index 0 (MM) stores phonoMc as false, and index 1 (MC) stores it as true.
     */
    private JComboBox jcobx_phonoType;
    /**
     * Indexes 0 to 3 stand for 40 to 70 dB and are stored directly as the phono gain.
     */
    private JComboBox jcobx_phonoGain;
    /**
     * Index 0 is normal and index 1 is quick; only index 1 sets powerOffQuick.
     */
    private JComboBox jcobx_powerOffMode;

    /**
     * Holds string labels rather than numbers, so every value written to it must equal one of its
     * list entries.
     */
    private JSpinner jsp_balance;

    /**
     * Replaced by a fresh model each time refreshDeviceInfo runs.
     */
    private DefaultComboBoxModel inputsComboBoxModel;

    /**
     * Default constructor of the global setup panel. It creates no GUI elements.
     */
    public GlobalSetupPanelDNA1() {
        // Every control field stays null here, so applySettings and refreshDeviceInfo need a panel
        // built with the dialog constructor.
        super();
    }

    /**
     * Main constructor of the global setup panel, which builds all GUI elements and listeners.
     * 
     * @param setupDialog the dialog containing this panel
     */
    public GlobalSetupPanelDNA1(final DeviceSetupDialog setupDialog) {
        super(setupDialog);
        
        this.setLayout(new BorderLayout(0, 0));

        this.setLayout(new BorderLayout(0, 0));
        
        // settingPanel holds the miscellaneous group and the phono card group side by side, with
        // the status row under both; the button bar goes in the SOUTH slot of this panel.
        JPanel settingPanel = new JPanel(new GridBagLayout());
        settingPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        this.add(settingPanel, BorderLayout.CENTER);

        /***********************************************
         ***** Panel Miscellaneous
         ***********************************************/
        JPanel panelMiscellaneous = new JPanel(new GridBagLayout());
        

        JLabel jl_headline = new JLabel(Localizer.translate("GLOBAL_SETUP_VARIOUS"));
        // Bold and one point larger than the default label font; the other group headlines use the
        // same derivation.
        jl_headline.setFont(jl_headline.getFont().deriveFont(jl_headline.getFont().getStyle() | Font.BOLD, jl_headline.getFont().getSize() + 1f));
        GridBagConstraints gbc_jl_headline = new GridBagConstraints();
        // Spans both columns so the headline sits above the label and value columns.
        gbc_jl_headline.gridwidth = 2;
        gbc_jl_headline.fill = GridBagConstraints.BOTH;
        gbc_jl_headline.insets = new Insets(0, 0, 5, 0);
        gbc_jl_headline.gridy = 0;
        panelMiscellaneous.add(jl_headline, gbc_jl_headline);

        JLabel jl_balance = new JLabel(Localizer.translate("GLOBAL_SETUP_BALANCE"));
        jl_balance.setHorizontalAlignment(SwingConstants.LEFT);
        GridBagConstraints gbc_jl_balance = new GridBagConstraints();
        gbc_jl_balance.fill = GridBagConstraints.BOTH;
        gbc_jl_balance.insets = new Insets(0, 0, 5, 0);
        gbc_jl_balance.gridy = 1;
        panelMiscellaneous.add(jl_balance, gbc_jl_balance);

        // The list returned by FormatUtils.buildLabels becomes the complete set of values the
        // spinner can hold.
        ArrayList al_balance = FormatUtils.buildLabels(-9.0, 9.0, 0.5, " dB", true, "%.1f");

        jsp_balance = new JSpinner();
        jsp_balance.setModel(new SpinnerListModel(al_balance));
        // SpinnerListModel.setValue throws IllegalArgumentException unless the value equals a list
        // element, so "0.0 dB" must match one of the generated labels exactly.
        jsp_balance.getModel().setValue("0.0 dB");
        ((JSpinner.DefaultEditor) jsp_balance.getEditor()).getTextField().setEditable(false);
        GridBagConstraints gbc_jsp_balance = new GridBagConstraints();
        gbc_jsp_balance.anchor = GridBagConstraints.EAST;
        gbc_jsp_balance.fill = GridBagConstraints.BOTH;
        gbc_jsp_balance.insets = new Insets(0, 10, 5, 0);
        // Column 1 holds the editable values, and column 0 holds their labels.
        gbc_jsp_balance.gridx = 1;
        gbc_jsp_balance.gridy = 1;
        panelMiscellaneous.add(jsp_balance, gbc_jsp_balance);

        JLabel jl_displayBrightness = new JLabel(Localizer.translate("GLOBAL_SETUP_DISPLAY_BRIGHTNESS"));
        GridBagConstraints gbc_jl_displayBrightness = new GridBagConstraints();
        gbc_jl_displayBrightness.fill = GridBagConstraints.BOTH;
        gbc_jl_displayBrightness.insets = new Insets(0, 0, 5, 0);
        gbc_jl_displayBrightness.gridy = 2;
        panelMiscellaneous.add(jl_displayBrightness, gbc_jl_displayBrightness);

        jcobx_displayBrightness = new JComboBox(new String[] { "100%", "75%", "50%", "25%", "0%" });
        jcobx_displayBrightness.setRenderer(new ComboBoxRenderer(jcobx_displayBrightness));
        GridBagConstraints gbc_jcobx_displayBrightness = new GridBagConstraints();
        gbc_jcobx_displayBrightness.anchor = GridBagConstraints.EAST;
        gbc_jcobx_displayBrightness.fill = GridBagConstraints.BOTH;
        gbc_jcobx_displayBrightness.insets = new Insets(0, 10, 5, 0);
        // No gridx is set, and gridy is fixed. GridBagLayout therefore places the combo after the
        // last component already in row 2, which is its label, so it lands in column 1.
        gbc_jcobx_displayBrightness.gridy = 2;
        panelMiscellaneous.add(jcobx_displayBrightness, gbc_jcobx_displayBrightness);

        JLabel jl_headphone = new JLabel(Localizer.translate("GLOBAL_SETUP_HEADPHONES"));
        GridBagConstraints gbc_jl_headphone = new GridBagConstraints();
        gbc_jl_headphone.anchor = GridBagConstraints.WEST;
        gbc_jl_headphone.insets = new Insets(0, 0, 5, 0);
        gbc_jl_headphone.gridy = 3;
        panelMiscellaneous.add(jl_headphone, gbc_jl_headphone);

        // The order of these entries defines the phones mode index that applySettings stores and
        // refreshDeviceInfo restores.
        jcobx_phones = new JComboBox<String>(new String[] { Localizer.translate("GLOBAL_SETUP_HEADPHONES_DNA1_OFF"),
                Localizer.translate("GLOBAL_SETUP_HEADPHONES_DNA1_ON1"), Localizer.translate("GLOBAL_SETUP_HEADPHONES_DNA1_ON2"), });
        GridBagConstraints gbc_jcobx_phones = new GridBagConstraints();
        gbc_jcobx_phones.insets = new Insets(0, 10, 5, 0);
        gbc_jcobx_phones.fill = GridBagConstraints.HORIZONTAL;
        gbc_jcobx_phones.gridx = 1;
        gbc_jcobx_phones.gridy = 3;
        panelMiscellaneous.add(jcobx_phones, gbc_jcobx_phones);

        JLabel jl_powerOffMode = new JLabel(Localizer.translate("GLOBAL_SETUP_POWER_OFF_MODE"));
        GridBagConstraints gbc_jl_powerOffMode = new GridBagConstraints();
        gbc_jl_powerOffMode.fill = GridBagConstraints.BOTH;
        gbc_jl_powerOffMode.insets = new Insets(0, 0, 5, 0);
        gbc_jl_powerOffMode.gridy = 4;
        panelMiscellaneous.add(jl_powerOffMode, gbc_jl_powerOffMode);

        // Entry 0 must stay the normal mode, because applySettings treats any other index as
        // quick.
        jcobx_powerOffMode = new JComboBox<String>(new String[] { Localizer.translate("GLOBAL_SETUP_POWER_OFF_MODE_NORMAL"),
                Localizer.translate("GLOBAL_SETUP_POWER_OFF_MODE_QUICK") });
        GridBagConstraints gbc_jcobx_powerOffMode = new GridBagConstraints();
        gbc_jcobx_powerOffMode.fill = GridBagConstraints.BOTH;
        gbc_jcobx_powerOffMode.insets = new Insets(0, 10, 0, 0);
        gbc_jcobx_powerOffMode.gridx = 1;
        gbc_jcobx_powerOffMode.gridy = 4;
        panelMiscellaneous.add(jcobx_powerOffMode, gbc_jcobx_powerOffMode);

        JLabel jl_autoStartOn = new JLabel(Localizer.translate("GLOBAL_SETUP_AUTOSTART"));
        GridBagConstraints gbc_jl_autoStartOn = new GridBagConstraints();
        gbc_jl_autoStartOn.anchor = GridBagConstraints.WEST;
        // The larger bottom inset separates the auto-start row from the bypass group below it.
        gbc_jl_autoStartOn.insets = new Insets(5, 0, 15, 0);
        gbc_jl_autoStartOn.gridy = 5;
        panelMiscellaneous.add(jl_autoStartOn, gbc_jl_autoStartOn);

        jcbx_autoStartOn = new JCheckBox();
        GridBagConstraints gbc_jcbx_autoStartOn = new GridBagConstraints();
        gbc_jcbx_autoStartOn.anchor = GridBagConstraints.WEST;
        gbc_jcbx_autoStartOn.insets = new Insets(5, 10, 15, 0);
        gbc_jcbx_autoStartOn.gridx = 1;
        gbc_jcbx_autoStartOn.gridy = 5;
        panelMiscellaneous.add(jcbx_autoStartOn, gbc_jcbx_autoStartOn);

        /*
         * Bypass Group
         */
        JLabel jl_bypassMode = new JLabel(Localizer.translate("GLOBAL_SETUP_BYPASS_MODE"));
        jl_bypassMode.setFont(jl_bypassMode.getFont().deriveFont(jl_bypassMode.getFont().getStyle() | Font.BOLD, jl_bypassMode.getFont().getSize() + 1f));
        GridBagConstraints gbc_jl_bypassMode = new GridBagConstraints();
        gbc_jl_bypassMode.anchor = GridBagConstraints.WEST;
        gbc_jl_bypassMode.insets = new Insets(5, 0, 5, 0);
        gbc_jl_bypassMode.gridy = 6;
        panelMiscellaneous.add(jl_bypassMode, gbc_jl_bypassMode);

        JLabel jl_channel = new JLabel(Localizer.translate("GLOBAL_SETUP_BYPASS_MODE_CHANNEL"));
        // A fixed preferred width of 100 keeps the label column from shrinking to the text width.
        jl_channel.setPreferredSize(new Dimension(100, 14));
        jl_channel.setHorizontalAlignment(SwingConstants.LEFT);
        GridBagConstraints gbc_jl_channel = new GridBagConstraints();
        gbc_jl_channel.anchor = GridBagConstraints.WEST;
        gbc_jl_channel.gridy = 7;
        panelMiscellaneous.add(jl_channel, gbc_jl_channel);

        // Starts empty, so getSelectedIndex is -1 until refreshDeviceInfo installs the input
        // names.
        jcobx_bypassMode = new JComboBox<String>();
        GridBagConstraints gbc_jcobx_bypassMode = new GridBagConstraints();
        gbc_jcobx_bypassMode.insets = new Insets(0, 10, 0, 0);
        gbc_jcobx_bypassMode.fill = GridBagConstraints.HORIZONTAL;
        gbc_jcobx_bypassMode.gridx = 1;
        gbc_jcobx_bypassMode.gridy = 7;
        panelMiscellaneous.add(jcobx_bypassMode, gbc_jcobx_bypassMode);

        GridBagConstraints gbc_panelMiscellaneous = new GridBagConstraints();
        gbc_panelMiscellaneous.anchor = GridBagConstraints.NORTHWEST;
        gbc_panelMiscellaneous.insets = new Insets(0, 0, 0, 40);
        // A weight of 1 in both directions and the NORTHWEST anchor give this group the spare
        // width of settingPanel and keep it at the top left. The right inset of 40 keeps a gap
        // before the phono group.
        gbc_panelMiscellaneous.weightx = 1;
        gbc_panelMiscellaneous.weighty = 1;
        settingPanel.add(panelMiscellaneous, gbc_panelMiscellaneous);

        /***********************************************
         ***** Panel Phono Card
         ***********************************************/
        JPanel panelPhonoCard = new JPanel(new GridBagLayout());

        JLabel jl_headline2 = new JLabel(Localizer.translate("GLOBAL_SETUP_PHONO_CARD_INSTALLED"));
        jl_headline2.setFont(jl_headline2.getFont().deriveFont(jl_headline2.getFont().getStyle() | Font.BOLD, jl_headline2.getFont().getSize() + 1f));
        GridBagConstraints gbc_jl_headline2 = new GridBagConstraints();
        gbc_jl_headline2.insets = new Insets(0, 0, 5, 0);
        gbc_jl_headline2.anchor = GridBagConstraints.SOUTHWEST;
        gbc_jl_headline2.fill = GridBagConstraints.BOTH;
        gbc_jl_headline2.gridy = 0;
        panelPhonoCard.add(jl_headline2, gbc_jl_headline2);

        // The check box has no text of its own; the headline label in column 0 acts as its
        // caption.
        jcbx_phonoAvailable = new JCheckBox("");
        GridBagConstraints gbc_jcbx_phonoAvailable = new GridBagConstraints();
        gbc_jcbx_phonoAvailable.anchor = GridBagConstraints.SOUTHWEST;
        gbc_jcbx_phonoAvailable.insets = new Insets(0, 10, 5, 0);
        gbc_jcbx_phonoAvailable.gridx = 1;
        gbc_jcbx_phonoAvailable.gridy = 0;
        panelPhonoCard.add(jcbx_phonoAvailable, gbc_jcbx_phonoAvailable);

        JLabel jl_phonoType = new JLabel(Localizer.translate("GLOBAL_SETUP_PHONO_CARD_TYPE"));
        GridBagConstraints gbc_jl_phonoType = new GridBagConstraints();
        gbc_jl_phonoType.fill = GridBagConstraints.BOTH;
        gbc_jl_phonoType.insets = new Insets(0, 0, 5, 0);
        gbc_jl_phonoType.gridy = 1;
        panelPhonoCard.add(jl_phonoType, gbc_jl_phonoType);

        jcobx_phonoType = new JComboBox(new String[] { "MM", "MC" });
        GridBagConstraints gbc_jcobx_phonoType = new GridBagConstraints();
        gbc_jcobx_phonoType.fill = GridBagConstraints.BOTH;
        gbc_jcobx_phonoType.insets = new Insets(0, 10, 5, 0);
        gbc_jcobx_phonoType.gridx = 1;
        gbc_jcobx_phonoType.gridy = 1;
        panelPhonoCard.add(jcobx_phonoType, gbc_jcobx_phonoType);

        JLabel jl_phonoGain = new JLabel(Localizer.translate("GLOBAL_SETUP_PHONO_CARD_GAIN"));
        GridBagConstraints gbc_jl_phonoGain = new GridBagConstraints();
        gbc_jl_phonoGain.insets = new Insets(0, 0, 5, 0);
        gbc_jl_phonoGain.fill = GridBagConstraints.BOTH;
        gbc_jl_phonoGain.gridy = 2;
        panelPhonoCard.add(jl_phonoGain, gbc_jl_phonoGain);

        jcobx_phonoGain = new JComboBox(new String[] { "40 dB", "50 dB", "60 dB", "70 dB" });
        // Fixes the width at 110 and keeps the height that the look and feel computes.
        jcobx_phonoGain.setPreferredSize(new Dimension(110, jcobx_phonoGain.getPreferredSize().height));
        GridBagConstraints gbc_jcobx_phonoGain = new GridBagConstraints();
        gbc_jcobx_phonoGain.insets = new Insets(0, 10, 5, 0);
        gbc_jcobx_phonoGain.fill = GridBagConstraints.BOTH;
        gbc_jcobx_phonoGain.gridx = 1;
        gbc_jcobx_phonoGain.gridy = 2;
        panelPhonoCard.add(jcobx_phonoGain, gbc_jcobx_phonoGain);

        GridBagConstraints gbc_panelPhonoCard = new GridBagConstraints();
        // Together with weighty 1, the NORTH anchor pins the phono group to the top of its cell.
        gbc_panelPhonoCard.anchor = GridBagConstraints.NORTH;
        gbc_panelPhonoCard.weighty = 1;
        settingPanel.add(panelPhonoCard, gbc_panelPhonoCard);

        /***********************************************
         ** Status Label
         ***********************************************/
        jl_status = new JLabel(" ");
        // The single-space text set just above gives the status row its height even when no status
        // is shown. The font is bold and two points smaller than the default.
        jl_status.setFont(jl_status.getFont().deriveFont(jl_status.getFont().getStyle() | Font.BOLD, jl_status.getFont().getSize() - 2f));
        GridBagConstraints gbc_jl_status = new GridBagConstraints();
        gbc_jl_status.anchor = GridBagConstraints.EAST;
        gbc_jl_status.insets = new Insets(0, 0, 0, 5);
        gbc_jl_status.gridwidth = 2;
        // Row 1 lies under both groups; the EAST anchor pushes the text to the right edge.
        gbc_jl_status.gridy = 1;
        settingPanel.add(jl_status, gbc_jl_status);

        /***********************************************
         ** Button Panel
         ***********************************************/
        JPanel buttonPanel = new JPanel();
        // Takes the background from the dialog's toolbar color so the bar matches the dialog.
        buttonPanel.setBackground(deviceSetupDialog.getToolbarColor());
        buttonPanel.setBorder(new EmptyBorder(5, 0, 5, 0));

        JButton jb_sync = new JButton(Localizer.translate("SYNC"));
        jb_sync.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Sync pushes the current control values to the device; it does not read anything
                // back from the device.
                refreshContent();
            }
        });
        jb_sync.setFont(jb_sync.getFont().deriveFont(jb_sync.getFont().getStyle() | Font.BOLD));
        buttonPanel.add(jb_sync);

        JButton jb_close = new JButton(Localizer.translate("CLOSE"));
        jb_sync.setFont(jb_sync.getFont());
        jb_close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Close only hides the dialog; nothing is applied or sent.
                deviceSetupDialog.setVisible(false);
            }
        });
        buttonPanel.add(jb_close);

        this.add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Applies the values of this panel to the device settings and sends the settings to the device.
     */
    @Override
    protected final void refreshContent() {
        // The glass pane is shown first, and the real work runs in a later event-thread task.
        deviceSetupDialog.setGlassPaneVisible(true);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // A false result means the bypass and phono conflict was found and nothing was
                // stored, so the pane is removed and no command is sent.
                if (!applySettings()) {
                    deviceSetupDialog.setGlassPaneVisible(false);
                    return;
                }
                TorratixRenderer device = (TorratixRenderer) RendererManager.getInstance().getSelectedRenderer();
                // Read only after applySettings has updated the same DeviceSettings object.
                int[] settings = device.getDeviceSettings().getGlobalsSettings();
                deviceSetupDialog.setGlassPaneVisible(false);
                // The command number and the -1 argument are passed as given. The status message
                // and the optional close happen only when sendCommandArgs returns true; on false
                // nothing is reported.
                if (device.sendCommandArgs(17, -1, settings)) {
                    showBlinkingStatus(Localizer.translate("SYNC_COMPLETE"), 1000);
                    // Closing after a successful sync depends on a flag kept in DeviceSettings,
                    // not on this panel.
                    if (device.getDeviceSettings().shouldCloseAfterSync()) {
                        deviceSetupDialog.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Applies all current values of the elements of this panel to the devices settings in the object of type <code>DeviceSettings</code>.
     * 
     * @return false if the selected bypass input is a phono input while the phono card is installed, true otherwise
     */
    public final boolean applySettings() {
        // The selected renderer must be an TorratixRenderer, otherwise the cast throws
        // ClassCastException.
        TorratixRenderer device = (TorratixRenderer) RendererManager.getInstance().getSelectedRenderer();
        DeviceSettings settings = device.getDeviceSettings();

        // set bypass mode
        if (jcobx_bypassMode.getSelectedIndex() == 0) {
            settings.setPresetCount(0);
        } else {
            // The stored index comes from looking up the selected name in the device's input info,
            // not from the combo's own position.
            int index = device.getInputInfo().indexOf((String) jcobx_bypassMode.getSelectedItem());
            // Uses the phono check box as currently shown, not the stored flag, so choosing a
            // phono bypass input in the same edit that enables the card is caught.
            if (jcbx_phonoAvailable.isSelected() && device.getInputInfo().getInput(index).getInputType() == Input.InputType.PHONO) {
                final String message = Localizer.translate("GLOBAL_SETUP_BYPASS_PHONO_CONFLICT");
                final String title = Localizer.translate("INFO");
                // The warning dialog is queued on the event thread, and the method returns false
                // without waiting for it.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(deviceSetupDialog, "<html>" + message + "</html>", title, JOptionPane.WARNING_MESSAGE);
                    }
                });
                // Returning before any setter runs leaves every stored setting unchanged,
                // including those unrelated to bypass.
                return false;
            }
            settings.setPresetCount(index);
        }

        // Stores the raw index, so the brightness entries must stay in the order 100% to 0%.
        settings.setDisplayMode(jcobx_displayBrightness.getSelectedIndex());
        // The spinner label is passed to dropLastThree with a count of 3. refreshDeviceInfo later
        // feeds getTrimText straight back into the spinner, which accepts only exact list labels.
        settings.setTrimText(dropLastThree(jsp_balance.getValue(), 3));
        settings.setAutoStart(jcbx_autoStartOn.isSelected());
        settings.setPhonesMode(jcobx_phones.getSelectedIndex());
        // For example, selecting "MC" (index 1) stores true, and "MM" (index 0) stores false.
        settings.setPhonoMc(jcobx_phonoType.getSelectedIndex() != 0);
        settings.setPhonoGain(jcobx_phonoGain.getSelectedIndex());
        settings.setPhonoAvailable(jcbx_phonoAvailable.isSelected());
        settings.setPowerOffQuick(jcobx_powerOffMode.getSelectedIndex() != 0);

        return true;
    }

    /**
     * Applies all the device informations which have been retrieved from the renderer to the appropriate elements of the global setup panel.
     */
    @Override
    public final void refreshDeviceInfo() {
        // Control updates are queued to the Swing event thread, so settings are read when the task
        // runs, not when this method is called.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                TorratixRenderer device = (TorratixRenderer) RendererManager.getInstance().getSelectedRenderer();
                DeviceSettings settings = device.getDeviceSettings();

                // JComboBox.setSelectedIndex throws IllegalArgumentException for indexes outside
                // the list. The stored display mode must therefore be 0 to 4, the phones mode 0 to
                // 2 and the phono gain 0 to 3.
                jcobx_displayBrightness.setSelectedIndex(settings.getDisplayMode());
                // The trim text must equal one of the spinner's labels, or SpinnerListModel throws
                // IllegalArgumentException.
                jsp_balance.setValue(settings.getTrimText());
                jcbx_autoStartOn.setSelected(settings.isAutoStart());
                jcobx_phones.setSelectedIndex(settings.getPhonesMode());
                jcobx_phonoType.setSelectedIndex(settings.isPhonoMc() ? 1 : 0);
                jcbx_phonoAvailable.setSelected(settings.isPhonoAvailable());
                jcobx_phonoGain.setSelectedIndex(settings.getPhonoGain());
                jcobx_powerOffMode.setSelectedIndex(settings.isPowerOffQuick() ? 1 : 0);

                String[] inputNames = device.getInputNames();
                // Captured before the model is replaced, because installing a new model resets the
                // selection.
                int lastIndex = jcobx_bypassMode.getSelectedIndex();

                // A DefaultComboBoxModel built from a non-empty array selects its first element,
                // so getSelectedItem below returns the first input name.
                inputsComboBoxModel = new DefaultComboBoxModel(inputNames);
                jcobx_bypassMode.setModel(inputsComboBoxModel);
                // Lets the drop-down show every input without scrolling.
                jcobx_bypassMode.setMaximumRowCount(inputNames.length);

                // Example: with lastIndex 2 and five names whose first entry is not "None", entry
                // 2 is selected again. With an empty name array the length test fails first, so
                // getSelectedItem, which would be null, is never called.
                if (lastIndex > 0 && lastIndex < inputNames.length && !jcobx_bypassMode.getSelectedItem().equals("None")) {
                    jcobx_bypassMode.setSelectedIndex(lastIndex);
                }
                // A nonzero stored preset count takes priority over the restored selection. For a
                // count of 3, the name of input 3 from the input info is selected. A name that is
                // absent from the model leaves the selection unchanged, because this combo is not
                // editable.
                if (settings.getPresetCount() != 0) {
                    jcobx_bypassMode.setSelectedItem(device.getInputInfo().getInputName(settings.getPresetCount()));
                }
            }
        });
    }

}
