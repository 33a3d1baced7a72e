package de.torratix.carma4.core.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.dialog.CarmaUpdaterDialog;
import de.torratix.tools.SystemTools;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Help → Update check against the stand-in update server of stubs/updates, served on
 * 127.0.0.1:80 under the name updates.example.
 */
public class CarmaUpdateCheckerTest {

	private static final File STUB = new File("stubs/updates");
	private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private static HttpServer server;
	private static JFrame frame;

	@BeforeClass
	public static void startServerAndProgram() throws Exception {
		// the stand-in's zip is built by its own script, as serve.sh does
		assertEquals(0, new ProcessBuilder("bash", new File(STUB, "make-zip.sh").getPath()).inheritIO().start().waitFor());
		serveStub();
		frame = CarmaTestApp.start(false);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		CarmaTestApp.stop();
	}

	private static void serveStub() throws Exception {
		files.put("/updates/updates.xml", Files.readAllBytes(new File(STUB, "updates/updates.xml").toPath()));
		files.put("/updates/Torratix-CARMA-4.7.6.zip", Files.readAllBytes(new File(STUB, "updates/Torratix-CARMA-4.7.6.zip").toPath()));
		server = CarmaTestApp.serveVendorHosts(files);
	}

	@Test(timeout = 120000)
	public void newerVersionIsDownloadedInstalledAndRestarts() throws Exception {
		File installed = new File(SystemTools.getWorkingDirectory(), "update-stand-in.txt");
		try {
			CarmaUpdaterDialog dialog = checkForUpdates(CarmaUpdaterDialog.class);
			assertLabel(dialog, "(4.7.6)");
			CarmaTestApp.click(dialog, "Yes");
			assertLabel(dialog, Localizer.translate("UPDATE_COMPLETE"));

			// the zip's Torratix-CARMA-4 folder is copied into the program folder, the download folder goes
			assertArrayEquals(Files.readAllBytes(new File(STUB, "Torratix-CARMA-4/update-stand-in.txt").toPath()),
					Files.readAllBytes(installed.toPath()));
			assertFalse(new File(SystemTools.getCarmaDir(), "update").exists());

			// Yes now restarts: the launch command runs, then the program exits
			CarmaTestApp.click(dialog, "Yes");
			CarmaTestApp.waitUntil(() -> CarmaTestApp.exitStatus != null);
			assertEquals(Integer.valueOf(0), CarmaTestApp.exitStatus);
			// the caught exit leaves the program running: the dialog is closed for the next test
			CarmaTestApp.onEdt(dialog::dispose);
		} finally {
			installed.delete();
		}
	}

	@Test(timeout = 120000)
	public void olderVersionNoServerAndMissingZip() throws Exception {
		String notAvailable = Localizer.translate("UPDATE_NOT_AVAILABLE");
		try {
			// an entry older than the program's 4.7.5 is no update
			files.put("/updates/updates.xml", new String(files.get("/updates/updates.xml")).replace("4.7.6", "4.7.4").getBytes());
			closeMessage(checkForUpdates(JDialog.class), notAvailable);

			// an entry whose zip is missing: Yes ends in the download error, with Yes/No to retry
			files.put("/updates/updates.xml", Files.readAllBytes(new File(STUB, "updates/updates.xml").toPath()));
			files.remove("/updates/Torratix-CARMA-4.7.6.zip");
			CarmaUpdaterDialog dialog = checkForUpdates(CarmaUpdaterDialog.class);
			CarmaTestApp.click(dialog, "Yes");
			assertLabel(dialog, Localizer.translate("UPDATE_DOWNLOAD_ERROR"));
			CarmaTestApp.click(dialog, "No");
			CarmaTestApp.waitUntil(() -> !dialog.isShowing());

			// a zip cut short downloads but does not extract: the same error, and nothing is installed
			byte[] zip = Files.readAllBytes(new File(STUB, "updates/Torratix-CARMA-4.7.6.zip").toPath());
			files.put("/updates/Torratix-CARMA-4.7.6.zip", Arrays.copyOf(zip, zip.length / 2));
			CarmaUpdaterDialog cutShort = checkForUpdates(CarmaUpdaterDialog.class);
			CarmaTestApp.click(cutShort, "Yes");
			assertLabel(cutShort, Localizer.translate("UPDATE_DOWNLOAD_ERROR"));
			assertFalse(new File(SystemTools.getWorkingDirectory(), "update-stand-in.txt").exists());
			CarmaTestApp.click(cutShort, "No");
			CarmaTestApp.waitUntil(() -> !cutShort.isShowing());

			// with the server down the check says no update is available
			server.stop(0);
			closeMessage(checkForUpdates(JDialog.class), notAvailable);
		} finally {
			server.stop(0);
			serveStub();
		}
	}

	/** Help → Update check, then waits for the dialog it brings. */
	private static <T extends Window> T checkForUpdates(Class<T> type) throws Exception {
		for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
			JMenu menu = frame.getJMenuBar().getMenu(m);
			for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
				JMenuItem item = menu.getItem(i);
				if (item != null && Localizer.translate("UPDATE_CHECK").equals(item.getText())) {
					CarmaTestApp.onEdt(item::doClick);
				}
			}
		}
		return type.cast(CarmaTestApp.waitFor(w -> type.isInstance(w)
				&& (type != JDialog.class || CarmaTestApp.find((Container) w, c -> c instanceof JOptionPane) != null)));
	}

	private static void assertLabel(Container dialog, String text) throws Exception {
		CarmaTestApp.waitUntil(() -> CarmaTestApp.find(dialog, c -> c instanceof JLabel && c.isShowing()
				&& String.valueOf(((JLabel) c).getText()).contains(text)) != null);
	}

	private static void closeMessage(JDialog dialog, String text) throws Exception {
		JOptionPane pane = (JOptionPane) CarmaTestApp.find(dialog, c -> c instanceof JOptionPane);
		assertEquals("<html>" + text + "</html>", pane.getMessage());
		CarmaTestApp.click(dialog, "OK");
		CarmaTestApp.waitUntil(() -> !dialog.isShowing());
	}
}
