package de.torratix.carma4.core.io;

import de.torratix.carma4.core.data.CarmaEqChannel;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * The Class CarmaEqualizerFile stores the list of Carma Channels
 * 
 * 
 */
public class CarmaEqualizerFile implements Serializable {

    /**
     * Changing this value makes equalizer files written under the old value unreadable.
     */
    private static final long serialVersionUID = -8983348251828815171L;

    private String carmaVersion;
    /**
     * The values are read back as CarmaEqChannel. As a Hashtable, the table accepts no null keys
     * or values.
     */
    private Hashtable eqChannelHash;

    /**
     * Constructor for filling a CarmaEqualizerFile
     * 
     * @param carmaVersion
     *            The version of Carma to identify the file
     * @param eqChannelHash
     *            The hash table with all Eq-Settings which should stored in this
     *            meas file
     */
    public CarmaEqualizerFile(String carmaVersion, Hashtable eqChannelHash) {
	setCarmaVersion(carmaVersion);
	// The table is kept by reference, so later changes by the caller show up here.
	setEqChannelHash(eqChannelHash);
    }

    /**
     * @return Returns the version of the CarmaSoftware
     */
    public String getCarmaVersion() {
	return carmaVersion;
    }

    /**
     * @param carmaVersion
     *            the version of the Carma Software to set
     */
    public void setCarmaVersion(String carmaVersion) {
	this.carmaVersion = carmaVersion;
    }

    /**
     * @return a Hashtable with CarmaEqChannels
     */
    public Hashtable getEqChannelHash() {
	return eqChannelHash;
    }

    /**
     * @param eqChannelHash
     *            the a Hashtable with CarmaEqChannels to set
     */
    public void setEqChannelHash(Hashtable eqChannelHash) {
	this.eqChannelHash = eqChannelHash;
    }

    /**
     * Returns a channel stored by a certain key
     * 
     * @param chKey
     *            the key of the channel
     * @return the CarmaEqChannel object from the Hashtable
     */
    public CarmaEqChannel getEqChannel(String chKey) {
	CarmaEqChannel eqChannel = null;
	// A missing key gives null. A null key makes Hashtable throw a NullPointerException, and a
	// value of another type fails the cast below.
	if (eqChannelHash.containsKey(chKey)) {
	    eqChannel = (CarmaEqChannel) eqChannelHash.get(chKey);
	}
	return eqChannel;
    }
}
