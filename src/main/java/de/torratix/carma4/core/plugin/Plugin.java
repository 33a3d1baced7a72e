package de.torratix.carma4.core.plugin;

import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.ClipBoardDataInfo;
import de.torratix.carma4.core.measurement.CarmaMeasurement;

import java.util.Hashtable;
import java.util.List;

import javax.swing.JPanel;

/** DSP Plugin Interface.
 *
 */
public abstract class Plugin {

	/**
	 * Base unit for the panel insets in the subclasses.
	 */
	protected static int spacing = 5;

	protected String name;

	protected String errorMsg;

	protected boolean enabled;

	/**
	 * false when apply() takes its values without reading the settings panel.
	 */
	protected boolean useSettingsPanel = true;

	public abstract JPanel createSettingsPanel();

	public abstract boolean isApplicable();

	public abstract void apply( CarmaMeasurement m, int fs, CarmaChannel ch, int chIdx );

	/** Stores the original impulse data of the affected channels, then applies the plugin to them. */
	public final Hashtable getClipboardData( CarmaMeasurement m, int chNr, boolean allChannels )
	{
		// Keys are channel indices. Only the selected channel is included unless allChannels is
		// set, and an out-of-range chNr yields an empty table.
		Hashtable clipboardData = new Hashtable();

		List channels = m.getChannelList();

		int fs = m.getFs();

		for( int i = 0; i < channels.size(); i++ )
		{
			if( allChannels || i == chNr )
			{
				CarmaChannel ch = (CarmaChannel)channels.get( i );
				// The data are captured before apply, so they hold the state from before the
				// plugin ran.
				clipboardData.put( i,
					new ClipBoardDataInfo( ch.getIrRawMeasData(),
						ch.getIrLength(), ch.getIrStartIndex(),
						ch.getDistance() ));

				apply( m, fs, ch, i );
				// Cleared after apply so the frequency data are rebuilt from the changed impulse
				// response.
				m.resetFreqData( i );
			}
		}

		return clipboardData;
	}

	/** @return <code>true</code> if the settings are valid. */
	public
	boolean validate() {
		return isApplicable();
	}

	public final
	String getErrorMsg() {
		return errorMsg;
	}

	public
	Plugin( String name )
	{
		this.name = name;
	}

	public final
	String getName()
	{
		return name;
	}
}
