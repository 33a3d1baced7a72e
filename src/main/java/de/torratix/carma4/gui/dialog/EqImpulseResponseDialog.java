/*
 * A non-modal dialog that shows an equalizer response panel and keeps it in step with the
 * frequency EQ data panel. The constructor registers the dialog as a listener of DataPanelFreqEq.
 * Each update call then retitles the dialog, hands the measurement to the panel's selected data
 * panel, switches on the option for the given ID and refreshes. closeDialog removes the listener
 * before the base close.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.panels.eq.MainPanelEqResponse;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqEq;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;

public class EqImpulseResponseDialog extends TorratixDialog implements DataPanelFreqEq.ViewListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Base title; update appends the measurement's tab title to it.
	 */
	private String defaultDialogTitle = Localizer.translate("EQUALIZER_IMPULSE_RESPONSE");

	private MainPanelEqResponse mainPanel;


	/**
	 * 
	 * @param frame parent frame
	 */
	public EqImpulseResponseDialog(final TorratixFrame frame) {
		super(frame, Localizer.translate("EQUALIZER_IMPULSE_RESPONSE"), false);
		
		mainPanel = new MainPanelEqResponse();
		add(mainPanel, BorderLayout.CENTER);
		Dimension d = new Dimension(700,525);
		setResizable(true);
		setSize(d);
		
		// Registration comes last, after mainPanel exists, because update dereferences mainPanel.
		DataPanelFreqEq.addListener(this);
	}

	@Override
	public final void update(CarmaMeasurement measurement, int ID, boolean expertMode) {

		// Example: with a tab title of "Front" the title becomes the base title plus " | Front". A
		// null measurement or an empty tab title leaves the base title alone.
		String title = defaultDialogTitle + ((measurement != null && measurement.getTabTitle().length() > 0) ? " | " + measurement.getTabTitle() : "");
		setTitle(title);

		// The measurement is passed on even when null; the ID then chooses which data panel option
		// is switched on before the refresh.
		mainPanel.getSelectedDataPanel().setMeasurement(measurement);
		mainPanel.setDataPanelOption(ID, true);
		mainPanel.refresh();
	}
	
	@Override
	public final void closeDialog() {
		// Unregistering first means the closed dialog gets no further update calls.
		DataPanelFreqEq.removeListener(this);

		super.closeDialog();
	}
}
