/*
 * Holds the program's preferences and pushes them into global settings. getInstance creates one
 * instance on demand. The constructor also creates the static logger and registers itself as the
 * instance, so logMessage relies on an AppConfig having been constructed. loadSettings reads
 * config.xml from the program directory into the prefs, then fixes the language, locale, Localizer
 * bundle and dialog button texts, and copies the numeric and boolean options into AppSettings and
 * static fields. getPort and setPort keep per-device ports in the same prefs, under a key built
 * from the UDN.
 */
package de.torratix.rcp.java;

import de.torratix.carma4.Carma4Settings;
import de.torratix.rcp.core.AppSettings;
import de.torratix.rcp.core.upnp.devices.MediaRenderer;
import de.torratix.rcp.core.util.DebugFlags;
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

public final class AppConfig {
	// the program's preferences, so ports and the default renderer are stored with them
	private TorratixPrefs applicationPrefs = Carma4Settings.getInstance().getApplicationPrefs();
	public static boolean showNewsfeed = true;
    private static int sizeCover = 80;
    public static int albumArtSizePlayer = 150;
    public static int playerDesign = 0; 
    public static String language = "en";
    private static Locale locale;
	private boolean configLoaded = false;
    private static Logger logger;

	private static AppConfig instance;
	
	public static AppConfig getInstance()
	{
		if(null == instance)
		{
			instance = new AppConfig();
		}
		
		return instance;
	}

	/**
	 * Because the constructor assigns instance, a direct new AppConfig() replaces the object that
	 * getInstance returns from then on.
	 */
	public AppConfig() {
	    logger = Logger.getLogger(this.getClass().getName());
	    instance = this;
	 }

	public final TorratixPrefs getApplicationPrefs()
	{
		return this.applicationPrefs;
	}
	
	/**
	 * Laden der Einstellungen aus config.xml und übergeben an die AppSettings
	 */
	public final void loadSettings(String orgLanguage)  { 

		final File file = new File(SystemTools.getRcpDir(), "config.xml");
		// If config.xml is absent nothing is loaded, and every getter below falls back to its
		// default.
		if (file.exists())
		{
	    	try 
	    	{
	            final FileInputStream inStream = new FileInputStream(file);

	            // The finally closes the stream even when loadFromXML throws; an IOException from
	            // opening, parsing or closing is printed, and the method carries on with defaults.
	            try {
	                this.applicationPrefs.loadFromXML(inStream);
	            } finally {

	                inStream.close();
	            }

	        }
	        catch (final IOException e) {
	            e.printStackTrace();
	        }	    	
		}
    	// A non-null argument overrides the stored "language" preference; with null and no stored
    	// value, "en" is used.
    	if (orgLanguage == null) {
    		language = this.applicationPrefs.getString("language", "en");
    	} else {
    		language = orgLanguage;
    	}

		// Localizer is switched before the OptionPane button texts are translated, so those texts
		// come from the new language's bundle.
		locale = new Locale(language);
		Localizer.setLocale(locale);
		Locale.setDefault(locale);
		
		AppSettings.setLanguage(language);
		
		// for translation of JOptionPane buttons
		UIManager.put("OptionPane.yesButtonText", Localizer.translate("YES"));
		UIManager.put("OptionPane.okButtonText", Localizer.translate("OK"));
		UIManager.put("OptionPane.noButtonText", Localizer.translate("NO"));
		UIManager.put("OptionPane.cancelButtonText", Localizer.translate("CANCEL"));
		
		// Each of these getInt calls passes the current AppSettings value as its default, so a
		// missing key leaves that setting unchanged.
		AppSettings.pollMs = this.applicationPrefs.getInt("upnp_search_time", AppSettings.pollMs);
		AppSettings.timeoutMs = this.applicationPrefs.getInt("torratix_renderer_sync_timeout", AppSettings.timeoutMs);
		AppSettings.ipAddressMode = this.applicationPrefs.getInt("upnp_ip_address_mode", AppSettings.ipAddressMode);
		AppSettings.keepAlive =  this.applicationPrefs.getBoolean("upnp_keep_alive", false);
		// On macOS keep-alive is forced on, whatever the stored preference says.
		AppSettings.keepAlive |= SystemTools.getOperatingSystem() == SystemTools.OS_LIST.MAC;
		sizeCover = this.applicationPrefs.getInt("album_art_size", sizeCover);
		albumArtSizePlayer = this.applicationPrefs.getInt("album_art_size_player", albumArtSizePlayer);
		this.applicationPrefs.getBoolean("AutoUpdate", true);
		this.applicationPrefs.getBoolean("checkBooloaderUpdate", true);
		showNewsfeed = this.applicationPrefs.getBoolean("show_newsfeed", true);
		this.applicationPrefs.getInt("library_search_mode", 0);
		AppSettings.saveLastRcpPath =  this.applicationPrefs.getBoolean("save_last_rcp_path", true);
		playerDesign = this.applicationPrefs.getInt("player_design", 0);
		AppSettings.setDataDir(SystemTools.getRcpDir());
		AppSettings.remainingDuration = this.applicationPrefs.getBoolean("remaining_duration", false);
		AppSettings.albumArtMode = this.applicationPrefs.getInt("album_art_mode", 2);
		// libraryGridView is read from the "library_grid_view" key and defaults to true.
		AppSettings.libraryGridView = this.applicationPrefs.getBoolean("library_grid_view", true);
		AppSettings.playlistMode = this.applicationPrefs.getInt("playlist_mode", AppSettings.playlistMode);

		// An unset "DefaultUDN" passes an empty string to AppSettings.
		String defaultUdn = this.applicationPrefs.getString("DefaultUDN", "");
		AppSettings.setDefaultUdn(defaultUdn);
		// The renderer receives the playlist mode only after it has been read from the prefs.
		MediaRenderer.setPlaylistMode(AppSettings.playlistMode);
	}

	/**
	 * Interne Logging-Meldung 
	 * @param className Klassenname
	 * @param msg Meldungstext
	 */
	public static void logMessage(String className, String msg)
	{
		if(DebugFlags.logLevel == DebugFlags.LEVEL_ALL || DebugFlags.verbose)
		{
			logger.log(Level.INFO, className + " | " + msg + "\n");
		}

	}

	public final int getPort(final String udn) {
		// A UDN "uuid:abc" gives the key "uuid:abc_RCP-PORT", and an unset key yields port 54321.
		final String portKey = udn + "_RCP-PORT";
		final int port = this.applicationPrefs.getInt(portKey, 54321);
		return port;
	}

	/**
	 * Writes under the same key that getPort reads, so setPort("uuid:abc", 60000) makes
	 * getPort("uuid:abc") return 60000.
	 */
	public final void setPort(final String udn, final int socketPort) {
		final String portKey = udn + "_RCP-PORT";
		this.applicationPrefs.putInt(portKey, socketPort);
	}






}
