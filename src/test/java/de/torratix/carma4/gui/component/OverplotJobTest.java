/*
 * Runs one long test on the overplot strip below the frequency view of a room measurement opened
 * from a file. Every step acts through the GUI and then waits on the measurement's overplot list,
 * which it holds once and reads many times: two channel overplots, then three editor results (5),
 * a rename, a move in the list dialog, hide and show, a delete (4), and an FRD import (5). At the
 * end, a measurement generated from the graphic overplot is transformed by FFT and compared with
 * each imported point to within 0.5 dB. popupItem right-clicks an overplot's name in the strip and
 * returns one item of the popup that appears.
 */
package de.torratix.carma4.gui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.action.ImportFrdAction;
import de.torratix.carma4.core.action.OpenAction;
import de.torratix.carma4.core.data.CarmaCalPoint;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.dialog.CalibrationImportDialog;
import de.torratix.carma4.gui.dialog.OverplotEditorDialog;
import de.torratix.carma4.gui.dialog.OverplotListDialog;
import de.torratix.carma4.gui.dialog.OverplotSettingsDialog;
import de.torratix.carma4.gui.panels.DataPanel;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuElement;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The overplot strip under the frequency view of a room measurement opened from a
 * file: add, editor, settings, list, show/hide/delete, copy an IR, and a measurement generated
 * from a graphic (FRD) overplot with all its points.
 */
public class OverplotJobTest {

