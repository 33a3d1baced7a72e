package de.Torratix.carma.core.util;

import java.io.Serializable;

/**
 * Complex number of CARMA 2/3 files (real part r, imaginary part i).
 */
public class Complex implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * real part
	 */
	public double r;

	/**
	 * imaginary part
	 */
	public double i;
}
