package de.torratix.rcp.java.gui.dialog.shared;

import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;
import de.torratix.tools.gui.JTextFieldLimit;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Lets the user rename the settings stored on the selected renderer. Setting numbers are shown
 * from 1, and array indexes run from 0.
 */
public class EditSettingsNamesDialog extends TorratixDialog{
  /**
   * Serial UID
   */
  private static final long serialVersionUID = 1L;
  /**
   * Content panel
   */
  private final JPanel contentPanel = new JPanel();
  /**
   * Current list of names for the settings in the playing renderer
   */
  private String[] settingsNames;
  /**
   * Modified list of names for the settings in the playing renderer
   */
  private String[] newSettingsNames;
  /**
   * Numbers for the Settings (not sth. like a City- or Zip-Code ;)
   */
  private String[] cobx_settingNumbers;
  /**
   * Textfield listing the name of the newly selected setting for editing
   */
  private JTextField oldTextField;
  /**
   * Textfield in which the old name is changed to the new
   */
  private JTextField newTextField;
  /**
   * Index of the selected setting in the combobox
   */
  private int selectedIndex = 0;
  /**
   * Comobox for the changing of the settings
   */
  private JComboBox comboBox;
  /**
   * Model for the settings combo box
   */
  private static DefaultComboBoxModel comboBoxModel;

