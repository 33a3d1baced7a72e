package de.torratix.carma4.gui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.CarmaApp;
import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.action.OpenAction;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.panels.DataPanel;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Preferences: a font size change is written to config.xml and restarts the program; the next
 * start (a child JVM in the same home) uses it; Restore defaults there deletes config.xml and
 * compensation.tmp and restarts. Before that, the frequency domain x min list, beside its label,
 * moves the open frequency panel's left end at once and is kept as well.
 */
public class PreferencesJobTest {

	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	@Test(timeout = 120000)
	public void fontSizeIsSavedAndRestarts() throws Exception {
		JFrame frame = CarmaTestApp.start(false);
		int labelFont = UIManager.getFont("Label.font").getSize();
		File file = CarmaTestApp.writeMeasurement(new File(CarmaTestApp.home, "prefs.amf"), 100, "LEFT");
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { file }));
		CarmaTestApp.waitForTab(() -> MainWindowController.getInstance().getDataPanel() != null);
		DataPanel freq = MainWindowController.getInstance().getDataPanel();
		PreferencesDialog prefs = CarmaTestApp.openPreferences(frame);

		// Defaults tab: the x min list beside its label, 5 Hz instead of 20 Hz
		JComboBox list = (JComboBox) CarmaTestApp.besideLabel(prefs, Localizer.translate("FREQUENCY_DOMAIN_XMIN"));
		JTabbedPane tabs = (JTabbedPane) CarmaTestApp.find(prefs, c -> c instanceof JTabbedPane);
		float[] xmin = new float[1];
		CarmaTestApp.onEdt(() -> {
			tabs.setSelectedComponent(list.getParent());
			Component label = list.getParent().getComponent(0); // the tab's first row
			assertTrue(list.isShowing() && list.getY() == label.getY() && list.getX() > label.getX());
			assertEquals(20f, freq.getViewRange()[0], 0f);
			list.setSelectedItem("5 Hz");
			xmin[0] = freq.getViewRange()[0];
		});
		assertEquals(5f, xmin[0], 0f);

		// Design tab: the font size spinner comes first
		JSpinner fontSize = (JSpinner) CarmaTestApp.find(prefs, c -> c instanceof JSpinner);
		CarmaTestApp.onEdt(() -> fontSize.setValue(2));
		CarmaTestApp.click(prefs, "Close");
		Window confirm = CarmaTestApp.waitFor(w -> CarmaTestApp.find(w, c -> c instanceof JOptionPane) != null);
		CarmaTestApp.click(confirm, "Yes");

		CarmaTestApp.waitUntil(() -> CarmaTestApp.exitStatus != null);
		assertEquals(Integer.valueOf(0), CarmaTestApp.exitStatus);
		Properties config = CarmaTestApp.config();
		assertEquals("2", config.getProperty("application_font_offset"));
		assertEquals("0", config.getProperty("FREQUENCY_DOMAIN_XMIN"));
		File compensation = new File(CarmaTestApp.home, "Torratix/CARMA/compensation.tmp");
		assertTrue(compensation.isFile());

		// the next start, in its own working folder (the relaunch it runs finds no program there)
		File dir = Files.createTempDirectory("carma-next").toFile();
		File out = new File(dir, "out.txt");
		Process next = new ProcessBuilder(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.desktop/sun.swing=ALL-UNNAMED", "-Duser.home=" + CarmaTestApp.home.getPath(),
				"-cp", ManagementFactory.getRuntimeMXBean().getClassPath(), NextStart.class.getName()))
				.directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		assertTrue("next start still running", next.waitFor(90, TimeUnit.SECONDS));
		String log = new String(Files.readAllBytes(out.toPath()));
		assertEquals(log, 0, next.exitValue());
		assertTrue(log, log.contains("label font " + (labelFont + 2)));
		assertFalse(new File(CarmaTestApp.home, "Torratix/CARMA/config.xml").exists());
		assertFalse(compensation.exists());
	}

	/** The next start: notes its label font, then Setup -> Preferences -> Restore defaults, Yes, Yes. */
	public static class NextStart {
		public static void main(String[] args) throws Exception {
			CarmaApp.main(new String[0]);
			JFrame frame = (JFrame) CarmaTestApp.waitFor(w -> w instanceof JFrame && ((JFrame) w).getJMenuBar() != null);
			System.out.println("label font " + UIManager.getFont("Label.font").getSize());
			PreferencesDialog prefs = CarmaTestApp.openPreferences(frame);
			CarmaTestApp.click(prefs, "Restore defaults");
			for (int i = 0; i < 2; i++) {
				Window confirm = CarmaTestApp.waitFor(w -> CarmaTestApp.find(w, c -> c instanceof JOptionPane) != null);
				CarmaTestApp.click(confirm, "Yes");
				CarmaTestApp.waitUntil(() -> !confirm.isShowing());
			}
		}
	}
}
