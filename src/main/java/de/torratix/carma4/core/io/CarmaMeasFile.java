package de.torratix.carma4.core.io;

import de.torratix.carma4.core.data.CarmaCalDataSet;
import de.torratix.carma4.core.data.DnxSettings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * The Class CarmaMeasFile stores the general meas informations and the list of
 * Carma Channels.
 * 
 */
public class CarmaMeasFile implements Serializable {

    /**
     * Changing this value makes measurement files written under the old value unreadable.
     */
    private static final long serialVersionUID = 1L;

    private int fs;
    private HashMap measInfo;
    private List channelList;
    private CarmaCalDataSet calDataSet;
    private DnxSettings dnxSettings;

    /**
     * Instantiates a new carma meas file.
     * 
     * @param fs
     *            the fs
     * @param measInfo
     *            the meas info
     * @param channeList
     *            the channe list
     */
    public CarmaMeasFile(int fs, HashMap measInfo, List channeList) {
	// All references are stored as given, with nothing copied or checked. Their contents must be
	// serializable when this file is written.
	this.fs = fs;
	this.measInfo = measInfo;
	this.channelList = channeList;
    }

    /**
     * Instantiates a new carma meas file.
     * 
     * @param fs
     *            the fs
     * @param measInfo
     *            the meas info
     * @param channeList
     *            the channe list
     * @param calDataSet
     *            the calibration data
     */
    public CarmaMeasFile(int fs, HashMap measInfo, List channeList,
	    CarmaCalDataSet calDataSet) {
	// Each constructor adds one field to the shorter one. With fewer arguments, calDataSet and
	// dnxSettings stay null.
	this(fs, measInfo, channeList);
	setCalDataSet(calDataSet);
    }

    /**
     * Instantiates a new carma meas file.
     * 
     * @param fs
     *            the fs
     * @param measInfo
     *            the meas info
     * @param channeList
     *            the channe list
     * @param calDataSet
     *            the calibration data
     * @param dnxSettings
     *            the DNX settings
     */
    public CarmaMeasFile(int fs, HashMap measInfo, List channeList,
	    CarmaCalDataSet calDataSet, DnxSettings dnxSettings) {
	this(fs, measInfo, channeList, calDataSet);
	setDnxSettings(dnxSettings);
    }

    /**
     * Gets the meas info.
     * 
     * @return the meas info
     */
    public HashMap getMeasInfo() {
	// Returns the live map, not a copy.
	return measInfo;
    }

    /**
     * Sets the meas info.
     * 
     * @param measInfo
     *            the new meas info
     */
    public void setMeasInfo(HashMap measInfo) {
	this.measInfo = measInfo;
    }

    /**
     * Gets the channel list.
     * 
     * @return the channel list
     */
    public List getChannelList() {
	// Returns the live list, not a copy.
	return channelList;
    }

    /**
     * Sets the channel list.
     * 
     * @param channeList
     *            the chanel list to set
     */
    public void setChannelList(List channeList) {
	this.channelList = channeList;
    }

    /**
     * @return the fs
     */
    public int getFs() {
	return fs;
    }

    /**
     * @param fs
     *            the fs to set
     */
    public void setFs(int fs) {
	this.fs = fs;
    }

    /**
     * @return the Calibration data set
     */
    public CarmaCalDataSet getCalDataSet() {
	return calDataSet;
    }

    /**
     * @param calDataSet
     *            the the Calibration data set to set
     */
    public void setCalDataSet(CarmaCalDataSet calDataSet) {
	this.calDataSet = calDataSet;
    }

    /**
     * @return the DNX settings
     */
    public DnxSettings getDnxSettings() {
	return dnxSettings;
    }

    /**
     * @param dnxSettings
     *            the DNX settings
     */
    public void setDnxSettings(DnxSettings dnxSettings) {
	this.dnxSettings = dnxSettings;
    }
}
