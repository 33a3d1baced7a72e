package de.torratix.carma4;

import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.TorratixChannelFactory;
import de.torratix.carma4.core.io.CarmaMeasFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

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
	public static JFrame start(boolean firstStart) throws Exception {
		home = Files.createTempDirectory("carma-home").toFile();
		System.setProperty("user.home", home.getPath());
		if (!firstStart) {
			File dir = new File(home, "Torratix/CARMA");
			dir.mkdirs();
			Properties config = new Properties();
			config.setProperty("language", "en");
			try (FileOutputStream out = new FileOutputStream(new File(dir, "config.xml"))) {
				config.storeToXML(out, null);
			}
		}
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
		CarmaApp.main(new String[0]);
		return (JFrame) waitFor(w -> w instanceof JFrame && w.isShowing() && ((JFrame) w).getJMenuBar() != null);
	}

	/** Ends the catching of System.exit, so the test JVM can end. */
	public static void stop() {
		System.setSecurityManager(null);
	}

	/** Waits up to 30 s for a showing window that matches. */
	public static Window waitFor(Predicate<Window> match) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && match.test(w)) {
					return w;
				}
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

	/** Runs on the event thread and waits, giving back what the code threw. */
	public static void onEdt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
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
}