	/**
	 * Ends the program the test started, even when the test fails part way through.
	 */
	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	@Test(timeout = 120000)
	public void overplotStrip() throws Exception {
		// The program is started inside the single test, since no BeforeClass exists here.
		CarmaTestApp.start(false);
		File file = CarmaTestApp.writeRoomMeasurement(new File(CarmaTestApp.home, "room.amf"));
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { file }));
		MainWindowController controller = MainWindowController.getInstance();
		CarmaTestApp.waitForTab(() -> controller.getCurrentTab() != null);
		CarmaMeasurement meas = controller.getCurrentTab().getCarmaMeasurement();
		DataPanel panel = controller.getDataPanel();
		Container strip = panel.getBottomPanel();
		// The list is held once and read many times: each wait below depends on it showing the
		// program's later changes.
		List<?> overplots = meas.getOverplotList();

		// add the left, then the right channel
		CarmaTestApp.click(strip, Localizer.translate("ADD_OVERPLOT"));
		CarmaTestApp.waitUntil(() -> overplots.size() == 1);
		// The second overplot must come from the right channel, so the test waits until the panel
		// reports channel 1 before adding it.
		CarmaTestApp.click(controller.getToolBar(), "Right");
		CarmaTestApp.waitUntil(() -> panel.getSelectedChannel() == 1);
		CarmaTestApp.click(strip, Localizer.translate("ADD_OVERPLOT"));
		CarmaTestApp.waitUntil(() -> overplots.size() == 2);

		// editor: sum, difference and splice of the two
		CarmaTestApp.click(strip, Localizer.translate("EDIT_OVERPLOTS"));
		Window editor = CarmaTestApp.waitFor(w -> w instanceof OverplotEditorDialog);
		for (String mode : new String[] { "OVP_ADD", "OVP_SUB", "OVP_SPLICE" }) {
			// Each applied mode adds one overplot, so the list grows from 2 to 3, 4 and 5.
			int before = overplots.size();
			JRadioButton button = (JRadioButton) CarmaTestApp.find(editor, c -> c instanceof JRadioButton
					&& Localizer.translate(mode).equals(((JRadioButton) c).getText()));
			// The mode button is clicked on the event thread before Apply, so Apply uses that
			// mode.
			CarmaTestApp.onEdt(button::doClick);
			CarmaTestApp.click(editor, Localizer.translate("APPLY"));
			CarmaTestApp.waitUntil(() -> overplots.size() == before + 1);
		}
		CarmaTestApp.click(editor, Localizer.translate("CLOSE"));
		CarmaTestApp.waitUntil(() -> !editor.isShowing());
		// Held by reference, so the rename and move below can be checked on the same object.
		CarmaOverplot first = (CarmaOverplot) overplots.get(0);

		// settings: rename
		EventQueue.invokeLater(popupItem(strip, first.getName(), "OVERPLOT_SETTINGS")::doClick);
		Window settings = CarmaTestApp.waitFor(w -> w instanceof OverplotSettingsDialog);
		JTextField name = (JTextField) CarmaTestApp.find(settings, c -> c instanceof JTextField && first.getName().equals(((JTextField) c).getText()));
		CarmaTestApp.onEdt(() -> name.setText("first"));
		CarmaTestApp.click(settings, Localizer.translate("CLOSE"));
		// The new name is checked on the overplot, after the settings dialog is closed.
		CarmaTestApp.waitUntil(() -> "first".equals(first.getName()));

		// list: a dropped row moves the overplot; each row shows its colour
		EventQueue.invokeLater(popupItem(strip, "first", "OVERPLOT_LIST")::doClick);
		Window list = CarmaTestApp.waitFor(w -> w instanceof OverplotListDialog);
		JTable table = (JTable) CarmaTestApp.find(list, c -> c instanceof JTable);
		// Five rows: the two channel overplots plus the three editor results.
		assertEquals(5, table.getRowCount());
		// The first row has the overplot's colour in one of its columns; which column is not
		// fixed.
		assertTrue(java.util.stream.IntStream.range(0, table.getColumnCount()).anyMatch(c -> first.getColor().equals(table.getValueAt(0, c))));
		// Moving row 0 to 3 inserts it before the old row 3, so with rows A B C D E the result is
		// B C A D E and "first" ends at index 2.
		CarmaTestApp.onEdt(() -> ((OverplotListDialog.RowMover) table.getModel()).moveRow(0, 3));
		assertEquals(first, overplots.get(2));
		CarmaTestApp.click(list, Localizer.translate("CLOSE"));
		CarmaTestApp.waitUntil(() -> !list.isShowing());
		// the strip is built anew once the event that closed the list ends
		CarmaTestApp.onEdt(() -> { });

		// hide one by its check box, show all, delete one
		CarmaTestApp.waitUntil(() -> CarmaTestApp.find(strip, c -> c instanceof JCheckBox && c.isShowing()) != null);
		// The first check box in the strip is expected to be that of the overplot at index 0,
		// which the next lines watch.
		JCheckBox visible = (JCheckBox) CarmaTestApp.find(strip, c -> c instanceof JCheckBox);
		CarmaTestApp.onEdt(visible::doClick);
		CarmaOverplot top = (CarmaOverplot) overplots.get(0);
		CarmaTestApp.waitUntil(() -> !top.isVisible());
		// Show all must make the hidden overplot visible again.
		CarmaTestApp.onEdt(popupItem(strip, top.getName(), "SHOW_ALL")::doClick);
		CarmaTestApp.waitUntil(top::isVisible);
		CarmaTestApp.onEdt(popupItem(strip, top.getName(), "DELETE")::doClick);
		// Both the count (five minus one) and the overplot's absence are checked, so deleting the
		// wrong overplot still fails the test.
		CarmaTestApp.waitUntil(() -> overplots.size() == 4 && !overplots.contains(top));

		// copy an overplot's impulse response
		CarmaTestApp.onEdt(popupItem(strip, "first", "COPY_IMPULSE_RESPONSE")::doClick);
		// The copied impulse response must reach the clipboard data with its full length.
		assertEquals(first.getImpulseResponse().length, CarmaMeasurement.getClipBoardData().getIrRawMeasData().length);

		// a graphic overplot from an FRD file, and a measurement generated from all its points
		File frd = new File(CarmaTestApp.home, "curve.frd");
		// Writes 40 tab-separated lines of frequency, level and a zero phase.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			// Frequencies are log-spaced from 30 Hz (i = 0) to 30 × 10^2.5 ≈ 9487 Hz (i = 39);
			// levels alternate −6 and −3 dB. Locale.US keeps the decimal point whatever the
			// default locale is.
			text.append(String.format(java.util.Locale.US, "%.2f\t%.2f\t0.0\n", 30 * Math.pow(10, 2.5 * i / 39), -6.0 + (i % 2) * 3));
		}
		Files.write(frd.toPath(), text.toString().getBytes(StandardCharsets.ISO_8859_1));
		// Queued with invokeLater because the import opens a dialog that the test then confirms.
		EventQueue.invokeLater(() -> new ImportFrdAction("IMPORT_FRD").importCalibrationFile(512, frd));
		Window importDialog = CarmaTestApp.waitFor(w -> w instanceof CalibrationImportDialog);
		CarmaTestApp.click((Container) importDialog, Localizer.translate("IMPORT"));
		// The imported curve is added as the fifth overplot, at index 4.
		CarmaTestApp.waitUntil(() -> overplots.size() == 5);
		CarmaOverplot graphic = (CarmaOverplot) overplots.get(4);
		assertTrue(graphic.isGraphicOverplot());
		CarmaTestApp.onEdt(popupItem(strip, graphic.getName(), "GENERATE_MEASUREMENT")::doClick);
		// The generated measurement joins the selection as the second entry, after the room.
		CarmaTestApp.waitUntil(() -> MeasurementSelection.getInstance().getMeasurements().size() == 2);
		CarmaMeasurement generated = (CarmaMeasurement) MeasurementSelection.getInstance().getMeasurements().get(1);
		// Cloned, because realForward transforms the array in place.
		double[] ir = generated.getChannel(0).getIrRawMeasData().clone();
		// realForward packs the spectrum as Re at 2k and Im at 2k+1 for each bin k from 1 below
		// N/2, which the index math below depends on.
		new DoubleFFT_1D(ir.length).realForward(ir);
		List<?> points = graphic.getCalDataSet().getMicCalData().getCalPoints();
		for (Object o : points) {
			CarmaCalPoint p = (CarmaCalPoint) o;
			// Nearest bin is f·N/fs rounded: with N = 65536 and fs = 48000, 1000 Hz gives 1365.33,
			// so bin 1365.
			int bin = (int) Math.rint(p.getFreq() * ir.length / meas.getFs());
			// Level in dB is 20·log10 of the bin's magnitude, and it must match the point's level
			// to within 0.5 dB.
			double level = 20 * Math.log10(Math.hypot(ir[2 * bin], ir[2 * bin + 1]));
			assertEquals(p.getFreq() + " Hz", p.getMag(), level, 0.5);
		}
	}

	/**
	 * Right-clicks the overplot's name in the strip and gives the popup item with this key. The
	 * label is looked up on the event thread, after the strip is built anew by a closing dialog.
	 */
	private static JMenuItem popupItem(Container strip, String overplot, String key) throws Exception {
		// A one-element array carries the label out of the lambda run on the event thread.
		JLabel[] label = new JLabel[1];
		CarmaTestApp.onEdt(() -> {
			label[0] = (JLabel) CarmaTestApp.find(strip, c -> c instanceof JLabel && overplot.equals(((JLabel) c).getText()));
			if (label[0] != null) {
				// A synthetic right click at (2, 2): one click, the popup-trigger flag set and
				// button 3, dispatched directly to the label.
				label[0].dispatchEvent(new MouseEvent(label[0], MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
						InputEvent.BUTTON3_DOWN_MASK, 2, 2, 1, true, MouseEvent.BUTTON3));
			}
		});
		// The overplot's name is the failure message when no label has that text.
		assertNotNull(overplot, label[0]);
		JPopupMenu popup = CarmaTestApp.showingPopup();
		for (MenuElement e : popup.getSubElements()) {
			if (e instanceof JMenuItem && Localizer.translate(key).equals(((JMenuItem) e).getText())) {
				// The popup is hidden before the item is returned; the caller then clicks the
				// item.
				CarmaTestApp.onEdt(() -> popup.setVisible(false));
				return (JMenuItem) e;
			}
		}
		// Reached when no item in the popup has the key's translated text.
		throw new AssertionError("no popup item " + key);
	}
}
