/*
 * Sets the analyser's FFT size to the number given as the action's name, then refreshes the data
 * panel.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.panels.DataPanel;

import java.awt.event.ActionEvent;

public class DataPanelSetFftSizeAction extends DataPanelAction {

    private static final long serialVersionUID = 1L;

    private Analyser analyser;

    private String fftSize;

    public DataPanelSetFftSizeAction(DataPanel aDataPanel, String aFftSize,
            Analyser aAnalyzer) {
        super(aDataPanel, Localizer.translate(aFftSize));
        analyser = aAnalyzer;
        fftSize = aFftSize;
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {

        // The stored string is parsed on each run, so it must hold a plain decimal integer such as
        // 4096. Otherwise parseInt throws NumberFormatException before the analyser is touched.
        int newSize = Integer.parseInt(fftSize);
        analyser.setFftSize(newSize);

        refreshDataPanel();
    }

}
