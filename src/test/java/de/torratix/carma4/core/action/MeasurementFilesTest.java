/*
 * Starts the program once and works on files in a shared folder, checking the measurement files
 * end to end through the real actions and dialogs. Each test opens measurements, drives menus,
 * toolbar buttons, file choosers, drops and prompts, and then checks the opened measurements and
 * tabs. After every test, the changed flags are cleared and all tabs are closed, so each test
 * starts with none open. That cleanup is also called partway through tests between steps. The
 * helpers find components by type or text, wait for both the model and the tab pane to agree on a
 * count, and write legacy files directly with object streams.
 */
package de.torratix.carma4.core.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.Torratix.carma.core.data.Eq;
import de.Torratix.carma.core.data.Measurement;
import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.action.CloseTabsAction;
import de.torratix.carma4.gui.action.ShowFileInfoDialogAction;
import de.torratix.carma4.gui.dialog.FileInfoDialog;
import de.torratix.tools.gui.TorratixConfirmDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of the measurement files, run on the started program: open (menu, toolbar, recent, drop,
 * legacy files), save and close, import and export of EQ and overplots.
 */
public class MeasurementFilesTest {

	/**
	 * The main window from the shared start. The tab pane and the menus are searched in it.
	 */
	private static JFrame frame;
	private static File dir;

	@BeforeClass
	public static void start() throws Exception {
		frame = CarmaTestApp.start(false);
		dir = new File(CarmaTestApp.home, "files");
		dir.mkdirs();
	}

	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	/**
	 * Clears every changed flag first, so closing the tabs raises no save prompt that would block
	 * the cleanup.
	 */
	@After
	public void closeAll() throws Exception {
		for (Object m : MeasurementSelection.getInstance().getMeasurements()) {
			((CarmaMeasurement) m).setChanged(false);
		}
		CarmaTestApp.onEdt(() -> MainWindowController.getInstance().closeAllTabs());
		// Checks the count straight after the close call, so all tabs must be gone once the call
		// returns.
		assertEquals(0, count());
	}

