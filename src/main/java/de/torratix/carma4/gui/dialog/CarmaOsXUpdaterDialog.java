/*
 * Shows a one-off dialog that tells the user which update version is available and where to
 * download it. The constructor builds everything. It makes an HTML pane with the version text, a
 * clickable download link built from a language-dependent host and the update's file name, and a
 * closing paragraph, plus an OK button. Clicking the link hands its URL to SystemTools.openUrl. OK
 * or closing the window hides and disposes the dialog. The constructor ends by showing the dialog,
 * so with modal set it returns only after the dialog is closed.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.update.FileUpdate;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.tools.SystemTools;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Dialog that shows where to download an offered update.
 */
public class CarmaOsXUpdaterDialog extends JDialog {

  /**
   * UID
   */
  private static final long serialVersionUID = 1L;

  /**
   * Supplies the version shown in the texts and the file name used in the download link; assigned
   * once in the constructor.
   */
  private FileUpdate updateDeviceItem;

  /**
   * Container for the content.
   */
  private JPanel contentPanel;

  /**
   * Info text and icon.
   */
  private JPanel jp_infoState;

  /**
   * The button panel.
   */
  private JPanel jp_btnYesBtnNo;

  /**
   * Text label.
   */
  private JLabel jl_infoState;

  /**
   * The message to display.
   */
  private String stringStartUpdate;

  /**
   * Default constructor.
   */
  public CarmaOsXUpdaterDialog() {
    // Builds no content, so a dialog made this way is empty apart from disposing itself on close.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }

  /**
   * Constructs the update info dialog.
   * 
   * @param ownerframe owning frame
   * @param modal modal or non-modal
   * @param updateItem info about the update
   */
  public CarmaOsXUpdaterDialog(TorratixFrame ownerframe, boolean modal, FileUpdate updateItem) {
    // Modality follows the modal argument.
    super(ownerframe, Localizer.translate("INFO"), modal);

    updateDeviceItem = updateItem;

    // Closing is handled by the listener below rather than the default operation, so it hides and
    // then disposes the dialog, the same as the OK button.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        setVisible(false);
        dispose();
      }
    });


    // Kept so the anonymous listeners can reach the dialog, since this inside them refers to the
    // listener.
    final CarmaOsXUpdaterDialog dialog = this;

    contentPanel = new JPanel(new BorderLayout(0, 0));
    contentPanel.setBorder(new EmptyBorder(10, 10, 5, 10));
    getContentPane().setLayout(new BorderLayout(0, 0));
    getContentPane().add(contentPanel, BorderLayout.CENTER);

    // **********************************************************
    // INFO STATE
    // **********************************************************
    jp_infoState = new JPanel(new GridLayout(0, 1, 0, 0));

    // The html wrapper makes the JLabel render the text as HTML; for a version 4.2 the result
    // reads "<html>…(4.2) …</html>" between the two translated parts.
    StringBuilder sb = new StringBuilder();
    sb.append("<html>");
    sb.append(de.torratix.carma4.core.util.localization.Localizer.translate("UPDATE_CONFIRM_INIT"));
    sb.append(" (");
    sb.append(updateDeviceItem.getVersion());
    sb.append(") ");
    sb.append(de.torratix.carma4.core.util.localization.Localizer.translate("UPDATE_CONFIRM_INIT2"));
    sb.append("</html>");
    stringStartUpdate = sb.toString();

    jl_infoState = new JLabel();
    // Uses the look-and-feel's standard information icon, as option panes do.
    jl_infoState.setIcon(UIManager.getIcon("OptionPane.infoIcon"));
    jp_infoState.add(jl_infoState);

    jp_btnYesBtnNo = new JPanel();
    jp_btnYesBtnNo.setBorder(new EmptyBorder(10, 0, 10, 0));
    jp_btnYesBtnNo.setLayout(new FlowLayout(FlowLayout.CENTER));

    JButton jbtn_ok = new JButton(Localizer.translate("OK"));
    jbtn_ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
        dialog.dispose();
      }
    });
    jp_btnYesBtnNo.add(jbtn_ok);

    jl_infoState.setText(stringStartUpdate);
    // **********************************************************

    // Setup the html dialog content:
    String hostLocation = Carma4Settings.isGerman() ? "http://www.acme.example/" : "http://en.acme.example/";

    // The file name is appended directly after the host string, so it must be a path relative to
    // that host; the link shows the same URL it points to.
    String filePath = hostLocation + updateDeviceItem.getFileName();
    String link = "<a href='" + filePath + "'>" + filePath + "</a>";

    StringBuilder content = new StringBuilder();
    // Text order: intro, the version in parentheses, the platform-specific sentence, the link in
    // its own paragraph, then a second translated paragraph.
    String body = content.append("<html><head></head><body>")
        .append(de.torratix.carma4.core.util.localization.Localizer.translate("UPDATE_CONFIRM_INIT")).append(" ").append("(")
        .append(updateDeviceItem.getVersion()).append(") ")
        .append(de.torratix.carma4.core.util.localization.Localizer.translate("UPDATE_CONFIRM_INIT_OSX")).append("<p>").append(link)
        .append("</p><p>").append(de.torratix.carma4.core.util.localization.Localizer.translate("UPDATE_CONFIRM_INIT_OSX2"))
        .append("</p></body>").toString();

    // Passing the HTMLEditorKit content type makes the pane parse body as HTML, so its document is
    // an HTMLDocument, which the casts below depend on.
    JEditorPane editorPane = new JEditorPane(new HTMLEditorKit().getContentType(), body);
    Font font = Carma4Defaults.baseFont;

    // getRGB returns ARGB; masking with 0x00FFFFFF drops alpha and %06x pads to six hex digits, so
    // 0xFF0000FF becomes "#0000ff"; the link rule reuses the colour without underline so links
    // blend into the text.
    String bodyRule =
        "body { color: " +
        "#" + String.format("%06x", Carma4Defaults.foregroundColor.getRGB() & 0x00FFFFFF) +
        "; font-family: " + font.getFamily() +
        "; font-size: " + font.getSize() + "pt; }";
    ((HTMLDocument) editorPane.getDocument()).getStyleSheet().addRule(bodyRule);
    ((HTMLDocument) editorPane.getDocument()).getStyleSheet().addRule("a {color: " + "#" +
        String.format("%06x", Carma4Defaults.foregroundColor.getRGB() & 0x00FFFFFF) +
        "; text-decoration: none;}");
    // Transparent, borderless and read-only so the pane looks like a label; Swing's HTML kit only
    // fires link activations when the pane is not editable.
    editorPane.setOpaque(false);
    editorPane.setBorder(null);
    editorPane.setEditable(false);
    editorPane.addHyperlinkListener(new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent e) {

        // Only a click (ACTIVATED) opens the URL; hover ENTERED and EXITED events are ignored.
        if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
          String url = e.getURL().toString();

          SystemTools.openUrl(url);
        }
      }
    });
    // Text goes at the top and the OK button at the bottom.
    contentPanel.add(editorPane, BorderLayout.NORTH);
    contentPanel.add(jp_btnYesBtnNo, BorderLayout.SOUTH);

    // Packing first gives the final size, which setLocationRelativeTo needs to centre the dialog
    // on the owner.
    pack();
    setResizable(false);
    setLocationRelativeTo(ownerframe);
    // When modal, this call blocks the constructor until the dialog is closed.
    this.setVisible(true);
  }

}
