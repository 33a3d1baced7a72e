/*
 * Drives application startup, online mode, shutdown and restart through one shared instance.
 * start2 runs after the splash pause: it loads analyser settings, builds the main window, loads
 * presets and compensation in the background, and starts newsfeed and runtime-cleanup threads
 * unless the language was just changed. It then applies online mode from the stored signal
 * generation setting, hides the splash and shows the frame. setOnlineMode switches UPnP renderer
 * discovery and the related GUI parts and records the choice in Carma4Settings.enableExtendedMode;
 * shutdown and restart both save through persistSettings before ending the process.
 */
package de.torratix.carma4.core;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.audio.AudioDeviceRegistry;
import de.torratix.carma4.core.audio.CarmaSweep;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.util.RecentFilesMenu;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.component.CarmaFrame;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.upnp.UpnpController;
import de.torratix.rcp.core.util.DebugFlags;
import de.torratix.rcp.java.action.shared.RescanNetworkAction;
import de.torratix.rcp.java.action.upnp.UnselectRendererAction;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.InstanceGuard;
import de.torratix.tools.SystemTools;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.SwingWorker;

public final class CarmaController
{

    private boolean restartRequested = false;
    private static CarmaController instance;
    private static Logger logger;
    private MainWindowController carmaGui;

    public static CarmaController getInstance()
    {
        if (instance == null)
        {
            instance = new CarmaController();
        }
        return instance;
    }

    public CarmaController()
    {
        // Assigning instance here means that constructing directly also makes this object the one
        // getInstance returns.
        instance = this;
        logger = Logger.getLogger(this.getClass().getName());
    }

