package de.torratix.carma4.core.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.dialog.RecordingDialogInt;
import de.torratix.tools.TorratixPrefs;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Records measurements through the loopback sound-card stand-in (stubs/soundcard, 1200 frames
 * delay) as the user does: File → Record, the internal recording dialog, Record.
 */
public class RecordActionTest {

	private static TorratixPrefs prefs;

	@BeforeClass
	public static void start() throws Exception {
		CarmaTestApp.start(false);
		prefs = Carma4Settings.getInstance().getApplicationPrefs();
		// short runs: no pre-delay, the left sweep only (the loopback gives left back on left)
		prefs.putInt("PLAYBACK_DELAY", 0);
		prefs.putInt("SIGNAL_TYPE_INTERNAL", 0);
	}

	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	/** Opens the recording dialog through RecordAction and presses Record. */
	private static void record(String length, int sweeps, String level) throws Exception {
		prefs.put("SWEEP_LENGTH", length);
		prefs.putInt("AVERAGING", sweeps);
		prefs.put("SWEEP_LEVEL", level);
		EventQueue.invokeLater(() -> new RecordAction().actionPerformed(null));
		RecordingDialogInt dialog = (RecordingDialogInt) CarmaTestApp.waitFor(w -> w instanceof RecordingDialogInt);
		CarmaTestApp.click(dialog, "Record");
		CarmaTestApp.waitUntil(() -> !dialog.isShowing());
	}

	/** Waits for a window showing this text and closes it. */
	private static void waitForMessage(String text) throws Exception {
		Window w = CarmaTestApp.waitFor(x -> CarmaTestApp.find(x, c -> textOf(c) != null && textOf(c).contains(text)) != null);
		EventQueue.invokeAndWait(w::dispose);
	}

	private static String textOf(Component c) {
		if (c instanceof JOptionPane)
			return String.valueOf(((JOptionPane) c).getMessage());
		if (c instanceof JLabel)
			return ((JLabel) c).getText();
		return c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
	}

	@Test(timeout = 120000)
	public void recordsImpulseAtTheLoopbackDelayAndSavesTheWav() throws Exception {
		prefs.putBoolean("SAVE_MEASUREMENTS_AS_WAV", true);
		String[][] runs = { { "32k", "1" }, { "64k", "2" } };
		for (int run = 0; run < runs.length; run++) {
			int count = run + 1;
			record(runs[run][0], Integer.parseInt(runs[run][1]), "-3 dB");
			CarmaTestApp.waitUntil(() -> MeasurementSelection.getInstance().getMeasurements().size() == count);
			CarmaMeasurement meas = MeasurementSelection.getInstance().getSelected();
			assertEquals(1, meas.getChannelCount());
			CarmaChannel left = meas.getChannel(0);
			double[] ir = left.getImpulseResponse();
			int peak = 0;
			for (int i = 0; i < ir.length; i++)
				if (Math.abs(ir[i]) > Math.abs(ir[peak]))
					peak = i;
			// the loopback's IR is one clean unit impulse, placed IR_START_OFFSET (100) after the start
			assertEquals(1.0, ir[peak], 0.01);
			assertTrue("peak at " + peak, peak >= 100 && peak < 140);
			for (int i = 0; i < ir.length; i++)
				assertTrue(i == peak || Math.abs(ir[i]) < 0.2);

			// the raw recording: the near-silent 0.25 s preroll, then the sweep after the loopback
			// delay; the recorder starts within one read (600 frames) of it, the player a thread
			// start later
			CarmaTestApp.waitUntil(() -> wavs().size() == count && written(wavs().get(count - 1)));
			File wav = wavs().get(run);
			assertTrue(wav.getParentFile().getParentFile().getName().equals("wav-recordings"));
			short[] left16 = leftSamples(wav);
			int onset = 0;
			while (Math.abs(left16[onset]) < 100)
				onset++;
			assertTrue("onset " + onset, onset >= 12000 + 1200 - 600 && onset < 12000 + 1200 + 4800);
		}
	}

	private static List<File> wavs() {
		try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(CarmaTestApp.home.toPath())) {
			return files.map(p -> p.toFile()).filter(f -> f.getName().endsWith(".wav")).sorted().collect(Collectors.toList());
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** The WAV is whole once its length reaches the size its RIFF header gives. */
	private static boolean written(File wav) {
		try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(wav))) {
			in.readInt();
			return wav.length() >= 8 + Integer.reverseBytes(in.readInt());
		} catch (java.io.IOException e) {
			return false;
		}
	}

	private static short[] leftSamples(File wav) throws Exception {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
			byte[] b = in.readAllBytes();
			short[] s = new short[b.length / 4];
			for (int i = 0; i < s.length; i++)
				s[i] = (short) ((b[4 * i] & 0xff) | (b[4 * i + 1] << 8));
			return s;
		}
	}

	@Test(timeout = 120000)
	public void warnsOfWrongInputChannelAndLowLevel() throws Exception {
		prefs.putBoolean("SAVE_MEASUREMENTS_AS_WAV", false);
		int before = MeasurementSelection.getInstance().getMeasurements().size();
		// the left sweep comes back on the left input, the right one is selected
		prefs.putInt("REC_INPUT_CHANNEL", 2);
		record("32k", 1, "-3 dB");
		waitForMessage(Localizer.translate("WRONG_INPUT_CHANNEL"));
		assertEquals(before, MeasurementSelection.getInstance().getMeasurements().size());

		prefs.putInt("REC_INPUT_CHANNEL", 0);
		record("32k", 1, "-40 dB");
		waitForMessage(Localizer.translate("REC_WARNING_LEVEL_LOW"));
		assertEquals(before + 1, MeasurementSelection.getInstance().getMeasurements().size());
		assertNotNull(MeasurementSelection.getInstance().getSelected());
	}
}
