/*
 * Runs the spectrum analyser dialog against the loopback sound card and compares its figures with
 * values worked out from the signal math. One test plays each signal form in turn, freezes an
 * average of three or more frames per form and checks the bottom-panel readout. It then uses the
 * white-noise average left by the last form to check the 1/3-octave bands, both TXT exports and an
 * FRD overplot import. Two further tests skip playback: analyserWithFrame feeds a computed frame
 * to a prepared analyser. settings must run before each dialog or analyser is created; the
 * application is started once for all tests.
 */
package de.torratix.carma4.gui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.CarmaTestApp;
import de.torratix.carma4.core.action.ExportRtaAction;
import de.torratix.carma4.core.action.ExportSpectrumAction;
import de.torratix.carma4.core.action.ImportFrdAction;
import de.torratix.carma4.core.audio.SignalGenerator.SignalForm;
import de.torratix.carma4.core.data.CarmaFreqBand;
import de.torratix.carma4.core.data.CarmaFreqBandFactory.FreqBands;
import de.torratix.carma4.core.math.Averager.AverageType;
import de.torratix.carma4.core.math.DistortionCalculator;
import de.torratix.carma4.core.math.DistortionInfo.DistortionFormat;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.measurement.SpectrumAnalyser;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.action.ShowSpectrumAnalyserAction;
import de.torratix.carma4.gui.panels.BottomPanelSpectrumAnalyser;
import de.torratix.tools.TorratixPrefs;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tools → Generator and spectrum analyser through the loopback sound-card stand-in
 * (stubs/soundcard): each signal form is played and analysed, averaging is started, stopped and
 * reset, the spectrum and the RTA bands are exported as TXT and an FRD curve is imported.
 */
public class SpectrumAnalyserDialogTest {

	/**
	 * Must match the FFT size written to prefs: bins are 48000/16384 = 2.9296875 Hz apart, and
	 * frequency f maps to bin round(f * FFT / 48000).
	 */
	private static final int FFT = 16384;
	/** 341 bins of 48000/16384 Hz: the tone and its harmonics fall on bins. */
	private static final float FREQ = 48000f * 341 / FFT;

	private static TorratixPrefs prefs;

	/**
	 * One start for the whole class, so the tests share its preferences and audio devices.
	 */
	@BeforeClass
	public static void start() throws Exception {
		CarmaTestApp.start(false);
		prefs = Carma4Settings.getInstance().getApplicationPrefs();
	}

	@AfterClass
	public static void stop() {
		CarmaTestApp.stop();
	}

	/** The analyser settings the dialog reads when it opens. */
	private static void settings(AverageType average, SignalForm form) {
		prefs.putInt("SPECTRUM_ANALYSER_FFT_SIZE", FFT);
		prefs.putInt("SPECTRUM_ANALYSER_SMOOTHING", 0);
		prefs.putInt("SPECTRUM_ANALYSER_WINDOW", 0);
		prefs.putInt("SPECTRUM_ANALYSER_AVERAGING_TYPE", average.ordinal());
		// 1/3-octave mode gives the bands used for the 3 dB per octave check and the 31 bands from
		// 20 Hz to 20 kHz.
		prefs.putInt("SPECTRUM_ANALYSER_RTA_MODE", FreqBands.BAND_1_3.ordinal());
		prefs.putInt("SPECTRUM_ANALYSER_SIGNAL", form.ordinal());
		// FREQ = 48000 * 341 / 16384 ≈ 999.02 Hz, so the fundamental sits exactly on bin 341 and
		// harmonic k on bin 341k.
		prefs.putFloat("SPECTRUM_ANALYSER_FREQUENCY", FREQ);
		prefs.put("SPECTRUM_ANALYSER_SIGNAL_LEVEL", "-10");
		prefs.putInt("SPECTRUM_ANALYSER_CHANNEL", 2);
	}

