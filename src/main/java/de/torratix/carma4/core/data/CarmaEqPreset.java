package de.torratix.carma4.core.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * The CarmaEqPreset stores the informations of a user specified EQ Preset (name
 * and Eq-Band settings)
 * 
 */
public class CarmaEqPreset {

    private String name;
    private List eqBandInfoList;
    /**
     * This lock guards add and remove on eqBandInfoList.
     */
    private Object lock = new Object();

    /**
     * Constructor for creating a new instance of a CarmaEQPreset
     * 
     * @param name
     *            The name of the equalizer preset
     */
    public CarmaEqPreset(String name) {
	eqBandInfoList = new ArrayList();
	this.name = name;
    }

    /**
     * Constructor for creating a new instance of a CarmaEQPreset
     * 
     * @param name
     *            The name of the equalizer preset
     * @param eqBandInfoList
     *            A List containing the settings for the Eq-Bands
     */
    public CarmaEqPreset(String name, List eqBandInfoList) {
	this(name);
	// Elements are copied into this preset's own list, so later changes to the argument list are
	// not seen.
	addEqBandInfoList(eqBandInfoList);
    }

    /**
     * Add a List of EqBandInfo-Objects to the EqBandInfoList
     * 
     * @param eqBandInfoList
     *            A List containing the settings for the Eq-Bands
     */
    public void addEqBandInfoList(List eqBandInfoList) {
	// The whole batch is added under one lock so no other add or remove interleaves with it. The
	// nested lock in addEqBandInfo is reentrant.
	synchronized (lock) {
	    for (Iterator iter = eqBandInfoList.iterator(); iter.hasNext();) {
		// Every element must be a CarmaEqBandInfo. A ClassCastException leaves the earlier
		// elements added.
		CarmaEqBandInfo eqBandInfo = (CarmaEqBandInfo) iter.next();
		addEqBandInfo(eqBandInfo);
	    }
	}
    }

    /**
     * Add a CarmaEqBandInfo object to the EqBandInfoList
     * 
     * @param eqBandInfo
     *            A EqBandInfo object
     */
    public void addEqBandInfo(CarmaEqBandInfo eqBandInfo) {
	synchronized (lock) {
	    eqBandInfoList.add(eqBandInfo);
	}
    }

    /**
     * Remove a CarmaEqBandInfo object from the EqBandInfoList
     * 
     * @param eqBandInfo
     *            A EqBandInfo object
     */
    public void removeEqBandInfo(CarmaEqBandInfo eqBandInfo) {
	synchronized (lock) {
	    // Only the first equal element is removed, and an absent element changes nothing.
	    eqBandInfoList.remove(eqBandInfo);
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
	// The preset is displayed by its name as given to the constructor.
	return name;
    }

    /**
     * Returns the count of available eq bands in the preset
     * 
     * @return The count of available Eq-Bands
     */
    public int getEqBandCount() {
	return eqBandInfoList.size();
    }

    /**
     * Returns the CarmaEqBandInfo at the given index
     * 
     * @param index
     *            The Index of an EqBandInfo Object
     * @return The EqBandInfo object at a given Index
     */
    public CarmaEqBandInfo getEqBandInfo(int index) {
	CarmaEqBandInfo eqBandInfo = null;
	// Returns null for any index at or past the end of the list.
	if (index < eqBandInfoList.size())
	    eqBandInfo = (CarmaEqBandInfo) eqBandInfoList.get(index);
	return eqBandInfo;
    }
}
