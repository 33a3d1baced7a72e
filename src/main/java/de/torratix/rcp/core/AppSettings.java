package de.torratix.rcp.core;

import java.io.File;

import de.torratix.rcp.core.util.MediaXmlParser;

/**
 * Static settings of the remote and UPnP code. Carma4Settings.loadSettings (or AppConfig.loadSettings)
 * fills them from the preferences; the defaults below hold until then.
 */
public final class AppSettings {
	/** UPnP search time in ms (pref upnp_search_time, 1000-9000). */
	public static int pollMs = 3000;
	/** Sync reply timeout in ms (pref torratix_renderer_sync_timeout, 1000-3000). */
	public static int timeoutMs = 2000;
	/** Ordinal of UpnpController.UPNP_IP_ADDRESS_MODES (pref upnp_ip_address_mode). */
	public static int ipAddressMode = 0;
	/** Periodic UPnP search and subscription renewal (pref upnp_keep_alive). */
	public static boolean keepAlive = false;
	public static boolean saveLastRcpPath = true;
	public static boolean remainingDuration = false;
	public static int albumArtMode = 2;
	public static boolean libraryGridView = true;
	/** Ordinal of MediaRenderer.PlaylistMode. */
	public static int playlistMode = 0;
	/** Library view mode, 0-3. */
	public static int viewMode = 0;
	/** Length at which bookmark names are cut. */
	public static int titleCutLength = 30;
	/** Most items a playlist keeps. */
	public static int maxItems = 1000;
	/** Icon height a server icon must exceed to be taken at once. */
	public static int iconHeightThreshold = 120;
	/** Duration text shown for image items. */
	public static String durationText = "";
	public static boolean stripLeadingZeros = false;
	/** The renderer list must hold more ready renderers than this for an automatic selection. */
	public static int readyRendererThreshold = 0;
	public static boolean debug = false;

	private static String language = "en";
	private static File dataDir;
	private static String defaultUdn = "";

	public static void setLanguage(String lang) {
		language = lang;
	}

	public static String getLanguage() {
		return language;
	}

	public static void setDataDir(File dir) {
		dataDir = dir;
	}

	/**
	 * Stores the UDN of the preferred renderer (pref DefaultUDN).
	 */
	public static void setDefaultUdn(String udn) {
		defaultUdn = udn;
	}

	/**
	 * Loads the bookmarks from the data directory; the file name is not given by the code, and a
	 * missing file leaves the bookmark store empty.
	 */
	public static void loadBookmarks() {
		File file = new File(dataDir, "bookmarks.xml");
		if (file.isFile()) {
			MediaXmlParser.getInstance().loadBreadcrumbs(file);
		}
	}
}
