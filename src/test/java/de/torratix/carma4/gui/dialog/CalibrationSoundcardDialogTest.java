package de.torratix.carma4.gui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.data.CarmaCalPoint;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.action.ShowCalibrationDialogAction;

import java.awt.EventQueue;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Soundcard compensation through the loopback sound-card stand-in: Setup → Soundcard compensation,
 * Tools → Start soundcard calibration, the tone loop, the sweep, the compensation curve.
 */
public class CalibrationSoundcardDialogTest {

	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	private static void clickMenuItem(JMenuBar bar, String text) {
		for (int m = 0; m < bar.getMenuCount(); m++) {
			for (int i = 0; i < bar.getMenu(m).getItemCount(); i++) {
				JMenuItem item = bar.getMenu(m).getItem(i);
				if (item != null && text.equals(item.getText())) {
					EventQueue.invokeLater(item::doClick);
					return;
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	@Test(timeout = 120000)
	public void loopbackGivesAFlatCompensationCurve() throws Exception {
		CarmaTestApp.start(false);
		EventQueue.invokeLater(() -> new ShowCalibrationDialogAction("SOUNDCARD_COMPENSATION").actionPerformed(null));
		CalibrationDialog cal = (CalibrationDialog) CarmaTestApp.waitFor(w -> w instanceof CalibrationDialog);
		clickMenuItem(cal.getJMenuBar(), "Start soundcard calibration");
		CalibrationSoundcardDialog run = (CalibrationSoundcardDialog) CarmaTestApp.waitFor(w -> w instanceof CalibrationSoundcardDialog);
		AbstractButton next = (AbstractButton) CarmaTestApp.find(run, c -> c instanceof AbstractButton && "Next".equals(((AbstractButton) c).getText()));

		// the tone loop: Next comes back once the -6 dB tone is heard inside the level window
		CarmaTestApp.click(run, "Next");
		JProgressBar status = (JProgressBar) CarmaTestApp.find(run, c -> c instanceof JProgressBar);
		CarmaTestApp.waitUntil(() -> Localizer.translate("SOUNDCARD_CALIBRATION_LEVEL_OK").equals(status.getString()));
		assertTrue(next.isEnabled());
		// the 2^18 sweep: the dialog closes when it is recorded, then the curve is computed
		CarmaTestApp.click(run, "Next");
		CarmaTestApp.waitUntil(() -> !run.isShowing());
		CarmaTestApp.waitUntil(() -> Analyser.getInstance().getCalDataSet().getSoundcardCalData().getCalPoints().size() > 0);

		List points = Analyser.getInstance().getCalDataSet().getSoundcardCalData().getCalPoints();
		// every 16th bin of a 2^18 FFT up to fs/2
		assertEquals((1 << 17) / 16, points.size());
		for (Object p : points) {
			CarmaCalPoint point = (CarmaCalPoint) p;
			assertTrue(point.getFreq() + " Hz: " + point.getMag() + " dB", Math.abs(point.getMag()) < 0.1);
		}
	}
}
