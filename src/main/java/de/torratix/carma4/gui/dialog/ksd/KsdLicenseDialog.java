/*
 * Shows the bundled license HTML in a scrollable read-only pane owned by an about dialog, with an
 * OK button that disposes it. The constructor first reads the resource into a string and builds
 * the editor pane from it. It then adds CSS rules for body text and table cell borders from the
 * application defaults, and sends every activated link to the browser.
 */
package de.torratix.carma4.gui.dialog.ksd;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.core.util.localization.ResourceLocator;
import de.torratix.tools.SystemTools;
import de.torratix.tools.gui.TorratixDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Shows the software license
 */
public class KsdLicenseDialog extends TorratixDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * The content panel
	 */
	private final JPanel contentPanel = new JPanel();

	/**
	 * Create the dialog.
	 */
	public KsdLicenseDialog(final AboutKsdDialog parent) {
		super(parent, Localizer.translate("LICENSE"), true);
		// Alias for this, needed because this inside the anonymous OK listener refers to the
		// listener.
		final KsdLicenseDialog dialog = this;
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(10, 5, 0, 0));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		// Starts empty so that, if reading throws an IOException or MalformedURLException, the
		// pane is still built and shows an empty document; the exception is only printed.
		String htmlString = "";
		try {
			// read the license text from the bundled resource
			final ResourceLocator resLoc = new ResourceLocator();
			final URL url = resLoc.findResource("ksd_license.html");
			final InputStream is = url.openStream();
			final InputStreamReader isr = new InputStreamReader(is);

			// The text is read one char at a time through an InputStreamReader, which decodes
			// bytes with the platform default charset.
			final StringBuffer sb = new StringBuffer();
			int ch;

			// transform html into String
			while ((ch = isr.read()) != -1) {
				sb.append((char) ch);
			}

			is.close();
			isr.close();

			htmlString = sb.toString();
		} catch (final MalformedURLException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}

		final JEditorPane textPane = new JEditorPane(new HTMLEditorKit().getContentType(), htmlString);

		final Font f = Carma4Defaults.baseFont;
		final String fg = new StringBuilder().append("#").append(String.format("%06x", Carma4Defaults.foregroundColor.getRGB() & 0xFFFFFF)).toString();
		// Same hex conversion as the foreground: the alpha byte is masked off and the rest printed
		// as six lowercase hex digits, so red 16, green 32, blue 48 gives #102030.
		final String grid = new StringBuilder().append("#").append(String.format("%06x", Carma4Defaults.gridColor.getRGB() & 0xFFFFFF)).toString();

		final String bodyRule = new StringBuilder().append("body { color: ").append(fg).append("; font-family: ").append(f.getFamily())
				.append("; font-size: ").append(f.getSize()).append("pt; }").toString();
		// Each table cell gets a one-point solid border in the grid color.
		final String tableStyle = new StringBuilder().append("table td {border: 1pt solid ").append(grid).append("}").toString();
		((HTMLDocument) textPane.getDocument()).getStyleSheet().addRule(bodyRule);
		((HTMLDocument) textPane.getDocument()).getStyleSheet().addRule(tableStyle);

		textPane.setOpaque(false);
		// Five pixels of right padding keep the text clear of the scroll pane's right edge.
		textPane.setBorder(new EmptyBorder(0, 0, 0, 5));
		textPane.setEditable(false);
		textPane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(final HyperlinkEvent event) {
				if (HyperlinkEvent.EventType.ACTIVATED.equals(event.getEventType())) {
					// open the browser
					final String url = event.getURL().toString();
					// Unlike the about dialog there is no https check here: every activated link,
					// whatever its scheme, goes to the browser.
					SystemTools.openUrl(url);
				}
			}
		});
		// scroll to beginning
		textPane.setCaretPosition(0);

		final JScrollPane textScrollPane = new JScrollPane(textPane);
		// The preferred size of 600 by 450 pixels makes a long license scroll inside the pane
		// rather than stretching the dialog to fit the whole document.
		textScrollPane.setPreferredSize(new Dimension(600, 450));
		contentPanel.add(textScrollPane);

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