  /**
   * Instance starter
   *
   * @param owner
   * @param modal
   * @param settingsNames
   */
  public EditSettingsNamesDialog(final TorratixFrame owner, final boolean modal, final String[] settingsNames) {
    super(owner, Localizer.translate("BTN_EDIT_SETTING_NAMES_TOOLTIP"), true);
    // The caller's array is kept, not copied, so Apply updates it in place.
    this.settingsNames = settingsNames;
    final EditSettingsNamesDialog thisDialog = this;

    newSettingsNames = new String[settingsNames.length];
    cobx_settingNumbers = new String[settingsNames.length];


    // Counts from 1 so the combo label is the setting number while slot i-1 holds its name; 3
    // names give "1", "2", "3". At least one name is needed, since slot 0 is read below.
    for (int i=1;i<=settingsNames.length;++i)
    {
      newSettingsNames[i-1] = settingsNames[i-1];
      cobx_settingNumbers[i-1] = String.valueOf(i);
    }

    // Waiting dialog - while a new setting is written to the device and queried anew
    thisDialog.getGlassPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));

    thisDialog.getContentPane().setLayout(new BorderLayout());
    contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    thisDialog.getContentPane().add(contentPanel, BorderLayout.CENTER);
    GridBagLayout gbl_contentPanel = new GridBagLayout();
    contentPanel.setLayout(gbl_contentPanel);

    // ComboBox to choose the setting to be edited

    comboBoxModel = new DefaultComboBoxModel(cobx_settingNumbers);

    comboBox = new JComboBox(comboBoxModel);
    comboBox.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {

        // selectedIndex still holds the previous selection here, so the typed name is saved to the
        // setting being left before the fields switch.
        final int preSelection = comboBox.getSelectedIndex();

        newSettingsNames[selectedIndex] = newTextField.getText();

        selectedIndex = preSelection;		                  // index is the selected settings number minus one

        oldTextField.setText(settingsNames[preSelection]);
        newTextField.setText(newSettingsNames[preSelection]);

      }
    });

    final JLabel lblSettingNumber = new JLabel(Localizer.translate("SETTING_NUMBER"));
    final GridBagConstraints gbc_lblSettingNumber = new GridBagConstraints();
    gbc_lblSettingNumber.fill = GridBagConstraints.BOTH;
    gbc_lblSettingNumber.insets = new Insets(0, 0, 5, 10);
    gbc_lblSettingNumber.gridx = 0;
    gbc_lblSettingNumber.gridy = 0;
    contentPanel.add(lblSettingNumber, gbc_lblSettingNumber);

    final GridBagConstraints gbc_comboBox = new GridBagConstraints();
    gbc_comboBox.insets = new Insets(0, 0, 5, 0);
    gbc_comboBox.fill = GridBagConstraints.BOTH;
    gbc_comboBox.gridx = 1;
    gbc_comboBox.gridy = 0;
    contentPanel.add(comboBox, gbc_comboBox);

    // For the current names
    final JLabel lblSettingName = new JLabel(Localizer.translate("SETTING_OLD_NAME"));
    final GridBagConstraints gbc_lblSettingName = new GridBagConstraints();
    gbc_lblSettingName.insets = new Insets(0, 0, 5, 10);
    gbc_lblSettingName.fill = GridBagConstraints.BOTH;
    gbc_lblSettingName.gridx = 0;
    gbc_lblSettingName.gridy = 1;
    contentPanel.add(lblSettingName, gbc_lblSettingName);

    oldTextField = new JTextField();
    // The document must be set before the text, because setDocument replaces any text already in
    // the field.
    oldTextField.setDocument(new JTextFieldLimit(12));
    oldTextField.setText(settingsNames[0]);
    oldTextField.setColumns(7);
    oldTextField.setEditable(false);
    final GridBagConstraints gbc_oldTextField = new GridBagConstraints();
    gbc_oldTextField.insets = new Insets(0, 0, 5, 0);
    gbc_oldTextField.gridx = 1;
    gbc_oldTextField.gridy = 1;
    contentPanel.add(oldTextField, gbc_oldTextField);

    // For the new Name
    final JLabel lblNewName = new JLabel(Localizer.translate("SETTING_NEW_NAME"));
    final GridBagConstraints gbc_lblNewName = new GridBagConstraints();
    gbc_lblNewName.fill = GridBagConstraints.BOTH;
    gbc_lblNewName.insets = new Insets(0, 0, 0, 10);
    gbc_lblNewName.gridx = 0;
    gbc_lblNewName.gridy = 2;
    contentPanel.add(lblNewName, gbc_lblNewName);

    newTextField = new JTextField();
    newTextField.setDocument(new JTextFieldLimit(12));
    newTextField.setText(newSettingsNames[0]);
    newTextField.setColumns(7);
    final GridBagConstraints gbc_newTextField = new GridBagConstraints();
    gbc_newTextField.gridx = 1;
    gbc_newTextField.gridy = 2;
    contentPanel.add(newTextField, gbc_newTextField);

    {
      final JPanel buttonPane = new JPanel();
      buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
      thisDialog.getContentPane().add(buttonPane, BorderLayout.SOUTH);
      {
        final JButton apply = new JButton(Localizer.translate("SYNC"));
        apply.addActionListener(new ActionListener() {
          public void actionPerformed(final ActionEvent e) {

            // Waiting dialog - while a new setting is written to the device and queried anew
            thisDialog.getGlassPane().setVisible(true);

            // Saving the changes in the newly selected settings to the list
            final int preSelection = comboBox.getSelectedIndex();
            // Stores the name being edited for the current setting, so the device also receives an
            // unsaved edit.
            newSettingsNames[selectedIndex] = newTextField.getText();

            selectedIndex = preSelection;		                  // index is the selected settings number minus one
            oldTextField.setText(settingsNames[preSelection]);
            newTextField.setText(newSettingsNames[preSelection]);

            // Writing the changed names to the device
            final TorratixRenderer playingRenderer = (TorratixRenderer) RendererManager.getInstance().getSelectedRenderer();
            // Sends the whole name array to the device, changed or not.
            playingRenderer.getSettingsManager().setSettingNames(newSettingsNames);

            // After the write, the old names match the new ones, so the read-only field shows what
            // the device now holds.
            for (int i=0;i<newSettingsNames.length;++i) settingsNames[i] = newSettingsNames[i];

            // Refresh the text fields with the updated names

            final int help_preSelection = comboBox.getSelectedIndex();
            newSettingsNames[selectedIndex] = newTextField.getText();

            selectedIndex = help_preSelection;		                  // index is the selected settings number minus one

            oldTextField.setText(settingsNames[help_preSelection]);
            newTextField.setText(newSettingsNames[help_preSelection]);

            // Sent only after the names are written, and with the renderer's current settings
            // number.
            playingRenderer.sendCommandArgs(21, -1,
                playingRenderer.getSettingsManager().getCurrentSettingsNumber());


            // Only reached if nothing above throws; otherwise the wait cursor stays up.
            thisDialog.getGlassPane().setVisible(false);
          }
        });
        buttonPane.add(apply);
        // Enter triggers Apply.
        thisDialog.getRootPane().setDefaultButton(apply);
      }
      {
        // Close only hides the dialog, while the window's close box disposes it.
        final JButton stornieren = new JButton(Localizer.translate("CLOSE"));
        stornieren.addActionListener(new ActionListener() {
          public void actionPerformed(final ActionEvent e) {

            thisDialog.setVisible(false);

          }
        });
        buttonPane.add(stornieren);
      }

    }

    final EditSettingsNamesDialog dialog = this;
    thisDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    dialog.pack();
  }
}
