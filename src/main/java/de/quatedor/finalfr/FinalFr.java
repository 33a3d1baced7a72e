/*
 * Starts the desktop application and owns its main window and its presets file. main sets
 * platform-specific Swing properties. It then queues a job on the event-dispatch thread that
 * applies the dark skin, takes a single-instance lock and constructs FinalFr. The constructor
 * swaps every UI font to SansSerif, reads the presets file on a SwingWorker through loadPresets,
 * builds the frame and waits for the loader so the stored window position is known before showing
 * it. Closing the window runs savePresetsAndExit, which writes presets and location back to the
 * same file in the order loadPresets reads them, then ends the process.
 */
package de.quatedor.finalfr;

import com.apple.eawt.Application;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.data.ksd.KsdPresetFactory;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.ksd.KsdFinalFrAddonOSX;
import de.torratix.carma4.gui.component.ksd.KsdFinalFrFrame;
import de.torratix.carma4.gui.dialog.ksd.AboutKsdDialog;
import de.torratix.carma4.gui.images.ImageLoader;
import de.torratix.tools.InstanceGuard;
import de.torratix.tools.SystemTools;
import de.torratix.tools.gui.lookandfeel.TorratixDarkSkin;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.pushingpixels.substance.api.SubstanceLookAndFeel;

public class FinalFr {

    /**
     * Main window, created in the constructor; savePresetsAndExit reads its location and
     * showAboutDialog uses it as the dialog owner.
     */
    private KsdFinalFrFrame mainFrame;
    /**
     * Window position read from the presets file; it stays null when no file exists or the read
     * fails before reaching it, and null makes the constructor center the window.
     */
    private Point ksdFrameLocation;

    /**
     * Main method launches the GUI.
     */
    public static void main(final String[] args) {

        // Outside macOS, frames and dialogs get skin-drawn decorations; on macOS the screen menu
        // bar, application menu name and dock icon are set instead, all before the event-queue job
        // creates any window.
        if (SystemTools.getOperatingSystem() != SystemTools.OS_LIST.MAC) {
            JFrame.setDefaultLookAndFeelDecorated(true);
            JDialog.setDefaultLookAndFeelDecorated(true);
        } else {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("apple.awt.graphics.EnableQ2DX", "true");
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", "FinalFr ");
            Application macApplication = Application.getApplication();
            ImageLoader imageLoader = new ImageLoader();
            macApplication.setDockIconImage(imageLoader.loadImage("ksd_app_icon.png"));
        }

        System.setProperty("insubstantial.looseTableCellRenderers", "true");

        // Schedule a job for the event-dispatching thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {

                    Carma4Settings.initKsdMode();

                    // Only Java 17 or newer is accepted; older versions get a message and exit with
                    // status 0.
                    if (SystemTools.javaVersion < 17) {
                        JOptionPane.showMessageDialog(null, "<html>" + Localizer
                                .translate("ERROR_WRONG_JAVA_VERSION_KSD") + "</html>", Localizer
                                .translate("ERROR_WRONG_JAVA_VERSION_TITLE"), JOptionPane.ERROR_MESSAGE);
                        System.exit(0);
                    }
                    SubstanceLookAndFeel.setSkin(new TorratixDarkSkin());
                    Carma4Defaults.applySkinColors();


                } catch (Exception e) {

                    // Failures in the settings or skin setup are only printed, and startup
                    // continues.
                    e.printStackTrace();

                }

                // A second running instance fails to get the named lock, shows an error and throws
                // out of this job, so no FinalFr and no window is created.
                if (!InstanceGuard.acquireInstanceLock("KSD_SINGLE-INSTANCE")) {
                    JOptionPane.showMessageDialog(null,

                            "<html>" + Localizer.translate("ERROR_ONE_INSTANCE_KSD") + "</html>",

                            Localizer.translate("ERROR"), JOptionPane.ERROR_MESSAGE);
                    throw new RuntimeException("Please start only one FinalFr instance!");
                }

