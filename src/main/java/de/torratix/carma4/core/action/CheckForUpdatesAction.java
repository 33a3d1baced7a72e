/*
 * Menu action labelled with the localized UPDATE_CHECK text; when triggered, it calls start3 with
 * false on the shared CarmaUpdateChecker instance.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.update.CarmaUpdateChecker;
import de.torratix.carma4.core.util.localization.Localizer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CheckForUpdatesAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public CheckForUpdatesAction() {
        super(Localizer.translate("UPDATE_CHECK"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        CarmaUpdateChecker.getInstance().start3(false);
    }

}
