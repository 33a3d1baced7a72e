/*
 * Resets the loudspeaker EQ channel in the background; then done, on the event thread, refreshes
 * the parent dialog's EQ panel and table.
 */
package de.torratix.carma4.gui.dialog.ksd;

import javax.swing.SwingWorker;

final class KsdEqResetWorker extends SwingWorker {

	private KsdFinalFrDialog$7 parent;

	@Override
	protected void done() {
		this.parent.dialog.dataPanelFreqKsdEq.refresh();
		this.parent.dialog.carmaTableModelEq.fireTableDataChanged();

	}

	KsdEqResetWorker(final KsdFinalFrDialog$7 par) {
		super();
		this.parent = par;
	}

	@Override
	protected Object doInBackground() throws Exception {
		KsdFinalFrDialog.loudspeaker.resetEqChannel();
		return null;
	}
}
