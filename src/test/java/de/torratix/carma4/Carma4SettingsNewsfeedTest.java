package de.torratix.carma4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.torratix.carma4.gui.MainWindowController;
import de.torratix.rcp.core.util.localization.Localizer;

import java.awt.Container;
import java.awt.Window;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * The newsfeed at start, read from the stand-in of http://www.vendor.example/newsfeed/newsfeed.xml
 * (stubs/updates) served on 127.0.0.1:80.
 * The program starts once, in the first test (by name); the newsfeed box of the preferences is
 * kept for the next start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Carma4SettingsNewsfeedTest {

	private static final String TOMORROW = LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
	private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private static HttpServer server;

	@BeforeClass
	public static void serveFeed() throws Exception {
		// newest item first, as the feed lists them
		files.put("/newsfeed/newsfeed.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<newsfeed>\n"
				+ "\t<item><date>" + TOMORROW + "</date><default>Newest item</default><mobile>Newest</mobile></item>\n"
				+ "\t<item><date>20240101</date><default>Older item</default><mobile>Older</mobile></item>\n"
				+ "</newsfeed>\n").getBytes("UTF-8"));
		server = CarmaTestApp.serveVendorHosts(files);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		CarmaTestApp.stop();
	}

	@Test(timeout = 120000)
	public void newestItemShowsOnceAndIsRemembered() throws Exception {
		CarmaTestApp.start(false);
		// the first check of a start takes today as the last date, so the item of tomorrow is newer
		JDialog dialog = (JDialog) CarmaTestApp.waitFor(w -> message(w) != null);
		assertEquals("<html>Newest item</html>", message(dialog));
		CarmaTestApp.click(dialog, "OK");
		CarmaTestApp.waitUntil(() -> !dialog.isShowing());

		// the next check, as the next start makes it, shows nothing
		assertNull(checkNewsfeed());

		CarmaTestApp.exit();
		Properties config = CarmaTestApp.config();
		assertEquals(TOMORROW, config.getProperty("last_newsfeed_date"));
	}

	@Test(timeout = 120000)
	public void newsfeedBoxIsKeptForTheNextStart() throws Exception {
		// a newer item than the one shown
		String feed = new String(files.get("/newsfeed/newsfeed.xml"), "UTF-8");
		files.put("/newsfeed/newsfeed.xml", feed.replace(TOMORROW, LocalDate.now().plusDays(2).format(DateTimeFormatter.BASIC_ISO_DATE)).getBytes("UTF-8"));
		clickNewsfeedBox(true);
		CarmaTestApp.exit();
		assertEquals("false", CarmaTestApp.config().getProperty("show_newsfeed"));
		// the next start reads the settings, then checks the feed
		CarmaTestApp.onEdt(() -> Carma4Settings.getInstance().loadSettings());
		assertNull(checkNewsfeed());

		clickNewsfeedBox(false);
		CarmaTestApp.exit();
		CarmaTestApp.onEdt(() -> Carma4Settings.getInstance().loadSettings());
		Carma4Settings.getInstance().checkNewsfeed();
		JDialog dialog = (JDialog) CarmaTestApp.waitFor(w -> message(w) != null);
		assertEquals("<html>Newest item</html>", message(dialog));
		CarmaTestApp.click(dialog, "OK");
		CarmaTestApp.waitUntil(() -> !dialog.isShowing());
	}

	/** Setup → Preferences, the newsfeed box on the advanced tab (shown as ticked or not), one click, Close. */
	private static void clickNewsfeedBox(boolean ticked) throws Exception {
		Window prefs = CarmaTestApp.openPreferences(MainWindowController.getInstance().getFrame());
		JCheckBox box = (JCheckBox) CarmaTestApp.besideLabel(prefs, Localizer.translate("PREFERENCES_NEWSFEED_TEXT"));
		CarmaTestApp.onEdt(() -> {
			assertEquals(ticked, box.isSelected());
			box.doClick();
		});
		CarmaTestApp.click(prefs, "Close");
		CarmaTestApp.waitUntil(() -> !prefs.isShowing());
	}

	@Test(timeout = 120000)
	public void noServerShowsNothing() throws Exception {
		Carma4Settings.getInstance().getApplicationPrefs().putInt("last_newsfeed_date", 20230101);
		server.stop(0);
		assertNull(checkNewsfeed());
	}

	/** Runs the check as start2 does and gives the message it showed, if any. */
	private static Object checkNewsfeed() throws Exception {
		Carma4Settings.getInstance().checkNewsfeed();
		CarmaTestApp.onEdt(() -> { });
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && message(w) != null) {
				return message(w);
			}
		}
		return null;
	}

	private static Object message(Window w) {
		JOptionPane pane = (JOptionPane) CarmaTestApp.find((Container) w, c -> c instanceof JOptionPane);
		return pane == null ? null : pane.getMessage();
	}
}
