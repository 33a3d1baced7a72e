/*
 * Builds a window that edits a KSD loudspeaker's settings over a serial port and keeps its
 * controls in step with the speaker's connection state. A card layout switches between an error
 * screen, which has retry and close buttons, and a main screen. The main screen holds gain, DCA
 * volume, delay and shelf spinners, a frequency plot and an EQ band table. Spinner edits go to the
 * speaker as text commands, but only once a connected speaker's values have been loaded and the
 * init flag cleared. The attached speaker and the chosen port index are static, so every frame
 * instance shares them and keeps them between openings.
 */
package de.torratix.carma4.gui.component.ksd;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.action.GenerateIrAction;
import de.torratix.carma4.core.action.ksd.KsdFramePresetAction;
import de.torratix.carma4.core.data.CarmaEqChannel;
import de.torratix.carma4.core.data.ksd.KsdLoudspeaker;
import de.torratix.carma4.core.data.ksd.KsdLoudspeaker.KsdConnectionState;
import de.torratix.carma4.core.data.ksd.KsdLoudspeaker.KsdListener;
import de.torratix.carma4.core.data.ksd.KsdTableModelEq;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.LoudspeakerManager;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.action.ksd.ShowKsdAboutAction;
import de.torratix.carma4.gui.component.CenterTableCellRenderer;
import de.torratix.carma4.gui.dialog.ksd.KsdDialog;
import de.torratix.carma4.gui.images.ImageLoader;
import de.torratix.carma4.gui.panels.freq.DataPanelFreqKsdEq;
import de.torratix.tools.SystemTools;
import de.torratix.tools.gui.TorratixBaseWindow;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSpinner.DefaultEditor;
import javax.swing.JTable;
import javax.swing.SpinnerListModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;

import org.pushingpixels.substance.api.DecorationAreaType;
import org.pushingpixels.substance.api.SubstanceLookAndFeel;

/**
 * A swing frame with tools to configure a KSD loudspeaker connected via a COM port.
 */
public class KsdFinalFrFrame extends JFrame implements KsdListener, DataPanelFreqKsdEq.Refreshable {
  private static final long serialVersionUID = 1L;
  private CarmaMeasurement currentMeasurement;
  /**
   * Table model for the EQ band table; it starts as a default model and is replaced by the
   * speaker's own model on each CONNECTED refresh.
   */
  KsdTableModelEq carmaTableModelEq;
  private JTable jtable;

  private CardLayout cardLayout;
  private JPanel cardPanel;

  /**
   * Speaker currently attached, static so every frame instance and ResetLoudspeakerListener see
   * the same one; null until the first connectLoudspeaker call.
   */
  static KsdLoudspeaker loudspeaker = null;

  private JSpinner jsp_gain;
  private JSpinner jsp_dcaVolume;
  private JSpinner jsp_delayMs;
  private JSpinner jsp_delayMeter;
  private JSpinner jsp_lowShelf;
  private JSpinner jsp_highShelf;
  private JLabel jl_error;
  /**
   * Shared manager that scans ports and hands out the speaker for a port name; it is fetched
   * lazily by the first constructor call and then reused.
   */
  private static LoudspeakerManager portManager;

  /**
   * True while spinner values are set from code, so their change listeners update the view without
   * sending commands back to the speaker. It starts true and is first cleared after a CONNECTED
   * refresh, so edits made before any connection are not sent.
   */
  private boolean init = true;
  private JComboBox jcobx_comPort;
  private JButton jb_sendCarmaEq;
  DataPanelFreqKsdEq dataPanelFreqKsdEq;
  /**
   * Combo index of the last chosen port, static so a rebuilt port list or a new frame reselects
   * the same position when the list is long enough.
   */
  private static int selectedPortIndex = 0;
  /**
   * Chooses the layout: when false, the action row gains an apply-measurement button and the lower
   * bar a close button.
   */
  private boolean standalone = true;

