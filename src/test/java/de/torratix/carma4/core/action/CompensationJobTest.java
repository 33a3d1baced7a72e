/*
 * Exercises the mic compensation in the running program and checks the numbers against a
 * closed-form one-pole low-pass. GUI tests share one program window, started on first use by
 * frame() and stopped after the class. Helpers open files through the dialog's File menu and a
 * file chooser, answer Yes in confirmations and pick table popup items. mic() reads the live
 * compensation from the Analyser singleton, so every assertion sees what the program currently
 * applies. The phase and interpolation tests call the math directly and need no window.
 */
package de.torratix.carma4.core.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.data.CarmaCalData;
import de.torratix.carma4.core.data.CarmaCalPoint;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CalibrationCompensator;
import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.dialog.CalibrationDialog;
import de.torratix.carma4.gui.dialog.CalibrationEditCommentDialog;
import de.torratix.carma4.gui.dialog.CalibrationImportDialog;
import de.torratix.carma4.gui.dialog.RecordingDialogInt;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqEq;
import de.torratix.carma4.gui.util.PlotTrace;
import de.torratix.tools.TorratixPrefs;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mic compensation: open .acf, .amt and plain text, save as .acf, kept in compensation.tmp; the
 * dialog's edits (comment, table rows, invert, minimum phase, reset) and their effect on a
 * recording. The program starts once; the test that exits it runs last (name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CompensationJobTest {

	/**
	 * Null until a GUI test first calls frame(); it is not reset after
	 * opensSavesAndKeepsMicCompensation exits the program.
	 */
	private static JFrame frame;

	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	/**
	 * Starts the program lazily, so the two pure math tests never open a window.
	 */
	private static JFrame frame() throws Exception {
		if (frame == null) {
			frame = CarmaTestApp.start(false);
		}
		return frame;
	}

	/** A one-pole low-pass at 1 kHz for fs (minimum phase): magnitude in dB, or phase in degrees. */
	private static double onePole(double f, double fs, boolean phase) {
		// Pole radius of the low-pass; at fs = 48000 it is exp(-0.1309) ≈ 0.877, and at f = 0 the
		// magnitude is (1-p)/(1-p) = 1, i.e. 0 dB.
		double p = Math.exp(-2 * Math.PI * 1000 / fs);
		// Normalised angular frequency in radians per sample.
		double w = 2 * Math.PI * f / fs;
		// H = (1-p)/(1 - p·e^(-jw)), so the phase is minus atan2(p·sin w, 1 - p·cos w), always
		// negative for 0 < f < fs/2.
		return phase ? -Math.toDegrees(Math.atan2(p * Math.sin(w), 1 - p * Math.cos(w)))
				: 20 * Math.log10((1 - p) / Math.sqrt(1 - 2 * p * Math.cos(w) + p * p));
	}

	/** Third-octave points of the one-pole low-pass from 20 Hz up to fMax, phase 0. */
	private static List onePolePoints(double fs, double fMax) {
		List points = new ArrayList();
		// Steps by 2^(1/3) from 20 Hz: 20·2^(k/3) ≤ 20000 gives k = 0..29, i.e. 30 points, and
		// point 17 is 20·2^(17/3) ≈ 1015.9 Hz.
		for (double f = 20; f <= fMax; f *= Math.pow(2, 1 / 3.0)) {
			// Phase is left at 0 so that any phase checked later must have been computed from the
			// magnitudes.
			points.add(new CarmaCalPoint((float) f, (float) onePole((float) f, fs, false), 0f));
		}
		return points;
	}

	@Test(timeout = 120000)
	public void editsInvertsAndResetsCompensationAppliedToARecording() throws Exception {
		JFrame frame = frame();
		StringBuilder acf = new StringBuilder("* one-pole low-pass\n");
		for (Object o : onePolePoints(48000, 20000)) {
			// Locale.US forces a decimal point whatever the default locale is.
			acf.append(String.format(java.util.Locale.US, "%.3f\t%.5f\n", ((CarmaCalPoint) o).getFreq(), ((CarmaCalPoint) o).getMag()));
		}
		File lowPass = write("lp.acf", acf.toString());
		// Menu 3 is Setup.
		JMenu setup = frame.getJMenuBar().getMenu(3);
		// Queued with invokeLater, not run with onEdt, so the test thread is free to wait for the
		// window the click opens.
		EventQueue.invokeLater(() -> item(setup, "MIC compensation").doClick());
		CalibrationDialog dialog = (CalibrationDialog) CarmaTestApp.waitFor(w -> w instanceof CalibrationDialog);
		JMenu file = dialog.getJMenuBar().getMenu(0);
		JMenu edit = dialog.getJMenuBar().getMenu(1);
		CarmaTestApp.onEdt(() -> item(edit, "Edit values").doClick());
		open(file, lowPass); // without phases, the minimum phase is computed on opening
		CarmaTestApp.waitUntil(() -> mic().getCalPoints().size() == 30);
		CarmaCalPoint at1k = (CarmaCalPoint) mic().getCalPoints().get(17); // 1015.9 Hz
		// Tolerance is 0.1 degree against the analytic low-pass phase.
		assertEquals(onePole(at1k.getFreq(), 48000, true), at1k.getPhase(), 0.1);

		EventQueue.invokeLater(() -> item(edit, "Add edit comment").doClick());
		CalibrationEditCommentDialog comment = (CalibrationEditCommentDialog) CarmaTestApp.waitFor(w -> w instanceof CalibrationEditCommentDialog);
		CarmaTestApp.onEdt(() -> ((JTextArea) CarmaTestApp.find(comment, c -> c instanceof JTextArea)).setText("MIC 1"));
		CarmaTestApp.click(comment, "Save");
		CarmaTestApp.waitUntil(() -> "MIC 1".equals(mic().getComment()));

		// table popup (right button release): add a row after 20 Hz, edit its magnitude, delete it
		JTable table = (JTable) CarmaTestApp.find(dialog, c -> c instanceof JTable);
		// Row 0 is the 20 Hz point; ADD inserts the new row after it.
		popup(table, 0, "ADD");
		assertEquals(31, mic().getCalPoints().size());
		CarmaCalPoint added = (CarmaCalPoint) mic().getCalPoints().get(1);
		// The added point lies midway between 20 Hz and the next point, 20·2^(1/3) ≈ 25.198 Hz,
		// i.e. about 22.6 Hz.
		assertEquals((20 + 25.198f) / 2, added.getFreq(), 0.01f);
		CarmaTestApp.onEdt(() -> {
			// Column 1 holds the magnitude; the text is typed with a decimal comma and the
			// assertion expects it read as -0.5.
			table.editCellAt(1, 1);
			((JTextField) table.getEditorComponent()).setText("-0,5");
			table.getCellEditor().stopCellEditing();
		});
		assertEquals(-0.5f, added.getMag(), 0f);
		// Deleting row 1 removes the added point, so index 1 is 25.198 Hz again.
		popup(table, 1, "DELETE");
		assertEquals(30, mic().getCalPoints().size());
		assertEquals(25.198f, ((CarmaCalPoint) mic().getCalPoints().get(1)).getFreq(), 0.01f);

		// invert: a rising curve; its minimum phase turns positive
		float mag1k = at1k.getMag();
		EventQueue.invokeLater(() -> item(edit, "Invert magnitude").doClick());
		yes();
		// at1k is the same point object held by the compensation, so its magnitude is read live;
		// exact float equality holds because inversion only flips the sign.
		CarmaTestApp.waitUntil(() -> at1k.getMag() == -mag1k);
		EventQueue.invokeLater(() -> item(edit, "Generate minimum phase").doClick());
		yes();
		CarmaTestApp.waitUntil(() -> at1k.getPhase() > 0);
		// The inverse of a minimum-phase curve is minimum phase with negated phase, hence minus
		// the low-pass phase.
		assertEquals(-onePole(at1k.getFreq(), 48000, true), at1k.getPhase(), 0.1);

		// a recording through the loopback (a flat response) is drawn with the compensation: the
		// inverted curve is taken off, which leaves the low-pass
		TorratixPrefs prefs = Carma4Settings.getInstance().getApplicationPrefs();
		prefs.putInt("PLAYBACK_DELAY", 0);
		prefs.putInt("SIGNAL_TYPE_INTERNAL", 0);
		prefs.put("SWEEP_LENGTH", "32k");
		prefs.putInt("AVERAGING", 1);
		prefs.put("SWEEP_LEVEL", "-3 dB");
		EventQueue.invokeLater(() -> new RecordAction().actionPerformed(null));
		RecordingDialogInt recording = (RecordingDialogInt) CarmaTestApp.waitFor(w -> w instanceof RecordingDialogInt);
		CarmaTestApp.click(recording, "Record");
		CarmaTestApp.waitForTab(() -> MainWindowController.getInstance().getDataPanel() instanceof DataPanelFreqEq);
		CarmaMeasurement meas = MeasurementSelection.getInstance().getSelected();
		DataPanelFreqEq panel = (DataPanelFreqEq) MainWindowController.getInstance().getDataPanel();
		// createBandInfoList is reached by reflection to get the traces the panel would draw.
		Method traces = DataPanelFreqEq.class.getDeclaredMethod("createBandInfoList");
		traces.setAccessible(true);
		double[] drawn = null;
		for (Object t : (List) traces.invoke(panel)) {
			// The measured trace is picked by its translated label; if none matches, drawn stays
			// null and the check below fails.
			if (Localizer.translate("MEASURED").equals(((PlotTrace) t).getLabel())) {
				drawn = ((PlotTrace) t).getData();
			}
		}
		double[] raw = meas.getLog20MagSmoothed(0, false);
		int fftSize = Analyser.getInstance().getFftSize();
		for (double f : new double[] { 100, 1000, 5000 }) {
			// Converts Hz to an FFT bin at 48 kHz; an fftSize of 65536 would put 1000 Hz at
			// 1365.3, rounded to 1365.
			int bin = (int) Math.round(f * fftSize / 48000);
			// Drawn minus raw must equal the low-pass magnitude within 0.3 dB, because taking off
			// the inverted curve adds the low-pass back.
			assertEquals(f + " Hz", onePole(f, 48000, false), drawn[bin] - raw[bin], 0.3);
		}

		// reset empties the dialog's compensation; the recording keeps the one it was made with
		EventQueue.invokeLater(() -> item(file, "Reset").doClick());
		yes();
		CarmaTestApp.waitUntil(() -> mic().getCalPoints().isEmpty());
		// An empty EDT task lets queued table updates run before the row count is read.
		CarmaTestApp.onEdt(() -> { });
		assertEquals(0, dialog.getCalTableModel().getRowCount());
		// The recording still holds the 30 points it was made with.
		assertEquals(30, meas.getCalibrationDataSet().getMicCalData().getCalPoints().size());
		CarmaTestApp.onEdt(() -> {
			dialog.closeDialog();
			meas.setChanged(false); // no save prompt when the next test exits
		});
	}

	/** The phase computed from the magnitudes is the minimum phase, at 48 kHz and at 96 kHz. */
	@Test
	public void minimumPhaseOfAOnePoleLowPassIsItsPhase() {
		// the user's narrowed working range is kept
		Analyser.getInstance().setRangeEnd(Analyser.getInstance().getFftSize() / 2);
		// Captured after the narrowing so each calibration can be checked not to widen it.
		int[] range = Analyser.getInstance().getRange();
		for (double fs : new double[] { 48000, 96000 }) {
			// a point at 24 kHz or more takes the 96 kHz grid
			CarmaCalData lowPass = new CarmaCalData(null, onePolePoints(fs, fs == 48000 ? 20000 : 40000));
			// Fills in the phases of the given points in place.
			Analyser.getInstance().calibratePhase(lowPass);
			for (Object o : lowPass.getCalPoints()) {
				CarmaCalPoint p = (CarmaCalPoint) o;
				// Only points up to 2 kHz are compared, within 0.2 degree.
				if (p.getFreq() <= 2000) {
					assertEquals(fs + " Hz, " + p.getFreq(), onePole(p.getFreq(), fs, true), p.getPhase(), 0.2);
				}
			}
			assertEquals(range[1], Analyser.getInstance().getRange()[1]);
		}
		// Recomputes the Analyser range, which this test changed, for the tests after it.
		Analyser.getInstance().updateRange();
	}

	@Test(timeout = 120000)
	public void opensSavesAndKeepsMicCompensation() throws Exception {
		JFrame frame = frame();
		// Four data lines after the comment line, so index 2 has magnitude 3.
		File acf = write("mic.acf", "* my mic\n20\t-2\n1000\t0\n10000\t3\n20000\t1\n");
		// Space-separated values, which go through the import dialog.
		File txt = write("mic.txt", "20.0 1.0\n1000.0 2.0\n20000.0 4.0\n");
		File amt = new File(CarmaTestApp.home, "old.amt");
		// The .amt file is a Java-serialised array of three strings.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(amt))) {
			out.writeObject(new String[] { "1", "2", "3" });
		}

		// Setup -> MIC compensation
		JMenu setup = frame.getJMenuBar().getMenu(3);
		EventQueue.invokeLater(() -> item(setup, "MIC compensation").doClick());
		CalibrationDialog dialog = (CalibrationDialog) CarmaTestApp.waitFor(w -> w instanceof CalibrationDialog);
		JMenu file = dialog.getJMenuBar().getMenu(0);

		open(file, acf);
		// mic() is null until some compensation is loaded, hence the null check.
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
		// Waiting for a magnitude of 4 at index 2 tells the imported text apart from the .amt,
		// which also has three points.
		CarmaTestApp.waitUntil(() -> mic().getCalPoints().size() == 3 && ((CarmaCalPoint) mic().getCalPoints().get(2)).getMag() == 4f);

		File saved = new File(CarmaTestApp.home, "saved.acf");
		EventQueue.invokeLater(() -> item(file, "Save as").doClick());
		EqJobTest.chooseFile(saved);
		CarmaTestApp.waitUntil(() -> saved.length() > 0);
		String text = new String(Files.readAllBytes(saved.toPath()));
		// Saved with two decimals and a tab between frequency and magnitude.
		assertTrue(text, text.contains("20000.00\t4.00"));

		// exit writes compensation.tmp; the next start reads it back
		CarmaTestApp.exit();
		assertEquals(Integer.valueOf(0), CarmaTestApp.exitStatus);
		// Clearing the loaded data means the three points checked next can only come from
		// compensation.tmp.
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
		// Every bin from 101 to 9999 must be at least the one before it, so the curve never dips
		// between the two points.
		for (int k = 101; k < 10000; k++) {
			assertTrue("bin " + k, c[k] >= c[k - 1]);
		}
		// With fs and size both 48000, bin k is k Hz; linear in frequency gives 10·(5050-100)/9900
		// = 5 dB at 5050 Hz.
		assertEquals(5.0, c[5050], 0.01);
	}

	private static CarmaCalData mic() {
		// Null when the Analyser has no calibration set.
		return Analyser.getInstance().getCalDataSet() == null ? null : Analyser.getInstance().getCalDataSet().getMicCalData();
	}

	private static void open(JMenu file, File f) throws Exception {
		// Queued so chooseFile can find the file chooser that the click shows.
		EventQueue.invokeLater(() -> item(file, "Open").doClick());
		EqJobTest.chooseFile(f);
	}

	private static File write(String name, String content) throws Exception {
		File f = new File(CarmaTestApp.home, name);
		// US-ASCII bytes keep the file free of any platform charset.
		Files.write(f.toPath(), content.getBytes("US-ASCII"));
		return f;
	}

	/** Releases the right button over the row (on Linux not the popup trigger) and picks the item. */
	private static void popup(JTable table, int row, String key) throws Exception {
		CarmaTestApp.onEdt(() -> {
			Rectangle cell = table.getCellRect(row, 0, true);
			// Release of button 3 at 5 px inside the cell, with popupTrigger false, as a Linux
			// release delivers it.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
					cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON3));
		});
		// Waits for any window containing a showing popup menu, wherever Swing placed it.
		Window w = CarmaTestApp.waitFor(x -> CarmaTestApp.find(x, c -> c instanceof JPopupMenu && c.isShowing()) != null);
		JPopupMenu menu = (JPopupMenu) CarmaTestApp.find(w, c -> c instanceof JPopupMenu && c.isShowing());
		CarmaTestApp.onEdt(() -> {
			((JMenuItem) CarmaTestApp.find(menu, c -> c instanceof JMenuItem && Localizer.translate(key).equals(((JMenuItem) c).getText()))).doClick();
			// Hides the popup after the click so a later popup search cannot find it.
			menu.setVisible(false);
		});
	}

	/** Answers the showing confirmation with Yes. */
	private static void yes() throws Exception {
		Window w = CarmaTestApp.waitFor(x -> CarmaTestApp.find(x, c -> c instanceof JOptionPane) != null);
		CarmaTestApp.click(w, "Yes");
		// Waits until the confirmation is gone so the next step does not act on it.
		CarmaTestApp.waitUntil(() -> !w.isShowing());
	}

	private static JMenuItem item(JMenu menu, String text) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			// JMenu.getItem gives null for separators, which are skipped.
			if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText())) {
				return menu.getItem(i);
			}
		}
		// Fails the test when no item has that exact text.
		throw new AssertionError("no menu item " + text);
	}
}
