package de.torratix.rcp.core.upnp.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.MeasurementSelection;
import de.torratix.carma4.gui.dialog.RecordingDialogDnx;
import de.torratix.carma4.gui.component.CarmaInputTabPanel;
import de.torratix.carma4.gui.component.CarmaToolBar;
import de.torratix.rcp.java.action.ShowDeviceSetupAction;
import de.torratix.rcp.java.gui.dialog.shared.DeviceSetupDialog;
import de.torratix.rcp.java.gui.dialog.SelectRendererDialog;
import de.torratix.rcp.java.gui.dialog.shared.EditSettingsNamesDialog;
import de.torratix.rcp.java.gui.dialog.shared.SyncErrorDialog;
import de.torratix.rcp.java.gui.remote.devices.GlobalSetupPanelDNA;
import de.torratix.rcp.java.gui.remote.devices.GlobalSetupPanelDNP;
import de.torratix.rcp.java.gui.remote.devices.NetworkSetupPanelDNX;
import de.torratix.tools.TorratixPrefs;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.remote.TunnelCommandHandler;
import de.torratix.rcp.core.util.LogConfig;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The jobs with the maker's network device, each from the program's start, against the device
 * stand-in (stubs/device). SSDP needs multicast on a non-loopback link, so each test runs again in
 * a child JVM inside a private network namespace with a veth pair (as stubs/device/run.sh does),
 * next to the stand-in; the test here waits for the child and passes on its result. Inside, the
 * test reads what the stand-in printed it got (its log) and what the program shows.
 */
public class TorratixDeviceJobsTest {

	/** set in the child JVM: the stand-in's log */
	private static final String LOG = System.getProperty("standin.log");

	private static final String NETWORK = String.join("\n",
			"ip link set lo up",
			"ip link add vdev type veth peer name vapp",
			"ip addr add 198.51.100.1/24 dev vdev",
			"ip addr add 198.51.100.2/24 dev vapp",
			"ip link set vdev up",
			"ip link set vapp up",
			"ip route add 239.0.0.0/8 dev vapp",
			"echo 1 > /proc/sys/net/ipv4/conf/all/accept_local",
			"\"$1\" -cp \"$2\" stubs.device.DeviceStandIn 198.51.100.1 $3 $4 > \"$5\" 2>&1 &",
			"trap \"kill $!\" EXIT",
			"for i in $(seq 100); do grep -qs '^stand-in' \"$5\" && break; sleep 0.1; done",
			"\"$1\" -cp \"$2\" --add-exports java.desktop/sun.swing=ALL-UNNAMED -Dstandin.log=\"$5\" "
					+ TorratixDeviceJobsTest.class.getName() + " $6");

	@After
	public void stop() {
		if (LOG != null) {
			CarmaTestApp.stop();
		}
	}

