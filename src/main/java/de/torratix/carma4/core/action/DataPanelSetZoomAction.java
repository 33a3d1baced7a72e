/*
 * Toggles the shared zoom mode, restores the panel's previous zoom, or resets its zoom, and then
 * refreshes the data panel.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.MainPanel;

import java.awt.event.ActionEvent;

public class DataPanelSetZoomAction extends DataPanelAction {

    private static final long serialVersionUID = 1L;

    public static enum ZoomMode {
        ToogleZoom, PreviousZoom, ResetZoom
    }

    private ZoomMode mode = ZoomMode.ResetZoom;

    public DataPanelSetZoomAction(String aName, DataPanel aDataPanel,
            ZoomMode aMode) {
        super(aDataPanel, Localizer.translate(aName));
        mode = aMode;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        switch (mode) {
        case ToogleZoom:
            // zoomMode is read and written through the MainPanel class, so toggling it is not
            // limited to this action's panel.
            MainPanel.zoomMode = !MainPanel.getZoomMode();
            break;
        case PreviousZoom:
            dataPanel.restoreZoom();
            break;
        // ResetZoom, the initial and default mode, reaches this branch.
        default:
            dataPanel.resetZoom();
            break;
        }

        this.refreshDataPanel();
    }

}
