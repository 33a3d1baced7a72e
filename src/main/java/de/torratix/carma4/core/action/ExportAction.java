/*
 * Base class for export actions. It holds the selected measurement, an error message and the
 * session state for subclasses to fill in and read. checkMeasurement takes the current selection
 * and sets the no-data message when there is none; showExportError shows whatever message is
 * stored; confirmExport is a hook that accepts by default.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.SessionState;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public abstract class ExportAction extends CarmaAbstractAction {

    private static final long serialVersionUID = 2121519513105079748L;

    protected CarmaMeasurement meas;
    protected String exportErrorMsg;
    /**
     * Filled in by a subclass's confirmExport; a subclass that does not override it leaves this
     * null.
     */
    protected SessionState exportInfo;

    public ExportAction(String aName) {
        super(Localizer.translate(aName));
    }

    public ExportAction(String aName, Icon anIcon) {
        super(Localizer.translate(aName), anIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The base run only reports a missing selection; with a measurement it does nothing more,
        // so subclasses override it to export.
        meas = MeasurementSelection.getInstance().getSelected();

        if (meas == null) {
            exportErrorMsg = Localizer.translate("EXPORT_ERROR_NO_DATA");
            showExportError();
        }
    }

    /**
     * Overwrites meas on every call. It returns false with the error message already set, so a
     * caller only needs showExportError afterwards.
     */
    protected final boolean checkMeasurement() {
        meas = MeasurementSelection.getInstance().getSelected();
        if (meas != null) {
            // Checks were sucessfull
            return true;
        } else {
            exportErrorMsg = Localizer.translate("EXPORT_ERROR_NO_DATA");
            return false;
        }
    }

    protected final void showExportError() {
        MainWindowController.getInstance().showMessage(exportErrorMsg,
                Localizer.translate("ERROR"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Subclasses may override this to ask for export settings; the base version accepts every
     * export.
     */
    protected boolean confirmExport() {
        return true;
    }
}
