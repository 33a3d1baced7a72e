/*
 * Builds a modal dialog that runs TspCalculator on two overplots of the current measurement and
 * shows the calculator's text report. The input values and calculation mode live as static
 * settings on TspCalculator; the fields start from those values, and Calculate writes them back
 * before updateResult hands the two selected overplots to a calculator instance held in a static
 * field shared by every dialog and replaces the report text. Changing either overplot recomputes
 * the report at once, while changing the mode only switches which of the added-mass and box-volume
 * fields is enabled. Piston area and diameter are kept in step as the user types.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.math.TspCalculator;
import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.panels.DataPanel;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;
import de.torratix.tools.gui.TorratixNumberTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class TspCalculatorDialog extends TorratixDialog
{
   private static final long serialVersionUID = 1L;
   private JComboBox jcobx_ovpB;
   private JComboBox jcobx_ovpA;
   /**
    * Created on the first construction and reused by later dialogs, so it keeps whichever
    * overplots were last set until updateResult replaces them.
    */
   private static TspCalculator calculator;
   protected int spliceFreq;
   private DataPanel dataPanel;
   private TorratixNumberTextField jtf_re;
   private String value;
   private JTextArea jta_result;
   private JComboBox jcobx_tspCalculatorMode;
   private TorratixNumberTextField jtf_sd;
   private TorratixNumberTextField jtf_diameter;
   private TorratixNumberTextField jtf_addedMass;
   private TorratixNumberTextField jtf_cbVolume;

   /**
    * Places the report area on the left and the overplot, settings and Calculate controls on the
    * right, then sets field enablement, fills the report and shows the dialog. dataPanel must hold
    * a measurement, since its overplot list fills both selectors.
    */
   public TspCalculatorDialog(final TorratixFrame frame, DataPanel dataPanel)
   {
      super(frame, Localizer.translate("TSP_CALCULATOR"), true);
      this.dataPanel = dataPanel;

      if (calculator == null)
      {
         calculator = new TspCalculator();
      }

      final TspCalculatorDialog dialog = this;

      final JPanel mainpanel = new JPanel(new GridBagLayout());
      mainpanel.setBorder(new EmptyBorder(10, 10, 0, 10));

      final JPanel jp_di3 = new JPanel(new GridBagLayout());
      jp_di3.setBorder(createTitledBorder(Localizer
            .translate("OVERPLOT_SELECTION"), Carma4Defaults.smallFont));

      final JLabel jlbl_ovpA = new JLabel(Localizer.translate("OVERPLOT_A"));
      GridBagConstraints gbc_jlbl_ovpA = new GridBagConstraints();
      gbc_jlbl_ovpA.fill = GridBagConstraints.HORIZONTAL;
      gbc_jlbl_ovpA.insets = new Insets(0, 0, 0, 15);
      jp_di3.add(jlbl_ovpA, gbc_jlbl_ovpA);
      // Both selectors are built from one array copied out of the measurement's overplot list, so
      // both offer the same choices in the same order.
      List<CarmaOverplot> ovpList = this.dataPanel.getMeasurement().getOverplotList();
      CarmaOverplot[] ovpArray = ovpList.toArray(new CarmaOverplot[ovpList.size()]);
      jcobx_ovpA = new JComboBox<CarmaOverplot>(ovpArray);
      // An ItemListener fires for both the deselected and the selected item, so one pick
      // recomputes the report twice with the same result.
      jcobx_ovpA.addItemListener(new ItemListener()
      {
         public final void itemStateChanged(ItemEvent evt)
         {
            updateResult();
         }
      });
      GridBagConstraints gbc_ovpA = new GridBagConstraints();
      gbc_ovpA.fill = GridBagConstraints.HORIZONTAL;
      gbc_ovpA.gridx = 1;
      jp_di3.add(jcobx_ovpA, gbc_ovpA);

      final JLabel jlbl_ovpB = new JLabel(Localizer.translate("OVERPLOT_B"));
      GridBagConstraints gbc_jlbl_ovpB = new GridBagConstraints();
      gbc_jlbl_ovpB.fill = GridBagConstraints.HORIZONTAL;
      gbc_jlbl_ovpB.insets = labelInsets;
      gbc_jlbl_ovpB.gridy = 1;
      jp_di3.add(jlbl_ovpB, gbc_jlbl_ovpB);
      jcobx_ovpB = new JComboBox<CarmaOverplot>(ovpArray);
      // B defaults to the second overplot so A and B differ when possible; with a single overplot
      // both start on it. This runs before the listener is added, so it triggers no report.
      if (ovpList.size() > 1)
      {
         jcobx_ovpB.setSelectedIndex(1);
      }
      jcobx_ovpB.addItemListener(new ItemListener()
      {
         public final void itemStateChanged(ItemEvent evt)
         {
            updateResult();
         }
      });
      GridBagConstraints gbc_ovpB = new GridBagConstraints();
      gbc_ovpB.insets = fieldInsets;
      gbc_ovpB.fill = GridBagConstraints.HORIZONTAL;
      gbc_ovpB.gridx = 1;
      gbc_ovpB.gridy = 1;
      gbc_ovpB.weightx = 1.0;
      jp_di3.add(jcobx_ovpB, gbc_ovpB);

      GridBagConstraints gbc_jp_di3 = new GridBagConstraints();
      gbc_jp_di3.anchor = GridBagConstraints.NORTHWEST;
      gbc_jp_di3.insets = new Insets(0, 0, 10, 0);
      gbc_jp_di3.fill = GridBagConstraints.HORIZONTAL;
      gbc_jp_di3.gridx = 1;
      mainpanel.add(jp_di3, gbc_jp_di3);

      final JPanel jp_di2 = new JPanel(new GridBagLayout());
      jp_di2.setBorder(createTitledBorder(Localizer.translate("SETTINGS"), Carma4Defaults.smallFont));

      final JLabel jlbl_tspCalcMode = new JLabel(Localizer.translate("MODE"));
      GridBagConstraints gbc_jlbl_tspCalcMode = new GridBagConstraints();
      gbc_jlbl_tspCalcMode.fill = GridBagConstraints.HORIZONTAL;
      gbc_jlbl_tspCalcMode.insets = labelInsets;
      gbc_jlbl_tspCalcMode.gridy = 0;
      jp_di2.add(jlbl_tspCalcMode, gbc_jlbl_tspCalcMode);
      jcobx_tspCalculatorMode = new JComboBox<TspCalculator.TspCalculatorMode>(
            TspCalculator.TspCalculatorMode.values());
      jcobx_tspCalculatorMode.setSelectedItem(TspCalculator.getCalcMode());
      // The mode is looked up by index in values(), matching the items the combo was built from.
      // Only field enablement changes here; the report is rebuilt on the next Calculate or
      // overplot change.
      jcobx_tspCalculatorMode.addItemListener(new ItemListener()
      {
         public final void itemStateChanged(ItemEvent evt)
         {
            TspCalculator.TspCalculatorMode[] v = TspCalculator.TspCalculatorMode
                  .values();
            TspCalculator.setCalcMode(v[jcobx_tspCalculatorMode.getSelectedIndex()]);
            updateEnabledFields();
         }
      });
      GridBagConstraints gbc_tspCalcMode = new GridBagConstraints();
      gbc_tspCalcMode.anchor = GridBagConstraints.WEST;
      gbc_tspCalcMode.fill = GridBagConstraints.HORIZONTAL;
      gbc_tspCalcMode.gridy = 0;
      jp_di2.add(jcobx_tspCalculatorMode, gbc_tspCalcMode);

      final JLabel jlbl_re = new JLabel(Localizer.translate("VOICE_COIL_RESISTANCE"));
      // One constraints object serves every row: gridx is left at RELATIVE, so each field lands
      // right after its label in the row set by gridy, and GridBagLayout copies the constraints on
      // add, so later changes leave placed components where they are.
      gbc_tspCalcMode.gridy = 1;
      gbc_tspCalcMode.insets = labelInsets;
      jp_di2.add(jlbl_re, gbc_tspCalcMode);
      jtf_re = new TorratixNumberTextField(1.0, 2000.0, true);
      jtf_re.setHorizontalAlignment(SwingConstants.RIGHT);
      jtf_re.setEditable(true);
      jtf_re.setValue(TspCalculator.getVoiceCoilResistance());
      gbc_tspCalcMode.insets = fieldInsets;
      gbc_tspCalcMode.gridy = 1;
      jp_di2.add(jtf_re, gbc_tspCalcMode);

      final JLabel jlbl_sd = new JLabel(Localizer.translate("EFFECTIVE_PISTON_AREA"));
      gbc_tspCalcMode.gridy = 2;
      gbc_tspCalcMode.insets = labelInsets;
      jp_di2.add(jlbl_sd, gbc_tspCalcMode);
      jtf_sd = new TorratixNumberTextField(0.0, 2000.0, true);
      jtf_sd.setHorizontalAlignment(SwingConstants.RIGHT);
      jtf_sd.setEditable(true);
      jtf_sd.setValue(TspCalculator.getEffectiveArea());
      jtf_sd.addKeyListener(new KeyAdapter()
      {
         public void keyTyped(KeyEvent evt)
         {
         }

         public void keyPressed(KeyEvent evt)
         {
         }

         // Recomputes the diameter on each key release, e.g. an area of 78.5 gives 2*sqrt(78.5/pi)
         // = 9.997, shown as 10.0 after rounding.
         public void keyReleased(KeyEvent evt)
         {
            TorratixNumberTextField field = (TorratixNumberTextField) evt.getSource();
            double sd = field.getValue();
            // sd = Math.PI * r^2
            // d = 2 * sqrt(sd / pi)
            double diameter = TspCalculatorDialog.roundTo(2 * Math.sqrt(sd / Math.PI), 1);
            jtf_diameter.setValue(diameter);
         }
      });
      gbc_tspCalcMode.insets = fieldInsets;
      gbc_tspCalcMode.gridy = 2;
      jp_di2.add(jtf_sd, gbc_tspCalcMode);

      final JLabel jlbl_diameter = new JLabel(Localizer
            .translate("EFFECTIVE_PISTON_DIAMETER"));
      gbc_tspCalcMode.gridy = 3;
      gbc_tspCalcMode.insets = labelInsets;
      jp_di2.add(jlbl_diameter, gbc_tspCalcMode);
      jtf_diameter = new TorratixNumberTextField(0.0, 2000.0, true);
      jtf_diameter.setHorizontalAlignment(SwingConstants.RIGHT);
      jtf_diameter.setEditable(true);
      // initial diameter derived from the piston area, rounded to one decimal
      double diameter = TspCalculatorDialog
            .roundTo(2d * Math.sqrt((TspCalculator.getEffectiveArea()) / Math.PI), 1);
      jtf_diameter.setValue(diameter);
      jtf_diameter.addKeyListener(new KeyAdapter()
      {
         public void keyTyped(KeyEvent evt)
         {
         }

         public void keyPressed(KeyEvent evt)
         {
         }

         // Inverse of the area listener: a diameter of 10 gives 5*5*pi = 78.54, shown as 78.5.
         // Setting the other field in code fires no key event, so the two listeners never trigger
         // each other.
         public void keyReleased(KeyEvent evt)
         {
            TorratixNumberTextField field = (TorratixNumberTextField) evt.getSource();
            double diameter = field.getValue();
            double sd = TspCalculatorDialog.roundTo(diameter / 2 * (diameter / 2)
                  * Math.PI, 1);
            jtf_sd.setValue(sd);
         }
      });
      gbc_tspCalcMode.insets = fieldInsets;
      gbc_tspCalcMode.gridy = 3;
      jp_di2.add(jtf_diameter, gbc_tspCalcMode);

      final JLabel jlbl_addedMass = new JLabel(Localizer.translate("ADDED_MASS"));
      gbc_tspCalcMode.gridy = 4;
      gbc_tspCalcMode.insets = labelInsets;
      jp_di2.add(jlbl_addedMass, gbc_tspCalcMode);
      jtf_addedMass = new TorratixNumberTextField(1.0, 2000.0, true);
      jtf_addedMass.setHorizontalAlignment(SwingConstants.RIGHT);
      jtf_addedMass.setEditable(true);
      jtf_addedMass.setValue(TspCalculator.getAddedMass());
      gbc_tspCalcMode.insets = fieldInsets;
      gbc_tspCalcMode.gridy = 4;
      jp_di2.add(jtf_addedMass, gbc_tspCalcMode);

      final JLabel jlbl_cbVolume = new JLabel(Localizer.translate("SEALED_BOX_VOLUME"));
      gbc_tspCalcMode.gridy = 5;
      gbc_tspCalcMode.insets = labelInsets;
      jp_di2.add(jlbl_cbVolume, gbc_tspCalcMode);
      jtf_cbVolume = new TorratixNumberTextField(1.0, 2000.0, true);
      jtf_cbVolume.setHorizontalAlignment(SwingConstants.RIGHT);
      jtf_cbVolume.setEditable(true);
      jtf_cbVolume.setValue(TspCalculator.getClosedVolumeFactor());
      gbc_tspCalcMode.insets = fieldInsets;
      gbc_tspCalcMode.gridy = 5;
      jp_di2.add(jtf_cbVolume, gbc_tspCalcMode);
      GridBagConstraints gbc_jp_di2 = new GridBagConstraints();
      gbc_jp_di2.anchor = GridBagConstraints.NORTHWEST;
      gbc_jp_di2.insets = new Insets(0, 0, 0, 0);
      gbc_jp_di2.gridy = 1;
      gbc_jp_di2.gridx = 1;
      gbc_jp_di2.fill = GridBagConstraints.NONE;
      mainpanel.add(jp_di2, gbc_jp_di2);

      final JButton jb_calculate = new JButton(Localizer.translate("CALCULATE"));
      // Bold is added to the button's existing style; the Close button reuses this font.
      jb_calculate.setFont(jb_calculate.getFont().deriveFont(
            jb_calculate.getFont().getStyle() | Font.BOLD));

      // Copies four inputs into TspCalculator's static settings before recomputing; the diameter
      // is not copied, as it only mirrors the area.
      jb_calculate.addActionListener(new ActionListener()
      {
         public final void actionPerformed(ActionEvent evt)
         {
            TspCalculator.setVoiceCoilResistance(jtf_re.getValue());
            TspCalculator.setEffectiveArea(jtf_sd.getValue());
            TspCalculator.setAddedMass(jtf_addedMass.getValue());
            TspCalculator.setClosedVolumeFactor(jtf_cbVolume.getValue());
            updateResult();
         }
      });

      GridBagConstraints gbc_jb_calculate = new GridBagConstraints();
      gbc_jb_calculate.gridx = 1;
      gbc_jb_calculate.gridy = 2;
      gbc_jb_calculate.insets = new Insets(5, 0, 0, 0);
      gbc_jb_calculate.anchor = GridBagConstraints.EAST;
      mainpanel.add(jb_calculate, gbc_jb_calculate);

      // Empty filler in the right column whose weights take up spare space, so the panels above
      // stay packed at the top while the report area grows.
      JLabel jlbl_temp = new JLabel("");
      gbc_jb_calculate.weighty = 1.0;
      gbc_jb_calculate.weightx = 1.0;
      gbc_jb_calculate.fill = GridBagConstraints.BOTH;
      gbc_jb_calculate.anchor = GridBagConstraints.NORTHWEST;
      gbc_jb_calculate.insets = new Insets(0, 0, 0, 0);
      gbc_jb_calculate.gridy = 3;
      mainpanel.add(jlbl_temp, gbc_jb_calculate);

      // Whatever text this starts with is replaced by updateResult before the dialog is shown.
      this.jta_result = new JTextArea(value);
      jta_result.setColumns(58);
      jta_result.setFont(new Font("monospaced", Font.PLAIN, 11));
      jta_result.setRows(25);
      jta_result.setLineWrap(true);
      jta_result.setWrapStyleWord(true);
      jta_result.setBorder(new CompoundBorder(new LineBorder(Carma4Defaults.gridColor, 1,
            true), new EmptyBorder(2, 2, 2, 2)));
      JScrollPane jsp_result = new JScrollPane();
      jsp_result.setViewportView(this.jta_result);
      GridBagConstraints gbc_jsp_result = new GridBagConstraints();
      gbc_jsp_result.anchor = GridBagConstraints.NORTHWEST;
      gbc_jsp_result.insets = new Insets(5, 0, 0, 15);
      gbc_jsp_result.gridx = 0;
      // Spans the four right-hand rows in column 0 and fills them, so the report area matches the
      // height of the controls beside it.
      gbc_jsp_result.gridheight = 4;
      gbc_jsp_result.fill = GridBagConstraints.BOTH;
      mainpanel.add(jsp_result, gbc_jsp_result);

      add(mainpanel, BorderLayout.CENTER);

      JPanel south = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
      south.setBorder(new EmptyBorder(10, 10, 10, 10));
      JButton jb_ok = new JButton(Localizer.translate("CLOSE"));
      jb_ok.setFont(jb_calculate.getFont());
      jb_ok.addActionListener(new ActionListener()
      {
         public final void actionPerformed(ActionEvent e)
         {
            dispose();
         }
      });
      south.add(jb_ok);
      this.add(south, BorderLayout.SOUTH);

      // Enablement reads the stored mode and the report reads both selectors, so these calls come
      // only after every field and combo has been built.
      updateEnabledFields();
      this.updateResult();
      this.showDialog();
   }

   /**
    * Scales by ten, rounds with Math.round and scales back, e.g. 9.997 -> 99.97 -> 100 -> 10.0.
    * Halves round toward positive infinity: 2.25 -> 22.5 -> 23 -> 2.3, but -2.25 -> -22.5 -> -22
    * -> -2.2.
    */
   public static double roundTo(double value, int precision)
   {
      // always rounds to one decimal place
      final long scale = (long) Math.pow(10, 1);
      final double scaledValue = (value * scale);
      return ((double) Math.round(scaledValue)) / scale;
   }

   /**
    * Reads both selectors, hands them to the shared calculator and replaces the whole report text;
    * A and B may be the same overplot.
    */
   public final void updateResult()
   {
      CarmaOverplot ovpA = (CarmaOverplot) jcobx_ovpA.getSelectedItem();
      CarmaOverplot ovpB = (CarmaOverplot) jcobx_ovpB.getSelectedItem();
      calculator.setOverplots(ovpA, ovpB);
      jta_result.setText(calculator.buildReport());
   }

   /**
    * The added-mass mode uses the added-mass field and every other mode uses the box-volume field,
    * so exactly one of the two is enabled at a time.
    */
   private void updateEnabledFields()
   {
      if (TspCalculator.getCalcMode() == TspCalculator.TspCalculatorMode.TSP_ADDED_MASS)
      {
         jtf_addedMass.setEnabled(true);
         jtf_cbVolume.setEnabled(false);
      }
      else
      {
         jtf_addedMass.setEnabled(false);
         jtf_cbVolume.setEnabled(true);
      }
   }
}
