/*
 * Models one audio input's settings and converts them to and from an array of 112 integers. The
 * constructor builds four DnxChannel objects in the order LEFT, RIGHT, SUB_1, SUB_2, and the name
 * table addresses that list, so channel lookups, the equalizer layout and the main/sub distinction
 * all rely on this order. encodeSettings packs the boolean flags into two bitmask bytes, then
 * appends the equalizer map and twelve name characters; decodeSettings reverses that layout and
 * writes the decoded bands back into the channel objects. Most numeric values travel with an added
 * offset of 6, while name characters do not.
 */
package de.torratix.rcp.core.remote;

import de.torratix.carma4.core.data.TorratixChannelFactory;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.data.CarmaEqBandInfo;
import de.torratix.carma4.core.data.DnxChannel;
import de.torratix.rcp.core.util.FormatUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Input implements Serializable {
	private static final long serialVersionUID = 1L;
	public enum InputType {
		DIGITAL, USB, ANALOG, PHONO, USER_SETTING, OTHER
    }
    
	/**
	 * Maps channel names and their aliases to positions in dnxChannelList; LEFT_2 and RIGHT_2
	 * share slots 2 and 3 with SUB_1 and SUB_2.
	 */
	private static final Map nameToIndex;
    static {
        Map<String, Integer> aMap = new HashMap<String, Integer>();
        aMap.put("LEFT", 0);
        aMap.put("L", 0);
        aMap.put("RIGHT", 1);
        aMap.put("R", 1);
        aMap.put("SUB_1", 2);
        aMap.put("LEFT_2", 2);
        aMap.put("SUB_2", 3);
        aMap.put("RIGHT_2", 3);
        nameToIndex = aMap;
    }
    
	private int bassManagerConfig = 0;
    private int speakerSize = 0;
    private int volOffset = 18;
    private int volOffsetSub1 = 48;
    private int volOffsetSub2 = 48;
    private int various1 = 0;
    private int various2 = 0;
    /**
     * Bit masks: the first four go into various1 and the last two into various2, so values 1 and 2
     * are reused because they land in different bytes.
     */
    private static byte flagEqOn = 1;
    private static byte flagDcServoOn = 2;
    private static byte flagSub1PhaseReverse = 4;
    private static byte flagSub2PhaseReverse = 8;
    private static byte flagTriggerOutOn = 1;
    private static byte flagAdcAttenuationOn = 2;
    private boolean eqOn = false;
    private boolean dcServoOn = false;
    private boolean sub1PhaseReverse = false;
    private boolean sub2PhaseReverse = false;
    private boolean triggerOutOn = false;
    private boolean adcAttenuationOn = false;
    
    private String inputName = new String();
    private String inputMnemonic;
    private int userSettingNumber = 0;
    private int inputNumber;
    private InputType inputType;
    private List dnxChannelList = new ArrayList();

    /**
     * Each of the four channels is obtained from TorratixChannelFactory by name; the public
     * constructor chains here so the list exists before mnemonic and type are set.
     */
    private Input(int inputNumber) {
        this.inputNumber = inputNumber;
        String dnxChannels[] = { "LEFT", "RIGHT", "SUB_1", "SUB_2" };
        for (int idx = 0; idx < dnxChannels.length; idx++) {
        	DnxChannel dnxChannel = TorratixChannelFactory.getDnxChannel(dnxChannels[idx]);
            this.dnxChannelList.add(dnxChannel);
        }
    }

    public Input(int inputNumber, String inputMnemonic, InputType inputType) {
        this(inputNumber);
        this.inputMnemonic = inputMnemonic;
        this.inputType = inputType;
    }

    public final List getDnxChannelList() {
        return dnxChannelList;
    }

    /**
     * Returns null for an index of 4 or more, but a negative index reaches List.get and throws.
     */
    public final DnxChannel getChannel(int index) {
        DnxChannel result = null;
        if (index < dnxChannelList.size()) {
            result = (DnxChannel) dnxChannelList.get(index);
        }
        return result;
    }

    /**
     * Returns null for a name not in the table; "R" and "RIGHT" both give the channel at position
     * 1.
     */
    public final DnxChannel getChannelByName(String channelName) {
        DnxChannel result = null;
        if (Input.nameToIndex.containsKey(channelName)) {
            int channelNo = ((Integer)Input.nameToIndex.get(channelName)).intValue();
            result = (DnxChannel) dnxChannelList.get(channelNo);
        }
        return result;
    }

    /**
     * Unknown names give Short.MAX_VALUE (32767) rather than -1, so callers must compare against
     * that value before using the index.
     */
    public static int indexOfName(String channelName) {
        int channelNo = Short.MAX_VALUE;
        if (Input.nameToIndex.containsKey(channelName)) {
            channelNo = ((Integer)Input.nameToIndex.get(channelName)).intValue();
        }
        return channelNo;
    }

    public final int getInputNumber() {
        return inputNumber;
    }

    /**
     * Protocol ids start at 6 for input 0, so input 2 gives 8.
     */
    public final int getProtocolId() {
        return 6 + inputNumber;
    }

    /**
     * Produces 112 values: seven header values (bass manager, speaker size, three volume offsets,
     * two flag bytes), 92 equalizer values, the twelve name characters at 99 to 110 and the user
     * setting number at 111. The flag bytes are rebuilt from the booleans and stored back in
     * various1 and various2 first; for example eqOn with sub2PhaseReverse gives 1 + 8 = 9, sent as
     * 15.
     */
    public final int[] encodeSettings() {
    	int[] ret = new int[2];
        ret[0] = this.eqOn ? flagEqOn : 0;
        ret[0] += this.dcServoOn ? flagDcServoOn : 0;
        ret[0] += this.sub1PhaseReverse ? flagSub1PhaseReverse : 0;
        ret[0] += this.sub2PhaseReverse ? flagSub2PhaseReverse : 0;
        ret[1] += this.triggerOutOn ? flagTriggerOutOn : 0;
        ret[1] += this.adcAttenuationOn ? flagAdcAttenuationOn : 0;
        this.various1 = ret[0];
        this.various2 = ret[1];

        int[] eqMap = encodeEqualizers();
        // all values except the name characters are sent with an offset of 6
        ret = new int[112];
        int idx = 0;
        ret[idx++] = 6 + this.getBassManagerConfig();
        ret[idx++] = 6 + this.getSpeakerSize();
        ret[idx++] = 6 + this.volOffset;
        ret[idx++] = 6 + this.volOffsetSub1;
        ret[idx++] = 6 + this.volOffsetSub2;
        ret[idx++] = 6 + this.various1;
        ret[idx++] = 6 + this.various2;
        // The equalizer map already carries its +6 from encodeEqualizers, so it is copied without
        // adding the offset again.
        for (int idx2 = 0; idx2 < eqMap.length; idx2++) {
            ret[idx++] = eqMap[idx2];
        }
        for (int idx2 = 0; idx2 < 12; idx2++) {
            // Name characters are sent without the offset. A name shorter than 12 characters is
            // padded with spaces.
            ret[idx++] = idx2 < this.inputName.length() ? this.inputName.charAt(idx2) : ' ';
        }
        ret[idx++] = 6 + this.userSettingNumber;

        return ret;
    }

    /**
     * Reads the first bass-manager band of the LEFT channel, the same band encodeEqualizers sends
     * as the shared main value.
     */
    public final CarmaEqBandInfo getMainEqBandInfo() {
        return ((CarmaEqBand)((DnxChannel)this.dnxChannelList.get(0)).getBassManger().getEqBands().get(0)).getEqBandInfo();
    }

    /**
     * Sets the frequency on every bass-manager band of all four channels, but sub channels always
     * get Q 0.7 whatever q is passed.
     */
    public final synchronized void setEqFreqAndQ(double freq, double q) {
        for (int idx = 0; idx < this.dnxChannelList.size(); idx++) {
        	DnxChannel dnxChannel = (DnxChannel) this.dnxChannelList.get(idx);
            CarmaChannel eqChannel = dnxChannel;

            List bmEqBands = dnxChannel.getBassManger().getEqBands();
            for (int idx2 = 0; idx2 < bmEqBands.size(); idx2++) {
            	CarmaEqBand bmEqBand = (CarmaEqBand) bmEqBands.get(idx2);
                bmEqBand.setFreq(freq);
                bmEqBand.setQ(eqChannel.isSubChannel() ? 0.7 : q);
            }
        }
    }

    /**
     * Builds 92 values, four per band: the LEFT bass-manager band, the SUB_1 bass-manager band
     * written twice, then a block of 20 per channel for its own equalizer bands, each band at
     * block start plus 4 times its index. Each block advances by 20 whatever the band count, so
     * only five bands per channel fit; every entry, including unused zero slots, gets +6 at the
     * end.
     */
    private int[] encodeEqualizers() {
    	int[] ret = new int[12 + 4 * 20];
        int idx = 0;
    	CarmaEqBandInfo mainEqBandInfo = ((CarmaEqBand)((DnxChannel)this.dnxChannelList.get(0)).getBassManger().getEqBands().get(0)).getEqBandInfo();
        mainEqBandInfo.toMapIndex(ret, idx);
        idx += 4;
    	CarmaEqBandInfo subEqBandInfo = ((CarmaEqBand)((DnxChannel)this.dnxChannelList.get(2)).getBassManger().getEqBands().get(0)).getEqBandInfo();
        subEqBandInfo.toMapIndex(ret, idx);
        idx += 4;
        subEqBandInfo.toMapIndex(ret, idx);
        idx += 4;
        for (int idx2 = 0; idx2 < this.dnxChannelList.size(); idx2++) {
            DnxChannel channel = (DnxChannel) this.dnxChannelList.get(idx2);
            List eqBands = channel.getEq().getEqBands();
            for (int idx3 = 0; idx3 < eqBands.size(); idx3++) {
                CarmaEqBand band = (CarmaEqBand) eqBands.get(idx3);
                CarmaEqBandInfo eqBandInfo = band.getEqBandInfo();
                eqBandInfo.toMapIndex(ret, idx + (idx3 << 2));
            }
            idx += 20;
        }
        for (int idx2 = 0; idx2 < ret.length; idx2++) {
        	ret[idx2] += 6;
        }

        return ret;
    }
    
    /**
     * Needs at least 99 values (7 header and 92 equalizer) or the array copy throws. The name is
     * read from indices 99 to 110 only when inclName is set, with missing positions filled by
     * spaces, and the user setting number only when index 111 exists. Decoded bands replace each
     * channel's equalizer bands, while each bass-manager band receives the main or the sub value
     * depending on isSubChannel.
     */
    public final void decodeSettings(int[] settings, boolean inclName) {
        this.bassManagerConfig = settings[0] - 6;
        this.speakerSize = settings[1] - 6;
        this.volOffset = settings[2] - 6;
        this.volOffsetSub1 = settings[3] - 6;
        this.volOffsetSub2 = settings[4] - 6;
        this.various1 = settings[5] - 6;
        this.various2 = settings[6] - 6;
        // The booleans are taken from the decoded bitmasks; for example various1 = 9 sets eqOn and
        // sub2PhaseReverse and clears the other two.
        this.eqOn = (this.various1 & flagEqOn) != 0;
        this.dcServoOn = (this.various1 & flagDcServoOn) != 0;
        this.sub1PhaseReverse = (this.various1 & flagSub1PhaseReverse) != 0;
        this.sub2PhaseReverse = (this.various1 & flagSub2PhaseReverse) != 0;
        this.triggerOutOn = (this.various2 & flagTriggerOutOn) != 0;
        this.adcAttenuationOn = (this.various2 & flagAdcAttenuationOn) != 0;

        int[] eqMap = new int[92];
        System.arraycopy(settings, 7, eqMap, 0, eqMap.length);
        for (int idx = 0; idx < eqMap.length; idx++) {
        	eqMap[idx] -= 6;
        }
        int idx = 0;
        CarmaEqBandInfo mainBandInfo = new CarmaEqBandInfo();
        CarmaEqBandInfo subBandInfo = new CarmaEqBandInfo();
        
        // Java evaluates arguments left to right, so the four idx++ reads take positions 0 to 3
        // here and 4 to 7 on the next line.
        mainBandInfo.fromMapIndex(eqMap[idx++], eqMap[idx++], eqMap[idx++], eqMap[idx++]);
        subBandInfo.fromMapIndex(eqMap[idx++], eqMap[idx++], eqMap[idx++], eqMap[idx++]);
        // skip the second copy of the sub bass manager band
        idx += 4;

        for (int idx2 = 0; idx2 < this.dnxChannelList.size(); idx2++) {
        	DnxChannel channel = (DnxChannel) this.dnxChannelList.get(idx2);

            List eqBands = channel.getEq().getEqBands();
            for (int idx3 = 0; idx3 < eqBands.size(); idx3++) {
            	CarmaEqBandInfo eqBandInfo =  new CarmaEqBandInfo();
                // Band idx3 of this channel starts at idx + 4 * idx3, mirroring the encoding;
                // LEFT's second band reads eqMap[16] to eqMap[19].
                eqBandInfo.fromMapIndex(eqMap[idx + (idx3 << 2)], eqMap[idx + 1 + (idx3 << 2)], eqMap[idx + 2 + (idx3 << 2)], eqMap[idx + 3 + (idx3 << 2)]);
                CarmaEqBand eqBand = (CarmaEqBand) eqBands.get(idx3);
                eqBand.setEqBand(eqBandInfo);
            }
            eqBands = channel.getBassManger().getEqBands();
            for (int idx4 = 0; idx4 < eqBands.size(); idx4++) {
            	CarmaEqBand bandItem2 = (CarmaEqBand) eqBands.get(idx4);
                if (channel.isSubChannel()) {
                    bandItem2.setEqBand(subBandInfo);
                } else {
                    bandItem2.setEqBand(mainBandInfo);
                }
            }

            idx += 20;
        }

        if (inclName) {
            StringBuffer rawInputName = new StringBuffer();
            for (idx = 0; idx < 12; idx++) {
                try {
                    // Each raw value becomes one char with no offset removed, matching how
                    // encodeSettings sends names.
                    rawInputName.append((char)settings[99 + idx]);
                } catch (ArrayIndexOutOfBoundsException e) {
                    rawInputName.append(' ');
                    e.printStackTrace();
                }
            }

            this.inputName = rawInputName.toString();
        }

        // Arrays of 111 values or fewer leave userSettingNumber unchanged.
        if (settings.length > 111) {
            this.userSettingNumber = settings[111] - 6;
        }
    }

    /**
     * Padding spaces are removed, so a decoded name "Phono" followed by seven spaces reads back as
     * "Phono".
     */
    public final String getInputName() {
        return inputName.trim();
    }

    public final void setInputName(String name) {
    	inputName = FormatUtils.fitLength(name, 12);
    }

    /**
     * Joins the mnemonic and the trimmed name with " - "; a null mnemonic prints as "null".
     */
    public final String getLabel() {
    	return inputMnemonic + " - " + inputName.trim();
    }

    @Override
    public String toString() {
        return getLabel();
    }

    public final InputType getInputType() {
        return this.inputType;
    }

    public final int getBassManagerConfig() {
        return this.bassManagerConfig;
    }

    public final void setBassManagerConfig(int bassManagerConfig) {
        this.bassManagerConfig = bassManagerConfig;
    }

    public final int getSpeakerSize() {
        return this.speakerSize;
    }

    public final void setSpeakerSize(int speakerSize) {
        this.speakerSize = speakerSize;
    }

    /**
     * Reading and writing both pass base -9 and step 0.5, so text and index stay in step; the sub
     * offsets use base -24 instead.
     */
    public final String getVolOffsetText() {
        return FormatUtils.formatLinearValue(volOffset, -9.0, 0.5, " dB", true, "%.1f");
    }

    public final void setVolOffsetText(String volText) {
    	this.volOffset = FormatUtils.toIndex(volText, -9, 0.5);
    }

    public final double getVolOffsetSub1() {
        return FormatUtils.linearValue(volOffsetSub1, -24.0, 0.5);
    }

    public final String getVolOffsetSub1Text() {
        return FormatUtils.formatLinearValue(volOffsetSub1, -24.0, 0.5, " dB", true, "%.1f");
    }

    public final void setVolOffsetSub1Text(String volText) {
    	this.volOffsetSub1 = FormatUtils.toIndex(volText, -24, 0.5);
    }

    public final double getVolOffsetSub2() {
        return FormatUtils.linearValue(volOffsetSub2, -24.0, 0.5);
    }

    public final String getVolOffsetSub2Text() {
        return FormatUtils.formatLinearValue(volOffsetSub2, -24.0, 0.5, " dB", true, "%.1f");
    }

    public final void setVolOffsetSub2Text(String volText) {
    	this.volOffsetSub2 = FormatUtils.toIndex(volText, -24, 0.5);
    }

    public final boolean isEqOn() {
        return this.eqOn;
    }

    public final void setEqOn(boolean eqOn) {
        this.eqOn = eqOn;
    }

    public final boolean isDcServoOn() {
        return this.dcServoOn;
    }

    public final void setDcServoOn(boolean dcServoOn) {
        this.dcServoOn = dcServoOn;
    }

    public final boolean isSub1PhaseReverse() {
        return this.sub1PhaseReverse;
    }

    public final void setSub1PhaseReverse(boolean sub1PhaseReverse) {
        this.sub1PhaseReverse = sub1PhaseReverse;
    }

    public final boolean isSub2PhaseReverse() {
        return this.sub2PhaseReverse;
    }

    public final void setSub2PhaseReverse(boolean sub2PhaseReverse) {
        this.sub2PhaseReverse = sub2PhaseReverse;
    }

    public final boolean isTriggerOutOn() {
        return this.triggerOutOn;
    }

    public final void setTriggerOutOn(boolean triggerOutOn) {
        this.triggerOutOn = triggerOutOn;
    }

    public final boolean isAdcAttenuationOn() {
        return this.adcAttenuationOn;
    }

    public final void setAdcAttenuationOn(boolean adcAttenuationOn) {
        this.adcAttenuationOn = adcAttenuationOn;
    }

    public final int getUserSettingNumber() {
        return this.userSettingNumber;
    }

    public final void setUserSettingNumber(int userSettingNumber) {
        this.userSettingNumber = userSettingNumber;
    }

    /**
     * Copies gain, type, Q and frequency of one equalizer band from the channel at itemIndex to
     * its linked channel, named by TorratixChannelFactory, then selects that band on the linked
     * channel. Returns without changes when the linked name is not in the name table.
     */
    public final void copyEqBandToLinked(int itemIndex, int selectedEqBand) {
    	CarmaChannel main_channel = this.getChannel(itemIndex);
        String second_channelName = TorratixChannelFactory.getEqLinkChannel(main_channel.getName());
        CarmaChannel second_channel = this.getChannelByName(second_channelName);
        if (main_channel == null || second_channel == null) {
            return;
        }
        CarmaEqBand second_channel_eqBand = (CarmaEqBand)second_channel.getEq().getEqBands().get(selectedEqBand);
        CarmaEqBand main_channel_eqBand = (CarmaEqBand)main_channel.getEq().getEqBands().get(selectedEqBand);
        second_channel_eqBand.setGain(main_channel_eqBand.getGain());
        second_channel_eqBand.setType(main_channel_eqBand.getType());
        second_channel_eqBand.setQ(main_channel_eqBand.getQ());
        second_channel_eqBand.setFreq(main_channel_eqBand.getFreq());
        second_channel.getEq().setSelectedEqBand(selectedEqBand);
    }
}
