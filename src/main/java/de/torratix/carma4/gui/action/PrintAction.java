/*
 * Prints the data panel held in its field through MainWindowController.printPanel; every instance
 * is bound to the P key via createAcceleratorKey.
 */
package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.action.CarmaAbstractAction;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.panels.DataPanel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;

public class PrintAction extends CarmaAbstractAction {
    
    private static final long serialVersionUID = 1L;
    private DataPanel dataPanel;
    
    public PrintAction() {
        this(Localizer.translate("PRINT"), null);
    }
    
    public PrintAction(String name, Icon icon) {
        super(name, icon);
        // With a null name the translated PRINT text becomes the tooltip instead; the no-argument
        // constructor passes that text as the name.
        if (name == null) {
            putValue(SHORT_DESCRIPTION, Localizer.translate("PRINT"));
        }
        putValue(ACCELERATOR_KEY, createAcceleratorKey(KeyEvent.VK_P, 0));
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        MainWindowController.getInstance().printPanel(dataPanel);
    }
    
}
