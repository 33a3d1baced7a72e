/*
 * Starts, restarts and shuts down the application. start2 loads the analyser settings, builds the
 * main window controller and a GuiBridge, loads compensation data on a SwingWorker and checks a
 * news feed on a separate thread. It then applies the DNX mode chosen by the stored
 * SIGNAL_GENERATION preference and swaps the splash window for the main frame. applyState switches
 * the debug UI and stores the flag in Carma4Settings.debugMode, which reapplyState reads back.
 * exit and restart both persist state through saveState before calling System.exit.
 */
package de.torratix.carma4.core;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.audio.AudioDeviceRegistry;
import de.torratix.carma4.core.audio.CarmaSweep;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.util.RecentFiles;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.component.CarmaFrame;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.upnp.UpnpController;
import de.torratix.rcp.core.util.LogSetup;
import de.torratix.rcp.java.action.shared.RescanNetworkAction;
import de.torratix.rcp.java.action.upnp.UnselectRendererAction;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.ShutdownTasks;
import de.torratix.tools.SystemTools;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.SwingWorker;

public final class CarmaApp {
    private boolean started = false;
    private static CarmaApp instance;
    private static Logger logger;
    private MainWindowController carmaGui;

    public static CarmaApp getInstance() {
        // The constructor also stores itself in instance, so any later direct construction
        // replaces the object this method returns.
        if (instance == null) instance = new CarmaApp();
        return instance;
    }

    public CarmaApp() {
        instance = this;
        logger = Logger.getLogger(getClass().getName());
    }

    public final void start2(JWindow jWindow) {

        // load application settings
        Carma4Settings config = Carma4Settings.getInstance();

        TorratixPrefs applicationPrefs;
        // The preferences object is captured in the same expression because SIGNAL_GENERATION is
        // read from it again further down.
        Analyser.getInstance().loadSettings((applicationPrefs = config.getApplicationPrefs()));
        this.carmaGui = new MainWindowController();
        new GuiBridge(this.carmaGui);
        (new SwingWorker() {
            // load compensation data in a background thread

            @Override
            protected final Object doInBackground() throws Exception {
                Carma4Settings.getInstance();
                // The result must be a Boolean, because done() casts it.
                return Carma4Settings.loadCompensationData();
            }

            @Override
            protected final void done() {
                try {

                    // get() returns at once here because the background work has finished. A false
                    // result shows the localized error wrapped in html. A worker exception, or a
                    // null result failing the unboxing, ends in the catch and is only printed.
                    if ((Boolean) get() != true) {
                        JOptionPane.showMessageDialog(null, new StringBuilder("<html>").append(Localizer.getValue("ERROR_LOADING_DEFAULT_COMPENSATION")).append("</html>").toString(), Localizer.getValue("ERROR"), JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }).execute();

        // Stored as an enum ordinal, so reordering SweepGeneration changes its meaning. The
        // default, INTERNAL, leaves DNX mode off; only the INTERNAL_DNX ordinal enables it.
        int generation = applicationPrefs.getInt("SIGNAL_GENERATION", CarmaSweep.SweepGeneration.INTERNAL.ordinal());
        // when logging everything, log system info and audio devices
        if (LogSetup.logLevel == LogSetup.LEVEL_ALL) {
            Carma4Settings.getInstance();
            Carma4Settings.logSystemInfo();
            new AudioDeviceRegistry();
            this.carmaGui.setLogPath(SystemTools.getLogDir().getAbsolutePath());
        }
        // check news Feed
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                // Runs on its own thread, so start2 does not wait for the feed check.
                Carma4Settings.getInstance().checkNewsfeed();
            }
        })).start();
        applyState(generation == CarmaSweep.SweepGeneration.INTERNAL_DNX.ordinal());
        // hide the splash window, show the main frame
        if (jWindow != null) jWindow.setVisible(false);

        MainWindowController.getInstance().getFrame().setVisible(true);
    }

    public final void reapplyState() {
        // Re-applies whatever flag applyState last stored.
        applyState(Carma4Settings.debugMode);
    }

    /**
     * Applies the internal DNX signal generation mode to the UI; when enabled before the GUI is
     * initialized, UPnP is started and the network is rescanned.
     */
    public final void applyState(boolean enable) {
        // do as long as GUI is not initalized
        if (!MainWindowController.initialized) {
            // UPnP singletons are created and the network rescanned only on this
            // pre-initialization path; once the GUI is initialized, enabling changes only the UI.
            if (enable) {
                UpnpController.getInstance();
                RendererManager.getInstance();
                new RescanNetworkAction();
                RescanNetworkAction.rescanNetwork();
            }

        }
        ((CarmaFrame) carmaGui.getFrame()).setSplitPaneVisible(enable);
        this.carmaGui.getMenuManager().setDebugMode(enable);
        this.carmaGui.getMainPanel().setDebugMode(enable);

        // Stored after the UI update, so reapplyState later restores this same value.
        Carma4Settings.debugMode = enable;
        if (!enable) {
            // Each disable deselects the renderer, whether or not UPnP was ever started.
            new UnselectRendererAction().deselectRenderer();

        }
    }

    public final void exit() {
        TorratixPrefs applicationPrefs;
        final Carma4Settings config = Carma4Settings.getInstance();
        applicationPrefs = config.getApplicationPrefs();
        // If the debug frame does not close, exit is cancelled and nothing is saved.
        if (!MainWindowController.getInstance().closeDebugFrame()) {
            return;
        }
        saveState(applicationPrefs);
        LogSetup.release();
        System.exit(0);
    }

    private void saveState(TorratixPrefs prefs) {
        // Shutdown tasks run before the analyser, recent files and configuration are saved.
        ShutdownTasks.run();
        // save analyser settings
        Analyser.getInstance().saveSettings(prefs);
        // save recently loaded Files
        RecentFiles.getInstance().save();
        // save configuration settings
        Carma4Settings.getInstance().saveSettings();
    }

    public final void restart() {
        TorratixPrefs applicationPrefs;
        applicationPrefs = Carma4Settings.getInstance().getApplicationPrefs();
        // The glass pane stays up while state is saved and the new process is launched.
        MainWindowController.getInstance().setGlassPaneVisible(true);
        saveState(applicationPrefs);
        List launchcommand = SystemTools.getLaunchCommand();
        try {
            String[] resArray;
            resArray = (String[]) launchcommand.toArray(new String[launchcommand.size()]);
            // create process without waiting for it to finish
            Process process;
            // A launch failure is logged as a warning.
            process = Runtime.getRuntime().exec(resArray);
        } catch (Exception exception) {
            logger.log(Level.WARNING, "Restart error", exception);
        } finally {
            // Runs whether or not exec succeeded, and does not wait for the launched process.
            System.exit(0);
        }
    }

}
