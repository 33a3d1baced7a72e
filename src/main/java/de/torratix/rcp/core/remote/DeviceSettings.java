package de.torratix.rcp.core.remote;

import de.torratix.rcp.core.util.FormatUtils;

/**
 * The DeviceSettings class is a bean class for saving and retrieving global parameters. Some fields in this class hold
 * a whole set of boolean flags.
 */
public final class DeviceSettings {

    /* global settings bit fields */
    /*
     * The code does not say which setting sits on which bit; the accessors name them after the
     * setup panels: various1 = auto start, pre-out enabled, pre-out fixed, quick power off;
     * various2 = phono card available, phono MC, phono gain above the two bits; packedFlags =
     * bypass DC servo, bypass trigger out; mode = headphones mode.
     */
    /** bits of packedFlags */
    private static byte bypassDcServoBit = 0x01;
    private static byte bypassTriggerOutBit = 0x02;
    /** bits of Various1 */
    private static byte autoStartBit = 0x01;
    private static byte preOutEnabledBit = 0x02;
    private static byte preOutFixedBit = 0x04;
    private static byte powerOffQuickBit = 0x08;
    
    /** bits of Various2 */
    private static byte phonoAvailableBit = 0x01;
    private static byte phonoMcBit = 0x02;

    /**
     * The 24 values are laid out as follows: 0 volume, 1 preset count, 2 mode, 3 trim, 4 various1,
     * 5 various2, 6-9 distances, 10-13 delays, 14 sub mode, 15 selected index, 16-20 serial
     * digits, 21 display mode, 22 packedFlags, 23 extraFlags. Every value except the serial digits
     * carries a +6 offset.
     */
    private static int globalsLength = 24;
    private static int serialDigitCount = 5;
    private static int minVolumeDb = -80;
    private static int volumeStepDb = 1;
    private static int defaultOffset = 0;
    private static int distanceStepCm = 5;
    private static int minTrimDb = -9;
    private static double trimStepDb = 0.5;

    /** part of packedFlags */
    private boolean bypassDcServo = false;
    private boolean bypassTriggerOut = false;
    private boolean outputFlag;

    /** part of Various1 */
    private boolean autoStart = false;

    /** part of Various1 */
    private boolean preOutEnabled = false;

    /** part of Various1 */
    private boolean preOutFixed = true;

    /** part of Various1 */
    private boolean powerOffQuick = true;

    /** part of Various2 */
    private boolean phonoAvailable = false;

    /** part of Various2 */
    private boolean phonoMc = false;
    
    /**
     * room2Volume and outputFlag are kept locally only; neither appears in the array built by
     * getGlobalsSettings.
     */
    private int volume = 25;
    private int room2Volume = 25;
    private int distances[] = new int[4];
    /**
     * delays is read in pairs: delays[i + 1] > 0 makes delays[i] negative.
     */
    private int delays[] = new int[4];

    private int trimDb = 18;
    private int phonoGain = 0;
    private int presetCount = 1;
    private int mode = 2;
    private int displayMode = 0;

    private int subMode = 0;
    private int selectedIndex = 0;

    private int serialNumber;

    private int various1 = 0;
    private int various2 = 0;
    private int packedFlags = 0;
    private int extraFlags = 0;
    /** true once the device has sent the packed flags (value 22), which hold the bypass output flags */
    private boolean packedFlagsSent = false;

    /**
     * Constructor. Sets default serial number
     */
    public DeviceSettings() {
        // This default serial stays in place until applySettings replaces it.
        serialNumber = 54321;
    }

    /**
     * Constructor applying the given settings values.
     * 
     * @param values All of the global settings
     */
    public DeviceSettings(int[] values) {
        this.serialNumber = 54321;
        this.applySettings(values);
    }

