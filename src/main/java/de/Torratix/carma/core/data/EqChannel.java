/*
 * Holds one channel's equalizer points in a fixed five-slot array that the constructor fills, so
 * no slot starts out null.
 */
package de.Torratix.carma.core.data;

import java.io.Serializable;

/**
 * The equalizer points of one CARMA 2/3 channel (five points).
 */
public class EqChannel implements Serializable {
	private static final long serialVersionUID = 1L;

	private EqPoint[] eqPoints = new EqPoint[5];

	public EqChannel() {
		for (int i = 0; i < eqPoints.length; i++)
			eqPoints[i] = new EqPoint();
	}

	public EqPoint[] getEqPoints() {
		return eqPoints;
	}

	/**
	 * The array is stored as given, so its length and entries are the caller's to keep.
	 */
	public void setEqPoints(EqPoint[] eqPoints) {
		this.eqPoints = eqPoints;
	}
}
