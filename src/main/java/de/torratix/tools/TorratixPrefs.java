/*
 * Adds typed getters and setters on top of Properties. Each value is stored as its String form and
 * parsed back on read. A getter returns the given default when the key is absent, and the numeric
 * getters also fall back to it when the stored text does not parse.
 */
package de.torratix.tools;

import java.util.Properties;

public class TorratixPrefs extends Properties {
	private static final long	serialVersionUID	= 1L;

	public final void putBoolean( String key, boolean value ) {
		setProperty( key, String.valueOf( value ) );
	}

	public final boolean getBoolean( String key, boolean defValue ) {
		boolean retValue = defValue;
		if ( containsKey( key ) ) {
			// Boolean.valueOf is true only for "true" in any letter case, so any other stored text
			// reads as false rather than as the default.
			retValue = Boolean.valueOf( getProperty( key ) );
		}
		return retValue;
	}

	public final void putInt( String key, int value ) {
		setProperty( key, String.valueOf( value ) );
	}

	public final int getInt( String key, int defValue ) {
		int retValue = defValue;
		if ( containsKey( key ) ) {
			try {
				retValue = Integer.parseInt( getProperty( key ) );
			} catch ( NumberFormatException e ) {}
		}
		return retValue;
	}

	public final void putFloat( String key, float value ) {
		setProperty( key, String.valueOf( value ) );
	}

	public final float getFloat( String key, float defValue ) {
		float retValue = defValue;
		if ( containsKey( key ) ) {
			try {
				retValue = Float.parseFloat( getProperty( key ) );
			} catch ( NumberFormatException e ) {}
		}
		return retValue;
	}

	public final void putDouble( String key, double value ) {
		setProperty( key, String.valueOf( value ) );
	}

	public final double getDouble( String key, double defValue ) {
		double retValue = defValue;
		if ( containsKey( key ) ) {
			try {
				retValue = Double.parseDouble( getProperty( key ) );
			} catch ( NumberFormatException e ) {}
		}
		return retValue;
	}

	public final String getString( String key, String defValue ) {
		String retValue = defValue;
		if ( containsKey( key ) ) {
			retValue = getProperty( key );
		}
		return retValue;
	}

	public final void putString( String key, String value ) {
		put( key, value );
	}
}