    /**
     * Build config values from global settings.
     * 
     * @return int array for device
     */
    public final int[] getGlobalsSettings() {
        // Kodiere Flags für verschiedene Parameter
        int[] values = new int[4];
        values[0] = (autoStart) ? autoStartBit : 0x00;
        values[0] += (preOutEnabled) ? preOutEnabledBit : 0x00;
        values[0] += (this.preOutFixed) ? preOutFixedBit : 0x00;
        values[0] += (this.powerOffQuick) ? powerOffQuickBit : 0x00;
        values[1] = (phonoAvailable) ? phonoAvailableBit : 0x00;
        values[1] += (phonoMc) ? phonoMcBit : 0x00;
        // phonoGain sits above the two flag bits. For example, phonoGain 3 with phonoAvailable set
        // gives 12 + 1 = 13, sent as 19. It must be non-negative so that it does not change the
        // flag bits.
        values[1] += (this.phonoGain << 2);
        values[2] = (bypassDcServo) ? bypassDcServoBit : 0x00;
        values[2] += (this.bypassTriggerOut) ? bypassTriggerOutBit : 0x00;

        // extraFlags is always sent as 0, which also overwrites any value applySettings received.
        values[3] = 0x00;
        this.various1 = values[0];
        this.various2 = values[1];
        this.packedFlags = values[2];
        this.extraFlags = values[3];

        int[] data = new int[globalsLength];
        data[0] = 6 + volume;
        data[1] = 6 + presetCount;
        data[2] = 6 + this.mode;
        data[3] = 6 + this.trimDb;
        data[4] = 6 + various1;
        data[5] = 6 + various2;

        for (int i = 0; i < distances.length; i++) {
            data[6 + i] = 6 + distances[i];
        }

        for (int i = 0; i < delays.length; i++) {
            data[10 + i] = 6 + delays[i];
        }

        data[14] = 6 + subMode;
        data[15] = 6 + selectedIndex;

        // Serial digits are sent as character codes without the offset, so 54321 becomes 53, 52,
        // 51, 50, 49. Only the first five digits are sent, and the serial needs at least five
        // digits for the copy loop.
        String serialString = String.valueOf(serialNumber);
        int serialDigits[] = new int[serialString.length()];
        for (int i = 0; i < serialString.length(); i++) {
            serialDigits[i] = serialString.charAt(i);
        }

        for (int i = 0; i < serialDigitCount; i++) {
            data[i + 16] = serialDigits[i];
        }

        data[21] = 6 + this.displayMode;
        data[22] = 6 + this.packedFlags;
        data[23] = 6 + this.extraFlags;

        return data;
    }

    /**
     * Apply the given settings values.
     * 
     * @param data the settings to apply
     */
    public final void applySettings(int[] data) {
        this.volume = data[0] - 6;
        this.presetCount = data[1] - 6;
        this.mode = data[2] - 6;
        this.trimDb = data[3] - 6;
        this.various1 = data[4] - 6;
        this.various2 = data[5] - 6;

        for (int i = 0; i < distances.length; i++) {
            distances[i] = data[i + 6] - 6;
        }

        for (int i = 0; i < delays.length; i++) {
            delays[i] = data[i + 10] - 6;
        }

        subMode = data[14] - 6;
        selectedIndex = data[15] - 6;

        // Digits are read back as character codes. Any code that is not a digit makes
        // Integer.valueOf throw NumberFormatException.
        int[] serialDigits = new int[serialDigitCount];
        for (int i = 0; i < serialDigitCount; i++) {
            serialDigits[i] = data[i + 16];
        }

        this.serialNumber = Integer.valueOf(toCharacterString(serialDigits));
        this.displayMode = data[21] - 6;

        // A 22-value array leaves packedFlags and extraFlags at 0.
        packedFlagsSent = data.length > 22;
        if (data.length > 22) {
            this.packedFlags = data[22] - 6;
            this.extraFlags = data[23] - 6;
        } else {
            this.packedFlags = this.extraFlags = 0;
        }

        // Dekodiere Flags für verschiedene Parameter
        this.autoStart = ((this.various1 & autoStartBit) != 0);
        this.preOutEnabled = ((this.various1 & preOutEnabledBit) != 0);
        this.preOutFixed = ((this.various1 & preOutFixedBit) != 0);
        this.powerOffQuick = ((this.various1 & powerOffQuickBit) != 0);
        this.phonoAvailable = ((this.various2 & phonoAvailableBit) != 0);
        this.phonoMc = ((this.various2 & phonoMcBit) != 0);
        // Everything above the two low bits is the phono gain; for example, 13 >> 2 = 3.
        this.phonoGain = (this.various2 >> 2);
        this.bypassDcServo = ((packedFlags & bypassDcServoBit) != 0);
        this.bypassTriggerOut = ((packedFlags & bypassTriggerOutBit) != 0);
    }

    /**
     * Converts the given character codes into a string.
     */
    private static String toCharacterString(int[] ints) {
        StringBuffer buffer = new StringBuffer(ints.length);
        for (int i = 0; i < ints.length; i++) {
            buffer.append((char) ints[i]);
        }

        return buffer.toString();
    }

    /**
     * Getter-Methode von {@link #displayMode}
     * 
     * @return aktueller Wert
     */
    public final int getDisplayMode() {
        return this.displayMode;
    }

    public final void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * The device's extra flags (value 23) ask for the setup dialog to be closed after a sync.
     */
    public final boolean shouldCloseAfterSync() {
        return this.extraFlags != 0;
    }

