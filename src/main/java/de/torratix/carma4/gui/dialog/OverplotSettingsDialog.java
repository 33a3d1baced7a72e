/*
 * Builds a dialog that edits one overplot in place: its name, comment, colour and line stroke,
 * plus a dB offset and a visible frequency range when shareFrequencyRange is true. Most controls
 * write to the overplot as soon as they change and call dataPanel.refresh(), so the plot redraws
 * while the dialog is open. Name and comment are written only when Close is pressed. The fields
 * scaling, fMin and fMax hold the latest control values and are shared by the listeners,
 * applyFrequencyRange and the Close handler. The constructor lays everything out, packs the dialog
 * and ends by calling showCentered.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.measurement.CarmaStroke;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.util.CarmaLineType;
import de.torratix.carma4.gui.util.LineRenderer;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OverplotSettingsDialog extends TorratixDialog
{
  private static final long serialVersionUID = 1L;
  /**
   * The overplot edited in place; every listener writes its change straight into this object.
   */
  private CarmaOverplot ovp;
  private JSpinner jsp_overplotScaling, jsp_fMin, jsp_fMax;
  private JButton jb_close, jb_select, jb_resetScaling, jb_resetFreqRange;
  private JTextArea jta_comment;
  private JTextField jtf_name;
  /**
   * Latest offset in dB, read from the overplot at construction and updated by the offset spinner
   * or its reset button; Close writes it to the overplot again.
   */
  private double scaling;
  /**
   * Candidate visible frequency range. Each spinner changes only its own end, so the pair can be
   * inverted for a while; nothing reaches the overplot until applyFrequencyRange has checked it.
   */
  private int fMin, fMax;
  private JTextField jtf_colorExample;
  private JComboBox comboBox;
  private DataPanel dataPanel;


  /**
   * Writes fMin/fMax to the overplot only when fMax >= fMin, so equal values are accepted.
   * Example: fMin 500 and fMax 200 shows the error, returns false and leaves the overplot's
   * previous range in place. The spinners, the range reset and Close all call it, and Close stays
   * open on false.
   */
  public final boolean applyFrequencyRange()
  {
    if (fMax < fMin)
    {
      MainWindowController.getInstance().showMessage(
          Localizer.translate("FREQUENCY_INVALID"), Localizer.translate("ERROR"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    else
    {
      ovp.setPlotRange(fMin, fMax);
      dataPanel.refresh();
      return true;
    }
  }

  public OverplotSettingsDialog(final TorratixFrame parentFrame,
      final DataPanel dataPanel, final CarmaOverplot ovp, final boolean shareFrequencyRange)
  {
    super(parentFrame, Localizer.translate("OVERPLOT_SETTINGS"), true);

    this.dataPanel = dataPanel;

    this.ovp = ovp;
    final JPanel jP;
    GridBagConstraints gc;

    this.getContentPane().setLayout(new BorderLayout(0, 0));
    (jP = new JPanel(new GridBagLayout())).setBorder(new EmptyBorder(10, 10, 0, 10));

    final JLabel jL_name = new JLabel(Localizer.translate("NAME"));
    (gc = new GridBagConstraints()).anchor = GridBagConstraints.WEST;
    gc.fill = GridBagConstraints.HORIZONTAL;
    jP.add(jL_name, gc);

    jtf_name = new JTextField();
    jtf_name.setText(ovp.getName());
    jtf_name.setColumns(24);
    (gc = new GridBagConstraints()).fill = GridBagConstraints.HORIZONTAL;
    gc.gridx = 1;
    gc.gridwidth = 4;
    gc.anchor = GridBagConstraints.WEST;

    jP.add(jtf_name, gc);

    final JLabel jL_comment = new JLabel(Localizer.translate("COMMENT"));
    (gc = new GridBagConstraints()).fill = GridBagConstraints.HORIZONTAL;
    gc.gridx = 0;
    gc.gridy = 1;
    gc.gridwidth = 1;
    gc.anchor = GridBagConstraints.NORTHWEST;
    gc.insets = new Insets(5, 0, 0, 10);
    jP.add(jL_comment, gc);

    jta_comment = new JTextArea();
    jta_comment.setText(ovp.getComment());
    jta_comment.setRows(6);
    jta_comment.setLineWrap(true);
    jta_comment.setWrapStyleWord(true);
    jta_comment.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
    final JScrollPane comment_scrollPane = new JScrollPane();
    comment_scrollPane.setViewportView(jta_comment);
    (gc = new GridBagConstraints()).fill = GridBagConstraints.BOTH;
    gc.gridx = 1;
    gc.gridy = 1;
    gc.gridwidth = 4;
    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(5, 0, 0, 0);
    jP.add(comment_scrollPane, gc);


    // Index 0 and 1 are the current visible start and end; index 2 and 3 are the bounds used as
    // spinner limits and as the values the range reset button restores.
    final int[] plotRange = ovp.getPlotRange();
    fMin = plotRange[0];
    fMax = plotRange[1];
    scaling = ovp.getScaling();

    // The offset and range rows (grid rows 2 and 3) are built only in this branch. Otherwise their
    // spinners and buttons stay null, yet fMin, fMax and scaling still hold the overplot's values,
    // so Close writes the unchanged range and offset back.
    if (shareFrequencyRange)
    {
      // offset
      final JLabel jL_scaling = new JLabel(Localizer.translate("OFFSET_DB"));
      (gc = new GridBagConstraints()).insets = new Insets(5, 0, 0, 0);
      gc.gridx = 0;
      gc.gridy = 2;
      gc.gridwidth = 1;
      gc.anchor = GridBagConstraints.WEST;
      jP.add(jL_scaling, gc);

      jsp_overplotScaling = new JSpinner();
      scaling = ovp.getScaling();
      // Range -200 to 200 in steps of 0.1. SpinnerNumberModel throws IllegalArgumentException if
      // the stored scaling lies outside these limits.
      jsp_overplotScaling.setModel(new SpinnerNumberModel(scaling, -200, 200, 0.1));

      jsp_overplotScaling.addChangeListener(new ChangeListener()
      {
        @Override
        public final void stateChanged(final ChangeEvent ce)
        {
          // Each step is written to the overplot and redrawn at once, giving a live preview of the
          // offset.
          scaling = ((SpinnerNumberModel)jsp_overplotScaling.getModel()).getNumber().doubleValue();
          ovp.setScaling(scaling);
          dataPanel.refresh();
        }
      });

      final JSpinner.NumberEditor nf2 = new JSpinner.NumberEditor(jsp_overplotScaling, "0.0");
      jsp_overplotScaling.setEditor(nf2);
      jsp_overplotScaling.setPreferredSize(new Dimension(95, jsp_overplotScaling.getPreferredSize().height - 2));

      (gc = new GridBagConstraints()).insets = new Insets(5, 0, 0, 0);
      gc.gridx = 1;
      gc.gridy = 2;
      gc.anchor = GridBagConstraints.WEST;
      jP.add(jsp_overplotScaling, gc);

      // db_reset_offset
      jb_resetScaling = new JButton(Localizer.translate("DEFAULT"));
      jb_resetScaling.addActionListener(new ActionListener()
      {
        @Override
        public final void actionPerformed(final ActionEvent e)
        {
          // Sets the field and the overplot before moving the spinner. setValue then fires the
          // change listener above, which reads the same 0.0 back, so the two stay consistent.
          scaling = 0.0;
          ovp.setScaling(scaling);
          jsp_overplotScaling.setValue(scaling);
          dataPanel.refresh();
        }
      });

      (gc = new GridBagConstraints()).insets = new Insets(5, 0, 0, 0);
      gc.fill = GridBagConstraints.HORIZONTAL;
      gc.gridx = 4;
      gc.gridy = 2;
      gc.anchor = GridBagConstraints.EAST;
      jP.add(jb_resetScaling, gc);

      // freq range start/end
      final JLabel jL_range;
      (gc = new GridBagConstraints()).gridx = 0;
      gc.gridy = 3;
      gc.anchor = GridBagConstraints.NORTHWEST;
      gc.insets = new Insets(5, 0, 0, 10);
      jP.add(jL_range = new JLabel(Localizer.translate("VISIBLE_RANGE")), gc);

      // Limits come from plotRange[2] and plotRange[3], with a step of 10. As with the offset, a
      // start value outside these limits makes the model constructor throw.
      jsp_fMin = new JSpinner(new SpinnerNumberModel(fMin, plotRange[2], plotRange[3], 10));
      jsp_fMin.setPreferredSize(new Dimension(95, jsp_fMin.getPreferredSize().height));
      jsp_fMin.addChangeListener(new ChangeListener()
      {
        @Override
        public final void stateChanged(final ChangeEvent ce)
        {
          // Only this end is updated before validation. Raising the start above the end shows the
          // error and leaves the overplot unchanged, but the spinner keeps the invalid value until
          // one end is corrected.
          fMin = ((SpinnerNumberModel)jsp_fMin.getModel()).getNumber().intValue();
          applyFrequencyRange();
        }
      });
      final JSpinner.NumberEditor nf3 = new JSpinner.NumberEditor(jsp_fMin, "#####");
      jsp_fMin.setEditor(nf3);

      (gc = new GridBagConstraints()).insets = new Insets(5, 0, 0, 0);
      gc.gridx = 1;
      gc.gridy = 3;
      gc.anchor = GridBagConstraints.WEST;
      jP.add(jsp_fMin, gc);

      final JLabel jL_min;
      (jL_min = new JLabel("-")).setBorder(new EmptyBorder(0, 5, 0, 5));
      (gc = new GridBagConstraints()).insets = new Insets(5, 0, 0, 0);
      gc.gridx = 2;
      gc.gridy = 3;
      jP.add(jL_min, gc);

      jsp_fMax = new JSpinner(new SpinnerNumberModel(fMax, plotRange[2], plotRange[3], 10));
      jsp_fMax.setPreferredSize(new Dimension(95, jsp_fMin.getPreferredSize().height));
      jsp_fMax.addChangeListener(new ChangeListener()
      {
        @Override
        public final void stateChanged(final ChangeEvent ce)
        {
          fMax = ((SpinnerNumberModel)jsp_fMax.getModel()).getNumber().intValue();
          applyFrequencyRange();
        }
      });
      final JSpinner.NumberEditor nf4 = new JSpinner.NumberEditor(jsp_fMax, "#####");
      jsp_fMax.setEditor(nf4);

      (gc = new GridBagConstraints()).insets = new Insets(5, 0, 0, 15);
      gc.gridx = 3;
      gc.gridy = 3;
      gc.gridwidth = 1;
      gc.anchor = GridBagConstraints.WEST;
      jP.add(jsp_fMax, gc);


      // reset frequency range
      jb_resetFreqRange = new JButton(Localizer.translate("DEFAULT"));
      jb_resetFreqRange.addActionListener(new ActionListener()
      {
        @Override
        public final void actionPerformed(final ActionEvent e)
        {
          // Reads the bounds again from the overplot, so they are current when the button is
          // pressed.
          final int[] plotRange = ovp.getPlotRange();
          fMin = plotRange[2];
          fMax = plotRange[3];
          // Both fields are assigned before either spinner moves, so the listener fired by each
          // setValue calls applyFrequencyRange with the complete new pair.
          jsp_fMin.setValue(fMin);
          jsp_fMax.setValue(fMax);
          applyFrequencyRange();
        }
      });
      (gc = new GridBagConstraints()).insets = new Insets(5, 0, 0, 0);
      gc.fill = GridBagConstraints.HORIZONTAL;
      gc.gridx = 4;
      gc.gridy = 3;
      gc.anchor = GridBagConstraints.EAST;
      jP.add(jb_resetFreqRange, gc);
    }

    // line color
    final JLabel jl_color = new JLabel(Localizer.translate("COLOR"));
    (gc = new GridBagConstraints()).gridx = 0;
    gc.gridy = 4;
    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(5, 0, 0, 0);
    jP.add(jl_color, gc);

    jtf_colorExample = new JTextField();
    // The colour swatch uses a font two points smaller than the default.
    jtf_colorExample.setFont(jtf_colorExample.getFont().deriveFont(jtf_colorExample.getFont().getSize() - 2f));
    jtf_colorExample.setEditable(false);
    jtf_colorExample.setOpaque(true);
    jtf_colorExample.setBackground(ovp.getColor());
    // Without the range rows, nothing else in columns 1 to 3 sets their width, so the swatch gets
    // an explicit preferred width of 190 pixels.
    if (!shareFrequencyRange)
    {
      jtf_colorExample.setPreferredSize(new Dimension(190, jtf_colorExample.getPreferredSize().height));
    }

    (gc = new GridBagConstraints()).gridx = 1;
    gc.gridy = 4;
    gc.gridwidth = 3;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.insets = new Insets(5, 3, 0, 15);
    jP.add(jtf_colorExample, gc);

    // A double-click on the swatch opens the same chooser as the Select button. A null result
    // means the chooser was cancelled, and the overplot keeps its colour.
    final MouseAdapter ma = new MouseAdapter()
    {
      @Override
      public final void mouseClicked(final MouseEvent e)
      {
        if (e.getClickCount() == 2)
        {
          final Color c = JColorChooser.showDialog(OverplotSettingsDialog.this,
              Localizer.translate("CHOOSE_COLOR"), ovp.getColor());
          if (c != null)
          {
            ovp.setColor(c);
            jtf_colorExample.setBackground(c);
            dataPanel.refresh();
          }
        }
      }
    };
    jtf_colorExample.addMouseListener(ma);

    jb_select = new JButton(Localizer.translate("SELECT"));
    jb_select.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(final ActionEvent e)
      {
        final Color c = JColorChooser.showDialog(OverplotSettingsDialog.this,
            Localizer.translate("CHOOSE_COLOR"), ovp.getColor());
        if (c != null)
        {
          ovp.setColor(c);
          jtf_colorExample.setBackground(c);
          dataPanel.refresh();
        }
      }
    });
    (gc = new GridBagConstraints()).fill = GridBagConstraints.HORIZONTAL;
    gc.insets = new Insets(5, 0, 0, 0);
    gc.gridx = 4;
    gc.gridy = 4;
    gc.gridwidth = 1;
    gc.anchor = GridBagConstraints.WEST;
    jP.add(jb_select, gc);

    final JLabel jL_lineType = new JLabel(Localizer.translate("LINE_TYPE"));
    (gc = new GridBagConstraints()).gridx = 0;
    gc.gridy = 5;
    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(5, 0, 0, 15);
    jP.add(jL_lineType, gc);

    // Preselects the line type whose freshly created stroke equals the overplot's stroke by
    // equals(). If none matches, index 0 is shown, but the overplot's stroke is not changed.
    final CarmaLineType[] availableLineTypes = CarmaLineType.values();
    int useIdx = 0;
    for (int i = 0; i < availableLineTypes.length; ++i)
    {
      if (availableLineTypes[i].createStroke().equals(ovp.getStroke()))
      {
        useIdx = i;
        break;
      }
    }

    // comboBox for selecting the line type
    this.comboBox = new JComboBox<>(CarmaLineType.values());
    comboBox.setMaximumRowCount(CarmaLineType.values().length);
    comboBox.setRenderer(new LineRenderer());
    // The index is set before the listener is added, so the initial selection neither writes a
    // stroke nor triggers a refresh.
    comboBox.setSelectedIndex(useIdx);
    comboBox.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(final ActionEvent e)
      {
        // Each selection builds a new stroke from the chosen line type and replaces the overplot's
        // stroke.
        final CarmaStroke stroke = ((CarmaLineType)comboBox.getSelectedItem()).createStroke();
        ovp.setStroke(stroke);
        dataPanel.refresh();
      }
    });

    (gc = new GridBagConstraints()).fill = GridBagConstraints.BOTH;
    gc.gridx = 1;
    gc.gridy = 5;
    gc.gridwidth = 3;
    gc.insets = new Insets(5, 0, 0, 15);
    gc.anchor = GridBagConstraints.WEST;
    jP.add(comboBox, gc);

    this.getContentPane().add(jP);

    final JPanel buttonPanel = new JPanel();
    buttonPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

    jb_close = new JButton(Localizer.translate("CLOSE"));
    jb_close.addActionListener(new ActionListener()
    {
      @Override
      public final void actionPerformed(final ActionEvent e)
      {
        // The range is validated first. An inverted range keeps the dialog open, and the name and
        // comment are not written.
        if (!applyFrequencyRange())
        {
          return;
        }
        // Name and comment edits reach the overplot only here; typing in those fields changes
        // nothing until Close succeeds.
        ovp.setName(jtf_name.getText());
        ovp.setComment(jta_comment.getText());
        // Repeats the offset write. When the offset row is absent, this writes back the value read
        // at construction.
        ovp.setScaling(scaling);
        dataPanel.refresh();
        dispose();
      }
    });

    buttonPanel.add(jb_close);

    this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    // pack() sizes the dialog from the preferred sizes set above, before it is shown.
    this.pack();

    this.showCentered(false);

    this.repaint();
  }
}
