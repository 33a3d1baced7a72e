/*
 * Drives the running program through two exit attempts on one opened measurement that is marked
 * changed. The first attempt uses the last item of the first menu and cancels the save prompt, so
 * the program must keep running and write no config. The second sends a window-closing event and
 * answers "No", so the program must exit with status 0. After that exit, the config must hold the
 * frame geometry, and the recent-files list and compensation file must exist in the CARMA folder.
 * The steps depend on each other in this order because the second attempt relies on the first
 * having left the program open.
 */
package de.torratix.carma4.core.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.Test;

/** Exit: refused when the save prompt of a changed tab is cancelled; else saves and ends. */
public class ExitJobTest {

	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	@Test(timeout = 120000)
	public void exitIsRefusedOnCancelThenSavesAndEnds() throws Exception {
		JFrame frame = CarmaTestApp.start(false);
		File file = CarmaTestApp.writeMeasurement(new File(CarmaTestApp.home, "exit.amf"), 100, "LEFT");
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { file }));
		CarmaTestApp.waitForTab(() -> MainWindowController.getInstance().getDataPanel() != null);
		// Marking the selected measurement as changed is what makes each exit attempt show a save
		// prompt at all.
		CarmaTestApp.onEdt(() -> MeasurementSelection.getInstance().getSelected().setChanged());
		File carmaDir = new File(CarmaTestApp.home, "Torratix/CARMA");

		// File -> Exit, save prompt cancelled: the program stays
		JMenu fileMenu = frame.getJMenuBar().getMenu(0);
		// The last item of the first menu is taken to be Exit. It is clicked through invokeLater
		// because the modal prompt it opens would block a call that waits for the event thread.
		EventQueue.invokeLater(() -> fileMenu.getItem(fileMenu.getItemCount() - 1).doClick());
		Window cancelled = prompt();
		CarmaTestApp.click(cancelled, "Cancel");
		CarmaTestApp.waitUntil(() -> !cancelled.isShowing());
		// This pause gives a wrongly accepted exit time to set the exit status, so the null check
		// that follows can actually catch it.
		Thread.sleep(500);
		assertNull(CarmaTestApp.exitStatus);
		assertTrue(frame.isShowing());
		// No width in the config shows that nothing was written when the exit was refused.
		assertNull(CarmaTestApp.config().getProperty("app_width"));

		// the close box, changes not saved: geometry, prefs, recent files and compensation are written
		EventQueue.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		// "No" discards the changes but still lets the exit go on, unlike "Cancel".
		CarmaTestApp.click(prompt(), "No");
		CarmaTestApp.waitUntil(() -> CarmaTestApp.exitStatus != null);
		assertEquals(Integer.valueOf(0), CarmaTestApp.exitStatus);
		// The stored width must equal the frame's current width exactly, compared as its decimal
		// string.
		assertEquals(Integer.toString(frame.getWidth()), CarmaTestApp.config().getProperty("app_width"));
		assertNotNull(CarmaTestApp.config().getProperty("app_pos_x"));
		assertTrue(new File(carmaDir, "recent_files.xml").isFile());
		assertTrue(new File(carmaDir, "compensation.tmp").isFile());
	}

	/**
	 * Returns the first window that contains a JOptionPane, which is how each save prompt is found
	 * whatever its title.
	 */
	private static Window prompt() throws Exception {
		return CarmaTestApp.waitFor(w -> CarmaTestApp.find(w, c -> c instanceof JOptionPane) != null);
	}

}
