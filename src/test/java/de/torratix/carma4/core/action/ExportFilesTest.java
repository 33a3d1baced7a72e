/*
 * Opens one generated two-channel noise measurement in the running program and shares it across
 * every test here. The tests check curve import, text and WAV exports, the EQ table export and the
 * graph image export. Each export is started on the event thread through invokeLater, and its
 * dialog is filled in through component searches. The file is then picked in the chooser, and the
 * test polls until the output is on disk. The tests change the shared measurement, for example by
 * adding overplots, so the counts use a baseline taken at the start of a test instead of fixed
 * positions.
 */
package de.torratix.carma4.core.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.TorratixChannelFactory;
import de.torratix.carma4.core.io.CarmaMeasFile;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.action.SetTabViewAction;
import de.torratix.carma4.gui.util.CarmaTabViewManager;
import de.torratix.carma4.core.util.ExportScreenshot;
import de.torratix.carma4.gui.dialog.ExportScreenshotDialog;
import de.torratix.carma4.gui.dialog.CalibrationImportDialog;
import de.torratix.carma4.gui.dialog.ExportDialog;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of the curve import and the text, WAV and table exports, run on the started program.
 */
public class ExportFilesTest {

	/**
	 * Output folder under the test home, shared with the generated input files.
	 */
	private static File dir;
	/**
	 * The selected measurement after the setup opens the noise file. Every test reads it, and some
	 * add overplots to it.
	 */
	private static CarmaMeasurement meas;

