/*
 * Drives the first-start mode dialog three times in one application run, choosing KSD, then DNX,
 * then DEFAULT, and checks the flags, frame title, menus and preference each choice leaves behind.
 * Between steps the dialog is reopened by queuing handleStartMode on the event thread. The order
 * matters, because the DEFAULT step checks that flags set by the two earlier choices survive.
 */
package de.torratix.carma4.gui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.audio.CarmaSweep;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.dialog.ksd.KsdFinalFrDialog;

import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JRadioButton;

import org.junit.AfterClass;
import org.junit.Test;

/** First start without config.xml: the mode dialog's KSD, DNX and DEFAULT choices. */
public class FirstStartModeTest {

	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	@Test(timeout = 120000)
	public void ksdThenDnxThenDefault() throws Exception {
		JFrame frame = CarmaTestApp.start(true);
		// Checked before any choice, so the later KSD title shows the change came from the dialog.
		assertFalse(frame.getTitle().contains("KSD"));
		choose("KSD_MODE");
		// KSD mode: title, Tools -> KSD bm tools, and the KSD dialog of the start
		Window ksd = CarmaTestApp.waitFor(w -> w instanceof KsdFinalFrDialog);
		// Closes the dialog the KSD choice opens, on the event thread, before the title and menus
		// are read.
		CarmaTestApp.onEdt(() -> ((KsdFinalFrDialog) ksd).closeDialog());
		assertTrue(Carma4Settings.KSD_MODE);
		assertEquals("Torratix CARMA 4 - KSD bm mode", frame.getTitle());
		// Menu index 2 and item index 2 are positions in the bar as built, so a reordered menu
		// breaks these lookups even if the item still exists.
		JMenu tools = frame.getJMenuBar().getMenu(2);
		assertTrue(tools.getItem(2).isEnabled());
		assertEquals("KSD bm tools", tools.getItem(2).getText());

		// DNX mode: online mode, network actions, SIGNAL_GENERATION pref
		EventQueue.invokeLater(() -> MainWindowController.getInstance().handleStartMode());
		// handleStartMode was only queued, so choose waits for the dialog to appear rather than
		// expecting it open.
		choose("DNX_MODE");
		CarmaTestApp.waitUntil(() -> Carma4Settings.enableExtendedMode);
		// An empty event-thread task; once it has run, the events queued before it have been
		// handled, so menu state changed there is visible.
		CarmaTestApp.onEdt(() -> { });
		JMenu setup = frame.getJMenuBar().getMenu(3);
		assertTrue(CarmaTestApp.find(setup.getPopupMenu(), c -> c instanceof javax.swing.JMenuItem
				&& "Menu rescan network".equals(((javax.swing.JMenuItem) c).getText())).isEnabled());
		// The preference holds the enum ordinal, and the default -1 makes a missing key fail the
		// comparison.
		assertEquals(CarmaSweep.SweepGeneration.INTERNAL_DNX.ordinal(),
				Carma4Settings.getInstance().getApplicationPrefs().getInt("SIGNAL_GENERATION", -1));

		// DEFAULT mode changes nothing
		EventQueue.invokeLater(() -> MainWindowController.getInstance().handleStartMode());
		choose("DEFAULT_MODE");
		assertTrue(Carma4Settings.KSD_MODE);
		assertTrue(Carma4Settings.enableExtendedMode);
	}

	/**
	 * The radio button is matched by its action command, which equals the mode key passed in.
	 * Waiting until the dialog is gone keeps the next step from finding this same dialog again.
	 */
	private static void choose(String mode) throws Exception {
		FirstStartDialog dialog = (FirstStartDialog) CarmaTestApp.waitFor(w -> w instanceof FirstStartDialog);
		JRadioButton button = (JRadioButton) CarmaTestApp.find(dialog, c -> c instanceof JRadioButton && mode.equals(((JRadioButton) c).getActionCommand()));
		CarmaTestApp.onEdt(() -> button.setSelected(true));
		CarmaTestApp.click(dialog, "OK");
		CarmaTestApp.waitUntil(() -> !dialog.isShowing());
	}
}
