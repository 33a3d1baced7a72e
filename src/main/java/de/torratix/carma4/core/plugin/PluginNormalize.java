/*
 * Scales a channel's raw impulse response so that a chosen level of its frequency response lands
 * at 0 dB. The level is either the maximum over a band or the value at the 1 kHz bin, picked by a
 * static mode shared by all instances. apply() takes the level from getLog20MagSmoothed() on the
 * measurement's frequency data for the channel. It turns the dB offset into a linear gain, writes
 * a scaled copy back and has the distortion data recalculate its ranges. The panel's combo box
 * only writes the mode.
 */
package de.torratix.carma4.core.plugin;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.tools.gui.TorratixDialog;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Normalize Plugin.
 *
 */
public final class PluginNormalize extends Plugin {

	private
	static NormalizeMode mode = NormalizeMode.NORMALIZE_MAX_TO_ZERO_DB;

	private JComboBox modeCombo;

	public
	enum NormalizeMode
	{
		/** normalize the maximum of the frequency response range to 0 dB. */
		NORMALIZE_MAX_TO_ZERO_DB,

		/** normalize 1 kHz to 0 dB. */
		NORMALIZE_1KHZ_TO_ZERO_DB;

		@Override
		public final String toString() {
			// Shows translated text in the combo box, while values() order still maps the selected
			// index back to the constant.
			return Localizer.translate( this.name().toString() );
		}
	}

	public PluginNormalize() {
		super( "NORMALIZE" );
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
        // Bin index for a frequency f is f*fftSize/fs, rounded.
        int fftSize = Analyser.getInstance().getFftSize();

		if( irTimeData != null )
		{
			double[] freqData = m.getLog20MagSmoothed( m.getFreqData( chIdx ));

			double norm = 0;

            if( mode == NormalizeMode.NORMALIZE_1KHZ_TO_ZERO_DB )
            {
				// With fs 48000 and fftSize 65536: 1000*65536/48000 = 1365.33, rounded to bin
				// 1365.
				int idx = Math.round( 1000f*fftSize/fs ); // calculate idx of the 1kHz component
				// A level of -12 dB at 1 kHz gives norm +12, so the gain below becomes about 3.98.
				norm = 0 - freqData[ idx ]; // subtract desired level to get delta from desired to current level
            }
            else
            {
				float firstFreq = 20; // lowest analysed frequency in Hz
				// With fs 48000 and fftSize 65536, 20 Hz maps to 27.3, rounded to bin 27.
				int firstBin = Math.round( firstFreq*fftSize/fs );

				// analyse up to 2 kHz below half the sampling rate
				int lastBin = Math.round( (m.getFs()/2f-2000)*fftSize/fs );

				// The upper bin for the same numbers is (24000-2000)*65536/48000 = 30037.33,
				// rounded to 30037; a peak of +6 dB gives norm -6 and a gain of about 0.501.
				norm = 0 - Analyser.maxInRange( freqData, firstBin, lastBin ); // subtract desired level to get delta from desired to current level
            }

			double gain = Math.pow( 10, norm / 20 );

			// apply gain
			double[] normIrTimeData = new double[ irTimeData.length ];

			// Scales into a new array so the reference stored for the clipboard keeps the original
			// samples.
			for( int i = 0; i < irTimeData.length; i++ )
				normIrTimeData[i] = irTimeData[i] * gain;

			ch.setIrRawMeasData( normIrTimeData );

			// Inside the null check, so ranges are only recalculated when there was data to scale.
			m.getDistortionData( chIdx ).calculateRanges( ch, fs, m.isExternal(), m.getSplMode() );
		}
	}

	@Override
	public
	final JPanel createSettingsPanel()
	{
		JPanel panel = new JPanel( new GridBagLayout() );

		panel.setBorder( TorratixDialog.createTitledBorder( Localizer.translate( name ), Carma4Defaults.smallFont ));

		JLabel label = new JLabel( Localizer.translate( "MODE" ) );
		Font font = label.getFont().deriveFont(label.getFont().getStyle() | Font.BOLD);
		label.setFont(font);

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets( 0, 0, 0, 10 );
		panel.add( label, c );

		modeCombo = new JComboBox( NormalizeMode.values() );
		// The listener is added after the initial selection, and since it reads the current index,
		// the extra deselect event does not change the result.
		modeCombo.setSelectedItem( mode );
		modeCombo.addItemListener(
			new ItemListener()
			{
				@Override
				public
				void itemStateChanged( ItemEvent e )
				{
					int sel = modeCombo.getSelectedIndex();
					mode = NormalizeMode.values()[ sel ];
				}
			}
		);
		GridBagConstraints c3 = new GridBagConstraints();
		c3.fill = GridBagConstraints.HORIZONTAL;
		c3.gridx = 1;
		c3.gridy = 0;
		c3.gridwidth = 2;
		panel.add( modeCombo, c3 );

		return panel;
	}
}
