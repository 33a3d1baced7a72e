/*
 * Applies the skin chosen in the preferences dialog's look-and-feel combo, saves its display name
 * to the application preferences, then refreshes the main window's selected channel.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import org.pushingpixels.substance.api.SubstanceLookAndFeel;
import org.pushingpixels.substance.api.skin.SkinInfo;

final class SkinComboListener implements ActionListener {
    private PreferencesDialog dialog;

    SkinComboListener(PreferencesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // The work is queued on the Swing event thread and runs after this event has finished
        // dispatching.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public final void run() {
                SkinInfo selectedSkin;
                // The combo must hold a selected SkinInfo; its class name sets the skin.
                SubstanceLookAndFeel.setSkin((selectedSkin = (SkinInfo) dialog.cobx_lookAndFeel.getSelectedItem()).getClassName());
                Carma4Settings.getInstance().getApplicationPrefs().putString("carma_lookAndFeel", selectedSkin.getDisplayName());
                // Runs only after the new skin has been set.
                MainWindowController.getInstance().refreshSelectedChannel();
            }
        });
    }
}
