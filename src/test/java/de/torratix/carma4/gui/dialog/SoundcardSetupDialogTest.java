package de.torratix.carma4.gui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.gui.action.ShowSoundcardSetupDialogAction;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JComboBox;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Setup → Soundcard and signal generation with the loopback sound-card stand-in: its mixer is
 * offered for output and input, and the choices are kept in config.xml.
 */
public class SoundcardSetupDialogTest {

	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	@Test(timeout = 120000)
	public void listsTheStandInAndKeepsRateAndChannel() throws Exception {
		CarmaTestApp.start(false);
		EventQueue.invokeLater(() -> new ShowSoundcardSetupDialogAction().actionPerformed(null));
		SoundcardSetupDialog dialog = (SoundcardSetupDialog) CarmaTestApp.waitFor(w -> w instanceof SoundcardSetupDialog);
		List<JComboBox> combos = new ArrayList<JComboBox>();
		CarmaTestApp.find(dialog, c -> c instanceof JComboBox && !combos.add((JComboBox) c));
		// mode, output device, input device, input channel, sampling rate
		assertEquals(5, combos.size());
		assertEquals("Loopback stand-in", combos.get(1).getSelectedItem());
		assertEquals("Loopback stand-in", combos.get(2).getSelectedItem());
		assertEquals("48000 Hz", combos.get(4).getSelectedItem());
		CarmaTestApp.onEdt(() -> {
			combos.get(3).setSelectedItem("Right");
			combos.get(4).setSelectedItem("44100 Hz");
		});
		CarmaTestApp.click(dialog, "Apply");
		CarmaTestApp.waitUntil(() -> !dialog.isShowing());

		CarmaTestApp.exit();
		Properties config = CarmaTestApp.config();
		assertEquals("44100", config.getProperty("SAMPLING_RATE"));
		// the right channel's byte offset in a 16-bit stereo frame
		assertEquals("2", config.getProperty("REC_INPUT_CHANNEL"));
		assertTrue(Integer.parseInt(config.getProperty("INPUT_MIXERINFO_INDEX")) >= 0);
	}
}
