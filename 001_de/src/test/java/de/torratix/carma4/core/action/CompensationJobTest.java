package de.torratix.carma4.core.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.data.CarmaCalData;
import de.torratix.carma4.core.data.CarmaCalPoint;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CalibrationCompensator;
import de.torratix.carma4.gui.dialog.CalibrationDialog;
import de.torratix.carma4.gui.dialog.CalibrationImportDialog;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.AfterClass;
import org.junit.Test;

/** Mic compensation: open .acf, .amt and plain text, save as .acf, kept in compensation.tmp. */
public class CompensationJobTest {

	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	@Test(timeout = 120000)
	public void opensSavesAndKeepsMicCompensation() throws Exception {
		JFrame frame = CarmaTestApp.start(false);
		File acf = write("mic.acf", "* my mic\n20\t-2\n1000\t0\n10000\t3\n20000\t1\n");
		File txt = write("mic.txt", "20.0 1.0\n1000.0 2.0\n20000.0 4.0\n");
		File amt = new File(CarmaTestApp.home, "old.amt");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(amt))) {
			out.writeObject(new String[] { "1", "2", "3" });
		}

		// Setup -> MIC compensation
		JMenu setup = frame.getJMenuBar().getMenu(3);
		EventQueue.invokeLater(() -> item(setup, "MIC compensation").doClick());
		CalibrationDialog dialog = (CalibrationDialog) CarmaTestApp.waitFor(w -> w instanceof CalibrationDialog);
		JMenu file = dialog.getJMenuBar().getMenu(0);

		open(file, acf);
		CarmaTestApp.waitUntil(() -> mic() != null && mic().getCalPoints().size() == 4);
		assertEquals(3f, ((CarmaCalPoint) mic().getCalPoints().get(2)).getMag(), 0.001f);

		open(file, amt); // levels at 20, 40, 63 Hz
		CarmaTestApp.waitUntil(() -> mic().getCalPoints().size() == 3);
		assertEquals(40f, ((CarmaCalPoint) mic().getCalPoints().get(1)).getFreq(), 0.001f);

		EventQueue.invokeLater(() -> item(file, "Open").doClick());
		EqJobTest.chooseFile(txt);
		CalibrationImportDialog importDialog = (CalibrationImportDialog) CarmaTestApp.waitFor(w -> w instanceof CalibrationImportDialog);
		// delimiter: Space (the second combo box)
		CarmaTestApp.onEdt(() -> ((JComboBox) CarmaTestApp.find(importDialog,
				c -> c instanceof JComboBox && ((JComboBox) c).getItemCount() == 4)).setSelectedIndex(1));
		CarmaTestApp.click(importDialog, "Import");
		CarmaTestApp.waitUntil(() -> mic().getCalPoints().size() == 3 && ((CarmaCalPoint) mic().getCalPoints().get(2)).getMag() == 4f);

		File saved = new File(CarmaTestApp.home, "saved.acf");
		EventQueue.invokeLater(() -> item(file, "Save as").doClick());
		EqJobTest.chooseFile(saved);
		CarmaTestApp.waitUntil(() -> saved.length() > 0);
		String text = new String(Files.readAllBytes(saved.toPath()));
		assertTrue(text, text.contains("20000.00\t4.00"));

		// exit writes compensation.tmp; the next start reads it back
		try {
			CarmaTestApp.onEdt(() -> new ExitApplicationAction().actionPerformed(null));
		} catch (InvocationTargetException expected) {
			// System.exit, caught by the test
		}
		assertEquals(Integer.valueOf(0), CarmaTestApp.exitStatus);
		Analyser.getInstance().setCalDataSet(null);
		assertTrue(Carma4Settings.loadCompensation());
		assertEquals(3, mic().getCalPoints().size());
	}

	/** Between two points the curve runs straight from one value to the other. */
	@Test
	public void interpolatesLinearlyBetweenPoints() {
		List points = new ArrayList();
		points.add(new CarmaCalPoint(100f, 0f, 0f));
		points.add(new CarmaCalPoint(10000f, 10f, 0f));
		double[] c = CalibrationCompensator.interpolateCurve(points, 0, false, 48000, 48000, true);
		for (int k = 101; k < 10000; k++) {
			assertTrue("bin " + k, c[k] >= c[k - 1]);
		}
		assertEquals(5.0, c[5050], 0.01);
	}

	private static CarmaCalData mic() {
		return Analyser.getInstance().getCalDataSet() == null ? null : Analyser.getInstance().getCalDataSet().getMicCalData();
	}

	private static void open(JMenu file, File f) throws Exception {
		EventQueue.invokeLater(() -> item(file, "Open").doClick());
		EqJobTest.chooseFile(f);
	}

	private static File write(String name, String content) throws Exception {
		File f = new File(CarmaTestApp.home, name);
		Files.write(f.toPath(), content.getBytes("US-ASCII"));
		return f;
	}

	private static JMenuItem item(JMenu menu, String text) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + text);
	}
}
