package de.torratix.carma4.core.audio;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.tools.TorratixPrefs;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Superklasse für alle Loader.
 */
public abstract class RecordingLoader {
    protected CarmaSweep carmaSweep;
    protected int pendingCount = 0;

    protected double[] samples;
    /**
     * These start at 1/16384 (about -84.3 dB) rather than 0, so the dB conversions in getMeasResult
     * and buildReport never take log10(0). The peaks only grow, through Math.max.
     */
    protected double peakLevel = 1.0 / 16384;
    protected double inputPeak = 1.0 / 16384;
    protected double[] rawBuffer;
    protected double floorLevel = 1.0 / 16384;
    protected double altChannelPeak = 1.0 / 16384;
    protected double[] sweepData;
    protected double[] smoothedData;
    protected int sampleCount;
    protected double inverseScale;
    protected MeasResult result = MeasResult.OK;

    /**
     * rechter/linker Kanal für Frequenzgang/IRS, Vergleichskanal
     */
    protected int inputChannel = 0;
    protected int irOffset;
    protected RecordingMode recordingMode = RecordingMode.SINGLE_CHANNEL;
    private TorratixPrefs prefs;

    /**
     * Ergebnis der Messung (wird in der Init-Phase immer mit {@link MeasResult#OK} initialisiert)
     */
    public enum MeasResult {
        /**
         * Aufnahme einwandfrei, keine Probleme gefunden
         */
        OK,
        /**
         * Übersteuerungsereignis
         */
        CLIPPING,
        /**
         * zu geringer Aufnahmepegel
         */
        LEVEL_LOW,
        /**
         * zu geringer Signal/Rauschabstand
         */
        SNR_LOW,
        /**
         * fehlende Aufnahme auf einem Kanal (Referenz- und Dummy-Kanal)
         */
        CHANNEL_MISSING,
        /**
         * Referenzkanal im 1-Kanal-Modus
         */
        WRONG_INPUT_CHANNEL,
        /**
         * Fehler beim Einlesen der Sweep-Daten
         */
        FAILED
    }

    /**
     * Aufnahmemodus
     */
    public enum RecordingMode {
        /**
         * The ordinal of these constants is stored under RECORDING_MODE and read back by index, so
         * their order must stay fixed.
         */
        SINGLE_CHANNEL,
        REFERENCE_CHANNEL,
        DUMMY_HEAD_MEASUREMENT;

        /**
         * Gibt den lokalen String für die Anzeige auf GUI zurück.
         */
        @Override
        public final String toString() {
            // The constant name is the localization key, so renaming a constant needs a matching
            // key.
            return Localizer.getValue(this.name());
        }
    }

    protected static Logger logger;
    private static int untitledCount = 1;

    /**
     * @param sweep Objekt der ausgewählten CarmaSweep (eingelesene Sweepdatei)
     */
    public RecordingLoader(CarmaSweep sweep) {
        // The logger is static but reassigned by every constructor, so it carries the class name
        // of the most recently created loader.
        logger = Logger.getLogger(getClass().getName());
        this.carmaSweep = sweep;
        prefs = Carma4Settings.getInstance().getApplicationPrefs();
        inputChannel = prefs.getInt("REC_INPUT_CHANNEL", 0);
        irOffset = prefs.getInt("IR_START_OFFSET", 100);
        sweepData = sweep.getWindow();
        // The downsampled copy and sampleCount are taken from the window before either FFT call.
        smoothedData = Analyser.downsample(sweepData, 4);
        sampleCount = sweepData.length;
        Analyser.forwardFft(sweepData);
        Analyser.forwardFft(smoothedData);
        // A stored ordinal outside 0..2 makes this index throw ArrayIndexOutOfBoundsException.
        recordingMode = RecordingMode.values()[prefs.getInt("RECORDING_MODE", RecordingMode.SINGLE_CHANNEL.ordinal())];
    }

