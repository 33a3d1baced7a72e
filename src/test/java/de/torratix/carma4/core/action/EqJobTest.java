package de.torratix.carma4.core.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.action.ShowEqPresetsDialogAction;
import de.torratix.carma4.gui.dialog.EqImpulseResponseDialog;
import de.torratix.carma4.gui.dialog.EqInfoDialog;
import de.torratix.carma4.gui.dialog.EqPresetsDialog;
import de.torratix.carma4.gui.panels.MainPanel;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqEq;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqEqDnx;
import de.torratix.carma4.gui.panels.freq.MainPanelFrequency;
import de.torratix.tools.gui.TorratixComboBox;
import de.torratix.tools.gui.TorratixNumberTextField;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.Test;

/** EQ on a measurement: Tools menu toggle, band edits, copy/paste, EQ info export, EQ IR dialog. */
public class EqJobTest {

	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	@Test(timeout = 120000)
	public void editsCopiesPastesAndExportsEq() throws Exception {
		JFrame frame = CarmaTestApp.start(false);
		File file = CarmaTestApp.writeMeasurement(new File(CarmaTestApp.home, "eq.amf"), 100, "LEFT", "RIGHT");
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { file }));
		CarmaTestApp.waitForTab(() -> MainWindowController.getInstance().getDataPanel() instanceof DataPanelFreqEq);
		DataPanelFreqEq panel = (DataPanelFreqEq) MainWindowController.getInstance().getDataPanel();

		// Tools -> Show EQ
		JMenu tools = frame.getJMenuBar().getMenu(2);
		CarmaTestApp.onEdt(() -> item(tools, "Show EQ").doClick());
		assertTrue(MainPanelFrequency.isEqEnabled());
		assertEquals("Hide EQ", item(tools, "Hide EQ").getText());

		// band 3: +6 dB at 1 kHz, copied; pasted onto band 2 from the popup's actions
		CarmaMeasurement meas = MeasurementSelection.getInstance().getSelected();
		CarmaChannel left = meas.getChannel(0);
		CarmaTestApp.onEdt(() -> {
			left.getEq().setSelectedEqBand(2);
			left.getEq().getSelectedEqBand().updateBand(1000, 2.0, 6.0, CarmaEqBand.EqType.values()[0]);
			new DataPanelEditEqAction(panel, "COPY_EQ_BAND", left).actionPerformed(null);
			left.getEq().setSelectedEqBand(1);
			new DataPanelEditEqAction(panel, "PASTE_EQ_BAND", left).actionPerformed(null);
		});
		CarmaEqBand pasted = left.getEq().getPoint(1);
		assertEquals(1000, pasted.getFreq(), 10);
		assertEquals(6.0, pasted.getGain(), 0.01);
		assertTrue(meas.hasChanged());
		// the clipboard keeps the copied band, not the band pasted onto
		CarmaTestApp.onEdt(() -> pasted.setGain(-4.0));
		assertEquals(6.0, DataPanelEditEqAction.getEqClipboard().getEqBand().getGain(), 0.01);

		// bottom panel: a valid Frequency, Q or Gain applies to band 1; then a wrong entry in the
		// same field leaves band 4 at its own value, not at band 1's
		JComboBox bands = (JComboBox) CarmaTestApp.find(panel.getBottomPanel(), c -> c instanceof JComboBox);
		List<JTextField> fields = new ArrayList<JTextField>(); // Frequency, Q, Gain
		CarmaTestApp.find(panel.getBottomPanel(), c -> c instanceof TorratixNumberTextField && !fields.add((JTextField) c));
		CarmaEqBand band1 = left.getEq().getPoint(0);
		CarmaEqBand band4 = left.getEq().getPoint(3);
		double[] own = { band4.getFreq(), band4.getQ(), band4.getGain() };
		double[] valid = { 495, 4.8, -5.5 };
		for (int i = 0; i < 3; i++) {
			JTextField field = fields.get(i);
			for (String wrong : new String[] { "abc", "1e9" }) {
				CarmaTestApp.onEdt(() -> bands.setSelectedIndex(0));
				enter(field, "" + valid[i]);
				assertEquals(valid[i], new double[] { band1.getFreq(), band1.getQ(), band1.getGain() }[i], 0.01);
				String[] shown = new String[1];
				CarmaTestApp.onEdt(() -> {
					bands.setSelectedIndex(3);
					shown[0] = field.getText();
				});
				assertEquals(shown[0], enter(field, wrong));
				assertArrayEquals(own, new double[] { band4.getFreq(), band4.getQ(), band4.getGain() }, 0.01);
			}
		}

		// Tools -> Equalizer info -> Export TXT file
		CarmaTestApp.onEdt(() -> item(tools, "Equalizer info").doClick());
		EqInfoDialog info = (EqInfoDialog) CarmaTestApp.waitFor(w -> w instanceof EqInfoDialog);
		File txt = new File(CarmaTestApp.home, "eq.txt");
		CarmaTestApp.click(info, "Export TXT file");
		chooseFile(txt);
		CarmaTestApp.waitUntil(txt::isFile);
		CarmaTestApp.waitUntil(() -> txt.length() > 0);
		String text = new String(Files.readAllBytes(txt.toPath()), "ISO-8859-1");
		assertTrue(text, text.contains("+6.0"));
		assertTrue(text, text.contains("-4.0"));
		CarmaTestApp.click(info, "Close");

		// Tools -> Equalizer impulse response keeps its own size (700 x 525)
		CarmaTestApp.onEdt(() -> item(tools, "Equalizer impulse response").doClick());
		Window ir = CarmaTestApp.waitFor(w -> w instanceof EqImpulseResponseDialog);
		assertEquals(700, ir.getWidth());
		assertEquals(525, ir.getHeight());
		CarmaTestApp.onEdt(ir::dispose);

		// EQ presets in new mode: Apply with the preset shown at opening (flat) sets the channel flat
		Carma4Settings.getInstance().getApplicationPrefs().putBoolean("EQ_PRESETS_ADD", false);
		EventQueue.invokeLater(() -> new ShowEqPresetsDialogAction().actionPerformed(null));
		Window presets = CarmaTestApp.waitFor(w -> w instanceof EqPresetsDialog);
		CarmaTestApp.click(presets, Localizer.translate("APPLY"));
		CarmaTestApp.waitUntil(() -> !presets.isShowing());
		for (Object band : left.getEq().getEqBands()) {
			assertEquals(0.0, ((CarmaEqBand) band).getGain(), 0);
		}
		// closing it with the window's close button undoes the preview, as Cancel does
		CarmaTestApp.onEdt(() -> left.getEq().getPoint(2).setGain(6.0));
		EventQueue.invokeLater(() -> new ShowEqPresetsDialogAction().actionPerformed(null));
		Window closed = CarmaTestApp.waitFor(w -> w instanceof EqPresetsDialog);
		CarmaTestApp.onEdt(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
		CarmaTestApp.waitUntil(() -> !closed.isShowing());
		assertEquals(6.0, left.getEq().getPoint(2).getGain(), 0.01);

		// a second measurement whose first channel (LS) has 3 bands: switching to LEFT with band 5
		// selected keeps band 5, and band 1 keeps its own type
		File file2 = CarmaTestApp.writeMeasurement(new File(CarmaTestApp.home, "eq2.amf"), 100, "LS", "LEFT");
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { file2 }));
		CarmaTestApp.waitForTab(() -> MeasurementSelection.getInstance().getSelected() != meas
				&& MainWindowController.getInstance().getDataPanel() instanceof DataPanelFreqEq);
		CarmaChannel left2 = MeasurementSelection.getInstance().getSelected().getChannel(1);
		CarmaEqBand.EqType type1 = left2.getEq().getPoint(0).getType();
		CarmaTestApp.onEdt(() -> {
			left2.getEq().setSelectedEqBand(4);
			left2.getEq().getPoint(4).setType(CarmaEqBand.EqType.values()[(type1.ordinal() + 1) % 7]);
		});
		CarmaTestApp.click(MainWindowController.getInstance().getToolBar(), Localizer.translate("LEFT"));
		CarmaTestApp.waitUntil(() -> MainWindowController.getInstance().getDataPanel().getSelectedChannel() == 1);
		CarmaTestApp.onEdt(() -> { });
		assertEquals(4, left2.getEq().getSelectedEqBandIndex());
		assertEquals(type1, left2.getEq().getPoint(0).getType());

		// DNX page (offered once a device is connected) before any DNX input is known: EQ presets
		// opens with nothing to apply, and Cancel closes it
		MainPanel freq = MainWindowController.getInstance().getCurrentTab().getMainPanel(0);
		CarmaTestApp.onEdt(() -> freq.setDisabledOptions(null));
		TorratixComboBox selector = (TorratixComboBox) CarmaTestApp.find(freq, c -> c instanceof TorratixComboBox);
		CarmaTestApp.onEdt(() -> selector.setSelectedIndex(1));
		CarmaTestApp.waitUntil(() -> MainWindowController.getInstance().getDataPanel() instanceof DataPanelFreqEqDnx);
		EventQueue.invokeLater(() -> new ShowEqPresetsDialogAction().actionPerformed(null));
		Window dnxPresets = CarmaTestApp.waitFor(w -> w instanceof EqPresetsDialog);
		assertFalse(CarmaTestApp.find(dnxPresets, c -> c instanceof AbstractButton
				&& Localizer.translate("APPLY").equals(((AbstractButton) c).getText())).isEnabled());
		CarmaTestApp.click(dnxPresets, Localizer.translate("CANCEL"));
		CarmaTestApp.waitUntil(() -> !dnxPresets.isShowing());
	}

	/** Clicks the field, types the text and presses Enter, as a user does; gives back what the field then shows. */
	private static String enter(JTextField field, String text) throws Exception {
		String[] shown = new String[1];
		CarmaTestApp.onEdt(() -> {
			field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
			field.setText(text);
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			shown[0] = field.getText();
		});
		return shown[0];
	}

	private static JMenuItem item(JMenu menu, String text) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/** Picks the file in the showing file chooser and approves it. */
	static void chooseFile(File file) throws Exception {
		Window w = CarmaTestApp.waitFor(x -> CarmaTestApp.find(x, c -> c instanceof JFileChooser) != null);
		JFileChooser chooser = (JFileChooser) CarmaTestApp.find(w, c -> c instanceof JFileChooser);
		assertNotNull(chooser);
		CarmaTestApp.onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		CarmaTestApp.waitUntil(() -> !w.isShowing());
		assertFalse(w.isShowing());
	}
}
