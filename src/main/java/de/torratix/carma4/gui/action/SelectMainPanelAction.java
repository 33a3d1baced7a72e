package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.GuiBridge;
import de.torratix.carma4.core.util.localization.Localizer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Switches the main window to the main panel with the given id. Both the label and the tooltip are
 * translated from keys.
 */
public class SelectMainPanelAction extends AbstractAction {

    private static final long serialVersionUID = 1L;
    private int mainPanelId;

    /**
     * Selects the main panel
     *
     * to be displayed in the main window
     *
     * @param name
     * @param descr
     * @param mainPanelId
     */
    public SelectMainPanelAction(String name, String descr, int mainPanelId) {
        super(Localizer.translate(name));
        putValue(Action.SHORT_DESCRIPTION, Localizer.translate(descr));
        this.mainPanelId = mainPanelId;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The id goes unchanged to setMode, as SetTabViewAction does with 0 and 1.
        GuiBridge.getInstance().setMode(mainPanelId);
    }

}