    public abstract CarmaMeasurement createMeasurement();
    /**
     * Aufnahmeergebnis überprüfen und entsprechende Konstante zurückgeben.
     * Ablauf:
     * <ul>
     * <li>Bei fehlgeschlagener Messung (FAILED) prüfen, ob der falsche Eingangskanal gewählt ist (WRONG_INPUT_CHANNEL)
     * <li>Prüfen, ob Übersteuerung gegeben ist (inputPeak == 1.0)
     * <li>Prüfen, ob SNR ausreichend (snr < 15 dB).
     * <li>Prüfen, ob der Aufnahmepegel zu gering ist (< -20 dBFS)
     * </ul>
     *
     * @return Wert des MeasResult
     */
    public final MeasResult getMeasResult() {
        // Only the local copy changes; the result field keeps its value.
        MeasResult finalResult = result;
        if (result == MeasResult.FAILED) { // hatte Fehler beim Einlesen der Sweepdaten
            // Checken: möglicherweise falscher Kanal ausgewählt?
            // Peak auf dem anderen Kanal mehr als 20 dB größer als auf dem gewählten
            // ==> Kanal ausgewählt, auf dem das Signal NICHT ist!

            double leftDb = 20 * Math.log10(inputPeak);
            // inputPeak is the selected channel, altChannelPeak the other. Example: selected 0.01
            // (-40 dB) and other 0.5 (about -6 dB) differ by 34 dB, giving WRONG_INPUT_CHANNEL in
            // single-channel mode. Otherwise FAILED is returned unchanged.
            double rightDb = 20 * Math.log10(altChannelPeak);
            if (recordingMode == RecordingMode.SINGLE_CHANNEL && rightDb > leftDb + 20)
                finalResult = MeasResult.WRONG_INPUT_CHANNEL;
        }
        else {
            // Both peaks are taken before calibration, and peakLevel covers only the first 9000
            // samples. Example: inputPeak 0.5 (-6 dB) and peakLevel 0.01 (-40 dB) give 34 dB.
            double snr = 20 * Math.log10(inputPeak) - 20 * Math.log10(peakLevel);

            // zu geringer Pegel: unter -20 dBFS
            boolean levelLow = 20 * Math.log10(inputPeak) < -20;

            // Exact comparison, so clipping is flagged only when a sample reaches the full vMax.
            // The checks are ordered, so only the first matching problem is reported.
            if (inputPeak == 1)
                finalResult = MeasResult.CLIPPING;
            else if (snr < 15)
                finalResult = MeasResult.SNR_LOW;
            else if (levelLow)
                finalResult = MeasResult.LEVEL_LOW;
        }
        return finalResult;
    }

    public final void init(ByteArrayOutputStream os) {
        processBytes(os.toByteArray(), 0);
    }

    /**
     * @param sampleData als rohe Bytes (16 Bit, LittleEndian, LeftRight)
     */
    public void processBytes(byte[] sampleData, double dbFs) {
        // Four bytes per frame for two 16-bit channels. A trailing partial frame is ignored.
        int sampleCount = sampleData.length / 4; // 2 Kanäle
        int preDelaySamples = Math.round(carmaSweep.getPreDelaySeconds() * carmaSweep.getFs());
        // Example: 0.5 s pre-delay at 48000 Hz skips 24000 frames. A recording shorter than the
        // pre-delay is reported as FAILED and leaves no samples.
        int length = sampleCount - preDelaySamples;
        if (length < 0) {
            result = MeasResult.FAILED;
            length = 0;
        }
        samples = new double[length];

        // Undoes the sweep level. A level of -6 dB gives about 1.995.
        inverseScale = 1 / Math.pow(10, carmaSweep.getLevelDb() / 20.0);
        double gainFactor = Math.pow(10, 0.0);
        double calibration = inverseScale * gainFactor;

        double vMax = carmaSweep.getMaxAmplitude();
        for (int i = 0; i < length; i++) {
            // Byte offset of the frame. inputChannel is added to it as a byte offset within the
            // frame.
            int j = (i + preDelaySamples) << 2; // (i + delaySamples) * 4 (=2 Words + L/R)
            // The low byte is masked and the high byte sign-extended, giving a signed value in
            // -32768..32767.
            int s0 = (sampleData[j + inputChannel] & 0xFF) | (sampleData[j + inputChannel + 1] << 8);
            samples[i] = (s0 / vMax);
            // inputPeak is measured before calibration and keeps growing across calls, since
            // nothing here resets it.
            inputPeak = Math.max(inputPeak, Math.abs(samples[i]));

        }
        // Runs before calibration, so peakLevel uses the same scale as inputPeak.
        updatePeak();
        for (int i = 0; i < length; i++) {
            samples[i] *= calibration;
        }
    }

