/*
 * Checks that the three Help menu web links, the About dialog's contact link and the tab popup's
 * "show in file manager" item each end in one call on java.awt.Desktop, in the order they are
 * fired. start swaps Desktop's platform peer for a proxy that logs every call except isSupported
 * into the shared calls list. The single test drives the menus on the event thread, clicks the
 * link inside the About dialog, opens a measurement so a tab exists and uses the tab's popup. It
 * then compares the log with five expected entries.
 */
package de.torratix.carma4.core.action;

import static org.junit.Assert.assertEquals;

import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.component.CarmaTabbedPane;
import de.torratix.carma4.gui.dialog.AboutDialog;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Help menu web links, About links and the tab's "show in file manager": what reaches the OS
 * layer. The test puts a recording stand-in in place of java.awt.Desktop's platform peer (the part
 * that hands on to the OS browser and file manager), so no browser is needed.
 */
public class OpenWebBrowserActionTest {

	/**
	 * The proxy writes to this list from whichever thread calls Desktop, and the test thread reads
	 * it, so the list has to be thread-safe.
	 */
	private static final List<String> calls = new CopyOnWriteArrayList<String>();
	private static JFrame frame;

	@BeforeClass
	public static void start() throws Exception {
		frame = CarmaTestApp.start(false);
		// Unsafe writes the fields directly, which gets past access and final checks that plain
		// reflection enforces.
		Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
		// the X11 desktop peer counts as loaded, whether or not GTK is on this machine
		Class<?> x11Peer = Class.forName("sun.awt.X11.XDesktopPeer");
		for (String name : new String[] { "initExecuted", "nativeLibraryLoaded" }) {
			Field f = x11Peer.getDeclaredField(name);
			unsafe.putBoolean(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), true);
		}
		Object peer = Proxy.newProxyInstance(OpenWebBrowserActionTest.class.getClassLoader(),
				new Class<?>[] { Class.forName("java.awt.peer.DesktopPeer") }, (proxy, method, args) -> {
					if (method.getName().equals("isSupported")) {
						return true;
					}
					calls.add(method.getName() + " " + Arrays.toString(args));
					return method.getReturnType() == boolean.class ? false : null;
				});
		// peer is an instance field of the Desktop singleton, so this uses objectFieldOffset
		// rather than the static-field base and offset used above.
		unsafe.putObject(Desktop.getDesktop(), unsafe.objectFieldOffset(Desktop.class.getDeclaredField("peer")), peer);
	}

	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	@Test(timeout = 120000)
	public void helpAboutAndFileManagerLinksReachTheDesktop() throws Exception {
		// The expected log order follows these clicks, so reordering them means changing the
		// assertion as well.
		CarmaTestApp.onEdt(helpItem("TORRATIX_WEBSITE")::doClick);
		CarmaTestApp.onEdt(helpItem("DOWNLOAD_MANUAL")::doClick);
		CarmaTestApp.onEdt(helpItem("SHOW_README_FAQ")::doClick);

		// About: a click on its contact link
		EventQueue.invokeLater(helpItem("ABOUT")::doClick);
		// The About click is queued without waiting, which leaves the test thread free to wait for
		// the dialog here.
		AboutDialog about = (AboutDialog) CarmaTestApp.waitFor(w -> w instanceof AboutDialog);
		JEditorPane pane = (JEditorPane) CarmaTestApp.find(about, c -> c instanceof JEditorPane);
		CarmaTestApp.onEdt(() -> {
			HTMLDocument.Iterator link = ((HTMLDocument) pane.getDocument()).getIterator(HTML.Tag.A);
			// The loop walks the anchor tags until one has an href that contains "contact".
			while (!String.valueOf(link.getAttributes().getAttribute(HTML.Attribute.HREF)).contains("contact")) {
				link.next();
			}
			try {
				// Adding 1 to the start offset puts the point inside the link text rather than on
				// its edge. The click lands halfway down that character's box, where the editor
				// kit's link handling turns a click into a hyperlink activation.
				Rectangle r = pane.modelToView2D(link.getStartOffset() + 1).getBounds();
				pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
						InputEvent.BUTTON1_DOWN_MASK, r.x, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// The dialog is closed in the same event-thread task, right after the click.
			about.closeDialog();
		});

		// the tab header's popup: show the measurement's folder in the file manager
		File folder = new File(CarmaTestApp.home, "measurements");
		folder.mkdirs();
		// A measurement has to be open so that the tabbed pane has a tab at index 0.
		File file = CarmaTestApp.writeMeasurement(new File(folder, "links.amf"), 100, "LEFT");
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { file }));
		CarmaTestApp.waitForTab(() -> MainWindowController.getInstance().getDataPanel() != null);
		CarmaTabbedPane tabs = (CarmaTabbedPane) CarmaTestApp.find(frame, c -> c instanceof CarmaTabbedPane);
		CarmaTestApp.onEdt(() -> {
			Rectangle r = tabs.getBoundsAt(0);
			// This is a release with popupTrigger set and button 3, at the centre of tab 0, so
			// listeners that check isPopupTrigger on release open the popup.
			tabs.dispatchEvent(new MouseEvent(tabs, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
					r.x + r.width / 2, r.y + r.height / 2, 1, true, MouseEvent.BUTTON3));
		});
		// The popup is looked up in the frame's layered pane, which is where a popup drawn inside
		// the frame is placed.
		JPopupMenu popup = (JPopupMenu) CarmaTestApp.find(frame.getLayeredPane(), c -> c instanceof JPopupMenu);
		JMenuItem show = (JMenuItem) CarmaTestApp.find(popup,
				c -> c instanceof JMenuItem && Localizer.translate("SHOW_IN_EXPLORER").equals(((JMenuItem) c).getText()));
		CarmaTestApp.onEdt(show::doClick);

		// The last entry opens the containing folder, not the .amf file itself.
		assertEquals(Arrays.asList(
				"browse [http://www.vendor.example]",
				"browse [http://en.acme.example/wp-content/uploads/manual_carma_4__en.pdf]",
				"browse [http://www.acme.example/updates/readme_license/carma_readme_en.html]",
				"browse [http://en.sonarvex.example/contact/]",
				"open [" + folder.getPath() + "]"), calls);
	}

	/**
	 * The helper searches every menu for an item whose text equals the translated key. The null
	 * checks skip missing menus and separators, and a key with no match fails the test.
	 */
	private static JMenuItem helpItem(String key) {
		for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
			JMenu menu = frame.getJMenuBar().getMenu(m);
			for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
				if (menu.getItem(i) != null && Localizer.translate(key).equals(menu.getItem(i).getText())) {
					return menu.getItem(i);
				}
			}
		}
		throw new AssertionError("no menu item " + key);
	}
}
