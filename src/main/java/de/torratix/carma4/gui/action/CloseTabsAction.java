/*
 * Action that closes tabs of the main window through the MainWindowController singleton. The
 * command string fixed at construction has three jobs: it is the localization key for the label,
 * it picks the accelerator, and it selects the close call in actionPerformed. The boolean each
 * close call returns is passed on to SaveAction.showSaveError.
 */
package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.action.CarmaAbstractAction;
import de.torratix.carma4.core.action.SaveAction;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public class CloseTabsAction extends CarmaAbstractAction {
    
    private static final long serialVersionUID = 1L;
    /**
     * Compared with equals in actionPerformed, so a null command throws there; "CLOSE",
     * "CLOSE_ALL" and "CLOSE_OTHERS" are the values acted on.
     */
    private String command;
    
    /**
     * Closes one or all Tabs in the application window.
     * 
     * @param command
     *            "CLOSE" | "CLOSE_ALL"
     */
    public CloseTabsAction(String command, boolean shortcut) {
        super(Localizer.translate(command));
        this.command = command;
        // Only two commands get an accelerator: CLOSE gets W with no modifier and CLOSE_ALL gets W
        // with Shift. CLOSE_OTHERS, or any other command, gets none even when shortcut is true.
        if (shortcut && this.command.equals("CLOSE")) {
            putValue(ACCELERATOR_KEY, createAcceleratorKey(KeyEvent.VK_W, 0));
        } else if (shortcut && this.command.equals("CLOSE_ALL")) {
            putValue(ACCELERATOR_KEY, createAcceleratorKey(KeyEvent.VK_W, InputEvent.SHIFT_DOWN_MASK));
        }
    }
    
    /**
     * Closes one or all Tabs in the application window.
     * 
     * @param command
     *            "CLOSE" | "CLOSE_ALL" | "CLOSE_OTHERS"
     */
    public CloseTabsAction(String command) {
        this(command, true);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        
        // Stays true for an unrecognized command, so showSaveError still runs with true even
        // though no tab was touched.
        boolean wasSaveOKorCancelled = true;

        if (command.equals("CLOSE")) {
            
            wasSaveOKorCancelled = MainWindowController.getInstance().closeCurrentTab();
            
        } else if (command.equals("CLOSE_ALL")) {

            wasSaveOKorCancelled = MainWindowController.getInstance().closeAllTabs();

        } else if (command.equals("CLOSE_OTHERS")) {

            wasSaveOKorCancelled = MainWindowController.getInstance().closeOtherTabs();
            
        }
        SaveAction.showSaveError(wasSaveOKorCancelled);
    }
}
