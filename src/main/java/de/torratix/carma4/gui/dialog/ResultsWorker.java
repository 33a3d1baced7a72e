/*
 * Computes the acoustical parameter matrix for the dialog's current channel off the event thread,
 * then shows it on the event thread. doInBackground writes dialog.values, and done, which runs
 * after it, calls fillTable and updates the dialog's widgets.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;

import javax.swing.SwingWorker;

final class ResultsWorker extends SwingWorker {

    @Override
    protected final Object doInBackground() throws Exception {
        this.dialog.values = Analyser.computeAcousticalParameters(
                this.dialog.meas.getImpulseResponse(this.dialog.channelIndex), this.dialog.meas.getFs(), Analyser.getInstance().getOctaveBandRange());
        // When the dynamic range is below 24, every row from 1 on is set to Double.MAX_VALUE,
        // which fillTable shows as "-"; row 0 is left as computed.
        if (this.dialog.meas.getDynamicRange() < 24.0) {
            for (int i = 1; i < this.dialog.values.length; i++) {
                for (int j = 0; j < this.dialog.values[i].length; j++) {
                    this.dialog.values[i][j] = Double.MAX_VALUE;
                }
            }
        }
        return null;
    }

    @Override
    protected final void done() {
        this.dialog.fillTable();
        this.dialog.jt_acousticalParams.repaint();
        this.dialog.getGlassPane().setVisible(false);
        MainWindowController mwc = MainWindowController.getInstance();
        mwc.clearProgress();
        // The same check shows the warning, disables export and repacks the dialog so the newly
        // visible label fits.
        if (this.dialog.meas.getDynamicRange() < 24.0) {
            this.dialog.warningLabel.setText(Localizer.translate("REV_TIME_DYNAMIC_RANGE_INSUFFICIENT"));
            this.dialog.warningLabel.setVisible(true);
            this.dialog.jb_export.setEnabled(false);
            this.dialog.pack();
        }
    }

    ResultsWorker(AcousticalParamsDialog d) {
        super();
        this.dialog = d;
    }

    private AcousticalParamsDialog dialog;
}
