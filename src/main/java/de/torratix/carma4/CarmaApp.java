package de.torratix.carma4;

import com.apple.eawt.Application;

import de.torratix.carma4.gui.images.ImageLoader;
import de.torratix.rcp.core.util.LogConfig;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.java.SkinColors;
import de.torratix.rcp.java.ThemeColors;
import de.torratix.tools.SystemTools;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.gui.TorratixSplashWindow;
import de.torratix.tools.gui.lookandfeel.TorratixDarkSkin;
import de.torratix.tools.gui.lookandfeel.TorratixLightSkin;

import java.awt.EventQueue;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.pushingpixels.substance.api.SubstanceLookAndFeel;

/**
 * Start of the measurement program (Main-Class of Torratix-CARMA.jar). Loads the settings, sets
 * the skin and its colours, shows the splash window and hands on to StartupWorker, which continues
 * with CarmaController.start2.
 */
public final class CarmaApp
{

    public static void main(final String[] args)
    {
        // These settings must precede the first window. Elsewhere Substance draws the decorations;
        // on Mac the native title bar and screen menu bar are kept.
        if (SystemTools.getOperatingSystem() != SystemTools.OS_LIST.MAC)
        {
            JFrame.setDefaultLookAndFeelDecorated(true);
            JDialog.setDefaultLookAndFeelDecorated(true);
        }
        else
        {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("apple.awt.graphics.EnableQ2DX", "true");
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Torratix CARMA ");
            Application.getApplication().setDockIconImage(new ImageLoader().loadImage("torratix_app_icon_large.png"));
        }
        System.setProperty("insubstantial.looseTableCellRenderers", "true");
        // Arguments of the form key=value set the debug level, or verbose logging.
        for (String arg : args)
        {
            if (arg.startsWith("verbose="))
            {
                LogConfig.setVerbose(arg);
            }
            else if (arg.contains("="))
            {
                LogConfig.setLogLevel(arg);
            }
        }

        EventQueue.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // The skin is set first, because Carma4Defaults takes its fonts from the look and
                // feel when loadSettings first touches it.
                SubstanceLookAndFeel.setSkin(new TorratixDarkSkin());
                Carma4Settings.getInstance().loadSettings();
                Localizer.setLocale(Carma4Settings.locale);

                TorratixPrefs prefs = Carma4Settings.getInstance().getApplicationPrefs();
                // The debug mode of the preferences logs everything into a file in the log folder.
                if (prefs.getBoolean("debug_mode", false))
                {
                    LogConfig.logLevel = LogConfig.LEVEL_ALL;
                }
                LogConfig.startFileLogging(SystemTools.getLogDir(), "carma_");

                if ("Torratix Light".equals(prefs.getString("carma_lookAndFeel", "Torratix Dark")))
                {
                    SubstanceLookAndFeel.setSkin(new TorratixLightSkin());
                }
                Carma4Defaults.applySkinColors();
                SkinColors.applySkinColors();
                ThemeColors.refreshColors();

                TorratixSplashWindow splash = new TorratixSplashWindow(new ImageLoader().loadImage("Torratix_Logo_2015_Large.png"), 0, 0);
                splash.setVisible(true);
                new StartupWorker(new CarmaApp(), splash).execute();
            }
        });
    }
}
