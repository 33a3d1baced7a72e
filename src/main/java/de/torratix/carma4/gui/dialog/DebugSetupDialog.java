/*
 * Lets the user choose which debug outputs are on; they are stored as flags in the static
 * DebugFlags.logLevel. init builds one checkbox per flag, each checked when its bit is set in the
 * current value. Apply rebuilds the value from the checked boxes, sets the root logger level from
 * the logger box, stores the value and disposes the dialog. Cancel disposes without changing
 * anything. The owner constructor shows the dialog straight away; when modal, it returns only
 * after Apply or Cancel.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.rcp.core.util.DebugFlags;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Dialog for selecting the debug output flags.
 */
public class DebugSetupDialog extends JDialog {

  /**
   * UID
   */
  private static final long serialVersionUID = 2246300887697919891L;

  /**
   * Content panel in the dialog.
   */
  private final JPanel contentPanel = new JPanel();

  /**
   * Logger debug output
   */
  private JCheckBox jcbx_logger;

  /**
   * Render XML Communication
   */
  private JCheckBox jcbx_renderer_xml;

  /**
   * Server xml communication
   */
  private JCheckBox jcbx_server_xml;

  /**
   * Tunnel data send
   */
  private JCheckBox jcbx_tunnel_send;

  /**
   * Virtual streaming client
   */
  private JCheckBox jcbx_vsc;

  /**
   * Tunnel data received
   */
  private JCheckBox jcbx_tunnel_received;

  /**
   * Tunnel data volume/ping cmd
   */
  private JCheckBox jcbx_tunnel_volume;

  /**
   * Default constructor.
   */
  public DebugSetupDialog() {
    // Builds and packs the content but neither shows nor positions the dialog.
    init();
    pack();
  }

  /**
   * Initializes the dialog for its use.
   * 
   * @param owner owning frame
   * @param modal is modal or non-modal?
   */
  public DebugSetupDialog(TorratixFrame owner, boolean modal) {
    // Modality follows the modal argument.
    super(owner, "Debug Settings", modal);
    // Closing the window disposes it without storing anything, just like Cancel.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    init();
    pack();
    setResizable(false);
    setLocationRelativeTo(owner);
    this.setVisible(true);
  }

  /**
   * Internal initialization method for the dialog.
   */
  private void init() {
    getContentPane().setLayout(new BorderLayout());
    contentPanel.setBorder(new EmptyBorder(10, 10, 5, 10));
    getContentPane().add(contentPanel, BorderLayout.CENTER);
    contentPanel.setLayout(new BorderLayout(0, 0));

    {
      JPanel optionPanel = new JPanel();
      contentPanel.add(optionPanel, BorderLayout.NORTH);
      // One column with as many rows as there are components and a 10-pixel vertical gap between
      // them.
      optionPanel.setLayout(new GridLayout(0, 1, 0, 10));
      {
        JLabel lblSelectTheDebug = new JLabel("Select the Debug Level");
        // ORing in Font.BOLD keeps any existing style bits; the size grows by two points.
        lblSelectTheDebug
            .setFont(lblSelectTheDebug.getFont().deriveFont(lblSelectTheDebug.getFont().getStyle() | Font.BOLD,
                lblSelectTheDebug.getFont().getSize() + 2f));
        optionPanel.add(lblSelectTheDebug);

        jcbx_logger = new JCheckBox("Logger Output (UPnP & Tunnel Connection Info)");
        // The box starts checked only when the LOGGER bit is set in the current flags; the other
        // boxes follow the same pattern with their own flags.
        jcbx_logger.setSelected((DebugFlags.logLevel & DebugFlags.LOGGER) != 0);
        optionPanel.add(jcbx_logger);

        jcbx_renderer_xml = new JCheckBox("Media Renderer XML-Communication");
        jcbx_renderer_xml.setSelected((DebugFlags.logLevel & DebugFlags.RENDERER_XML) != 0);
        optionPanel.add(jcbx_renderer_xml);

        jcbx_server_xml = new JCheckBox("Media Server XML-Communication");
        jcbx_server_xml.setSelected((DebugFlags.logLevel & DebugFlags.SERVER_XML) != 0);
        optionPanel.add(jcbx_server_xml);

        jcbx_tunnel_send = new JCheckBox("Acme Tunnel - Data send");
        jcbx_tunnel_send.setSelected((DebugFlags.logLevel & DebugFlags.TUNNEL_SEND) != 0);
        optionPanel.add(jcbx_tunnel_send);

        jcbx_tunnel_received = new JCheckBox("Acme Tunnel - Data received");
        jcbx_tunnel_received.setSelected((DebugFlags.logLevel & DebugFlags.TUNNEL_RECEIVED) != 0);
        optionPanel.add(jcbx_tunnel_received);

        jcbx_tunnel_volume = new JCheckBox("Acme Tunnel - Volume/Ping CMD");
        jcbx_tunnel_volume.setSelected((DebugFlags.logLevel & DebugFlags.TUNNEL_VOLUME) != 0);
        optionPanel.add(jcbx_tunnel_volume);

        jcbx_vsc = new JCheckBox("Virtual Streaming Client XML-Communication");
        jcbx_vsc.setSelected((DebugFlags.logLevel & DebugFlags.VSC) != 0);
        optionPanel.add(jcbx_vsc);
      }
    }
    {
      JPanel buttonPane = new JPanel();
      buttonPane.setBorder(new EmptyBorder(10, 0, 10, 0));
      buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
      // The buttons go on the dialog's own content pane, below contentPanel, not inside it.
      getContentPane().add(buttonPane, BorderLayout.SOUTH);
      {
        JButton okButton = new JButton("Apply");
        okButton.addActionListener(new ActionListener() {

          public void actionPerformed(ActionEvent e) {
            // Each checked box adds its constant exactly once, so with distinct bit constants the
            // sum equals ORing them together.
            int debugFlags = 0;
            if (jcbx_logger.isSelected()) {
              debugFlags += DebugFlags.LOGGER;
            }

            // At this point debugFlags holds only the logger box's share, so the root logger ("")
            // gets INFO or WARNING based on that box alone. The check must stay before the other
            // flags are added.
            Logger l = Logger.getLogger("");
            if (debugFlags == 1) {
              l.setLevel(Level.INFO);
            } else {
              l.setLevel(Level.WARNING);
            }

            if (jcbx_renderer_xml.isSelected()) {
              debugFlags += DebugFlags.RENDERER_XML;
            }

            if (jcbx_server_xml.isSelected()) {
              debugFlags += DebugFlags.SERVER_XML;
            }

            if (jcbx_tunnel_send.isSelected()) {
              debugFlags += DebugFlags.TUNNEL_SEND;
            }

            if (jcbx_tunnel_received.isSelected()) {
              debugFlags += DebugFlags.TUNNEL_RECEIVED;
            }

            if (jcbx_tunnel_volume.isSelected()) {
              debugFlags += DebugFlags.TUNNEL_VOLUME;
            }

            if (jcbx_vsc.isSelected()) {
              debugFlags += DebugFlags.VSC;
            }

            // init reads this static value, so reopening the dialog shows the flags applied here.
            DebugFlags.logLevel = debugFlags;

            dispose();
          }
        });
        buttonPane.add(okButton);
      }
      {
        JButton cancelButton = new JButton(Localizer.translate("CANCEL"));
        cancelButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Cancel disposes the dialog without touching the flags.
            DebugSetupDialog.this.dispose();
          }
        });
        buttonPane.add(cancelButton);
      }
    }
  }

}
