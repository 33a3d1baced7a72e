/*
 * Opens a web page in the system browser through SystemTools.openUrl. A fileToOpen of 0, set by
 * the URL constructor, opens urlString. The values 1, 2 and 3 each pick a fixed page, in a German
 * version when Carma4Settings.language is "de" and in English otherwise, and any other number
 * opens nothing.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.Carma4Settings;
import de.torratix.tools.SystemTools;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * This class handles the opening of a web browser to display a specified
 * web-page.
 *
 */
public class OpenWebBrowserAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private int fileToOpen;
	private String urlString;
	
	public OpenWebBrowserAction(String name, int fileToOpen) {
		super(name);
		this.fileToOpen = fileToOpen;
	}
	
	public OpenWebBrowserAction(String name, String urlString) {
		super(name);
		this.fileToOpen = 0;
		this.urlString = urlString;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(fileToOpen == 0) {
			SystemTools.openUrl(urlString);
			return;
		}
		// Language is tested together with the number, so "de" with a number outside 1 to 3 falls
		// to the English branch, which also matches none.
		if (Carma4Settings.language.equals("de") && fileToOpen == 1) {
			SystemTools.openUrl("http://www.acme.example/wp-content/uploads/bedienungsanleitung_carma_4__de.pdf");
		} else if (Carma4Settings.language.equals("de") && fileToOpen == 2) {
			SystemTools.openUrl("http://www.acme.example/updates/readme_license/carma_readme_de.html");
		} else if(Carma4Settings.language.equals("de") && fileToOpen == 3) {
			SystemTools.openUrl("http://www.acme.example/wp-content/uploads/carma_tutorial1.pdf");
		} else {
			if(fileToOpen == 1) 
				SystemTools.openUrl("http://en.acme.example/wp-content/uploads/manual_carma_4__en.pdf");
			else if(fileToOpen == 2) 
				SystemTools.openUrl("http://www.acme.example/updates/readme_license/carma_readme_en.html");
			else if(fileToOpen == 3) 
				SystemTools.openUrl("http://en.acme.example/wp-content/uploads/carma_tutorial1_en.pdf");
		}
	}
}
