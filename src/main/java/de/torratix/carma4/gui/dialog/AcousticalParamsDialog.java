/*
 * Shows a non-modal dialog with a table of acoustical parameters for one channel of a measurement:
 * one row per AcousticalParameter, and one column per octave-band frequency plus a final linear
 * column. The constructor builds a channel selector, an octave-band selector, a label table used
 * as the row header, the result table, a hidden warning label and the export and close buttons,
 * then calls resetTableModel and refreshResults. refreshResults starts a ResultsWorker, which
 * fills the package-private values array off the event thread and, in done, calls fillTable and
 * shows a warning when the measurement's dynamic range is below 24. Changing the band range goes
 * through OctaveBandListener, which updates the shared Analyser setting before columns are rebuilt
 * and results recomputed.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.action.ExportTxtAction;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.math.AcousticalParameter;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.component.CarmaTableModel;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.rcp.java.ThemeColors;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.UIResource;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import org.pushingpixels.substance.api.ColorSchemeAssociationKind;
import org.pushingpixels.substance.api.ComponentState;
import org.pushingpixels.substance.api.SubstanceColorScheme;
import org.pushingpixels.substance.api.renderers.SubstanceDefaultTableCellRenderer;
import org.pushingpixels.substance.internal.painter.HighlightPainterUtils;
import org.pushingpixels.substance.internal.utils.SubstanceColorSchemeUtilities;

public class AcousticalParamsDialog extends TorratixDialog {

    private static final long serialVersionUID = 6781952237246551623L;

    private CarmaTableModel myModel;

    private JComboBox jcobx_Channels;
    private String[] columnNames;
    /**
     * Result matrix written by ResultsWorker.doInBackground and read by fillTable from done. Row 0
     * is never displayed, and row i holds the values for parameter i-1. It is null until the first
     * computation finishes, which fillTable treats as nothing to show.
     */
    double[][] values;

    private AcousticalParamsDialog( Frame owner, CarmaMeasurement meas) {
        super(owner, Localizer.translate("ACOUSTICAL_PARAMETERS_ISO3382"), true);
        // The super call asks for a modal dialog, and this turns it non-modal so the owner window
        // stays usable while the dialog is open.
        this.setModal(false);
        this.meas = meas;
        // Final alias so the anonymous listeners below can reach the dialog rather than their own
        // instance.
        final AcousticalParamsDialog dialog = this;
        localePoint = new DecimalFormatSymbols(Carma4Settings.locale);
        // Starts on the first channel; the public constructor overrides this afterwards.
        channelIndex = 0;

        JPanel header = new JPanel(new BorderLayout(0, 0));
        header.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
        JPanel channelPanel = new JPanel(new GridBagLayout());
        JLabel channelLabel = new JLabel();
        channelLabel.setHorizontalAlignment(SwingConstants.LEFT);
        channelLabel.setText(Localizer.translate("CHANNEL"));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(0,0,0,5);
        channelPanel.add(channelLabel, c);
        List<CarmaChannel> l = meas.getChannelList();
        String[] diagramNames = new String[l.size()];
        for (int i = 0; i < l.size(); i++) {
            // Entries keep the order of getChannelList, so the combo's selected index is used
            // directly as the channel index.
            diagramNames[i] = Localizer.translate(l.get(i).getName());
        }

        jcobx_Channels = new JComboBox<String>(diagramNames);
        jcobx_Channels.addItemListener(new ItemListener() {
            @Override
            public final void itemStateChanged(ItemEvent e) {
                // A selection change also fires a DESELECTED event for the old item; ignoring it
                // gives one recomputation per change.
                if (e.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }
                channelIndex = dialog.jcobx_Channels.getSelectedIndex();
                refreshResults();
            }
        });
        c = new GridBagConstraints();
        c.insets = new Insets(0, 0, 0, 20);
        channelPanel.add(jcobx_Channels, c);
        header.add(channelPanel, BorderLayout.WEST);

        JPanel octavePanel = new JPanel(new GridBagLayout());
        JLabel octaveLabel = new JLabel(Localizer.translate("OCTAVE_BAND_RANGE"));
        c = new GridBagConstraints();
        c.insets = new Insets(0,0,0,5);
        octavePanel.add(octaveLabel, c);

        String[] octaveBand = new String[2];
        octaveBand[0] = Localizer.translate("FULL_OCTAVE_BAND_RANGE");
        octaveBand[1] = Localizer.translate("ONE_THIRD_OCTAVE_BAND_RANGE");

        jcobx_octaveBandRange = new JComboBox<String>(octaveBand);
        ((JLabel)(jcobx_octaveBandRange.getRenderer())).setHorizontalAlignment(SwingConstants.CENTER);
        jcobx_octaveBandRange.setMaximumRowCount(2);
        jcobx_octaveBandRange.addItemListener(new OctaveBandListener(dialog));

        // Preselects the band range currently held by the shared Analyser. The listener is already
        // attached, so if that index is not 0 it fires and queues a second resetTableModel and
        // refreshResults after the constructor's own; at index 0 no event fires.
        int selectedItem = Analyser.getInstance().getOctaveBandRange();
        jcobx_octaveBandRange.setSelectedIndex(selectedItem);
        octavePanel.add(jcobx_octaveBandRange);
        header.add(octavePanel, BorderLayout.EAST);

        dialog.getContentPane().add(header, BorderLayout.NORTH);

        // Central panel
        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBorder(new EmptyBorder(new Insets(5,10,0,10)));

        // Row labels
        DefaultTableModel rows = new DefaultTableModel(0, 1) {

            private static final long serialVersionUID = 2610360247203564385L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // One label row per AcousticalParameter, with row k labelled by parameter k. This matches
        // fillTable, which skips values row 0 and puts values[k+1] in table row k.
        int rowNum = AcousticalParameter.values().length;
        Object param;
        for (int i = (1); i < (rowNum+1); i++) {
            param = AcousticalParameter.getLabel(i - 1);
            Object[] newrow = { param };
            rows.addRow(newrow);
        }

        JTable rowLabels = new JTable(rows);
        // RowNumberRenderer draws every label cell like a table header cell.
        rowLabels.setDefaultRenderer(Object.class, new RowNumberRenderer());

        // Main table
        jt_acousticalParams = new JTable();
        jt_acousticalParams.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jt_acousticalParams.setDefaultRenderer(Object.class, new AcousticalTableRenderer());
        jt_acousticalParams.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        JLabel filler = new JLabel();
        FontMetrics fm = filler.getFontMetrics(filler.getFont());
        int fontHeight = fm.getHeight();
        // The label table copies this height further down so its rows line up with the result
        // rows.
        jt_acousticalParams.setRowHeight(fontHeight + 2); // Add 2 pixels
        for (int i = 0; i < jt_acousticalParams.getColumnCount(); i++) {
            TableColumn tc = jt_acousticalParams.getColumnModel().getColumn(i);
            tc.setMinWidth(70);
            tc.setMaxWidth(70);
            tc.setPreferredWidth(70);
        }
        // The viewport height shows all rowNum rows without vertical scrolling. The width is fixed
        // at 656 px while each column is 70 px with auto-resize off, so only about nine columns
        // fit and further columns scroll horizontally.
        jt_acousticalParams.setPreferredScrollableViewportSize(new Dimension(
                656, jt_acousticalParams.getRowHeight() * rowNum));
        JScrollPane sp = new JScrollPane(jt_acousticalParams);

        // Label table
        rowLabels.setIntercellSpacing(new Dimension(0, 0));
        Dimension d = rowLabels.getPreferredScrollableViewportSize();
        d.width = rowLabels.getPreferredSize().width;
        rowLabels.setPreferredScrollableViewportSize(d);
        rowLabels.setRowHeight(jt_acousticalParams.getRowHeight());
        sp.setRowHeaderView(rowLabels);

        centerPanel.add(sp, BorderLayout.CENTER);

        warningLabel = new JLabel();
        warningLabel.setBorder(new EmptyBorder(5,5,5,5));
        warningLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // Stays hidden until ResultsWorker finds an insufficient dynamic range.
        warningLabel.setVisible(false);
        centerPanel.add(warningLabel, BorderLayout.SOUTH);

        dialog.getContentPane().add(centerPanel, BorderLayout.CENTER);

        JPanel actionPanel = new JPanel();
        actionPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5 , 0));
        actionPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // ResultsWorker disables this button when the dynamic range is insufficient.
        jb_export = new JButton(new ExportTxtAction("EXPORT_TXT_FILE", 2));
        actionPanel.add(jb_export);

        JButton b_close = new JButton(Localizer.translate("CLOSE"));
        b_close.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                dialog.closeDialog();
            }
        });
        actionPanel.add(b_close);
        dialog.getContentPane().add(actionPanel, BorderLayout.SOUTH);
        // pack sizes the dialog from the preferred sizes set above. ResultsWorker packs again when
        // it reveals the warning, because the dialog cannot be resized by hand.
        dialog.setResizable(false);
        dialog.pack();
        // The model must exist before the first computation so that fillTable has columns to write
        // into.
        this.resetTableModel();
        this.refreshResults();
    }

    /**
     * Opens the dialog on a given channel. The private constructor has already started a
     * computation for channel 0. Selecting a different index fires the channel listener and starts
     * a second computation for that channel; for channel 0 no event fires and the first run
     * stands.
     */
    public AcousticalParamsDialog(TorratixFrame parent, CarmaMeasurement meas, int channel) {
        this(parent, meas);
        channelIndex = channel;
        jcobx_Channels.setSelectedIndex(channel);
    }

    /**
     * Rebuilds the model from the Analyser's current band frequencies: one column per frequency,
     * titled with its number, plus a last linear column. For example, frequencies {125, 250} give
     * columns "125", "250" and the translated LINEAR label. The placeholder rows are replaced by
     * fillTable. Widths are applied again because setting a new model recreates the table's
     * columns, which drops the earlier 70 px limits.
     */
    final void resetTableModel()
    {
        int[] frequencies = Analyser.getInstance().getOctaveBandFrequencies();
        columnNames = new String[frequencies.length + 1];
        for (int i = 0; i < frequencies.length; i++) {
            columnNames[i] = String.valueOf(frequencies[i]);
        }
        columnNames[columnNames.length - 1] = Localizer.translate("LINEAR");
        int rows = AcousticalParameter.values().length + 4;
        int columns = columnNames.length;
        Object[][] entries = new Object[rows][columns];
        myModel = new CarmaTableModel(entries, columnNames);
        jt_acousticalParams.setModel(myModel);
        for (int i = 0; i < jt_acousticalParams.getColumnCount(); i++) {
            TableColumn tc = jt_acousticalParams.getColumnModel().getColumn(i);
            tc.setMinWidth(70);
            tc.setMaxWidth(70);
            tc.setPreferredWidth(70);
        }
    }

    /**
     * Shows the glass pane and the main window's progress message, then runs the computation in a
     * ResultsWorker, whose done method hides both again.
     */
    public final void refreshResults()
    {
        getGlassPane().setVisible(true);
        final MainWindowController mwc = MainWindowController.getInstance();
        mwc.setProgress(true, Localizer.translate("GENERATING_RESULTS"));

        ResultsWorker rw = new ResultsWorker(this);
        rw.execute();
    }

    /**
     * Replaces all model rows with formatted results: values[i] becomes table row i-1, formatted
     * with the pattern from AcousticalParameter.getFormat(i-1) and the locale's decimal symbols.
     * Double.MAX_VALUE, which ResultsWorker uses to blank results, is shown as "-". Returns
     * without change while values is null.
     */
    public final void fillTable()
    {
        if (values == null) {
            return;
        }
        myModel.setRowCount(0);
        // The "###" pattern is replaced row by row through applyPattern; only the decimal symbols
        // set here carry over to every row.
        DecimalFormat myFormatter = new DecimalFormat("###");
        myFormatter.setDecimalFormatSymbols(localePoint);
        for (int i = 1; i < values.length; i++) {
            Object[] newRow = new Object[values[i].length + 1];
            myFormatter.applyPattern(AcousticalParameter.getFormat(i - 1));
            for (int j = 0; j < values[i].length; j++) {
                double val = values[i][j];
                newRow[j] = val == Double.MAX_VALUE ? "-" : myFormatter.format(val);
            }
            myModel.addRow(newRow);
        }

    }

    /**
     * Centers every cell's text and gives odd rows the theme's selection colour, so the rows are
     * striped.
     */
    class AcousticalTableRenderer extends SubstanceDefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if(row % 2 != 0){
                l.setBackground(ThemeColors.selectionColor);
            }
            setHorizontalAlignment(SwingConstants.CENTER);
            return this;
        }
    }

    /**
     * Label painted with the Substance highlight colours of a table header, so row labels look
     * like header cells.
     */
    protected static class RowHeaderLabel extends JLabel implements UIResource  {

        private static final long serialVersionUID = -564817126258147422L;
        protected JTableHeader header;

        public RowHeaderLabel(JTableHeader header) {
            this.header = header;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D graphics = (Graphics2D) g.create();
            // The enabled colour scheme is used only when both the header and its table are
            // enabled; otherwise the disabled one is used.
            ComponentState currState = ComponentState.DISABLED_UNSELECTED;
            if (this.header.isEnabled() && this.header.getTable().isEnabled()) {
                currState = ComponentState.ENABLED;
            }
            SubstanceColorScheme headerScheme = SubstanceColorSchemeUtilities
                    .getColorScheme(this.header,
                            ColorSchemeAssociationKind.HIGHLIGHT, currState);
            SubstanceColorScheme headerBorderScheme = SubstanceColorSchemeUtilities
                    .getColorScheme(this.header,
                            ColorSchemeAssociationKind.HIGHLIGHT_BORDER,
                            currState);
            // The highlight fills the whole label first and the text is painted over it. Both draw
            // on a copy of the graphics, which is disposed so the caller's graphics state is
            // untouched.
            HighlightPainterUtils.paintHighlight(graphics, null, this,
                    new Rectangle(0, 0, this.getWidth(), this.getHeight()),
                    0.0f, null, headerScheme, headerBorderScheme);
            super.paintComponent(graphics);
            graphics.dispose();
        }
    }

    /**
     * Renders each label cell as a new RowHeaderLabel tied to the label table's header. Only the
     * text is copied from the standard rendering, so selection and focus styling from super is not
     * shown.
     */
    private class RowNumberRenderer extends SubstanceDefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        public RowNumberRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            JTableHeader header = table.getTableHeader();
            JLabel headerCellRenderer = new RowHeaderLabel(header);
            headerCellRenderer.setBorder(new EmptyBorder(new Insets(1, 5, 1, 2)));
            headerCellRenderer.setText(l.getText());
            return headerCellRenderer;
        }
    }
    /**
     * These fields are package-private so that ResultsWorker and OctaveBandListener can read and
     * update them.
     */
    CarmaMeasurement meas;
    int channelIndex;
    JComboBox jcobx_octaveBandRange;
    JTable jt_acousticalParams;
    JLabel warningLabel;
    JButton jb_export;
    DecimalFormatSymbols localePoint;
}
