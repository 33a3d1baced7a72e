/*
 * Sets the analyser's window function type and refreshes the data panel. The action's label is the
 * window type's toString, passed through the base class's translation.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.WindowFunction;
import de.torratix.carma4.gui.panels.DataPanel;

import java.awt.event.ActionEvent;

public class DataPanelSetWindowTypeAction extends DataPanelAction {

    private static final long serialVersionUID = 1L;

    private Analyser analyser;

    private WindowFunction.WindowType windowType;

    public DataPanelSetWindowTypeAction(DataPanel aDataPanel,
            WindowFunction.WindowType aWindowType, Analyser aAnalyser) {
        super(aDataPanel, aWindowType.toString());
        analyser = aAnalyser;
        windowType = aWindowType;
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {

        // The type is set before refreshDataPanel so the redraw and the other panels of the tab
        // see it.
        analyser.setWindowType(windowType);

        refreshDataPanel();
    }

}
