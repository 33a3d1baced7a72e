/*
 * Makes a first start of the program and accepts the first-start dialog's default, then checks
 * that the menu bar has at least six menus with File first. It opens a generated two-channel
 * measurement, paints its data panel into an offscreen image, and exits through File → Exit. The
 * exit must give status 0 and leave config.xml and recent_files.xml under Torratix/CARMA in the
 * home folder.
 */
package de.torratix.carma4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.core.action.OpenAction;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.dialog.FirstStartDialog;
import de.torratix.carma4.gui.panels.DataPanel;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

import org.junit.AfterClass;
import org.junit.Test;

public class CarmaAppStartTest {

	@AfterClass
	public static void stop() {
		// Clearing the exit-catching security manager lets the test JVM end.
		CarmaTestApp.stop();
	}

	@Test
	public void startsOpensDrawsAndExits() throws Exception {
		JFrame frame = CarmaTestApp.start(true);
		// first start: the mode dialog comes up, default mode is taken
		FirstStartDialog dialog = (FirstStartDialog) CarmaTestApp.waitFor(w -> w instanceof FirstStartDialog);
		CarmaTestApp.click(dialog, "OK");
		CarmaTestApp.waitUntil(() -> !dialog.isShowing());

		JMenuBar menuBar = frame.getJMenuBar();
		assertTrue(menuBar.getMenuCount() >= 6);
		assertEquals("File", menuBar.getMenu(0).getText());

		// Each of LEFT and RIGHT gets its impulse at sample 100.
		File file = CarmaTestApp.writeMeasurement(new File(CarmaTestApp.home, "start.amf"), 100, "LEFT", "RIGHT");
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { file }));
		CarmaTestApp.waitForTab(() -> MainWindowController.getInstance().getDataPanel() != null);
		DataPanel panel = MainWindowController.getInstance().getDataPanel();
		BufferedImage image = new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB);
		CarmaTestApp.onEdt(() -> {
			// An explicit size lets the panel lay out and paint without being shown. Anything
			// paint throws comes back through onEdt.
			panel.setSize(800, 500);
			panel.paint(image.getGraphics());
		});

		CarmaTestApp.exit();
		assertEquals(Integer.valueOf(0), CarmaTestApp.exitStatus);
		File carmaDir = new File(CarmaTestApp.home, "Torratix/CARMA");
		assertTrue(new File(carmaDir, "config.xml").isFile());
		assertTrue(new File(carmaDir, "recent_files.xml").isFile());
		assertNotNull(panel);
	}
}
