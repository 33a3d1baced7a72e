/*
 * Applies an IIR filter to each channel's raw impulse-response data, using settings chosen in a
 * Swing panel. createPanel builds a grid of combo boxes and spinners whose listeners write
 * straight into static fields, so every instance shares the same settings and they outlast any
 * single panel. isApplicable checks the band edges read from the spinners. apply builds a
 * FilterGenerator from the static fields and replaces the channel data with the filtered result.
 * updateEnabledStates greys out inputs that the chosen response type and design method do not use.
 */
package de.torratix.carma4.core.plugin;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.math.EqualizerFilter;
import de.torratix.carma4.core.math.FilterGenerator;
import de.torratix.carma4.core.math.FilterGenerator.DesignMethod;
import de.torratix.carma4.core.math.FilterGenerator.ResponseType;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.tools.gui.TorratixDialog;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

public final class IirFilterPlugin extends Plugin {

   /**
    * Every row after the first gets a 5-pixel top gap, and labels in column 0 also get a 10-pixel
    * right gap that separates them from their controls.
    */
   private static Insets indentInsets = new Insets(5, 0, 0, 10);
   private static Insets plainInsets = new Insets(5, 0, 0, 0);

   private JSpinner jsp_fMin;
   private JSpinner jsp_fMax;

   /**
    * These settings are static, so every instance reads and writes the same values. They seed the
    * controls each time a panel is built, and apply uses whatever they hold when it is called.
    */
   private static DesignMethod designMethod = DesignMethod.BUTTERWORTH;
   private static ResponseType responseType = ResponseType.LOWPASS;
   private static int fMin = 200, fMax = 2000;
   private static double ripple = 0.1;
   private static int order = 2;

   private JSpinner orderSpinner;
   private JSpinner rippleSpinner;
   private JComboBox designMethodBox;
   private JComboBox responseTypeBox;

   public IirFilterPlugin() {
      super("IIR-Filter");
   }

   @Override
   public void apply(CarmaMeasurement m, int sampleRate, CarmaChannel c, int i) {
      double[] data = c.getIrRawMeasData();
      if (data != null) {
         FilterGenerator generator = FilterGenerator.create(responseType, designMethod, sampleRate,
               order, fMin, fMax, ripple);

         // The generator's filter sections are run over the data, and the result replaces the
         // channel's raw data.
         double[] res = EqualizerFilter.iirFilter(generator.getSections(), data);

         c.setIrRawMeasData(res);
      }
   }

   @Override
   final public boolean appliesToAllChannels() {
      return true;
   }

