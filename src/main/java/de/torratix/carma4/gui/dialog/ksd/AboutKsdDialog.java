/*
 * Builds an about box from an icon label and a read-only HTML pane, with an OK button in the south
 * area that disposes the dialog. The HTML is assembled from localized link labels, fixed product
 * text and the running Java version. It is then styled with CSS rules taken from the application's
 * default font and foreground color. Activated links either go to the browser or open a
 * KsdLicenseDialog owned by this dialog.
 */
package de.torratix.carma4.gui.dialog.ksd;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.images.ImageLoader;
import de.torratix.tools.SystemTools;
import de.torratix.tools.gui.TorratixDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A simple about dialog
 */
public class AboutKsdDialog extends TorratixDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * The content panel
	 */
	private final JPanel contentPanel = new JPanel();

	/**
	 * Create the dialog.
	 */
	public AboutKsdDialog(JFrame parent) {
		super(parent, Localizer.translate("ABOUT"), true);
		// Alias for this, because inside the anonymous listeners below this refers to the listener
		// object.
		final AboutKsdDialog dialog = this;
		getContentPane().setLayout(new BorderLayout());

		// Ten pixels of horizontal gap separate the icon label from the text pane, with no
		// vertical gap.
		contentPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 0));
		contentPanel.setBorder(new EmptyBorder(10, 0, 10, 0));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		final ImageIcon icon = new ImageLoader().loadIcon("ksd_audio.png");
		final JLabel aboutLabel = new JLabel();
		dialog.setBackground(new Color(255, 255, 255));
		aboutLabel.setIcon(icon);
		aboutLabel.setIconTextGap(10);
		contentPanel.add(aboutLabel);
		final String imprint = new StringBuilder().append("<a href='https://speaker-vendor.example/imprint/'>").append(Localizer.translate("IMPRINT"))
				.append("</a>").toString();
		final String license = new StringBuilder().append("<a href='http://www.carma-vendor.example/updates/readme_license/carma_license.html'>")
				.append(Localizer.translate("LICENSE")).append("</a>").toString();
		// The Java version comes from the running JVM's java.version property, so it shows the
		// runtime in use rather than a fixed value.
		final String textStr = new StringBuilder().append("<html><head></head><body>").append("<b>SPK - Final FR </b><br>Version: 1.0 | Java Version: ")
				.append(System.getProperty("java.version"))
				.append("<br>Development &amp; Programming: Jan Muster<br>(c) Copyright Sample Sound<br>All rights reserved.<br>")
				.append("Visit: <a href='https://www.speaker-vendor.example'>www.speaker-vendor.example</a><br>")
				.append("<p>").append(imprint).append(" | ").append(license).append("</p></body>").toString();

		final JEditorPane textPane = new JEditorPane(new HTMLEditorKit().getContentType(), textStr);

		final Font f = Carma4Defaults.baseFont;
		// getRGB packs alpha into the top byte; masking with 0xFFFFFF keeps only red, green and
		// blue, and %06x pads to six hex digits, so red 0, green 128, blue 255 becomes #0080ff.
		final String fg = new StringBuilder().append("#").append(String.format("%06x", Carma4Defaults.foregroundColor.getRGB() & 0xFFFFFF)).toString();

		final String bodyRule = new StringBuilder().append("body { color: ").append(fg).append("; font-family: ").append(f.getFamily())
				.append("; font-size: ").append(f.getSize()).append("pt; }").toString();
		// Links get the same color as the body text and no underline, so they read like plain
		// text.
		final String styleAnker = new StringBuilder().append("a {color: ").append(fg).append("; text-decoration: none;}").toString();
		((HTMLDocument) textPane.getDocument()).getStyleSheet().addRule(bodyRule);
		((HTMLDocument) textPane.getDocument()).getStyleSheet().addRule(styleAnker);

		// Not opaque, so the pane paints no background of its own and the panel behind it shows
		// through.
		textPane.setOpaque(false);
		textPane.setBorder(null);
		textPane.setEditable(false);
		textPane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(final HyperlinkEvent event) {
				if (HyperlinkEvent.EventType.ACTIVATED.equals(event.getEventType())) {
					// https links open in the browser, others show the license dialog
					final String url = event.getURL().toString();
					// The license anchor's address does not start with https, so activating it
					// falls to the else branch and opens the license dialog in place of a browser.
					if (url.startsWith("https")) {
						SystemTools.openUrl(url);
					} else {
						new KsdLicenseDialog(dialog).showDialog();
					}
				}
			}
		});
		contentPanel.add(textPane);

		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		final JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent arg0) {
				dialog.dispose();
			}
		});
		buttonPanel.add(okButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	}
}
