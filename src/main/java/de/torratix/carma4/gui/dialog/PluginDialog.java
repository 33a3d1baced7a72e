package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.core.GuiBridge;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.plugin.Plugin;
import de.torratix.carma4.core.plugin.PluginConfig;
import de.torratix.carma4.core.plugin.PluginRegistry;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Dialog, which shows the plugin dialog and does the dirty work to apply the calculation-results to the measurements.
 */
public class PluginDialog extends TorratixDialog {
    private static final long serialVersionUID = 1L;
    /** If all channels have to be processed or only the selected one. */
    private static boolean processAllChannels = false;

    /** Plugin on which this dialog will operate. */
    private Plugin plugin;
    /** Checkbox for processing of all channels. */
    private static JCheckBox jcbx_processAll;
    /** Measurement to apply the plugin to. */
    private CarmaMeasurement meas;
    /** Index of the channel which is to be processed. */
    private int selectedChannnel;
    /** OK button for "apply". */
    private JButton jB_ok;

    /**
     * Constructor, creates a new instance.
     * @param owner
     *            Owner window.
     * @param plugin
     *            Plugin to operate on and show the dialog for.
     */
    private PluginDialog(Frame owner, Plugin plugin) {
        super(owner, Localizer.translate("PROCESSING"));
        this.plugin = plugin;
        // The plugin is registered as current before its settings panel is built. Closing with
        // cancel leaves it registered.
        PluginRegistry.setCurrentPlugin(plugin);

        // create the content-panel
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(10, 10, 0, 10));

        JPanel pluginPanel = this.plugin.createSettingsPanel();
        contentPanel.add(pluginPanel, BorderLayout.CENTER);

        // This checkbox is static, so each new dialog replaces it. applyPlugin reads the checkbox
        // of the most recently built dialog.
        jcbx_processAll = new JCheckBox();
        jcbx_processAll.setText(Localizer.translate("PROCESS_ALL_CHANNELS"));
        // The initial tick comes from the static flag, so the choice carries over from the last
        // applied dialog.
        jcbx_processAll.setSelected(PluginDialog.processAllChannels);
        contentPanel.add(jcbx_processAll, BorderLayout.SOUTH);
        add(contentPanel, BorderLayout.CENTER);

        // add cancel and apply button
        JPanel jP_buttons = new JPanel(new FlowLayout(FlowLayout.CENTER,
                5, 0));
        jP_buttons.setBorder(new EmptyBorder(10, 10, 10, 10));

        jB_ok = new JButton(Localizer.translate("APPLY"));
        jB_ok.setFont(jB_ok.getFont().deriveFont(
                jB_ok.getFont().getStyle()
                        | Font.BOLD));
        // Apply runs only after validation passes. On failure the dialog stays open so the user
        // can correct the settings.
        jB_ok.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                // validate the Plugin
                if (!PluginDialog.this.plugin.validate()) {
                    MainWindowController.getInstance().showMessage(
                            PluginDialog.this.plugin.getErrorMsg(),
                            Localizer.translate("ERROR"),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // if validation was successful -> dispose the window
                PluginDialog.this.dispose();
                // and apply values to the measurements
                applyPlugin();
            }
        });
        jP_buttons.add(jB_ok);

        JButton jB_cancel = new JButton(Localizer.translate("CANCEL"));
        // Cancel copies the OK button's bold font, so that font must be derived first.
        jB_cancel.setFont(jB_ok.getFont()); //use same font
        jB_cancel.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                PluginDialog.this.dispose();
            }
        });
        jP_buttons.add(jB_cancel);

        add(jP_buttons, BorderLayout.SOUTH);

    }

    /**
     * Constructor, creates a new instance and initializes it with the given frame, plugin and measurement. The
     * plugin is applied to the selectedChannel.
     * @param owner
     *            Owner frame.
     * @param plugin
     *            Plugin for this dialog.
     * @param mt
     *            Measurement where to apply the plugin to.
     * @param ch
     *            Index of the channel which will be processed first.
     */
    public PluginDialog(TorratixFrame owner, Plugin plugin, CarmaMeasurement mt, int ch) {
        // meas and selectedChannnel are set only after the private constructor returns.
        // applyPlugin needs both, so it must not be triggered during construction.
        this(owner, plugin);
        this.meas = mt;
        this.selectedChannnel = ch;
    }

    /**
     * Applies the current values of this plugin to the selected measurement. If the checkbox for processing all
     * channels is checked, all the others will be processed too. Afterwards the measurement is marked as changed
     * and handed to the GUI bridge.
     */
    public final void applyPlugin() {
        // Stores the checkbox state in the static flag so the next dialog opens with the same
        // choice.
        PluginDialog.processAllChannels = PluginDialog.jcbx_processAll.isSelected();
        Hashtable<String, float[]> clipboardData = this.plugin.getClipboardData(this.meas, this.selectedChannnel,
                PluginDialog.processAllChannels);

        PluginConfig plCon = new PluginConfig(this.plugin, clipboardData);
        // The undo entry holds the plugin and its clipboard data and is added before the
        // measurement is marked changed.
        this.meas.addUndoData(plCon);

        this.meas.setChanged();

        GuiBridge.getInstance().selectMeasurement(this.meas);
    }

    /**
     * Sets the focus to the "OK" button and make it the default button.
     */
	public final void focusOkButton() {
		// As the default button, Enter in the dialog triggers apply.
		getRootPane().setDefaultButton(jB_ok);
		jB_ok.requestFocus();
	}

}