	@Test(timeout = 150000)
	public void playsEachSignalFormAveragesExportsAndImportsAnFrd() throws Exception {
		settings(AverageType.LINEAR_MANUALLY, SignalForm.SINE);
		EventQueue.invokeLater(() -> new ShowSpectrumAnalyserAction().actionPerformed(null));
		SpectrumAnalyserDialog dialog = (SpectrumAnalyserDialog) CarmaTestApp.waitFor(w -> w instanceof SpectrumAnalyserDialog);
		SpectrumAnalyser analyser = (SpectrumAnalyser) dialog.getSpectrumMeasurement();
		assertTrue(dialog.getStartStopAveragerButton().isEnabled());
		CarmaTestApp.click(dialog, Localizer.translate("PLAY"));
		CarmaTestApp.waitUntil(analyser::isRunning);

		// per form: RMS, fundamental (Max) and the telling harmonic (index into the readout)
		Object[][] forms = {
				{ SignalForm.SINE, -10.0, -10.0, 0, null },
				{ SignalForm.SQUARE, -6.99, -7.90, 4, -9.54 },
				{ SignalForm.TRIANGLE, -11.76, -11.82, 4, -19.08 },
				{ SignalForm.SAWTOOTH, -11.76, -13.92, 3, -6.02 },
				{ SignalForm.PINKNOISE, null, null, 6, null },
				{ SignalForm.WHITENOISE, -12.5, null, 6, null } };
		// Told apart from the other combo boxes by its first item, the translated SINE; its item
		// order is taken to follow SignalForm, since the ordinal is used as the index.
		JComboBox signal = (JComboBox) CarmaTestApp.find(dialog, c -> c instanceof JComboBox
				&& Localizer.translate("SINE").equals(((JComboBox) c).getItemAt(0)));
		// The rows assume the same peak as the -10 dB sine. Square: RMS 3.01 dB higher (-6.99),
		// fundamental 4/π of the peak (-7.90), k3 at 1/3 (-9.54). Triangle: RMS 1.76 dB lower
		// (-11.76), fundamental 8/π² (-11.82), k3 at 1/9 (-19.08). Sawtooth: the triangle's RMS,
		// fundamental 2/π (-13.92), k2 at 1/2 (-6.02).
		for (Object[] form : forms) {
			int index = ((SignalForm) form[0]).ordinal();
			CarmaTestApp.onEdt(() -> signal.setSelectedIndex(index));
			// the generator's buffer and the loopback have played the old form by then
			Thread.sleep(2500);
			int frames = average(dialog, analyser);
			String[] readout = readout(dialog);
			String what = form[0] + " " + String.join("|", readout);
			// A null entry skips that check; white noise's RMS gets a wider 0.8 dB tolerance.
			if (form[1] != null)
				assertEquals(what, (Double) form[1], value(readout[0]), form[0] == SignalForm.WHITENOISE ? 0.8 : 0.2);
			if (form[2] != null)
				assertEquals(what, (Double) form[2], value(readout[1]), 0.2);
			if (form[4] != null)
				assertEquals(what, (Double) form[4], value(readout[(Integer) form[3]]), 0.5);
			// Readout index 6 is THD, which must be below -70 dB for a pure sine.
			if (form[0] == SignalForm.SINE)
				assertTrue(what, value(readout[6]) < -70);
			// Relies on the noise forms sitting at and after PINKNOISE in the enum order.
			if (index >= SignalForm.PINKNOISE.ordinal())
				assertTrue(what, readout[6].equals("-") && !readout[0].equals("-"));

			// stopped averaging keeps its count; reset empties it
			Thread.sleep(1000);
			assertEquals(frames, counter(analyser));
		}

		// white noise: the 1/3-octave bands rise 3 dB per octave
		Map<Double, Double> bands = new HashMap<Double, Double>();
		// The loop ends on white noise, so the band list holds that average; levels get the same
		// +100 dB offset as the exports.
		for (Object o : analyser.getFreqBandList())
			bands.put(((CarmaFreqBand) o).fcenter, 100 + 10 * Math.log10(((CarmaFreqBand) o).level));
		// Band width grows in proportion to centre frequency, so flat noise gains about 3 dB per
		// octave: 1 kHz to 8 kHz is three octaves, 9 dB.
		assertEquals(9.0, bands.get(8000.0) - bands.get(1000.0), 1.5);
		assertEquals(3.0, bands.get(2000.0) - bands.get(1000.0), 1.5);

		// exports of the frozen average
		File spectrumFile = new File(CarmaTestApp.home, "spectrum.txt");
		// The average was stopped in the loop, so the export and the spectrum recomputed below use
		// the same frames.
		export(dialog, ExportSpectrumAction.class, spectrumFile);
		double[] avgDb = de.torratix.carma4.core.math.Analyser.toDecibels(analyser.computeAveragedSpectrum());
		List<double[]> rows = rows(spectrumFile);
		assertTrue(rows.size() > 300);
		assertEquals(20.0, rows.get(0)[0], 0.01);
		for (double[] row : rows)
			assertEquals(100 + avgDb[(int) Math.round(row[0] * FFT / 48000)], row[1], 0.01);
		File rtaFile = new File(CarmaTestApp.home, "rta.txt");
		export(dialog, ExportRtaAction.class, rtaFile);
		rows = rows(rtaFile);
		assertEquals(bands.size(), rows.size());
		for (double[] row : rows)
			assertEquals(bands.get(row[0]), row[1], 0.01);

		// FRD import: 60 dB with a 10 dB bump at 1 kHz, default offset -100 dB
		File frd = new File(CarmaTestApp.home, "curve.frd");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			// Log-spaced points: i = 0 gives 20 Hz, i = 199 gives 20 * 10^3 = 20 kHz.
			double f = 20 * Math.pow(10, 3.0 * i / 199);
			// The curve is 70 dB at 1 kHz. At 100 Hz the exponent is -(log2 0.1)² ≈ -11, so the
			// level is essentially 60 dB. Locale.US keeps a decimal point whatever the default
			// locale.
			sb.append(String.format(java.util.Locale.US, "%.2f\t%.2f\t0.0\n", f, 60 + 10 * Math.exp(-Math.pow(Math.log(f / 1000) / Math.log(2), 2))));
		}
		Files.write(frd.toPath(), sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		clickMenuItem(dialog, ImportFrdAction.class);
		CarmaTestApp.chooseFile(frd);
		Window importDialog = CarmaTestApp.waitFor(w -> w instanceof CalibrationImportDialog);
		CarmaTestApp.click((java.awt.Container) importDialog, Localizer.translate("IMPORT"));
		String name = "[FRD] curve.frd";
		CarmaTestApp.waitUntil(() -> overplot(analyser, name) != null);
		double[] curve = analyser.getOverplotSpectrum(overplot(analyser, name));
		// With the -100 dB offset, 70 dB at 1 kHz reads -30 in bin 341, and 60 dB at 100 Hz reads
		// -40 in bin round(34.13) = 34.
		assertEquals(-30.0, curve[(int) Math.round(1000.0 * FFT / 48000)], 0.3);
		assertEquals(-40.0, curve[(int) Math.round(100.0 * FFT / 48000)], 0.3);
		// and it is listed in the analyser's overplot strip
		CarmaTestApp.waitUntil(() -> CarmaTestApp.find(dialog, c -> c instanceof JLabel && name.equals(((JLabel) c).getText())) != null);

		// Playback is stopped and awaited before closing; analyserWithFrame waits for the default
		// mixer's lines to be released.
		CarmaTestApp.click(dialog, Localizer.translate("STOP"));
		CarmaTestApp.waitUntil(() -> !analyser.isRunning());
		CarmaTestApp.onEdt(dialog::closeDialog);
	}