	/** Runs one test method of this class, inside the network namespace (the child JVM's main). */
	public static void main(String[] args) throws Exception {
		Result result = new JUnitCore().run(Request.method(TorratixDeviceJobsTest.class, args[0]));
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		CarmaTestApp.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Outside the namespace: runs the test again in a child JVM inside one, next to a stand-in of
	 * this model on this tunnel port, fails with the child's output if the child failed, and
	 * returns true. Inside: returns false, the caller goes on with the job.
	 */
	private static boolean runInNetwork(String method, int port, String model) throws Exception {
		if (LOG != null) {
			return false;
		}
		File dir = Files.createTempDirectory("device-job").toFile();
		File out = new File(dir, "child.log");
		Process p = new ProcessBuilder("unshare", "-rn", "bash", "-c", NETWORK, "job", new File(System.getProperty("java.home"), "bin/java").getPath(),
				System.getProperty("java.class.path"), "" + port, model, new File(dir, "standin.log").getPath(), method)
				.redirectErrorStream(true).redirectOutput(out).start();
		boolean ended = p.waitFor(110, TimeUnit.SECONDS);
		if (!ended) {
			p.descendants().forEach(ProcessHandle::destroyForcibly);
			p.destroyForcibly();
		}
		File standIn = new File(dir, "standin.log");
		String log = new String(Files.readAllBytes(out.toPath())) + "\n--- stand-in:\n" + (standIn.exists() ? new String(Files.readAllBytes(standIn.toPath())) : "");
		assertTrue((ended ? "child failed" : "child timed out") + ":\n" + log, ended && p.exitValue() == 0);
		return true;
	}

	private static String standIn() throws Exception {
		return new String(Files.readAllBytes(new File(LOG).toPath()));
	}

	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/** Waits until the stand-in printed this (e.g. "got 0x23 8"). */
	private static void got(String part) throws Exception {
		CarmaTestApp.waitUntil(() -> {
			try {
				return standIn().contains(part);
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** field, for lambdas (which cannot throw) */
	private static Object field0(Object o, String name) {
		try {
			return field(o, name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/** Answers the program's JOptionPane input dialog with this title with its preselected item. */
	private static void answer(String title) throws Exception {
		JDialog d = dialog(title);
		CarmaTestApp.click(d, "OK");
		CarmaTestApp.waitUntil(() -> !d.isShowing());
	}

	/** The menu item with this text in the frame's menus. */
	private static JMenuItem item(JFrame frame, String text) {
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			JMenu menu = frame.getJMenuBar().getMenu(i);
			for (int j = 0; j < menu.getItemCount(); j++) {
				if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText())) {
					return menu.getItem(j);
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	private static JDialog dialog(String title) throws Exception {
		return (JDialog) CarmaTestApp.waitFor(w -> w instanceof JDialog && title.equals(((JDialog) w).getTitle()));
	}

	/** Setup → Soundcard and signal generation: Internal DNX, Apply (online mode). */
	private static JFrame startOnline() throws Exception {
		JFrame frame = CarmaTestApp.start(false);
		java.awt.EventQueue.invokeLater(item(frame, "Soundcard and signal generation")::doClick);
		JDialog setup = dialog("Soundcard and signal generation");
		CarmaTestApp.onEdt(() -> {
			JComboBox mode = (JComboBox) CarmaTestApp.find(setup.getContentPane(), c -> c instanceof JComboBox && "Internal DNX".equals(String.valueOf(((JComboBox) c).getItemAt(1))));
			mode.setSelectedIndex(1);
		});
		CarmaTestApp.click(setup, "Apply");
		return frame;
	}

	/** Waits until the stand-in is selected and synced (the program sent 0x26 after the sync). */
	private static TorratixRenderer synced(int times) throws Exception {
		CarmaTestApp.waitUntil(() -> {
			try {
				return count(standIn(), "got 0x26") >= times && RendererManager.getInstance().getSelectedTorratixRenderer() != null;
			} catch (Exception e) {
				return false;
			}
		});
		return RendererManager.getInstance().getSelectedTorratixRenderer();
	}

	@Test(timeout = 120000)
	public void onlineModeFindsAndSelectsTheDevice() throws Exception {
		if (runInNetwork("onlineModeFindsAndSelectsTheDevice", 54321, "DNP")) {
			return;
		}
		JFrame frame = startOnline();
		TorratixRenderer renderer = synced(1);
		assertEquals("uuid:5d1f0c3e-7b2a-4c55-9e61-0a1b2c3d4e5f", renderer.getUdn());
		CarmaTestApp.waitUntil(() -> frame.getTitle().endsWith("| Device stand-in (198.51.100.1)"));

		// a device command 0x82 with a text the program does not know is passed over
		((TunnelCommandHandler) field(renderer, "connection")).onData(new char[] { 0x02, 0x82, 'x', 'y', 'z', 0x03 });

		// Setup → Rescan network finds it again and selects it by itself: a second sync
		CarmaTestApp.onEdt(item(frame, "Menu rescan network")::doClick);
		synced(2);
		assertEquals(2, count(standIn(), "got 0x75"));
	}

	@Test(timeout = 120000)
	public void inputPanelSendsAndShowsWhatTheDeviceAnswers() throws Exception {
		if (runInNetwork("inputPanelSendsAndShowsWhatTheDeviceAnswers", 54321, "DNP")) {
			return;
		}
		JFrame frame = startOnline();
		synced(1);
		CarmaInputTabPanel panel = (CarmaInputTabPanel) CarmaTestApp.find(frame.getContentPane(), c -> c instanceof CarmaInputTabPanel);
		JTextField name = field(panel, "jtf_inputName");
		JTextField setting = field(panel, "jtf_userSetting");
		JComboBox inputs = field(panel, "jcobx_inputs");
		CarmaTestApp.waitUntil(() -> name.getText().equals("Input 1") && "D1 - Input 1".equals(inputs.getSelectedItem()));

		// select input D2: 0x23 (2 + 6); the panel shows input 2
		CarmaTestApp.onEdt(() -> inputs.setSelectedIndex(1));
		got("got 0x23 8\n");
		CarmaTestApp.waitUntil(() -> name.getText().equals("Input 2"));
		assertEquals("D2 - Input 2", inputs.getSelectedItem());

		// volume offset +0.5 dB, SYNC: 0x08 (2 + 6) with the 112 values, the offset 18 + 1 (+ 6)
		JSpinner offset = field(panel, "jsp_volumeOffset");
		CarmaTestApp.onEdt(() -> offset.setValue(offset.getNextValue()));
		CarmaTestApp.click(panel, "Sync");
		got("got 0x08 8 6 6 25 ");

		// rename user setting 1, then save input 2 as it and load it back: the panel shows the name
		CarmaTestApp.click(panel, "Edit setting names");
		EditSettingsNamesDialog names = (EditSettingsNamesDialog) CarmaTestApp.waitFor(w -> w instanceof EditSettingsNamesDialog);
		CarmaTestApp.onEdt(() -> ((JTextField) field0(names, "newTextField")).setText("Bass"));
		CarmaTestApp.click(names, "Sync");
		got("got 0x43 7 66 97 115 115 32");
		got("got 0x15 6");
		CarmaTestApp.click(names, "Close");
		CarmaTestApp.click(panel, "Save setting");
		answer("Save setting");
		got("got 0x13 7");
		CarmaTestApp.click(panel, "Load setting");
		answer("Load setting");
		got("got 0x12 7");
		CarmaTestApp.waitUntil(() -> setting.getText().equals("Bass"));

		// copy to all inputs: 0x09 6
		CarmaTestApp.click(panel, "Copy setting");
		answer("Copy setting");
		got("got 0x09 6");
	}

	@Test(timeout = 120000)
	public void deviceSetupShowsTheDeviceAndSyncsTheGlobals() throws Exception {
		if (runInNetwork("deviceSetupShowsTheDeviceAndSyncsTheGlobals", 54321, "DNP")) {
			return;
		}
		DeviceSetupDialog setup = openDeviceSetup();
		// the global panel for the DNP shows the stand-in's 24 values, e.g. distances 60 * 5 cm
		GlobalSetupPanelDNP global = (GlobalSetupPanelDNP) CarmaTestApp.find(setup.getContentPane(), c -> c instanceof GlobalSetupPanelDNP);
		JSpinner distance = field(global, "jsp_distanceLeft");
		CarmaTestApp.waitUntil(() -> distance.getValue().equals("300 cm"));
		// the network panel (one DNX profile) and the info panel with the stand-in's device info
		assertTrue(CarmaTestApp.find(setup.getContentPane(), c -> c instanceof NetworkSetupPanelDNX) != null);
		for (String info : new String[] { "Torratix DNP", "1.01.00.00", "1.00.00.00", "02:00:00:00:00:01", "198.51.100.1" }) {
			assertTrue(info, CarmaTestApp.find(setup.getContentPane(), c -> c instanceof JLabel && info.equals(((JLabel) c).getText())) != null);
		}
		// balance +0.5 dB, Sync: 0x11 with the 24 values, the balance index 18 + 1 (+ 6)
		JSpinner balance = field(global, "jsp_balance");
		CarmaTestApp.onEdt(() -> balance.setValue(balance.getNextValue()));
		CarmaTestApp.click(global, "Sync");
		got("got 0x11 46 7 6 25 6 6 66 66 66 66 6 6 6 6 6 7 49 48 48 48 49 9 6 6\n");
	}

	@Test(timeout = 120000)
	public void dnaSetupRefusesAPhonoBypassAndSendsNothing() throws Exception {
		if (runInNetwork("dnaSetupRefusesAPhonoBypassAndSendsNothing", 54321, "DNA")) {
			return;
		}
		DeviceSetupDialog setup = openDeviceSetup();
		GlobalSetupPanelDNA global = (GlobalSetupPanelDNA) CarmaTestApp.find(setup.getContentPane(), c -> c instanceof GlobalSetupPanelDNA);
		JComboBox bypass = field(global, "jcobx_bypassMode");
		CarmaTestApp.waitUntil(() -> "D1".equals(bypass.getSelectedItem()));
		// phono card in, the phono input An3 as bypass, Sync: the warning, nothing sent
		CarmaTestApp.onEdt(() -> {
			((JCheckBox) field0(global, "jcbx_phonoAvailable")).setSelected(true);
			bypass.setSelectedItem("An3");
		});
		CarmaTestApp.click(global, "Sync");
		answer("Info");
		// no bypass (0 + 6), Sync: the only 0x11 sent
		CarmaTestApp.onEdt(() -> bypass.setSelectedIndex(0));
		CarmaTestApp.click(global, "Sync");
		got("got 0x11 46 6 ");
		assertEquals(1, count(standIn(), "got 0x11 "));
	}

	/** Starts online, waits for the first sync and opens the device setup with the gear button. */
	private static DeviceSetupDialog openDeviceSetup() throws Exception {
		JFrame frame = startOnline();
		synced(1);
		JButton gear = (JButton) CarmaTestApp.find(frame.getContentPane(), c -> c instanceof JButton && ((JButton) c).getAction() instanceof ShowDeviceSetupAction);
		CarmaTestApp.waitUntil(gear::isEnabled);
		java.awt.EventQueue.invokeLater(gear::doClick);
		return (DeviceSetupDialog) CarmaTestApp.waitFor(w -> w instanceof DeviceSetupDialog);
	}

	/** Sends the mouse events in one go on the event thread. */
	private static void mouse(Component c, int... ids) throws Exception {
		CarmaTestApp.onEdt(() -> {
			for (int id : ids) {
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	@Test(timeout = 120000)
	public void volumeStripSendsAndShowsTheDevicesReplies() throws Exception {
		if (runInNetwork("volumeStripSendsAndShowsTheDevicesReplies", 54321, "DNP")) {
			return;
		}
		JFrame frame = startOnline();
		synced(1);
		CarmaToolBar toolBar = (CarmaToolBar) CarmaTestApp.find(frame.getContentPane(), c -> c instanceof CarmaToolBar);
		JButton up = field(toolBar, "jb_volumeUp");
		JTextField volume = field(toolBar, "volumeTextField");
		CarmaTestApp.waitUntil(() -> volume.getText().equals("-40 dB"));

		// a click: one step up (0x53), the device's answer (0x25) shows
		mouse(up, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED);
		CarmaTestApp.waitUntil(() -> volume.getText().equals("-39 dB"));
		assertEquals(1, count(standIn(), "got 0x53"));

		// held for 1.6 s: 250 ms, then every 150 ms, from the eighth step (at 1.3 s) every 50 ms
		long pressed = System.nanoTime();
		mouse(up, MouseEvent.MOUSE_PRESSED);
		Thread.sleep(1600);
		mouse(up, MouseEvent.MOUSE_RELEASED);
		long heldMs = (System.nanoTime() - pressed) / 1000000;
		// the display follows the device's answers to every step sent
		CarmaTestApp.waitUntil(() -> {
			try {
				return volume.getText().equals((-40 + count(standIn(), "got 0x53")) + " dB");
			} catch (Exception e) {
				return false;
			}
		});
		int steps = count(standIn(), "got 0x53");
		assertTrue("steps " + steps + " in " + heldMs + " ms", steps >= 1 + 8 + 3 && steps <= 1 + 8 + 2 + (heldMs - 1300) / 50);

		// a bass-manager input (multiroom) and the room toggle: volume down goes to Room2 (0x56)
		CarmaInputTabPanel panel = (CarmaInputTabPanel) CarmaTestApp.find(frame.getContentPane(), c -> c instanceof CarmaInputTabPanel);
		CarmaTestApp.onEdt(() -> ((JComboBox) field0(panel, "jcobx_speakerConfig")).setSelectedIndex(4));
		CarmaTestApp.click(panel, "Sync");
		got("got 0x08 7 10 ");
		JToggleButton room = field(toolBar, "jtb_room");
		CarmaTestApp.onEdt(room::doClick);
		JButton down = field(toolBar, "jb_volumeDown");
		mouse(down, MouseEvent.MOUSE_CLICKED);
		got("got 0x56");
		CarmaTestApp.waitUntil(() -> volume.getText().equals("-41 dB"));

		// mute (0x54), the device's answer (0x27) shows
		CarmaTestApp.onEdt(((JToggleButton) field(toolBar, "jtb_mute"))::doClick);
		got("got 0x54");
		CarmaTestApp.waitUntil(() -> volume.getText().equals("mute"));
	}

	@Test(timeout = 120000)
	public void refusedTunnelPortBringsUpTheSyncErrorDialog() throws Exception {
		if (runInNetwork("refusedTunnelPortBringsUpTheSyncErrorDialog", 54322, "DNP")) {
			return;
		}
		startOnline();
		// the stand-in refuses the default port 54321: error 1, the dialog offers the port
		SyncErrorDialog error = (SyncErrorDialog) CarmaTestApp.waitFor(w -> w instanceof SyncErrorDialog);
		assertTrue(CarmaTestApp.find(error.getContentPane(), c -> c instanceof JLabel && ((JLabel) c).getText().contains("Sync error dialog text1")) != null);
		JSpinner port = (JSpinner) CarmaTestApp.find(error.getContentPane(), c -> c instanceof JSpinner);
		assertEquals(54321, port.getValue());
		assertEquals(0, count(standIn(), "tunnel: connected"));
		// the stand-in's port, Retry: the sync runs there
		CarmaTestApp.onEdt(() -> port.setValue(54322));
		CarmaTestApp.click(error, "Sync error dialog retry");
		synced(1);
	}

	@Test(timeout = 120000)
	public void debugMenuTogglesTheSerial() throws Exception {
		if (runInNetwork("debugMenuTogglesTheSerial", 54321, "DNP")) {
			return;
		}
		// a debug level as the start argument "debug=24" sets it (tunnel traffic logged)
		LogConfig.setLogLevel("debug=24");
		JFrame frame = startOnline();
		synced(1);
		CarmaTestApp.onEdt(item(frame, "Toggle Serial")::doClick);
		got("got 0x79\n");
	}

	@Test(timeout = 120000)
	public void dnxRecordingPassesTheDeviceChecksAndMeasures() throws Exception {
		if (runInNetwork("dnxRecordingPassesTheDeviceChecksAndMeasures", 54321, "DNP")) {
			return;
		}
		JFrame frame = startOnline();
		synced(1);
		// short run on the loopback sound card: no pre-delay, the left sweep only
		TorratixPrefs prefs = Carma4Settings.getInstance().getApplicationPrefs();
		prefs.putInt("PLAYBACK_DELAY", 0);
		prefs.putInt("SIGNAL_TYPE_INTERNAL", 0);
		prefs.put("SWEEP_LENGTH", "32k");
		java.awt.EventQueue.invokeLater(item(frame, "Record")::doClick);
		RecordingDialogDnx dialog = (RecordingDialogDnx) CarmaTestApp.waitFor(w -> w instanceof RecordingDialogDnx);
		CarmaTestApp.click(dialog, "Record");
		// the device is set to the measuring mode (0x63) and back to idle (6 6), the measurement comes out
		CarmaTestApp.waitUntil(() -> MeasurementSelection.getInstance().getMeasurements().size() == 1);
		got("got 0x63 6 6\n");
		assertEquals(2, count(standIn(), "got 0x63"));
		double[] ir = MeasurementSelection.getInstance().getSelected().getChannel(0).getImpulseResponse();
		int peak = 0;
		for (int i = 0; i < ir.length; i++) {
			peak = Math.abs(ir[i]) > Math.abs(ir[peak]) ? i : peak;
		}
		assertEquals(1.0, ir[peak], 0.01);
	}

	@Test(timeout = 120000)
	public void selectDialogInfoDefaultAndDeselect() throws Exception {
		if (runInNetwork("selectDialogInfoDefaultAndDeselect", 54321, "DNP")) {
			return;
		}
		JFrame frame = startOnline();
		synced(1);
		String udn = "uuid:5d1f0c3e-7b2a-4c55-9e61-0a1b2c3d4e5f";
		// Setup → Select streaming client: the stand-in is listed; its info button shows its table
		java.awt.EventQueue.invokeLater(item(frame, "Select Torratix streaming client")::doClick);
		SelectRendererDialog select = (SelectRendererDialog) CarmaTestApp.waitFor(w -> w instanceof SelectRendererDialog);
		JComboBox renderers = (JComboBox) CarmaTestApp.find(select.getContentPane(), c -> c instanceof JComboBox);
		assertEquals("Device stand-in (198.51.100.1)", renderers.getSelectedItem());
		JButton info = (JButton) CarmaTestApp.find(renderers.getParent(), c -> c instanceof JButton && c.getParent() == renderers.getParent());
		java.awt.EventQueue.invokeLater(() -> info.dispatchEvent(new MouseEvent(info, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		Window table = CarmaTestApp.waitFor(w -> w != select && CarmaTestApp.find(w, c -> c instanceof JTextField && udn.equals(((JTextField) c).getText())) != null);
		assertTrue(CarmaTestApp.find(table, c -> c instanceof JTextField && "http://www.vendor.example".equals(((JTextField) c).getText())) != null);
		CarmaTestApp.click((java.awt.Container) table, "OK");
		CarmaTestApp.waitUntil(() -> !table.isShowing());

		// as default, Apply: the sync runs again; the default box is kept for the next time
		JCheckBox asDefault = (JCheckBox) CarmaTestApp.find(select.getContentPane(), c -> c instanceof JCheckBox);
		CarmaTestApp.onEdt(() -> asDefault.setSelected(true));
		CarmaTestApp.click(select, "Apply");
		synced(2);
		assertEquals(udn, Carma4Settings.getInstance().getApplicationPrefs().getString("DefaultUDN", ""));
		java.awt.EventQueue.invokeLater(item(frame, "Select Torratix streaming client")::doClick);
		SelectRendererDialog again = (SelectRendererDialog) CarmaTestApp.waitFor(w -> w instanceof SelectRendererDialog && w != select);
		assertTrue(((JCheckBox) CarmaTestApp.find(again.getContentPane(), c -> c instanceof JCheckBox)).isSelected());
		CarmaTestApp.click(again, "Cancel");
		CarmaTestApp.waitUntil(() -> !again.isShowing());

		// Deselect: the program says goodbye (0x59) and closes the tunnel
		CarmaTestApp.onEdt(item(frame, "Deselect Torratix streaming client")::doClick);
		got("got 0x59\ntunnel: closed");
		CarmaTestApp.waitUntil(() -> RendererManager.getInstance().getSelectedTorratixRenderer() == null);
	}
}
