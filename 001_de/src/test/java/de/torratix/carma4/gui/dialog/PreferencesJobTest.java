package de.torratix.carma4.gui.dialog;

import static org.junit.Assert.assertEquals;

import de.torratix.carma4.CarmaTestApp;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;

import org.junit.AfterClass;
import org.junit.Test;

/** Preferences: a font size change is written to config.xml and restarts the program. */
public class PreferencesJobTest {

	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	@Test(timeout = 120000)
	public void fontSizeIsSavedAndRestarts() throws Exception {
		JFrame frame = CarmaTestApp.start(false);
		JMenu setup = frame.getJMenuBar().getMenu(3);
		EventQueue.invokeLater(() -> setup.getItem(setup.getItemCount() - 1).doClick());
		PreferencesDialog prefs = (PreferencesDialog) CarmaTestApp.waitFor(w -> w instanceof PreferencesDialog);

		// Design tab: the font size spinner comes first
		JSpinner fontSize = (JSpinner) CarmaTestApp.find(prefs, c -> c instanceof JSpinner);
		CarmaTestApp.onEdt(() -> fontSize.setValue(2));
		CarmaTestApp.click(prefs, "Close");
		Window confirm = CarmaTestApp.waitFor(w -> CarmaTestApp.find(w, c -> c instanceof JOptionPane) != null);
		CarmaTestApp.click(confirm, "Yes");

		CarmaTestApp.waitUntil(() -> CarmaTestApp.exitStatus != null);
		assertEquals(Integer.valueOf(0), CarmaTestApp.exitStatus);
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream(new File(CarmaTestApp.home, "Torratix/CARMA/config.xml"))) {
			config.loadFromXML(in);
		}
		assertEquals("2", config.getProperty("application_font_offset"));
	}
}