                new FinalFr();
            }
        });
    }

    /**
     * Reads the gzip-compressed object stream ksd_presets.tmp: first the preset list, then the
     * window Point. A missing file adds the defaults and returns true, as on a first start.
     * Otherwise more than five presets are loaded and true is returned; anything less, or a failed
     * read, adds the defaults and returns false. For example, a file with 5 presets gives defaults
     * and false, and one with 6 loads them and returns true.
     */
    public final boolean loadPresets() {
        ObjectInputStream objectInput = null;
        ArrayList presets = null;

        boolean success = true;

        File input = new File(SystemTools.getTorratixDir("FinalFr", true), "ksd_presets.tmp");
        if (!input.exists()) {
            KsdPresetFactory.getInstance().addDefaultPresets();
            return true;
        }

        try {
            objectInput = new ObjectInputStream(new GZIPInputStream(new FileInputStream(input)));
            presets = (ArrayList) objectInput.readObject();
            // If only this second read throws, the presets already read are still used and
            // ksdFrameLocation stays null.
            ksdFrameLocation = (Point) objectInput.readObject();
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (objectInput != null) {
                    objectInput.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // This sits in finally, so every exception path still leaves presets in the factory; a
            // null list means the first read failed.
            if (presets == null || presets.size() <= 5) {
                KsdPresetFactory.getInstance().addDefaultPresets();
                success = false;
            } else {
                KsdPresetFactory.getInstance().addPreset(presets);
            }
        }

        return success;
    }

    /**
     * Creates MainFrame window.
     */
    public FinalFr() {

        // default font change

        for (Enumeration e = UIManager.getDefaults().keys(); e.hasMoreElements(); ) {
            // Each font in the UIManager defaults is replaced with SansSerif of the same style and
            // size before the frame is created.
            Object key = e.nextElement();
            Object value = UIManager.get(key);
            if (value instanceof FontUIResource) {
                FontUIResource f = (FontUIResource) value;
                UIManager.put(key, new Font("SansSerif", f.getStyle(), f.getSize()));
            }
        }

        SwingWorker<Boolean, Void> presetLoader = new SwingWorker<Boolean, Void>() {

            @Override
            protected Boolean doInBackground() throws Exception {
                return loadPresets();
            }

            @Override
            protected void done() {
                try {
                    // done() runs on the event-dispatch thread, which the constructor occupies, so
                    // this dialog can appear only after the constructor has returned.
                    boolean success = get();
                    if (!success) {
                        JOptionPane.showMessageDialog(
                                null,
                                "<html>" + Localizer.translate("ERROR_LOADING_DEFAULT_COMPENSATION") + "</html>",
                                Localizer.translate("ERROR"), JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception e) {

                    e.printStackTrace();

                }
            }
        };
        presetLoader.execute();

        mainFrame = new KsdFinalFrFrame();

        if (SystemTools.getOperatingSystem() == SystemTools.OS_LIST.MAC) {
            new KsdFinalFrAddonOSX(this);
        }

        mainFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                savePresetsAndExit();
            }
        });

        // ksdFrameLocation comes with the presets: wait for the loader before placing the window
        try {
            // get() also makes the ksdFrameLocation written on the worker thread visible here. A
            // failed load is only printed, and the window is then centered.
            presetLoader.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // center or place window according to ksdFrameLocation
        if (ksdFrameLocation != null) {
            mainFrame.setLocation(ksdFrameLocation);
        } else {
            // Centering example: on a 1920x1080 screen an 800x600 frame is placed at (560, 240).
            Dimension dimension = mainFrame.getToolkit().getScreenSize();
            Point loc = new Point(dimension.width / 2 - mainFrame.getWidth() / 2, dimension.height / 2 - mainFrame.getHeight() / 2);
            mainFrame.setLocation(new Point(loc.x, loc.y));
        }

        mainFrame.setVisible(true);

    }

    /**
     * saves the current presets and location on exit of the programm
     */
    public final void savePresetsAndExit() {

        // The lock is released before writing, so it is freed even when the write fails.
        InstanceGuard.releaseInstanceLock();

        ArrayList presets = null;
        ObjectOutputStream objectOutput = null;
        Point saveFrameLocation = mainFrame.getLocation();
        File output = new File(SystemTools.getTorratixDir("FinalFr", true), "ksd_presets.tmp");

        // Presets are written first and location second, matching loadPresets. With a null preset
        // list nothing is written, and the previous file stays.
        if ((presets = KsdPresetFactory.getInstance().getKsdPresetList()) != null) {
            try {
                objectOutput = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(output)));
                objectOutput.writeObject(presets);
                objectOutput.writeObject(saveFrameLocation);
                objectOutput.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                try {
                    if (objectOutput != null) {
                        objectOutput.flush();
                        objectOutput.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Exits with status 0 whether or not the write succeeded.
        System.exit(0);

    }

    public final void showAboutDialog() {

        AboutKsdDialog ksdDialog = new AboutKsdDialog(mainFrame);
        ksdDialog.showDialog();

    }

}
