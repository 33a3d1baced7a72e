/*
 * Shifts a channel's raw impulse-response data cyclically by a sample count and adds that count to
 * the channel's distance. The count is held in a static field that all instances share. With the
 * settings panel in use, isApplicable reads the count from the spinner. Otherwise it comes from
 * setSamples. createSettingsPanel must run before isApplicable, because isApplicable reads the
 * spinner that createSettingsPanel creates. The labels show the shift in milliseconds and meters.
 */
package de.torratix.carma4.core.plugin;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.tools.gui.TorratixDialog;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class MovePlugin extends Plugin {

    /**
     * Static, so every MovePlugin instance, the static getter and the static setter all read and
     * write one shared value.
     */
    private static int samples;

    // GUI-Elemente im Einstellungsfenster:
    private JSpinner samplesSpinner;
    private JLabel msLabel;
    private JLabel meterLabel;

    /**
     * Konstruktor
     */
    public MovePlugin() {
        super("PLUGIN_MOVE");
    }

    /**
     * Konstruktor, bei dem die Samples beim Anwenden nicht aus dem Einstellungsfenster gelesen werden
     * 
     * @param fill wird nicht ausgewertet
     */
    public MovePlugin(final boolean fill) {
        this();
        // With the panel off, apply skips isApplicable, so the spinner is never read and samples
        // keeps whatever setSamples last stored.
        this.useSettingsPanel = false;
    }

    @Override
    public boolean isApplicable() {
        // The spinner model already limits values to ±1311752, so this check repeats the model's
        // own bounds.
        samples = ((SpinnerNumberModel) this.samplesSpinner.getModel()).getNumber().intValue();
        if (samples < -1311752 || samples > 1311752) {
            MainWindowController.getInstance().showMessage(Localizer.translate("PLUGIN_MOVE_MAX_RANGE"), "ERROR",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        this.updateLabels();
        return true;
    }

    public static int getSamples() {
        return samples;
    }

    public static void setSamples(final int theSamples) {
        samples = theSamples;
    }

    @Override
    public void apply(final CarmaMeasurement measurement, final int fs, final CarmaChannel channel,
            final int chIdx) {
        double[] measurementData = channel.getIrRawMeasData();
        boolean run = false;

        // isApplicable stores the spinner value into samples as a side effect and returns false
        // when the value is out of range, which skips the whole shift.
        run = !this.useSettingsPanel ? true : isApplicable();

        if (measurementData != null && run) {
            double[] newMeasurement = new double[measurementData.length];
            int length = newMeasurement.length;

            // Messdaten zyklisch um die Samples verschieben
            if (samples < 0) {
                // Left shift, where element k moves to k - sampleCount and wraps around. Length 10
                // and samples -3 give new[0..6] = old[3..9] and new[7..9] = old[0..2]. The modulo
                // wraps shifts of a full length or more.
                int sampleCount = -samples % length;
                System.arraycopy(measurementData, sampleCount, newMeasurement, 0, length - sampleCount);
                System.arraycopy(measurementData, 0, newMeasurement, length - sampleCount, sampleCount);
            } else if (samples > 0) {
                int sampleCount = samples % length;
                // Right shift. Length 10 and samples 3 give new[0..2] = old[7..9] and new[3..9] =
                // old[0..6].
                System.arraycopy(measurementData, length - sampleCount, newMeasurement, 0, sampleCount);
                System.arraycopy(measurementData, 0, newMeasurement, sampleCount, length - sampleCount);
            } else {
                // Even a zero shift copies into a fresh array, so the channel always receives a
                // new array.
                System.arraycopy(measurementData, 0, newMeasurement, 0, length);
            }

            // The distance is then increased by the full samples value, not the wrapped count. For
            // example, 13 samples on length 10 move the data by 3 but the distance by 13.
            channel.setIrRawMeasData(newMeasurement);

            // Entfernung um die Samples verschieben
            channel.setDistance(channel.getDistance() + samples);
        }
    }

    @Override
    public JPanel createSettingsPanel() {
        JPanel settingsPanel = new JPanel(new GridBagLayout());
        settingsPanel.setBorder(TorratixDialog.createTitledBorder(Localizer.translate(this.name),
                Carma4Defaults.smallFont));

        // Label fuer den Sample-Spinner
        JLabel samplesLabel = new JLabel(Localizer.translate("SAMPLES"));
        Font esf = samplesLabel.getFont();
        Font f = esf.deriveFont(esf.getStyle() | Font.BOLD);
        samplesLabel.setFont(f);
        GridBagConstraints settingpanelGBC = new GridBagConstraints();
        settingsPanel.add(samplesLabel, settingpanelGBC);

        // Samples-Spinner
        this.samplesSpinner = new JSpinner();
        this.samplesSpinner.setModel(new SpinnerNumberModel(samples, -1311752, 1311752, 1));
        this.samplesSpinner.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent e) {
                // Each spinner change writes the value into the static samples and refreshes both
                // labels.
                MovePlugin.this.isApplicable();
            }

        });
        GridBagConstraints samplesSpinnerGBC = new GridBagConstraints();
        samplesSpinnerGBC.insets = new Insets(0, 5, 0, 0); // top, left, bottom, right
        samplesSpinnerGBC.gridx = 1;
        settingsPanel.add(this.samplesSpinner, samplesSpinnerGBC);

        // ms-Label hinter dem Sample-Spinner
        this.msLabel = new JLabel("-5000.000 ms");
        this.msLabel.setEnabled(false);
        this.msLabel.setHorizontalAlignment(JLabel.RIGHT);
        // The placeholder text "-5000.000 ms" sets the preferred size, so the label keeps that
        // width when its text changes.
        this.msLabel.setPreferredSize(new Dimension(this.msLabel.getPreferredSize().width, this.msLabel
                .getPreferredSize().height));
        this.msLabel.setFont(f);
        GridBagConstraints msLabelGBC = new GridBagConstraints();
        settingsPanel.add(this.msLabel, msLabelGBC);

        // meter-Label
        this.meterLabel = new JLabel("");
        this.meterLabel.setEnabled(false);
        // The meter label takes the ms label's size, so both labels have the same width.
        this.meterLabel.setPreferredSize(new Dimension(this.msLabel.getPreferredSize().width, this.msLabel
                .getPreferredSize().height));
        this.meterLabel.setFont(f);
        GridBagConstraints meterLabelGBC = new GridBagConstraints();
        settingsPanel.add(this.meterLabel, meterLabelGBC);

        this.updateLabels();

        return settingsPanel;
    }

    /**
     * Veraendert die ms- und Meter-Zahlenwerte bei Aenderung der Samples
     */
    private void updateLabels() {
        // The conversion always uses 48000 Hz, not the fs passed to apply. At 0.343 m per ms, 10
        // ms gives 3.43 m.
        float ms = Analyser.toMilliseconds(samples, 48000);
        // Schallgeschwindigkeit in Meter pro Millisekunde
        float meter = 0.343F * ms;

        // Locale.US keeps a decimal point whatever the default locale is.
        String msLabelText = String.format(Locale.US, "%.3f", ms) + " ";
        if (ms >= 0) {
            msLabelText += "";
        }
        String metersLabelText = " = " + String.format(Locale.US, "%.3f", meter) + " ";

        // Einheiten anhaengen
        msLabelText += Localizer.translate("UNIT_MS");
        metersLabelText += Localizer.translate("UNIT_METER");

        this.msLabel.setText(msLabelText);
        this.meterLabel.setText(metersLabelText);
    }
}
