package de.Torratix.carma.core.data;

import java.io.Serializable;

/**
 * The equalizer of a CARMA 2/3 measurement: one {@link EqChannel} per channel index L0 C1 R2 RS3
 * RB4 LB5 LS6 SUB7.
 */
public class Eq implements Serializable {
	private static final long serialVersionUID = 1L;

	private EqChannel[] eqChannels = new EqChannel[8];

	public Eq() {
		for (int i = 0; i < eqChannels.length; i++)
			eqChannels[i] = new EqChannel();
	}

	public EqChannel[] getEqChannels() {
		return eqChannels;
	}

	public void setEqChannels(EqChannel[] eqChannels) {
		this.eqChannels = eqChannels;
	}

	public EqChannel getEqChannel(int idx) {
		return eqChannels[idx];
	}
}
