/*
 * Opens the soundcard and signal generation setup dialog: each invocation builds a new
 * SoundcardSetupDialog owned by the main window's frame and shows it.
 */
package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.dialog.SoundcardSetupDialog;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for opening the soundcard setup dialog.
 */
public class ShowSoundcardSetupDialogAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the Action.
     */
    public ShowSoundcardSetupDialogAction() {
        super(Localizer.translate("SOUNDCARD_AND_SIGNAL_GENERATION"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The main window controller must already exist when the action fires, because its frame
        // becomes the owner of the dialog.
        TorratixFrame parentFrame = MainWindowController.getInstance().getFrame();
        SoundcardSetupDialog	soundcardSetupDialog		=	new SoundcardSetupDialog(parentFrame);
        soundcardSetupDialog.showDialog();
    }

}
