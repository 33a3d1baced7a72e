package de.torratix.carma4.core.data;

/**
 * The DnxChannel stores the informations of a DNX Channel.
 * 
 */
public class DnxChannel extends CarmaChannel {

    /**
     * Changing this value makes DNX channels serialized under the old value unreadable.
     */
    private static final long serialVersionUID = 400L;

    /** q-values available in DNX */
    public static final String[] BASSMANGER_QVALUES = { //
    "0.3",
	    "0.36",
	    "0.42",
	    "0.5",
	    "0.6",
	    "0.7",
	    "0.85",
	    "1.0",
	    "1.2",
	    "1.41",
	    "1.69",
	    "2.0" };

    /** Crossover frequencies available in DNX */
    public static final String[] BASSMANAGER_XOVERFREQS = { //
    "20 Hz",
	    "21 Hz",
	    "22 Hz",
	    "24 Hz",
	    "25 Hz",
	    "26 Hz",
	    "28 Hz",
	    "29 Hz",
	    "31 Hz",
	    "33 Hz",
	    "34 Hz",
	    "36 Hz",
	    "38 Hz",
	    "41 Hz",
	    "43 Hz",
	    "45 Hz",
	    "48 Hz",
	    "50 Hz",
	    "53 Hz",
	    "56 Hz",
	    "59 Hz",
	    "63 Hz",
	    "66 Hz",
	    "70 Hz",
	    "74 Hz",
	    "78 Hz",
	    "82 Hz",
	    "87 Hz",
	    "92 Hz",
	    "97 Hz",
	    "102 Hz",
	    "108 Hz",
	    "114 Hz",
	    "120 Hz",
	    "127 Hz",
	    "134 Hz",
	    "142 Hz",
	    "150 Hz",
	    "158 Hz",
	    "167 Hz",
	    "176 Hz",
	    "186 Hz",
	    "196 Hz",
	    "207 Hz",
	    "219 Hz",
	    "231 Hz",
	    "244 Hz",
	    "258 Hz",
	    "272 Hz",
	    "287 Hz",
	    "303 Hz"
    };

    /** Default Q value */
    public static final String BASSMANAGER_DEFAULT_Q = "0.7";

    /** Default crossover frequency */
    public static final String BASSMANAGER_DEFAULT_FREQ = "102 Hz";

    /**
     * This field stays null until setBassManger is called, because the constructor creates no
     * default.
     */
    private CarmaEqChannel channelBassManager;

    /**
     * Principal constructor for creating a new instance of a DNX-Channel
     * 
     * @param channelName
     *            The channel name
     */
    public DnxChannel(String channelName) {
	// Only the name is passed on, and the bass manager channel is left null.
	super(channelName);
    }

    /**
     * Return the bass manger equalizer CarmaEqChannel
     * 
     * @return the bass manger equalizer CarmaEqChannel
     */
    public CarmaEqChannel getBassManger() {
	// Returns null if no bass manager channel was set.
	return channelBassManager;
    }

    /**
     * Set the bass manger equalizer CarmaEqChannel
     * 
     * @param channelBassManager
     *            side channel bassManger to set
     */
    public void setBassManger(CarmaEqChannel channelBassManager) {
	// The channel is kept by reference, not copied.
	this.channelBassManager = channelBassManager;
    }
}
