/*
 * Keeps the application's settings in a key-value preferences object that is stored as config.xml
 * in the application directory, and copies many of them to and from public static fields here and
 * in other classes. loadSettings first reads the file through loadConfig, then sets language and
 * locale, and only then writes the stored values into those static fields. saveSettings goes the
 * other way: it gathers the static fields back into the preferences and writes the XML file. It
 * also writes a gzip-compressed serialized preset list with a frame location, and a calibration
 * data set. loadKsdPresets and loadCompensation read those two files back in the same object
 * order. Helpers map channel identifiers to labels and indices, map viewer types to stored folder
 * paths, log runtime information and show newer newsfeed entries.
 */
package de.torratix.carma4;

import de.torratix.carma4.core.audio.AudioDeviceRegistry;
import de.torratix.carma4.core.data.CarmaCalDataSet;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.data.ksd.KsdPresetFactory;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.DistortionCalculator;
import de.torratix.carma4.core.math.DistortionInfo;
import de.torratix.carma4.core.math.WeightingFunction;
import de.torratix.carma4.core.measurement.SpectrumAnalyser;
import de.torratix.carma4.core.util.ExportScreenshot;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.component.CarmaToolBar;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.DataPanelSpectrumAnalyser;
import de.torratix.carma4.gui.panels.csd.DataPanelCSD;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqDistortion;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqSummation;
import de.torratix.carma4.gui.panels.time.DataPanelTimeETC;
import de.torratix.carma4.gui.util.CarmaTabViewManager;
import de.torratix.carma4.gui.util.QuickSettingsCSD;
import de.torratix.carma4.gui.util.SpectrogramSettings;
import de.torratix.rcp.core.AppSettings;
import de.torratix.rcp.core.upnp.UpnpController;
import de.torratix.rcp.core.util.MediaXmlParser;
import de.torratix.rcp.core.util.VersionInfo;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.SystemTools;

import java.awt.Point;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * A single shared instance is used through getInstance. The constructor also registers itself as
 * that instance, so the most recently constructed object replaces any earlier one.
 */
public class Carma4Settings extends Properties implements Serializable
{
   private static final long serialVersionUID = 5744564024531792103L;

   /**
    * Filled from config.xml by loadConfig and written back by saveSettings; getPathForType,
    * setPathForType and checkNewsfeed also read and write keys here between those two calls.
    */
   private TorratixPrefs applicationPrefs = new TorratixPrefs();
   /**
    * Global variables
    */
   private static boolean autoUpdate = false;
   private static boolean showNewsfeed = true;

   public static boolean enableDefaultOverlay = true;
   public static boolean plotScreenshotLegend = true;
   public static boolean overplotChannelNameSuffix = true;
   public static boolean enableAutoSave = true;
   public static String language = "en";
   public static int applicationFontOffset = 0;
   /**
    * Sentinel default for the "language" key: loadSettings gets this value back only when no
    * language was stored, which marks a first start.
    */
   private static String defaultLanguage = "undefined";
   public static Locale locale = null;
   public static String screenExportFiletype = "png";
   /**
    * When true, saveSettings deletes config.xml and compensation.tmp instead of writing them; the
    * preset file is still written.
    */
   private boolean resetCarmaDefaults = false;
   public static int overplotLineType = 1;
   public static boolean linkEqChannels = false;
   public static boolean enableExtendedMode = false;
   public static boolean KSD_MODE = false;

   /**
    * Set only by loadSettings, and only when no language had been stored before.
    */
   public static boolean languageChanged = false;

   public static Carma4Defaults.GROUP_DELAY_ZOOMS groupDelayZoom = Carma4Defaults.GROUP_DELAY_ZOOMS.RANGE_400;
   public static Carma4Defaults.TIME_DOMAIN_ZOOMS  timeDomainZoom = Carma4Defaults.TIME_DOMAIN_ZOOMS.RANGE_50;
   public static Carma4Defaults.FREQUENCY_DOMAIN_XMINS frequencyDomainXmin = Carma4Defaults.FREQUENCY_DOMAIN_XMINS.XMIN_20;

   private static Logger logger = null;
   private static Carma4Settings instance = null;
   /**
    * Read as the second object of the preset file and written back after the preset list; it stays
    * null unless a preset file supplied it.
    */
   private Point ksdFrameLocation = null;

