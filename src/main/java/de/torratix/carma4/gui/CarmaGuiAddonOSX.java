/*
 * Adapts the menu bar and the application callbacks to macOS. init installs the Aqua menu bar UI,
 * then passes this instance's quit, about and preferences methods to MacOsHandlers as reflected
 * methods. Those methods shut down the controller or open the about or preferences dialog.
 */
package de.torratix.carma4.gui;

import de.torratix.carma4.core.CarmaController;
import de.torratix.carma4.gui.dialog.AboutDialog;
import de.torratix.tools.gui.TorratixFrame;
import de.torratix.tools.gui.MacOsHandlers;

import javax.swing.JMenuBar;
import javax.swing.plaf.MenuBarUI;

public class CarmaGuiAddonOSX
{
    private JMenuBar menuBar;

    public CarmaGuiAddonOSX(JMenuBar menuBar)
    {
        this.menuBar = menuBar;
    }

    public void init()
    {
        try
        {
            // The UI class and the handler methods are looked up by name, so renaming an on-method
            // breaks registration. Any exception is printed, and the steps after it are skipped.
            menuBar.setUI((MenuBarUI)Class.forName("com.apple.laf.AquaMenuBarUI").newInstance());
            MacOsHandlers.setQuitHandler(this, this.getClass().getDeclaredMethod("onMacQuit"));
            MacOsHandlers.setAboutHandler(this,      this.getClass().getDeclaredMethod("onMacAboutDialog"));
            MacOsHandlers.setPreferencesHandler(this,      this.getClass().getDeclaredMethod("onMacPreferencesDialog"));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void onMacQuit()
    {
        CarmaController.getInstance().shutdown();
    }

    public void onMacPreferencesDialog()
    {
        MainWindowController.getInstance().showPreferences();
    }

    public void onMacAboutDialog()
    {
        TorratixFrame frame = MainWindowController.getInstance().getFrame();
        new AboutDialog(frame).showDialog();
    }
}
