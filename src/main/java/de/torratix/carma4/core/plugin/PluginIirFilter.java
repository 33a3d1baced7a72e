/*
 * Filters a channel's raw impulse response through an IIR filter built from static settings:
 * response type, design method, order, two edge frequencies and ripple. The settings panel binds
 * one combo box or spinner to each setting through listeners. updateEnabledState() disables the
 * inputs that the chosen type or method does not use. The fields are static, so all instances
 * share them and a new panel starts from the last values. validate() reads the frequency spinners
 * directly, so createSettingsPanel() must have run before it.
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** IIR Filter Plugin.
 *
 */
public
final class PluginIirFilter extends Plugin
{
	/**
	 * Runs before the declarations below, which have no initializers, so the values assigned here
	 * stay; with spacing at 5, labels get (5,0,0,10) and combos (5,0,0,0).
	 */
	static
	{
	    labelInsets = new Insets( spacing, 0, 0, spacing*2 );
	    comboInsets = new Insets( spacing, 0, 0, 0 );
	}

	private static Insets labelInsets;
	private static Insets comboInsets;

	private
	static DesignMethod designMethod = DesignMethod.BUTTERWORTH;

	private
	static ResponseType responseType = ResponseType.LOWPASS;

    /**
     * fMin is enabled for highpass and the band types, fMax for lowpass and the band types, as set
     * in updateEnabledState().
     */
    private static int fMin = 200; // Hz
    private static int fMax = 2000; // Hz
    /**
     * Only editable for Chebyshev, but it is passed to the filter design for every method.
     */
    private static double ripple = 0.1; // dB
	private static int order = 2;


    private JSpinner fMinSpinner;
    private JSpinner fMaxSpinner;
    private JSpinner orderSpinner;
    private JSpinner rippleSpinner;
    private JComboBox designMethodCombo;
	private JComboBox responseTypeCombo;

	@Override
	public
	final boolean isApplicable() {
		return true;
	}

	public PluginIirFilter()
	{
		super( "IIR-Filter" );
	}

	@Override
	public
	final void apply( CarmaMeasurement m, int fs, CarmaChannel ch, int chIdx )
	{
		double[] irTimeData = ch.getIrRawMeasData();

		if( irTimeData != null )
		{
			// A new filter is designed on every call from the current static values; all settings
			// are passed whatever the type, since the panel only disables inputs and never clears
			// them.
			FilterGenerator generator = FilterGenerator.design( responseType, designMethod, fs, order, fMin, fMax, ripple );
			// The filtered samples come back as an array that replaces the channel's raw data.
			irTimeData = EqualizerFilter.applyFilterChain( generator.getFilter(), irTimeData );
			ch.setIrRawMeasData( irTimeData );
		}
	}

