/*
 * Runs FinalFr in the test JVM against a speaker process on the pty /dev/ttyUSB9, which
 * startKsdSpeaker starts. First a gzip object-stream presets file is written under the temporary
 * home, holding the default presets, an extra preset "Mine" and a window location. The test then
 * drives the frame: connecting through the port combo box, spinners, load, reset, save and About.
 * Each step is checked through the lines the speaker process reports into kept, or through table
 * cells. Closing must exit with 0 and write the preset list and the new location back in the same
 * order. stop() clears the security manager and destroys the speaker processes.
 */
package de.quatedor.finalfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.data.CarmaEqChannel;
import de.torratix.carma4.core.data.ksd.KsdLoudspeaker;
import de.torratix.carma4.core.data.ksd.KsdPresetFactory;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.action.ksd.ShowKsdAboutAction;
import de.torratix.carma4.gui.component.ksd.KsdFinalFrFrame;
import de.torratix.carma4.gui.dialog.ksd.AboutKsdDialog;
import de.torratix.carma4.gui.dialog.ksd.KsdLicenseDialog;
import de.torratix.carma4.gui.dialog.ksd.KsdLoadPresetDialog;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Job: the standalone KSD tool FinalFr with the loudspeaker stand-in on /dev/ttyUSB9.
 */
public class FinalFrTest {

	/**
	 * A reader thread fills this list while the test thread reads and clears it, hence a
	 * copy-on-write list.
	 */
	private static final List<String> kept = new CopyOnWriteArrayList<String>();
	/**
	 * Empty until startKsdSpeaker returns, so stop() destroys nothing if the test fails earlier.
	 */
	private static Process[] speaker = new Process[0];

	@AfterClass
	public static void stop() {
		System.setSecurityManager(null);
		for (Process p : speaker) {
			p.destroy();
		}
	}