    /**
     * Spitzenpegel-Ermittlung innerhalb der ersten 9000 Samples
     */
    public void updatePeak() {
        // Math.min keeps recordings shorter than 9000 samples in bounds.
        int bound = Math.min(9000, samples.length);
        for (int i = 0; i < bound; i++) {
            peakLevel = Math.max(peakLevel, Math.abs(samples[i]));
        }
    }

    /**
     * erstellt die Report-Daten der Messung
     *
     * @return HashMap mit den Einträgen für den Report
     */
    protected final HashMap buildReport() {
        HashMap table = new HashMap();
        DecimalFormat dbFormat = new DecimalFormat("#0.0");
        // Locale.ENGLISH forces a decimal point, e.g. 12.5 instead of 12,5.
        dbFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
        int fs = carmaSweep.getFs();
        table.put("SIGNAL_GENERATION", carmaSweep.getSweepGeneration().toString());
        table.put("SIGNAL_CHANNELS", Localizer.getValue(carmaSweep.getTypeName()));
        table.put("SAMPLING_RATE", Integer.toString(fs) + " " + Localizer.getValue("UNIT_HZ"));
        float seconds = Analyser.toMilliseconds(carmaSweep.getLength(), fs) / 1000.0f;
        table.put("SWEEP_LENGTH",
            dbFormat.format(seconds) + Localizer.getValue("UNIT_SECONDS") + " (" +
                Integer.toString(carmaSweep.getLength()) + " " + Localizer.getValue("SAMPLES") + ")");
        table.put("SWEEP_LEVEL",
            dbFormat.format(
                carmaSweep.getLevelDb()) + " " + Localizer.getValue("UNIT_DB"));
        table.put("SWEEPS", Integer.toString(carmaSweep.getAveraging()));
        // Same difference as the SNR in getMeasResult.
        double dynRange = 20 * Math.log10(inputPeak) - 20 * Math.log10(peakLevel);
        String dyn = dbFormat.format(dynRange) + " " + Localizer.getValue("UNIT_DB") + " (" +
            Localizer.getValue("MAX");
        table.put("DYNAMIC_RANGE",
            dyn + ": " + dbFormat.format(20 * Math.log10(inputPeak)) +
                " " + Localizer.getValue("UNIT_DBFS") + ")");
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        table.put("SOFTWARE_VERSION", "Torratix CARMA 4.5.5");
        table.put("DATE", df.format(Calendar.getInstance().getTime()));
        table.put("COMMENT", "");
        // The counter is static and post-incremented, so reports are numbered 1, 2, 3 across all
        // loaders in the process.
        table.put("FILENAME", Localizer.getValue("UNTITLED") + " " + untitledCount++);

        // Werte werden gelesen, aber nicht ausgewertet
        prefs.getBoolean("SPL_MODE", false);
        prefs.getInt("MEASUREMENT_MODE", CarmaMeasurement.MeasurementMode.LOUDSPEAKER_MEASUREMENT.ordinal());

        return table;
    }
}
