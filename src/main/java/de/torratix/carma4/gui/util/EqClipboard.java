package de.torratix.carma4.gui.util;

import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.data.CarmaEqChannel;

/**
 * Haelt einen EQ-Kanal und eine Kopie des einzelnen ausgewaehlten EQ-Bands.
 * 
 */
public final class EqClipboard {

	private CarmaEqChannel eqChannel;
	/**
	 * Once set, always a separate copy with index 0; getEqBand returns that copy, not the band
	 * passed in. setEqBand throws NullPointerException for null.
	 */
	private CarmaEqBand eqBand;

	/**
	 * @return der CarmaEqChannel
	 */
	public final CarmaEqChannel getEqChannel() {
		return eqChannel;
	}

	/**
	 * @param eqChannel setzt den CarmaEqChannel
	 */
	public final void setEqChannel(CarmaEqChannel eqChannel) {
		this.eqChannel = eqChannel;
	}

	/**
	 * @return das gedraggte Band
	 */
	public final CarmaEqBand getEqBand() {
		return eqBand;
	}

	/**
	 * Setzt eine Kopie des EQ-Bands mit dem Index 0.
	 * 
	 * @param eqBand EqBand
	 */
	public final void setEqBand(CarmaEqBand eqBand) {
		// ist immer Index 0
		this.eqBand = new CarmaEqBand(0, eqBand.getFreq(), eqBand.getQ(), eqBand.getGain(), eqBand.getType());
	}

}