   public final TorratixPrefs getApplicationPrefs()
   {
      return this.applicationPrefs;
   }


   /**
    * Lazy creation without synchronization, so the first call is expected from a single thread.
    */
   public static Carma4Settings getInstance()
   {
      if(Carma4Settings.instance == null) Carma4Settings.instance = new Carma4Settings();
      return Carma4Settings.instance;
   }

   public Carma4Settings()
   {
      // The logger is static but is assigned only here, so logSystemInfo needs an instance to have
      // been constructed first.
      Carma4Settings.logger = Logger.getLogger(this.getClass().getName());
      Carma4Settings.instance = this;
   }

   /**
    * Returns true when config.xml does not exist, leaving the preferences empty so every getter
    * falls back to its default. On a read error it returns false and deletes the file, so the next
    * start begins from defaults.
    */
   private boolean loadConfig()
   {
      boolean success = true;
      File f = new File(SystemTools.getCarmaDir(), "config.xml");
      if(f.exists()) {
         FileInputStream fis = null;
         try {
            fis = new FileInputStream(f);
            this.applicationPrefs.loadFromXML(fis);
         } catch(IOException e) {
            success = false;
            e.printStackTrace();
         } finally {
            if(fis != null) try {
               fis.close();
            } catch(IOException e) {
               e.printStackTrace();
            }
         }
         // Something goes wrong? Delete the wrong config.xml file.
         if(success == false) {
            f.delete();
         }
      }
      return success;
   }


   /**
    * Forces KSD mode and chooses German for a "de" JVM locale and English for any other. The local
    * variables shadow the static language and locale fields, so isGerman and Carma4Settings.locale
    * are not changed here; only the Localizer, the JVM default locale and the dialog button labels
    * are.
    */
   public static void initKsdMode()
   {
      KSD_MODE = true;

      // Set Language to German or English
      String language = Locale.getDefault().getLanguage();
      if(language.equals("de") == false) {
         language = "en";
      } else {
         language = "de";
      }

      Locale locale = new Locale(language);
      Localizer.setLocale(locale);
      Locale.setDefault(locale);

      UIManager.put("OptionPane.yesButtonText", Localizer.translate("YES"));
      UIManager.put("OptionPane.okButtonText", "OK");
      UIManager.put("OptionPane.noButtonText", Localizer.translate("NO"));
      UIManager.put("OptionPane.cancelButtonText", Localizer.translate("CANCEL"));
   }

   /**
    * A missing file counts as success and installs the default presets. Any read error is only
    * printed, and the finally block then decides the result from what was read. If the list was
    * read but the Point after it failed, the list is still used. The list must hold more than five
    * entries: for example, a stored list of five presets is discarded, the defaults are installed
    * and false is returned.
    */
   public final boolean loadKsdPresets()
   {
      boolean success = true;

      File presetFile = new File(SystemTools.getTorratixDir("FinalFr", true), "ksd_presets.tmp");
      ArrayList presetList = null;
      if(presetFile.exists() == false) {
         KsdPresetFactory.getInstance().addDefaultPresets();
         return true;
      }

      ObjectInputStream input = null;
      try {
         input = new ObjectInputStream(new GZIPInputStream(new FileInputStream(presetFile)));
         presetList = (ArrayList)input.readObject();
         this.ksdFrameLocation = (Point)input.readObject();
      } catch(EOFException e) {
         e.printStackTrace();
      } catch(IOException e) {
         e.printStackTrace();
      } catch(ClassNotFoundException e) {
         e.printStackTrace();
      } finally {
         try {
            if(input != null) input.close();
         } catch(IOException e) {
            e.printStackTrace();
         }
         if(presetList != null && presetList.size() > 5) {
            KsdPresetFactory.getInstance().addPreset(presetList);  // More than 5 presets required.
         } else {
            KsdPresetFactory.getInstance().addDefaultPresets();
            success = false;
         }
      }
      return success;
   }

