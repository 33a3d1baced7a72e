/*
 * Runs a standalone reset for the CARMA config folder. main picks the platform decoration, then on
 * the event thread sets the skin and loads German or English texts. The constructor shows a
 * confirm dialog on a tiny visible frame. Only a YES answer deletes the folder and reports the
 * outcome; every path then ends the process with System.exit(0).
 */
package de.torratix.carma4.core.util.uninstall;

import de.torratix.carma4.core.util.localization.CarmaI18n;
import de.torratix.carma4.gui.images.ImageLoader;
import de.torratix.tools.SystemTools;
import de.torratix.tools.gui.lookandfeel.TorratixDarkSkin;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Point;
import java.io.File;
import java.net.URL;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.pushingpixels.substance.api.SubstanceLookAndFeel;

public class TorratixCarmaUninstall {

    public TorratixCarmaUninstall() {

        String msg = CarmaI18n.getValue("UNINSTALL_INFO_TEXT");
        String title = "Torratix CARMA (uninstall/reset)";

        // Create a dummy JFrame
        JFrame frame = new JFrame();

        // Get the screen size
        Dimension size = frame.getToolkit().getScreenSize();

        // Calculate frame location
        Point defaultPoint = new Point(size.width / 2, size.height / 2);
        // The 1x1 frame sits at the screen centre, so the option dialog, which is placed relative
        // to its parent, appears centred and carries the app icon.
        Point frameLocation = new Point(defaultPoint.x, defaultPoint.y);

        // Calculate frame size
        Dimension frameSize = new Dimension(1, 1);

        frame.setSize(frameSize);
        frame.setLocation(frameLocation);
        Image img = getImage("carma_app_icon.png");

        frame.setIconImage(img);
        frame.setVisible(true);

        // Options are indexed in array order: YES is 0 and CANCEL is 1. CANCEL is preselected, so
        // pressing Enter does not delete anything.
        int result = JOptionPane.showOptionDialog(
                frame,
                "<html>" + msg + "</html>",
                title,
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                null,
                new String[]{CarmaI18n.getValue("YES"), CarmaI18n.getValue("CANCEL")},
                CarmaI18n.getValue("CANCEL"));

        // Closing the dialog returns CLOSED_OPTION (-1), so it is treated like CANCEL and only
        // exits.
        if (result == 0) {
            File configFolderPath = SystemTools.getTorratixDir("CARMA", false);
            boolean success = true;
            // If the folder is already gone, success stays true and the success message is shown.
            if (configFolderPath.exists()) {
                success = SystemTools.deleteRecursive(configFolderPath, true);
            }
            int msgType = JOptionPane.ERROR_MESSAGE;
            if (success) {
                msgType = JOptionPane.INFORMATION_MESSAGE;
                msg = CarmaI18n.getValue("UNINSTALL_SUCCEEDED");
            } else {
                msgType = JOptionPane.ERROR_MESSAGE;
                msg = CarmaI18n.getValue("UNINSTALL_FAILED");
            }

            // This is a modal call, so the process exits only after the user dismisses the result
            // message.
            JOptionPane.showMessageDialog(frame, "<html>" + msg + "</html>", title, msgType);
            System.exit(0);

        } else {
            System.exit(0);
        }
    }

    /**
     * Resolved relative to this class's package; returns null if the resource is missing.
     */
    public Image getImage(String imagename) {
        URL imgURL = getClass().getResource(imagename);
        if (imgURL != null) {
            ImageIcon ic = new ImageIcon(imgURL);
            return ic.getImage();
        }
        return null;
    }

    public static void main(String[] args) {

        // Decoration flags must be set before any frame or dialog is created, which is why they
        // come before invokeLater.
        if (SystemTools.getOperatingSystem() != SystemTools.OS_LIST.MAC) {
            // enable decoration on all systems except OsX
            JFrame.setDefaultLookAndFeelDecorated(true);
            JDialog.setDefaultLookAndFeelDecorated(true);
        } else {
            // use the screen menu bar and dock icon on OsX systems
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("apple.awt.graphics.EnableQ2DX", "true");
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Torratix CARMA ");
            com.apple.eawt.Application application = com.apple.eawt.Application.getApplication();
            Image dockIcon = new ImageLoader().loadImage("torratix_app_icon_large.png");
            application.setDockIconImage(dockIcon);
        }
        System.setProperty("insubstantial.looseTableCellRenderers", "true");

        // Skin setup, bundle loading and the dialogs all run on the event dispatch thread. An
        // exception here is only printed, and no dialog appears.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                try {
                    SubstanceLookAndFeel.setSkin(new TorratixDarkSkin());
                    // fall back to English unless the JVM language is German
                    String app_locale = Locale.getDefault().getLanguage().toLowerCase();
                    if (!app_locale.equals("de")) {
                        app_locale = "en";
                    }

                    // This must come before the constructor, since the constructor reads its texts
                    // through CarmaI18n.getValue.
                    CarmaI18n.loadResourceBundle(new Locale(app_locale));
                    new TorratixCarmaUninstall();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