   @Override
   public JPanel createPanel() {
      JPanel panel = new JPanel(new GridBagLayout());
      panel.setBorder(TorratixDialog.createTitledBorder(Localizer.getValue(name), Carma4Defaults.smallFont));

      JLabel label = new JLabel(Localizer.getValue("REPSONSE_TYPE"));
      // Keeps the label's existing style bits and adds bold, so a PLAIN (0) font becomes BOLD (1).
      // This one font is reused for every label.
      Font boldLabelFont = label.getFont().deriveFont(label.getFont().getStyle() | Font.BOLD);
      label.setFont(boldLabelFont);

      GridBagConstraints constr = new GridBagConstraints();
      constr.anchor = GridBagConstraints.WEST;
      // The first row has no top gap, unlike later rows, which use indentInsets.
      constr.insets = new Insets(0, 0, 0, 10);
      panel.add(label, constr);

      responseTypeBox = new JComboBox<>(ResponseType.values());
      // The selection is set before the listener is attached, so setting it does not call
      // updateEnabledStates while the spinners are still null.
      responseTypeBox.setSelectedItem(responseType);
      responseTypeBox.addItemListener(new java.awt.event.ItemListener() {
         @Override
         public void itemStateChanged(java.awt.event.ItemEvent evt) {
            // Maps the index back through values(), which works only because the box was filled
            // from values() in the same order. Swing fires both a deselect and a select event per
            // change, and both compute the same value.
            int index = responseTypeBox.getSelectedIndex();
            responseType = ResponseType.values()[index];
            updateEnabledStates();
         }
      });
      constr = new GridBagConstraints();
      constr.fill = GridBagConstraints.HORIZONTAL;
      constr.gridx = 1;
      constr.gridy = 0;
      // Spans columns 1 and 2 so the combo box lines up with the control and unit columns below
      // it.
      constr.gridwidth = 2;
      panel.add(responseTypeBox, constr);

      label = new JLabel(Localizer.getValue("DESIGN_METHOD"));
      label.setFont(boldLabelFont);
      constr = new GridBagConstraints();
      constr.anchor = GridBagConstraints.WEST;
      constr.insets = indentInsets;
      constr.gridy = 1;
      panel.add(label, constr);

      designMethodBox = new JComboBox<>(DesignMethod.values());
      designMethodBox.setSelectedItem(designMethod);
      designMethodBox.addItemListener(new java.awt.event.ItemListener() {
         @Override
         public void itemStateChanged(java.awt.event.ItemEvent evt) {
            int index = designMethodBox.getSelectedIndex();
            designMethod = DesignMethod.values()[index];
            updateEnabledStates();
         }
      });
      constr = new GridBagConstraints();
      constr.fill = GridBagConstraints.HORIZONTAL;
      constr.gridx = 1;
      constr.gridy = 1;
      constr.gridwidth = 2;
      constr.insets = plainInsets;
      panel.add(designMethodBox, constr);

      label = new JLabel(Localizer.getValue("ORDER"));
      label.setFont(boldLabelFont);
      constr = new GridBagConstraints();
      constr.anchor = GridBagConstraints.WEST;
      constr.insets = indentInsets;
      constr.gridy = 2;
      panel.add(label, constr);

      // Order runs from 1 to 8 in steps of 1. SpinnerNumberModel rejects a starting value outside
      // its range, so the static order must stay within 1 to 8.
      orderSpinner = new JSpinner(new javax.swing.SpinnerNumberModel(order, 1, 8, 1));
      orderSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
         @Override
         public void stateChanged(javax.swing.event.ChangeEvent evt) {
            order = ((javax.swing.SpinnerNumberModel) orderSpinner.getModel()).getNumber().intValue();
         }
      });
      constr = new GridBagConstraints();
      constr.fill = GridBagConstraints.HORIZONTAL;
      constr.gridwidth = 1;
      constr.gridx = 1;
      constr.gridy = 2;
      constr.insets = plainInsets;
      panel.add(orderSpinner, constr);

      label = new JLabel(Localizer.getValue("RIPPLE"));
      label.setFont(boldLabelFont);
      constr = new GridBagConstraints();
      constr.anchor = GridBagConstraints.WEST;
      constr.insets = indentInsets;
      constr.gridy = 3;
      panel.add(label, constr);

      rippleSpinner = new JSpinner();
      // Ripple, in decibels, runs from 0.1 to 20.0 in steps of 0.1.
      rippleSpinner.setModel(new javax.swing.SpinnerNumberModel(ripple, 0.1, 20.0, 0.1));
      rippleSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
         @Override
         public void stateChanged(javax.swing.event.ChangeEvent evt) {
            ripple = ((javax.swing.SpinnerNumberModel) rippleSpinner.getModel()).getNumber().doubleValue();
         }
      });
      // The pattern 0.0 shows one decimal place, which matches the 0.1 step.
      JSpinner.NumberEditor fmaxEditor = new JSpinner.NumberEditor(rippleSpinner, "0.0");
      rippleSpinner.setEditor(fmaxEditor);
      constr = new GridBagConstraints();
      constr.fill = GridBagConstraints.HORIZONTAL;
      constr.gridy = 3;
      constr.gridx = 1;
      constr.insets = plainInsets;
      panel.add(rippleSpinner, constr);

      label = new JLabel(Localizer.getValue("UNIT_DB"));
      label.setFont(boldLabelFont);
      constr = new GridBagConstraints();
      constr.anchor = GridBagConstraints.WEST;
      constr.insets = new Insets(5, 5, 0, 0);
      constr.gridx = 2;
      constr.gridy = 3;
      panel.add(label, constr);

      label = new JLabel(Localizer.getValue("PASSBAND_FREQUENCY"));
      label.setFont(boldLabelFont);
      constr = new GridBagConstraints();
      constr.anchor = GridBagConstraints.WEST;
      constr.insets = indentInsets;
      constr.gridy = 4;
      panel.add(label, constr);

      // Frequencies run from 20 to 20000 Hz in 10 Hz steps, and fMax uses the same bounds.
      jsp_fMin = new JSpinner(new javax.swing.SpinnerNumberModel(fMin, 20, 20000, 10));
      jsp_fMin.addChangeListener(new javax.swing.event.ChangeListener() {
         @Override
         public void stateChanged(javax.swing.event.ChangeEvent evt) {
            fMin = ((javax.swing.SpinnerNumberModel) jsp_fMin.getModel()).getNumber().intValue();
         }
      });
      constr = new GridBagConstraints();
      constr.fill = GridBagConstraints.HORIZONTAL;
      constr.gridy = 4;
      constr.gridx = 1;
      constr.insets = plainInsets;
      panel.add(jsp_fMin, constr);

      label = new JLabel(Localizer.getValue("UNIT_HZ"));
      label.setFont(boldLabelFont);
      constr = new GridBagConstraints();
      constr.anchor = GridBagConstraints.WEST;
      constr.insets = new Insets(5, 5, 0, 0);
      constr.gridx = 2;
      constr.gridy = 4;
      panel.add(label, constr);

      label = new JLabel(Localizer.getValue("STOPBAND_FREQUENCY"));
      label.setFont(boldLabelFont);
      constr = new GridBagConstraints();
      constr.anchor = GridBagConstraints.WEST;
      constr.insets = indentInsets;
      constr.gridy = 5;
      panel.add(label, constr);

      jsp_fMax = new JSpinner(new javax.swing.SpinnerNumberModel(fMax, 20, 20000, 10));
      jsp_fMax.addChangeListener(new javax.swing.event.ChangeListener() {
         @Override
         public void stateChanged(javax.swing.event.ChangeEvent evt) {
            fMax = ((javax.swing.SpinnerNumberModel) jsp_fMax.getModel()).getNumber().intValue();
         }
      });
      constr = new GridBagConstraints();
      constr.fill = GridBagConstraints.HORIZONTAL;
      constr.gridy = 5;
      constr.gridx = 1;
      constr.insets = plainInsets;
      panel.add(jsp_fMax, constr);

      label = new JLabel(Localizer.getValue("UNIT_HZ"));
      label.setFont(boldLabelFont);
      constr = new GridBagConstraints();
      constr.anchor = GridBagConstraints.WEST;
      constr.insets = new Insets(5, 5, 0, 0);
      constr.gridx = 2;
      constr.gridy = 5;
      panel.add(label, constr);

      // Runs once after every control exists, so the initial enabled states match the stored
      // response type and design method.
      updateEnabledStates();

      return panel;
   }

   /**
    * Needs all three spinners to exist, so it is reached only at the end of createPanel and from
    * the combo box listeners after the panel is built. Lowpass enables only fMax, highpass only
    * fMin, and bandpass or bandstop both. Any other response type leaves the frequency spinners as
    * they were.
    */
   private void updateEnabledStates() {

      // define enabled frequencies
      if (responseType == ResponseType.LOWPASS) {
         jsp_fMin.setEnabled(false);
         jsp_fMax.setEnabled(true);
      } else if (responseType == ResponseType.BANDPASS
            || responseType == ResponseType.BANDSTOP) {
         jsp_fMin.setEnabled(true);
         jsp_fMax.setEnabled(true);
      } else if (responseType == ResponseType.HIGHPASS) {
         jsp_fMin.setEnabled(true);
         jsp_fMax.setEnabled(false);
      }

      // ripple is relevant only for chebyshev filters
      if (designMethod == DesignMethod.CHEBYSHEV) {
         rippleSpinner.setEnabled(true);
      } else {
         rippleSpinner.setEnabled(false);
      }
   }

   @Override
   public boolean isApplicable() {
      // Reads the spinner values rather than the static fields, so createPanel must have run
      // first. Each value is parsed from its string form to get a double.
      Object d_fMin = jsp_fMin.getValue();
      double dd_fMin = Double.parseDouble(d_fMin.toString());

      Object d_fMax = jsp_fMax.getValue();
      double dd_fMax = Double.parseDouble(d_fMax.toString());
      boolean isBandPassOrStop = (responseType == ResponseType.BANDPASS
            || responseType == ResponseType.BANDSTOP);

      // Only bandpass and bandstop require fMin below fMax. For example, fMin 2000 with fMax 200
      // passes for LOWPASS, but for BANDPASS it sets errorMsg and returns false.
      if (dd_fMin < dd_fMax) {
         return true;
      } else if (dd_fMin >= dd_fMax && isBandPassOrStop) {
         // The less-than sign is written as an HTML entity.
         errorMsg = "Please set f(min) &lt; f(max)";
         return false;
      }
      return true;
   }

}
