/*
 * Switches the analyser to a fixed octave band range and redraws the data panel. A glass pane and
 * a progress display stay visible while the results are generated.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.panels.DataPanel;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class DataPanelSetOctavebandRangeAction extends DataPanelAction {

    private static final long serialVersionUID = 1L;

    private Analyser analyser;

    private int octaveBandRange;

    public DataPanelSetOctavebandRangeAction(DataPanel aDataPanel, String aName,
            int aOctaveBandRange, Analyser aAnalyser) {
        super(aDataPanel, Localizer.translate(aName));
        analyser = aAnalyser;
        octaveBandRange = aOctaveBandRange;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        MainWindowController.getInstance().setGlassPaneVisible(true);
        MainWindowController.getInstance().startProgress(true, Localizer.translate("GENERATING_RESULTS"));

        // invokeLater runs this only after the current event has finished, so the event queue can
        // paint the glass pane and progress before the recalculation. endBusy(false) removes them
        // once the refresh is done.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                analyser.setOctaveBandRange(octaveBandRange);
                refreshDataPanel();
                MainWindowController.getInstance().endBusy(false);
            }
        });
    }

}
