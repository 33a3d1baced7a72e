package de.torratix.carma4.core.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.audio.CarmaSweepExt;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.gui.dialog.RecordingDialogExt;
import de.torratix.tools.TorratixPrefs;

import java.awt.EventQueue;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javax.swing.AbstractButton;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Records in the external-signal mode through the loopback sound-card stand-in, which plays a track
 * made of the shipped reference sweep on its input 7 s after the input line starts, as a player
 * started by hand would.
 */
public class RecordActionExternalTest {

	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	/**
	 * The left-channel track an external player plays, laid out as the loader reads it: a start
	 * click, the shipped reference sweep one sweep length (65536) later, silence to the slot's end.
	 */
	private static File externalTrack() throws Exception {
		byte[] sweep;
		try (AudioInputStream in = AudioSystem.getAudioInputStream(CarmaSweepExt.class.getResource("ref_carma3.wav"))) {
			sweep = in.readAllBytes();
		}
		byte[] track = new byte[3 * sweep.length];
		track[0] = (byte) 0xff;
		track[1] = 0x3f;
		System.arraycopy(sweep, 0, track, sweep.length, sweep.length);
		File file = new File(CarmaTestApp.home, "external-left.wav");
		AudioFormat mono = new AudioFormat(48000, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(track), mono, track.length / 2), AudioFileFormat.Type.WAVE, file);
		return file;
	}

	@Test(timeout = 120000)
	public void armedTriggerRecordsThePlayedReference() throws Exception {
		CarmaTestApp.start(false);
		TorratixPrefs prefs = Carma4Settings.getInstance().getApplicationPrefs();
		prefs.putInt("SIGNAL_GENERATION", CarmaSweepExt.SweepGeneration.EXTERNAL.ordinal());
		prefs.putInt("SIGNAL_TYPE_EXTERNAL", CarmaSweepExt.SweepTypeExt.LEFT.ordinal());
		System.setProperty("stubs.soundcard.play", externalTrack().getPath());
		System.setProperty("stubs.soundcard.playAfter", "7");

		EventQueue.invokeLater(() -> new RecordAction().actionPerformed(null));
		RecordingDialogExt dialog = (RecordingDialogExt) CarmaTestApp.waitFor(w -> w instanceof RecordingDialogExt);
		AbstractButton record = (AbstractButton) CarmaTestApp.find(dialog, c -> c instanceof AbstractButton && "Record".equals(((AbstractButton) c).getText()));
		// recording is allowed only after the noise level was taken (5 s of silence)
		assertTrue(!record.isEnabled());
		CarmaTestApp.click(dialog, "Calibrate");
		CarmaTestApp.waitUntil(record::isEnabled);
		CarmaTestApp.click(dialog, "Record");
		CarmaTestApp.waitUntil(() -> !dialog.isShowing());
		CarmaTestApp.waitUntil(() -> MeasurementSelection.getInstance().getMeasurements().size() == 1);

		CarmaMeasurement meas = MeasurementSelection.getInstance().getSelected();
		assertEquals(1, meas.getChannelCount());
		double[] ir = meas.getChannel(0).getImpulseResponse();
		int peak = 0;
		for (int i = 0; i < ir.length; i++)
			if (Math.abs(ir[i]) > Math.abs(ir[peak]))
				peak = i;
		assertTrue("peak at " + peak, peak >= 100 && peak < 140);
		assertEquals(1.0, Math.abs(ir[peak]), 0.1);
	}
}
