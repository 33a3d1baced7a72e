/*
 * Builds a modal dialog that edits the global target-curve settings: which preset curve is used,
 * its dB offset, its color and its line type. Each control writes its new value straight into
 * static setters on TargetCurve or DataPanelFreq as soon as it changes, then calls applyChanges,
 * so the plot follows every edit and the Close button adds no confirm or cancel step. applyChanges
 * always asks the main window to refresh its selected channel and, when the dialog was opened
 * through the two-argument constructor, also refreshes the given DataPanel. Each control's
 * starting state is read from those same static getters before its listener is attached.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.core.util.TargetCurve;
import de.torratix.carma4.core.util.TargetCurvePresets;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.carma4.gui.panels.freq.DataPanelFreq;
import de.torratix.carma4.gui.util.CarmaLineType;
import de.torratix.carma4.gui.util.LineRenderer;
import de.torratix.tools.gui.TorratixDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TargetCurveDialog extends TorratixDialog
{
   private static final long serialVersionUID = 1L;

   /**
    * Lists preset names in the order returned by buildPresets, so its selected index doubles as
    * the shared preset index held by DataPanelFreq.
    */
   private JComboBox jcobx_targetCurves;
   private JSpinner jsp_overplotScaling;
   private JButton jb_close;
   private JButton jb_select;
   private JButton jb_resetScaling;
   /**
    * Last offset in dB read from or written to the spinner; kept as a double for the spinner model
    * and narrowed to float when stored in TargetCurve.
    */
   private double scaling;
   private JTextField jtf_colorExample;
   /**
    * Line-type selector; its items are CarmaLineType.values() in declaration order, so a selected
    * item's ordinal equals its index.
    */
   private JComboBox comboBox;
   /**
    * Extra panel refreshed by applyChanges; stays null when the one-argument constructor is used,
    * and then only the main window's selected channel is refreshed.
    */
   private DataPanel datapanel = null;

   /**
    * Lays the controls out in a three-column grid, one row each for curve, offset, color and line
    * type, with the Close button below. The dialog is made modal and packed here but not shown, so
    * the caller makes it visible after construction.
    */
   public TargetCurveDialog(final Window parent)
   {
      super(parent, Localizer.translate("TARGET_CURVE"));

      setModal(true);
      // Captured so the anonymous listeners can pass the dialog itself as the color chooser's
      // parent.
      final TargetCurveDialog dialog = this;
      getContentPane().setLayout(new BorderLayout(0, 0));

      JPanel jp_mainpanel = new JPanel(new GridBagLayout());
      jp_mainpanel.setBorder(new EmptyBorder(10, 10, 0, 10));
      JLabel jlbl_target = new JLabel(Localizer.translate("CURVE"));
      GridBagConstraints gbc_jlbl_target = new GridBagConstraints();
      gbc_jlbl_target.insets = new Insets(0, 0, 0, 15);
      gbc_jlbl_target.anchor = GridBagConstraints.WEST;
      gbc_jlbl_target.gridy = 0;
      jp_mainpanel.add(jlbl_target, gbc_jlbl_target);

      // A fresh preset list is built each time the dialog is constructed; only the names are kept
      // for the combo box.
      List<TargetCurve> presets = TargetCurvePresets.buildPresets();
      String[] presetNames = new String[presets.size()];
      for (int i = 0; i < presets.size(); i++)
      {
         presetNames[i] = presets.get(i).getName();
      }
      jcobx_targetCurves = new JComboBox<String>(presetNames);
      // select currently used curve
      jcobx_targetCurves.setSelectedIndex(DataPanelFreq.getSelectedIndex());
      // The initial selection is set before this listener is added, so opening the dialog triggers
      // no refresh. A user pick stores the index, not the name, in DataPanelFreq.
      jcobx_targetCurves.addActionListener(new ActionListener()
      {
         @Override
         public final void actionPerformed(ActionEvent e)
         {
            DataPanelFreq.setSelectedIndex(jcobx_targetCurves.getSelectedIndex());
            applyChanges();
         }
      });
      // The label's constraints object is reused for the combo box; GridBagLayout copies
      // constraints when a component is added, so changing it here does not move the label. The
      // combo spans columns 1 and 2.
      gbc_jlbl_target.gridx = 1;
      gbc_jlbl_target.gridy = 0;
      gbc_jlbl_target.insets = new Insets(0, 0, 0, 0);
      gbc_jlbl_target.gridwidth = 2;
      gbc_jlbl_target.fill = GridBagConstraints.HORIZONTAL;
      jp_mainpanel.add(jcobx_targetCurves, gbc_jlbl_target);

      JLabel jlbl_offset = new JLabel(Localizer.translate("OFFSET_EN_DB"));
      GridBagConstraints gbc_jlbl_offset = new GridBagConstraints();
      gbc_jlbl_offset.insets = new Insets(10, 0, 0, 10);
      gbc_jlbl_offset.gridx = 0;
      gbc_jlbl_offset.gridy = 1;
      gbc_jlbl_offset.gridwidth = 1;
      gbc_jlbl_offset.anchor = GridBagConstraints.WEST;
      jp_mainpanel.add(jlbl_offset, gbc_jlbl_offset);

      jsp_overplotScaling = new JSpinner();
      scaling = TargetCurve.getTargetOffsetDb();
      // Offset range is -200 to 200 dB in steps of 0.1, starting from the current TargetCurve
      // offset; the editor set below shows one decimal, e.g. -15.0.
      jsp_overplotScaling.setModel(new SpinnerNumberModel(scaling, -200.0, 200.0, 0.1));
      jsp_overplotScaling.addChangeListener(new ChangeListener()
      {
         @Override
         public final void stateChanged(ChangeEvent e)
         {
            // Reads the value through the number model so any Number subtype works; it is stored
            // as a float, so a value such as 0.1 becomes the nearest float.
            scaling = ((SpinnerNumberModel) jsp_overplotScaling.getModel())
                  .getNumber().doubleValue();
            TargetCurve.setTargetOffsetDb((float) scaling);
            applyChanges();
         }
      });
      final JSpinner.NumberEditor editor = new JSpinner.NumberEditor(jsp_overplotScaling,
            "0.0");
      jsp_overplotScaling.setEditor(editor);
      jsp_overplotScaling.setPreferredSize(new Dimension(75, jsp_overplotScaling
            .getPreferredSize().height - 2));
      GridBagConstraints gbc_sp_offset = new GridBagConstraints();
      gbc_sp_offset.insets = new Insets(10, 0, 0, 5);
      gbc_sp_offset.gridx = 1;
      gbc_sp_offset.gridy = 1;
      gbc_sp_offset.anchor = GridBagConstraints.WEST;
      jp_mainpanel.add(jsp_overplotScaling, gbc_sp_offset);

      jb_resetScaling = new JButton(Localizer.translate("DEFAULT"));
      jb_resetScaling.addActionListener(new ActionListener()
      {
         @Override
         public final void actionPerformed(ActionEvent e)
         {
            // Resets to -15 dB. The offset is stored first; setValue then also fires the spinner's
            // change listener when the value differs, which stores the same offset and refreshes
            // once more.
            scaling = -15;
            TargetCurve.setTargetOffsetDb((float) scaling);
            jsp_overplotScaling.setValue(scaling);
            applyChanges();
         }
      });
      GridBagConstraints gbc_jb_resetScaling = new GridBagConstraints();
      gbc_jb_resetScaling.insets = new Insets(10, 0, 0, 0);
      gbc_jb_resetScaling.fill = GridBagConstraints.HORIZONTAL;
      gbc_jb_resetScaling.gridx = 2;
      gbc_jb_resetScaling.gridy = 1;
      gbc_jb_resetScaling.anchor = GridBagConstraints.EAST;
      jp_mainpanel.add(jb_resetScaling, gbc_jb_resetScaling);

      JLabel jlbl_color = new JLabel(Localizer.translate("COLOR"));
      GridBagConstraints gbc_jlbl_color = new GridBagConstraints();
      gbc_jlbl_color.gridx = 0;
      gbc_jlbl_color.gridy = 2;
      gbc_jlbl_color.anchor = GridBagConstraints.WEST;
      gbc_jlbl_color.insets = new Insets(10, 0, 0, 0);
      jp_mainpanel.add(jlbl_color, gbc_jlbl_color);

      jtf_colorExample = new JTextField();
      jtf_colorExample.setFont(jtf_colorExample.getFont().deriveFont(
            jtf_colorExample.getFont().getSize() - 2f));
      // Read-only and opaque so the field acts only as a swatch whose background shows the stored
      // target color.
      jtf_colorExample.setEditable(false);
      jtf_colorExample.setOpaque(true);
      jtf_colorExample.setBackground(TargetCurve.getTargetColor());
      GridBagConstraints gbc_jtf_colorExample = new GridBagConstraints();
      gbc_jtf_colorExample.gridx = 1;
      gbc_jtf_colorExample.gridy = 2;
      gbc_jtf_colorExample.gridwidth = 1;
      gbc_jtf_colorExample.fill = GridBagConstraints.HORIZONTAL;
      gbc_jtf_colorExample.insets = new Insets(5, 2, 0, 7);
      jp_mainpanel.add(jtf_colorExample, gbc_jtf_colorExample);

      // Double-clicking the swatch opens the same chooser as the Select button, starting at the
      // stored color. A null result means the chooser was cancelled, so the stored color, the
      // swatch and the plot stay as they were.
      final MouseAdapter clickListener = new MouseAdapter()
      {
         @Override
         public final void mouseClicked(MouseEvent e)
         {
            if (e.getClickCount() == 2)
            {
               Color chosenColor = JColorChooser.showDialog(dialog, Localizer
                     .translate("CHOOSE_COLOR"), TargetCurve.getTargetColor());
               if (chosenColor != null)
               {
                  TargetCurve.setTargetColor(chosenColor);
                  jtf_colorExample.setBackground(chosenColor);
                  applyChanges();
               }
            }
         }
      };

      jtf_colorExample.addMouseListener(clickListener);

      jb_select = new JButton(Localizer.translate("SELECT"));
      jb_select.addActionListener(new ActionListener()
      {
         @Override
         public final void actionPerformed(ActionEvent e)
         {
            Color chosenColor = JColorChooser.showDialog(dialog, Localizer
                  .translate("CHOOSE_COLOR"), TargetCurve.getTargetColor());
            if (chosenColor != null)
            {
               TargetCurve.setTargetColor(chosenColor);
               jtf_colorExample.setBackground(chosenColor);
               applyChanges();
            }
         }
      });
      GridBagConstraints gbc_btn_color = new GridBagConstraints();
      gbc_btn_color.fill = GridBagConstraints.HORIZONTAL;
      gbc_btn_color.insets = new Insets(5, 0, 0, 0);
      gbc_btn_color.gridx = 2;
      gbc_btn_color.gridy = 2;
      gbc_btn_color.anchor = GridBagConstraints.WEST;
      jp_mainpanel.add(jb_select, gbc_btn_color);

      final JLabel jlbl_lineType = new JLabel(Localizer.translate("LINE_TYPE"));
      GridBagConstraints gbc_jlbl_lineType = new GridBagConstraints();
      gbc_jlbl_lineType.gridx = 0;
      gbc_jlbl_lineType.gridy = 3;
      gbc_jlbl_lineType.anchor = GridBagConstraints.WEST;
      gbc_jlbl_lineType.insets = new Insets(5, 0, 0, 15);
      jp_mainpanel.add(jlbl_lineType, gbc_jlbl_lineType);
      // determine ordinal of current line type
      CarmaLineType[] values = CarmaLineType.values();
      int selectedIndex = 0;
      // Picks the line type whose freshly created stroke equals the stored stroke, which relies on
      // the strokes' equals comparing their settings; if none matches, the first line type stays
      // selected.
      for (int i = 0; i < values.length; i++)
      {
         if (values[i].createStroke().equals(TargetCurve.getTargetStroke()))
         {
            selectedIndex = i;
            break;
         }
      }
      comboBox = new JComboBox<CarmaLineType>(CarmaLineType.values());
      // Row count equals the number of line types, so the popup lists all of them without
      // scrolling.
      comboBox.setMaximumRowCount(CarmaLineType.values().length);
      comboBox.setRenderer(new LineRenderer());
      comboBox.setSelectedIndex(selectedIndex);
      comboBox.addActionListener(new ActionListener()
      {
         @Override
         public final void actionPerformed(ActionEvent arg0)
         {
            CarmaLineType lineType = (CarmaLineType) comboBox.getSelectedItem();
            // Stored by ordinal; because the combo holds values() in declaration order, this
            // matches the index used to preselect the item.
            TargetCurve.setTargetLineType(lineType.ordinal());
            applyChanges();
         }
      });

      GridBagConstraints gbc_comboBox = new GridBagConstraints();
      gbc_comboBox.fill = GridBagConstraints.BOTH;
      gbc_comboBox.gridx = 1;
      gbc_comboBox.gridy = 3;
      gbc_comboBox.gridwidth = 2;
      gbc_comboBox.insets = new Insets(5, 0, 0, 0);
      gbc_comboBox.anchor = GridBagConstraints.WEST;
      jp_mainpanel.add(comboBox, gbc_comboBox);

      getContentPane().add(jp_mainpanel);

      JPanel buttonPane = new JPanel();
      buttonPane.setBorder(new EmptyBorder(10, 10, 10, 10));
      jb_close = new JButton(Localizer.translate("CLOSE"));
      jb_close.addActionListener(new ActionListener()
      {
         public final void actionPerformed(ActionEvent arg0)
         {
            // Applies once more before disposing so the views show the final state, even though
            // each control has already applied its own change.
            applyChanges();
            dispose();
         }
      });
      buttonPane.add(jb_close);
      getContentPane().add(buttonPane, BorderLayout.SOUTH);
      pack();
   }

   /**
    * Runs the full setup first, while datapanel is still null; the panel is assigned before the
    * caller can show the modal dialog, so every user action refreshes it.
    */
   public TargetCurveDialog(JDialog window, DataPanel datapanel)
   {
      this(window);
      this.datapanel = datapanel;
   }

   /**
    * Called after every setting change: the main window's singleton controller refreshes its
    * selected channel with the new static target-curve settings, then the optional DataPanel is
    * refreshed too.
    */
   private void applyChanges()
   {
      MainWindowController.getInstance().refreshSelectedChannel();
      if (datapanel != null)
      {
         datapanel.refresh();
      }
   }
}
