/*
 * Drives several jobs, in name order, on one program instance and one room measurement opened
 * before them all. a checks the acoustical parameters table, its band switch and TXT export. b
 * averages a second two-channel measurement, is refused for a mono one, and then selects the
 * room's tab again, so c processes the room. c runs the processing plugins, checks each change to
 * the left channel and restores it by undo. d sets a target curve, sees it drawn at once, then
 * closes the program and reads the saved config. The helpers find menu items by text, run a plugin
 * with its first spinner set, wait for undo to be enabled, and compare renders of a panel pixel by
 * pixel.
 */
package de.torratix.carma4.gui.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.action.OpenAction;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.TargetCurve;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.freq.DataPanelFreq;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs on a room measurement opened from a file: the acoustical
 * parameters table and its TXT export, the target curve dialog, averaging measurements and
 * processing the impulse response. The target curve test runs last, as it ends the program to see
 * its settings kept.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnalysisToolsJobTest {

	/**
	 * These fields are set once in openMeasurement and used by every test.
	 */
	private static JFrame frame;
	private static MainWindowController controller;
	/**
	 * The room measurement, kept so that tests can check selection and channel data against it.
	 */
	private static CarmaMeasurement room;

	@BeforeClass
	public static void openMeasurement() throws Exception {
		frame = CarmaTestApp.start(false);
		File file = CarmaTestApp.writeRoomMeasurement(new File(CarmaTestApp.home, "room.amf"));
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { file }));
		controller = MainWindowController.getInstance();
		CarmaTestApp.waitForTab(() -> controller.getCurrentTab() != null);
		room = controller.getCurrentTab().getCarmaMeasurement();
		// Later menu actions act on the selected measurement, so the room must be selected before
		// any test runs.
		CarmaTestApp.waitUntil(() -> MeasurementSelection.getInstance().getSelected() == room);
	}

	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	@Test(timeout = 120000)
	public void a_acousticalParametersTableExportsTxt() throws Exception {
		// The item is in the second menu of the bar, and its text is the parameters name followed
		// by the table word in brackets.
		JMenuItem table = menuItem(frame.getJMenuBar().getMenu(1), Localizer.translate("ACOUSTICAL_PARAMETERS")
				+ " (" + Localizer.translate("TABLE") + ")");
		// Queued, because the item opens a dialog that the test then waits for.
		EventQueue.invokeLater(table::doClick);
		Window dialog = CarmaTestApp.waitFor(w -> w instanceof AcousticalParamsDialog);
		// The values table is the one with more than one column.
		JTable values = (JTable) CarmaTestApp.find(dialog, c -> c instanceof JTable && ((JTable) c).getColumnCount() > 1);
		// T30 (first row) at 1 kHz near the room's 0.45 s
		CarmaTestApp.waitUntil(() -> values.getColumnCount() > 1 && values.getRowCount() > 0 && values.getValueAt(0, 1) != null);
		// The 1 kHz column is found by its header text, not by its position.
		int kHz = values.getColumnModel().getColumnIndex("1000");
		// A decimal comma is turned into a point so parseDouble works in either locale; 0.45 ± 0.1
		// s is accepted.
		assertEquals(0.45, Double.parseDouble(values.getValueAt(0, kHz).toString().replace(',', '.')), 0.1);
		// octave <-> third octave bands
		JComboBox<?> range = (JComboBox<?>) CarmaTestApp.find(dialog, c -> c instanceof JComboBox && ((JComboBox<?>) c).getItemCount() == 2
				&& Localizer.translate("FULL_OCTAVE_BAND_RANGE").equals(((JComboBox<?>) c).getItemAt(0)));
		int columns = values.getColumnCount();
		int bands = range.getSelectedIndex();
		// 1 − index flips between the two entries: 0 becomes 1, 1 becomes 0.
		CarmaTestApp.onEdt(() -> range.setSelectedIndex(1 - bands));
		// Waits until the column count changes and the new values are filled in.
		CarmaTestApp.waitUntil(() -> values.getColumnCount() != columns && values.getRowCount() > 0 && values.getValueAt(0, 1) != null);
		// Leaving index 0 (full octaves, as checked at the first entry) must give 23 columns;
		// leaving index 1 must give 9.
		assertEquals(bands == 0 ? 23 : 9, values.getColumnCount());

		File txt = new File(CarmaTestApp.home, "params.txt");
		CarmaTestApp.click(dialog, Localizer.translate("EXPORT_TXT_FILE"));
		// Enters the path in the file chooser that the export opens.
		CarmaTestApp.chooseFile(txt);
		// The file counts as written once it is not empty.
		CarmaTestApp.waitUntil(() -> txt.length() > 0);
		String text = new String(Files.readAllBytes(txt.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text, text.contains(Localizer.translate("ACOUSTICAL_PARAMETERS_ISO3382")));
		assertTrue(text, text.contains("T30") && text.contains("1000"));
		CarmaTestApp.click(dialog, Localizer.translate("CLOSE"));
		CarmaTestApp.waitUntil(() -> !dialog.isShowing());
	}

	@Test(timeout = 120000)
	public void b_averagesMeasurementsWithTheSameChannels() throws Exception {
		// A two-channel measurement like the room, so the two can be averaged.
		File second = CarmaTestApp.writeMeasurement(new File(CarmaTestApp.home, "second.amf"), 700, "LEFT", "RIGHT");
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { second }));
		CarmaTestApp.waitUntil(() -> MeasurementSelection.getInstance().getMeasurements().size() == 2);
		JMenuItem average = menuItem(frame.getJMenuBar().getMenu(2), Localizer.translate("AVERARGE_MEASUREMENTS"));
		EventQueue.invokeLater(average::doClick);
		Window dialog = CarmaTestApp.waitFor(w -> w instanceof AveragingDialog);
		CarmaTestApp.click(dialog, Localizer.translate("AVERARGE_MEASUREMENTS_BTN"));
		// The average is added as the third measurement.
		CarmaTestApp.waitUntil(() -> MeasurementSelection.getInstance().getMeasurements().size() == 3);
		CarmaMeasurement averaged = (CarmaMeasurement) MeasurementSelection.getInstance().getMeasurements().get(2);
		assertEquals(2, averaged.getChannelCount());
		// The average keeps magnitudes only.
		assertTrue(averaged.isMagnitudeDataOnly());
		CarmaTestApp.onEdt(((AveragingDialog) dialog)::closeDialog);

		// a mono measurement: refused with the program's message
		File mono = CarmaTestApp.writeMeasurement(new File(CarmaTestApp.home, "mono.amf"), 700, "LEFT");
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { mono }));
		CarmaTestApp.waitUntil(() -> MeasurementSelection.getInstance().getMeasurements().size() == 4);
		EventQueue.invokeLater(average::doClick);
		// Matched by contains, because the message shown may hold more than the key's text.
		Window message = CarmaTestApp.waitFor(w -> w instanceof JDialog && CarmaTestApp.find(w, c -> c instanceof JOptionPane
				&& ((JOptionPane) c).getMessage().toString().contains(Localizer.translate("AVERARGE_CHANNEL_ERROR"))) != null);
		CarmaTestApp.click(message, "OK");
		CarmaTestApp.waitUntil(() -> !message.isShowing());
		// After the refusal no averaging dialog may be showing.
		assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof AveragingDialog && w.isShowing()));
		// back to the room measurement
		javax.swing.JTabbedPane tabs = (javax.swing.JTabbedPane) CarmaTestApp.find(frame, c -> c instanceof javax.swing.JTabbedPane);
		// The room was opened first, so its tab is at index 0; c depends on it being selected
		// again.
		CarmaTestApp.onEdt(() -> tabs.setSelectedIndex(0));
		CarmaTestApp.waitUntil(() -> MeasurementSelection.getInstance().getSelected() == room);
	}

	@Test(timeout = 120000)
	public void c_processesTheImpulseResponseAndUndoes() throws Exception {
		// The processing menu is the first submenu of the third menu in the bar.
		JMenu process = (JMenu) Arrays.stream(frame.getJMenuBar().getMenu(2).getMenuComponents())
				.filter(c -> c instanceof JMenu).findFirst().get();
		// Cloned reference copies of both channels, since the plugins write into the measurement's
		// data.
		double[] left = room.getChannel(0).getIrRawMeasData().clone();
		double[] right = room.getChannel(1).getIrRawMeasData().clone();

		// invert the selected (left) channel
		runPlugin(process, Localizer.translate("PLUGIN_INVERT"), 0);
		// Sample 1000 must be exactly negated; negation is exact in floating point, so == is
		// enough.
		CarmaTestApp.waitUntil(() -> room.getChannel(0).getIrRawMeasData()[1000] == -left[1000]);
		// Only the selected channel is processed; the right channel must stay bit for bit the
		// same.
		assertArrayEquals(right, room.getChannel(1).getIrRawMeasData(), 0);
		// undo restores it
		undo(process);
		CarmaTestApp.waitUntil(() -> Arrays.equals(left, room.getChannel(0).getIrRawMeasData()));
		// "last processing" opens the last plugin again with its settings
		EventQueue.invokeLater(menuItem(process, Localizer.translate("LAST_PROCESSING"))::doClick);
		Window again = CarmaTestApp.waitFor(w -> w instanceof PluginDialog);
		CarmaTestApp.click(again, Localizer.translate("APPLY"));
		CarmaTestApp.waitUntil(() -> room.getChannel(0).getIrRawMeasData()[1000] == -left[1000]);
		undo(process);
		CarmaTestApp.waitUntil(() -> Arrays.equals(left, room.getChannel(0).getIrRawMeasData()));

		// normalize, amplify, move and IIR filter each change the channel, and undo restores it
		for (String name : new String[] { "NORMALIZE", "PLUGIN_AMPLIFY", "PLUGIN_MOVE", "IIR-Filter" }) {
			// 100 goes into each plugin's first spinner, and each plugin must change the left
			// channel.
			runPlugin(process, Localizer.translate(name), 100);
			CarmaTestApp.waitUntil(() -> !Arrays.equals(left, room.getChannel(0).getIrRawMeasData()));
			undo(process);
			// Checked right after undo, with zero tolerance: undo must restore the exact samples.
			assertArrayEquals(name, left, room.getChannel(0).getIrRawMeasData(), 0);
		}

		// a move by more samples than the impulse response holds wraps around: length + 100 as 100
		runPlugin(process, Localizer.translate("PLUGIN_MOVE"), 100);
		CarmaTestApp.waitUntil(() -> !Arrays.equals(left, room.getChannel(0).getIrRawMeasData()));
		double[] by100 = room.getChannel(0).getIrRawMeasData().clone();
		undo(process);
		CarmaTestApp.waitUntil(() -> Arrays.equals(left, room.getChannel(0).getIrRawMeasData()));
		// With, say, 65536 samples, a move by 65636 must give the same data as a move by 100.
		runPlugin(process, Localizer.translate("PLUGIN_MOVE"), left.length + 100);
		CarmaTestApp.waitUntil(() -> Arrays.equals(by100, room.getChannel(0).getIrRawMeasData()));
		// The last undo leaves the room as it was, for d.
		undo(process);
	}

	@Test(timeout = 120000)
	public void d_targetCurveIsDrawnAtOnceAndKept() throws Exception {
		CarmaTestApp.click(controller.getToolBar(), "Frequency");
		// The magnitude panel: the first data panel of the current tab's first main panel.
		DataPanel magnitude = controller.getCurrentTab().getMainPanel(0).getDataPanels()[0];
		CarmaTestApp.waitUntil(() -> controller.getDataPanel() == magnitude);
		// Rendered before the target curve is set, as the baseline for the comparison.
		BufferedImage before = paint(magnitude);
		// The target curve button is found by its tooltip.
		AbstractButton target = (AbstractButton) CarmaTestApp.find(controller.getCurrentTab(), c -> c instanceof AbstractButton
				&& Localizer.translate("TARGET_CURVE").equals(((AbstractButton) c).getToolTipText()));
		EventQueue.invokeLater(target::doClick);
		Window dialog = CarmaTestApp.waitFor(w -> w instanceof TargetCurveDialog);
		JComboBox<?> preset = (JComboBox<?>) CarmaTestApp.find(dialog, c -> c instanceof JComboBox);
		// Preset 1, offset −5 dB and line type 3 are the values read back from the config at the
		// end.
		CarmaTestApp.onEdt(() -> preset.setSelectedIndex(1));
		JSpinner offset = (JSpinner) CarmaTestApp.find(dialog, c -> c instanceof JSpinner);
		CarmaTestApp.onEdt(() -> offset.setValue(-5.0));
		JComboBox<?> lineType = (JComboBox<?>) CarmaTestApp.find(dialog, c -> c instanceof JComboBox && c != preset);
		CarmaTestApp.onEdt(() -> lineType.setSelectedIndex(3));
		// drawn at once, with the dialog still open
		CarmaTestApp.waitUntil(() -> differ(before, paint(magnitude)));
		CarmaTestApp.click(dialog, Localizer.translate("CLOSE"));
		CarmaTestApp.waitUntil(() -> !dialog.isShowing());

		// kept in prefs when the program ends (close box; changed measurements not saved)
		EventQueue.invokeLater(() -> frame.dispatchEvent(new java.awt.event.WindowEvent(frame, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		// For up to 300 rounds of 100 ms, about 30 s, until the program exits, any showing dialog
		// with a No button is answered No, so changed measurements are not saved.
		for (int i = 0; i < 300 && CarmaTestApp.exitStatus == null; i++) {
			for (Window w : Window.getWindows()) {
				// The No text is the look and feel's, so the match follows the current locale.
				String no = javax.swing.UIManager.getString("OptionPane.noButtonText");
				if (w.isShowing() && w instanceof JDialog && CarmaTestApp.find(w, c -> c instanceof AbstractButton && no.equals(((AbstractButton) c).getText())) != null) {
					CarmaTestApp.click(w, no);
					CarmaTestApp.waitUntil(() -> !w.isShowing());
				}
			}
			Thread.sleep(100);
		}
		// The config is read after the exit, from the settings the program saved as it ended.
		java.util.Properties config = CarmaTestApp.config();
		assertEquals("1", config.getProperty("TARGET_TYPE"));
		assertEquals(-5f, Float.parseFloat(config.getProperty("TARGET_OFFSET_DB")), 0.001f);
		assertEquals("3", config.getProperty("TARGET_LINE_TYPE"));
		// The static selected index also holds preset 1.
		assertEquals(1, DataPanelFreq.getSelectedIndex());
		assertNotNull(TargetCurve.getTargetStroke());
	}

	/** Undo, as soon as the menu offers it. */
	private static void undo(JMenu process) throws Exception {
		JMenuItem undo = menuItem(process, Localizer.translate("UNDO"));
		// Waits until the menu enables Undo, then clicks it on the event thread.
		CarmaTestApp.waitUntil(undo::isEnabled);
		CarmaTestApp.onEdt(undo::doClick);
	}

	/** Runs the plugin from the menu, its first number field (if any) set to the value. */
	private static void runPlugin(JMenu process, String name, double value) throws Exception {
		EventQueue.invokeLater(menuItem(process, name)::doClick);
		Window dialog = CarmaTestApp.waitFor(w -> w instanceof PluginDialog);
		JSpinner setting = (JSpinner) CarmaTestApp.find(dialog, c -> c instanceof JSpinner);
		if (setting != null) {
			// An integer spinner needs an Integer: 100.0 is set as 100; a spinner holding any
			// other type gets the double.
			CarmaTestApp.onEdt(() -> setting.setValue(setting.getValue() instanceof Integer ? (Object) (int) value : (Object) value));
		}
		CarmaTestApp.click(dialog, Localizer.translate("APPLY"));
		// The dialog closing after Apply shows that the plugin was run.
		CarmaTestApp.waitUntil(() -> !dialog.isShowing());
	}

	private static JMenuItem menuItem(JMenu menu, String text) {
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
				return (JMenuItem) c;
			}
		}
		// A missing item fails the test with its text.
		throw new AssertionError("no menu item " + text);
	}

	private static BufferedImage paint(DataPanel panel) {
		// The image has the panel's current size.
		BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		try {
			// Painted on the event thread; a failure there becomes an AssertionError.
			CarmaTestApp.onEdt(() -> panel.paint(image.getGraphics()));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return image;
	}

	/**
	 * Returns true at the first pixel that differs and false only when every pixel matches; it
	 * reads b over a's width and height.
	 */
	private static boolean differ(BufferedImage a, BufferedImage b) {
		for (int y = 0; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				if (a.getRGB(x, y) != b.getRGB(x, y)) {
					return true;
				}
			}
		}
		return false;
	}
}
