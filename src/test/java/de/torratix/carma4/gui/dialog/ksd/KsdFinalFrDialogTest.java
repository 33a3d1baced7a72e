/*
 * Runs one KSD session end to end against the live program and checks what reaches the speaker
 * side and the dialog's table. The speaker processes are started first and given the shared `kept`
 * list. The app is then started and KSD mode is picked in the first-start dialog. The test then
 * opens a two-channel measurement with one EQ band changed and checks the KSD-mode limits in the
 * EQ menu and in the soundcard setup. Finally it opens the KSD dialog from the Tools menu,
 * connects to the port, and applies the right channel's EQ. `speaker` is static so the class
 * teardown can destroy the processes even when the test fails.
 */
package de.torratix.carma4.gui.dialog.ksd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.core.action.OpenAction;
import de.torratix.carma4.core.audio.CarmaSweep;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.data.ksd.KsdLoudspeaker.KsdConnectionState;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.action.ShowKsdBmDialogAction;
import de.torratix.carma4.gui.action.ShowSoundcardSetupDialogAction;
import de.torratix.carma4.gui.dialog.FirstStartDialog;
import de.torratix.carma4.gui.dialog.SoundcardSetupDialog;
import de.torratix.carma4.gui.menu.DataPanelMenuFactory;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Job: the KSD tool inside the measurement program, in KSD mode chosen at the first start, with the
 * loudspeaker stand-in on /dev/ttyUSB9.
 */
public class KsdFinalFrDialogTest {

	/**
	 * Starts empty, so `stop` destroys nothing if the test fails before the speaker processes are
	 * started.
	 */
	private static Process[] speaker = new Process[0];

	@AfterClass
	public static void stop() {
		// Stops the app before destroying the speaker processes.
		CarmaTestApp.stop();
		for (Process p : speaker) {
			p.destroy();
		}
	}

