/*
 * Builds a new synthetic measurement in which each channel holds a single impulse, using settings
 * chosen in a dialog or fixed defaults. actionPerformed takes the dialog path and selects the
 * result. createMeasurement is static, so other code can build such a measurement without the
 * dialog.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.data.TorratixChannelFactory;
import de.torratix.carma4.core.data.CarmaCalData;
import de.torratix.carma4.core.data.CarmaCalDataSet;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.AudioSettings;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.dialog.GenerateIrDialog;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.Icon;

/**
 * handles creation of empty measurements
 */
public class GenerateIrAction
		extends CarmaAbstractAction {

	private static final long serialVersionUID = 1244925248304985016L;

	public GenerateIrAction() {
		this(Localizer.translate("GENERATE_IMPULSE_RESPONSE"), null);
	}

	private GenerateIrAction(final String name, final Icon icon) {
		super(name, icon);
		putValue(ACCELERATOR_KEY, createAcceleratorKey(KeyEvent.VK_G, 0));
	}

	@Override
	public void actionPerformed(final ActionEvent ae) {
		CarmaMeasurement newMeas = createMeasurement(true);
		if (null != newMeas)
			MeasurementSelection.getInstance().select(newMeas, true);
	}

	/**
	 * Returns null only when the manual dialog leaves the settings disabled. The non-manual path
	 * uses the channels LEFT and RIGHT, a buffer of 65536, a threshold of 1e-7 and 48000 Hz.
	 */
	public static CarmaMeasurement createMeasurement(final boolean isManual) {
		final AudioSettings as;
		final String[] defaultSourceIds = { "LEFT",
				"RIGHT" };
		final int defaultBufferSize = 65536;
		final double defaultThreshold = 1e-7;
		final int defaultSamplingRate = 48000;
		if (isManual) {        
			 as = new AudioSettings();           
		} else {
			 as =  new AudioSettings(defaultSourceIds,
                                 defaultBufferSize, 
                                 defaultThreshold,
                                 defaultSamplingRate);
		}
		if (isManual) {
			final GenerateIrDialog gdlg = new GenerateIrDialog(MainWindowController.getInstance().getFrame(), as);
			gdlg.showDialog();
			if (!as.isEnabled()) return null;			
		}
		@SuppressWarnings("rawtypes") HashMap metaInfo = new HashMap();
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
																									 DateFormat.MEDIUM);
		metaInfo.put("SOFTWARE_VERSION", "Torratix CARMA 4.7.5");
		metaInfo.put("DATE", df.format(Calendar.getInstance().getTime()));
		metaInfo.put("COMMENT", "");
		metaInfo.put("FILENAME", Localizer.translate("UNTITLED"));
		metaInfo.put("SAMPLING_RATE", Integer.toString(as.getSampleRate()) + " " + Localizer.translate("UNIT_HZ"));
		// SPL mode entries get fixed calibration values.
		if (as.isSplMode()) {
			metaInfo.put("SPL_MODE", "true");
			metaInfo.put("SPL_MODE_LINE_IN_SENSITIVITY", "1.0");
			metaInfo.put("SPL_MODE_MIC_PREAMP_GAIN", "94.0");
			metaInfo.put("SPL_MODE_MIC_SENSITIVITY", "1.0");
		}		
		// Both calibration data sets start empty.
		CarmaCalDataSet calDataSet = new CarmaCalDataSet(new CarmaCalData(), new CarmaCalData());
		CarmaMeasurement meas = new CarmaMeasurement(metaInfo, as.getSampleRate(), null, null);
		meas.setCalibrationDataSet(calDataSet);		
		String[] s_source = as.getChannelNames();
		for (int c = 0; c < s_source.length; c++) {
			CarmaChannel carmaChannel = TorratixChannelFactory.getCarmaChannel(s_source[c]);
			// The array is twice the buffer size, e.g. 131072 samples for the default 65536, while
			// the original buffer size is passed below. Only the first sample is non-zero, and it
			// equals the threshold.
			double[] imp = new double[2 * as.getBufferSize()];
			// single impulse at the start
			imp[0] = as.getThreshold();
			carmaChannel.setMeasurementData(imp, as.getBufferSize(), 0);
			carmaChannel.setDistance(0);
			meas.addCarmaChannel(carmaChannel);
		}
		meas.validateVersion();
		meas.setChanged(true);
		return meas;
	}

}