  public KsdFinalFrFrame() {
    super(Localizer.translate("KSD_BM_TOOLS")); //$NON-NLS-1$
    if (portManager == null) {
      portManager = LoudspeakerManager.getInstance();
    }
    // syncAll is called on every construction, before the port list is read further down.
    portManager.syncAll();

    final KsdFinalFrFrame frame = this;
    // Placeholder model built from the default band edges and weights, so the table has columns
    // before any speaker connects; configureColumnWidths needs at least five of them.
    this.carmaTableModelEq = new KsdTableModelEq(null, new CarmaEqChannel(1, Carma4Defaults.bandEdges, Carma4Defaults.bandWeights).getEqBands(), true);
    // Lets the frequency panel call refresh() on this frame.
    DataPanelFreqKsdEq.registerRefreshable(this);

    cardLayout = new CardLayout();
    // The first card added is the error screen and the second is the main screen;
    // updateConnectionView relies on that order through first() and last().
    cardPanel = new JPanel(cardLayout);

    {
      // add error screen
      JPanel panel_search = new JPanel(new BorderLayout(0, 0));
      panel_search.setBorder(new EmptyBorder(10, 0, 10, 0));
      jl_error = new JLabel();
      final Font font_bold = jl_error.getFont().deriveFont(jl_error.getFont().getStyle() | Font.BOLD);
      // Initial text only; updateConnectionView overwrites it for each named connection state.
      jl_error.setText(Localizer.translate("CHANNEL"));
      jl_error.setHorizontalAlignment(SwingConstants.CENTER);
      jl_error.setFont(font_bold);
      panel_search.add(jl_error, BorderLayout.CENTER);

      JPanel panel_error_button = new JPanel();
      panel_error_button.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
      panel_error_button.setBorder(new EmptyBorder(10, 10, 10, 10));
      final JButton jb_retry = new JButton(Localizer.translate("RETRY"));
      jb_retry.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Rescans, then pauses half a second on the event thread before reading the result; if
          // the sleep is cut short, the interrupt flag is restored.
          portManager.scanPorts();
          try {
            Thread.sleep(500);
          } catch (InterruptedException e2) {
            Thread.currentThread().interrupt();
          }
          // refresh the port list if the speaker is not connected
          if (loudspeaker != null && loudspeaker.getConnectionState().ordinal() < KsdLoudspeaker.KsdConnectionState.CONNECTED.ordinal()) {
            frame.refreshPortList();
          }
          // Attaches to whatever port the combo now shows, even if it is unchanged, so the card
          // and error text follow the new state.
          connectLoudspeaker(portManager.getLoudspeaker(jcobx_comPort.getSelectedItem()));
        }
      });
      panel_error_button.add(jb_retry);

      // Close
      final JButton jb_close = new JButton(Localizer.translate("CLOSE")); //$NON-NLS-1$
      jb_close.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          shutdown();
        }
      });
      panel_error_button.add(jb_close);

      panel_search.add(panel_error_button, BorderLayout.SOUTH);
      cardPanel.add(panel_search);
    }

    {
      // add connect screen
      JPanel panel_main_upper = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();

      JPanel panel_left = new JPanel(new GridBagLayout());
      Font font_bold = new JLabel("").getFont().deriveFont(new JLabel("").getFont().getStyle() | Font.BOLD);

      // reset loudspeaker button
      final JButton jb_resetLoudspeaker = new JButton(Localizer.translate("RESET_LOUDSPEAKER_EQ"));
      // The reset work lives in a separate listener class, which acts only while a speaker is
      // attached.
      jb_resetLoudspeaker.addActionListener(new ResetLoudspeakerListener(frame));
      {
        final GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 5, 5, 0);
        panel_left.add(jb_resetLoudspeaker, gridBagConstraints);
      }

      {
        // add load and save buttons
        final JPanel panel_left_actions = new JPanel(new BorderLayout(0, 0));
        final JPanel panel_actions;
        if (!standalone) {
          // Three columns leave room for the extra apply button; the standalone layout uses two,
          // for load and save.
          panel_actions = new JPanel(new GridLayout(0, 3, 5, 5));
          this.jb_sendCarmaEq = new JButton(Localizer.translate("APPLY_CARMA_EQ"));
          this.jb_sendCarmaEq.addActionListener(new ActionListener() {
            private int selectedChannel;

            @Override
            public void actionPerformed(ActionEvent e) {
              // Reset on each click, so a channel chosen earlier does not carry over.
              selectedChannel = 0;
              // This only informs the user when the selected band of channel 0 is not in KSD mode;
              // applying still goes ahead.
              if (currentMeasurement != null && !currentMeasurement.getChannel(0).getEq().getSelectedEqBand().isKSD_MODE()) {
                JOptionPane.showMessageDialog(frame, "<html>" + Localizer.translate("NORMAL_CARMA_MEASUREMENT_INFO") + "</html>", Localizer.translate("INFO"),
                    JOptionPane.INFORMATION_MESSAGE);
              }
              // A single-channel measurement uses channel 0. With several channels the dialog
              // picks one, and a negative result skips applying.
              if (currentMeasurement != null && currentMeasurement.getChannelCount() > 1) {
                selectedChannel = KsdDialog.chooseChannel(frame, Localizer.translate("KSD_BM_TOOLS"), currentMeasurement);
              }
              if (selectedChannel >= 0) {
                applyEqSettings(currentMeasurement.getChannel(selectedChannel).getEq().getEqBands(), true);
              }
            }
          });
          {
            final GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(0, 5, 0, 0);
            panel_actions.add(this.jb_sendCarmaEq);
          }
        } else {
          panel_actions = new JPanel(new GridLayout(0, 2, 5, 5));
        }
        panel_actions.setBorder(new EmptyBorder(5, 5, 5, 5));

        // set load preset type.
        JButton jb_load_file = new JButton(new KsdFramePresetAction("KSD_BTN_LOAD_SETTING", frame));
        panel_actions.add(jb_load_file);

        JButton jb_save_file = new JButton(new KsdFramePresetAction("KSD_BTN_SAVE_SETTING", frame));
        panel_actions.add(jb_save_file);

        panel_left_actions.add(panel_left, BorderLayout.WEST);
        panel_left_actions.add(panel_actions, BorderLayout.CENTER);
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(10, 0, 0, 10);
        gbc.gridwidth = 2;
        panel_main_upper.add(panel_left_actions, gbc);
      }

      {
        // add loudspeaker fields
        JPanel panel_left_loudspeaker = new JPanel(new GridBagLayout());
        String ksd_title_left = Localizer.translate("LOUDSPEAKER_SETTINGS");
        Font title_font = Carma4Defaults.smallFont;
        TitledBorder tb_jp_left = new TitledBorder(ksd_title_left);
        tb_jp_left.setTitleFont(title_font);
        CompoundBorder cb_jp_left = new CompoundBorder(tb_jp_left, new EmptyBorder(5, 5, 5, 5));
        panel_left_loudspeaker.setBorder(cb_jp_left);

        GridBagConstraints gbcField;

        // add gain
        JLabel jl_gain = new JLabel(Localizer.translate("GAIN"));
        jl_gain.setFont(font_bold);
        jl_gain.setHorizontalAlignment(SwingConstants.LEFT);
        gbcField = new GridBagConstraints();
        gbcField.anchor = GridBagConstraints.WEST;
        gbcField.insets = new Insets(0, 0, 0, 0);
        gbcField.gridx = 0;
        gbcField.gridy = 0;
        panel_left_loudspeaker.add(jl_gain, gbcField);

        // Entries run from "-31.0 dB" to "6.0 dB" in 0.5 steps, 75 in all. Any value set must
        // match one entry's text exactly, because SpinnerListModel rejects anything else.
        jsp_gain = createSpinner(buildValueList(-31, 6, 0.5, " dB", false, "%.1f"));
        jsp_gain.getModel().setValue("0.0 dB");
        jsp_gain.addChangeListener(new ChangeListener() {

          @Override
          public void stateChanged(ChangeEvent e) {
            String string = (String) ((SpinnerListModel) jsp_gain.getModel()).getValue();
            // Strips the three-character unit " dB" and parses the rest. The list was built in
            // Locale.US, so the decimal point parses, e.g. "-3.5 dB" gives -3.5 and sends "#0
            // VOLUME1 -3.5 \r\n".
            string = string.substring(0, string.length() - 3);
            double gain = Double.valueOf(string);
            // Skipped while no speaker is attached or while values are being loaded from the
            // speaker.
            if (loudspeaker != null && !init) {
              loudspeaker.sendData("#0 VOLUME1 " + gain + " \r\n");
            }
          }
        });
        gbcField = new GridBagConstraints();
        gbcField.anchor = GridBagConstraints.WEST;
        gbcField.insets = new Insets(0, 10, 5, 0);
        gbcField.gridx = 1;
        gbcField.gridy = 0;
        panel_left_loudspeaker.add(jsp_gain, gbcField);

        // add dca
        JLabel jl_dcaVolume = new JLabel(Localizer.translate("DCA Volume"));
        jl_dcaVolume.setFont(font_bold);
        jl_dcaVolume.setHorizontalAlignment(SwingConstants.LEFT);
        gbcField = new GridBagConstraints();
        gbcField.anchor = GridBagConstraints.WEST;
        gbcField.insets = new Insets(0, 0, 5, 0);
        gbcField.gridx = 0;
        gbcField.gridy = 1;
        panel_left_loudspeaker.add(jl_dcaVolume, gbcField);

        // Runs from -75.0 to 0.0 dB in 0.5 steps; the default of -40.0 dB is shown until a
        // connected speaker overwrites it.
        jsp_dcaVolume = createSpinner(buildValueList(-75, 0, 0.5, " dB", false, "%.1f"));
        jsp_dcaVolume.getModel().setValue("-40.0 dB");
        jsp_dcaVolume.addChangeListener(new ChangeListener() {

          @Override
          public void stateChanged(ChangeEvent e) {
            String string = (String) ((SpinnerListModel) jsp_dcaVolume.getModel()).getValue();
            string = string.substring(0, string.length() - 3);
            double dcaVolume = Double.valueOf(string);
            if (loudspeaker != null && !init) {
              // DCA volume goes out as VOLUME0, while gain goes out as VOLUME1.
              loudspeaker.sendData("#0 VOLUME0 " + dcaVolume + " \r\n");
            }
          }
        });
        gbcField = new GridBagConstraints();
        gbcField.anchor = GridBagConstraints.WEST;
        gbcField.insets = new Insets(0, 10, 5, 0);
        gbcField.gridx = 1;
        gbcField.gridy = 1;
        panel_left_loudspeaker.add(jsp_dcaVolume, gbcField);

        // add DELAY_MS
        JLabel jl_delayMs = new JLabel(Localizer.translate("DELAY_MS"));
        jl_delayMs.setFont(font_bold);
        jl_delayMs.setHorizontalAlignment(SwingConstants.LEFT);
        gbcField = new GridBagConstraints();
        gbcField.anchor = GridBagConstraints.WEST;
        gbcField.insets = new Insets(0, 30, 5, 0);
        gbcField.gridx = 2;
        gbcField.gridy = 0;
        panel_left_loudspeaker.add(jl_delayMs, gbcField);

        // Steps of 0.1 ms from 0.0; the step is added repeatedly, and the %.1f format hides the
        // binary rounding this accumulates in each label.
        jsp_delayMs = createSpinner(buildValueList(0, 10.6, 0.1, " ms", false, "%.1f"));
        jsp_delayMs.getModel().setValue("0.0 ms");
        jsp_delayMs.addChangeListener(new ChangeListener() {

          @Override
          public void stateChanged(ChangeEvent e) {
            String string = (String) ((SpinnerListModel) jsp_delayMs.getModel()).getValue();
            string = string.substring(0, string.length() - 3);
            double delayMs = Double.valueOf(string);
            double delayMeters = 0;
            // About 0.343 m per ms, rounded to one decimal: 2.0 ms gives rint(6.86) = 7, so 0.7 m.
            // Its Double.toString form, "0.7", matches a "%.1f" entry of the meter list.
            delayMeters = Math.rint(delayMs * 3.43) / 10;

            // Runs even while init is set, so the meter display follows every ms change, including
            // those loaded from the speaker.
            jsp_delayMeter.getModel().setValue(delayMeters + " m");
            if (loudspeaker != null && !init) {
              // Only the millisecond value is sent; the meter value is derived and never sent.
              loudspeaker.sendData("#0 DELAY0 " + delayMs + " \r\n");
            }
          }
        });
        gbcField = new GridBagConstraints();
        gbcField.anchor = GridBagConstraints.WEST;
        gbcField.insets = new Insets(0, 10, 5, 0);
        gbcField.gridx = 3;
        gbcField.gridy = 0;
        panel_left_loudspeaker.add(jsp_delayMs, gbcField);

        // add DELAY_METER
        JLabel jl_delayMeters = new JLabel(Localizer.translate("DELAY_M"));
        jl_delayMeters.setFont(font_bold);
        jl_delayMeters.setHorizontalAlignment(SwingConstants.LEFT);
        gbcField = new GridBagConstraints();
        gbcField.anchor = GridBagConstraints.WEST;
        gbcField.insets = new Insets(0, 30, 5, 0);
        gbcField.gridx = 2;
        gbcField.gridy = 1;
        panel_left_loudspeaker.add(jl_delayMeters, gbcField);

        jsp_delayMeter = createSpinner(buildValueList(0, 42, 0.1, " m", false, "%.1f"));
        jsp_delayMeter.getModel().setValue("0.0 m");
        // Display only: it has no change listener and is filled from the ms spinner or from the
        // speaker.
        jsp_delayMeter.setEnabled(false);

        gbcField = new GridBagConstraints();
        gbcField.anchor = GridBagConstraints.WEST;
        gbcField.insets = new Insets(0, 10, 5, 0);
        gbcField.gridx = 3;
        gbcField.gridy = 1;
        panel_left_loudspeaker.add(jsp_delayMeter, gbcField);

        // add LOW_SHELF
        JLabel jl_lowShelf = new JLabel(Localizer.translate("LOW_SHELF"));
        jl_lowShelf.setFont(font_bold);
        jl_lowShelf.setHorizontalAlignment(SwingConstants.LEFT);
        gbcField = new GridBagConstraints();
        gbcField.anchor = GridBagConstraints.WEST;
        gbcField.insets = new Insets(0, 30, 5, 0);
        gbcField.gridx = 4;
        gbcField.gridy = 0;
        panel_left_loudspeaker.add(jl_lowShelf, gbcField);

        jsp_lowShelf = createSpinner(buildValueList(-6, 6, 0.5, " dB", false, "%.1f"));
        jsp_lowShelf.getModel().setValue("0.0 dB");
        jsp_lowShelf.addChangeListener(new ChangeListener() {

          @Override
          public void stateChanged(ChangeEvent e) {
            String string = (String) ((SpinnerListModel) jsp_lowShelf.getModel()).getValue();
            string = string.substring(0, string.length() - 3);
            double lowShelf = Double.valueOf(string);
            if (loudspeaker != null && !init) {
              // Low shelf gain, -6.0 to 6.0 dB, is sent with the fixed arguments in this command,
              // e.g. "1.5 dB" sends "#0 EQ10 2 100 1.5 \r\n".
              loudspeaker.sendData("#0 EQ10 2 100 " + lowShelf + " \r\n");
            }
          }
        });
        gbcField = new GridBagConstraints();
        gbcField.anchor = GridBagConstraints.WEST;
        gbcField.insets = new Insets(0, 10, 5, 0);
        gbcField.gridx = 5;
        gbcField.gridy = 0;
        panel_left_loudspeaker.add(jsp_lowShelf, gbcField);

        // add HIGH_SHELF
        JLabel jl_highShelf = new JLabel(Localizer.translate("HIGH_SHELF"));
        jl_highShelf.setFont(font_bold);
        jl_highShelf.setHorizontalAlignment(SwingConstants.LEFT);
        gbcField = new GridBagConstraints();
        gbcField.anchor = GridBagConstraints.WEST;
        gbcField.insets = new Insets(0, 30, 5, 0);
        gbcField.gridx = 4;
        gbcField.gridy = 1;
        panel_left_loudspeaker.add(jl_highShelf, gbcField);

        jsp_highShelf = createSpinner(buildValueList(-6, 6, 0.5, " dB", false, "%.1f"));
        jsp_highShelf.getModel().setValue("0.0 dB");
        jsp_highShelf.addChangeListener(new ChangeListener() {

          @Override
          public void stateChanged(ChangeEvent e) {
            final String string = (String) ((SpinnerListModel) jsp_highShelf.getModel()).getValue();
            // Same unit stripping as the other dB spinners; the value is sent as EQ11 with its own
            // fixed arguments.
            double newHighShelf = Double.valueOf(string.substring(0, string.length() - 3));
            if (loudspeaker != null && !init) {
              loudspeaker.sendData("#0 EQ11 3 10000 " + newHighShelf + " \r\n");
            }
          }
        });
        gbcField = new GridBagConstraints();
        gbcField.anchor = GridBagConstraints.WEST;
        gbcField.insets = new Insets(0, 10, 5, 0);
        gbcField.gridx = 5;
        gbcField.gridy = 1;
        panel_left_loudspeaker.add(jsp_highShelf, gbcField);

        JLabel label = new JLabel("");
        // Reuses the last constraints; the empty label with weight 1 takes the spare width, so the
        // fields stay packed to the left.
        gbcField.fill = GridBagConstraints.HORIZONTAL;
        gbcField.gridx = 6;
        gbcField.gridy = 1;
        gbcField.weightx = 1.0;
        panel_left_loudspeaker.add(label, gbcField);

        // gbc is reused for every row of the main screen, so earlier settings, such as gridwidth 2
        // from the first row, carry over unless reassigned.
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 10, 5, 10);
        gbc.gridy = 1;
        panel_main_upper.add(panel_left_loudspeaker, gbc);
      }

      // add ksdfrpanel
      {
        new GenerateIrAction();
        // The plot starts on a freshly generated measurement; refreshFromState points it at the
        // speaker once one is connected.
        final CarmaMeasurement carmaMeasurement = GenerateIrAction.createMeasurement(false);

        this.dataPanelFreqKsdEq = new DataPanelFreqKsdEq(carmaMeasurement);
        // Preferred and minimum sizes are equal, so pack() gives the plot exactly this size.
        dataPanelFreqKsdEq.setPreferredSize(new Dimension(730, 230));
        dataPanelFreqKsdEq.setMinimumSize(new Dimension(730, 230));

        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 6, 0, 8);
        gbc.gridy = 2;
        panel_main_upper.add(dataPanelFreqKsdEq, gbc);
      }

      // add table
      {
        JPanel panel_table = new JPanel(new BorderLayout());
        panel_table.setBorder(new EmptyBorder(new Insets(5, 0, 0, 0)));
        this.jtable = new JTable();
        jtable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);

        // Selection colors equal the normal cell colors, so selected cells are not highlighted.
        jtable.setSelectionBackground(Color.WHITE);
        jtable.setSelectionForeground(Color.BLACK);

        jtable.setDefaultRenderer(Object.class, new CenterTableCellRenderer());
        final JLabel tempLabel = new JLabel();
        // Row height is the default label font height plus two pixels.
        final int rowHeight = tempLabel.getFontMetrics(tempLabel.getFont()).getHeight() + 2;
        jtable.setRowHeight(rowHeight);

        jtable.setModel(carmaTableModelEq);
        // This call must follow every setModel, because the table rebuilds its columns from the
        // new model and drops these widths.
        configureColumnWidths();
        final JPanel scrollPane = new JPanel(new BorderLayout());
        // There is no scroll pane: the table shows every row, and its header has to be added above
        // it by hand.
        scrollPane.add(jtable, BorderLayout.CENTER);
        scrollPane.add(jtable.getTableHeader(), BorderLayout.NORTH);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 10, 5, 10);
        gbc.gridy = 3;
        panel_main_upper.add(scrollPane, gbc);
      }
      {
        // add close button
        final JPanel panel_main_lower = new JPanel();
        panel_main_lower.setLayout(new FlowLayout(FlowLayout.CENTER));
        panel_main_lower.setBorder(new EmptyBorder(5, 10, 5, 10));

        // The lower bar gets a close button only when not standalone.
        if (!standalone) {
          final JButton jb_close = new JButton(Localizer.translate("CLOSE"));
          jb_close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              shutdown();
            }
          });
          panel_main_lower.add(jb_close);
        }

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 10, 10, 10);
        gbc.gridy = 4;
        panel_main_upper.add(panel_main_lower, gbc);
      }
      cardPanel.add(panel_main_upper);
    }
    this.getContentPane().add(cardPanel, BorderLayout.CENTER);

    {
      // add header bar
      JPanel panel_header = new JPanel(new GridBagLayout());
      panel_header.setBorder(new EmptyBorder(10, 6, 10, 2));
      // Substance paints this panel as a header decoration area.
      SubstanceLookAndFeel.setDecorationType(panel_header, DecorationAreaType.HEADER);
      this.add(panel_header, BorderLayout.NORTH);

      JLabel jl_com_port = new JLabel(Localizer.translate("ComPort")); //$NON-NLS-1$
      jl_com_port.setFont(jl_com_port.getFont().deriveFont(jl_com_port.getFont().getStyle() | Font.BOLD));
      jl_com_port.setFont(jl_com_port.getFont());
      {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 5, 0, 10);
        panel_header.add(jl_com_port, gridBagConstraints);
      }

      // Holds a single "-" entry until refreshPortList loads the real port names.
      jcobx_comPort = new JComboBox(new String[] { "-" });
      jcobx_comPort.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent evt) {
          // #################### Switch Selected Comport ##################
          if (evt.getStateChange() == ItemEvent.SELECTED) {
            // Stored statically, so later port list rebuilds and new frames reselect this
            // position.
            selectedPortIndex = jcobx_comPort.getSelectedIndex();
            String port = (String) jcobx_comPort.getSelectedItem();
            connectLoudspeaker(portManager.getLoudspeaker(port));
          }
        }
      });
      {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panel_header.add(jcobx_comPort, gridBagConstraints);
      }

      JLabel jl_empty = new JLabel("");
      {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1;
        panel_header.add(jl_empty, gridBagConstraints);
      }

      // Add the about button
      if (SystemTools.getOperatingSystem() != SystemTools.OS_LIST.MAC) {
        final ImageLoader imageLoader = new ImageLoader();
        final ImageIcon imageIcon = imageLoader.loadIcon("dialog-information-8.png"); //$NON-NLS-1$
        JButton jb_about = new JButton(new ShowKsdAboutAction(imageIcon, this));
        jb_about.setPreferredSize(new Dimension(jb_about.getPreferredSize().width, TorratixBaseWindow.buttonHeight + 4));
        {
          GridBagConstraints gridBagConstraints = new GridBagConstraints();
          gridBagConstraints.anchor = GridBagConstraints.EAST;
          panel_header.add(jb_about, gridBagConstraints);
        }
      }
    }

    // Shows the main card for now; connectLoudspeaker below switches to the error card if the
    // speaker is not connected.
    cardLayout.last(cardPanel);

    pack();
    // Loading the port names may fire the item listener; the explicit attach that follows covers
    // the case where no selection event fired.
    refreshPortList();
    connectLoudspeaker(portManager.getLoudspeaker(jcobx_comPort.getSelectedItem()));
    setResizable(false);
    // The close box only notifies window listeners; closing itself goes through shutdown, which
    // disposes the frame.
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    setIconImage(new ImageLoader().loadImage("ksd_app_icon_small.png")); //$NON-NLS-1$
  }

  /**
   * Wraps a list of labels in a SpinnerListModel with a fixed 90-pixel width; the text field stays
   * editable and is right aligned.
   */
  private static JSpinner createSpinner(ArrayList<String> list) {
    JSpinner spinner = new JSpinner();
    spinner.setModel(new SpinnerListModel(list));
    spinner.setPreferredSize(new Dimension(90, spinner.getPreferredSize().height));
    ((DefaultEditor) spinner.getEditor()).getTextField().setEditable(true);
    ((DefaultEditor) spinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.RIGHT);
    return spinner;
  }

  /**
   * Builds labels from the first bound up to the second by adding the step repeatedly, each
   * formatted with decimalFormat in Locale.US and followed by unit. For example, (-6, 6, 0.5, "
   * dB") gives 25 entries from "-6.0 dB" to "6.0 dB"; from greater than to gives an empty list.
   */
  private static ArrayList<String> buildValueList(final double from, final double to, final double step, final String unit, final boolean trim,
      final String decimalFormat) {
    ArrayList<String> list = new ArrayList<>();
    double value = from;
    while (value <= to) {
      String number = String.format(Locale.US, decimalFormat, value);
      list.add(number + unit);
      value += step;
    }
    return list;
  }

  /**
   * Pins each of the first five columns to one width by setting min, max and preferred alike, so
   * they cannot be resized; the model must have at least five columns.
   */
  private void configureColumnWidths() {
    // Change size of certain columns
    final int[] desiredColumnWidths = { 80, 170, 170, 170, 170 };
    for (int columnIndex = 0; columnIndex < desiredColumnWidths.length; columnIndex++) {
      TableColumn column;
      column = jtable.getColumnModel().getColumn(columnIndex);
      column.setMinWidth(desiredColumnWidths[columnIndex]);
      column.setMaxWidth(desiredColumnWidths[columnIndex]);
      column.setPreferredWidth(desiredColumnWidths[columnIndex]);
    }
  }

  /**
   * Stops every speaker held by the shared manager, not only the selected one, then closes this
   * frame as its close box does, so the window listeners run (FinalFr saves and exits there), and
   * disposes it.
   */
  public final void shutdown() {
    portManager.stopAll();
    dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    dispose();
  }

  /**
   * Rebuilds the combo from the manager's connected port names. The remembered index is restored
   * only while it is in range; otherwise the new model's default selection stays. Selecting can
   * fire the item listener, which reconnects.
   */
  private void refreshPortList() {
    String[] ports = portManager.getConnectedPortNames();
    jcobx_comPort.removeAllItems();
    jcobx_comPort.setModel(new DefaultComboBoxModel<String>(ports));
    jcobx_comPort.revalidate();
    if (selectedPortIndex < jcobx_comPort.getModel().getSize()) {
      jcobx_comPort.setSelectedIndex(selectedPortIndex);
    }
  }

  /**
   * @param loudspeaker the loudspeaker to set
   */
  private void connectLoudspeaker(KsdLoudspeaker loudspeaker) {
    // Detaches from the old speaker first, so it stops calling this frame, then attaches the new
    // one and applies its current state at once. The argument must not be null, since it is
    // dereferenced.
    if (KsdFinalFrFrame.loudspeaker != null) {
      KsdFinalFrFrame.loudspeaker.removeKsdListener(this);
    }
    KsdFinalFrFrame.loudspeaker = loudspeaker;
    KsdFinalFrFrame.loudspeaker.addKsdListener(this);
    refreshFromState(KsdFinalFrFrame.loudspeaker.getConnectionState());
  }

  /**
   * Called by the frequency panel; makes the table re-read every cell of the current model.
   */
  @Override
  public final void refresh() {
    this.carmaTableModelEq.fireTableDataChanged();
  }

  /**
   * Only CONNECTED loads data from the speaker; every state then updates the error text and the
   * card.
   */
  private void refreshFromState(KsdConnectionState state) {
    if (state == KsdConnectionState.CONNECTED) {
      // The table and plot switch to the speaker's own model and data, and the model is linked to
      // the plot so that band edits redraw it.
      carmaTableModelEq = loudspeaker.getKsdTableModelEq();
      dataPanelFreqKsdEq.setMeasurement(loudspeaker);
      dataPanelFreqKsdEq.refresh();
      carmaTableModelEq.setDataPanelFreqKsdEq(dataPanelFreqKsdEq);
      // init is set while values are written, so the spinner listeners do not echo them back to
      // the speaker; the meter spinner still follows the ms spinner through its listener.
      init = true;
      jtable.setModel(carmaTableModelEq);
      this.configureColumnWidths();
      jtable.invalidate();
      // Each value must format to an existing entry, e.g. -40.0 becomes "-40.0 dB"; a value with
      // more decimals or outside the range would be rejected by SpinnerListModel.
      jsp_gain.getModel().setValue(formatWithUnit(loudspeaker.getGain(), " dB"));
      jsp_dcaVolume.getModel().setValue(formatWithUnit(loudspeaker.getDcaVolume(), " dB"));
      jsp_lowShelf.getModel().setValue(formatWithUnit(loudspeaker.getLowShelfGain(), " dB"));
      jsp_highShelf.getModel().setValue(formatWithUnit(loudspeaker.getHighShelfGain(), " dB"));
      jsp_delayMs.getModel().setValue(loudspeaker.getDelayMs() + " ms");
      jsp_delayMeter.getModel().setValue(loudspeaker.getDelayMeter() + " m");
      init = false;
    }
    updateConnectionView(state);
  }

  public final void applyEqSettings(final List bands, final boolean reset) {
    // apply the EQ settings in a background worker
    new EqApplyWorker(this, reset, bands).execute();
  }

  /**
   * @return the loudspeaker
   */
  public static KsdLoudspeaker getLoudspeaker() {
    // Null until a speaker has been attached; ResetLoudspeakerListener checks this before
    // resetting.
    return loudspeaker;
  }

  private static String formatWithUnit(double value, final String unit) {
    // Uses the Double.toString form, so 0.0 gives "0.0 dB" and -3.5 gives "-3.5 dB".
    final StringBuffer sb = new StringBuffer();
    sb.append(value).append(unit);
    return sb.toString();
  }

  private void updateConnectionView(final KsdConnectionState state) {
    // Sets the error text for each named state, and NO_PORT_FOUND also reloads the port list. The
    // main card is shown only for CONNECTED; every other state shows the error card.
    switch (state) {
    case NO_PORT_FOUND:
      refreshPortList();
      jl_error.setText(Localizer.translate("NO_COMPORT_FOUND")); //$NON-NLS-1$
      break;
    case NOT_OPEN:
      jl_error.setText(Localizer.translate("COMPORT_ALREADY_IN_USE")); //$NON-NLS-1$
      break;
    case NOT_CONNECTED:
      jl_error.setText(Localizer.translate("NO_SPEAKER_CONNECTED")); //$NON-NLS-1$
      break;
    case CONNECTED:
      jl_error.setText(""); //$NON-NLS-1$
      break;
    default:
      break;
    }
    if (state == KsdConnectionState.CONNECTED) {
      cardLayout.last(cardPanel);
    } else {
      cardLayout.first(cardPanel);
    }
  }

  @Override
  public void connectionStateChanged(KsdLoudspeaker loudspeaker, KsdConnectionState connectionState) {
    // The speaker argument is not used; refreshFromState reads the static attached speaker
    // instead.
    refreshFromState(connectionState);
  }
}
