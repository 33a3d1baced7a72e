package de.quatedor.finalfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.data.ksd.KsdLoudspeaker.KsdConnectionState;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.ksd.KsdFinalFrFrame;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Job: without any port the tool shows its "no COM port" card and retries. jSerialComm lists the
 * machine's own serial ports (such as ttyS0) from /sys/class/tty, so the tool runs in a mount
 * namespace where that folder is empty: a machine without ports, on which only the stand-in's pty
 * link, found in /dev, can appear once it is plugged in.
 */
public class FinalFrNoPortTest {

	@Test(timeout = 120000)
	public void showsNoPortCardAndRetries() throws Exception {
		Process run = new ProcessBuilder("unshare", "-m", "sh", "-c", "mount -t tmpfs none /sys/class/tty && exec \"$0\" \"$@\"",
				new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-exports", "java.desktop/sun.swing=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", WithoutPorts.class.getName()).redirectErrorStream(true).start();
		String output = new String(run.getInputStream().readAllBytes());
		assertEquals(output, 0, run.waitFor());
	}

	/** Runs inside the namespace. */
	public static class WithoutPorts {

		private static Process[] speaker = new Process[0];

		@AfterClass
		public static void stop() {
			System.setSecurityManager(null);
			for (Process p : speaker) {
				p.destroy();
			}
		}

		@Test
		public void showsNoPortCardAndRetries() throws Exception {
			System.setProperty("user.home", Files.createTempDirectory("finalfr-home").toString());
			FinalFr.main(new String[0]);
			KsdFinalFrFrame frame = (KsdFinalFrFrame) CarmaTestApp.waitFor(w -> w instanceof KsdFinalFrFrame);
			CarmaTestApp.waitUntil(() -> CarmaTestApp.find(frame.getContentPane(), c -> c instanceof JLabel && c.isShowing()
					&& Localizer.translate("NO_COMPORT_FOUND").equals(((JLabel) c).getText())) != null);
			JComboBox ports = (JComboBox) CarmaTestApp.find(frame.getContentPane(), c -> c instanceof JComboBox);
			assertEquals("-", ports.getSelectedItem());

			// the speaker is plugged in; Retry finds its port and connects it
			speaker = CarmaTestApp.startKsdSpeaker("/dev/ttyUSB9", new CopyOnWriteArrayList<String>());
			CarmaTestApp.click(frame.getContentPane(), Localizer.translate("RETRY"));
			JTable table = (JTable) CarmaTestApp.find(frame.getContentPane(), c -> c instanceof JTable);
			CarmaTestApp.waitUntil(() -> KsdFinalFrFrame.getLoudspeaker().getConnectionState() == KsdConnectionState.CONNECTED && table.isShowing());
			assertTrue(String.valueOf(ports.getSelectedItem()).startsWith("ttyUSB9 "));

			// the speaker goes quiet; Close on the card that says so saves and ends the program
			speaker[1].destroy();
			CarmaTestApp.waitUntil(() -> !table.isShowing());
			CarmaTestApp.catchExit();
			CarmaTestApp.click(frame.getContentPane(), Localizer.translate("CLOSE"));
			CarmaTestApp.waitUntil(() -> CarmaTestApp.exitStatus != null);
			assertTrue(new File(System.getProperty("user.home"), "Torratix/FinalFr/ksd_presets.tmp").exists());
		}
	}
}
