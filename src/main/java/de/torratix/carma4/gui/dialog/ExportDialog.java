/*
 * Shows export settings and lets the user pick the channels and overplots to export, then returns
 * all choices in one shared SessionState. Four static factory methods each build the dialog with a
 * numeric type (1 impulse response, 2 frequency response of a CarmaMeasurement, 4 and 5 for a
 * SpectrumAnalyser), show it, and return the session state if OK was confirmed or null otherwise.
 * The constructor builds only the panels that suit that type. Every control writes its value
 * straight into static fields, so the next dialog starts with the last choices. The OK handler
 * collects the checkbox selections into the shared state, validates them, copies the settings into
 * that state's preferences and closes the dialog, while Cancel disposes it without setting the
 * result flag.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.math.AnalyserMath;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.measurement.Measurement2;
import de.torratix.carma4.core.measurement.SpectrumAnalyser;
import de.torratix.carma4.core.util.SessionState;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JSpinner.NumberEditor;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The dialog type decides which panels appear: 1 shows only the normalize option, values above 1
 * show the format settings, values below 5 add the overplot selection, and values below 4 also add
 * the channel selection and the phase choice.
 */
public class ExportDialog extends TorratixDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Its channel and overplot lists fill the selection checkboxes, and its sample rate bounds the
     * frequency spinners; the OK handler reads its overplot list again to turn checkbox indices
     * back into overplot objects.
     */
    protected Measurement2 meas;
    /**
     * Created by the first dialog and reused by every later one, so all exports share one
     * SessionState whose lists and flags survive between dialogs; getResult hands out this same
     * object.
     */
    private static SessionState exportInfo = null;
    /**
     * One JCheckBox per measurement channel, in channel-list order; it is built only for types
     * below 4.
     */
    private Vector channelCheckboxVector;
    private JCheckBox jcbx_exportAllChannels;
    private JCheckBox jcbx_exportAllOverplots;
    /**
     * One JCheckBox per overplot, whose action command holds the overplot's index in
     * meas.getOverplotList().
     */
    private Vector ovpCheckboxVector;
    private JCheckBox jcbx_normalizeIR;
    private JTextArea jta_comment;
    private JSpinner jsp_offset, jsp_fMin, jsp_fMax, jsp_dataPoints;
    private JComboBox jcobx_phase, jcobx_locale, jcobx_delimiter;
    private int dialogType = 0;
    private JCheckBox jcbx_exportInfoAndComment;

    // dialog settings shared between instances
    private static String comment = "";
    /**
     * 100 dB acts as the non-SPL default and is switched to 0 dB when an SPL measurement opens the
     * dialog while the value still equals 100.
     */
    private static double offsetDb = 100.0;
    /**
     * Frequency bounds in Hz, clamped against half the measurement's sample rate each time the
     * frequency spinners are built.
     */
    private static int fMin = 20;
    private static int fMax = 20000;
    /**
     * Kept inside the spinner range of 20 to 2048 because only that spinner and its Default button
     * change it.
     */
    private static int dataPointCount = 450;
    /**
     * Positions in the phase, decimal-symbol and delimiter combo boxes, used to restore the
     * previous choice as the initial selection.
     */
    private static int phaseTypeIndex = 1;
    private static int decimalSymbolIndex = 0;
    private static int delimiterIndex = 0;    
    /**
     * Controls both whether info and comment are exported and whether the comment area is enabled.
     */
    private static boolean exportInfoAndComment = true;
    /**
     * The preferences receive the chosen string itself, not its index.
     */
    private static final String [] decimalSymbols = new String[]{".", ","};
   
    /**
     * Set only by the OK handler after all checks pass; while it is false, getResult returns null.
     */
    private boolean result = false;

    /**
     * Type 2 is the frequency-response export with decimal symbol, delimiter, comment, frequency
     * range, offset, data points, phase, and channel and overplot selection; the result is read
     * once showDialog returns.
     */
    public static SessionState exportFrd(TorratixFrame frame, CarmaMeasurement measurement) {
        ExportDialog dialog = new ExportDialog(frame, measurement, 2);
        dialog.showDialog();
        SessionState exportState;
        exportState = dialog.getResult();
        return exportState;
    }

    /**
     * Type 1 shows only the normalize checkbox and the channel and overplot selection, so OK
     * stores just the normalize flag besides the selections.
     */
    public static SessionState exportImpulseResponse(TorratixFrame frame, CarmaMeasurement measurement) {
        ExportDialog dialog = new ExportDialog(frame, measurement, 1);
        dialog.showDialog();
        SessionState exportState;
        exportState = dialog.getResult();
        return exportState;
    }

    /**
     * Type 4 offers frequency range, offset and data points but no phase and no channel list; only
     * overplots can be selected.
     */
    public static SessionState exportFrdMeasurement(TorratixFrame frame, SpectrumAnalyser analyser) {
        ExportDialog dialog = new ExportDialog(frame, analyser, 4);
        dialog.showDialog();
        SessionState exportState;
        exportState = dialog.getResult();
        return exportState;
    }
    
    /**
     * Type 5 offers only format, comment and offset settings, with no data points, no phase and no
     * selection pane, so OK collects no selection.
     */
    public static SessionState exportSplMeasurement(TorratixFrame frame, SpectrumAnalyser analyser) {
        ExportDialog dialog = new ExportDialog(frame, analyser, 5);
        dialog.showDialog();
        SessionState exportState;
        exportState = dialog.getResult();
        return exportState;
    }

    // Create the GUI 
    private ExportDialog(Frame frame, Measurement2 meas, int type) {

        super(frame, Localizer.translate("EXPORT"), true);

        // the dialog type selects which settings are shown
        dialogType = type;
        this.meas = meas;
        
        // Creating it only once keeps the selections of earlier exports, because every later
        // dialog works on the same object.
        if (exportInfo == null)
            exportInfo = new SessionState();
        
        // Final reference that lets the anonymous listeners reach this instance's fields.
        final ExportDialog dialog = this;
        this.setLayout(new BorderLayout());

        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.setBorder(new EmptyBorder(10, 10, 0, 10));



        // Types above 1 get the format settings panel, and type 1 gets the amplitude panel in the
        // else branch.
        if (dialogType > 1) {


            JPanel settingsPane = new JPanel(new GridBagLayout());

            String title;
            // The border title is FRD_SETTINGS for type 2, ZMA_SETTINGS for type 6 and the generic
            // SETTINGS text for the others.
            if (dialogType == 2)
                title = Localizer.translate("FRD_SETTINGS");
            else if (dialogType == 6)
                title = Localizer.translate("ZMA_SETTINGS");
            else
                title = Localizer.translate("SETTINGS");
            
            
            settingsPane.setBorder(createTitledBorder(title, Carma4Defaults.smallFont));

            GridBagConstraints c;

            // GridBagLayout row counter; each post-increment moves the following controls to a new
            // row, so the rows follow the order in which the optional blocks below are added.
            int lineNumber = 0;

            JLabel decimalLabel = new JLabel(Localizer.translate("DECIMAL_SYMBOL"));                
            decimalLabel.setBorder(new EmptyBorder(0, 0, 0, 10));
            c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0;
            c.gridy = lineNumber;
            c.gridwidth = 1;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.insets = new Insets(5, 0, 0, 10);
            settingsPane.add(decimalLabel, c);

            jcobx_locale = new JComboBox(decimalSymbols);
            jcobx_locale.setFont(Carma4Defaults.boldFont);
            // Restores the symbol from the previous dialog, since decimalSymbolIndex changes only
            // on OK.
            jcobx_locale.setSelectedIndex(decimalSymbolIndex);
            ((JLabel)jcobx_locale.getRenderer()).setHorizontalAlignment(JLabel.CENTER);
            c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.gridx = 1;
            c.gridy = lineNumber;
            c.gridwidth = 1;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(5, 0, 0, 0);
            settingsPane.add(jcobx_locale, c);

            JLabel delimiterLabel = new JLabel(Localizer.translate("DELIMITER"));
            c = new GridBagConstraints();
            c.insets = new Insets(5, 10, 0, 10);
            c.gridx = 3;
            c.gridy = lineNumber;
            c.gridwidth = 1;
            c.anchor = GridBagConstraints.EAST;
            settingsPane.add(delimiterLabel, c);

            // The tab and space entries are translated labels, while comma and semicolon are
            // literal characters; the OK handler stores whichever string is shown.
            String [] delimiterArray = new String[]{Localizer.translate("DELIMITER_TAB"),
                        Localizer.translate("DELIMITER_SPACE"), ",", ";"};
            jcobx_delimiter = new JComboBox(delimiterArray);
            jcobx_delimiter.setFont(Carma4Defaults.boldFont);
            
            jcobx_delimiter.setSelectedIndex(delimiterIndex);
            ((JLabel)jcobx_delimiter.getRenderer()).setHorizontalAlignment(JLabel.CENTER);
            c = new GridBagConstraints();
            c.insets = new Insets(5, 0, 0, 0);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 4;
            c.gridy = lineNumber++;
            c.anchor = GridBagConstraints.EAST;
            settingsPane.add(jcobx_delimiter, c);



            jcbx_exportInfoAndComment = new JCheckBox(Localizer.translate("EXPORT_INFO_AND_COMMENT"));
            // The listener uses jta_comment, which is created further down; it runs only after
            // setSelected below changes the state, and by then the text area exists.
            jcbx_exportInfoAndComment.addItemListener(new ItemListener() {
                @Override
                public final void itemStateChanged(ItemEvent e) {

                    exportInfoAndComment = e.getStateChange() == ItemEvent.SELECTED;
                    jta_comment.setEnabled(exportInfoAndComment);
                }
            ;
            });
            
            c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(10, -5, 0, 0);
            c.gridx = 1;
            c.gridwidth = 3;
            c.gridy = lineNumber++;
            settingsPane.add(jcbx_exportInfoAndComment, c);
            
            
            JLabel commentLabel = new JLabel(Localizer.translate("COMMENT"));
            c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0;
            c.gridy = lineNumber;
            c.gridwidth = 1;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.insets = new Insets(0, 0, 0, 10);
            settingsPane.add(commentLabel, c);

            jta_comment = new JTextArea();
            // Restores the comment saved by the last OK.
            jta_comment.setText(comment);
            jta_comment.setRows(4);
            jta_comment.setLineWrap(true);
            jta_comment.setWrapStyleWord(true);
            JScrollPane scroll = new JScrollPane();
            scroll.setViewportView(jta_comment);

            c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.gridx = 1;
            c.gridy = lineNumber++;
            c.gridwidth = 4;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(0, 0, 0, 0);
            settingsPane.add(scroll, c);

            // set selection state for "export comment" checkbox
            jcbx_exportInfoAndComment.setSelected(exportInfoAndComment);


            // Type 5 gets only the offset row here, while types 2 and 4 get a frequency-range row
            // plus an offset row in the next branch.
            if (dialogType == 5) {
                JLabel offsetLabel = new JLabel(Localizer.translate("OFFSET_DB"));
                c = new GridBagConstraints();
                c.insets = new Insets(5, 0, 0, 5);
                c.gridx = 0;
                c.gridy = lineNumber;
                c.gridwidth = 1;
                c.anchor = GridBagConstraints.WEST;
                settingsPane.add(offsetLabel, c);

                // An SPL measurement starts at 0 dB unless the offset was already changed away
                // from the 100 dB default; for example, a stored 100.0 becomes 0.0, while a stored
                // 94.0 stays.
                if (meas.isSplMeasurement() && offsetDb == 100.0)
                    offsetDb = 0.0;
                
                jsp_offset = new JSpinner();
                // The range is -20 to 160 dB in 0.1 steps, and SpinnerNumberModel throws
                // IllegalArgumentException if the initial value lies outside it; this holds
                // because only this spinner and the Default buttons set offsetDb.
                jsp_offset.setModel(new SpinnerNumberModel(offsetDb, -20.0, 160.0, 0.1));
                jsp_offset.addChangeListener(new ChangeListener() {
                    @Override
                    public final void stateChanged(ChangeEvent e) {
                        offsetDb = ((SpinnerNumberModel)jsp_offset.getModel()).getNumber().doubleValue();
                    }
                });
                
                // The "0.0" pattern shows one decimal place.
                NumberEditor ne = new JSpinner.NumberEditor(jsp_offset, "0.0");
                jsp_offset.setEditor(ne);                    
                jsp_offset.setPreferredSize(new Dimension(95, jsp_offset.getPreferredSize().height - 2));
                c = new GridBagConstraints();
                c.insets = new Insets(5, 0, 0, 0);
                c.gridx = 1;
                c.gridy = lineNumber;
                c.anchor = GridBagConstraints.WEST;
                settingsPane.add(jsp_offset, c);

                JButton defaultButton = new JButton(Localizer.translate("DEFAULT"));
                defaultButton.addActionListener(new ActionListener() {
                    @Override
                    public final void actionPerformed(final ActionEvent e) {
                        // The default depends on the measurement kind, 0 dB for SPL and 100 dB
                        // otherwise; setValue then fires the change listener, which stores the
                        // same value again.
                        offsetDb = dialog.meas.isSplMeasurement() ? 0.0 : 100.0;
                        jsp_offset.setValue(offsetDb);
                    }
                });
                c = new GridBagConstraints();
                c.insets = new Insets(5, 0, 0, 0);
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridx = 4;
                c.gridy = lineNumber++;
                c.anchor = GridBagConstraints.EAST;
                settingsPane.add(defaultButton, c);

            }
            else if (dialogType == 2 || dialogType == 4) {
                //  frequency range
                JLabel frequencyLabel = new JLabel(Localizer.translate("FREQUENCY_RANGE"));
                c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = lineNumber;
                c.anchor = GridBagConstraints.NORTHWEST;
                c.insets = new Insets(5, 0, 0, 10);
                settingsPane.add(frequencyLabel, c);

                // default min, default max, spinner min, spinner max
                int[] minMax = new int[]{20, meas.getFs() / 2, 0, meas.getFs() / 2};

                // Both spinners use the range 0 to fs/2, so the stored values must fit before the
                // models are built; for example, with fs 32000 a stored fMin of 20000 drops to
                // 16000. minMax holds the default minimum, default maximum, spinner minimum and
                // spinner maximum, in that order.
                fMin = Math.min(fMin, minMax[3]);
                // Steps of 5 Hz; the listener stores each edit and checks it against fMax, showing
                // an error when the lower bound exceeds the upper bound.
                jsp_fMin = new JSpinner(new SpinnerNumberModel(fMin, minMax[2], minMax[3], 5));
                jsp_fMin.setPreferredSize(new Dimension(95, jsp_fMin.getPreferredSize().height));
                jsp_fMin.addChangeListener(new ChangeListener() {
                    @Override
                    public final void stateChanged(ChangeEvent e) {
                        fMin = ((SpinnerNumberModel)jsp_fMin.getModel()).getNumber().intValue();
                        validateFrequencyRange();
                    }
                });
                // The "#####" pattern shows whole Hz without grouping separators.
                NumberEditor ne = new JSpinner.NumberEditor(jsp_fMin, "#####");
                jsp_fMin.setEditor(ne);

                c = new GridBagConstraints();
                c.insets = new Insets(5, 0, 0, 0);
                c.gridx = 1;
                c.gridy = lineNumber;
                c.anchor = GridBagConstraints.WEST;
                settingsPane.add(jsp_fMin, c);

                JLabel dash = new JLabel("-");
                dash.setBorder(new EmptyBorder(0, 5, 0, 5));
                c = new GridBagConstraints();
                c.insets = new Insets(5, 0, 0, 0);
                c.gridx = 2;
                c.gridy = lineNumber;
                settingsPane.add(dash, c);

                // Above 48 kHz an untouched 20 kHz default is raised to 40 kHz, and then any value
                // beyond fs/2 falls back to 20 kHz or to fs/2 if that is lower; for example, fs
                // 96000 gives 40000, which stays, fs 44100 keeps 20000, and fs 32000 turns 20000
                // into 16000.
                if (meas.getFs() > 48000 && fMax == 20000) {
                    fMax = 40000;
                }
                
                if (fMax > meas.getFs() / 2)
                    fMax = Math.min(20000, meas.getFs() / 2);
               
                // Steps of 10 Hz within the same 0 to fs/2 range as fMin.
                jsp_fMax = new JSpinner(new SpinnerNumberModel(fMax, minMax[2], minMax[3], 10));
                jsp_fMax.setPreferredSize(new Dimension(95, jsp_fMin.getPreferredSize().height));
                jsp_fMax.addChangeListener(new ChangeListener() {
                    @Override
                    public final void stateChanged(ChangeEvent e) {
                        fMax = ((SpinnerNumberModel)jsp_fMax.getModel()).getNumber().intValue();
                        validateFrequencyRange();
                    }
                });
                ne = new JSpinner.NumberEditor(jsp_fMax, "#####");
                jsp_fMax.setEditor(ne);

                c = new GridBagConstraints();
                c.insets = new Insets(5, 0, 0, 10);
                c.gridx = 3;
                c.gridy = lineNumber;
                c.gridwidth = 1;
                c.anchor = GridBagConstraints.WEST;
                settingsPane.add(jsp_fMax, c);

                JButton defaultButton = new JButton(Localizer.translate("DEFAULT"));
                defaultButton.addActionListener(new ActionListener() {
                    @Override
                    public final void actionPerformed(final ActionEvent e) {
                        // Resets to 20 Hz and fs/2, for example 24000 for fs 48000. Both fields
                        // are assigned before either setValue, so the listeners fired by setValue
                        // validate the final pair.
                        fMin = minMax[0];
                        fMax = minMax[1];
                        jsp_fMin.setValue(fMin);
                        jsp_fMax.setValue(fMax);
                       validateFrequencyRange();
                    }
                });
               
                c = new GridBagConstraints();
                c.insets = new Insets(5, 0, 0, 0);
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridx = 4;
                c.gridy = lineNumber++;
                c.anchor = GridBagConstraints.EAST;
                settingsPane.add(defaultButton, c);



                // offset dB
                // ---------------------------------------------------
                JLabel offsetLabel = new JLabel(Localizer.translate("OFFSET_DB"));
                c = new GridBagConstraints();
                c.insets = new Insets(5, 0, 0, 0);
                c.gridx = 0;
                c.gridy = lineNumber;
                c.gridwidth = 1;
                c.anchor = GridBagConstraints.WEST;
                settingsPane.add(offsetLabel, c);

                // Same SPL default rule as in the type 5 block.
                if (meas.isSplMeasurement() && offsetDb == 100.0)
                    offsetDb = 0.0;
                
                jsp_offset = new JSpinner();
                jsp_offset.setModel(new SpinnerNumberModel(offsetDb, -20.0, 160.0, 0.1));
                jsp_offset.addChangeListener(new ChangeListener() {
                    @Override
                    public final void stateChanged(ChangeEvent e) {
                        offsetDb = ((SpinnerNumberModel)jsp_offset.getModel()).getNumber().doubleValue();
                    }
                });
                ne = new JSpinner.NumberEditor(jsp_offset, "0.0");
                jsp_offset.setEditor(ne);
                jsp_offset.setPreferredSize(new Dimension(95, jsp_offset.getPreferredSize().height - 2));
                c = new GridBagConstraints();
                c.insets = new Insets(5, 0, 0, 0);
                c.gridx = 1;
                c.gridy = lineNumber;
                c.anchor = GridBagConstraints.WEST;
                settingsPane.add(jsp_offset, c);

                defaultButton = new JButton(Localizer.translate("DEFAULT"));
                defaultButton.addActionListener(new ActionListener() {
                    @Override
                    public final void actionPerformed(final ActionEvent e) {
                        offsetDb = dialog.meas.isSplMeasurement() ? 0.0 : 100.0;
                        jsp_offset.setValue(offsetDb);
                    }
                });
                c = new GridBagConstraints();
                c.insets = new Insets(5, 0, 0, 0);
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridx = 4;
                c.gridy = lineNumber++;
                c.anchor = GridBagConstraints.EAST;
                settingsPane.add(defaultButton, c);          
            }
            
            // data points
            if (dialogType != 5) {
                // The data points row appears for every settings type except 5.
                JLabel dataLabel = new JLabel(Localizer.translate("DATA_POINTS"));
                c = new GridBagConstraints();
                c.insets = new Insets(5, 0, 0, 0);
                c.gridx = 0;
                c.gridy = lineNumber;
                c.gridwidth = 1;
                c.anchor = GridBagConstraints.WEST;
                settingsPane.add(dataLabel, c);

                jsp_dataPoints = new JSpinner();
                // Range 20 to 2048 in steps of 10; the Default button below restores 450.
                jsp_dataPoints.setModel(new SpinnerNumberModel(dataPointCount, 20, 2048, 10));
                jsp_dataPoints.addChangeListener(new ChangeListener() {
                    @Override
                    public final void stateChanged(ChangeEvent e) {
                        dataPointCount = ((SpinnerNumberModel)jsp_dataPoints.getModel()).getNumber().intValue();
                    }
                });
                NumberEditor ne = new JSpinner.NumberEditor(jsp_dataPoints, "#####");
                jsp_dataPoints.setEditor(ne);

                jsp_dataPoints.setPreferredSize(new Dimension(95, jsp_dataPoints.getPreferredSize().height - 2));
                c = new GridBagConstraints();
                c.insets = new Insets(5, 0, 0, 0);
                c.gridx = 1;
                c.gridy = lineNumber;
                c.anchor = GridBagConstraints.WEST;
                settingsPane.add(jsp_dataPoints, c);

               JButton defaultButton = new JButton(Localizer.translate("DEFAULT"));
                defaultButton.addActionListener(new ActionListener() {
                    @Override
                    public final void actionPerformed(final ActionEvent e) {
                        dataPointCount = 450;
                        jsp_dataPoints.setValue(dataPointCount);
                    }
                });
                c = new GridBagConstraints();
                c.insets = new Insets(5, 0, 0, 0);
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridx = 4;
                c.gridy = lineNumber++;
                c.anchor = GridBagConstraints.EAST;
                settingsPane.add(defaultButton, c);                
            }
            
            // phase
            if (dialogType < 4) {
                // The phase row exists only for types 2 and 3, since the enclosing block already
                // requires a type above 1.
                JLabel phaseLabel = new JLabel(Localizer.translate("PHASE"));
                c = new GridBagConstraints();
                c.insets = new Insets(5, 0, 0, 0);
                c.gridx = 0;
                c.gridy = lineNumber;
                c.gridwidth = 1;
                c.anchor = GridBagConstraints.WEST;
                settingsPane.add(phaseLabel, c);

                // The combo items are the PhaseType constants in declaration order, so
                // phaseTypeIndex is a position in values().
                AnalyserMath.PhaseType[] phaseTypes = AnalyserMath.PhaseType.values();
                jcobx_phase = new JComboBox(phaseTypes);
                jcobx_phase.setMaximumRowCount(phaseTypes.length);

                // Registered before the initial selection is set, so setSelectedIndex may fire it,
                // and it stores the same index again.
                jcobx_phase.addActionListener(new ActionListener() {
                    @Override
                    public final void actionPerformed(ActionEvent e) {
                        phaseTypeIndex = jcobx_phase.getSelectedIndex();
                    }
                });



                // Restores the previous phase choice; an index outside the number of constants
                // would make JComboBox throw IllegalArgumentException.
                jcobx_phase.setSelectedIndex(phaseTypeIndex);
                c = new GridBagConstraints();
                c.fill = GridBagConstraints.BOTH;
                c.gridx = 1;
                c.gridy = lineNumber;
                c.gridwidth = 3;
                c.insets = new Insets(5, 0, 0, 10);
                c.anchor = GridBagConstraints.WEST;
                settingsPane.add(jcobx_phase, c);
            }
                
            contentPane.add(settingsPane, BorderLayout.NORTH);
            contentPane.add(Box.createVerticalStrut(10), BorderLayout.CENTER);
        } else {

            // Type 1 only: an amplitude panel holding the normalize checkbox, whose state is read
            // only by the OK handler.
            JPanel ampPane = new JPanel(new GridBagLayout());
            ampPane.setBorder(createTitledBorder(Localizer.translate("AMPLITUDE"), Carma4Defaults.smallFont));
            jcbx_normalizeIR = new JCheckBox(Localizer.translate("NORMALIZE"));

            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(0, 0, 0, 15);
            c.gridy = 0;
            ampPane.add(jcbx_normalizeIR, c);

            // fillLabelEnd
            JLabel fillLabel = new JLabel();
            // An empty label with full weight takes the spare space, so the checkbox stays at the
            // top left.
            c = new GridBagConstraints();
            c.gridwidth = 1;
            c.weighty = 1.0;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.BOTH;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.gridx = 0;
            c.gridy = 1;
            ampPane.add(fillLabel, c);
            contentPane.add(ampPane, BorderLayout.NORTH);
            contentPane.add(Box.createVerticalStrut(10), BorderLayout.CENTER);
        }

        // The selection panel exists for types up to 4; type 5 has none, which is why the OK
        // handler skips collecting selections for it.
        if (dialogType < 5) {

            JPanel outputPane = new JPanel(new GridLayout());
            outputPane.setBorder(createTitledBorder(Localizer.translate("SELECTION"), Carma4Defaults.smallFont));
            GridBagConstraints c;


            // --------------------------------------------------------------------------------------
            // Channels
            // --------------------------------------------------------------------------------------

            JPanel chanListPane = new JPanel(new GridBagLayout());
            c = new GridBagConstraints();
            int lineNumber = 0;

            JLabel fillLabel;
            JSeparator sep = new JSeparator();
            sep.setOrientation(JSeparator.HORIZONTAL);            
            fillLabel = new JLabel();

            // The channel column appears only for types below 4, so type 4 shows just the
            // overplots.
            if (dialogType < 4) {
                jcbx_exportAllChannels = new JCheckBox(Localizer.translate("EXPORT_ALL_CHANNELS"));
                // While selected, export-all disables each individual channel box, and clearing it
                // enables them again; the boxes keep their checked state, which
                // collectChannelSelection ignores while export-all is set.
                jcbx_exportAllChannels.addItemListener(new ItemListener() {
                    @Override
                    public final void itemStateChanged(ItemEvent e) {
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            for (Enumeration enumeration = dialog.channelCheckboxVector.elements(); enumeration.hasMoreElements();) {
                                JCheckBox jcbx = (JCheckBox)enumeration.nextElement();
                                jcbx.setEnabled(!true);
                            }
                        } else {
                            for (Enumeration enumeration = dialog.channelCheckboxVector.elements(); enumeration.hasMoreElements();) {
                                JCheckBox jcbx = (JCheckBox)enumeration.nextElement();
                                jcbx.setEnabled(!false);
                            }
                        }
                    }
                });



                c.fill = GridBagConstraints.BOTH;
                c.insets = new Insets(0, 0, 0, 15);
                c.gridy = lineNumber++;
                chanListPane.add(jcbx_exportAllChannels, c);

                c.fill = GridBagConstraints.HORIZONTAL;			
                c.gridy = lineNumber++;
                c.insets = new Insets(5, 0, 0, 20);
                chanListPane.add(sep, c);
                c.insets = new Insets(0, 0, 0, 15);                

                // Must be filled before the end of the constructor, where setSelected on the
                // export-all box fires the listener that walks this vector.
                dialog.channelCheckboxVector = new Vector();
                JCheckBox jcbx;
                String name;                        
                // Names chosen in the previous export; a channel box starts checked when its name
                // is in this list.
                ArrayList activeList = exportInfo.getPrimaryList();                

                List channels = meas.getChannelList();            
                for (int i = 0; i < channels.size(); i++) {
                    name = ((CarmaChannel)channels.get(i)).getName();
                    // The label is the translated name and the action command is the raw name, so
                    // collectChannelSelection stores untranslated names that match the restore
                    // check here.
                    jcbx = new JCheckBox(Localizer.translate(name));
                    jcbx.setActionCommand(name);
                    jcbx.setSelected(activeList.contains(name));
                    c.gridy = lineNumber++;
                    chanListPane.add(jcbx, c);
                    dialog.channelCheckboxVector.add(jcbx);
                }


                c = new GridBagConstraints();
                c.gridwidth = 1;
                c.weighty = 1.0;
                c.weightx = 1.0;
                c.fill = GridBagConstraints.BOTH;
                c.anchor = GridBagConstraints.NORTHWEST;
                c.gridx = 0;
                c.gridy = lineNumber;
                chanListPane.add(fillLabel, c);

                outputPane.add(chanListPane);

                Dimension d = new Dimension(2, 14);
                sep = new JSeparator();
                sep.setOrientation(JSeparator.VERTICAL);
                sep.setPreferredSize(d);
            }
            // --------------------------------------------------------------------------------------
            // Overplots
            lineNumber = 0;
            // The second column reuses chanListPane and lineNumber for the overplot list, which
            // every type below 5 gets.
            chanListPane = new JPanel(new GridBagLayout());

            jcbx_exportAllOverplots = new JCheckBox(Localizer.translate("EXPORT_ALL_OVERPLOTS"));
            jcbx_exportAllOverplots.addItemListener(new ItemListener() {
                @Override
                public final void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        for (Enumeration enumeration = dialog.ovpCheckboxVector.elements(); enumeration.hasMoreElements();) {
                            JCheckBox jcbx = (JCheckBox)enumeration.nextElement();
                            jcbx.setEnabled(!true);
                        }
                    } else {
                        for (Enumeration enumeration = dialog.ovpCheckboxVector.elements(); enumeration.hasMoreElements();) {
                            JCheckBox jcbx = (JCheckBox)enumeration.nextElement();
                            jcbx.setEnabled(!false);
                        }
                    }
                }
            });
            c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(0, 0, 0, 15);
            c.gridy = lineNumber++;
            chanListPane.add(jcbx_exportAllOverplots, c);

            sep = new JSeparator();
            sep.setOrientation(JSeparator.HORIZONTAL);            
            c.fill = GridBagConstraints.HORIZONTAL;			
            c.gridy = lineNumber++;
            c.insets = new Insets(5, 0, 0, 20);
            chanListPane.add(sep, c);
            c.insets = new Insets(0, 0, 0, 15);
            
            dialog.ovpCheckboxVector = new Vector();
            JCheckBox jcbx;
            int i;
            CarmaOverplot op;
            String name;
            // Overplot objects selected in the previous export; a box starts checked when this
            // list contains the same overplot by equals.
            ArrayList activeList = exportInfo.getSecondaryList();
            
            List channels = meas.getOverplotList();
            for (i = 0; i < channels.size(); i++) {
                op = (CarmaOverplot)channels.get(i);
                name = op.getName();
                jcbx = new JCheckBox(name);
                // The index as action command lets collectOverplotSelection map a checked box back
                // to the overplot at that position, which relies on the overplot list keeping its
                // order while the dialog is open.
                jcbx.setActionCommand("" + i);
                jcbx.setSelected(activeList.contains(op));

                c.gridy = lineNumber++;
                chanListPane.add(jcbx, c);
                dialog.ovpCheckboxVector.add(jcbx);
            }
            // With no overplots, the export-all box is disabled and cannot be toggled.
            jcbx_exportAllOverplots.setEnabled(channels.size() > 0);

            fillLabel = new JLabel();
            c = new GridBagConstraints();
            c.gridwidth = 1;
            c.weighty = 1.0;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.BOTH;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.gridx = 0;
            c.gridy = lineNumber;
            chanListPane.add(fillLabel, c);
            

            outputPane.add(chanListPane);
            contentPane.add(outputPane, BorderLayout.SOUTH);

        }
        this.add(contentPane, BorderLayout.CENTER);


        JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        buttonPane.setBorder(new EmptyBorder(10, 10, 10, 10));


        JButton jbtn_ok = new JButton(Localizer.translate("OK"));
        jbtn_ok.setFont(jbtn_ok.getFont().deriveFont(jbtn_ok.getFont().getStyle() | Font.BOLD));
        jbtn_ok.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                                
                // Selections are written into exportInfo before the no-data check, so if that
                // check fails the new lists are already stored in the shared state while the
                // dialog stays open.
                if (dialog.dialogType < 5){
                    dialog.collectOverplotSelection();                    
                    if (dialog.dialogType < 4) {
                        dialog.collectChannelSelection();
                        // Types below 4 refuse to close while exportInfo reports no data after
                        // collection, showing an error message instead.
                        if (!exportInfo.hasData()) {
                            MainWindowController.getInstance().showMessage(Localizer.translate("EXPORT_ERROR_NO_CHANNEL"), Localizer.translate("ERROR"), JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    }
                }
                if (dialog.dialogType > 1) {
                    // Only types 2 and 4 have frequency spinners; a reversed range shows the error
                    // and keeps the dialog open.
                    if ((dialog.dialogType == 2 || dialog.dialogType == 4) && !validateFrequencyRange())
                        return;
                    // Every setting goes into the shared state's preferences, including those
                    // whose controls this type does not show, so type 5 still writes the stored
                    // fMin, fMax, data points and phase.
                    TorratixPrefs prefs = exportInfo.getPrefs();
                    // The static copy restores this text in the next dialog.
                    comment = jta_comment.getText();
                    prefs.put("comment", jta_comment.getText());
                    prefs.putDouble("offset", offsetDb);
                    prefs.putInt("fmin", fMin);
                    prefs.putInt("fmax", fMax);
                    prefs.putInt("dataPoints", dataPointCount);
                    prefs.putInt("phaseType", phaseTypeIndex);
                    // Passes the info-and-comment flag through setChanged.
                    exportInfo.setChanged(exportInfoAndComment);
                    
                    // The indices are kept to restore the combo boxes, but the preferences get the
                    // displayed strings, so the delimiter is stored as its label, translated for
                    // tab and space.
                    decimalSymbolIndex = jcobx_locale.getSelectedIndex();
                    String decimalSymbol = (String)jcobx_locale.getSelectedItem();
                    prefs.put("decimalSymbol", decimalSymbol);

                    delimiterIndex = jcobx_delimiter.getSelectedIndex();
                    String delimiter = (String)jcobx_delimiter.getSelectedItem();
                    prefs.put("delimiter", delimiter);

                } 
                else {
                    // Type 1 stores only the normalize flag.
                    TorratixPrefs prefs = exportInfo.getPrefs();
                    prefs.putBoolean("normalize", jcbx_normalizeIR.isSelected());
                }

                // The flag is set just before closing, so getResult returns the shared state only
                // on this path.
                dialog.result = true;
                dialog.closeDialog();
            }
        });

        buttonPane.add(jbtn_ok);

        JButton jbtn_cancel = new JButton(Localizer.translate("CANCEL"));
        jbtn_cancel.setFont(jbtn_ok.getFont());
        jbtn_cancel.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                // Cancel disposes without setting result, so the factory methods return null.
                dialog.dispose();
            }
        });
        buttonPane.add(jbtn_cancel);

        this.add(buttonPane, BorderLayout.SOUTH);

        // Restored last, after both checkbox vectors exist, because setSelected fires the
        // export-all listeners that walk them; a stored true disables the individual boxes right
        // away.
        if (dialogType < 4)
            jcbx_exportAllChannels.setSelected(exportInfo.isEnabled());
        if (dialogType < 5)
            jcbx_exportAllOverplots.setSelected(exportInfo.isActive());
    }

    /**
     * Returns the shared exportInfo object itself after OK and null otherwise, so callers must
     * check for null before reading it.
     */
    private SessionState getResult() {
        if (result)
            return exportInfo;
        
        return null;
    }

    /**
     * Static because it reads only the static fMin and fMax; equal bounds pass, and each failure
     * shows a message, which includes failures raised by spinner listeners during editing.
     */
    public static boolean validateFrequencyRange() {
        if (fMax < fMin) {
            MainWindowController.getInstance().showMessage(Localizer.translate("FREQUENCY_INVALID"), "ERROR", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }
    
    // collect selected channels
    protected final void collectChannelSelection() {
        JCheckBox jcbx;
        ArrayList channelList = new ArrayList();
        String name;

        // With export-all set, every channel name of the measurement is taken regardless of the
        // checkboxes; otherwise the action commands of the checked boxes are taken, in list order.
        // The result replaces the primary list, and the export-all flag is stored so the next
        // dialog restores both.
        if (this.jcbx_exportAllChannels.isSelected()) {
            List channels = this.meas.getChannelList();            
            for (int i = 0; i < channels.size(); i++) {
                name = ((CarmaChannel)channels.get(i)).getName();
                channelList.add(name);                
            }
        } 
        else {
            for (Enumeration e = channelCheckboxVector.elements(); e.hasMoreElements();) {
                jcbx = (JCheckBox)e.nextElement();

                if (jcbx.isSelected())
                    channelList.add(jcbx.getActionCommand());
            }
        }
        exportInfo.setPrimaryList(channelList);
        exportInfo.setEnabled(jcbx_exportAllChannels.isSelected());    
    }

    /**
     * Builds the list of overplot objects to export and stores it, together with the export-all
     * flag, in the shared state, replacing the previous secondary list.
     */
    protected final void collectOverplotSelection() {
        JCheckBox jcbx;
        int i;
        ArrayList channelList = new ArrayList();
        List channels = meas.getOverplotList();            
        CarmaOverplot op;
        
        // Export-all takes every overplot, so with no overplots the stored list ends up empty.
        if (jcbx_exportAllOverplots.isSelected()) {          
            for (i = 0; i < channels.size(); i++) {
                op = (CarmaOverplot)channels.get(i);                          
                channelList.add(op);
            }
        } 
        else {
            for (Enumeration e = ovpCheckboxVector.elements(); e.hasMoreElements();) {
                jcbx = (JCheckBox)e.nextElement();
                if (jcbx.isSelected()) {
                    // Parses the index stored as the action command; for example, "2" selects
                    // channels.get(2).
                    i = Integer.valueOf(jcbx.getActionCommand()).intValue();        
                    op = (CarmaOverplot)channels.get(i);                          
                    channelList.add(op);
                }
            }
        }
        exportInfo.setSecondaryList(channelList);
        exportInfo.setActive(jcbx_exportAllOverplots.isSelected());        
    }
}