	@BeforeClass
	public static void start() throws Exception {
		JFrame frame = CarmaTestApp.start(false);
		dir = new File(CarmaTestApp.home, "files");
		dir.mkdirs();
		File file = writeNoise(new File(dir, "noise.amf"));
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { file }));
		// Opening runs asynchronously, so the test polls until a selection exists before reading
		// it.
		CarmaTestApp.waitUntil(() -> MeasurementSelection.getInstance().getSelected() != null);
		meas = MeasurementSelection.getInstance().getSelected();
		assertTrue(frame.isShowing());
	}

	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	@Test(timeout = 120000)
	public void importsFrdCurvesAsOverplots() throws Exception {
		// Baseline taken because other tests may already have added overplots to the shared
		// measurement.
		int before = meas.getOverplotList().size();
		// One file has only frequency and dB columns with a comment line. The other has a header
		// line and a third phase column. Both have three points, which the size check below
		// expects.
		File two = write("two.frd", "* two columns\n20.0\t-3.0\n1000.0\t0.5\n20000.0\t-6.0\n");
		File three = write("three.txt", "Freq dB Phase\n20.0\t-3.0\t10.0\n1000.0\t0.5\t0.0\n20000.0\t-6.0\t-10.0\n");
		File[] files = { two, three };
		for (int i = 0; i < files.length; i++) {
			MeasurementFilesTest.runAndChoose(new ImportFrdAction("IMPORT_FRD"), files[i]);
			Container dialog = (Container) CarmaTestApp.waitFor(w -> w instanceof CalibrationImportDialog);
			CarmaTestApp.click(dialog, "Import");
			// Computed anew in each iteration so the lambda captures a final value: with a
			// baseline of 1, the first import waits for 2 overplots and the second for 3.
			int added = before + i + 1;
			CarmaTestApp.waitUntil(() -> meas.getOverplotList().size() == added);
		}
		for (int i = 0; i < 2; i++) {
			CarmaOverplot op = (CarmaOverplot) meas.getOverplotList().get(before + i);
			assertTrue(op.isGraphicOverplot());
			assertEquals(3, op.getCalDataSet().getMicCalData().getCalPoints().size());
		}
		// The overplot name is the source file name with an "[FRD] " prefix, checked on the second
		// import.
		assertEquals("[FRD] three.txt", ((CarmaOverplot) meas.getOverplotList().get(before + 1)).getName());
	}

	@Test(timeout = 120000)
	public void exportsFrdIrWavAndTables() throws Exception {
		double[] ovpIr = new double[4096];
		// A single unit sample makes the overplot's response easy to export.
		ovpIr[5] = 1.0;
		meas.addOverplot("ovp", ovpIr);

		// FRD: channel "Left" and the overplot, header and 100 points up to 30 kHz (past fs/2)
		EventQueue.invokeLater(() -> new ExportFrdAndIrAction("EXPORT_FRD", 0).actionPerformed(null));
		Container frd = (Container) CarmaTestApp.waitFor(w -> w instanceof ExportDialog);
		CarmaTestApp.onEdt(() -> {
			// Only "Left" and the overplot are selected, so exactly two files are expected and no
			// Right file may appear.
			tick(frd, "Export all channels", false);
			tick(frd, "Left", true);
			tick(frd, "Right", false);
			tick(frd, "ovp", true);
		});
		setSpinners(frd, 100, 30000);
		CarmaTestApp.click(frd, "OK");
		CarmaTestApp.chooseFile(new File(dir, "m.frd"));
		File left = new File(dir, "m - Left.frd");
		File ovp = new File(dir, "m - ovp.frd");
		// Polling on a nonzero length waits for both files, which the export writes with " -
		// <name>" appended to the chosen base name.
		CarmaTestApp.waitUntil(() -> left.length() > 0 && ovp.length() > 0);
		assertTrue(!new File(dir, "m - Right.frd").exists());
		for (File f : new File[] { left, ovp }) {
			List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1);
			assertTrue(lines.get(0).startsWith("* "));
			// A data row is three tab-separated numbers, where the second and third may be
			// negative. Header and comment lines fail this pattern and are not counted.
			long rows = lines.stream().filter(l -> l.matches("[0-9.]+\t-?[0-9.]+\t-?[0-9.]+")).count();
			// The measurement was written at 48000 Hz, so requested points above 24 kHz may be
			// left out. Any count above 50 and at most the requested 100 passes.
			assertTrue(f + ": " + rows, rows > 50 && rows <= 100);
		}

		// IR as text: every sample of the selected channel
		EventQueue.invokeLater(() -> new ExportFrdAndIrAction("EXPORT_IR", 1).actionPerformed(null));
		Container dialog = (Container) CarmaTestApp.waitFor(w -> w instanceof ExportDialog);
		CarmaTestApp.click(dialog, "OK");
		CarmaTestApp.chooseFile(new File(dir, "ir.txt"));
		File irTxt = new File(dir, "ir - Left.txt");
		// The reference samples come from channel 0 unprocessed, and their count sets both the
		// expected line count and the WAV length.
		double[] ir = meas.getImpulseResponse(0, false);
		// The file is complete only when it has one line per sample. A partly written file fails
		// this check, and a read error returns -1.
		CarmaTestApp.waitUntil(() -> irTxt.length() > 0 && lines(irTxt) == ir.length);
		// The last sample is compared exactly, which works because the noise data makes it
		// nonzero.
		assertEquals(ir[ir.length - 1], Double.parseDouble(Files.readAllLines(irTxt.toPath()).get(ir.length - 1)), 0);

		// IR as WAV: 16-bit mono, every sample written, the last one too
		EventQueue.invokeLater(() -> new ExportWavAction("EXPORT_WAV").actionPerformed(null));
		dialog = (Container) CarmaTestApp.waitFor(w -> w instanceof ExportDialog);
		CarmaTestApp.click(dialog, "OK");
		CarmaTestApp.chooseFile(new File(dir, "ir.wav"));
		File wav = new File(dir, "ir_Left.wav");
		// A PCM WAV header of 44 bytes plus 2 bytes per 16-bit sample gives the minimum size of a
		// complete file.
		CarmaTestApp.waitUntil(() -> wav.length() >= 44 + 2L * ir.length);
		try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
			assertEquals(1, in.getFormat().getChannels());
			assertEquals(16, in.getFormat().getSampleSizeInBits());
			assertEquals(ir.length, in.getFrameLength());
			byte[] b = in.readAllBytes();
			int n = ir.length - 1;
			// Rebuilds sample n from its two little-endian bytes, where the high byte keeps its
			// sign and the low byte is masked to 0-255. For example, bytes 0x34 and 0x12 give
			// 0x1234 = 4660, which must equal the rounded value of ir[n] * 32767.
			assertEquals((int) Math.rint(ir[n] * 32767), (short) ((b[2 * n] & 0xff) | (b[2 * n + 1] << 8)));
		}

		// EQ band table as TXT
		MeasurementFilesTest.runAndChoose(new ExportTxtAction("EXPORT_EQ_TXT", 1), new File(dir, "eq.txt"));
		File eq = new File(dir, "eq.txt");
		CarmaTestApp.waitUntil(() -> eq.length() > 0);
		String text = new String(Files.readAllBytes(eq.toPath()), StandardCharsets.ISO_8859_1);
		// The table covers both channels, so the expected count is the sum of their EQ band
		// counts.
		int bands = meas.getChannel(0).getEq().getEqBands().size() + meas.getChannel(1).getEq().getEqBands().size();
		// Splitting with limit -1 keeps a trailing empty part, so the number of parts minus one is
		// the number of "Gain = " occurrences. For example, "Gain = 1 Gain = 2" splits into 3
		// parts, giving 2 bands.
		assertEquals(bands, text.split("Gain = ", -1).length - 1);
	}

	@Test(timeout = 120000)
	public void exportsGraphAsImageAndToClipboard() throws Exception {
		// toolbar camera, PNG in 800 x 600
		File png = new File(dir, "graph.png");
		screenshot(ExportScreenshot.ExportImageFormat.PNG, "Save");
		CarmaTestApp.chooseFile(png);
		BufferedImage image = readImage(png);
		assertEquals(800, image.getWidth());
		assertEquals(600, image.getHeight());

		// split view, JPEG
		CarmaTestApp.onEdt(() -> new SetTabViewAction(CarmaTabViewManager.TabViewMode.SPLIT_FT).actionPerformed(null));
		File jpg = new File(dir, "graph.jpg");
		screenshot(ExportScreenshot.ExportImageFormat.JPEG, "Save");
		CarmaTestApp.chooseFile(jpg);
		assertEquals(800, readImage(jpg).getWidth());

		// clipboard
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("x"), null);
		screenshot(ExportScreenshot.ExportImageFormat.PNG, "Copy");
		CarmaTestApp.waitUntil(() -> Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor));
		// The view is set back to single so later tests start from the default layout.
		CarmaTestApp.onEdt(() -> new SetTabViewAction(CarmaTabViewManager.TabViewMode.SINGLE).actionPerformed(null));
	}

	/** Presses the toolbar camera and chooses the format, 800 x 600 and the button in its dialog. */
	private static void screenshot(ExportScreenshot.ExportImageFormat format, String button) throws Exception {
		// The camera is the toolbar button whose action is an ExportDataPanelImageAction. A plain
		// text search would not find it.
		AbstractButton camera = (AbstractButton) CarmaTestApp.find(MainWindowController.getInstance().getFrame(),
				c -> c instanceof AbstractButton && ((AbstractButton) c).getAction() instanceof ExportDataPanelImageAction);
		// The camera is clicked later on the event thread, because the dialog it opens would block
		// a call that waits for that thread.
		EventQueue.invokeLater(camera::doClick);
		Container dialog = (Container) CarmaTestApp.waitFor(w -> w instanceof ExportScreenshotDialog);
		CarmaTestApp.onEdt(() -> {
			for (java.awt.Component c : combos(dialog, new ArrayList<>())) {
				JComboBox box = (JComboBox) c;
				// Each combo box is recognised by the enum type of its first item, so the order in
				// which the boxes are laid out does not matter.
				if (box.getItemAt(0) instanceof ExportScreenshot.ExportImageDimensions) {
					box.setSelectedItem(ExportScreenshot.ExportImageDimensions.DIMENSION_1);
				} else if (box.getItemAt(0) instanceof ExportScreenshot.ExportImageFormat) {
					box.setSelectedItem(format);
				}
			}
		});
		CarmaTestApp.click(dialog, button);
	}

	/** Reads the image once the export has written it completely. */
	private static BufferedImage readImage(File f) throws Exception {
		// A one-element array lets the polling lambda hand the decoded image back to this method.
		BufferedImage[] image = new BufferedImage[1];
		CarmaTestApp.waitUntil(() -> {
			try {
				// A file that is still being written can throw here or return null. Either case
				// just leads to another attempt.
				image[0] = ImageIO.read(f);
			} catch (Exception e) {
				image[0] = null;
			}
			return image[0] != null;
		});
		return image[0];
	}

	/**
	 * Collects combo boxes depth-first. It does not descend into a combo box, so the parts inside
	 * one are never collected.
	 */
	private static List<java.awt.Component> combos(Container c, List<java.awt.Component> out) {
		for (java.awt.Component x : c.getComponents()) {
			if (x instanceof JComboBox) {
				out.add(x);
			} else if (x instanceof Container) {
				combos((Container) x, out);
			}
		}
		return out;
	}

	/**
	 * Returns -1 when the file can't be read yet, which never equals a sample count.
	 */
	private static long lines(File f) {
		try {
			return Files.lines(f.toPath()).count();
		} catch (Exception e) {
			return -1;
		}
	}

	private static void tick(Container c, String text, boolean selected) {
		AbstractButton b = (AbstractButton) CarmaTestApp.find(c, x -> x instanceof AbstractButton && text.equals(((AbstractButton) x).getText()));
		// Clicking only when the state differs makes the call idempotent. The listeners still
		// fire, as they would for a user click.
		if (b.isSelected() != selected) {
			b.doClick();
		}
	}

	/** Sets the data points and fmax spinners of the FRD export dialog, as a user types them. */
	private static void setSpinners(Container dialog, int points, int fmax) throws Exception {
		CarmaTestApp.onEdt(() -> {
			for (java.awt.Component s : all(dialog, new ArrayList<>())) {
				javax.swing.JSpinner sp = (javax.swing.JSpinner) s;
				Object v = sp.getValue();
				// Each spinner is recognised by the value it starts with. Both the Integer and the
				// Double forms are tested because equals between an Integer and a Double is always
				// false.
				if (v.equals(450) || v.equals(450.0)) {
					sp.setValue(points);
				} else if (v.equals(20000) || v.equals(20000.0)) {
					sp.setValue(fmax);
				}
			}
		});
	}

	/**
	 * Same depth-first walk as combos, collecting spinners instead, and it also never descends
	 * into a match.
	 */
	private static List<java.awt.Component> all(Container c, List<java.awt.Component> out) {
		for (java.awt.Component x : c.getComponents()) {
			if (x instanceof javax.swing.JSpinner) {
				out.add(x);
			} else if (x instanceof Container) {
				all((Container) x, out);
			}
		}
		return out;
	}

	private static File write(String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	/** A CARMA 4 measurement with two channels of noise, so the last IR sample is not 0. */
	private static File writeNoise(File file) throws Exception {
		List<CarmaChannel> channels = new ArrayList<CarmaChannel>();
		// A fixed seed makes the noise repeatable from run to run. Both channels draw from this
		// one generator, so their noise differs.
		Random r = new Random(1);
		for (String name : new String[] { "LEFT", "RIGHT" }) {
			CarmaChannel ch = TorratixChannelFactory.getCarmaChannel(name);
			double[] ir = new double[65536];
			for (int i = 0; i < ir.length; i++) {
				// The noise lies in [-0.005, 0.005), so a sample at the end of the response is
				// almost surely nonzero.
				ir[i] = (r.nextDouble() - 0.5) * 0.01;
			}
			// The peak at sample 100 is far above the noise.
			ir[100] = 0.9;
			ch.setMeasurementData(ir, ir.length, 0);
			channels.add(ch);
		}
		// Closing the stream through try-with-resources finishes the GZIP trailer, without which
		// the file could not be read back.
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
			out.writeObject(new CarmaMeasFile(48000, new HashMap(), channels));
		}
		return file;
	}
}
