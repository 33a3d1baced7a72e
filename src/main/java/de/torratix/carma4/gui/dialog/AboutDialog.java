package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.images.ImageLoader;
import de.torratix.tools.SystemTools;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class AboutDialog extends TorratixDialog
{
	private static final long			serialVersionUID	= 1L;
	/**
	 * Holds the logo and the text side by side, left-aligned with a 10 px gap and 10 px vertical
	 * padding.
	 */
	private final JPanel	contentPanel		= new JPanel();

	public AboutDialog(final TorratixFrame owner)
	{
		super(owner, Localizer.translate("ABOUT"), true);
		getContentPane().setLayout(new BorderLayout());

		contentPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 0));
		contentPanel.setBorder(new EmptyBorder(10, 0, 10, 0));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		// image
		ImageLoader imageLoader = new ImageLoader();
		ImageIcon icon = imageLoader.loadIcon("Torratix_Logo_2015_Large.png");

		// Scales the logo to a fixed 300 x 138 px; area averaging gives a smoother downscale than
		// the default hint.
		ImageIcon scaledIcon = new ImageIcon(icon.getImage().getScaledInstance(300, 138, java.awt.Image.SCALE_AREA_AVERAGING));

		JLabel lblImage = new JLabel();
		lblImage.setIcon(scaledIcon);
		lblImage.setIconTextGap(10);

		contentPanel.add(lblImage);

		// label
		String contactUrl = "";
		String imprintUrl = "";

		// The link targets follow the language setting, and the labels come from de.torratix.rcp.core.util.localization.Localizer.
		if(Carma4Settings.isGerman()){
			contactUrl += "<a href='http://www.sonarvex.example/kontakt/'>"+de.torratix.rcp.core.util.localization.Localizer.translate("CONTACT")+"</a>";
			imprintUrl += "<a href='http://www.sonarvex.example/impressum/'>"+de.torratix.rcp.core.util.localization.Localizer.translate("IMPRINT")+"</a>";
		}else{
			contactUrl += "<a href='http://en.sonarvex.example/contact/'>"+de.torratix.rcp.core.util.localization.Localizer.translate("CONTACT")+"</a>";
			imprintUrl += "<a href='http://en.sonarvex.example/legal-notice/'>"+de.torratix.rcp.core.util.localization.Localizer.translate("IMPRINT")+"</a>";
		}
	
		String licenseUrl = "";
		licenseUrl += "<a href='http://www.sonarvex.example/updates/readme_license/carma_license.html'>"+de.torratix.rcp.core.util.localization.Localizer.translate("LICENSE")+"</a>";

		// Built as one HTML string; the Java version shown is read from the running JVM when the
		// dialog is created.
		String text = "<html><head></head><body>Sonarvex CARMA (<b>C</b>omputer <b>A</b>ided <b>R</b>oo<b>m A</b>nalyser)<br>Version: 4.7.5 | Java Version: " +System.getProperty("java.version")+"<br>Development &amp; Programming: Jonas Berger<br>(c) Copyright Veltrano GmbH & Co. KG.<br>All rights reserved.<br>Visit: <a href='http://www.sonarvex.example'>www.sonarvex.example</a><br><p>"+contactUrl+" | "+imprintUrl+" | "+licenseUrl+"</p></body>";

		// The HTML content type makes the pane parse the text as HTML, and the casts to
		// HTMLDocument below depend on that.
		JEditorPane pane = new JEditorPane(new HTMLEditorKit().getContentType(),text);

		Font font = Carma4Defaults.baseFont;
		// Masking with 0xFFFFFF drops the alpha byte, and %06x pads to six hex digits. Example:
		// pure blue has getRGB 0xFF0000FF, which masks to 0xFF and gives #0000ff.
		String foregroundColor = "#"+String.format("%06x", (Carma4Defaults.foregroundColor.getRGB() & 0xFFFFFF));
		String pane_ForegroundTitle = "body { color: "+foregroundColor+"; font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; }";
		((HTMLDocument)pane.getDocument()).getStyleSheet().addRule(pane_ForegroundTitle);
		// Links get the same colour with no underline, so they blend into the surrounding text.
		String pane_ForegroundA = "a {color: "+foregroundColor+"; text-decoration: none;}";
		((HTMLDocument)pane.getDocument()).getStyleSheet().addRule(pane_ForegroundA);

		pane.setOpaque(false);
		pane.setBorder(null);
		// The pane must be read-only: the HTML kit only fires hyperlink events for a pane that is
		// not editable.
		pane.setEditable(false);
		pane.addHyperlinkListener(new HyperlinkListener()
		{
			@Override
			public final void hyperlinkUpdate(HyperlinkEvent hle)
			{
				// Only clicks act; entering and leaving a link also fire events, and those are
				// ignored.
				if ( HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType()) )
				{
					String url = hle.getURL().toString();
					SystemTools.openUrl(url);
				}
			}
		});

		contentPanel.add(pane);

		// ok button
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttonPane.setBorder(new EmptyBorder(10, 10, 10, 10));

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener()
		{
			@Override
			public final void actionPerformed(ActionEvent ae)
			{
				// Closes the dialog and releases its resources.
				dispose();
			}
		});
		buttonPane.add(okButton);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
	}

}
