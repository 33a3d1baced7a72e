package de.torratix.carma4;

import de.torratix.carma4.core.action.ExitApplicationAction;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.TorratixChannelFactory;
import de.torratix.carma4.core.io.CarmaMeasFile;
import de.torratix.carma4.gui.dialog.PreferencesDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Test helper: starts the program through CarmaApp.main, as its users do, in a fresh home folder,
 * and catches its System.exit so a test can follow the program's own exit path. Each test class
 * runs in a JVM of its own (surefire reuseForks=false), so each start is a first one for the JVM.
 */
public final class CarmaTestApp {

	public static File home;
	public static volatile Integer exitStatus;

	private CarmaTestApp() {
	}

	/**
	 * Starts the program and waits for its main frame. Without firstStart a config.xml with the
	 * language is written first, so the first-start mode dialog stays away.
	 */
	public static JFrame start(boolean firstStart, String... args) throws Exception {
		home = Files.createTempDirectory("carma-home").toFile();
		System.setProperty("user.home", home.getPath());
		if (!firstStart) {
			writeLanguage(home);
		}
		catchExit();
		CarmaApp.main(args);
		return (JFrame) waitFor(w -> w instanceof JFrame && w.isShowing() && ((JFrame) w).getJMenuBar() != null);
	}

	/** Writes a config.xml with the language into this home, so the first-start mode dialog stays away. */
	public static void writeLanguage(File home) throws Exception {
		File dir = new File(home, "Torratix/CARMA");
		dir.mkdirs();
		Properties config = new Properties();
		config.setProperty("language", "en");
		try (FileOutputStream out = new FileOutputStream(new File(dir, "config.xml"))) {
			config.storeToXML(out, null);
		}
	}

