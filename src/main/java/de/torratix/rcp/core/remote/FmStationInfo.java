/*
 * Serializable FM station record of a frequency and a name, which can also be built by splitting
 * one string whose first four characters hold the frequency in hexadecimal.
 */
package de.torratix.rcp.core.remote;

import java.io.Serializable;

public class FmStationInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
    private int freq;

    public FmStationInfo() {
        this.name = "";
        this.freq = -1;
    }

    public FmStationInfo(int freq, String name) {
        this.name = name;
        this.freq = freq;
    }

    /**
     * For example "00FFRock" gives frequency 255 and name "Rock"; fewer than four characters or
     * non-hex digits make this constructor throw.
     */
    public FmStationInfo(String nameWithFreq) {
        String freqStr = nameWithFreq.substring(0, 4);
        this.name = nameWithFreq.substring(4, nameWithFreq.length());
        this.freq = Integer.parseInt(freqStr, 16);
    }

    public final int getFreq() {
        return freq;
    }

    public final void setFreq(int freq) {
        this.freq = freq;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void clearName() {
        this.name = BLANK_NAME;
    }

    public static String BLANK_NAME = "        ";
}
