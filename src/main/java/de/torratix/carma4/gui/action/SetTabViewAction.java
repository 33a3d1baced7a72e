/*
 * Sets the tab layout mode in CarmaTabViewManager, then brings the view in line with it. The split
 * modes with a frequency-domain panel switch GuiBridge to mode 0, and the time/CSD split switches
 * it to mode 1. All other modes refresh the current tab instead.
 */
package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.GuiBridge;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.util.CarmaTabViewManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SetTabViewAction extends AbstractAction {

    private static final long serialVersionUID = 1L;
    private CarmaTabViewManager.TabViewMode tabViewMode;

    public SetTabViewAction(CarmaTabViewManager.TabViewMode tabView) {
        super(Localizer.translate(tabView.toString()));
        tabViewMode = tabView;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // The mode is stored first, so it is already in place when setMode or refreshCurrentTab
        // runs.
        CarmaTabViewManager.setTabViewMode(tabViewMode);

        switch (tabViewMode) {
            case SPLIT_FT:
            case SPLIT_FCSD:
                // show Frequency domain panel
                GuiBridge.getInstance().setMode(0);
                break;
            case SPLIT_TCSD:
                // show time domain panel
                GuiBridge.getInstance().setMode(1);
                break;
            // Every TabViewMode value other than the three split modes above lands here.
            default:
                MainWindowController.getInstance().refreshCurrentTab();
                break;
        }
    }
}
