/*
 * Applies a smoothing value, fixed when the action is built, to the analyser and refreshes the
 * data panel.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.panels.DataPanel;

import java.awt.event.ActionEvent;

public class DataPanelSetSmoothingAction extends DataPanelAction {

    private static final long serialVersionUID = 1L;

    private Analyser analyser;

    private int smoothingValue;

    public DataPanelSetSmoothingAction(DataPanel aDataPanel, String aName,
            int aSmoothingValue, Analyser aAnalyser) {
        super(aDataPanel, Localizer.translate(aName));
        analyser = aAnalyser;
        smoothingValue = aSmoothingValue;
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {

        // The value is set before refreshDataPanel so the redraw and the tab's other panels use
        // the new smoothing.
        analyser.setSmoothing(smoothingValue);

        refreshDataPanel();
    }

}