   /**
    * A missing file returns true and leaves the analyser's calibration untouched. After a read
    * error the data set stays null, so the finally block returns false, EOF included.
    */
   public static boolean loadCompensation()
   {
      boolean success = true;

      File file = new File(SystemTools.getCarmaDir(), "compensation.tmp");
      ObjectInputStream input = null;
      CarmaCalDataSet set = null;
      if(file.exists() == false) return true;

      try {
         input = new ObjectInputStream(new GZIPInputStream(new FileInputStream(file)));
         set = (CarmaCalDataSet)input.readObject();
      } catch(EOFException e) {
         e.printStackTrace();
      } catch(IOException e) {
         e.printStackTrace();
         success = false;
      } catch(ClassNotFoundException e) {
         e.printStackTrace();
         success = false;
      } finally {
         try {
            if(input != null) input.close();
         } catch(IOException e) {
            e.printStackTrace();
         }
         if(set != null) {
            Analyser.getInstance().setCalDataSet(set);
         } else {
            success = false;
         }
      }
      return success;
   }

   public final void setResetCarmaDefaults(boolean reset)
   {
      this.resetCarmaDefaults = reset;
   }

   public static boolean isGerman()
   {
      return language.equals("de");
   }

   /**
    * The order matters here. loadConfig must run first so the getters see stored values, and the
    * locale must be set before any Localizer.translate call, including the smoothing-name
    * translation further down. Returns only the result of loadConfig; the values applied
    * afterwards do not change it.
    */
   public final boolean loadSettings()
   {
      boolean success = this.loadConfig();

      // Set Language to German or English
      String newLanguage = this.applicationPrefs.getString("language", defaultLanguage);
      // A first start takes the language from the JVM locale, stores it, flags languageChanged and
      // installs the default audio mixers.
      if(newLanguage.equals(defaultLanguage)) {
         language = Locale.getDefault().getLanguage();
         if(language.equals("de") == false) {
            language = "en";
         } else {
            language = "de";
         }
         this.applicationPrefs.put("language", language);
         languageChanged = true;
         AudioDeviceRegistry mixerRegistry = new AudioDeviceRegistry();
         mixerRegistry.setDefaultMixers();
      } else {
         language = newLanguage;
      }
      Carma4Settings.locale = new Locale(language);
      Localizer.setLocale(Carma4Settings.locale);
      Locale.setDefault(Carma4Settings.locale);
      UIManager.put("OptionPane.yesButtonText", Localizer.translate("YES"));
      UIManager.put("OptionPane.okButtonText", "OK");
      UIManager.put("OptionPane.noButtonText", Localizer.translate("NO"));
      UIManager.put("OptionPane.cancelButtonText", Localizer.translate("CANCEL"));

      AppSettings.pollMs = this.applicationPrefs.getInt("upnp_search_time", AppSettings.pollMs);
      int timeout = this.applicationPrefs.getInt("torratix_renderer_sync_timeout", AppSettings.timeoutMs);
      // Timeouts outside 1000..3000 are replaced by 2000 and written back to the preferences. For
      // example, a stored 500 becomes 2000, while 1500 is kept.
      if(timeout < 1000 || timeout > 3000) {
         timeout = 2000;
         this.applicationPrefs.putInt("torratix_renderer_sync_timeout", timeout);
      }
      AppSettings.timeoutMs            = timeout; 
      AppSettings.ipAddressMode       = this.applicationPrefs.getInt("upnp_ip_address_mode", AppSettings.ipAddressMode);
      AppSettings.keepAlive = this.applicationPrefs.getBoolean("upnp_keep_alive", false);
      // On macOS keep-alive is forced on whatever the stored value is.
      if(SystemTools.getOperatingSystem() == SystemTools.OS_LIST.MAC) AppSettings.keepAlive = true;

      Carma4Settings.applicationFontOffset = this.applicationPrefs.getInt("application_font_offset", Carma4Settings.applicationFontOffset);

      this.applicationPrefs.getBoolean("CSD_WITH_EQ", true);


      /* AutoUpdate function disabled by default. */
      autoUpdate        = this.applicationPrefs.getBoolean("AutoUpdate", autoUpdate);
      showNewsfeed     = this.applicationPrefs.getBoolean("show_newsfeed", showNewsfeed);

      /* Viewer settings */
      screenExportFiletype = this.applicationPrefs.getString("screen_export_filetype", "png");
      plotScreenshotLegend = this.applicationPrefs.getBoolean("plot_screenshot_legend", true);
      ExportScreenshot.withBorder = this.applicationPrefs.getBoolean("plot_curve_names_legend", true);
      overplotChannelNameSuffix = this.applicationPrefs.getBoolean("overplot_channel_name_suffix", true);

      // The stored number is used directly as an ordinal index, so it must lie within the enum's
      // range. The same holds for every ordinal read below.
      int zoom = this.applicationPrefs.getInt("TIME_DOMAIN_ZOOM", Carma4Settings.timeDomainZoom.ordinal());
      timeDomainZoom = Carma4Defaults.TIME_DOMAIN_ZOOMS.values()[zoom];

      zoom = this.applicationPrefs.getInt("GROUP_DELAY_ZOOM", Carma4Settings.groupDelayZoom.ordinal());
      groupDelayZoom = Carma4Defaults.GROUP_DELAY_ZOOMS.values()[zoom];

      zoom = this.applicationPrefs.getInt("FREQUENCY_DOMAIN_XMIN", Carma4Settings.frequencyDomainXmin.ordinal());
      frequencyDomainXmin = Carma4Defaults.FREQUENCY_DOMAIN_XMINS.values()[zoom];

      overplotLineType = this.applicationPrefs.getInt("OVERPLOT_LINE_TYPE", overplotLineType);

      linkEqChannels = this.applicationPrefs.getBoolean("link_eq_channels", linkEqChannels);

      /* Localize Smoothing mode names. */
      Carma4Defaults.smoothingFractions[Carma4Defaults.smoothingFractions.length - 1] = Localizer.translate(Carma4Defaults.smoothingFractions[Carma4Defaults.smoothingFractions.length - 1]);
      Carma4Defaults.smoothingFractions[Carma4Defaults.smoothingFractions.length - 2] = Localizer.translate(Carma4Defaults.smoothingFractions[Carma4Defaults.smoothingFractions.length - 2]);

      /* Overplots in Background */
      boolean overplotsInBackground = this.applicationPrefs.getBoolean("OVERPLOTS_IN_BACKGROUND", false);
      DataPanel.setOverplotsInBackground(overplotsInBackground);

      /* Fine or coarse grid */
      boolean fineGrid = this.applicationPrefs.getBoolean("PLOT_FINE_Y_GRID", false);
      DataPanel.setFineYGrid(fineGrid);

      // Restore spectrumAnalyser settings
      int val = this.applicationPrefs.getInt("SPECTRUM_ANALYSER_HIGH_PASS_FREQ", 0);
      SpectrumAnalyser.setEqFreqIndex(val);
      val = this.applicationPrefs.getInt("SPECTRUM_ANALYSER_WEIGHTING", WeightingFunction.SplWeighting.NO_Weighting.ordinal());
      SpectrumAnalyser.setSplWeightingIndex(val);
      val = this.applicationPrefs.getInt("SPECTRUM_ANALYSER_DISTORTION_FORMAT", DistortionCalculator.getDistortionFormat().ordinal());
      DistortionInfo.DistortionFormat format = DistortionInfo.DistortionFormat.values()[val];
      DistortionCalculator.setDistortionFormat(format);

      //Restore CSD view frequency and yRange
      int csdIndex = this.applicationPrefs.getInt("csd_quick_settings_preset", 1);
      if(csdIndex != -1) {
         SpectrogramSettings quickSettings = QuickSettingsCSD.values()[csdIndex].createSettings();
         DataPanelCSD.setRange(quickSettings.getRawFreqMin(), quickSettings.getRawFreqMax(), quickSettings.getFloor());
      } else {
         int startFreq = this.applicationPrefs.getInt("csd_user_fmin", 20);
         int endFreq = this.applicationPrefs.getInt("csd_user_fmax", 220);
         int maxAmp = this.applicationPrefs.getInt("csd_user_ymin", -40);
         DataPanelCSD.setRange(startFreq, endFreq, maxAmp);
      }

      int regType = this.applicationPrefs.getInt("etc_lin_regression_type", DataPanelTimeETC.LinearRegressionType.OFF.ordinal());
      DataPanelTimeETC.LinearRegressionType type = DataPanelTimeETC.LinearRegressionType.values()[regType];
      DataPanelTimeETC.setRegressionType(type);

      int tabViewMode = this.applicationPrefs.getInt("tabview_mode", CarmaTabViewManager.TabViewMode.SINGLE.ordinal());
      CarmaTabViewManager.TabViewMode mode = CarmaTabViewManager.TabViewMode.values()[tabViewMode];
      CarmaTabViewManager.setTabViewMode(mode);

      DataPanelFreqDistortion.distortionOrderMask = this.applicationPrefs.getInt("distortion_visible_plots", DataPanelFreqDistortion.distortionOrderMask);
      boolean showPercentage = this.applicationPrefs.getBoolean("distortion_percentage_view", DataPanelFreqDistortion.showPercentage);
      DataPanelFreqDistortion.showPercentage = showPercentage;
      boolean hideChannelCurves = this.applicationPrefs.getBoolean("channel_summation_only_sum", DataPanelFreqSummation.hideChannelCurves);
      DataPanelFreqSummation.hideChannelCurves = hideChannelCurves;
      boolean map = this.applicationPrefs.getBoolean("map_to_torratix_eq_values", CarmaEqBand.MAP_TO_TORRATIX_EQ_VALUES);
      CarmaEqBand.MAP_TO_TORRATIX_EQ_VALUES = map;
      boolean chgVolume = this.applicationPrefs.getBoolean("show_dnx_volume_panel", CarmaToolBar.volumePanelVisible);
      CarmaToolBar.volumePanelVisible = chgVolume;
      // Restores KSD mode after initKsdMode may already have set it. A stored false therefore
      // overrides the earlier true.
      KSD_MODE = this.applicationPrefs.getBoolean("ksd_mode", KSD_MODE);

      // Channel curves in spectrum analyser.
      int spectrumAnalyserPlots = this.applicationPrefs.getInt("spectrum_analyser_visible_plots", DataPanelSpectrumAnalyser.traceMask);
      DataPanelSpectrumAnalyser.traceMask = spectrumAnalyserPlots;

      return success;
   }

