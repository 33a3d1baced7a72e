/*
 * Holds the choices of an EQ optimizer dialog as two enums. One gives plus-or-minus step ranges
 * for frequency and gain; the other gives minimum-to-maximum ranges for quality. Each enum
 * constant is shown by its label through toString. The chosen ranges are kept in static fields,
 * shared by every instance of the dialog. closeDialog unregisters the CSD panel from
 * DataPanelFreqEq, disposes the window and then has MainPanelCSD reset its optimizer dialog.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.gui.panels.csd.MainPanelCSD;
import de.torratix.carma4.gui.panels.eq.MainPanelEqOptimizer;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqEq;
import de.torratix.tools.gui.TorratixDialog;

import javax.swing.JButton;
import javax.swing.JComboBox;

public class EqOptimizerDialog extends TorratixDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Starting choices: ±1 for frequency and gain, 10-25 for quality.
	 */
	private static FreqAndGainRange freqRange = FreqAndGainRange.RANGE_1;
	private static FreqAndGainRange gainRange = FreqAndGainRange.RANGE_1;
	private static QualityRange qualityRange = QualityRange.RANGE_2;

	private JComboBox jcobx_freq;
	private JComboBox jcobx_gain;
	private JComboBox jcobx_q;
	private JComboBox jcobx_time;
	private MainPanelEqOptimizer mainPanel;

	private CarmaMeasurement meas;

	private JButton jb_playCal;

	private MainPanelCSD mainPanelCSD;

	enum FreqAndGainRange {
		/**
		 * RANGE_0 shows "-" with a range of 0. The steps go 1, 2, 3 and then 5.
		 */
		RANGE_0("-", 0),
		RANGE_1("±" + "1", 1),
		RANGE_2("±"	+ "2", 2),
		RANGE_3("±" + "3", 3),
		RANGE_5("±" + "5", 5);

		private String sign;
		private int range;
		
		FreqAndGainRange(String sign, int range) {
			this.sign = sign;
			this.range = range;
		}
		
		@Override
		public final String toString() {
			return sign;
		}
	};

	enum QualityRange {
		/**
		 * new int[2] holds {0, 0}, so RANGE_0 has a zero quality range.
		 */
		RANGE_0("-", new int[2]),
		RANGE_1("5-15", new int[] { 5, 15 }),
		RANGE_2("10-25", new int[] { 10, 25 }),
		RANGE_3("20-40", new int[] { 20, 40 });

		private String sign;
		private int[] range;

		QualityRange(String sign, int[] range) {
			this.sign = sign;
			this.range = range;
		}

		@Override
		public final String toString() {
			return sign;
		}
	}
	
	@Override
	public final void closeDialog() {
		// The reset call comes after dispose, so MainPanelCSD is told only once the window is
		// gone.
		DataPanelFreqEq.removeListener(mainPanelCSD);
		dispose();
		MainPanelCSD.resetOptimizerDialog();
	}
}