	/** Catches System.exit from here on: the status goes to exitStatus, the caller gets a SecurityException. */
	public static void catchExit() {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("exit " + status);
			}
		});
	}

	/** Waits for a showing popup menu and gives it back. */
	public static JPopupMenu showingPopup() throws Exception {
		JPopupMenu[] popup = new JPopupMenu[1];
		waitUntil(() -> {
			for (Window w : Window.getWindows()) {
				Component c = find(w, x -> x instanceof JPopupMenu && x.isShowing());
				if (c != null) {
					popup[0] = (JPopupMenu) c;
					return true;
				}
			}
			return false;
		});
		return popup[0];
	}

	/** Ends the catching of System.exit, so the test JVM can end. */
	public static void stop() {
		System.setSecurityManager(null);
	}

	/**
	 * Waits up to 30 s for a showing window that matches. It looks on the event thread: another
	 * thread sees a window listed, and even "showing", while the event thread still builds it.
	 */
	public static Window waitFor(Predicate<Window> match) throws Exception {
		Window[] found = new Window[1];
		for (int i = 0; i < 300; i++) {
			onEdt(() -> {
				for (Window w : Window.getWindows()) {
					if (found[0] == null && w.isShowing() && match.test(w)) {
						found[0] = w;
					}
				}
			});
			if (found[0] != null) {
				return found[0];
			}
			Thread.sleep(100);
		}
		throw new AssertionError("window did not show");
	}

	/** Waits up to 30 s for a condition. */
	public static void waitUntil(java.util.function.BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not met");
		}
	}

	/**
	 * Waits for an opened measurement's tab: it comes in one event, and the toolbar buttons and
	 * menus that follow it are updated in the next.
	 */
	public static void waitForTab(java.util.function.BooleanSupplier shown) throws Exception {
		waitUntil(shown);
		onEdt(() -> { });
		onEdt(() -> { });
	}

	/** Ends the program as File → Exit does; its System.exit is caught. */
	public static void exit() throws Exception {
		try {
			onEdt(() -> new ExitApplicationAction().actionPerformed(null));
		} catch (InvocationTargetException expected) {
			// System.exit, caught by the test
		}
	}

	/** The settings the program saved, its config.xml. */
	public static Properties config() throws Exception {
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream(new File(home, "Torratix/CARMA/config.xml"))) {
			config.loadFromXML(in);
		}
		return config;
	}

	/** Runs on the event thread and waits, giving back what the code threw. */
	public static void onEdt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}

	/** Picks the file in the showing file chooser and approves it. */
	public static void chooseFile(File file) throws Exception {
		Window w = waitFor(x -> find(x, c -> c instanceof JFileChooser) != null);
		JFileChooser fc = (JFileChooser) find(w, c -> c instanceof JFileChooser);
		onEdt(() -> {
			if (fc.isMultiSelectionEnabled()) {
				fc.setSelectedFiles(new File[] { file });
			} else {
				fc.setSelectedFile(file);
			}
			fc.approveSelection();
		});
	}

	/** Finds the first component under c that matches. */
	public static Component find(Container c, Predicate<Component> match) {
		for (Component child : c.getComponents()) {
			if (match.test(child)) {
				return child;
			}
			if (child instanceof Container) {
				Component found = find((Container) child, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Opens Setup → Preferences (the menu's last item) and waits for its dialog. */
	public static PreferencesDialog openPreferences(JFrame frame) throws Exception {
		JMenu setup = frame.getJMenuBar().getMenu(3);
		EventQueue.invokeLater(() -> setup.getItem(setup.getItemCount() - 1).doClick());
		return (PreferencesDialog) waitFor(w -> w instanceof PreferencesDialog);
	}

	/** The component placed right after the label with this text under c, as a setting stands beside its label. */
	public static Component besideLabel(Container c, String text) {
		Component label = find(c, x -> x instanceof JLabel && text.equals(((JLabel) x).getText()));
		return label.getParent().getComponent(java.util.Arrays.asList(label.getParent().getComponents()).indexOf(label) + 1);
	}

	/** Clicks the button with this text under c, later on the event thread (it may open a modal). */
	public static void click(Container c, String text) {
		AbstractButton b = (AbstractButton) find(c, x -> x instanceof AbstractButton && text.equals(((AbstractButton) x).getText()));
		if (b == null) {
			throw new AssertionError("no button " + text);
		}
		EventQueue.invokeLater(b::doClick);
	}

	/**
	 * Writes a CARMA 4 measurement file as SaveAction does (GZIP + CarmaMeasFile) with one channel
	 * per name, each an impulse at the given index of 65536 samples at 48 kHz.
	 */
	public static File writeMeasurement(File file, int impulseAt, String... channelNames) throws Exception {
		List<CarmaChannel> channels = new ArrayList<CarmaChannel>();
		for (String name : channelNames) {
			CarmaChannel ch = TorratixChannelFactory.getCarmaChannel(name);
			double[] ir = new double[65536];
			ir[impulseAt] = 1.0;
			ch.setMeasurementData(ir, ir.length, 0);
			channels.add(ch);
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
			out.writeObject(new CarmaMeasFile(48000, new HashMap(), channels));
		}
		return file;
	}

	/**
	 * Stands in for the maker's update and newsfeed server (stubs/updates): maps updates.example and
	 * www.vendor.example to 127.0.0.1 through the JDK's hosts file property (call before the first
	 * name lookup) and serves the map's paths (e.g. "/updates/updates.xml") on 127.0.0.1:80; other
	 * paths answer 404.
	 */
	public static com.sun.net.httpserver.HttpServer serveVendorHosts(java.util.Map<String, byte[]> files) throws Exception {
		File hosts = File.createTempFile("hosts", "");
		String etcHosts = new String(Files.readAllBytes(new File("/etc/hosts").toPath()));
		Files.write(hosts.toPath(), (etcHosts + "\n127.0.0.1 updates.example www.vendor.example\n").getBytes());
		System.setProperty("jdk.net.hosts.file", hosts.getPath());
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * Plugs in the KSD loudspeaker stand-in (stubs/ksd) as its run.sh does, on this pty link (e.g.
	 * /dev/ttyUSB9): socat, then the stand-in on the pair's other end, in a JVM of its own. Its
	 * "kept: KEY values" lines go to kept as "KEY values". Destroying the returned processes
	 * (socat, stand-in) unplugs it.
	 */
	public static Process[] startKsdSpeaker(String link, List<String> kept) throws Exception {
		File speaker = new File(link.replace("/dev/", "/tmp/ksd-speaker-"));
		new File(link).delete();
		speaker.delete();
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0,link=" + speaker).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		waitUntil(() -> new File(link).exists() && speaker.exists());
		Process standIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "stubs.ksd.KsdSpeakerStandIn", speaker.getPath()).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(standIn.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;) {
					kept.add(line.replace("kept: ", ""));
				}
			} catch (java.io.IOException e) {
				// the stand-in ended
			}
		});
		reader.setDaemon(true);
		reader.start();
		return new Process[] { socat, standIn };
	}

	/**
	 * Writes a realistic two-channel room measurement as a recording makes it: the program's
	 * stereo sweep (CarmaSweepInt) is played through a room (direct sound 480 samples late, four
	 * reflections, a decaying diffuse tail with RT60 0.45/0.55 s, a little 2nd/3rd-order
	 * distortion, noise), loaded by the ReferenceChannelLoader RecordAction uses, and saved as
	 * SaveAction does.
	 */
	public static File writeRoomMeasurement(File file) throws Exception {
		de.torratix.tools.TorratixPrefs prefs = de.torratix.carma4.Carma4Settings.getInstance().getApplicationPrefs();
		int mode = prefs.getInt("RECORDING_MODE", 0);
		prefs.putInt("RECORDING_MODE", de.torratix.carma4.core.audio.RecordingLoader.RecordingMode.REFERENCE_CHANNEL.ordinal());
		de.torratix.carma4.core.audio.CarmaSweepInt sweep = new de.torratix.carma4.core.audio.CarmaSweepInt(
				new javax.sound.sampled.AudioFormat(48000, 16, 2, true, false), 0, 10, 24000);
		sweep.configure(de.torratix.carma4.core.audio.CarmaSweepInt.SweepTypeInt.STEREO.ordinal(), 1 << 16, -6.0, 1);
		sweep.buildStream();
		byte[] played = sweep.getInputStream().readAllBytes();
		int frames = played.length / 4;
		int lead = 12000;
		int n = Integer.highestOneBit(frames + lead + 40000) * 2;
		double[] mic = new double[n];
		double[] ref = new double[n];
		java.util.Random rnd = new java.util.Random(7);
		for (int c = 0; c < 2; c++) {
			double[] x = new double[2 * n];
			double[] h = new double[2 * n];
			for (int i = 0; i < frames; i++) {
				double s = (short) ((played[4 * i + 2 * c] & 0xff) | (played[4 * i + 2 * c + 1] << 8)) / 32768.0;
				ref[lead + i] += s;
				x[2 * (lead + i)] = s + 0.03 * s * s + 0.02 * s * s * s;
			}
			int delay = 480 + 20 * c;
			int[] at = { 0, 150, 275, 530, 820 };
			double[] gain = { 0.6, 0.3, -0.2, 0.18, 0.12 };
			for (int k = 0; k < at.length; k++) {
				h[2 * (delay + at[k] + 7 * c * k)] = gain[k];
			}
			for (int i = 700; i < 30000; i++) {
				h[2 * (delay + i)] += 0.02 * rnd.nextGaussian() * Math.exp(-6.91 * i / 48000.0 / (0.45 + 0.1 * c));
			}
			edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D fft = new edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D(n);
			fft.complexForward(x);
			fft.complexForward(h);
			for (int i = 0; i < n; i++) {
				double re = x[2 * i] * h[2 * i] - x[2 * i + 1] * h[2 * i + 1];
				x[2 * i + 1] = x[2 * i] * h[2 * i + 1] + x[2 * i + 1] * h[2 * i];
				x[2 * i] = re;
			}
			fft.complexInverse(x, true);
			for (int i = 0; i < n; i++) {
				mic[i] += 0.4 * x[2 * i];
			}
		}
		java.io.ByteArrayOutputStream recording = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < frames + lead + 40000; i++) {
			int m = (int) Math.round((mic[i] + 1e-4 * rnd.nextGaussian()) * 32767);
			int r = (int) Math.round(ref[i] * 32767);
			recording.write(new byte[] { (byte) m, (byte) (m >> 8), (byte) r, (byte) (r >> 8) });
		}
		de.torratix.carma4.core.audio.RecordingLoader loader = new de.torratix.carma4.core.audio.ReferenceChannelLoader(sweep);
		loader.init(recording);
		de.torratix.carma4.core.measurement.CarmaMeasurement meas = loader.createMeasurement();
		prefs.putInt("RECORDING_MODE", mode);
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
			out.writeObject(meas.getCarmaMeasFile(file));
		}
		return file;
	}
}