    public final void start2(final JWindow splashScreen)
    {
        final TorratixPrefs appPrefs = Carma4Settings.getInstance().getApplicationPrefs();

        // Analyser settings are read from the application preferences before the GUI exists;
        // persistSettings writes them back on shutdown or restart.
        Analyser.getInstance().loadSettings(appPrefs);


        carmaGui = new MainWindowController();
        
        new GuiBridge(carmaGui);
        // Presets and the default compensation load off the event thread; done() runs on the event
        // thread and shows an error dialog over the splash window when loadCompensation reports
        // false.
        new SwingWorker()
        {

            @Override
            protected final Object doInBackground() throws Exception
            {
                Carma4Settings.getInstance().loadKsdPresets();
                Carma4Settings.getInstance();
                return Carma4Settings.loadCompensation();
            }

            @Override
            protected final void done()
            {
                try
                {
                    // get() rethrows any failure from doInBackground as an ExecutionException, and
                    // a null result fails the unboxing; both cases end in the catch below, which
                    // only prints the error.
                    boolean loaded = (Boolean) get();
                    if(!loaded)
                    {
                        JOptionPane.showMessageDialog(splashScreen,
                                "<html>"+Localizer.translate("ERROR_LOADING_DEFAULT_COMPENSATION") + "</html>",
                                Localizer.translate("ERROR"), JOptionPane.ERROR_MESSAGE);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }.execute();


        // audio
        int gen = appPrefs.getInt("SIGNAL_GENERATION", CarmaSweep.SweepGeneration.INTERNAL.ordinal());

        // only in debug mode
        if (DebugFlags.logLevel == DebugFlags.LEVEL_ALL)
        {
            // Reached only at the most verbose log level: system info is logged, an
            // AudioDeviceRegistry is created, and the GUI shows a warning naming the log
            // directory.
            Carma4Settings.getInstance();
            Carma4Settings.logSystemInfo();
            new AudioDeviceRegistry();
            carmaGui.showDebugWarning(SystemTools.getLogDir().getAbsolutePath());
        }

        // After a language change, the newsfeed check and runtime cleanup are skipped, and
        // handleStartMode runs once the frame is shown.
        if (!Carma4Settings.languageChanged)
        {
            // Started on its own thread so that startup does not wait for the newsfeed.
            new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    Carma4Settings.getInstance().checkNewsfeed();
                }
            }).start();
            new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    // when running on the newer runtime, delete the bundled older JRE folders
                    String mainVersion = "jre";
                    // The java.version property is prefixed with "jre" for comparison; only an
                    // exact match deletes the folders listed in Carma4Defaults.jreVersions, each
                    // resolved against the working directory.
                    mainVersion += System.getProperty("java.version");

                    if ("jre1.8.0_432".equals(mainVersion))
                    {
                        for (String version : Carma4Defaults.jreVersions)
                        {
                            File versionFile2Delete = new File("jre", version);
                            if (versionFile2Delete.exists())
                            {
                                SystemTools.deleteRecursive(versionFile2Delete, true);
                            }
                        }
                    }
                }
            }).start();
        }

        // Online mode is on only when the stored generation is INTERNAL_DNX. The default INTERNAL,
        // or any other value, turns it off, and through setOnlineMode that also deselects any
        // renderer.
        setOnlineMode(gen == CarmaSweep.SweepGeneration.INTERNAL_DNX.ordinal());

        /**
         * ********************
         * Main GUI START
         ********************
         */
        if (splashScreen != null)
        {
            // A null splash is allowed: hiding is skipped, and the compensation error dialog then
            // has no parent window.
            splashScreen.setVisible(false);
        }
        
        MainWindowController.getInstance().getFrame().setVisible(true);
        if (Carma4Settings.languageChanged)
        {
            carmaGui.handleStartMode();
        }

        
        if (Carma4Settings.KSD_MODE)
        {
            MainWindowController.getInstance().showKsdFinalFr();
        }
    }

    /**
     * Reapplies the stored flag; this updates the GUI parts again and, when the flag is off, runs
     * the renderer deselection again.
     */
    public final void refreshOnlineMode()
    {
        setOnlineMode(Carma4Settings.enableExtendedMode);
    }

    /**
     * UPnP start-up and a network rescan happen only when enabling while MainWindowController does
     * not yet report itself initialised; later enables only switch the GUI parts.
     */
    public final void setOnlineMode(boolean enable)
    {
        if (!MainWindowController.initialized && enable)
        {
            //Initialize UPnP
            UpnpController.getInstance();
            RendererManager.getInstance();
       
            //Start rescanning for renderers
            new RescanNetworkAction();
            RescanNetworkAction.rescanNetwork();
        }
  
        ((CarmaFrame)carmaGui.getFrame()).setSplitView(enable);        
        carmaGui.getMenuBar().setNetworkActionsEnabled(enable);
        carmaGui.getToolBar().setVolumePanelShown(enable);
        // The flag is stored after the GUI updates, so code that reads enableExtendedMode during
        // those calls still sees the old value.
        Carma4Settings.enableExtendedMode = enable;

        if (!enable)
        {
            UnselectRendererAction unselect = new UnselectRendererAction();
            unselect.deselectRenderer();
        }
    }

    /**
     * If closeDebugFrame returns false, the whole shutdown is cancelled: nothing is saved and the
     * process keeps running.
     */
    public final void shutdown()
    {
        final TorratixPrefs appPrefs = Carma4Settings.getInstance().getApplicationPrefs();
        if (!MainWindowController.getInstance().closeDebugFrame())
        {
            return;
        }
        persistSettings(appPrefs);
        DebugFlags.release();
        System.exit(0);
    }

    /**
     * Releases the single-instance lock first, then saves analyser settings, recent files and
     * application settings; restart calls this before it launches the new process, so the lock is
     * already released by then.
     */
    private void persistSettings(TorratixPrefs appPrefs)
    {
        InstanceGuard.releaseInstanceLock();
        Analyser.getInstance().saveSettings(appPrefs);
        RecentFilesMenu.getInstance().save();
        Carma4Settings.getInstance().saveSettings();
        if (restartRequested)
        {
            // TODO implement the restart
        }
    }

    /**
     * Saves the settings and starts the restart command without waiting for the new process. A
     * failure to start it is only logged, and the finally block always exits this process.
     */
    public final void restart()
    {
        final TorratixPrefs appPrefs = Carma4Settings.getInstance().getApplicationPrefs();
        // Show the glass pane
        MainWindowController.getInstance().setGlassPaneVisible(true);
        persistSettings(appPrefs);
        // The launch command is turned into an array, so exec runs the program directly with these
        // arguments and no shell parsing.
        List args = SystemTools.getLaunchCommand();
        Process proc;
        try
        {
            String[] cmd = (String[]) args.toArray(new String[args.size()]);

            proc = Runtime.getRuntime().exec(cmd);
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "Restart error", ex);
        }
        finally
        {
            System.exit(0);
        }
    }
}
