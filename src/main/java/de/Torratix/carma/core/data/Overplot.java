package de.Torratix.carma.core.data;

import de.Torratix.carma.core.util.Complex;

import java.awt.Color;
import java.io.Serializable;

/**
 * A CARMA 3 overplot: the half spectrum of each of its channels, with name, colour, comments and
 * sampling rate.
 */
public class Overplot implements Serializable {
	private static final long serialVersionUID = 1L;

	private Complex[][] ovpFreqData;
	private int ovpFs;
	private String ovpName;
	private Color ovpColor;
	private String ovpComments;

	public Complex[] getOvpFreqData(int channel) {
		return ovpFreqData[channel];
	}

	public int getOvpFs() {
		return ovpFs;
	}

	public String getOvpName() {
		return ovpName;
	}

	public Color getOvpColor() {
		return ovpColor;
	}

	public String getOvpComments() {
		return ovpComments;
	}
}