	@Override
	public
	final JPanel createSettingsPanel()
	{
		JPanel panel = new JPanel( new GridBagLayout() );

		panel.setBorder( TorratixDialog.createTitledBorder( Localizer.translate( name ), Carma4Defaults.smallFont ));

		JLabel filterTypeLabel = new JLabel( Localizer.translate( "REPSONSE_TYPE" ) );
		Font font = filterTypeLabel.getFont().deriveFont(filterTypeLabel.getFont().getStyle() | Font.BOLD);
		filterTypeLabel.setFont(font);

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets( 0, 0, 0, 10 );
		panel.add( filterTypeLabel, c );

		responseTypeCombo = new JComboBox( FilterGenerator.ResponseType.values() );
		// The initial selection is set before the listener is added, so updateEnabledState() is
		// not called before the spinners it touches exist.
		responseTypeCombo.setSelectedItem( responseType );
		responseTypeCombo.addItemListener(
			new ItemListener()
			{
				@Override
				public
				void itemStateChanged( ItemEvent e )
				{
					// Combo items are the enum values in declaration order, so the index maps
					// straight back through values(); itemStateChanged also fires for the
					// deselected item, and re-reading the current index makes that second call
					// harmless.
					int sel = responseTypeCombo.getSelectedIndex();
					responseType = FilterGenerator.ResponseType.values()[ sel ];

					updateEnabledState();
				}
			}
		);
		GridBagConstraints c1 = new GridBagConstraints();
		c1.fill = GridBagConstraints.HORIZONTAL;
	    c1.gridx = 1;
		c1.gridy = 0;
		// Combos span columns 1 and 2, while spinners (gridwidth reset to 1 below) use column 1
		// only, leaving column 2 for the unit labels.
		c1.gridwidth = 2;
		panel.add( responseTypeCombo, c1 );


		JLabel designMethodLabel = new JLabel( Localizer.translate( "DESIGN_METHOD" ) );
		designMethodLabel.setFont(font);

		// c is reused for every label, so anchor WEST carries over and only the insets and gridy
		// change from here on.
		c.insets = labelInsets;

		c.gridy = 1;
		panel.add( designMethodLabel, c );

		designMethodCombo = new JComboBox( FilterGenerator.DesignMethod.values() );
		designMethodCombo.setSelectedItem( designMethod );
		designMethodCombo.addItemListener(
			new ItemListener()
			{
				@Override
				public
				void itemStateChanged( ItemEvent e )
				{
					int sel = designMethodCombo.getSelectedIndex();
					designMethod = FilterGenerator.DesignMethod.values()[ sel ];

					updateEnabledState();
				}
			}
		);
		c1.gridy = 1;
		c1.insets = comboInsets;
		panel.add( designMethodCombo, c1 );

		JLabel orderLabel = new JLabel( Localizer.translate("ORDER") );
		orderLabel.setFont(font);
		c.gridy = 2;
		panel.add( orderLabel, c );

		// Order is limited to 1 through 8.
		SpinnerModel sModel = new SpinnerNumberModel( order, 1, 8, 1 );
		orderSpinner = new JSpinner( sModel );
		orderSpinner.addChangeListener(
			new ChangeListener()
			{
				@Override
				public
				void stateChanged( ChangeEvent e )
				{
					order = ((SpinnerNumberModel)orderSpinner.getModel()).getNumber().intValue();
				}
			}
		);
		c1.gridwidth = 1;
		c1.gridy = 2;
		panel.add( orderSpinner, c1 );

		JLabel rippleLabel = new JLabel( Localizer.translate("RIPPLE") );
		rippleLabel.setFont(font);
		c.gridy = 3;
		panel.add( rippleLabel, c );

		rippleSpinner = new JSpinner();
		// Ripple ranges from 0.1 to 20 dB in 0.1 dB steps; the editor below shows one decimal.
		SpinnerModel rifModel = new SpinnerNumberModel( ripple, 0.1, 20.0, 0.1 );
		rippleSpinner.setModel( rifModel );
		rippleSpinner.addChangeListener(
			new ChangeListener()
			{
				@Override
				public
				void stateChanged( ChangeEvent e )
				{
					ripple = ((SpinnerNumberModel)rippleSpinner.getModel()).getNumber().doubleValue();
				}
			}
		);
		JSpinner.NumberEditor rifEdit = new JSpinner.NumberEditor( rippleSpinner, "0.0" );
		rippleSpinner.setEditor(rifEdit);
		c1.gridy = 3;
		panel.add( rippleSpinner, c1 );

		JLabel rippleUnitLabel = new JLabel( Localizer.translate( "UNIT_DB"));
		rippleUnitLabel.setFont(font);
		GridBagConstraints c6 = new GridBagConstraints();
		c6.anchor = GridBagConstraints.WEST;
		c6.insets = new Insets(5, 5, 0, 0);
	    c6.gridx = 2;
		c6.gridy = 3;
		panel.add( rippleUnitLabel, c6 );


		JLabel fMinLabel = new JLabel( Localizer.translate("PASSBAND_FREQUENCY") );
		fMinLabel.setFont(font);
		c.gridy = 4;
		panel.add( fMinLabel, c );

		// Both edge frequencies run from 20 Hz to 20 kHz in 10 Hz steps.
		fMinSpinner = new JSpinner( new SpinnerNumberModel( fMin, 20, 20000, 10 ));
		fMinSpinner.addChangeListener(
			new ChangeListener()
			{
				@Override
				public
				void stateChanged( ChangeEvent e )
				{
					fMin = ((SpinnerNumberModel)fMinSpinner.getModel()).getNumber().intValue();
				}
			}
		);
		c1.gridy = 4;
		panel.add( fMinSpinner, c1 );
		JLabel fMinUnitLabel = new JLabel( Localizer.translate( "UNIT_HZ" ) );
		fMinUnitLabel.setFont(font);
		c6.gridy = 4;
		panel.add( fMinUnitLabel, c6 );


		JLabel fMaxLabel = new JLabel( Localizer.translate("STOPBAND_FREQUENCY") );
		fMaxLabel.setFont(font);
		c.gridy = 5;
		panel.add( fMaxLabel, c );

		fMaxSpinner = new JSpinner( new SpinnerNumberModel( fMax, 20, 20000, 10 ));
		fMaxSpinner.addChangeListener(
			new ChangeListener()
			{
				@Override
				public
				void stateChanged( ChangeEvent e )
				{
					fMax = ((SpinnerNumberModel)fMaxSpinner.getModel()).getNumber().intValue();
				}
			}
		);
		c1.gridy = 5;
		panel.add( fMaxSpinner, c1 );
		JLabel fMaxUnitLabel = new JLabel( Localizer.translate( "UNIT_HZ" ));
		fMaxUnitLabel.setFont(font);
		c6.gridy = 5;
		panel.add( fMaxUnitLabel, c6 );

		// Called once all spinners exist, so the initial enabled states match the stored type and
		// method.
		updateEnabledState();

		return panel;
	}

	private
	void updateEnabledState()
	{
		// Lowpass uses only fMax, highpass only fMin, bandpass and bandstop both; a type not named
		// here leaves both spinners as they were.
		if( responseType == ResponseType.LOWPASS )
		{
			fMinSpinner.setEnabled( false );
			fMaxSpinner.setEnabled( true );
		}
		else if( responseType == ResponseType.BANDPASS || responseType == ResponseType.BANDSTOP )
		{
			fMinSpinner.setEnabled( true );
			fMaxSpinner.setEnabled( true );
		}
		else if( responseType == ResponseType.HIGHPASS )
		{
			fMinSpinner.setEnabled( true );
			fMaxSpinner.setEnabled( false );
		}

		// Ripple is only editable for the Chebyshev method.
		rippleSpinner.setEnabled( designMethod == DesignMethod.CHEBYSHEV );
	}

	@Override
	public
	final boolean validate()
	{
		// Reads the spinners, not the static fields, so this throws a NullPointerException if no
		// panel has been created yet.
		double minF = Double.parseDouble( fMinSpinner.getValue().toString() );
		double maxF = Double.parseDouble( fMaxSpinner.getValue().toString() );
		boolean isPassband = (responseType == ResponseType.BANDPASS) || (responseType == ResponseType.BANDSTOP);

		// Only the band types require fMin below fMax; for example, lowpass with fMin 2000 and
		// fMax 200 passes, while bandpass with the same values fails and sets errorMsg.
		if( minF < maxF )
			return true;

		else if( minF >= maxF && isPassband == true )
		{
			// The message writes the less-than sign as the HTML entity &lt;.
			errorMsg = "Please set f(min) &lt; f(max)";
			return false;
		}

		return true;
	}
}
