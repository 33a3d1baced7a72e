/*
 * Builds a two-column Swing panel for the selected renderer's global settings and moves values
 * between its controls and that renderer's DeviceSettings. refreshDeviceInfo copies the settings
 * into the controls and rebuilds the bypass input list. saveToDevice copies the controls back,
 * mostly as combo indices and spinner labels. refreshContent, run by the Sync button, calls
 * saveToDevice and, if the values are accepted, sends the resulting global settings array to the
 * renderer. All three methods look up the current renderer through RendererManager, so which
 * renderer is selected decides what is read and written. The bypass combo's selection enables or
 * disables the DC servo and trigger out controls, both in its item listener and in
 * refreshDeviceInfo.
 */
package de.torratix.rcp.java.gui.remote.devices;

import de.torratix.rcp.core.remote.Input;
import de.torratix.rcp.core.remote.DeviceSettings;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.upnp.RendererManager;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSpinner.DefaultEditor;
import javax.swing.SpinnerListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Panel showing various device settings
 */
public class GlobalSetupPanelDNA extends GlobalSetupPanel {
    /**
     * The class is Serializable through its Swing ancestors, so it carries a fixed version id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Whether a phono card is fitted. saveToDevice stores it, and also uses it to reject a bypass
     * input of type PHONO.
     */
    private JCheckBox               jcbx_phonoAvailable;
    /**
     * Auto start flag, passed straight to setAutoStart and read back from isAutoStart.
     */
    private JCheckBox               jcbx_autoStartOn;

    /**
     * Bypass trigger out flag. It is enabled only while a bypass input is chosen. saveToDevice
     * forces it to false when bypass entry 0 is selected.
     */
    private JCheckBox               jcbx_bypassModeTriggerOut;
    /**
     * Bypass DC servo flag. It follows the same enable rule as the trigger out box and is likewise
     * stored as false when entry 0 is selected.
     */
    private JCheckBox               jcbx_bypassModeDcServo;
    /**
     * Brightness choice. Its selected index, not its text, is what setDisplayMode receives.
     */
    private JComboBox               jcobx_displayBrightness;
    private JComboBox               jcobx_phones;
    /**
     * Bypass input selector. It is empty until refreshDeviceInfo fills it with the renderer's
     * input names, and index 0 means no bypass input.
     */
    private JComboBox               jcobx_bypassMode;
    private JComboBox               jcobx_phonoType;
    private JComboBox               jcobx_phonoGain;
    private JComboBox               jcobx_preOut;
    private JComboBox               jcobx_powerOffMode;
    /**
     * Balance spinner over a fixed list of dB labels. Its label text is the value that flows to
     * and from DeviceSettings.
     */
    private JSpinner                jsp_balance;
    /**
     * Left speaker distance. The four distance spinners map to distance slots 0 to 3 in the order
     * left, right, sub 1, sub 2.
     */
    private JSpinner                jsp_distanceLeft;
    private JSpinner                jsp_distanceRight;
    private JSpinner                jsp_distanceSub1;
    private JSpinner                jsp_distanceSub2;
    /**
     * Sub 1 offset. It is written to delay slot 0, while sub 2 uses delay slot 2.
     */
    private JSpinner                jsp_virtualOffsetSub1;
    private JSpinner                jsp_virtualOffsetSub2;

    /**
     * Model holding the renderer's input names. refreshDeviceInfo replaces it with a new instance
     * on every call.
     */
    private DefaultComboBoxModel inputsComboBoxModel;

    /**
     * The two bypass option labels are kept as fields so the listener and refreshDeviceInfo can
     * enable and hide them together with their checkboxes.
     */
    private JLabel               jl_dcServo;
    private JLabel               jl_triggerOut;

    /**
     * Leaves every control null. Only the dialog constructor builds the panel.
     */
    public GlobalSetupPanelDNA() {}

