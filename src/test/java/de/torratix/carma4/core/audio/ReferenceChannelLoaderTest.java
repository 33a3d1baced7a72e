package de.torratix.carma4.core.audio;

import static org.junit.Assert.assertEquals;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;

import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;

import org.junit.Test;

/**
 * The core rule of a recording: a sweep from {@link CarmaSweepInt}, recorded DELAY samples late on
 * the measurement input and at once on the reference input, is loaded by the loader RecordAction
 * uses and gives an impulse response that sits DELAY samples after the reference's.
 */
public class ReferenceChannelLoaderTest {

	private static final int DELAY = 480;

	@Test
	public void impulseResponseSitsAtTheDelay() throws Exception {
		// the program creates the analyser (and with it the FFT cache) at start
		Analyser.getInstance();
		Carma4Settings.getInstance().getApplicationPrefs().putInt("RECORDING_MODE",
				RecordingLoader.RecordingMode.REFERENCE_CHANNEL.ordinal());
		CarmaSweepInt sweep = new CarmaSweepInt(new AudioFormat(48000, 16, 2, true, false), 0, 10, 24000);
		sweep.configure(CarmaSweepInt.SweepTypeInt.LEFT.ordinal(), 1 << 15, -6.0, 1);
		sweep.buildStream();
		byte[] played = sweep.getInputStream().readAllBytes();

		// 0.25 s of silence as SoundPlayer plays before the sweep; the left input slot (measurement)
		// gets the left output DELAY frames later, the right slot (reference) at once.
		int lead = 12000;
		byte[] recorded = new byte[played.length + 4 * (lead + DELAY)];
		for (int f = 0; f < played.length / 4; f++) {
			System.arraycopy(played, 4 * f, recorded, 4 * (lead + DELAY + f), 2);
			System.arraycopy(played, 4 * f, recorded, 4 * (lead + f) + 2, 2);
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(recorded);

		RecordingLoader loader = new ReferenceChannelLoader(sweep);
		loader.init(os);
		CarmaMeasurement meas = loader.createMeasurement();

		assertEquals(RecordingLoader.MeasResult.OK, loader.getMeasResult());
		CarmaChannel left = (CarmaChannel) meas.getChannelList().get(0);
		assertEquals(DELAY, left.getDistance(), 2);
	}
}
