/*
 * Builds and drives the settings dialog for the CSD plot, letting the user pick either a stored
 * quick-settings preset or custom values for the short-time FFT: time range, smoothing, FFT size,
 * rise time, block shift, slice count and visible frequency range. Every control change lands in a
 * field or combo selection, and onSelectionChanged then copies the whole set into the Analyser
 * singleton, stores parts of it in the application preferences and pushes the frequency range to
 * the CSD data panel before refreshing it. The init flag is the shared guard: while it is true,
 * listener-triggered updates are ignored, which lets loadSettings and the constructor fill many
 * controls and then apply them in one update. The chosen preset index is mirrored in the CSD
 * bottom panel and in the preferences, where -1 means custom mode.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.csd.BottomPanelCSD;
import de.torratix.carma4.gui.panels.csd.DataPanelCSD;
import de.torratix.carma4.gui.util.FractionUtil;
import de.torratix.carma4.gui.util.QuickSettingsCSD;
import de.torratix.carma4.gui.util.SpectrogramSettings;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PlotSettingsDialogCSD extends PlotSettingsDialog {

    private static final long serialVersionUID = 1L;
    //-----------------------------------------------------------------------
    private JComboBox jcobx_Smoothing, jcobx_fftSize, jcobx_timeRange;
    private JSpinner jsp_sfftRiseTime, jsp_slices, jsp_blockShift;
    private JLabel jl_sfftRiseTimeMs, jl_blockShiftMs;
    /**
     * Block shift in samples at the measurement's rate; passed to setMsLabel, which converts
     * samples to milliseconds.
     */
    private int blockShift = 240;
    /**
     * Number of time slices, kept in step with jsp_slices (10 to 300 in steps of 10).
     */
    private int slices = 50;
    /**
     * Rise time in samples, converted to milliseconds for display just like the block shift.
     */
    private int sfftRiseTime = 10;
    /**
     * Sample rate in Hz; the constructor replaces this value with the measurement's rate before
     * any control is built from it.
     */
    private int fs = 48000;
    //-----------------------------------------------------------------------
    private JComboBox jcobx_quickSettings;
    /**
     * Groups the two mode radio buttons so that selecting one deselects the other.
     */
    private ButtonGroup bg_settingMode;
    /**
     * Controls that can be edited only in custom mode; setSettingMode enables or disables all of
     * them together.
     */
    private Vector customSettingsComponents;

    private TorratixPrefs prefs;

    private JRadioButton jrb_quickSettings, jrb_customSettings;

    private BottomPanelCSD bottomPanelCSD;

    //-----------------------------------------------------------------------
    private JSpinner jsp_fMin, jsp_fMax;
    private JLabel jl_dash;
    /**
     * Last values read from the frequency spinners, in Hz, plus the dB floor taken from a loaded
     * preset; onSelectionChanged reads these fields instead of querying the spinners.
     */
    private int fMin, fMax, yMin;

    public PlotSettingsDialogCSD(TorratixFrame frame, DataPanel dataPanel) {
        super(frame, "CSD_SETTINGS", dataPanel);
        // fs must be known before the controls are built, because the upper frequency bound and
        // the millisecond labels are derived from it.
        fs = dataPanel.getMeasurement().getFs();
        prefs = Carma4Settings.getInstance().getApplicationPrefs();
        // The cast requires that a CSD dialog is opened only on a data panel whose bottom panel is
        // a BottomPanelCSD; any other panel throws ClassCastException here.
        bottomPanelCSD = (BottomPanelCSD) dataPanel.getBottomPanel();
        // create quick- and custom-settings
        final PlotSettingsDialogCSD dialog = this;
        //-----------------      create control panel    -----------------//
        JPanel jp_settings = new JPanel(new GridBagLayout());
        jp_settings.setBorder(createTitledBorder(Localizer.translate("TIME_SFT_SETTINGS"), Carma4Defaults.smallFont));
        //-----------------      create quick settings radio button -----------------//
        JLabel jl_sample = new JLabel();
        // Same style as a plain label, but bold and one point larger, so the two mode headings
        // stand out.
        Font boldFont = jl_sample.getFont().deriveFont(jl_sample.getFont().getStyle() | Font.BOLD, jl_sample.getFont().getSize() + 1.0f);
        jrb_quickSettings = new JRadioButton(Localizer.translate("QUICK_SETTINGS"));
        jrb_quickSettings.setFont(boldFont);
        // The action commands "enable" and "disable" are the strings SettingModeListener forwards
        // unchanged to setSettingMode.
        jrb_quickSettings.setActionCommand("enable");
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        // The negative left inset shifts the radio button 3 pixels left, past the column edge of
        // the rows below it.
        gbc.insets = new Insets(0, -3, 5, 0);
        gbc.gridwidth = 3;
        gbc.gridy = 0;
        jp_settings.add(jrb_quickSettings, gbc);

        jcobx_quickSettings = new JComboBox(QuickSettingsCSD.values());
        jcobx_quickSettings.addItemListener(new ItemListener() {
            @Override
            public final void itemStateChanged(ItemEvent e) {
                // Returns early during programmatic updates so that a preset load never
                // recursively triggers another load.
                if (init) {
                    return;
                }
                QuickSettingsCSD item = (QuickSettingsCSD) jcobx_quickSettings.getSelectedItem();
                loadSettings(item.createSettings());
                // The selected index is persisted at once, so the next dialog opens with the same
                // preset chosen.
                prefs.putInt("csd_quick_settings_preset", jcobx_quickSettings.getSelectedIndex());
            }
        });
        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.anchor = GridBagConstraints.WEST;
        gbc1.fill = GridBagConstraints.HORIZONTAL;
        gbc1.gridy = 1;
        gbc1.gridwidth = 3;
        jp_settings.add(jcobx_quickSettings, gbc1);

        //-----------------      compose switch settings      -----------------//
        JSeparator jsep_settingsMode = new JSeparator();
        jsep_settingsMode.setOrientation(JSeparator.HORIZONTAL);
        gbc1.fill = GridBagConstraints.BOTH;
        gbc1.gridy = 2;
        gbc1.gridwidth = 3;
        gbc1.insets = new Insets(10, 0, 5, 0);
        jp_settings.add(jsep_settingsMode, gbc1);
        //-----------------      create custom settings radio button      -----------------//
        jrb_customSettings = new JRadioButton(Localizer.translate("CUSTOM_SETTINGS"));
        jrb_customSettings.setFont(boldFont);
        jrb_customSettings.setActionCommand("disable");
        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.anchor = GridBagConstraints.WEST;
        gbc2.insets = new Insets(0, -3, 5, 0);
        gbc2.gridwidth = 3;
        gbc2.gridy = 3;
        jp_settings.add(jrb_customSettings, gbc2);
        //-----------------     compose setting modes     -----------------//
        bg_settingMode = new ButtonGroup();
        bg_settingMode.add(jrb_quickSettings);
        bg_settingMode.add(jrb_customSettings);
        // One listener instance serves both radio buttons; its behaviour depends only on the
        // action command of the clicked button.
        SettingModeListener settingModeListener = dialog.new SettingModeListener();

        jrb_quickSettings.addActionListener(settingModeListener);
        jrb_customSettings.addActionListener(settingModeListener);

        // Create range selection for sfft calculation.
        // Two modes are available:
        // 1. The full irLength is taken by the sfft algorithm.
        // 2. The range between the time markers are taken by the sfft algorithm.
        JLabel jl_timeRange = new JLabel(Localizer.translate("ANALYSER_RANGE"));
        GridBagConstraints gbc3 = new GridBagConstraints();
        gbc3.anchor = GridBagConstraints.WEST;
        gbc3.gridy = 4;
        gbc3.insets = new Insets(0, 0, 0, 15);
        jp_settings.add(jl_timeRange, gbc3);
        String[] timeRanges = {Localizer.translate("COMPLETE_IR"), Localizer.translate("RANGE_FROM_TIME_MARKERS")};
        // Index 0 stands for the complete response and index 1 for the range between the time
        // markers; loadSettings, resetControls and onSelectionChanged all rely on this order when
        // mapping to and from the snap-time flag.
        jcobx_timeRange = new JComboBox(timeRanges);
        jcobx_timeRange.addItemListener(this);
        GridBagConstraints gbc6 = new GridBagConstraints();
        gbc6.fill = GridBagConstraints.HORIZONTAL;
        gbc6.gridx = 1;
        gbc6.gridy = 4;
        gbc6.gridwidth = 2;
        jp_settings.add(jcobx_timeRange, gbc6);

        //-----------------  smoothing coefefficient control    -----------------
        JLabel jl_smoothing = new JLabel(Localizer.translate("SMOOTHING"));
        gbc3.insets = labelInsets;
        gbc3.gridy = 5;
        jp_settings.add(jl_smoothing, gbc3);
        jcobx_Smoothing = new JComboBox(Carma4Defaults.smoothingFractions);
        jcobx_Smoothing.addItemListener(this);
        GridBagConstraints gbc7 = new GridBagConstraints();
        gbc7.anchor = GridBagConstraints.WEST;
        gbc7.insets = fieldInsets;
        gbc7.fill = GridBagConstraints.HORIZONTAL;
        gbc7.gridx = 1;
        gbc7.gridy = 5;
        jp_settings.add(jcobx_Smoothing, gbc7);

        //-----------------      FFT sample size control     -----------------//
        JLabel jl_fftSize = new JLabel(Localizer.translate("FFT_SIZE"));
        gbc3.gridy = 6;
        jp_settings.add(jl_fftSize, gbc3);
        jcobx_fftSize = new JComboBox(Carma4Defaults.windowSizes);
        jcobx_fftSize.addItemListener(this);
        gbc7.gridy = 6;
        jp_settings.add(jcobx_fftSize, gbc7);

        //--------------- rise time for each individual sft timeslice
        JLabel jl_riseTime = new JLabel(Localizer.translate("CSD_RISE_TIME"));
        gbc3.gridy = 7;
        jp_settings.add(jl_riseTime, gbc3);
        jsp_sfftRiseTime = new JSpinner();
        // The range 0 to 10000 samples allows a rise time of zero.
        jsp_sfftRiseTime.setModel(new SpinnerNumberModel(sfftRiseTime, 0, 10000, 1));
        jsp_sfftRiseTime.addChangeListener(new ChangeListener() {
            @Override
            public final void stateChanged(ChangeEvent e) {
                // The field is updated before onSelectionChanged runs, because that method reads
                // the field and not the spinner.
                sfftRiseTime = ((SpinnerNumberModel) jsp_sfftRiseTime.getModel()).getNumber().intValue();
                setMsLabel(sfftRiseTime, jl_sfftRiseTimeMs);
                onSelectionChanged();
            }
        });
        gbc7.gridy = 7;
        jp_settings.add(jsp_sfftRiseTime, gbc7);
        // The placeholder text only fixes the label's width through the preferred size set below;
        // setMsLabel supplies the real value.
        jl_sfftRiseTimeMs = new JLabel("200.000 ms");
        jl_sfftRiseTimeMs.setEnabled(false);
        jl_sfftRiseTimeMs.setFont(Carma4Defaults.smallFont);
        jl_sfftRiseTimeMs.setForeground(Carma4Defaults.gridColor);
        jl_sfftRiseTimeMs.setHorizontalAlignment(JLabel.LEFT);
        // Freezing the preferred size at the placeholder's size keeps the grid column from
        // resizing each time the millisecond text changes length.
        jl_sfftRiseTimeMs.setPreferredSize(
                new Dimension(jl_sfftRiseTimeMs.getPreferredSize().width,
                        jl_sfftRiseTimeMs.getPreferredSize().height));
        GridBagConstraints gbc10 = new GridBagConstraints();
        gbc10.insets = new Insets(5, 5, 0, 0);
        gbc10.anchor = GridBagConstraints.WEST;
        gbc10.gridx = 2;
        gbc10.gridy = 7;
        gbc10.weightx = 1;
        jp_settings.add(jl_sfftRiseTimeMs, gbc10);

        //--------------- block shift time for each individual sft timeslice
        JLabel jl_blockShift = new JLabel(Localizer.translate("CSD_FFT_BLOCK_SHIFT"));
        gbc3.gridy = 8;
        jp_settings.add(jl_blockShift, gbc3);
        jsp_blockShift = new JSpinner();
        // Lower bound 1, so the block shift is never zero samples.
        jsp_blockShift.setModel(new SpinnerNumberModel(blockShift, 1, 3000, 1));
        jsp_blockShift.addChangeListener(new ChangeListener() {
            @Override
            public final void stateChanged(ChangeEvent e) {
                blockShift = ((SpinnerNumberModel) jsp_blockShift.getModel()).getNumber().intValue();
                setMsLabel(blockShift, jl_blockShiftMs);
                onSelectionChanged();
            }
        });
        gbc7.gridy = 8;
        jp_settings.add(jsp_blockShift, gbc7);
        jl_blockShiftMs = new JLabel("500.000 ms");
        jl_blockShiftMs.setEnabled(false);
        jl_blockShiftMs.setFont(Carma4Defaults.smallFont);
        jl_blockShiftMs.setForeground(Carma4Defaults.gridColor);
        jl_blockShiftMs.setHorizontalAlignment(JLabel.LEFT);
        // Takes its size from the rise-time label, so both millisecond labels end up equally wide.
        jl_blockShiftMs.setPreferredSize(
                new Dimension(jl_sfftRiseTimeMs.getPreferredSize().width,
                        jl_sfftRiseTimeMs.getPreferredSize().height));
        gbc10.gridy = 8;
        jp_settings.add(jl_blockShiftMs, gbc10);

        //--------------- Number of time slices to display the SFT results
        JLabel jl_slices = new JLabel(Localizer.translate("CSD_SLICES"));
        gbc3.gridy = 9;
        jp_settings.add(jl_slices, gbc3);
        jsp_slices = new JSpinner();
        jsp_slices.setModel(new SpinnerNumberModel(slices, 10, 300, 10));
        jsp_slices.addChangeListener(new ChangeListener() {
            @Override
            public final void stateChanged(ChangeEvent e) {
                slices = ((SpinnerNumberModel) jsp_slices.getModel()).getNumber().intValue();
                onSelectionChanged();
            }
        });
        GridBagConstraints gbc9 = new GridBagConstraints();
        gbc7.gridy = 9;
        jp_settings.add(jsp_slices, gbc7);

        //-----------------    frequency block-----------------
        //    frequency range
        int xMin_hz = Carma4Settings.frequencyDomainXmin.getFMin();
        // Half the sample rate is the top of the spectrum; at 48000 Hz this gives 24000 Hz.
        int xMax_hz = fs >> 1;

        JLabel jl_visibleRange = new JLabel(Localizer.translate("VISIBLE_RANGE"));
        gbc3.gridy = 10;
        jp_settings.add(jl_visibleRange, gbc3);

        // The first two entries are the initial spinner values and the last two are the spinner
        // limits; here both pairs span the full range from the configured minimum frequency to
        // half the sample rate.
        int[] bounds = {xMin_hz, xMax_hz, xMin_hz, xMax_hz};
        fMin = bounds[0];
        fMax = bounds[1];
        //-----------------    frequency value-----------------
        jsp_fMin = new JSpinner(new SpinnerNumberModel(fMin, bounds[2], bounds[3], 10));
        jsp_fMin.addChangeListener(new ChangeListener() {

            @Override
            public final void stateChanged(ChangeEvent ce) {
                fMin = ((SpinnerNumberModel) jsp_fMin.getModel()).getNumber().intValue();
                // The field is always updated, but a change is applied only while the lower bound
                // stays below the upper one, so an inverted range is never passed to the analyser
                // or the view.
                if (fMin < fMax) {
                    onSelectionChanged();
                }
            }
        });
        //------------- spinner editor with decimal numbers (replaced below) ------------
        JSpinner.NumberEditor editor = new JSpinner.NumberEditor(jsp_fMin, "0.0");
        //------------- set spinner editor without decimal numbers ---------
        editor = new JSpinner.NumberEditor(jsp_fMin, "#####");
        // The "#####" pattern shows whole hertz with no decimals or grouping separators.
        jsp_fMin.setEditor(editor);
        GridBagConstraints gbc15 = new GridBagConstraints();
        gbc15.anchor = GridBagConstraints.WEST;
        gbc15.fill = GridBagConstraints.HORIZONTAL;
        gbc15.insets = new Insets(5, 0, 0, 0);
        gbc15.gridx = 1;
        gbc15.gridy = 10;
        jp_settings.add(jsp_fMin, gbc15);

        JPanel jp_f = new JPanel(new GridBagLayout());
        jl_dash = new JLabel("-");
        jl_dash.setEnabled(false);
        jl_dash.setBorder(new EmptyBorder(0, 5, 0, 5));
        GridBagConstraints gbc8 = new GridBagConstraints();
        jp_f.add(jl_dash, gbc8);
        jsp_fMax = new JSpinner(new SpinnerNumberModel(fMax, bounds[2], bounds[3], 10));
        jsp_fMax.addChangeListener(new ChangeListener() {

            @Override
            public final void stateChanged(ChangeEvent ce) {
                fMax = ((SpinnerNumberModel) jsp_fMax.getModel()).getNumber().intValue();
                // Mirrors the fMin check: a change is applied only when the upper bound stays
                // above the lower one.
                if (fMax > fMin) {
                    onSelectionChanged();
                }
            }
        });
        editor = new JSpinner.NumberEditor(jsp_fMax, "#####");
        jsp_fMax.setEditor(editor);
        gbc8.gridx = 1;

        jp_f.add(jsp_fMax, gbc8);

        GridBagConstraints gbc12 = new GridBagConstraints();
        gbc12.insets = new Insets(5, 0, 0, 0);
        gbc12.gridx = 2;
        gbc12.gridy = 10;
        gbc12.gridwidth = 1;
        gbc12.anchor = GridBagConstraints.WEST;

        // The dash and the upper spinner share a sub-panel in the third column, so the range reads
        // as "min - max" on one row.
        jp_settings.add(jp_f, gbc12);

        // components that are enabled only in custom settings mode
        customSettingsComponents = new Vector();
        customSettingsComponents.add(jcobx_timeRange);
        customSettingsComponents.add(jcobx_fftSize);
        customSettingsComponents.add(jcobx_Smoothing);

        customSettingsComponents.add(jsp_blockShift);
        customSettingsComponents.add(jl_blockShiftMs);

        customSettingsComponents.add(jsp_sfftRiseTime);
        customSettingsComponents.add(jl_sfftRiseTimeMs);

        customSettingsComponents.add(jsp_slices);

        customSettingsComponents.add(jsp_fMin);
        customSettingsComponents.add(jl_dash);
        customSettingsComponents.add(jsp_fMax);

        // apply composed panel to top panel 
        jp_top.add(jp_settings);

        // Set the controls selections in order to match the current state of the FFT analysis
        resetControls();

        // init is cleared only after the controls were filled by resetControls and sized by pack;
        // from now on every control change reaches the analyser through onSelectionChanged.
        this.pack();
        init = false;
        // The dialog is non-modal, so the main window stays usable while the plot updates.
        setModal(false);
    }

    /**
     * Converts a sample count into milliseconds with three decimals, for example 240 samples at
     * 48000 Hz gives 240 * 1000 / 48000 = "5.000" followed by the localized unit; Locale.US forces
     * a dot as the decimal separator.
     */
    private void setMsLabel(int samples, JLabel label) {
        float time = samples * 1000f / fs;
        String text = String.format(Locale.US, "%.3f", time) + " ";
        label.setText(text + Localizer.translate("UNIT_MS"));
    }

    /**
     * Handles "enable" (quick mode: applies the selected preset) and every other string (custom
     * mode: index -1), then stores the resulting index in the bottom panel and the preferences and
     * enables the custom controls only when that index is -1.
     */
    private void setSettingMode(String mode) {
        int index = jcobx_quickSettings.getSelectedIndex();
        if (mode.equals("enable")) {
            jcobx_quickSettings.setEnabled(true);
            jrb_quickSettings.setSelected(true);
            QuickSettingsCSD item = (QuickSettingsCSD) jcobx_quickSettings.getSelectedItem();
            // Selecting quick mode applies the preset at once, so the controls and the plot match
            // it without another user action.
            loadSettings(item.createSettings());
        } else {
            index = -1;
            jcobx_quickSettings.setEnabled(false);
            jrb_customSettings.setSelected(true);
        }

        bottomPanelCSD.setQuickSettingIndex(index);
        prefs.putInt("csd_quick_settings_preset", index);

        boolean enable = index == -1;
        for (Component c : (Vector<Component>) customSettingsComponents) {
            c.setEnabled(enable);
        }
        return;
    }

    /**
     * Refreshing first lets the data panel redraw with the final settings before the base class
     * closes the dialog.
     */
    @Override
    public final void closeDialog() {
        // The view is refreshed before the base class closes the dialog.
        dataPanel.refresh();
        super.closeDialog();
    }

    /**
     * Copies a preset into every control while init is held true, so none of the triggered
     * listeners applies a partial state; the previous init value is restored at the end and a
     * single onSelectionChanged then applies the full preset.
     */
    private void loadSettings(SpectrogramSettings spectrumParams) {
        boolean wasInit = init;
        init = true;
        // A snap-time preset picks index 1, the range between the time markers.
        jcobx_timeRange.setSelectedIndex(spectrumParams.isSnapTime() ? 1 : 0);
        String item = Integer.toString(spectrumParams.getSfftSize());
        // The FFT size is selected by its string form, so this matches only when the size appears
        // as text in Carma4Defaults.windowSizes.
        jcobx_fftSize.setSelectedItem(item);
        String smoothing = FractionUtil.fractionToString(spectrumParams.getSmoothing());
        jcobx_Smoothing.setSelectedItem(smoothing);
        sfftRiseTime = spectrumParams.getRiseTime();
        ((SpinnerNumberModel) jsp_sfftRiseTime.getModel()).setValue(sfftRiseTime);
        setMsLabel(sfftRiseTime, jl_sfftRiseTimeMs);
        // The preset's block shift is scaled from 48000 Hz to the measurement's rate so that it
        // covers the same time; for 240 samples at 44100 Hz this gives 240 * 44100 / 48000 =
        // 220.5, rounded to 221.
        blockShift = Math.round((float) spectrumParams.getBlockShift() * fs / 48000.0f);
        ((SpinnerNumberModel) jsp_blockShift.getModel()).setValue(blockShift);
        setMsLabel(blockShift, jl_blockShiftMs);
        slices = spectrumParams.getSlices();
        ((SpinnerNumberModel) jsp_slices.getModel()).setValue(slices);
        ((DataPanelCSD) dataPanel).setRangeAndUpdate(
                spectrumParams.getFreqMin(fs),
                spectrumParams.getFreqMax(fs),
                spectrumParams.getFloor());

        // The combo's current index is handed on to the bottom panel so that it records which
        // preset is in force.
        int row = jcobx_quickSettings.getSelectedIndex();
        ((BottomPanelCSD) dataPanel.getBottomPanel()).setQuickSettingIndex(row);
        int xMin_hz = Carma4Settings.frequencyDomainXmin.getFMin();
        float fMinHz = spectrumParams.getFreqMin(xMin_hz);
        float fMaxHz = spectrumParams.getFreqMax(fs);
        // The preset's floor becomes the yMin that onSelectionChanged later passes to the data
        // panel and stores in custom mode.
        yMin = (int) spectrumParams.getFloor();
        ((SpinnerNumberModel) jsp_fMin.getModel()).setValue(Math.round(fMinHz));
        ((SpinnerNumberModel) jsp_fMax.getModel()).setValue(Math.round(fMaxHz));
        ((DataPanelCSD) dataPanel).setRangeAndUpdate(
                spectrumParams.getRawFreqMin(),
                spectrumParams.getRawFreqMax(),
                spectrumParams.getFloor());

        // init is restored to its previous value before the single onSelectionChanged call, so
        // the analyser and view receive the complete preset in one update.
        init = wasInit;
        // Does nothing when init was already true on entry, for example while another loadSettings
        // call is running.
        onSelectionChanged();
    }

    /**
     * Puts the dialog back in step with the current state: mode and preset come from the bottom
     * panel, the FFT controls from the Analyser singleton, and the frequency spinners from the
     * data panel's current range.
     */
    public final void resetControls() {
        int quickSettingsIndex = bottomPanelCSD.getQuickSettingIndex();
        // -1 in the bottom panel marks custom mode; any other value is taken as a preset index and
        // restored into the combo before quick mode is applied.
        if (quickSettingsIndex == -1) {
            setSettingMode("disable");
        } else {
            jcobx_quickSettings.setSelectedIndex(quickSettingsIndex);
            setSettingMode("enable");
        }
        // The analyser values are read after the mode is set, so the controls end up showing the
        // analyser's actual state.
        Analyser analyser = Analyser.getInstance();
        jcobx_timeRange.setSelectedIndex(analyser.isSfftSnapTime() ? 1 : 0);
        String item = Integer.toString(analyser.getSfftSize());
        jcobx_fftSize.setSelectedItem(item);
        String smoothing = FractionUtil.fractionToString(analyser.getSfftSmoothing());
        jcobx_Smoothing.setSelectedItem(smoothing);
        sfftRiseTime = analyser.getSfftRiseTime();
        ((SpinnerNumberModel) jsp_sfftRiseTime.getModel()).setValue(sfftRiseTime);
        setMsLabel(sfftRiseTime, jl_sfftRiseTimeMs);
        blockShift = analyser.getSfftOverlap();
        ((SpinnerNumberModel) jsp_blockShift.getModel()).setValue(blockShift);
        setMsLabel(blockShift, jl_blockShiftMs);
        slices = analyser.getSfftSlices();
        ((SpinnerNumberModel) jsp_slices.getModel()).setValue(slices);
        int xMin_hz = Carma4Settings.frequencyDomainXmin.getFMin();
        int sSpinnerLeftValueHz = Math.round(DataPanelCSD.minFrequency);
        // The lower spinner is never set below the configured minimum frequency, which also covers
        // a stored value of -1 for the full range.
        sSpinnerLeftValueHz = Math.max(sSpinnerLeftValueHz, xMin_hz);
        ((SpinnerNumberModel) jsp_fMin.getModel()).setValue(sSpinnerLeftValueHz);

        int sSpinnerRightValueHz = Math.round(DataPanelCSD.maxFrequency);
        // -1 means the full range and maps to half the sample rate; other values are capped there,
        // so with fs 48000 a stored 30000 becomes 24000 and a stored 8000 stays 8000.
        sSpinnerRightValueHz = sSpinnerRightValueHz == -1 ? (fs >> 1) : Math.min(sSpinnerRightValueHz, (fs >> 1));
        ((SpinnerNumberModel) jsp_fMax.getModel()).setValue(sSpinnerRightValueHz);
    }

    @Override
    public final void onSelectionChanged() {
        // Every listener runs through this guard, so nothing is sent to the analyser or the view
        // while init is true.
        if (!init) {
            Analyser analyser = Analyser.getInstance();
            analyser.setSfftSnapTime(jcobx_timeRange.getSelectedIndex() == 1);
            // The combo items are strings, so the FFT size is parsed back to an int.
            analyser.setSfftSize(Integer.parseInt(jcobx_fftSize.getSelectedItem().toString()));
            analyser.setSfftSmoothing(FractionUtil.stringToFraction(jcobx_Smoothing.getSelectedItem().toString()));
            analyser.setSfftSlices(slices);
            analyser.setSfftOverlap(blockShift);
            analyser.setSfftRiseTime(sfftRiseTime);

            int xMin_hz = Carma4Settings.frequencyDomainXmin.getFMin();
            int xMax_hz = fs >> 1;
            // -1 marks the full range bound
            float fMinValueHz = fMin == xMin_hz ? -1 : fMin;
            float fMaxValueHz = fMax == xMax_hz ? -1 : fMax;

            //---------------------------------------------------    
            // save user defined frequency range on change
            //---------------------------------------------------    
            prefs.putInt("csd_user_fmax", Math.round(fMaxValueHz));

            // The lower bound and the floor are persisted only in custom mode, when the
            // quick-settings combo is disabled, so preset values do not overwrite the user's own
            // range.
            if (!jcobx_quickSettings.isEnabled()) {
                // save user defined frequency range on change
                prefs.putInt("csd_user_fmin", Math.round(fMinValueHz));
                prefs.putInt("csd_user_fmax", Math.round(fMaxValueHz));
                prefs.putInt("csd_user_ymin", Math.round(yMin));
            }
            ((DataPanelCSD) dataPanel).setRangeAndUpdate(fMinValueHz, fMaxValueHz, yMin);
            // The refresh is done here as well, so the panel redraws after each applied change and
            // not only when the dialog closes.
            dataPanel.refresh();
        }
    }

    /**
     * Inner class bound to the enclosing dialog; it turns the radio buttons' action commands into
     * setSettingMode calls.
     */
    final class SettingModeListener implements ActionListener {

        private PlotSettingsDialogCSD dialog;

        SettingModeListener() {
            dialog = PlotSettingsDialogCSD.this;
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            final String sCommand = e.getActionCommand();
            // The command is "enable" for the quick-settings button and "disable" for the custom
            // button, as set in the constructor.
            dialog.setSettingMode(sCommand);
        }
    }
}
