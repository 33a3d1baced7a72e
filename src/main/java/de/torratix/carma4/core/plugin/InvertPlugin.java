/*
 * Flips the polarity of each channel's raw impulse-response data by multiplying every sample by
 * -1. apply writes the products into a new array and sets that array on the channel, leaving
 * channels without data alone. The panel has no settings, only a bold label with the plugin's
 * localized name.
 */
package de.torratix.carma4.core.plugin;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.tools.gui.TorratixDialog;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public final class InvertPlugin extends Plugin {
   
   /**
    * A fixed factor of -1, so a sample of 0.25 becomes -0.25, and applying the plugin twice
    * restores the data.
    */
   private static double gain = -1;

   public InvertPlugin() {
      super("PLUGIN_INVERT");
   }

   @Override
   public void apply(CarmaMeasurement m, int sampleRate, CarmaChannel c, int i) {
      double[] data = c.getIrRawMeasData();
      if (data != null) {
         double[] output = new double[data.length];
         
         for (int k = 0; k < data.length; k++) {
            output[k] = data[k] * gain;
         }

         c.setIrRawMeasData(output);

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
      JLabel label = new JLabel(Localizer.getValue(name));

      Font boldLabelFont = label.getFont().deriveFont(label.getFont().getStyle() | Font.BOLD);
      label.setFont(boldLabelFont);

      GridBagConstraints constr = new GridBagConstraints();
      // The inherited indent sets the top and bottom gaps, and the 50-pixel right gap widens the
      // panel beyond the label.
      constr.insets = new Insets(indent, 0, indent, 50);
      panel.add(label, constr);
      
      return panel;
   }
}