	@Test(timeout = 120000)
	public void setsTheSpeakerAndKeepsPresetsAndLocation() throws Exception {
		File home = Files.createTempDirectory("finalfr-home").toFile();
		System.setProperty("user.home", home.getPath());
		speaker = CarmaTestApp.startKsdSpeaker("/dev/ttyUSB9", kept);
		// a presets file as a closed FinalFr leaves it: the defaults, an own preset, the window place
		File presets = new File(home, "Torratix/FinalFr/ksd_presets.tmp");
		presets.getParentFile().mkdirs();
		KsdPresetFactory earlier = new KsdPresetFactory();
		earlier.addDefaultPresets();
		CarmaEqChannel eq = new CarmaEqChannel(1, Carma4Defaults.bandEdges, Carma4Defaults.bandWeights, true);
		((CarmaEqBand) eq.getEqBands().get(2)).updateBand(300, 2, -5, CarmaEqBand.EqType.PEAK_FILTER);
		earlier.addPreset("Mine", eq.getEqBands());
		// The preset list is written first and the Point second, the same order in which the final
		// assertions read them back.
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(presets)))) {
			out.writeObject(earlier.getKsdPresetList());
			out.writeObject(new Point(40, 30));
		}
		// catchExit must come before main, so the System.exit on close becomes a SecurityException
		// and sets exitStatus instead of ending the JVM.
		CarmaTestApp.catchExit();

		FinalFr.main(new String[0]);
		KsdFinalFrFrame frame = (KsdFinalFrFrame) CarmaTestApp.waitFor(w -> w instanceof KsdFinalFrFrame);
		// The frame must take its location from the file written above.
		assertEquals(new Point(40, 30), frame.getLocation());
		// the stand-in's port is listed; picking it connects the speaker and shows its controls
		JComboBox ports = (JComboBox) CarmaTestApp.find(frame.getContentPane(), c -> c instanceof JComboBox);
		// The port entry can appear later, so this polls for an item starting with "ttyUSB9 ".
		CarmaTestApp.waitUntil(() -> portItem(ports) != null);
		CarmaTestApp.onEdt(() -> ports.setSelectedItem(portItem(ports)));
		JTable table = (JTable) CarmaTestApp.find(frame.getContentPane(), c -> c instanceof JTable);
		// Three things must hold: the speaker is connected, the table has switched to the
		// speaker's EQ model, and the table is showing.
		CarmaTestApp.waitUntil(() -> KsdFinalFrFrame.getLoudspeaker().getConnectionState() == KsdLoudspeaker.KsdConnectionState.CONNECTED
				&& table.getModel() == KsdFinalFrFrame.getLoudspeaker().getKsdTableModelEq() && table.isShowing());
		assertEquals(6, table.getRowCount());

		// gain, DCA, delay and the two shelves reach the speaker when changed
		List<JSpinner> spinners = new ArrayList<JSpinner>();
		// collect walks depth-first in component order, so indices 0 to 5 follow the layout. Index
		// 3 is only read, never set.
		collect(frame.getContentPane(), spinners);
		CarmaTestApp.onEdt(() -> {
			// The values are given as the formatted strings the spinners show.
			spinners.get(0).setValue("1.5 dB");
			spinners.get(1).setValue("-20.0 dB");
			spinners.get(2).setValue("2.0 ms");
			spinners.get(4).setValue("-3.0 dB");
			spinners.get(5).setValue("2.5 dB");
		});
		// Each change must arrive as one line, for example 1.5 dB on spinner 0 becomes "VOLUME1
		// 1.5".
		CarmaTestApp.waitUntil(() -> kept.containsAll(List.of("VOLUME1 1.5", "VOLUME0 -20.0", "DELAY0 2.0", "EQ10 2 100 -3.0", "EQ11 3 10000 2.5")));
		assertEquals("0.7 m", spinners.get(3).getValue());

		// the own preset from the file loads into the speaker, and the table shows what it holds
		CarmaTestApp.click(frame, Localizer.translate("KSD_BTN_LOAD_SETTING"));
		JDialog load = (JDialog) CarmaTestApp.waitFor(w -> w instanceof KsdLoadPresetDialog);
		JComboBox choice = (JComboBox) CarmaTestApp.find(load.getContentPane(), c -> c instanceof JComboBox);
		// The preset added to the file sits after the defaults, so the last index must be "Mine".
		CarmaTestApp.onEdt(() -> choice.setSelectedIndex(choice.getItemCount() - 1));
		assertEquals("Mine", String.valueOf(choice.getSelectedItem()));
		CarmaTestApp.click(load, Localizer.translate("LOAD"));
		CarmaTestApp.waitUntil(() -> kept.contains("EQ2 1 300 -5.0 2.0") && "-5.0".equals(String.valueOf(table.getValueAt(2, 4))));

		// reset speaker EQ sends flat bands
		kept.clear();
		CarmaTestApp.click(frame, Localizer.translate("RESET_LOUDSPEAKER_EQ"));
		// Band 2 must go back to 200 with 0.0. The last field is left unchecked, hence the prefix
		// match.
		CarmaTestApp.waitUntil(() -> kept.stream().anyMatch(k -> k.startsWith("EQ2 0 200 0.0 ")) && "0.0".equals(String.valueOf(table.getValueAt(2, 4))));

		// save the speaker's EQ as a new preset
		CarmaTestApp.click(frame, Localizer.translate("KSD_BTN_SAVE_SETTING"));
		// The save prompt is found as any showing dialog that holds a text field.
		JDialog ask = (JDialog) CarmaTestApp.waitFor(w -> w instanceof JDialog && CarmaTestApp.find(w, c -> c instanceof JTextField) != null);
		CarmaTestApp.onEdt(() -> ((JTextField) CarmaTestApp.find(ask, c -> c instanceof JTextField)).setText("Saved"));
		CarmaTestApp.click(ask, UIManager.getString("OptionPane.okButtonText"));
		CarmaTestApp.waitUntil(() -> KsdPresetFactory.getInstance().isPresetAlreadyInList("Saved") != null);

		// About shows the licence text behind its licence link
		AbstractButton about = (AbstractButton) CarmaTestApp.find(frame, c -> c instanceof AbstractButton && ((AbstractButton) c).getAction() instanceof ShowKsdAboutAction);
		// invokeLater rather than onEdt, because the click opens a modal dialog that would block
		// invokeAndWait.
		EventQueue.invokeLater(about::doClick);
		JDialog aboutDialog = (JDialog) CarmaTestApp.waitFor(w -> w instanceof AboutKsdDialog);
		JEditorPane links = (JEditorPane) CarmaTestApp.find(aboutDialog, c -> c instanceof JEditorPane);
		URL licence = new URL("http://www.carma-vendor.example/updates/readme_license/carma_license.html");
		// The ACTIVATED event is fired directly on the pane instead of clicking the link text.
		EventQueue.invokeLater(() -> links.fireHyperlinkUpdate(new HyperlinkEvent(links, HyperlinkEvent.EventType.ACTIVATED, licence)));
		JDialog licenceDialog = (JDialog) CarmaTestApp.waitFor(w -> w instanceof KsdLicenseDialog);
		JEditorPane text = (JEditorPane) CarmaTestApp.find(licenceDialog, c -> c instanceof JEditorPane);
		assertTrue(text.getDocument().getText(0, text.getDocument().getLength()).contains("licence text"));
		// The licence dialog is disposed before the About dialog it was opened from.
		CarmaTestApp.onEdt(licenceDialog::dispose);
		CarmaTestApp.onEdt(aboutDialog::dispose);

		// closing saves the presets and the window place, then ends the program
		CarmaTestApp.onEdt(() -> frame.setLocation(60, 50));
		try {
			// System.exit inside the closing handler throws SecurityException, which invokeAndWait
			// wraps in InvocationTargetException.
			CarmaTestApp.onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		} catch (InvocationTargetException expected) {
			// System.exit, caught by the test
		}
		assertEquals(Integer.valueOf(0), CarmaTestApp.exitStatus);
		// The file is read back in the written order: preset names first, then the location.
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(presets)))) {
			String names = in.readObject().toString();
			assertTrue(names, names.contains("Mine") && names.contains("Saved"));
			assertEquals(new Point(60, 50), in.readObject());
		}
	}

	/**
	 * Returns the first item whose text starts with "ttyUSB9 ", or null. The trailing space keeps
	 * a name such as ttyUSB90 from matching.
	 */
	private static Object portItem(JComboBox ports) {
		for (int i = 0; i < ports.getItemCount(); i++) {
			if (String.valueOf(ports.getItemAt(i)).startsWith("ttyUSB9 ")) {
				return ports.getItemAt(i);
			}
		}
		return null;
	}

	/**
	 * A matched JSpinner is not searched further, so its inner components are never visited.
	 */
	private static void collect(java.awt.Container c, List<JSpinner> spinners) {
		for (Component child : c.getComponents()) {
			if (child instanceof JSpinner) {
				spinners.add((JSpinner) child);
			} else if (child instanceof java.awt.Container) {
				collect((java.awt.Container) child, spinners);
			}
		}
	}
}
