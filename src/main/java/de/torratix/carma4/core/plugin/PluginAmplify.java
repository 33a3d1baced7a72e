/*
 * Scales a channel's raw impulse response by a user-set gain in dB, then has the measurement's
 * distortion data recalculate its ranges for that channel. The gain is a static field, so all
 * instances share it and it outlives each panel. The settings panel's spinner and reset button
 * write to it, and apply() reads it. Plugin.getClipboardData() calls apply() once per selected
 * channel, after it has stored that channel's data.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Amplify plugin.
 *
 * Amplifies the impulse response by a gain in dB.
 *
 */
public final class PluginAmplify extends Plugin
{
    private JSpinner gainSpinner;

	/**
	 * Gain in dB, shared by every instance so a newly built panel starts from the last value; 0 dB
	 * gives a factor of 1 and leaves the samples unchanged.
	 */
	private
    static double gain = 0;

	public
	PluginAmplify() {
		super( "PLUGIN_AMPLIFY" );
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
            // Converts dB to an amplitude factor 10^(gain/20); for example +6 dB gives about 1.995
            // and -20 dB gives 0.1.
            double gainLinear = Math.pow( 10, gain / 20 );

            // apply gain
			double[] ampIrTimeData = new double[ irTimeData.length ];

            // Writes into a new array rather than in place, so the array reference stored by
            // getClipboardData() before apply() still holds the unscaled samples.
            for( int i = 0; i < irTimeData.length; i++ )
                ampIrTimeData[i] = irTimeData[i] * gainLinear;

            ch.setIrRawMeasData( ampIrTimeData );
        }

        // Runs even when the channel has no impulse data, so the ranges are recalculated in both
        // cases.
        m.getDistortionData( chIdx ).calculateRanges( ch, fs, m.isExternal(), m.getSplMode() );
    }

	@Override
	public
	final JPanel createSettingsPanel()
	{
		JPanel panel = new JPanel( new GridBagLayout() );

		panel.setBorder( TorratixDialog.createTitledBorder( Localizer.translate( name ), Carma4Defaults.smallFont ));

		JLabel label = new JLabel( Localizer.translate( "GAIN" ));
		Font font = label.getFont().deriveFont(label.getFont().getStyle() | Font.BOLD);
		label.setFont(font);
		GridBagConstraints c = new GridBagConstraints();
		panel.add(label,c);

        // Starts from the current static gain so a reopened panel shows the last value, limited to
        // -100 to +100 dB in 0.1 dB steps.
        SpinnerModel rangeSpinnerControl = new SpinnerNumberModel( gain, -100.0, +100.0, 0.1 );
		gainSpinner = new JSpinner( rangeSpinnerControl );
		gainSpinner.addChangeListener(
            new ChangeListener() {
            @Override
			public void stateChanged( ChangeEvent e )
			{
                // Every spinner change goes straight into the static gain, which is how apply()
                // gets the value without touching the panel.
                gain = ((SpinnerNumberModel)gainSpinner.getModel()).getNumber().doubleValue();
			}
		});
		// One decimal place in the editor matches the 0.1 dB step.
		JSpinner.NumberEditor spinnerEditModus = new JSpinner.NumberEditor(gainSpinner, "0.0");
		gainSpinner.setEditor(spinnerEditModus);
		GridBagConstraints c2 = new GridBagConstraints();
		c2.insets = new Insets(0,spacing,0,0);
		c2.gridx = 1;
		panel.add(gainSpinner,c2);

		JLabel addLabel = new JLabel();
		addLabel.setFont(font);
		addLabel.setText(Localizer.translate("UNIT_DB"));
		GridBagConstraints c4 = new GridBagConstraints();
		c4.insets = new Insets(0,5,0,0);
		panel.add(addLabel,c4);

		JButton button = new JButton(Localizer.translate("RESET"));
		button.addActionListener(
			new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e )
			{
				// The field is set first, then the spinner; the spinner's change listener then
				// writes the same 0 back.
				gain = 0;
				gainSpinner.setValue( gain );
			}
		});
		GridBagConstraints c3 = new GridBagConstraints();
		c3.insets = new Insets(0,2*spacing,0,0);
		panel.add(button,c3);

		return panel;
	}
}
