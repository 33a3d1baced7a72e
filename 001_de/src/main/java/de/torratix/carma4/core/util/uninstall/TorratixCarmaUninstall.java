/*
 * Shows a yes/cancel dialog offering to reset the app, deletes the CARMA app-data directory on
 * yes, reports the outcome, and then ends the JVM. The main method sets the platform look before
 * any window exists. It then defers to the Swing event thread, which picks the locale for
 * Localizer, refuses Java versions above 8, installs the Substance skin and only then runs the
 * constructor. All dialogs, messages and the final exit therefore happen inside that one
 * constructor call.
 */
package de.torratix.carma4.core.util.uninstall;

import com.apple.eawt.Application;

import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.images.ImageLoader;
import de.torratix.tools.SystemTools;
import de.torratix.tools.gui.lookandfeel.TorratixDarkSkin;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.io.File;
import java.net.URL;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.pushingpixels.substance.api.SubstanceLookAndFeel;

public class TorratixCarmaUninstall {


	public TorratixCarmaUninstall() {

		String localizedTextInfoMessage = Localizer.translate("UNINSTALL_INFO_TEXT");
		String title = "Torratix CARMA (uninstall/reset)";
		// tiny helper frame at the screen center as dialog parent
		JFrame tempFrame = new JFrame();
		Dimension dim = tempFrame.getToolkit().getScreenSize();
		Point center = new Point(dim.width / 2, dim.height / 2);
		// topLeft equals the screen center, so the 1x1 frame sits there and the option dialog
		// centers on it.
		Point topLeft = new Point(center.x, center.y);
		tempFrame.setSize(new Dimension(1, 1));
		tempFrame.setLocation(topLeft);
		URL iconUrl = getClass().getResource("carma_app_icon.png");
		// A missing icon resource yields a null URL; the frame then gets no icon instead of
		// failing.
		tempFrame.setIconImage(iconUrl != null ? new ImageIcon(iconUrl).getImage() : null);
		tempFrame.setVisible(true);

		String localizedTextCANCEL = Localizer.translate("CANCEL");

		// Returns the index of the chosen option: 0 for YES, 1 for CANCEL, or -1 when the dialog
		// is closed.
		int selection = JOptionPane.showOptionDialog(tempFrame,
				"<html>" + localizedTextInfoMessage + "</html>",
				title,
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.INFORMATION_MESSAGE,
				null,
				new String[]{Localizer.translate("YES"), Localizer.translate("CANCEL")}, localizedTextCANCEL);


		// Only the first option, YES, deletes anything; cancel and closing the window fall through
		// to exit.
		if(selection == 0) {

			// Starts true so that a data directory that does not exist counts as a successful
			// reset.
			boolean b = true;
			File dataDir = SystemTools.getAppDataDir("CARMA", false);
			if(dataDir.exists())b = SystemTools.deleteDirectory(dataDir, true);

			String messageN = b ? Localizer.translate("UNINSTALL_SUCCEEDED") : Localizer.translate("UNINSTALL_FAILED");
			// Popup mit bestaetigung
			int messageType = b  ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE;
			JOptionPane.showMessageDialog(tempFrame, "<html>" + messageN + "</html>", title, messageType);
		}


		// Reached on every path through the constructor, so the JVM ends whether the user
		// confirmed or not.
		System.exit(0);

	}

	public static void main(String[] args) {

		// on the mac use a native menubar if available
		if (SystemTools.getOS() == SystemTools.OS_LIST.MAC) {
			// use the macs native menu bar
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			// These system properties only take effect when set before AWT starts, which is why
			// they precede invokeLater.
			System.setProperty("apple.awt.graphics.EnableQ2DX", "true");
			System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Torratix CARMA ");
			Application macApplication = Application.getApplication();
			macApplication.setDockIconImage((new ImageLoader()).loadImage("torratix_app_icon_large.png"));
		} else {
			// On other systems the frames and dialogs are drawn by the look and feel rather than
			// the native window manager.
			JFrame.setDefaultLookAndFeelDecorated(true);
			JDialog.setDefaultLookAndFeelDecorated(true);
		}
		// on all systems
		System.setProperty("insubstantial.looseTableCellRenderers", "true");



		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					String localeCode = Locale.getDefault().getLanguage().toLowerCase();
					// Any language other than German falls back to English, e.g. "fr" becomes
					// "en".
					if (!localeCode.equals("de")) localeCode = "en";
					Localizer.setLocale(new Locale(localeCode));

					// Java 9 or later shows the error and exits before the skin or any dialog of
					// the uninstaller appears.
					if (SystemTools.getJavaVersion() > 8) {
						JOptionPane.showMessageDialog(null,
								"<html>" + Localizer.translate("ERROR_WRONG_JAVA_VERSION") + "</html>",
								Localizer.translate("ERROR_WRONG_JAVA_VERSION_TITLE"),
								JOptionPane.ERROR_MESSAGE);
						System.exit(0);
					}

					// set the skin
					SubstanceLookAndFeel.setSkin(new TorratixDarkSkin());
					TorratixCarmaUninstall frame = new TorratixCarmaUninstall();
				} catch (Exception e) {
					// An exception here is only printed; System.exit is not reached on that path.
					e.printStackTrace();
				}
			}
		});

	}





}
