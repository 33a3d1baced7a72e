/*
 * Base class for actions bound to one data panel. Subclasses change a setting and then call
 * refreshDataPanel. That call marks the panel's measurement and the panel itself as changed, lets
 * the current tab update its other panels, and redraws the panel.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.component.CarmaTab;
import de.torratix.carma4.gui.panels.DataPanel;

public abstract class DataPanelAction extends CarmaAbstractAction {
    private static final long serialVersionUID = 1L;

    protected DataPanel dataPanel;

    public DataPanelAction(DataPanel aDataPanel, String aName) {
        super(Localizer.translate(aName), null);
        dataPanel = aDataPanel;
    }

    protected final void refreshDataPanel() {

        CarmaMeasurement m = dataPanel.getMeasurement();
        if (m != null)
            m.setViewChanged(true);

        CarmaTab selectedTab = MainWindowController.getInstance().getCurrentTab();
        // No tab may be selected, so the other panels are only updated when getCurrentTab returns
        // one.
        if (selectedTab != null)
            MainWindowController.getInstance().getCurrentTab()
                    .updateOtherPanels(dataPanel);

        dataPanel.setViewChanged(true);
        dataPanel.refresh();
    }

}