	@Test(timeout = 120000)
	public void toolsKsdAppliesCarmaEqInKsdMode() throws Exception {
		// Handed to the speaker start and polled at the end for the sent EQ line.
		// CopyOnWriteArrayList allows reads while entries are being added.
		List<String> kept = new CopyOnWriteArrayList<String>();
		speaker = CarmaTestApp.startKsdSpeaker("/dev/ttyUSB9", kept);
		JFrame frame = CarmaTestApp.start(true);
		FirstStartDialog first = (FirstStartDialog) CarmaTestApp.waitFor(w -> w instanceof FirstStartDialog);
		// The mode button is found by its action command rather than its label, so the lookup
		// holds in any language. It is clicked on the EDT before OK confirms the dialog.
		AbstractButton ksd = (AbstractButton) CarmaTestApp.find(first, c -> c instanceof AbstractButton && "KSD_MODE".equals(((AbstractButton) c).getActionCommand()));
		CarmaTestApp.onEdt(ksd::doClick);
		CarmaTestApp.click(first, Localizer.translate("OK"));
		// KSD mode opens the tool right away
		KsdFinalFrDialog atStart = (KsdFinalFrDialog) CarmaTestApp.waitFor(w -> w instanceof KsdFinalFrDialog);
		// Closing the dialog opened at start means the later wait for the same dialog type waits
		// for the one the Tools menu opens.
		CarmaTestApp.onEdt(atStart::closeDialog);

		// a two-channel measurement whose right channel has an EQ band set
		File file = CarmaTestApp.writeMeasurement(new File(CarmaTestApp.home, "ksd.amf"), 100, "LEFT", "RIGHT");
		// Opening runs on the EDT and the selection is set afterwards, hence the wait before
		// reading it.
		CarmaTestApp.onEdt(() -> new OpenAction().openFiles(new File[] { file }));
		CarmaTestApp.waitUntil(() -> MeasurementSelection.getInstance().getSelected() != null);
		// Band 1 of channel 1 gets 80, 2, -6. The final wait expects the sent line to carry the
		// same 80, -6.0 and 2.0.
		CarmaMeasurement meas = MeasurementSelection.getInstance().getSelected();
		((CarmaEqBand) meas.getChannel(1).getEq().getEqBands().get(1)).updateBand(80, 2, -6, CarmaEqBand.EqType.PEAK_FILTER);

		// KSD mode: one EQ band type, and no DNX signal generation
		JPopupMenu[] pop = new JPopupMenu[1];
		// The popup is built directly with the factory for channel 1 so the EQ band type submenu
		// can be counted. In KSD mode it must hold exactly one entry.
		CarmaTestApp.onEdt(() -> {
			pop[0] = new JPopupMenu();
			new DataPanelMenuFactory(MainWindowController.getInstance().getDataPanel(), Analyser.getInstance()).addEqMenus(pop[0], meas.getChannel(1), true);
		});
		JMenu types = (JMenu) CarmaTestApp.find(pop[0], c -> c instanceof JMenu && Localizer.translate("EQ_BAND_TYPE").equals(((JMenu) c).getText()));
		assertEquals(1, types.getItemCount());
		// Posted without waiting, so the test thread can look for the dialog while the action
		// runs.
		EventQueue.invokeLater(() -> new ShowSoundcardSetupDialogAction().actionPerformed(null));
		SoundcardSetupDialog setup = (SoundcardSetupDialog) CarmaTestApp.waitFor(w -> w instanceof SoundcardSetupDialog);
		// The sweep-mode combo is recognised by the type of its first item.
		JComboBox mode = (JComboBox) CarmaTestApp.find(setup, c -> c instanceof JComboBox && ((JComboBox) c).getItemAt(0) instanceof CarmaSweep.SweepGeneration);
		CarmaTestApp.onEdt(() -> mode.setSelectedItem(CarmaSweep.SweepGeneration.INTERNAL_DNX));
		CarmaTestApp.click(setup, Localizer.translate("APPLY"));
		// Applying INTERNAL_DNX must raise a message dialog containing ERROR_KSD_DNX. The setup
		// dialog must still be showing after that dialog is dismissed.
		JDialog refusal = (JDialog) CarmaTestApp.waitFor(w -> w instanceof JDialog && CarmaTestApp.find(w, c -> c instanceof JOptionPane) != null);
		assertTrue(String.valueOf(((JOptionPane) CarmaTestApp.find(refusal, c -> c instanceof JOptionPane)).getMessage()).contains(Localizer.translate("ERROR_KSD_DNX")));
		CarmaTestApp.onEdt(refusal::dispose);
		assertTrue(setup.isShowing());
		CarmaTestApp.onEdt(setup::dispose);

		// Tools -> KSD (Ctrl+K) opens the tool as a dialog
		JMenuItem item = (JMenuItem) CarmaTestApp.find(frame.getJMenuBar().getMenu(2).getPopupMenu(), c -> c instanceof JMenuItem && ((JMenuItem) c).getAction() instanceof ShowKsdBmDialogAction);
		assertTrue(item.isEnabled());
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_MASK), item.getAccelerator());
		// Posted rather than run with onEdt so the test thread is free to wait for the dialog.
		EventQueue.invokeLater(item::doClick);
		KsdFinalFrDialog dialog = (KsdFinalFrDialog) CarmaTestApp.waitFor(w -> w instanceof KsdFinalFrDialog);
		JComboBox ports = (JComboBox) CarmaTestApp.find(dialog.getContentPane(), c -> c instanceof JComboBox);
		// The port list fills later, so the wait polls until `portItem` finds the entry.
		CarmaTestApp.waitUntil(() -> portItem(ports) != null);
		CarmaTestApp.onEdt(() -> ports.setSelectedItem(portItem(ports)));
		JTable table = (JTable) CarmaTestApp.find(dialog.getContentPane(), c -> c instanceof JTable);
		// Only once the loudspeaker reports CONNECTED and the table is on screen can the EQ be
		// applied.
		CarmaTestApp.waitUntil(() -> KsdFinalFrDialog.getLoudspeaker().getConnectionState() == KsdConnectionState.CONNECTED && table.isShowing());

		// "Apply CARMA EQ" asks for the channel and sends that channel's bands
		CarmaTestApp.click(dialog, Localizer.translate("APPLY_CARMA_EQ"));
		// Choosing RIGHT sends channel 1's bands.
		KsdDialog chooser = (KsdDialog) CarmaTestApp.waitFor(w -> w instanceof KsdDialog);
		CarmaTestApp.click(chooser, Localizer.translate("RIGHT"));
		// Both ends must agree: the speaker side received the band line, and the table row 1
		// column 4 shows the -6.0 gain.
		CarmaTestApp.waitUntil(() -> kept.contains("EQ1 1 80 -6.0 2.0") && "-6.0".equals(String.valueOf(table.getValueAt(1, 4))));
		CarmaTestApp.onEdt(dialog::closeDialog);
	}

	/**
	 * Scans the items in order and returns the first whose text starts with "ttyUSB9 ", or null
	 * while none is listed yet, which keeps the caller's wait polling. The trailing space stops
	 * "ttyUSB90 ..." from matching.
	 */
	private static Object portItem(JComboBox ports) {
		for (int i = 0; i < ports.getItemCount(); i++) {
			if (String.valueOf(ports.getItemAt(i)).startsWith("ttyUSB9 ")) {
				return ports.getItemAt(i);
			}
		}
		return null;
	}
}
