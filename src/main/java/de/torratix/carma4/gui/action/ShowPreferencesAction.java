package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action labelled with the translated PREFERENCES key that asks MainWindowController to show the
 * preferences.
 */
public class ShowPreferencesAction extends AbstractAction {
    
    private static final long serialVersionUID = 1L;
    
    public ShowPreferencesAction() {
        super(Localizer.translate("PREFERENCES"));
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        MainWindowController.getInstance().showPreferences();
        
    }
}
