/*
 * Action that asks MainWindowController to show the acoustical parameters table.
 */
package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowAcoutsticalParamsDialogAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public ShowAcoutsticalParamsDialogAction() {
        super(Localizer.translate("ACOUSTICAL_PARAMETERS_TABLE"));
    }

    /**
     * The label gets a translated sub-panel suffix in parentheses. What the action does is the
     * same as with the no-argument constructor.
     */
    public ShowAcoutsticalParamsDialogAction(String name, String subPanelName) {
        super(Localizer.translate(name) + " (" + Localizer.translate(subPanelName) + ")");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MainWindowController.getInstance().showAcousticalParams();
    }
}
