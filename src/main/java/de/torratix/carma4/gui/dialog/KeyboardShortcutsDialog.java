/*
 * Shows a read-only HTML page listing keyboard shortcuts, loaded from a resource named after the
 * given language code. The whole resource is read into a string. On macOS the Ctrl key label is
 * rewritten to CMD, except in the Tab shortcut. The text is then styled with the application's
 * base font, foreground colour and grid colour, and shown in a scrollable editor pane. Clicked
 * links are opened through SystemTools, and the OK button closes the dialog.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.core.util.localization.ResourceLocator;
import de.torratix.tools.SystemTools;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;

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

public class KeyboardShortcutsDialog extends TorratixDialog {

    private static final long serialVersionUID = 1L;
    private final JPanel contentPanel = new JPanel();
    /**
     * Language code used both to pick the resource file (e.g. "de" loads shortcuts_de.html) and to
     * choose the Ctrl label to replace.
     */
    private String languageString;

    /*
     * This is an interative dialog displaying the standard keyboard shortcuts
     * defined for the program based on a local html file.
     */
    public KeyboardShortcutsDialog(TorratixFrame frame, String languageString, boolean isMac) {

	super(frame, Localizer.translate("KEYBOARD_SHORTCUTS"), true);

	this.languageString = languageString;
	this.isMac = isMac;

	KeyboardShortcutsDialog dialog = this;

	this.getContentPane().setLayout(new BorderLayout());
	this.contentPanel.setLayout(new BorderLayout());
	this.contentPanel.setBorder(new EmptyBorder(10, 5, 0, 0));
	this.getContentPane().add(this.contentPanel, BorderLayout.CENTER);

	// Stays empty if reading fails with an IOException, so the dialog then opens with a blank page
	// instead of aborting.
	String content = "";

	/*
	 * read the shortcuts from a local file based on the language the program
	 * is running in
	 */
	try {

	    ResourceLocator resourceLocator = new ResourceLocator();
	    URL ressource = resourceLocator.findResource("shortcuts_" + this.languageString + ".html");

	    InputStream inputStream;
	    // The reader decodes with the platform default charset and is read one character at a time
	    // into the buffer.
	    InputStreamReader reader = new InputStreamReader((inputStream = ressource.openStream()));
	    StringBuffer buffer = new StringBuffer();
	    int character;
	    while ((character = reader.read()) != -1) {
		buffer.append((char) character);
	    }

	    inputStream.close();
	    reader.close();

	    content = buffer.toString();

	} catch (MalformedURLException e) {

	    e.printStackTrace();

	} catch (IOException e) {

	    e.printStackTrace();
	}

	/*
	 * replace the ctrl shortcuts with cmd when the program is running on
	 * OS x, except for the tab shortcut.
	 */
	if (this.isMac) {

	    // Example: "[Ctrl] + [C]" becomes "[CMD] + [C]", and the second replace turns "[CMD] +
	    // [Tab]" back into "[Ctrl] + [Tab]"; for German pages the label is "[Strg]".
	    String ctrl = this.languageString.equals("de") ? "[Strg]" : "[Ctrl]";
	    content = content.replace(ctrl, "[CMD]");
	    content = content.replace("[CMD] + [Tab]", ctrl + " + [Tab]");
	}

	JEditorPane editorPane = new JEditorPane(new HTMLEditorKit().getContentType(), content);

	/*
	 * manually adjacting the looks of the editorPane. derivation the font
	 * from settings defined in the foundation classes
	 */
	Font defaultFont = Carma4Defaults.baseFont;
	// Masking with 0x00ffffff drops the alpha byte and %06x pads to six hex digits, so an ARGB
	// value of 0xFF102030 becomes "#102030" for use in CSS.
	String foregroundColor = "#" + String.format("%06x", Carma4Defaults.foregroundColor.getRGB() & 0x00ffffff);
	String gridColor = "#" + String.format("%06x", Carma4Defaults.gridColor.getRGB() & 0x00ffffff);

	String bodyRule = "body { color: " + foregroundColor 
		+ "; font-family: " + defaultFont.getFamily() + "; " + "font-size: " + defaultFont.getSize() + "pt; }";
	((HTMLDocument) editorPane.getDocument()).getStyleSheet().addRule(bodyRule);
	((HTMLDocument) editorPane.getDocument()).getStyleSheet().addRule("table td {border: 1pt solid " + gridColor + "}");
	// Non-opaque so the dialog background shows through behind the HTML text.
	editorPane.setOpaque(false);
	editorPane.setBorder(new EmptyBorder(0, 0, 0, 5));
	editorPane.setEditable(false);
	editorPane.addHyperlinkListener(new HyperlinkListener() {

	    @Override
	    public final void hyperlinkUpdate(HyperlinkEvent event) {
		// Only a click (ACTIVATED) opens the link; hover enter and exit events are ignored.
		if (HyperlinkEvent.EventType.ACTIVATED.equals(event.getEventType())) {
		    String url = event.getURL().toString();
		    SystemTools.openUrl(url);
		}
	    }
	});

	// Moves the caret to the start so the scroll pane opens at the top of the page rather than at
	// its end.
	editorPane.setCaretPosition(0);
	JScrollPane scrollPane = new JScrollPane(editorPane);
	scrollPane.setPreferredSize(new Dimension(600, 450));
	this.contentPanel.add(scrollPane);

	JPanel buttonPanel = new JPanel();
	buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
	buttonPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
	JButton okButton = new JButton("OK");
	okButton.addActionListener(new ActionListener() {

	    @Override
	    public final void actionPerformed(ActionEvent e) {
		dialog.dispose();
	    }
	});
	buttonPanel.add(okButton);
	this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Field initializers run before the constructor body, so this false is overwritten by the
     * constructor's isMac argument despite being declared at the bottom.
     */
    private boolean isMac = false;
}