	/** Resets, starts averaging until 3 frames are in, stops it; gives the count. */
	private static int average(SpectrumAnalyserDialog dialog, SpectrumAnalyser analyser) throws Exception {
		// Waiting for a zero count after reset makes every call start fresh; the last 1 s pause
		// gives a count that a later reading can be compared with.
		CarmaTestApp.click(dialog, Localizer.translate("RESET_AVERAGE_AND_PEAK_HOLD"));
		CarmaTestApp.waitUntil(() -> counter(analyser) == 0);
		CarmaTestApp.click(dialog, Localizer.translate("START_STOP_AVERAGING"));
		CarmaTestApp.waitUntil(() -> counter(analyser) >= 3);
		CarmaTestApp.click(dialog, Localizer.translate("START_STOP_AVERAGING"));
		CarmaTestApp.waitUntil(() -> !dialog.getStartStopAveragerButton().isSelected());
		Thread.sleep(1000);
		return counter(analyser);
	}

	private static int counter(SpectrumAnalyser analyser) {
		String text = analyser.getAverageCounterText();
		// Parses the digits between the first '(' and the first ')'; a text without them throws.
		return Integer.parseInt(text.substring(text.indexOf('(') + 1, text.indexOf(')')));
	}

	/** RMS, Max, THD+N, k2, k3, k5, THD as the bottom panel shows them. */
	private static String[] readout(SpectrumAnalyserDialog dialog) throws Exception {
		// Texts are gathered on the event thread in depth-first order, and the first seven are
		// taken as RMS to THD; fewer than seven makes subList throw.
		List<String> texts = new ArrayList<String>();
		CarmaTestApp.onEdt(() -> {
			BottomPanelSpectrumAnalyser panel = (BottomPanelSpectrumAnalyser) CarmaTestApp.find(dialog, c -> c instanceof BottomPanelSpectrumAnalyser);
			collect(panel, texts);
		});
		return texts.subList(0, 7).toArray(new String[7]);
	}

