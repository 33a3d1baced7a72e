/*
 * Reverses the polarity of a channel's raw impulse response by multiplying every sample by a
 * constant -1. It has no settings; its panel only shows the translated plugin name in bold.
 * apply() writes a new array, so the array stored by getClipboardData() keeps the original
 * samples.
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

/** Invert plugin
 *
 *
 */

public final class PluginInvert extends Plugin
{
	/**
	 * Never changed in this class, so applying twice restores the data, e.g. 0.3 becomes -0.3 and
	 * then 0.3 again.
	 */
	private static double factor = -1;

	public PluginInvert()
	{
		super( "PLUGIN_INVERT" );
	}

	@Override
	public
	final boolean isApplicable() {
		return true;
	}

	@Override
	public
	final void apply( CarmaMeasurement m, int fs, CarmaChannel ch, int chIdx )
	{
        double[] irTimeData = ch.getIrRawMeasData();

        if( irTimeData != null )
		{
			double[] invIrTimeData = new double[ irTimeData.length ];
            for( int i = 0; i < irTimeData.length; i++ )
                invIrTimeData[i] = irTimeData[i] * factor;

            ch.setIrRawMeasData( invIrTimeData );
        }
	}

	@Override
	public
	final JPanel createSettingsPanel()
	{
		JPanel panel = new JPanel( new GridBagLayout() );

		panel.setBorder( TorratixDialog.createTitledBorder( Localizer.translate( name ), Carma4Defaults.smallFont ));

		JLabel label = new JLabel( Localizer.translate( name ));
		Font font = label.getFont().deriveFont(label.getFont().getStyle() | Font.BOLD);
		label.setFont(font);

		GridBagConstraints c = new GridBagConstraints();
		// The wide right inset (10 times spacing, 50 px with spacing at 5) gives the lone label
		// room in the border.
		c.insets = new Insets( spacing, 0, spacing, spacing * 10 );

		panel.add(label,c);

		return panel;
	}
}
