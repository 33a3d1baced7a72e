/*
 * Key-bound action that applies a numeric command to whichever DataPanel the MainWindowController
 * currently shows. Commands 32 and 33 carry a value for FFT size and smoothing. For a
 * spectrum-analyser panel that value goes to the panel's own spectrum measurement. For any other
 * panel it goes to the Analyser singleton, after which the view is marked changed and the panel
 * refreshed. Lower command codes are zoom steps dispatched by applyPanelCommand.
 */
package de.torratix.carma4.gui.action;

import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.DataPanelSpectrumAnalyser;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DataPanelKeyStrokeAction extends AbstractAction {
    
    private static final long serialVersionUID = 1L;
    private MainWindowController carmaGui;
    private int cmd;
    private int value;
    
    public DataPanelKeyStrokeAction(MainWindowController window, int command) {
        // Commands that take no argument, such as the zoom steps, get -1 as value.
        this(window, command, -1);
    }
    
    public DataPanelKeyStrokeAction(MainWindowController window, int command, int value) {
        super(null);
        carmaGui = window;
        cmd = command;
        this.value = value;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        DataPanel dPanel = carmaGui.getDataPanel();
        if (dPanel instanceof DataPanelSpectrumAnalyser) {
            // An FFT size above 128 * 1024 = 131072 is not applied here; it falls to
            // applyPanelCommand, whose switch has no case 32, so nothing changes. Zoom codes below
            // 32 and codes above 33 also take that branch.
            if (cmd == 32 && value <= 128 * 1024) {
                ((DataPanelSpectrumAnalyser) dPanel).getSpectrumMeasurement().setFftSize(value);
            } else if (cmd == 33) {
                ((DataPanelSpectrumAnalyser) dPanel).getSpectrumMeasurement().setSmoothing(value);
            } else {
                applyPanelCommand(dPanel);
            }
        } else if (cmd >= 32 && dPanel != null) {
            // 32: FFT size, 33: smoothing
            if (cmd == 32) {
                Analyser.getInstance().setFftSize(value);
            } else if (cmd == 33) {
                Analyser.getInstance().setSmoothing(value);
            }
            
            CarmaMeasurement cMeas = dPanel.getMeasurement();
            // A panel without a measurement is still refreshed.
            if (cMeas != null) {
                cMeas.setViewChanged(true);
            }
            dPanel.refresh();
        } else if (dPanel != null) {
            applyPanelCommand(dPanel);
        }
    }
    
    private void applyPanelCommand(DataPanel dPanel) {
        // 0 resets the zoom, 1 and 2 zoom X in and out, 4 and 8 zoom Y in and out; any other code
        // does nothing.
        switch (cmd) {
            case 8:
                dPanel.zoomOutY();
                break;
            case 0:
                dPanel.resetZoom();
                break;
            case 1:
                dPanel.zoomInX();
                break;
            case 2:
                dPanel.zoomOutX();
                break;
            case 4:
                dPanel.zoomInY();
                break;
        }
    }
}
