/*
 * Shows an error dialog for a renderer that failed to sync, picking the message from the
 * renderer's connection status: 1, 2 or anything else. For status 1 it also shows a port spinner
 * whose value is stored per renderer UDN in AppConfig as soon as it changes. Both buttons dispose
 * the dialog and then hand control to SelectRendererAction, either retrying the same UDN or
 * reopening renderer selection. The renderer constructor must read the status and UDN before init
 * runs, because init branches on them.
 */
package de.torratix.rcp.java.gui.dialog.shared;

import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.java.action.upnp.SelectRendererAction;
import de.torratix.rcp.java.AppConfig;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SyncErrorDialog extends JDialog {
  private static final long serialVersionUID = 2246300887697919891L;
  private final JPanel contentPanel = new JPanel();
  /**
   * Stays 0 when the no-argument constructor is used, so init then shows the generic error text.
   */
  private int syncError;
  /**
   * Key for the stored port and the renderer to retry. It stays empty when no renderer is given.
   */
  private String udn = "";

  /**
   * Launch the application.
   */
  public static void main(final String[] args) {
    try {
      final SyncErrorDialog dialog = new SyncErrorDialog();
      dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      dialog.setVisible(true);
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Create the dialog.
   */
  public SyncErrorDialog() {
    init();
    this.pack();
  }

  public SyncErrorDialog(TorratixFrame owner, boolean modal, TorratixRenderer renderer) {
    super(owner, Localizer.translate("SYNC_ERROR_DIALOG_TITLE"), true);
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    // Both fields are read here, before init builds the widgets, because init decides the text and
    // the port panel from them.
    syncError = renderer.getConnectionStatus();
    udn = renderer.getUdn();
    init();
    pack();
    setResizable(false);
    setLocationRelativeTo(owner);
    // The dialog is modal, so this call blocks and the constructor returns only after the dialog
    // has been closed.
    setVisible(true);
  }

  private void init() {
    getContentPane().setLayout(new BorderLayout());
    contentPanel.setBorder(new EmptyBorder(10, 10, 5, 10));
    getContentPane().add(contentPanel, BorderLayout.CENTER);
    contentPanel.setLayout(new BorderLayout(0, 0));

    final JPanel panel = new JPanel();
    contentPanel.add(panel, BorderLayout.NORTH);
    panel.setLayout(new GridLayout(0, 1, 0, 0));

    String labelText;
    if(syncError == 1) {
      labelText = Localizer.translate("SYNC_ERROR_DIALOG_TEXT1");
    } else if(syncError == 2) {
      labelText = Localizer.translate("SYNC_ERROR_DIALOG_TEXT2");
    } else {
      labelText = Localizer.translate("SYNC_ERROR_DIALOG_TEXT");
    }

    // Wrapping the text in html lets the label render it as HTML, so long messages wrap instead of
    // staying on one line.
    final JLabel lblNewLabel = new JLabel("<html>" + labelText + "</html>");
    lblNewLabel.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
    panel.add(lblNewLabel);

    // The port spinner appears only for status 1. Added without a constraint, the panel takes the
    // CENTER slot of contentPanel's BorderLayout, below the message in NORTH.
    if(syncError == 1) {
      final JPanel panel_1 = new JPanel();
      panel_1.setBorder(new EmptyBorder(10, 0, 0, 0));
      contentPanel.add(panel_1);
      panel_1.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
      final JLabel lblWhatPortIs = new JLabel(Localizer.translate("SYNC_ERROR_DIALOG_PORT"));
      panel_1.add(lblWhatPortIs);
      final JSpinner spinner = new JSpinner();
      int port = AppConfig.getInstance().getPort(udn);
      // Ports are limited to 50000–59999 in steps of 1, and the stored port is the starting value.
      // SpinnerNumberModel requires that starting value to lie inside this range.
      spinner.setModel(new SpinnerNumberModel(port, 50000, 59999, 1));
      // The pattern "#####" shows the number without a grouping separator, e.g. 50000 rather than
      // 50,000.
      spinner.setEditor(new JSpinner.NumberEditor(spinner, "#####"));
      spinner.addChangeListener(new ChangeListener() {
        public void stateChanged(final ChangeEvent event) {
          // Each spinner step writes the port straight to AppConfig, with no confirm step, so the
          // retry button uses the latest value.
          final int newPort = ((SpinnerNumberModel) spinner.getModel()).getNumber().intValue();
          AppConfig.getInstance().setPort(udn, newPort);
        }
      });
      panel_1.add(spinner);
    }

    {
      final JPanel panel_1 = new JPanel();
      panel_1.setBorder(new EmptyBorder(10, 0, 10, 0));
      panel_1.setLayout(new FlowLayout(FlowLayout.CENTER));
      getContentPane().add(panel_1, BorderLayout.SOUTH);
      {
        final JButton btnRetry = new JButton(Localizer.translate("SYNC_ERROR_DIALOG_BTN_RETRY"));
        btnRetry.addActionListener(new ActionListener() {
          public void actionPerformed(final ActionEvent e) {
            // Only close the dialog and hand over control to SelectRendererAction
            dispose();
            // The dialog is disposed first, so renderer switching starts with this dialog already
            // closed.
            SelectRendererAction.switchRenderer(udn, true);
          }
        });
        panel_1.add(btnRetry);
      }
      {
        final JButton btnRestartSelectRenderer = new JButton(Localizer.translate("MENU_SELECT_MEDIA_RENDERER"));
        btnRestartSelectRenderer.addActionListener(new ActionListener() {
          public void actionPerformed(final ActionEvent e) {
            // Only close the dialog and hand over control to SelectRenderer Action
            dispose();
            // Discards the failed renderer and lets the user choose one from the selection frame
            // instead.
            SelectRendererAction.selectRendererFromFrame();
          }
        });
        panel_1.add(btnRestartSelectRenderer);
      }
    }
  }

}
