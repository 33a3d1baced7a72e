package de.torratix.carma4.core.io;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class CarmaOverplotFile stores the plot-parameters for all CarmaChannel
 * to overplot different measurements of CARMA.
 * 
 */
public class CarmaOverplotFile implements Serializable {

    /**
     * Changing this value makes overplot files written under the old value unreadable.
     */
    private static final long serialVersionUID = 3975776210926845682L;

    private String carmaVersion;
    private List overplotList;

    /**
     * Constructor for filling a new Instance of a CarmaOverplotFile.
     * 
     * @param carmaVersion
     *            The version of the Carma Software to identify the file
     * @param overplotList
     *            The list if the plot-parameters for each channel and it's
     *            stored measurement IR's
     */
    public CarmaOverplotFile(String carmaVersion, List overplotList) {
	this.overplotList = new ArrayList();

	setCarmaVersion(carmaVersion);
	// The argument replaces the field by reference, so a null list leaves the field null.
	setOverplotList(overplotList);
    }

    /**
     * Returns the version of the Carma Software
     * 
     * @return The Carma Software Version
     */
    public String getCarmaVersion() {
	return carmaVersion;
    }

    /**
     * Sets the version of the Carma Software
     * 
     * @param carmaVersion
     *            the version of the Carma Software to set
     */
    public void setCarmaVersion(String carmaVersion) {
	this.carmaVersion = carmaVersion;
    }

    /**
     * Returns the over-plot list
     * 
     * @return the over-plot list
     */
    public List getOverplotList() {
	// Returns the live list, not a copy.
	return overplotList;
    }

    /**
     * Sets the over-plot list
     * 
     * @param overplotList
     *            the over-plot list to set
     */
    public void setOverplotList(List overplotList) {
	this.overplotList = overplotList;
    }
}
