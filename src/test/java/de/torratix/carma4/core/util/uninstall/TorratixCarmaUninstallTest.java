/*
 * Tests the reset tool's two answers from a settings tree written into a temporary home before
 * each test: a CARMA folder holding config.xml and an empty update folder, next to a FinalFr
 * folder holding a presets file. Each test starts the tool's main, waits for its confirmation
 * message by the translated text, and clicks a button. Yes must remove the CARMA folder, keep
 * FinalFr, show a success message and exit with status 0 after OK. Cancel must exit with status 0
 * and leave every file in place.
 */
package de.torratix.carma4.core.util.uninstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.util.localization.CarmaI18n;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reset tool, started through its own main in a fresh home folder; its System.exit is caught.
 */
public class TorratixCarmaUninstallTest {

	private static File home;
	private File carmaDir;
	private File finalFrDir;

	@BeforeClass
	public static void catchExit() throws Exception {
		// One temporary home is shared by both tests, so each test rewrites the tree it needs
		// before running.
		home = Files.createTempDirectory("carma-uninstall").toFile();
		// before SystemTools reads it
		System.setProperty("user.home", home.getPath());
		CarmaTestApp.catchExit();
	}

	@AfterClass
	public static void stop() {
		// Clears the JVM-wide security manager once this class has finished.
		System.setSecurityManager(null);
	}

	@Before
	public void writeSettings() throws Exception {
		// Cleared so that the wait on exitStatus sees this test's exit and not the one left by the
		// test before.
		CarmaTestApp.exitStatus = null;
		carmaDir = new File(home, "Torratix/CARMA");
		finalFrDir = new File(home, "Torratix/FinalFr");
		// The tree is written again before every test because the Yes test deletes the CARMA
		// folder and JUnit does not fix the test order here.
		new File(carmaDir, "update").mkdirs();
		finalFrDir.mkdirs();
		Files.write(new File(carmaDir, "config.xml").toPath(), "config".getBytes());
		Files.write(new File(finalFrDir, "ksd_presets.tmp").toPath(), "presets".getBytes());
	}

	@Test(timeout = 120000)
	public void yesDeletesTheSettingsFolderAndSaysSo() throws Exception {
		TorratixCarmaUninstall.main(new String[0]);
		Window ask = waitForMessage("UNINSTALL_INFO_TEXT");
		CarmaTestApp.click((Container) ask, CarmaI18n.getValue("YES"));

		Window done = waitForMessage("UNINSTALL_SUCCEEDED");
		assertFalse(carmaDir.exists());
		// The reset removes only the CARMA folder; its sibling FinalFr folder and its file must
		// survive.
		assertTrue(new File(finalFrDir, "ksd_presets.tmp").isFile());
		CarmaTestApp.click((Container) done, "OK");
		CarmaTestApp.waitUntil(() -> CarmaTestApp.exitStatus != null);
		assertEquals(Integer.valueOf(0), CarmaTestApp.exitStatus);
	}

	@Test(timeout = 120000)
	public void cancelChangesNothing() throws Exception {
		TorratixCarmaUninstall.main(new String[0]);
		Window ask = waitForMessage("UNINSTALL_INFO_TEXT");
		CarmaTestApp.click((Container) ask, CarmaI18n.getValue("CANCEL"));
		CarmaTestApp.waitUntil(() -> CarmaTestApp.exitStatus != null);
		assertEquals(Integer.valueOf(0), CarmaTestApp.exitStatus);
		assertTrue(new File(carmaDir, "config.xml").isFile());
		assertTrue(new File(carmaDir, "update").isDirectory());
	}

	/** Waits for the message of this key (the tool loads its texts on the event thread). */
	private static Window waitForMessage(String key) throws Exception {
		return CarmaTestApp.waitFor(w -> {
			JOptionPane pane = (JOptionPane) CarmaTestApp.find((Container) w, c -> c instanceof JOptionPane);
			// Matches the exact message: the key's text wrapped in html tags, so a different
			// message or a partial match does not count.
			return pane != null && ("<html>" + CarmaI18n.getValue(key) + "</html>").equals(pane.getMessage());
		});
	}
}
