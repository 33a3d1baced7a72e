/*
 * Starts the application with the argument debug=4 and walks the Help and Debug menus. It opens
 * and closes the keyboard shortcuts and About dialogs, applies a debug level through its dialog,
 * and reads the memory info message. Menus and items are found by their visible text, so a renamed
 * label fails with an AssertionError naming it. Clicks are queued on the event thread and the
 * windows they open are awaited.
 */
package de.torratix.carma4.gui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.CarmaTestApp;
import de.torratix.rcp.core.util.DebugFlags;

import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.Test;

/** Help: keyboard shortcuts, About; started with debug level 4: Debug menu, level dialog, memory info. */
public class HelpJobTest {

	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	@Test(timeout = 120000)
	public void showsHelpAndDebugDialogs() throws Exception {
		// the program's argument key=value sets the debug level
		JFrame frame = CarmaTestApp.start(false, "debug=4");
		// Read straight after start, before any dialog can change the level.
		assertEquals(4, DebugFlags.logLevel);

		JMenuBar bar = frame.getJMenuBar();
		JMenu help = menu(bar, "Help");
		// The click is queued rather than run here, so a dialog it opens cannot hold up the test
		// thread, which waits for the window instead.
		EventQueue.invokeLater(() -> item(help, "Keyboard shortcuts").doClick());
		Window shortcuts = CarmaTestApp.waitFor(w -> w instanceof KeyboardShortcutsDialog);
		CarmaTestApp.onEdt(() -> ((KeyboardShortcutsDialog) shortcuts).closeDialog());

		EventQueue.invokeLater(() -> item(help, "About").doClick());
		Window about = CarmaTestApp.waitFor(w -> w instanceof AboutDialog);
		CarmaTestApp.onEdt(() -> ((AboutDialog) about).closeDialog());

		JMenu debug = menu(bar, "Debug");
		EventQueue.invokeLater(() -> item(debug, "Set Debug Level").doClick());
		Window level = CarmaTestApp.waitFor(w -> w instanceof DebugSetupDialog);
		// Ticks the first check box found; after Apply the level becomes the LOGGER flag OR-ed
		// with the starting 4.
		CarmaTestApp.onEdt(() -> ((JCheckBox) CarmaTestApp.find(level, c -> c instanceof JCheckBox)).setSelected(true));
		CarmaTestApp.click(level, "Apply");
		CarmaTestApp.waitUntil(() -> DebugFlags.logLevel == (DebugFlags.LOGGER | 4));

		EventQueue.invokeLater(() -> item(debug, "Show Memory Info").doClick());
		// The memory info has no dialog class of its own, so its window is recognised by the
		// JOptionPane inside it.
		Window memory = CarmaTestApp.waitFor(w -> CarmaTestApp.find(w, c -> c instanceof JOptionPane) != null);
		JLabel text = (JLabel) CarmaTestApp.find(memory, c -> c instanceof JLabel && ((JLabel) c).getText().contains("Max memory"));
		assertTrue(text.getText().contains("M"));
		CarmaTestApp.click(memory, "OK");
	}

	/**
	 * Returns the first top-level menu whose text matches; throws AssertionError when none does.
	 */
	private static JMenu menu(JMenuBar bar, String text) {
		for (int i = 0; i < bar.getMenuCount(); i++) {
			if (text.equals(bar.getMenu(i).getText())) {
				return bar.getMenu(i);
			}
		}
		throw new AssertionError("no menu " + text);
	}

	private static JMenuItem item(JMenu menu, String text) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			// getItem returns null for separators and other non-item components, which are
			// skipped.
			if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + text);
	}
}
