/*
 * Starts FinalFr in a separate JVM that gets the same temporary home, waits until that process
 * holds the file lock in java.io.tmpdir, then calls FinalFr.main in the test JVM. The second start
 * must show a JOptionPane whose message contains the localized one-instance error and must close
 * when its OK is clicked. It must leave no KsdFinalFrFrame, and the first process must still be
 * alive. heldByOther is the probe that is polled for the lock, and stop() destroys the first
 * process once it has been started.
 */
package de.quatedor.finalfr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.ksd.KsdFinalFrFrame;

import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Test;

/**
 * FinalFr refuses a second start while one runs: its instance lock is held by the first process.
 */
public class FinalFrInstanceLockTest {

	/**
	 * Stays null if start() throws, which is why stop() checks it first.
	 */
	private Process first;

	@After
	public void stop() {
		if (first != null) {
			first.destroy();
		}
	}

	@Test(timeout = 120000)
	public void secondStartIsRefused() throws Exception {
		File home = Files.createTempDirectory("finalfr-home").toFile();
		System.setProperty("user.home", home.getPath());
		// the first FinalFr, as its users start it, in a JVM of its own
		first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home,
				"--add-exports", "java.desktop/sun.swing=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), FinalFr.class.getName())
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		File lockFile = new File(System.getProperty("java.io.tmpdir"), "KSD_SINGLE-INSTANCE.lock");
		// Waiting until the child holds the lock keeps the test JVM from taking the lock first and
		// becoming the first instance itself.
		CarmaTestApp.waitUntil(() -> heldByOther(lockFile));

		FinalFr.main(new String[0]);
		JDialog refusal = (JDialog) CarmaTestApp.waitFor(w -> w instanceof JDialog && CarmaTestApp.find(w, c -> c instanceof JOptionPane) != null);
		JOptionPane message = (JOptionPane) CarmaTestApp.find(refusal, c -> c instanceof JOptionPane);
		assertTrue(String.valueOf(message.getMessage()).contains(Localizer.translate("ERROR_ONE_INSTANCE_KSD")));
		CarmaTestApp.click(refusal, UIManager.getString("OptionPane.okButtonText"));
		CarmaTestApp.waitUntil(() -> !refusal.isShowing());
		// This pause gives a start that was not refused time to open its frame before the windows
		// are checked.
		Thread.sleep(1000);
		for (Window w : Window.getWindows()) {
			assertFalse(w instanceof KsdFinalFrFrame);
		}
		assertTrue(first.isAlive());
	}

	/** True while another process holds the lock on the file. */
	private static boolean heldByOther(File lockFile) {
		// A missing file means the child has not created it yet.
		if (!lockFile.exists()) {
			return false;
		}
		try (RandomAccessFile file = new RandomAccessFile(lockFile, "rw")) {
			// tryLock gives null while another process holds an overlapping lock, so null means
			// the lock is held.
			FileLock lock = file.getChannel().tryLock();
			if (lock != null) {
				// A lock we got is released at once so this probe never keeps it from the child.
				lock.release();
				return false;
			}
			return true;
		} catch (Exception e) {
			// Any failure counts as not held, so waitUntil keeps polling.
			return false;
		}
	}
}
