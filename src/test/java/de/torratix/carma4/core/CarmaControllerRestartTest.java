package de.torratix.carma4.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.action.OpenAction;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

import org.junit.Test;

/**
 * The restart runs the launch command (java -jar <cwd>/Torratix-CARMA.jar) and ends the old
 * program without waiting for the new one. The packaged program is started as the README says,
 * from target/, with a driver agent (through JAVA_TOOL_OPTIONS, which the relaunch inherits):
 * in the first program it restarts, in the relaunched one it opens a measurement through
 * File → Open and its file chooser.
 */
public class CarmaControllerRestartTest {

	@Test(timeout = 180000)
	public void restartLaunchesTheJarWhoseFileChooserOpensAMeasurement() throws Exception {
		File home = Files.createTempDirectory("carma-restart").toFile();
		CarmaTestApp.writeLanguage(home);
		File agent = new File(home, "driver.jar");
		writeDriverJar(agent);

		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-jar", "Torratix-CARMA.jar");
		pb.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + home + " -javaagent:" + agent);
		pb.directory(new File("target")).redirectErrorStream(true).redirectOutput(new File(home, "out.txt"));
		Process program = pb.start();

		// the relaunched program stays, so an old program that waits for it does not end
		assertTrue("old program still running", program.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, program.exitValue());
		assertTrue(new File(home, "Torratix/CARMA/recent_files.xml").isFile());
		File result = new File(home, "result.txt");
		for (int i = 0; i < 900 && result.length() == 0; i++) {
			Thread.sleep(100);
		}
		String[] pidAndResult = new String(Files.readAllBytes(result.toPath())).split(" ", 2);
		ProcessHandle.of(Long.parseLong(pidAndResult[0])).ifPresent(ProcessHandle::destroy);
		assertEquals("opened", pidAndResult[1]);
	}

	private static void writeDriverJar(File jar) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Premain-Class", Driver.class.getName());
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			for (String name : new String[] { Driver.class.getName(), CarmaTestApp.class.getName(), CarmaTestApp.class.getName() + "$1" }) {
				String entry = name.replace('.', '/') + ".class";
				try (InputStream in = Driver.class.getClassLoader().getResourceAsStream(entry)) {
					out.putNextEntry(new JarEntry(entry));
					in.transferTo(out);
				}
			}
		}
	}

	/** Drives the packaged program as a user would, once its main window shows. */
	public static class Driver {
		public static void premain(String args, Instrumentation inst) {
			File home = new File(System.getProperty("user.home"));
			File result = new File(home, "result.txt");
			Thread driver = new Thread(() -> {
				try {
					JFrame frame = (JFrame) CarmaTestApp.waitFor(w -> w instanceof JFrame && ((JFrame) w).getJMenuBar() != null);
					if (new File(home, "restarted").createNewFile()) {
						EventQueue.invokeLater(() -> CarmaController.getInstance().restart());
						return;
					}
					File measurement = CarmaTestApp.writeMeasurement(new File(home, "m.amf"), 100, "LEFT");
					for (Component c : frame.getJMenuBar().getMenu(0).getMenuComponents()) {
						if (c instanceof AbstractButton && ((AbstractButton) c).getAction() instanceof OpenAction) {
							EventQueue.invokeLater(((AbstractButton) c)::doClick);
						}
					}
					CarmaTestApp.chooseFile(measurement);
					CarmaTestApp.waitUntil(() -> MeasurementSelection.getInstance().getMeasurements().size() == 1);
					write(result, "opened");
				} catch (Throwable e) {
					write(result, e.toString());
				}
			});
			driver.start();
		}

		private static void write(File result, String text) {
			try {
				Files.write(result.toPath(), (ProcessHandle.current().pid() + " " + text).getBytes());
			} catch (java.io.IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
		}
	}
}
