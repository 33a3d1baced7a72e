/*
 * Menu action labelled with the localized EXIT text; when triggered, it hands shutdown to the
 * shared CarmaController.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.CarmaController;
import de.torratix.carma4.core.util.localization.Localizer;

import java.awt.event.ActionEvent;

public class ExitApplicationAction extends CarmaAbstractAction {

    private static final long serialVersionUID = 1L;

    public ExitApplicationAction() {
        super(Localizer.translate("EXIT"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        CarmaController.getInstance().shutdown();
    }

}
