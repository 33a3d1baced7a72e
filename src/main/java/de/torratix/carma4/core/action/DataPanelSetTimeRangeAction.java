/*
 * Moves the start or end of the analyser's time range to a stored time index, or recalculates the
 * range, then refreshes the data panel. Mode and index are fixed at construction, and the public
 * three-argument constructor leaves the mode at ResetMarker.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.panels.DataPanel;

import java.awt.event.ActionEvent;

public class DataPanelSetTimeRangeAction extends DataPanelAction {

    private static final long serialVersionUID = 1L;

    private SetTimeMode mode = SetTimeMode.ResetMarker;

    private Analyser analyser;

    /**
     * Only the five-argument constructor sets this; otherwise it stays 0, which the ResetMarker
     * branch never reads.
     */
    private int timeIndex;

    public static enum SetTimeMode {
        ResetMarker, SetLeftToIrMax, SetLeftToMouse, SetRightToIrEnd, SetRightToMouse
    }

    public DataPanelSetTimeRangeAction(DataPanel aDataPanel, String aName,
            Analyser aAnalyser) {
        super(aDataPanel, Localizer.translate(aName));
        analyser = aAnalyser;
    }
    /**
     * Being private, this constructor lets a mode other than ResetMarker be set only through the
     * public five-argument constructor below.
     */
    private DataPanelSetTimeRangeAction(DataPanel aDataPanel, String aName,
            Analyser aAnalyser, SetTimeMode aMode) {
        this(aDataPanel, aName, aAnalyser);
        mode = aMode;
    }

    public DataPanelSetTimeRangeAction(DataPanel aDataPanel, String aName,
            Analyser aAnalyser, SetTimeMode aMode, int aMouseTimeIndex) {
        this(aDataPanel, aName, aAnalyser, aMode);
        timeIndex = aMouseTimeIndex;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Each left mode calls setRangeStart and each right mode calls setRangeEnd with the same
        // timeIndex, so the modes in a pair differ only in the index passed in. ResetMarker falls
        // to the default branch and calls updateRange.
        switch (mode) {
        case SetLeftToIrMax:
            analyser.setRangeStart(timeIndex);
            break;
        case SetLeftToMouse:
            analyser.setRangeStart(timeIndex);
            break;
        case SetRightToIrEnd:
            analyser.setRangeEnd(timeIndex);
            break;
        case SetRightToMouse:
            analyser.setRangeEnd(timeIndex);
            break;
        default:
            analyser.updateRange();
            break;
        }

        refreshDataPanel();
    }

}
