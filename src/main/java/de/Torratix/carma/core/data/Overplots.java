package de.Torratix.carma.core.data;

import java.io.Serializable;

/**
 * The overplots of a CARMA 3 overplot file.
 */
public class Overplots implements Serializable {
	private static final long serialVersionUID = 1L;

	private Overplot[] allOverplots = new Overplot[0];

	public Overplot[] getAllOverplots() {
		return allOverplots;
	}
}
