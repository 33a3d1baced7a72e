package de.torratix.carma4.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.CarmaApp;
import de.torratix.carma4.CarmaTestApp;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JFrame;

import org.junit.Test;

/**
 * The restart runs the launch command (java -jar <cwd>/Torratix-CARMA.jar) and ends the old
 * program without waiting for the new one. The program runs in a child JVM whose working folder
 * holds a probe jar under that name; the probe notes its pid and stays alive.
 */
public class CarmaControllerRestartTest {

	@Test(timeout = 120000)
	public void restartLaunchesTheJarAndEndsWithoutWaiting() throws Exception {
		File dir = Files.createTempDirectory("carma-restart").toFile();
		writeProbeJar(new File(dir, "Torratix-CARMA.jar"));
		File carmaDir = new File(dir, "home/Torratix/CARMA");
		carmaDir.mkdirs();
		Properties config = new Properties();
		config.setProperty("language", "en");
		try (FileOutputStream out = new FileOutputStream(new File(carmaDir, "config.xml"))) {
			config.storeToXML(out, null);
		}

		ProcessBuilder pb = new ProcessBuilder(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.desktop/sun.swing=ALL-UNNAMED",
				"-Duser.home=" + new File(dir, "home").getPath(),
				"-cp", ManagementFactory.getRuntimeMXBean().getClassPath(),
				RestartingProgram.class.getName()));
		pb.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt"));
		Process program = pb.start();

		// the probe sleeps 60 s, so an old program that waits for it does not end in time
		assertTrue("old program still running", program.waitFor(45, TimeUnit.SECONDS));
		assertEquals(0, program.exitValue());
		File pidFile = new File(dir, "probe.pid");
		CarmaTestApp.waitUntil(() -> pidFile.length() > 0);
		ProcessHandle probe = ProcessHandle.of(Long.parseLong(new String(Files.readAllBytes(pidFile.toPath())))).get();
		assertTrue(probe.isAlive());
		probe.destroy();
		assertTrue(new File(carmaDir, "recent_files.xml").isFile());
	}

	private static void writeProbeJar(File jar) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Probe.class.getName());
		String entry = Probe.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
				InputStream in = Probe.class.getClassLoader().getResourceAsStream(entry)) {
			out.putNextEntry(new JarEntry(entry));
			in.transferTo(out);
		}
	}

	/** The program in the child JVM: starts as users do, then restarts. */
	public static class RestartingProgram {
		public static void main(String[] args) throws Exception {
			CarmaApp.main(new String[0]);
			CarmaTestApp.waitFor(w -> w instanceof JFrame && ((JFrame) w).getJMenuBar() != null);
			EventQueue.invokeLater(() -> CarmaController.getInstance().restart());
		}
	}

	/** Stands in for the relaunched program. */
	public static class Probe {
		public static void main(String[] args) throws Exception {
			Files.write(new File("probe.pid").toPath(), Long.toString(ProcessHandle.current().pid()).getBytes());
			Thread.sleep(60000);
		}
	}
}