	@Test(timeout = 120000)
	public void opensMeasurementsEveryWay() throws Exception {
		File c4 = CarmaTestApp.writeMeasurement(new File(dir, "c4.amf"), 100, "LEFT", "RIGHT");
		// File -> Open
		runAndChoose(menuButton(frame.getJMenuBar().getMenu(0), OpenAction.class), c4);
		waitCount(1);
		assertEquals(2, selected().getChannelList().size());
		assertNotNull(MainWindowController.getInstance().getDataPanel());
		closeAll();
		// toolbar button
		runAndChoose(toolbarButton(OpenAction.class), c4);
		waitCount(1);
		closeAll();
		// Open recent
		JMenu recent = (JMenu) Arrays.stream(frame.getJMenuBar().getMenu(0).getMenuComponents())
				.filter(c -> c instanceof JMenu).findFirst().get();
		// The first recent entry is expected to be c4, which the earlier steps opened.
		javax.swing.Action first = recent.getItem(0).getAction();
		assertTrue(first instanceof OpenRecentAction);
		CarmaTestApp.onEdt(() -> first.actionPerformed(null));
		waitCount(1);
		closeAll();
		// a folder opens every .amf in it
		File folder = new File(dir, "folder");
		folder.mkdirs();
		CarmaTestApp.writeMeasurement(new File(folder, "f1.amf"), 200, "LEFT");
		CarmaTestApp.writeMeasurement(new File(folder, "f2.amf"), 300, "LEFT", "RIGHT");
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { folder }));
		// Opening the folder expects one tab for each of its two .amf files.
		waitCount(2);
		closeAll();
		// CARMA 3 and CARMA 2.0 files, dropped on the tab area
		File c3 = writeCarma3(new File(dir, "c3.amf"));
		File c2 = writeCarma2(new File(dir, "c2.amf"));
		// Both legacy formats are opened by a single drop, which must give two tabs.
		drop(c3, c2);
		waitCount(2);
		for (int i = 0; i < 2; i++) {
			CarmaMeasurement m = MeasurementSelection.getInstance().get(i);
			assertEquals(2, m.getChannelList().size());
			assertEquals("LEFT", m.getChannel(0).getName());
			// Whatever sample positions the files were written with, each opened first channel
			// must have a peak of magnitude 1 at sample 100.
			assertEquals(1.0, Math.abs(m.getChannel(0).getImpulseResponse()[100]), 1e-9);
		}
		// a file that is none of these: the "not valid" message, no tab
		File bad = new File(dir, "bad.amf");
		try (FileWriter w = new FileWriter(bad)) {
			w.write("no measurement\n");
		}
		// The bad file is opened through invokeLater, because the modal error message would block
		// a call that waits for the event thread.
		EventQueue.invokeLater(() -> new OpenAction().openFiles(new File[] { bad }));
		// The message is matched on its text, so other dialogs are not mistaken for it.
		JDialog msg = (JDialog) CarmaTestApp.waitFor(w -> w instanceof JDialog && ((JDialog) w).getContentPane() instanceof Container
				&& CarmaTestApp.find((Container) w, c -> c instanceof JOptionPane
						&& String.valueOf(((JOptionPane) c).getMessage()).contains("Measurement file not valid")) != null);
		CarmaTestApp.click(msg, "OK");
		CarmaTestApp.waitUntil(() -> !msg.isShowing());
		// The failed open leaves the two dropped measurements as the only tabs.
		assertEquals(2, count());
		// a CARMA 3 file that ends after the measurement (no Eq) still opens
		File c3NoEq = writeCarma3(new File(dir, "c3noeq.amf"), false);
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { c3NoEq }));
		// The count goes from 2 to 3 because the earlier tabs are still open in this test.
		waitCount(3);
		assertEquals(2, MeasurementSelection.getInstance().get(2).getChannelList().size());
	}

	@Test(timeout = 120000)
	public void savesReopensAndAsksOnClose() throws Exception {
		// Save with no tab open does nothing
		CarmaTestApp.onEdt(() -> new SaveAction(false).actionPerformed(null));

		File c4 = CarmaTestApp.writeMeasurement(new File(dir, "s.amf"), 150, "LEFT", "RIGHT");
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { c4 }));
		waitCount(1);
		CarmaMeasurement m = selected();
		// The edits change a band gain and the comment, so the check after reopening proves that
		// both EQ data and file info are saved.
		band(m, 1, 0).setGain(-4.5);
		m.getMeasInfo().put("COMMENT", "my comment");
		m.setChanged(true);
		File saved = new File(dir, "saved.amf");
		// Save with a chooser writes to a new file. The test knows the save is done when the
		// changed flag is cleared.
		runAndChoose(new SaveAction(true), saved);
		CarmaTestApp.waitUntil(() -> !selected().hasChanged());
		// The response is cloned before closing, so the comparison does not depend on the closed
		// measurement's array.
		double[] ir = m.getChannel(1).getImpulseResponse().clone();
		closeAll();

		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { saved }));
		waitCount(1);
		CarmaMeasurement r = selected();
		assertEquals(Arrays.asList("LEFT", "RIGHT"), Arrays.asList(r.getChannel(0).getName(), r.getChannel(1).getName()));
		assertArrayEquals(ir, r.getChannel(1).getImpulseResponse(), 0);
		assertEquals(-4.5, band(r, 1, 0).getGain(), 1e-9);
		assertEquals("my comment", r.getMeasInfo().get("COMMENT"));

		// closing a changed tab asks; "No" closes it unsaved
		r.setChanged(true);
		// The close is started later on the event thread because its question is modal.
		EventQueue.invokeLater(() -> new CloseTabsAction("CLOSE").actionPerformed(null));
		Window ask = CarmaTestApp.waitFor(w -> w instanceof JDialog && CarmaTestApp.find((Container) w, c -> c instanceof JOptionPane) != null);
		CarmaTestApp.click((Container) ask, "No");
		waitCount(0);

		// Close all with two changed tabs: one question, "apply to all tabs" answers the second
		File other = CarmaTestApp.writeMeasurement(new File(dir, "o.amf"), 150, "LEFT");
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { saved, other }));
		waitCount(2);
		MeasurementSelection.getInstance().get(0).setChanged(true);
		MeasurementSelection.getInstance().get(1).setChanged(true);
		EventQueue.invokeLater(() -> new CloseTabsAction("CLOSE_ALL").actionPerformed(null));
		// One confirm dialog is expected for both changed tabs, so a single "No" must close both.
		Window confirm = CarmaTestApp.waitFor(w -> w instanceof TorratixConfirmDialog);
		CarmaTestApp.click((Container) confirm, "No");
		waitCount(0);
		assertFalse(CarmaTestApp.find(frame, c -> c instanceof TorratixConfirmDialog) != null);
		assertTrue(saved.lastModified() > 0);
	}

	@Test(timeout = 120000)
	public void exportsAndImportsEqAndOverplots() throws Exception {
		File a = CarmaTestApp.writeMeasurement(new File(dir, "a.amf"), 100, "LEFT", "RIGHT");
		File b = CarmaTestApp.writeMeasurement(new File(dir, "b.amf"), 300, "LEFT", "RIGHT");
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { a }));
		waitCount(1);
		CarmaMeasurement ma = selected();
		band(ma, 0, 2).setGain(6.0);
		band(ma, 1, 1).setFreq(250);
		double[] ovpIr = new double[4096];
		ovpIr[10] = 0.5;
		ma.addOverplot("ovp one", ovpIr);
		CarmaOverplot ovp = (CarmaOverplot) ma.getOverplotList().get(0);
		File aef = new File(dir, "eq.aef");
		File aof = new File(dir, "ovp.aof");
		// Each export is complete only once its object stream reads back, so the test polls for
		// that before going on.
		runAndChoose(new ExportCarmaAction("EQ", 32), aef);
		CarmaTestApp.waitUntil(() -> readsBack(aef));
		runAndChoose(new ExportCarmaAction("OVP", 48), aof);
		CarmaTestApp.waitUntil(() -> readsBack(aof));

		// a write error is reported as a failure
		ExportCarmaAction failing = new ExportCarmaAction("EQ", 32);
		// The measurement is set directly on the field, so exportToFile can be called without a
		// selection or a chooser.
		failing.meas = ma;
		// The folder does not exist, so the write fails, and the method must return false instead
		// of throwing.
		assertFalse(failing.exportToFile(new File(dir, "no/such/eq.aef")));

		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { b }));
		waitCount(2);
		CarmaMeasurement mb = MeasurementSelection.getInstance().get(1);
		// The import acts on the selected measurement, so the test waits until b's tab is the
		// selected one.
		CarmaTestApp.waitUntil(() -> selected() == mb);
		runAndChoose(new ImportCarmaAction("EQ", 32), aef);
		// The wait ends on the two values that were changed. The loop after it then compares
		// frequency, gain and type for every band.
		CarmaTestApp.waitUntil(() -> band(mb, 0, 2).getGain() == 6.0 && band(mb, 1, 1).getFreq() == band(ma, 1, 1).getFreq());
		for (int c = 0; c < 2; c++) {
			for (int i = 0; i < ma.getChannel(c).getEq().getEqBands().size(); i++) {
				assertEquals(band(ma, c, i).getFreq(), band(mb, c, i).getFreq(), 1e-9);
				assertEquals(band(ma, c, i).getGain(), band(mb, c, i).getGain(), 1e-9);
				assertEquals(band(ma, c, i).getType(), band(mb, c, i).getType());
			}
		}
		// overplots are shared by all measurements: clear them so only the imported one is there
		ma.removeAllOverplots();
		// After the clear, the imported overplot is the only entry, so index 0 is the one
		// compared.
		runAndChoose(new ImportCarmaAction("OVP", 48), aof);
		CarmaTestApp.waitUntil(() -> mb.getOverplotList().size() == 1);
		CarmaOverplot back = (CarmaOverplot) mb.getOverplotList().get(0);
		assertEquals("ovp one", back.getName());
		// Color and response must come back unchanged, and the response is compared exactly.
		assertEquals(ovp.getColor(), back.getColor());
		assertArrayEquals(ovp.getImpulseResponse(), back.getImpulseResponse(), 0);
	}

	@Test(timeout = 120000)
	public void fileInfoEditsCommentAndCompensation() throws Exception {
		File file = CarmaTestApp.writeMeasurement(new File(dir, "info.amf"), 100, "LEFT");
		File acf = new File(dir, "mic.acf");
		try (FileWriter w = new FileWriter(acf)) {
			// Three tab-separated points of frequency and value, which the wait below expects as
			// three calibration points.
			w.write("20\t1.5\n1000\t0\n20000\t-2\n");
		}
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { file }));
		waitCount(1);
		CarmaMeasurement m = selected();
		// a recorded measurement always has a comment entry
		m.getMeasInfo().put("COMMENT", "");
		// The dialog is opened through invokeLater because it is modal.
		EventQueue.invokeLater(() -> menuButton(frame.getJMenuBar().getMenu(0), ShowFileInfoDialogAction.class).actionPerformed(null));
		Container info = (Container) CarmaTestApp.waitFor(w -> w instanceof FileInfoDialog);
		// change the mic compensation file
		List<Component> change = new java.util.ArrayList<>();
		collect(info, c -> c instanceof AbstractButton && "Change".equals(((AbstractButton) c).getText()), change);
		// The first button with the text "Change" is taken to be the one for the mic compensation.
		EventQueue.invokeLater(((AbstractButton) change.get(0))::doClick);
		CarmaTestApp.chooseFile(acf);
		CarmaTestApp.waitUntil(() -> m.getCalibrationDataSet().getCalData(0).getCalPoints().size() == 3);
		assertEquals(acf, m.getCalibrationDataSet().getCalData(0).getFile());
		// remove it again
		List<Component> remove = new java.util.ArrayList<>();
		collect(info, c -> c instanceof AbstractButton && "Remove".equals(((AbstractButton) c).getText()), remove);
		EventQueue.invokeLater(((AbstractButton) remove.get(0))::doClick);
		// The confirm window is any JOptionPane dialog other than the info dialog itself.
		Window ask = CarmaTestApp.waitFor(w -> w != info && w instanceof JDialog && CarmaTestApp.find((Container) w, c -> c instanceof JOptionPane) != null);
		CarmaTestApp.click((Container) ask, "Yes");
		CarmaTestApp.waitUntil(() -> m.getCalibrationDataSet().getCalData(0).getCalPoints().isEmpty());
		// edit the comment, save, open again
		JTextArea comment = (JTextArea) CarmaTestApp.find(info, c -> c instanceof JTextArea);
		// Only the text area is changed. The info dialog's OK is what applies it and marks the
		// measurement changed.
		CarmaTestApp.onEdt(() -> comment.setText("edited"));
		CarmaTestApp.click(info, "OK");
		CarmaTestApp.waitUntil(() -> !((Window) info).isShowing());
		assertTrue(m.hasChanged());
		// This save has no chooser and writes back to the opened file, which is why reopening that
		// same file shows the edited comment.
		CarmaTestApp.onEdt(() -> new SaveAction(false).actionPerformed(null));
		closeAll();
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { file }));
		waitCount(1);
		assertEquals("edited", selected().getMeasInfo().get("COMMENT"));
	}

	/**
	 * Unlike the combo and spinner walkers, this one also descends into matching components, so
	 * nested matches are collected too.
	 */
	private static void collect(Container c, java.util.function.Predicate<Component> match, List<Component> out) {
		for (Component x : c.getComponents()) {
			if (match.test(x)) {
				out.add(x);
			}
			if (x instanceof Container) {
				collect((Container) x, match, out);
			}
		}
	}

	/**
	 * Looks up a band by channel and position in that channel's EQ list.
	 */
	private static CarmaEqBand band(CarmaMeasurement m, int channel, int band) {
		return (CarmaEqBand) m.getChannel(channel).getEq().getEqBands().get(band);
	}

	/** An export is whole once it reads back; the GZIP header alone is there at once. */
	private static boolean readsBack(File f) {
		try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.util.zip.GZIPInputStream(new java.io.FileInputStream(f)))) {
			// A file that is cut short makes the stream throw, and that counts as not yet
			// complete.
			return in.readObject() != null;
		} catch (Exception e) {
			return false;
		}
	}

	private static int count() {
		return MeasurementSelection.getInstance().getMeasurements().size();
	}

	private static CarmaMeasurement selected() {
		return MeasurementSelection.getInstance().getSelected();
	}

	private static void waitCount(int n) throws Exception {
		// Waits until both the selection model and the tab pane show n, so the GUI and the
		// measurement list agree before the test goes on.
		CarmaTestApp.waitUntil(() -> count() == n && ((JTabbedPane) CarmaTestApp.find(frame, c -> c instanceof JTabbedPane)).getTabCount() == n);
	}

	/** Starts the action later on the event thread and picks the file in its file chooser. */
	static void runAndChoose(javax.swing.Action action, File file) throws Exception {
		// The action starts later on the event thread, so its modal chooser does not block this
		// thread while chooseFile answers it.
		EventQueue.invokeLater(() -> action.actionPerformed(null));
		CarmaTestApp.chooseFile(file);
	}

	/**
	 * Returns the action of the first menu entry whose action has the given type, and fails the
	 * test when there is none.
	 */
	private static javax.swing.Action menuButton(JMenu menu, Class<?> type) {
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof AbstractButton && type.isInstance(((AbstractButton) c).getAction())) {
				return ((AbstractButton) c).getAction();
			}
		}
		throw new AssertionError("no menu item " + type);
	}

	private static javax.swing.Action toolbarButton(Class<?> type) {
		// The first button in the frame whose action matches is used, searched by
		// CarmaTestApp.find.
		Component b = CarmaTestApp.find(frame, c -> c instanceof AbstractButton && type.isInstance(((AbstractButton) c).getAction()));
		return ((AbstractButton) b).getAction();
	}

	/** Drops the files on the tab area, as a file manager does. */
	private static void drop(File... files) throws Exception {
		JTabbedPane tabs = (JTabbedPane) CarmaTestApp.find(frame, c -> c instanceof JTabbedPane);
		// The drop goes straight to the tab pane's own drop target, so the same handler as a real
		// drop runs.
		DropTarget target = tabs.getDropTarget();
		List<File> list = Arrays.asList(files);
		Transferable t = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return list;
			}
		};
		// A synthetic drop event at a point inside the tab pane. It offers only a file list and
		// answers the flavor check with it.
		CarmaTestApp.onEdt(() -> target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(10, 10),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			@Override
			public Transferable getTransferable() {
				return t;
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor df) {
				return t.isDataFlavorSupported(df);
			}

			@Override
			public void acceptDrop(int dropAction) {
			}

			@Override
			public void dropComplete(boolean success) {
			}
		}));
	}

	/** A CARMA 3 file as B §7 describes: GZIP, version, legacy Measurement and Eq. */
	private static File writeCarma3(File file) throws Exception {
		return writeCarma3(file, true);
	}

	private static File writeCarma3(File file, boolean withEq) throws Exception {
		// Builds a legacy Measurement whose impulse array has eight slots, of which only two are
		// filled, each with one unit peak.
		Measurement m = new Measurement("Stereo", "internal", "48000");
		double[][] ir = new double[8][];
		ir[0] = new double[65536];
		ir[0][500] = 1;
		ir[2] = new double[65536];
		ir[2][600] = 1;
		m.setIr(ir);
		try (ObjectOutputStream o = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
			// The file holds a version number, then the measurement, then, only when asked, an Eq.
			// Without the Eq, the stream ends right after the measurement.
			o.writeDouble(3.0);
			o.writeObject(m);
			if (withEq) {
				o.writeObject(new Eq());
			}
		}
		return file;
	}

	/** The smallest CARMA 2.0 file (second layout of ImportOldAction) as B §7 describes. */
	private static File writeCarma2(File file) throws Exception {
		// Unlike the CARMA 3 file, this one has no GZIP. It holds the fields in a fixed order,
		// mostly zeros and nulls.
		try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(file))) {
			o.writeBoolean(false);
			o.writeInt(44100);
			o.writeObject(new double[6][5][4]);
			o.writeInt(0);
			o.writeInt(0);
			o.writeObject(null);
			o.writeObject(null);
			o.writeInt(0);
			o.writeDouble(0);
			o.writeDouble(0);
			o.writeDouble(0);
			for (int i = 0; i < 4; i++) {
				o.writeInt(0);
			}
			o.writeObject(null);
			// Two impulse responses of 65536 samples, each with one unit peak at its own position.
			double[][] ir = new double[2][65536];
			ir[0][700] = 1;
			ir[1][800] = 1;
			o.writeObject(ir);
			o.writeBoolean(false);
			o.writeInt(0);
			o.writeInt(44100);
		}
		return file;
	}
}