    /**
     * Getter-Methode von {@link #selectedIndex}
     * 
     * @return aktueller Wert
     */
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Setter-Methode von {@link #selectedIndex}
     * 
     * @param selectedIndex neuer Wert
     */
    public final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * @return true if the selected index equals the preset count
     */
    public final boolean isAtPresetLimit() {
        if (selectedIndex == presetCount) {
            return true;
        }

        return false;
    }

    public final boolean hasBypassOutputs() {
        return packedFlagsSent;
    }

    public final boolean isBypassDcServo() {
        return bypassDcServo;
    }

    public final void setBypassDcServo(boolean bypassDcServo) {
        this.bypassDcServo = bypassDcServo;
    }

    public final boolean isBypassTriggerOut() {
        return bypassTriggerOut;
    }

    public final void setBypassTriggerOut(boolean bypassTriggerOut) {
        this.bypassTriggerOut = bypassTriggerOut;
    }

    /**
     * Setter-Methode für Wert von {@link #outputFlag}.
     * 
     * @return Wert von {@link #outputFlag}, also true oder false, als "1" oder "0".
     */
    public final String setOutputFlag(boolean outputFlag) {
        this.outputFlag = outputFlag;
        if (this.outputFlag) {
            return "1";
        }
        return "0";
    }

    /**
     * Liefert {@link #outputFlag} als Text
     * 
     * @return "1" oder "0"
     */
    public final String getOutputFlagText() {
        if (this.outputFlag) {
            return "1";
        }

        return "0";
    }

    /**
     * Getter-Methode für Lautstärke
     * 
     * @param pageName Kanalname
     * @return Lautstärke
     */
    public final int getVolumeFor(String pageName) {
        int levelValue = this.volume;

        // Any page other than "Master" reads room2Volume.
        if (pageName.equals("Master")) {
            levelValue = this.volume;
        } else {
            levelValue = this.room2Volume;
        }

        return levelValue;
    }

    /**
     * Setter-Methode für Lautstärke
     * 
     * @param volIdx Index der Lautstärke
     * @param name Kanalname
     * @return Wert formatiert als String, gemäß Zahl der möglichen Schritte
     */
    public final String setVolumeFor(int volIdx, String name) {
        String levelText;

        // Only "Master" and "Room2" store the value. Any other name changes nothing, but the text
        // is still formatted from volIdx.
        if (name.equals("Master")) {
            this.volume = volIdx;
        } else if (name.equals("Room2")) {
            this.room2Volume = volIdx;
        }

        levelText = FormatUtils.formatLinearValue(volIdx, DeviceSettings.minVolumeDb, DeviceSettings.volumeStepDb, " dB", true, "%.0f");

        return levelText;
    }

    /**
     * Liefert formatierte Lautstärke als Text
     * 
     * @param name Kanalname
     * @return formatierter Text
     */
    public final String getVolumeText(String name) {
        // Lade Wert und liefere diesen als Text
        int loadedVolume = this.volume;

        if (!name.equals("Master")) {
            loadedVolume = this.room2Volume;
        }

        String levelText = FormatUtils.formatLinearValue(loadedVolume, DeviceSettings.minVolumeDb, DeviceSettings.volumeStepDb, " dB", true,
                "%.0f");

        return levelText;
    }

    /**
     * Getter-Methode Distanz als Text
     * 
     * @param idx Index des gewünschten Wertes
     * @return formatierter Text
     */
    public final String getDistanceText(int idx) {
        String distText = FormatUtils.formatLinearValue(distances[idx], 0.0, DeviceSettings.distanceStepCm, " cm", false,
                "%.0f");

        return distText;
    }

    /**
     * Setter-Methode für eine Distanz
     * 
     * @param distText Wert, bereits formatiert als Text, so dass nur die Ziffern verwendet werden
     * @param idx Index der zu ändernden Variable
     */
    public final void setDistance(String distText, int idx) {
        distances[idx] = FormatUtils.toIndex(distText, 0, DeviceSettings.distanceStepCm);
    }

    /**
     * Getter-Methode für Verzögerung in entsprechender Anzahl cm
     * 
     * @param idx Index des gewünschten Wertes
     */
    public final int getDelayValue(int idx) {
        int value = delays[idx];

        // delays[idx + 1] is the sign flag for delays[idx], so idx must be at most 2. For example,
        // delays {4, 1, ...} gives -4 steps for idx 0.
        if (delays[idx + 1] > 0) {
            value = -value;
        }

        // The cast truncates toward zero.
        int delayCm = (int) FormatUtils.linearValue(value, 0.0, DeviceSettings.distanceStepCm);
        return delayCm;
    }

    /**
     * Getter-Methode für Verzögerung in cm, formatiert als Text
     * 
     * @param idx Index des gewünschten Wertes
     * @return Wert, bereits formatiert als Text
     */
    public final String getDelayText(int idx) {
        int value = delays[idx];

        // Same sign rule as getDelayValue: a positive delays[idx + 1] negates the value.
        if (delays[idx + 1] > 0) {
            value = -value;
        }

        String delayText = FormatUtils.formatLinearValue(value, 0.0, DeviceSettings.distanceStepCm, " cm", true, "%.0f");

        return delayText;
    }

    /**
     * Übernimmt als cm gegebenen String
     * 
     * @param delText verwendet die bereits formatierten Ziffern
     * @param idx Index der zu ändernden Variable
     */
    public final void setDelay(String delText, int idx) {
        int delValue = FormatUtils.toIndex(delText, 0, DeviceSettings.distanceStepCm);

        // Stores the magnitude at idx and puts 1 at idx + 1 for a negative value, overwriting
        // whatever idx + 1 held.
        delays[idx] = Math.abs(delValue);
        delays[idx + 1] = (delValue < 0) ? 1 : 0;
    }

    /**
     * Getter-Methode von {@link #presetCount}
     * 
     * @return Anzahl der Presets als Int.
     */
    public final int getPresetCount() {
        return this.presetCount;
    }

    /**
     * Setter-Methode von {@link #presetCount}
     * 
     * @param presetCount Anzahl der Presets als Int.
     */
    public final void setPresetCount(int presetCount) {
        this.presetCount = presetCount;
    }

    /**
     * Getter-Methode von {@link #mode}
     * 
     * @return aktueller Wert
     */
    public final int getPhonesMode() {
        return this.mode;
    }

    public final void setPhonesMode(int mode) {
        this.mode = mode;
    }

    /**
     * Getter-Methode für Int-Wert von {@link #trimDb}, welcher formatiert als Text geliefert wird
     * 
     * @return formatiertes Trim-Level
     */
    public final String getTrimText() {
        String formattedTrimText = FormatUtils.formatLinearValue(trimDb, DeviceSettings.minTrimDb, DeviceSettings.trimStepDb, " dB", true, "%.1f");

        return formattedTrimText;
    }

    /**
     * Setter-Methode für {@link #trimDb}
     * 
     * @param trimText formatierter Wert
     */
    public final void setTrimText(String trimText) {
        this.trimDb = FormatUtils.toIndex(trimText, DeviceSettings.minTrimDb, DeviceSettings.trimStepDb);
    }

    /**
     * Getter-Methode von {@link #phonoAvailable}.
     * 
     * @return Zustand der Flag
     */
    public final boolean isPhonoAvailable() {
        return this.phonoAvailable;
    }

    /**
     * Setter-Methode für {@link #phonoAvailable}.
     * 
     * @param phonoAvailable neuer Wert
     */
    public final void setPhonoAvailable(boolean phonoAvailable) {
        this.phonoAvailable = phonoAvailable;
    }

    /**
     * Getter-Methode von {@link #autoStart}.
     */
    public final boolean isAutoStart() {
        return this.autoStart;
    }

    /**
     * Setter-Methode für {@link #autoStart}.
     * 
     * @param autoStart neuer Wert
     */
    public final void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Setter-Methode für {@link #phonoGain}
     * 
     * @param phonoGain neuer Wert
     */
    public final void setPhonoGain(int phonoGain) {
        this.phonoGain = phonoGain;
    }

    public final int getPhonoGain() {
        return this.phonoGain;
    }

    public final boolean isPreOutEnabled() {
        return this.preOutEnabled;
    }

    public final void setPreOutEnabled(boolean preOutEnabled) {
        this.preOutEnabled = preOutEnabled;
    }

    public final boolean isPreOutFixed() {
        return this.preOutFixed;
    }

    public final void setPreOutFixed(boolean preOutFixed) {
        this.preOutFixed = preOutFixed;
    }

    public final boolean isPowerOffQuick() {
        return this.powerOffQuick;
    }

    public final void setPowerOffQuick(boolean powerOffQuick) {
        this.powerOffQuick = powerOffQuick;
    }

    public final boolean isPhonoMc() {
        return this.phonoMc;
    }

    public final void setPhonoMc(boolean phonoMc) {
        this.phonoMc = phonoMc;
    }

    public final void setSubMode(int subMode) {
        this.subMode = subMode;
    }

    public final int getSubMode() {
        return subMode;
    }
}