	private static void collect(java.awt.Container c, List<String> texts) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTextComponent)
				texts.add(((JTextComponent) child).getText().trim());
			else if (child instanceof java.awt.Container)
				collect((java.awt.Container) child, texts);
		}
	}

	private static double value(String readout) {
		// Takes the number before the first space and turns a decimal comma into a point, so -10,0
		// dB gives -10.0; a bare - throws NumberFormatException.
		return Double.parseDouble(readout.split(" ")[0].replace(',', '.'));
	}

	/**
	 * Returns null until the import has added the overplot, which the caller polls for.
	 */
	private static CarmaOverplot overplot(SpectrumAnalyser analyser, String name) {
		for (Object o : analyser.getOverplotList())
			if (name.equals(((CarmaOverplot) o).getName()))
				return (CarmaOverplot) o;
		return null;
	}

	/**
	 * Only the dialog's first menu is searched, and items are matched by their action's class, so
	 * translations do not matter. The item must be enabled, and its click is queued so a dialog it
	 * opens does not block.
	 */
	private static void clickMenuItem(SpectrumAnalyserDialog dialog, Class<?> action) {
		for (Component c : dialog.getJMenuBar().getMenu(0).getMenuComponents())
			if (c instanceof JMenuItem && action.isInstance(((JMenuItem) c).getAction())) {
				assertTrue(c.isEnabled());
				EventQueue.invokeLater(((JMenuItem) c)::doClick);
				return;
			}
		throw new AssertionError("no menu item " + action);
	}

	/** File → export item, OK in the export settings, then the file chooser; waits for the file. */
	private static void export(SpectrumAnalyserDialog dialog, Class<?> action, File file) throws Exception {
		clickMenuItem(dialog, action);
		Window settings = CarmaTestApp.waitFor(w -> w instanceof ExportDialog);
		CarmaTestApp.click((java.awt.Container) settings, Localizer.translate("OK"));
		CarmaTestApp.chooseFile(file);
		// The pause after the first bytes allows for writing still going on before the file is
		// read.
		CarmaTestApp.waitUntil(() -> file.length() > 0);
		Thread.sleep(500);
	}

	/** Data rows (frequency, value) of an exported TXT file; header lines start with "*". */
	private static List<double[]> rows(File file) throws Exception {
		List<double[]> rows = new ArrayList<double[]>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
			if (line.startsWith("*") || line.trim().isEmpty())
				continue;
			String[] p = line.split("\t");
			// Only the first two tab-separated columns are read; a non-numeric data line throws.
			rows.add(new double[] { Double.parseDouble(p[0]), Double.parseDouble(p[1]) });
		}
		return rows;
	}

	/** An analyser as the dialog gets it, with its recording ended, fed one frame by hand. */
	private static SpectrumAnalyser analyserWithFrame(AverageType average, double[] frame) throws Exception {
		settings(average, SignalForm.SINE);
		// the sound card's lines, as a dialog closed before may still be letting them go
		javax.sound.sampled.Mixer mixer = javax.sound.sampled.AudioSystem.getMixer(null);
		// getMixer(null) gives the default mixer; the wait ends only when it has neither target
		// nor source lines open.
		CarmaTestApp.waitUntil(() -> mixer.getTargetLines().length == 0 && mixer.getSourceLines().length == 0);
		SpectrumAnalyser analyser = new SpectrumAnalyser();
		// finishMeasurement ends the recording, so only the hand-fed frame is analysed.
		// setRunning(true) is needed for harmonic figures, as the last check of the distortion
		// test shows.
		assertTrue(analyser.prepareMeasurement());
		analyser.finishMeasurement();
		analyser.setRunning(true);
		analyser.processChannels(frame, frame);
		return analyser;
	}

	@Test(timeout = 60000)
	public void distortionOfAKnownToneInDecibelAndPercent() throws Exception {
		// -10 dB sine, 2nd harmonic 0.1 %, 3rd harmonic 1 %
		double a = Math.pow(10, -0.5);
		// a = 10^(-10/20) ≈ 0.316, a -10 dB peak; the harmonics at 0.001 and 0.01 of it lie 60 and
		// 40 dB below.
		double[] x = new double[FFT];
		for (int i = 0; i < FFT; i++) {
			double p = 2 * Math.PI * FREQ * i / 48000;
			x[i] = a * (Math.sin(p) + 0.001 * Math.sin(2 * p) + 0.01 * Math.sin(3 * p));
		}
		SpectrumAnalyser analyser = analyserWithFrame(AverageType.NO_AVERAGING, x);
		double[] spectrum = analyser.computeSpectrum(null);
		DistortionCalculator dist = analyser.createSpectrum(spectrum);
		assertEquals(341, dist.getFundamentalBin());
		assertEquals("-10.0", dist.getLevelString().split(" ")[0].replace(',', '.'));
		assertEquals("-10.0", dist.getFundamentalLevelString().split(" ")[0].replace(',', '.'));
		// Indexes 0 and 1 combine both harmonics: sqrt(0.01² + 0.001²) ≈ 0.01005, still -40.0 dB.
		// Index 2 is the 0.1 % k2 at -60 dB, and index 3 the 1 % k3 at -40 dB.
		assertEquals("-40.0", dist.getDistortionString(0).split(" ")[0].replace(',', '.'));
		assertEquals("-40.0", dist.getDistortionString(1).split(" ")[0].replace(',', '.'));
		assertEquals("-60.0", dist.getDistortionString(2).split(" ")[0].replace(',', '.'));
		assertEquals("-40.0", dist.getDistortionString(3).split(" ")[0].replace(',', '.'));
		// The format is static, shared by all calculators, so finally restores DECIBEL for the
		// other tests.
		DistortionCalculator.setDistortionFormat(DistortionFormat.PERCENT);
		try {
			assertEquals("1.0 %", dist.getDistortionString(0).replace(',', '.'));
			assertEquals("0.1000 %", dist.getDistortionString(2).replace(',', '.'));
		} finally {
			DistortionCalculator.setDistortionFormat(DistortionFormat.DECIBEL);
		}
		// without a running tonal signal there are no harmonic figures
		analyser.setRunning(false);
		assertEquals("-", analyser.createSpectrum(spectrum).getDistortionString(0));
	}

	@Test(timeout = 60000)
	public void rtaBandLevelsOfAFlatSpectrumGrowWithTheBandWidth() throws Exception {
		// a unit impulse has the same magnitude a in every bin; a band of w bins holds a² w
		double[] x = new double[FFT];
		x[FFT / 2] = 1.0;
		SpectrumAnalyser analyser = analyserWithFrame(AverageType.PEAK_HOLD, x);
		analyser.computeSpectrum(null);
		double[] avg = analyser.computeAveragedSpectrum();
		// All bins share one magnitude, so any bin, here 1000, serves as the reference.
		double amp = avg[1000];
		assertNotEquals(0.0, amp, 0.0);
		int checked = 0;
		for (Object o : analyser.getFreqBandList()) {
			CarmaFreqBand band = (CarmaFreqBand) o;
			if (band.fcenter < 20 || band.fcenter > 20000)
				continue;
			// Width in bins is the band's Hz width times 16384/48000, e.g. 100 Hz gives about
			// 34.13 bins; it need not be whole.
			double width = (band.fmax - band.fmin) * FFT / 48000;
			assertEquals(band.toString(), amp * amp * width, band.level, amp * amp * width * 1e-3);
			checked++;
		}
		// The 1/3-octave series has 31 centres from 20 Hz to 20 kHz: ten octaves of three steps
		// each, plus one.
		assertEquals(31, checked);
	}
}
