package de.torratix.rcp.java;

import de.torratix.rcp.core.Settings;
import de.torratix.rcp.core.upnp.devices.MediaRenderer;
import de.torratix.rcp.core.util.LogSetup;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.SystemTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

/** 
 * Contains and provides general application settings - you could think of it as a place where the settings are cached.
 * Use AppSettings.getInstance() to obtain a new/existing instance.
 */
public final class AppSettings {
	
	private TorratixPrefs applicationPrefs = new TorratixPrefs();
	
	/** Whether the news feed is shown. Defaults to 'true' */
	public static boolean showNewsfeed = true;
	
	/** Album art size */
	private static int albumArtSize = 80;
	/** Album art size in the player */
	public static int albumArtSizePlayer = 150; 
	
	/** Specifies the player design. Defaults to 0. */
	public static int playerDesign = 0;
	
	/** Defines the application's default language as ISO-639-1 language code. Defaults to 'en'. */
	public static String language = "en";
	private static Locale locale;
	
	private boolean initialized = false;
	
	private static Logger logger;
	
	private static AppSettings instance;
	
	/**
	 * Returns the single AppSettings instance. Creates a new instance if none has been initialized previously.
	 * @return the single AppSettings instance. 
	 */
	public static AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}
	
	/**
	 * Every construction replaces the shared instance and the static logger, so getInstance()
	 * returns the most recently created object.
	 */
	public AppSettings() {
		logger = Logger.getLogger(this.getClass().getName());
		instance = this;
	}
	
	/**
	 * Returns this applications' preferences.
	 * @return the application preferences.
	 */
	public final TorratixPrefs getPrefs() {
		return applicationPrefs;
	}

	/**
	 * Loads characteristic application and library settings from the 'config.xml' file placed in application's data directory.
	 * @param loadLanguage the language code to load. Use ISO-639-1 language code to specify the language to load.
	 */
	public final void loadPreferences(String loadLanguage) {
		TorratixPrefs prefs = this.applicationPrefs;
		// If config.xml does not exist, every value below comes from the default passed to its
		// getter.
		File configFile = new File(SystemTools.getRcpDir(), "config.xml");
		
		if (configFile.exists()) {
			FileInputStream stream = null;
			try {
				stream = new FileInputStream(configFile);
				prefs.loadFromXML(stream);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// An explicit language argument wins over the stored 'language' preference, which itself
		// defaults to "en".
		if (loadLanguage == null) {
			AppSettings.language = prefs.getString("language", "en");
		} else {
			AppSettings.language = loadLanguage;
		}
		
		// This must run before the OptionPane texts below, because Localizer reads them from the
		// bundle selected here.
		locale = new Locale(AppSettings.language);
		Localizer.setLocale(locale);
		Locale.setDefault(locale);
		Settings.setLanguage(language);
		// Updates the OptionPane button titles to localized versions using the UIManager
		javax.swing.UIManager.put("OptionPane.yesButtonText", Localizer.translate("YES"));
		javax.swing.UIManager.put("OptionPane.okButtonText", Localizer.translate("OK"));
		javax.swing.UIManager.put("OptionPane.noButtonText", Localizer.translate("NO"));
		javax.swing.UIManager.put("OptionPane.cancelButtonText", Localizer.translate("CANCEL"));
		
		// Several stored keys differ from the fields they feed, e.g. 'upnp_ip_address_mode' sets
		// Settings.offset. The key names are what is persisted, so keep them unchanged when
		// renaming fields.
		Settings.delayMs = this.applicationPrefs.getInt("upnp_search_time", Settings.delayMs);
		Settings.timeoutMs = this.applicationPrefs.getInt("torratix_renderer_sync_timeout", Settings.timeoutMs);
		Settings.offset = this.applicationPrefs.getInt("upnp_ip_address_mode", Settings.offset);
		// On macOS verbose is always true, whatever 'upnp_keep_alive' holds. The non-short-circuit
		// | evaluates both sides.
		Settings.verbose = this.applicationPrefs.getBoolean("upnp_keep_alive", false) | SystemTools.detectOsType() == SystemTools.OS_LIST.MAC;
		albumArtSize = applicationPrefs.getInt("album_art_size", albumArtSize);
		albumArtSizePlayer = applicationPrefs.getInt("album_art_size_player", albumArtSizePlayer);
		this.applicationPrefs.getBoolean("AutoUpdate", true);
		this.applicationPrefs.getBoolean("checkBooloaderUpdate", true);
		AppSettings.showNewsfeed = this.applicationPrefs.getBoolean("show_newsfeed", true);
		this.applicationPrefs.getInt("library_search_mode", 0);
		Settings.lastPathPreference = this.applicationPrefs.getBoolean("save_last_rcp_path", true);
		
		// player design
		AppSettings.playerDesign = this.applicationPrefs.getInt("player_design", 0);
		
		// data directory
		Settings.setDataDirectory(SystemTools.getRcpDir());
		Settings.debugMode = this.applicationPrefs.getBoolean("remaining_duration", false);
		Settings.threadCount = this.applicationPrefs.getInt("album_art_mode", 2);
		Settings.autoConnect = this.applicationPrefs.getBoolean("library_grid_view", true);
		// pageIndex has to be loaded before it is handed to MediaRenderer.setPlaylistMode below.
		Settings.pageIndex = this.applicationPrefs.getInt("playlist_mode", Settings.pageIndex);
		Settings.logUpnpMessage(this.applicationPrefs.getString("DefaultUDN", ""));
		MediaRenderer.setPlaylistMode(Settings.pageIndex);
	}
	
	/**
	 * Logs a message using the Java logging API. Shortcut to quickly log debugging output wrapped inside some format including a message description.
	 * @param logMessage the message to log.
	 * @param className the name of the class to log the 'logMessage' for.
	 */
	public static void log(String logMessage, String className) {
		// The logger exists only after an AppSettings has been constructed. Calling this earlier
		// with logging enabled throws NullPointerException.
		if (LogSetup.logLevel == LogSetup.LEVEL_ALL || LogSetup.verbose) {
			logger.log(Level.INFO, logMessage + " | " + className + "\n");
		}
	}
	
	/**
	 * Retrieves a RCP Port for the device identified by the 'deviceUDN' argument, defaulting to 54321 if it previously hasn't been assigned.
	 * @param deviceUDN the device UDN as string to identify the device for which the RCP Port should be retrieved for.
	 * @return the stored RCP Port, or 54321.
	 */
	public final int getRcpPort(String deviceUDN) {
		// Example: UDN "uuid:abc" gives key "uuid:abc_RCP-PORT". A null UDN gives "null_RCP-PORT".
		String key = deviceUDN + "_RCP-PORT";
		int portToUse = this.applicationPrefs.getInt(key, 54321);
		
		return portToUse;
	}
	
	
	/**
	 * Stores the 'rcpPort' argument in the Preferences associated with this application.
	 * @param deviceUDN the device UDN the port belongs to.
	 * @param rcpPort the RCP Port to store.
	 */
	public final void setRcpPort(String deviceUDN, int rcpPort) {
		// Must build exactly the same key as getRcpPort, or stored ports are never found.
		String key = deviceUDN + "_RCP-PORT";
		this.applicationPrefs.putInt(key, rcpPort);
	}

}
