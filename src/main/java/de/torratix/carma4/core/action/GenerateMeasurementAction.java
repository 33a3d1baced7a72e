/*
 * Turns an overplot into a new one-channel measurement and adds it to the measurement selection.
 * If the overplot is not graphic, its impulse response is copied directly. For a graphic overplot,
 * the impulse response is rebuilt from the microphone calibration points: a half spectrum is
 * filled, an inverse real FFT is run, and the result is shifted with the move plugin. The selected
 * measurement supplies the SPL flags in both cases and the sampling rate in the graphic case.
 */
package de.torratix.carma4.core.action;

import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.data.TorratixChannelFactory;
import de.torratix.carma4.core.data.CarmaCalPoint;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.Complex;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.measurement.Measurement2;
import de.torratix.carma4.core.plugin.MovePlugin;
import de.torratix.carma4.core.plugin.Plugin;
import de.torratix.carma4.core.util.localization.Localizer;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * creates a measurement from an overplot
 */
public class GenerateMeasurementAction extends CarmaAbstractAction {

	private static final long serialVersionUID = -5732947864681695716L;

	private CarmaOverplot    ovp;

	public GenerateMeasurementAction(CarmaOverplot ovp) {
		super(Localizer.translate("GENERATE_MEASUREMENT"), null);
		this.ovp = ovp;
	}

	@Override public void actionPerformed(ActionEvent ae) {
		// A measurement must be selected, since it decides SPL mode and, for graphic overplots,
		// the sampling rate.
		Measurement2 selMeas = MeasurementSelection.getInstance().getSelected();
		@SuppressWarnings("rawtypes") HashMap metaInfo = new HashMap();
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		metaInfo.put("SOFTWARE_VERSION", "Torratix CARMA 4.7.5");
		metaInfo.put("DATE", df.format(Calendar.getInstance().getTime()));
		metaInfo.put("COMMENT", "");
		metaInfo.put("FILENAME", new StringBuilder(String.valueOf(ovp.getName())).append(Localizer.translate("COPY2")).toString());
		if (selMeas.isSplMeasurement()) {
			metaInfo.put("SPL_MODE", "true");
			metaInfo.put("SPL_MODE_LINE_IN_SENSITIVITY", "1.0");
			metaInfo.put("SPL_MODE_MIC_PREAMP_GAIN", "94.0");
			metaInfo.put("SPL_MODE_MIC_SENSITIVITY", "1.0");
		}
		// Non-graphic overplots keep their own sampling rate and calibration data, and their
		// impulse response is used at full length.
		if (!ovp.isGraphicOverplot()) {
			metaInfo.put("SAMPLING_RATE", Integer.toString(ovp.getFs()) + " " + Localizer.translate("UNIT_HZ"));
			CarmaMeasurement meas = new CarmaMeasurement(metaInfo, this.ovp.getFs(), this.ovp.getCalDataSet(), null);
			CarmaChannel carmaChannel = TorratixChannelFactory.getCarmaChannel("LEFT");
			carmaChannel.setMeasurementData(this.ovp.getImpulseResponse(), this.ovp.getImpulseResponse().length, 0);
			carmaChannel.setDistance(0);
			meas.addCarmaChannel(carmaChannel);
			meas.validateVersion();
			meas.setChanged(true);
			MeasurementSelection.getInstance().add(meas);
			return;
		}
		metaInfo.put("SAMPLING_RATE", Integer.toString(selMeas.getFs()) + " " + Localizer.translate("UNIT_HZ"));
		CarmaMeasurement meas = new CarmaMeasurement(metaInfo, selMeas.getFs());
		CarmaChannel carmaChannel = TorratixChannelFactory.getCarmaChannel("LEFT");
		Analyser analyser = Analyser.getInstance();
		double fs = selMeas.getFs();
		int fftLength = analyser.getFftSize();
		List l = ovp.getCalDataSet().getMicCalData().getCalPoints();
		// Bins that no calibration point covers stay zero.
		double[] x = new double[fftLength]; // to store impulse response -> carma
		// channel
		for (int i = 0; i < l.size(); i++) {
			CarmaCalPoint p = (CarmaCalPoint) l.get(i);
			double freq = p.getFreq();
			// Converts dB to linear and degrees to radians, e.g. 6 dB gives about 2.0 and 90
			// degrees gives pi/2.
			double mag = Math.pow(10.0, p.getMag() / 20.0f);
			double ph = p.getPhase() / 180.0 * Math.PI;
			Complex c = new Complex(mag, ph, (byte) 0);
			// In the real FFT layout x[2k] and x[2k+1] hold bin k, so this index is 2k. With fs
			// 48000 and fftLength 16384, 1500 Hz gives 1024 (bin 512) and 1000 Hz gives 682
			// (bin 341).
			int bin = 2 * (int) Math.rint(freq * fftLength / fs);
		  // not assignment to imaginary part of nyquist frequency
		  if (bin + 1 < fftLength) {
			  x[bin] = c.r;
			  x[bin + 1] = c.i;
			}
		}
		// In the packed real layout x[1] holds the Nyquist term, and a point at 0 Hz also writes
		// into it, so it is cleared after the loop.
		x[1] = 0; // no amplification to nyquist
		DoubleFFT_1D fft = Analyser.getFft(x.length);
		// With scaling on, the inverse result is divided by the FFT length, leaving a time-domain
		// impulse response of fftLength samples in x.
		fft.realInverse(x, true); // real, scaling
		carmaChannel.setMeasurementData(x, x.length, 0);
		carmaChannel.setDistance(0);
		meas.addCarmaChannel(carmaChannel);
		// move impulse position
		Plugin plg = new MovePlugin(false);
		// The move plugin reads a static sample count, so it is set to 120 only for this call and
		// then restored, and other users see the earlier value again.
		int smp = MovePlugin.getSamples();
		MovePlugin.setSamples(120);
		plg.apply(meas, selMeas.getFs(), carmaChannel, 0);
		MovePlugin.setSamples(smp);
		meas.validateVersion();
		meas.setChanged(true);
		MeasurementSelection.getInstance().add(meas);
	}
}