   /**
    * First copies the current static view settings into the preferences, so the XML written below
    * holds the latest state. Then it writes the config, the preset file and the compensation file,
    * in that order. All I/O errors are printed and not reported to the caller.
    */
   public final void saveSettings()
   {
      this.applicationPrefs.putBoolean("plot_screenshot_legend", plotScreenshotLegend);
      this.applicationPrefs.putBoolean("plot_curve_names_legend", ExportScreenshot.withBorder);
      this.applicationPrefs.putBoolean("overplot_channel_name_suffix", overplotChannelNameSuffix);
      this.applicationPrefs.put("screen_export_filetype", screenExportFiletype);
      this.applicationPrefs.putBoolean("link_eq_channels", linkEqChannels);
      this.applicationPrefs.putInt("etc_lin_regression_type", DataPanelTimeETC.getRegressionType().ordinal());
      this.applicationPrefs.putInt("tabview_mode", CarmaTabViewManager.getTabViewMode().ordinal());
      this.applicationPrefs.putInt("distortion_visible_plots", DataPanelFreqDistortion.distortionOrderMask);
      this.applicationPrefs.putBoolean("distortion_percentage_view", DataPanelFreqDistortion.showPercentage);
      this.applicationPrefs.putBoolean("channel_summation_only_sum", DataPanelFreqSummation.hideChannelCurves);
      this.applicationPrefs.putBoolean("map_to_torratix_eq_values", CarmaEqBand.MAP_TO_TORRATIX_EQ_VALUES);
      this.applicationPrefs.putBoolean("show_dnx_volume_panel", CarmaToolBar.volumePanelVisible);
      this.applicationPrefs.putBoolean("OVERPLOTS_IN_BACKGROUND", DataPanel.isOverplotsInBackground());
      this.applicationPrefs.putBoolean("PLOT_FINE_Y_GRID", DataPanel.isFineYGrid());
      this.applicationPrefs.putBoolean("ksd_mode",KSD_MODE);
      this.applicationPrefs.putInt("spectrum_analyser_visible_plots", DataPanelSpectrumAnalyser.traceMask);

      // Save XML config
      File configFile = new File(SystemTools.getCarmaDir(), "config.xml");
      // A reset deletes the config file, so the next loadConfig finds no file and every getter
      // falls back to its default.
      if(this.resetCarmaDefaults == true) {
         configFile.delete();
      } else {
         FileOutputStream fos = null;
         try {
            fos = new FileOutputStream(configFile);
            this.applicationPrefs.storeToXML(fos, "Torratix CARMA Config - Do not delete this file");
            fos.close();
         } catch(IOException e1) {
            e1.printStackTrace();
         } finally {
            if(fos != null) try {
               fos.close();
            } catch(IOException e) {
               e.printStackTrace();
            }
         }
      }

      // Save KSD presets
      File presetFile = new File(SystemTools.getTorratixDir("FinalFr", true), "ksd_presets.tmp");
      // Writes the list and then the frame location; loadKsdPresets reads the file back in this
      // same order.
      ArrayList presetList = KsdPresetFactory.getInstance().getKsdPresetList();
      if(presetList != null) {
         ObjectOutputStream output = null;
         try {
            output = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(presetFile)));
            output.writeObject(presetList);
            output.writeObject(this.ksdFrameLocation);
            output.close();
         } catch(FileNotFoundException e) {
            e.printStackTrace();
         } catch(IOException e) {
            e.printStackTrace();
         } finally {
            try {
               if(output != null) {
                  output.flush();
                  output.close();
               }
            } catch(IOException e) {
               e.printStackTrace();
            }
         }
      }

      // Save microphone compensation data
      File file = new File(SystemTools.getCarmaDir(), "compensation.tmp");
      // A reset removes the stored calibration and ends the method. If no data set is loaded, the
      // existing file is left as it is.
      if(this.resetCarmaDefaults == true) {
         file.delete();
         return;
      }
      CarmaCalDataSet dataSet = Analyser.getInstance().getCalDataSet();
      if(dataSet == null) return;

      ObjectOutputStream output2 = null;
      try {
         output2 = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)));
         output2.writeObject(dataSet);
         output2.close();
      } catch(FileNotFoundException e) {
         e.printStackTrace();
      } catch(IOException e) {
         e.printStackTrace();
      } finally {
         try {
            if(output2 != null) {
               output2.flush();
               output2.close();
            }
         } catch(IOException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Maps viewer type codes onto three preference keys: 64 and 80 share one key, 112 and 96 share
    * another, and every other code uses the measurement key.
    */
   private static String getPathKey(int viewerType)
   {
      if(viewerType == 64 || viewerType == 80) return "calibration_path";
      if(viewerType == 112 || viewerType == 96) return "audiodata_path";
      return "measurement_path";
   }

   public final String getPathForType(int viewerType)
   {
      String key = Carma4Settings.getPathKey(viewerType);
      // The user's home folder is used until a path has been stored for this key.
      return this.applicationPrefs.getString(key, System.getProperty("user.home"));
   }

   /**
    * Only updates the preferences; the path reaches disk on the next saveSettings.
    */
   public final void setPathForType(String path, int viewerType)
   {
      String key = Carma4Settings.getPathKey(viewerType);
      this.applicationPrefs.put(key, path);
   }

   /**
    * Parses the received channel ID String to get the channel labels as array (both labels for stereo playback)
    * @param channelId
    * @return names Array
    */
   public static String[] getChannelNames(String channelId)
   {
      String[] channelNames = { "LEFT", "RIGHT" };

      if(channelId.equals(Carma4Defaults.channelNames[0])) {
         // Stereo
         channelNames = new String[2];
         channelNames[0] = "LEFT";
         channelNames[1] = "RIGHT";
      } else if(channelId.equals(Carma4Defaults.channelNames[1])) {
         channelNames = new String[1];
         channelNames[0] = "LEFT";
      } else if(channelId.equals(Carma4Defaults.channelNames[2])) {
         channelNames = new String[1];
         channelNames[0] = "RIGHT";
      } else if(channelId.equals(Carma4Defaults.channelNames[3])) {
         channelNames = new String[] { "SUB" };
      } else if(channelId.equals(Carma4Defaults.channelNames[4])) {
         channelNames = new String[] { "L", "C", "R", "RS", "LS", "LFE" };
      } else if(channelId.equals(Carma4Defaults.channelNames[5])) {
         channelNames = new String[] { "L", "C", "R", "RS", "RB", "LB", "LS", "LFE" };
      } else if(channelId.equals(Carma4Defaults.channelNames[6])) {
         channelNames = new String[] { "LFE" };
      }
      return channelNames;
   }

   /**
    * Looks the name up in a fixed table. SUB and LFE both map to 7: "LFE" is found at 8 and
    * becomes 7. The stereo labels LEFT and RIGHT map to the L and R positions, 0 and 2. Any other
    * name returns -1.
    */
   public static int getChannelIndex(String channelName)
   {
      int idx = -1;
      String[] names = { "L", "C", "R", "RS", "RB", "LB", "LS", "SUB", "LFE" };
      for(int i = 0; i < names.length; i++) {
         if(channelName.equals(names[i])) {
            idx = i;
            break;
         }
      }
      if(idx == 8) idx = 7; // use the same index for SUB and LFE !!!
      if(idx == -1 && channelName.equals("LEFT")) idx = 0;
      if(idx == -1 && channelName.equals("RIGHT")) idx = 2;
      return idx;
   }

   /**
    * AppSettings.ipAddressMode is used as an ordinal index into the UPnP address modes, so
    * loadSettings should have run first. A maximum heap of Long.MAX_VALUE is logged as "no limit".
    */
   public static void logSystemInfo()
   {
      long maxMemory = Runtime.getRuntime().maxMemory();
      String upnpIfMode = UpnpController.UPNP_IP_ADDRESS_MODES.values()[AppSettings.ipAddressMode].toString();
      String javaVersion = System.getProperty("java.version") + " [" + System.getProperty("sun.arch.data.model") + " Bit]";
      logger.log(Level.INFO, "Operating-System  = " + System.getProperty("os.name"));
      logger.log(Level.INFO, "OS Version        = " + System.getProperty("os.version"));
      logger.log(Level.INFO, "Architecture      = " + System.getProperty("os.arch"));
      logger.log(Level.INFO, "Available cores   = " + Runtime.getRuntime().availableProcessors());
      logger.log(Level.INFO, "Java Version      = " + javaVersion);
      logger.log(Level.INFO, "Max. Memory       = " + (maxMemory == Long.MAX_VALUE ? "no limit" : maxMemory));
      logger.log(Level.INFO, "CARMA Version     = 4.7.5");
      logger.log(Level.INFO, "Internet Protocol = " + upnpIfMode + "\n");
   }

   /**
    * Dates are compared as yyyyMMdd integers, so a later day is always a larger number. When no
    * date is stored, today's date is saved, which means only entries dated after today can appear
    * on the first start. Only the first entry of the fetched list is compared. If it is newer, its
    * version text is shown and its date stored, so that entry is not shown again.
    */
   public final void checkNewsfeed()
   {
      if(showNewsfeed == false) return;
      int lastNewsfeedDate = this.applicationPrefs.getInt("last_newsfeed_date", -1);
      if(lastNewsfeedDate == -1) {
         Date date = new Date();
         SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
         String currentDate = sdf.format(date);
         try {
            lastNewsfeedDate = Integer.parseInt(currentDate);   //set date to today
         } catch(NumberFormatException e) {
            lastNewsfeedDate = 20132601;
         }
         this.applicationPrefs.putInt("last_newsfeed_date", lastNewsfeedDate);
      }
      MediaXmlParser store = MediaXmlParser.getInstance();
      List<VersionInfo> newsfeedList = store.fetchNewsfeed();
      if(newsfeedList.size() > 0) {
         int oldestNewsfeedDate = newsfeedList.get(0).getDateAsInt();
         if(oldestNewsfeedDate > lastNewsfeedDate) {
            String message = newsfeedList.get(0).getVersion();
            this.applicationPrefs.putInt("last_newsfeed_date", newsfeedList.get(0).getDateAsInt());
            MainWindowController.getInstance().showMessage(message, Localizer.translate("INFO"), JOptionPane.INFORMATION_MESSAGE);
         }
      }
   }

}