    /**
     * Lays out a left column of general, phono and bypass settings, a right column of speaker
     * distance, offset and output settings, a status line under both, and a toolbar at the bottom.
     * It then wires the bypass listener. deviceSetupDialog and jl_status are not declared here, so
     * they come from the superclass; the super call must set deviceSetupDialog before the toolbar
     * reads it.
     */
    public GlobalSetupPanelDNA(DeviceSetupDialog dialog) {
        super(dialog);

        // The Sync button's anonymous listener calls refreshContent through this captured
        // reference.
        GlobalSetupPanelDNA self = this;

        self.setLayout(new BorderLayout(0, 0));

        self.setLayout(new BorderLayout(0, 0));

        // The main grid holds the two columns in row 0 and the status label spanning both columns
        // in row 1.
        final JPanel jp_main = new JPanel(new GridBagLayout());
        jp_main.setBorder(new EmptyBorder(10, 10, 10, 10));
        self.add(jp_main, BorderLayout.CENTER);

        // Within each column, labels go in grid column 0 and controls in column 1, one setting per
        // row. Section headings span both columns.
        JPanel jp_left = new JPanel(new GridBagLayout());
        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_VARIOUS"));
            // Section headings use the label's own font in bold, one point larger.
            jl_label.setFont(jl_label.getFont().deriveFont(jl_label.getFont().getStyle() | Font.BOLD, jl_label.getFont()
                    .getSize() + 1f));
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.gridwidth = 2;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.insets = new Insets(0, 0, 5, 0);
                gbc.gridy = 0;
            }
            jp_left.add(jl_label, gbc);
        }

        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_BALANCE"));
            jl_label.setHorizontalAlignment(SwingConstants.LEFT);
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.fill = GridBagConstraints.BOTH;
                gbc.insets = new Insets(0, 0, 5, 0);
                gbc.gridy = 1;
            }
            jp_left.add(jl_label, gbc);
        }
        {
            // Balance control. Its list of labels is built below, after the spinner has been added
            // to the grid.
            jsp_balance = new JSpinner();
            GridBagConstraints gbc_jsp_balance = new GridBagConstraints();
            gbc_jsp_balance.anchor = GridBagConstraints.EAST;
            gbc_jsp_balance.fill = GridBagConstraints.BOTH;
            gbc_jsp_balance.insets = new Insets(0, 10, 5, 0);
            gbc_jsp_balance.gridx = 1;
            gbc_jsp_balance.gridy = 1;
            jp_left.add(jsp_balance, gbc_jsp_balance);
            {
                // Labels from -9 to 9 in 0.5 steps with a " dB" suffix and one decimal place. The
                // true flag is used only by the balance and offset lists, which are the ones that
                // go below zero.
                ArrayList<String> balanceValues = FormatUtils.buildLabels(-9, 9, 0.5, " dB", true, "%.1f");
                jsp_balance.setModel(new SpinnerListModel(balanceValues));
            }
            // The start value must equal one of the built labels exactly, since SpinnerListModel
            // rejects any value that is not in its list.
            jsp_balance.getModel().setValue("0.0 dB");

            ((DefaultEditor)jsp_balance.getEditor()).getTextField().setEditable(false);

        }
        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_DISPLAY_BRIGHTNESS"));
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.fill = GridBagConstraints.BOTH;
                gbc.insets = new Insets(0, 0, 5, 0);
                gbc.gridy = 2;
            }
            jp_left.add(jl_label, gbc);
        }
        {
            // Index order matters, because saveToDevice stores the index. For example, choosing
            // "50%" stores display mode 2.
            jcobx_displayBrightness = new JComboBox(new String[] {
                    "100%", "75%", "50%", "25%", "0%"
            });
            jcobx_displayBrightness.setRenderer(new ComboBoxRenderer(jcobx_displayBrightness));
            GridBagConstraints gbc_jcobx_displayBrightness = new GridBagConstraints();
            gbc_jcobx_displayBrightness.anchor = GridBagConstraints.EAST;
            gbc_jcobx_displayBrightness.fill = GridBagConstraints.BOTH;
            gbc_jcobx_displayBrightness.insets = new Insets(0, 10, 5, 0);
            gbc_jcobx_displayBrightness.gridy = 2;
            jp_left.add(jcobx_displayBrightness, gbc_jcobx_displayBrightness);
        }
        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_HEADPHONES"));
            GridBagConstraints gbc_jl_label = new GridBagConstraints();
            gbc_jl_label.anchor = GridBagConstraints.WEST;
            gbc_jl_label.insets = new Insets(0, 0, 5, 0);
            gbc_jl_label.gridy = 3;
            jp_left.add(jl_label, gbc_jl_label);
        }
        {
            // The three headphone entries map to phones modes 0, 1 and 2 in this order, both when
            // saving and when loading.
            jcobx_phones = new JComboBox(new String[] {
                    Localizer.translate("GLOBAL_SETUP_HEADPHONES_OFF"), Localizer.translate("GLOBAL_SETUP_HEADPHONES_ON1"),
                    Localizer.translate("GLOBAL_SETUP_HEADPHONES_ON2")
            });
            GridBagConstraints gbc_jcobx_phones = new GridBagConstraints();
            gbc_jcobx_phones.insets = new Insets(0, 10, 5, 0);
            gbc_jcobx_phones.fill = GridBagConstraints.HORIZONTAL;
            gbc_jcobx_phones.gridx = 1;
            gbc_jcobx_phones.gridy = 3;
            jp_left.add(jcobx_phones, gbc_jcobx_phones);
        }
        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_AUTOSTART"));
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.anchor = GridBagConstraints.WEST;
                gbc.insets = new Insets(0, 0, 15, 0);
                gbc.gridy = 4;
            }
            jp_left.add(jl_label, gbc);
        }
        {
            // Auto start uses an unlabeled checkbox; its caption is the label in column 0 of the
            // same row.
            jcbx_autoStartOn = new JCheckBox();
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.anchor = GridBagConstraints.WEST;
                gbc.insets = new Insets(0, 10, 15, 0);
                gbc.gridx = 1;
                gbc.gridy = 4;
            }
            jp_left.add(jcbx_autoStartOn, gbc);
        }
        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_PHONO_CARD_INSTALLED"));
            jl_label.setFont(jl_label.getFont().deriveFont(jl_label.getFont().getStyle() | Font.BOLD, jl_label.getFont()
                    .getSize() + 1f));
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.insets = new Insets(0, 0, 5, 0);
                gbc.anchor = GridBagConstraints.SOUTHWEST;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.gridy = 5;
            }
            jp_left.add(jl_label, gbc);
        }
        {
            // The checkbox text is empty because the bold heading in the same row describes it.
            jcbx_phonoAvailable = new JCheckBox("");
            GridBagConstraints gbc_jcbx_phonoAvailable = new GridBagConstraints();
            gbc_jcbx_phonoAvailable.anchor = GridBagConstraints.SOUTHWEST;
            gbc_jcbx_phonoAvailable.insets = new Insets(0, 10, 5, 0);
            gbc_jcbx_phonoAvailable.gridx = 1;
            gbc_jcbx_phonoAvailable.gridy = 5;
            jp_left.add(jcbx_phonoAvailable, gbc_jcbx_phonoAvailable);
        }
        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_PHONO_CARD_TYPE"));
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.fill = GridBagConstraints.BOTH;
                gbc.insets = new Insets(0, 0, 5, 0);
                gbc.gridy = 6;
            }
            jp_left.add(jl_label, gbc);
        }
        {
            // Index 0 "MM" is saved as setPhonoMc(false) and index 1 "MC" as true.
            jcobx_phonoType = new JComboBox(new String[] {
                    "MM", "MC"
            });
            GridBagConstraints gbc_jcobx_phonoType = new GridBagConstraints();
            gbc_jcobx_phonoType.fill = GridBagConstraints.BOTH;
            gbc_jcobx_phonoType.insets = new Insets(0, 10, 5, 0);
            gbc_jcobx_phonoType.gridx = 1;
            gbc_jcobx_phonoType.gridy = 6;
            jp_left.add(jcobx_phonoType, gbc_jcobx_phonoType);
        }
        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_PHONO_CARD_GAIN"));
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.insets = new Insets(0, 0, 5, 0);
                gbc.fill = GridBagConstraints.BOTH;
                gbc.gridy = 7;
            }
            jp_left.add(jl_label, gbc);
        }
        {
            // The gain index is saved directly. For example, "60 dB" is index 2 and is stored as
            // phono gain 2.
            jcobx_phonoGain = new JComboBox(new String[] {
                    "40 dB", "50 dB", "60 dB", "70 dB"
            });
            GridBagConstraints gbc_jcobx_phonoGain = new GridBagConstraints();
            gbc_jcobx_phonoGain.insets = new Insets(0, 10, 5, 0);
            gbc_jcobx_phonoGain.fill = GridBagConstraints.BOTH;
            gbc_jcobx_phonoGain.gridx = 1;
            gbc_jcobx_phonoGain.gridy = 7;
            jp_left.add(jcobx_phonoGain, gbc_jcobx_phonoGain);
        }
        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_BYPASS_MODE"));
            jl_label.setFont(jl_label.getFont().deriveFont(jl_label.getFont().getStyle() | Font.BOLD, jl_label.getFont()
                    .getSize() + 1f));
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.anchor = GridBagConstraints.WEST;
                gbc.gridwidth = 2;
                gbc.insets = new Insets(10, 0, 0, 0);
                gbc.gridy = 8;
            }
            jp_left.add(jl_label, gbc);
        }
        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_BYPASS_MODE_CHANNEL"));
            // This label and the sub 2 offset label get the same fixed preferred size.
            jl_label.setPreferredSize(new Dimension(100, 14));
            jl_label.setHorizontalAlignment(SwingConstants.LEFT);
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.anchor = GridBagConstraints.WEST;
                gbc.gridy = 9;
            }
            jp_left.add(jl_label, gbc);
        }
        {
            // Created with no items. The bypass choice only becomes meaningful after
            // refreshDeviceInfo installs the input names.
            jcobx_bypassMode = new JComboBox();
            GridBagConstraints gbc_jcobx_phonoType = new GridBagConstraints();
            gbc_jcobx_phonoType.insets = new Insets(5, 10, 5, 0);
            gbc_jcobx_phonoType.fill = GridBagConstraints.HORIZONTAL;
            gbc_jcobx_phonoType.gridx = 1;
            gbc_jcobx_phonoType.gridy = 9;
            jp_left.add(jcobx_bypassMode, gbc_jcobx_phonoType);
        }
        {
            // Trigger out row. It is enabled by the bypass listener and shown only when the
            // renderer reports bypass outputs.
            jl_triggerOut = new JLabel(Localizer.translate("TRIGGER_OUT"));
            GridBagConstraints gbc_jl_triggerOut = new GridBagConstraints();
            gbc_jl_triggerOut.anchor = GridBagConstraints.WEST;
            gbc_jl_triggerOut.insets = new Insets(0, 0, 5, 0);
            gbc_jl_triggerOut.gridy = 10;
            jp_left.add(jl_triggerOut, gbc_jl_triggerOut);
        }
        {
            jcbx_bypassModeTriggerOut = new JCheckBox();
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.anchor = GridBagConstraints.WEST;
                gbc.insets = new Insets(0, 10, 5, 0);
                gbc.gridx = 1;
                gbc.gridy = 10;
            }
            jp_left.add(jcbx_bypassModeTriggerOut, gbc);
        }
        {
            // DC servo row. It follows the same enable and visibility rules as the trigger out
            // row.
            jl_dcServo = new JLabel(Localizer.translate("DC_SERVO"));
            GridBagConstraints gbc_jl_dcServo = new GridBagConstraints();
            gbc_jl_dcServo.anchor = GridBagConstraints.WEST;
            gbc_jl_dcServo.insets = new Insets(0, 0, 5, 0);
            gbc_jl_dcServo.gridy = 11;
            jp_left.add(jl_dcServo, gbc_jl_dcServo);
        }
        {
            jcbx_bypassModeDcServo = new JCheckBox();
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.anchor = GridBagConstraints.WEST;
                gbc.insets = new Insets(0, 10, 5, 0);
                gbc.gridx = 1;
                gbc.gridy = 11;
            }
            jp_left.add(jcbx_bypassModeDcServo, gbc);
        }

        // weightx and weighty of 1 give the left column all extra space in the main grid, while
        // the 40 pixel right inset keeps it apart from the right column.
        GridBagConstraints gbc_jp_left = new GridBagConstraints();
        gbc_jp_left.anchor = GridBagConstraints.NORTHWEST;
        gbc_jp_left.insets = new Insets(0, 0, 0, 40);
        gbc_jp_left.weightx = 1;
        gbc_jp_left.weighty = 1;
        jp_main.add(jp_left, gbc_jp_left);

        JPanel jp_right = new JPanel(new GridBagLayout());
        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_SPEAKER_DISTANCE"));
            jl_label.setFont(jl_label.getFont().deriveFont(jl_label.getFont().getStyle() | Font.BOLD, jl_label.getFont()
                    .getSize() + 1f));
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.gridwidth = 2;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.insets = new Insets(0, 0, 5, 0);
                gbc.gridy = 0;
            }
            jp_right.add(jl_label, gbc);
        }
        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_SPEAKER_DISTANCE_LEFT"));
            jl_label.setHorizontalAlignment(SwingConstants.LEFT);
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.fill = GridBagConstraints.BOTH;
                gbc.insets = new Insets(0, 0, 5, 0);
                gbc.gridy = 1;
            }
            jp_right.add(jl_label, gbc);
        }
        {
            // Only the left distance spinner gets a fixed 120 by 20 size. Because the spinners
            // share grid column 1 and fill it, the width of that column comes from this one.
            jsp_distanceLeft = new JSpinner();
            jsp_distanceLeft.setMinimumSize(new Dimension(120, 20));
            jsp_distanceLeft.setPreferredSize(new Dimension(120, 20));
            GridBagConstraints gbc_jsp_distanceLeft = new GridBagConstraints();
            gbc_jsp_distanceLeft.fill = GridBagConstraints.BOTH;
            gbc_jsp_distanceLeft.insets = new Insets(0, 10, 5, 0);
            gbc_jsp_distanceLeft.gridx = 1;
            gbc_jsp_distanceLeft.gridy = 1;
            jp_right.add(jsp_distanceLeft, gbc_jsp_distanceLeft);
            {
                // Labels from 0 to 700 in steps of 5 with a " cm" suffix and no decimals. Values
                // that refreshDeviceInfo passes from getDistanceText must match one of them.
                ArrayList<String> distanceValues = FormatUtils.buildLabels(0, 700, 5, " cm", false, "%.0f");
                jsp_distanceLeft.setModel(new SpinnerListModel(distanceValues));
            }

            ((DefaultEditor)jsp_distanceLeft.getEditor()).getTextField().setEditable(false);

        }
        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_SPEAKER_DISTANCE_RIGHT"));
            jl_label.setHorizontalAlignment(SwingConstants.LEFT);
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.fill = GridBagConstraints.BOTH;
                gbc.insets = new Insets(0, 0, 5, 0);
                gbc.gridy = 2;
            }
            jp_right.add(jl_label, gbc);
        }
        {
            jsp_distanceRight = new JSpinner();
            GridBagConstraints gbc_jsp_distanceRight = new GridBagConstraints();
            gbc_jsp_distanceRight.fill = GridBagConstraints.BOTH;
            gbc_jsp_distanceRight.insets = new Insets(0, 10, 5, 0);
            gbc_jsp_distanceRight.gridx = 1;
            gbc_jsp_distanceRight.gridy = 2;
            jp_right.add(jsp_distanceRight, gbc_jsp_distanceRight);
            {
                ArrayList<String> distanceValues = FormatUtils.buildLabels(0, 700, 5, " cm", false, "%.0f");
                jsp_distanceRight.setModel(new SpinnerListModel(distanceValues));
            }

            ((DefaultEditor)jsp_distanceRight.getEditor()).getTextField().setEditable(false);

        }
        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_SPEAKER_DISTANCE_SUB1"));
            jl_label.setHorizontalAlignment(SwingConstants.LEFT);
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.fill = GridBagConstraints.BOTH;
                gbc.insets = new Insets(0, 0, 5, 0);
                gbc.gridy = 3;
            }
            jp_right.add(jl_label, gbc);
        }
        {
            jsp_distanceSub1 = new JSpinner();
            GridBagConstraints gbc_jsp_distanceSub1 = new GridBagConstraints();
            gbc_jsp_distanceSub1.fill = GridBagConstraints.BOTH;
            gbc_jsp_distanceSub1.insets = new Insets(0, 10, 5, 0);
            gbc_jsp_distanceSub1.gridx = 1;
            gbc_jsp_distanceSub1.gridy = 3;
            jp_right.add(jsp_distanceSub1, gbc_jsp_distanceSub1);
            {
                ArrayList<String> distanceValues = FormatUtils.buildLabels(0, 700, 5, " cm", false, "%.0f");
                jsp_distanceSub1.setModel(new SpinnerListModel(distanceValues));
            }

            ((DefaultEditor)jsp_distanceSub1.getEditor()).getTextField().setEditable(false);

        }
        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_SPEAKER_DISTANCE_SUB2"));
            jl_label.setHorizontalAlignment(SwingConstants.LEFT);
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.fill = GridBagConstraints.BOTH;
                gbc.insets = new Insets(0, 0, 5, 0);
                gbc.gridy = 4;
            }
            jp_right.add(jl_label, gbc);
        }
        {
            jsp_distanceSub2 = new JSpinner();
            GridBagConstraints gbc_jsp_distanceSub2 = new GridBagConstraints();
            gbc_jsp_distanceSub2.fill = GridBagConstraints.BOTH;
            gbc_jsp_distanceSub2.insets = new Insets(0, 10, 5, 0);
            gbc_jsp_distanceSub2.gridx = 1;
            gbc_jsp_distanceSub2.gridy = 4;
            jp_right.add(jsp_distanceSub2, gbc_jsp_distanceSub2);
            {
                ArrayList<String> distanceValues = FormatUtils.buildLabels(0, 700, 5, " cm", false, "%.0f");
                jsp_distanceSub2.setModel(new SpinnerListModel(distanceValues));
            }

            ((DefaultEditor)jsp_distanceSub2.getEditor()).getTextField().setEditable(false);

        }
        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_SUBWOOFER_OFFSET"));
            jl_label.setFont(jl_label.getFont().deriveFont(jl_label.getFont().getStyle() | Font.BOLD, jl_label.getFont()
                    .getSize() + 1f));
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.fill = GridBagConstraints.BOTH;
                gbc.anchor = GridBagConstraints.WEST;
                gbc.gridwidth = 2;
                gbc.insets = new Insets(10, 0, 5, 0);
                gbc.gridy = 5;
            }
            jp_right.add(jl_label, gbc);
        }
        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_SUBWOOFER_OFFSET_SUB1"));
            jl_label.setHorizontalAlignment(SwingConstants.LEFT);
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.fill = GridBagConstraints.BOTH;
                gbc.insets = new Insets(0, 0, 5, 0);
                gbc.gridy = 6;
            }
            jp_right.add(jl_label, gbc);
        }
        {
            jsp_virtualOffsetSub1 = new JSpinner();
            GridBagConstraints gbc_jsp_virtualOffsetSub1 = new GridBagConstraints();
            gbc_jsp_virtualOffsetSub1.fill = GridBagConstraints.BOTH;
            gbc_jsp_virtualOffsetSub1.insets = new Insets(0, 10, 5, 0);
            gbc_jsp_virtualOffsetSub1.gridx = 1;
            gbc_jsp_virtualOffsetSub1.gridy = 6;
            jp_right.add(jsp_virtualOffsetSub1, gbc_jsp_virtualOffsetSub1);
            {
                // The offset lists run from -700 to 700 in steps of 5 cm, with the same flag as
                // the balance list.
                ArrayList<String> offsetValues = FormatUtils.buildLabels(-700, 700, 5, " cm", true, "%.0f");
                jsp_virtualOffsetSub1.setModel(new SpinnerListModel(offsetValues));
            }

            ((DefaultEditor)jsp_virtualOffsetSub1.getEditor()).getTextField().setEditable(false);

        }
        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_SUBWOOFER_OFFSET_SUB2"));
            jl_label.setPreferredSize(new Dimension(100, 14));
            jl_label.setHorizontalAlignment(SwingConstants.LEFT);
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.fill = GridBagConstraints.BOTH;
                gbc.insets = new Insets(0, 0, 5, 0);
                gbc.gridy = 7;
            }
            jp_right.add(jl_label, gbc);
        }
        {
            jsp_virtualOffsetSub2 = new JSpinner();
            GridBagConstraints gbc_jsp_virtualOffsetSub2 = new GridBagConstraints();
            gbc_jsp_virtualOffsetSub2.insets = new Insets(0, 10, 5, 0);
            gbc_jsp_virtualOffsetSub2.fill = GridBagConstraints.BOTH;
            gbc_jsp_virtualOffsetSub2.gridx = 1;
            gbc_jsp_virtualOffsetSub2.gridy = 7;
            jp_right.add(jsp_virtualOffsetSub2, gbc_jsp_virtualOffsetSub2);
            {
                ArrayList<String> distanceValues = FormatUtils.buildLabels(-700, 700, 5, " cm", true, "%.0f");
                jsp_virtualOffsetSub2.setModel(new SpinnerListModel(distanceValues));
            }

            ((DefaultEditor)jsp_virtualOffsetSub2.getEditor()).getTextField().setEditable(false);

        }
        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_PRE_OUT"));
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.fill = GridBagConstraints.BOTH;
                gbc.insets = new Insets(7, 0, 0, 0);
                gbc.gridy = 8;
            }
            jp_right.add(jl_label, gbc);
        }
        {
            // Index 0 means pre out disabled, 1 variable and 2 fixed. saveToDevice splits the
            // index into two flags and refreshDeviceInfo rebuilds it from them.
            jcobx_preOut = new JComboBox(new String[] {
                    Localizer.translate("GLOBAL_SETUP_PRE_OUT_DISABLED"), Localizer.translate("GLOBAL_SETUP_PRE_OUT_VARIABLE"),
                    Localizer.translate("GLOBAL_SETUP_PRE_OUT_FIXED")
            });
            GridBagConstraints gbc_jcobx_preOut = new GridBagConstraints();
            gbc_jcobx_preOut.fill = GridBagConstraints.BOTH;
            gbc_jcobx_preOut.insets = new Insets(7, 10, 0, 0);
            gbc_jcobx_preOut.gridx = 1;
            gbc_jcobx_preOut.gridy = 8;
            jp_right.add(jcobx_preOut, gbc_jcobx_preOut);
        }
        {
            JLabel jl_label = new JLabel(Localizer.translate("GLOBAL_SETUP_POWER_OFF_MODE"));
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.fill = GridBagConstraints.BOTH;
                gbc.insets = new Insets(5, 0, 5, 0);
                gbc.gridy = 9;
            }
            jp_right.add(jl_label, gbc);
        }
        {
            // Index 0 is normal power off and index 1 quick; only the quick flag is stored.
            jcobx_powerOffMode = new JComboBox(new String[] {
                    Localizer.translate("GLOBAL_SETUP_POWER_OFF_MODE_NORMAL"), Localizer.translate("GLOBAL_SETUP_POWER_OFF_MODE_QUICK")
            });
            GridBagConstraints gbc_jcobx_powerOffMode = new GridBagConstraints();
            gbc_jcobx_powerOffMode.fill = GridBagConstraints.BOTH;
            gbc_jcobx_powerOffMode.insets = new Insets(5, 10, 0, 0);
            gbc_jcobx_powerOffMode.gridx = 1;
            gbc_jcobx_powerOffMode.gridy = 9;
            jp_right.add(jcobx_powerOffMode, gbc_jcobx_powerOffMode);
        }

        GridBagConstraints gbc_jp_right = new GridBagConstraints();
        {
            gbc_jp_right.weighty = 1;
            gbc_jp_right.anchor = GridBagConstraints.NORTH;
        }
        jp_main.add(jp_right, gbc_jp_right);

        // A single space keeps the status label's height in the layout while no message is shown.
        jl_status = new JLabel(" ");
        // The status text is bold and two points smaller than the default label font.
        jl_status.setFont(jl_status.getFont().deriveFont(jl_status.getFont().getStyle() | Font.BOLD,
                jl_status.getFont().getSize() - 2f));
        {
            GridBagConstraints gbc_jl_status = new GridBagConstraints();
            {
                gbc_jl_status.anchor = GridBagConstraints.EAST;
                gbc_jl_status.insets = new Insets(0, 0, 0, 5);
                gbc_jl_status.gridwidth = 2;
                gbc_jl_status.gridy = 1;
            }
            jp_main.add(jl_status, gbc_jl_status);

        }

        JPanel jp_toolbar = new JPanel();
        {
            // The toolbar takes its background color from the owning dialog.
            jp_toolbar.setBackground(deviceSetupDialog.getToolbarColor());
            jp_toolbar.setBorder(new EmptyBorder(5, 0, 5, 0));
            {
                JButton jb_sync = new JButton(Localizer.translate("SYNC"));
                // Sync writes the panel into DeviceSettings and sends it to the device, rather
                // than reading from the device.
                jb_sync.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        self.refreshContent();
                    }
                });
                // Only the Sync button is bolded; the Close button keeps its default font.
                jb_sync.setFont(jb_sync.getFont().deriveFont(jb_sync.getFont().getStyle() | Font.BOLD));
                jp_toolbar.add(jb_sync);
            }
            {
                JButton jb_close = new JButton(Localizer.translate("CLOSE"));
                {
                    jb_close.setFont(jb_close.getFont());
                }
                {
                    // Close only hides the dialog. Nothing is saved, so any edits since the last
                    // sync stay only in the controls.
                    jb_close.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            deviceSetupDialog.setVisible(false);
                        }
                    });
                }
                jp_toolbar.add(jb_close);
            }
        }

        self.add(jp_toolbar, BorderLayout.SOUTH);

        // A JComboBox selection change fires a DESELECTED event for the old item and a SELECTED
        // event for the new one. Only SELECTED is handled, so the enable state is computed once
        // per change from the new index: index 0 disables the bypass options and any other index
        // enables them.
        jcobx_bypassMode.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent event) {
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    boolean bypassEnabled = jcobx_bypassMode.getSelectedIndex() != 0;
                    jl_dcServo.setEnabled(bypassEnabled);
                    jcbx_bypassModeDcServo.setEnabled(bypassEnabled);
                    jl_triggerOut.setEnabled(bypassEnabled);
                    jcbx_bypassModeTriggerOut.setEnabled(bypassEnabled);
                }
            }
        });
    }

    /**
     * Shows the dialog's glass pane at once and queues the rest as a later event-queue task. If
     * saveToDevice rejects the values, the glass pane is hidden and nothing is sent. Otherwise the
     * packed global settings are sent. On success it shows a blinking status, notifies listeners
     * of the changed settings, and closes the dialog if the settings ask for that. On a failed
     * send, the glass pane is hidden and no status appears.
     */
    @Override
    protected final void refreshContent() {
        deviceSetupDialog.setGlassPaneVisible(true);

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                if (!saveToDevice()) {
                    deviceSetupDialog.setGlassPaneVisible(false);
                    return;
                }
                // A renderer must be selected and must be an TorratixRenderer, or the cast or the
                // call on it throws.
                TorratixRenderer renderer = (TorratixRenderer)RendererManager.getInstance().getSelectedRenderer();
                DeviceSettings settings = renderer.getDeviceSettings();

                // The array is built from the DeviceSettings that saveToDevice has just updated,
                // so it carries the panel's current values.
                int[] UPnPValues = settings.getGlobalsSettings();
                deviceSetupDialog.setGlassPaneVisible(false);
                // The glass pane is already hidden at this point, so it does not stay up whether
                // or not the send succeeds.
                if (renderer.sendCommandArgs(17, -1, UPnPValues)) {
                    showBlinkingStatus(Localizer.translate("SYNC_COMPLETE"), 1000);
                    renderer.notifySettingsChanged();
                    if (renderer.getDeviceSettings().shouldCloseAfterSync()) {
                        deviceSetupDialog.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Copies every control into the selected renderer's DeviceSettings and returns true, or
     * returns false without changing any setting when the chosen bypass input is a phono input
     * while a phono card is marked as fitted. It runs on the caller's thread and only queues the
     * warning dialog.
     */
    public final boolean saveToDevice() {
        TorratixRenderer renderer = (TorratixRenderer)RendererManager.getInstance().getSelectedRenderer();
        DeviceSettings settings = renderer.getDeviceSettings();

        // Entry 0 of the bypass combo means no bypass. Any other entry is looked up by its name in
        // the renderer's input info to get the number to store.
        int bypassInputPosition = jcobx_bypassMode.getSelectedIndex();
        if (bypassInputPosition != 0) {
            int inputNr = renderer.getInputInfo().indexOf((String)jcobx_bypassMode.getSelectedItem());
            // The conflict check runs before any setter is called, so a rejected save leaves
            // DeviceSettings exactly as it was. The user sees the warning on a later event-queue
            // task, after this method has already returned false.
            if (jcbx_phonoAvailable.isSelected()
                    && renderer.getInputInfo().getInput(inputNr).getInputType() == Input.InputType.PHONO) {
                final String conflictText = Localizer.translate("GLOBAL_SETUP_BYPASS_PHONO_CONFLICT");
                final String infoTitle = Localizer.translate("INFO");
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The text is wrapped in html tags so Swing renders it as HTML, which lets
                        // a long message wrap.
                        JOptionPane.showMessageDialog(deviceSetupDialog, "<html>" + conflictText + "</html>", infoTitle,
                                JOptionPane.WARNING_MESSAGE);
                    }

                });
                return false;
            } else {
                // The input number found by name is what is stored here. refreshDeviceInfo turns
                // it back into a name with getInputName when it reloads the panel.
                settings.setPresetCount(inputNr);
                settings.setBypassDcServo(jcbx_bypassModeDcServo.isSelected());
                settings.setBypassTriggerOut(jcbx_bypassModeTriggerOut.isSelected());
            }
        } else {
            // With no bypass, the count is 0 and both bypass flags are cleared, whatever their
            // checkboxes currently show.
            settings.setPresetCount(0);
            settings.setBypassDcServo(false);
            settings.setBypassTriggerOut(false);
        }

        settings.setDisplayMode(jcobx_displayBrightness.getSelectedIndex());
        // The balance label, such as "0.0 dB", is passed to dropLastThree together with the count
        // 3, and the result goes to setTrimText.
        settings.setTrimText(dropLastThree(jsp_balance.getValue(), 3));
        settings.setAutoStart(jcbx_autoStartOn.isSelected());

        // Pre out index 1 or 2 sets the enabled flag. The fixed flag below is true only for index
        // 2, so index 0 gives false and false, 1 gives true and false, and 2 gives true and true.
        if (jcobx_preOut.getSelectedIndex() > 0) {
            settings.setPreOutEnabled(true);
        } else {
            settings.setPreOutEnabled(false);
        }

        settings.setPreOutFixed(jcobx_preOut.getSelectedIndex() == 2);

        settings.setPhonesMode(jcobx_phones.getSelectedIndex());
        // The second argument is the slot: 0 left, 1 right, 2 sub 1, 3 sub 2. These match the
        // slots refreshDeviceInfo reads with getDistanceText.
        settings.setDistance(dropLastThree(jsp_distanceLeft.getValue(), 3), 0);
        settings.setDistance(dropLastThree(jsp_distanceRight.getValue(), 3), 1);
        settings.setDistance(dropLastThree(jsp_distanceSub1.getValue(), 3), 2);
        settings.setDistance(dropLastThree(jsp_distanceSub2.getValue(), 3), 3);
        // The offsets use delay slots 0 and 2, the same slots refreshDeviceInfo reads back with
        // getDelayText.
        settings.setDelay(dropLastThree(jsp_virtualOffsetSub1.getValue(), 3), 0);
        settings.setDelay(dropLastThree(jsp_virtualOffsetSub2.getValue(), 3), 2);
        settings.setPhonoMc(jcobx_phonoType.getSelectedIndex() == 0 ? false : true);
        settings.setPhonoGain(jcobx_phonoGain.getSelectedIndex());
        settings.setPhonoAvailable(jcbx_phonoAvailable.isSelected());
        // Index 0, normal, stores false; index 1, quick, stores true.
        settings.setPowerOffQuick(!(jcobx_powerOffMode.getSelectedIndex() == 0));
        return true;
    }

    /**
     * Queues a task on the event thread that loads the selected renderer's DeviceSettings into
     * every control, rebuilds the bypass list from the renderer's input names, selects the stored
     * bypass input, and sets the enabled and visible state of the bypass options. Each value given
     * to a spinner must be one of its labels, or SpinnerListModel rejects it.
     */
    @Override
    public final void refreshDeviceInfo() {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                TorratixRenderer renderer = (TorratixRenderer)RendererManager.getInstance().getSelectedRenderer();
                DeviceSettings settings = renderer.getDeviceSettings();

                jcobx_displayBrightness.setSelectedIndex(settings.getDisplayMode());
                jsp_balance.setValue(settings.getTrimText());

                jcbx_autoStartOn.setSelected(settings.isAutoStart());

                // This is the reverse of the pre out split in saveToDevice. Disabled gives index
                // 0, and enabled gives 2 when fixed and 1 otherwise.
                if (!settings.isPreOutEnabled()) {
                    jcobx_preOut.setSelectedIndex(0);
                } else {
                    jcobx_preOut.setSelectedIndex(settings.isPreOutFixed() ? 2 : 1);
                }

                jcobx_phones.setSelectedIndex(settings.getPhonesMode());

                jsp_distanceLeft.setValue(settings.getDistanceText(0));
                jsp_distanceRight.setValue(settings.getDistanceText(1));
                jsp_distanceSub1.setValue(settings.getDistanceText(2));
                jsp_distanceSub2.setValue(settings.getDistanceText(3));

                jsp_virtualOffsetSub1.setValue(settings.getDelayText(0));
                jsp_virtualOffsetSub2.setValue(settings.getDelayText(2));
                // Phono type, card and gain are loaded independently. The check that ties the
                // phono card to the bypass input runs only when saving.
                jcobx_phonoType.setSelectedIndex(settings.isPhonoMc() ? 1 : 0);
                jcbx_phonoAvailable.setSelected(settings.isPhonoAvailable());
                jcobx_phonoGain.setSelectedIndex(settings.getPhonoGain());
                jcobx_powerOffMode.setSelectedIndex(settings.isPowerOffQuick() ? 1 : 0);

                String[] inputNames = renderer.getInputNames();
                int bypassSelection = jcobx_bypassMode.getSelectedIndex();
                inputsComboBoxModel = new DefaultComboBoxModel(inputNames);
                jcobx_bypassMode.setModel(inputsComboBoxModel);
                // Making the row count equal to the number of inputs lets the drop-down show every
                // input at once.
                jcobx_bypassMode.setMaximumRowCount(inputNames.length);
                // The earlier bypass index is read before the model swap, because the new model
                // starts with its first entry selected. It is put back only when it was past entry
                // 0, still fits the new list and the new first entry is not the literal "None".
                if (bypassSelection > 0 && bypassSelection < inputNames.length && !jcobx_bypassMode.getSelectedItem().equals("None")) {
                    jcobx_bypassMode.setSelectedIndex(bypassSelection);
                }

                boolean bypassEnabled;
                // The enabled state is set by this comparison even when the branch body is
                // skipped, so a count of 0 leaves the bypass options disabled.
                if ((bypassEnabled = settings.getPresetCount() != 0)) {
                    // The stored number is turned back into an input name and selected by that
                    // name, so the selection follows the name and not the position in the new
                    // list.
                    String inputName = renderer.getInputInfo().getInputName(settings.getPresetCount());
                    jcobx_bypassMode.setSelectedItem(inputName);
                }

                jl_dcServo.setEnabled(bypassEnabled);
                jcbx_bypassModeDcServo.setEnabled(bypassEnabled);
                jl_triggerOut.setEnabled(bypassEnabled);
                jcbx_bypassModeTriggerOut.setEnabled(bypassEnabled);
                // The checkbox states are loaded even when the boxes are disabled, so they keep
                // the device's values while no bypass input is chosen.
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
