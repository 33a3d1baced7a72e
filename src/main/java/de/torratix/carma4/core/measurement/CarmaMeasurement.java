/*
 * Holds one measurement: its channels, with two index-aligned per-channel lists (cached windowed
 * spectra and distortion analysers), a metadata map, calibration data and optional DNX settings.
 * Derived views are computed on demand through the shared Analyser singleton: impulse responses
 * (optionally SPL-scaled and EQ-filtered), smoothed magnitude, phase, group delay, spectrogram,
 * distortion and acoustical parameters. Channel spectra are cached until fftSettingsChanged or
 * resetFreqData marks them stale. The overplot list, clipboard and selected DNX input are static
 * and shared by every instance, as is the overplot spectrum cache used by the static overplot
 * methods. Paste operations push a snapshot onto an undo stack that onUndoProcess pops
 * last-in-first-out.
 */
package de.torratix.carma4.core.measurement;

import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.data.TorratixChannelFactory;
import de.torratix.carma4.core.data.CarmaCalData;
import de.torratix.carma4.core.data.CarmaCalDataSet;
import de.torratix.carma4.core.data.CarmaChannel;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.data.ClipBoardDataInfo;
import de.torratix.carma4.core.data.DnxSettings;
import de.torratix.carma4.core.io.CarmaMeasFile;
import de.torratix.carma4.core.math.AcousticalParameter;
import de.torratix.carma4.core.math.Analyser;
import de.torratix.carma4.core.math.AnalyserMath;
import de.torratix.carma4.core.math.DistortionAnalyser;
import de.torratix.carma4.core.math.DistortionInfo;
import de.torratix.carma4.core.math.RangeMaxFinder;
import de.torratix.carma4.core.math.WindowFunction;
import de.torratix.carma4.core.plugin.PluginConfig;
import de.torratix.carma4.core.util.SplModeSettings;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.util.CarmaLineType;
import de.torratix.rcp.core.remote.Input;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registered as an Analyser settings listener, so the two settings callbacks below invalidate
 * cached spectra; channelList, freqDataList and distortionDataList must stay index-aligned, which
 * only addCarmaChannel and removeCarmaChannel maintain.
 */
public class CarmaMeasurement extends Measurement2 implements Analyser.SettingsListener {

    /**
     * The toString override returns the localized text found under the constant's name.
     */
    public enum MeasurementMode {

        LOUDSPEAKER_MEASUREMENT, AMPLIFIER_MEASUREMENT;

        @Override
        public final String toString() {
            return Localizer.translate(name().toString());
        }

    }

    /**
     * Static, so every measurement returns this same list from getOverplotList.
     */
    private static List overplotList = new ArrayList();
    /**
     * One entry per channel at the channel's index; an empty array marks the spectrum as stale so
     * getFreqData recomputes it.
     */
    private List<double[]> freqDataList;
    /**
     * Undo stack of PluginConfig entries, each mapping a channel index to a ClipBoardDataInfo
     * snapshot; the last entry added is restored first.
     */
    private List pluginUndoHistory = new ArrayList();
    /**
     * Static clipboard shared by all measurements; while null, pasting does nothing and
     * getClipBoardFirResponse returns null.
     */
    private static ClipBoardDataInfo clipBoardData = null;
    /**
     * Starts true so the first getFreqData call computes fresh spectra; the settings callbacks set
     * it and only setViewChanged clears it.
     */
    private boolean fftSettingsChanged = true;
    private File file;
    private HashMap measInfo;
    private CalibrationCompensator calibration;
    private DnxSettings dnxSettings;
    private List<DistortionAnalyser> distortionDataList;
    /**
     * Cache for getCarmaVersion; -1 means the version has not been parsed yet.
     */
    private int carmaVersion = -1;
    private static Input selectedDnxInput;
    /**
     * Static, so the selected DNX input is shared across all measurements.
     */
    private boolean magnitudeDataOnly = false;

    public CarmaMeasurement() {
        super();
        channelList = new ArrayList();
        measInfo = new HashMap();
        freqDataList = new ArrayList();
        calibration = new CalibrationCompensator();
        distortionDataList = new ArrayList<DistortionAnalyser>();
    }

    /**
     * setMeasInfo runs before setFs and also rebuilds splMode from the map, so channels added
     * afterwards get analysers built with this SPL mode and sample rate.
     */
    public CarmaMeasurement(HashMap measInfo, int fs) {
        this();
        setMeasInfo(measInfo);
        setFs(fs);
    }

    public CarmaMeasurement(HashMap measInfo, int fs, CarmaCalDataSet calDataSet) {
        this(measInfo, fs);
        setCalibrationDataSet(calDataSet);
    }

    /**
     * With a file, FILENAME is written into the passed map, which setMeasInfo stored by reference,
     * and the changed flag is cleared so a freshly loaded measurement starts unmodified.
     */
    public CarmaMeasurement(HashMap measInfo, int fs, CarmaCalDataSet calDataSet, File file) {
        this(measInfo, fs, calDataSet);
        if (file != null) {
            this.file = file;
            measInfo.put("FILENAME", file.getName());
            measChanged = false;
        }
    }

    /**
     * When overplots are requested, a list is needed. Regardless of which
     * Measurement is needed as reference, the overplot list is always the same.
     *
     * @return List of global overplots
     */
    @Override
    public List getOverplotList() {
        return overplotList;
    }

    public void setCalibrationDataSet(CarmaCalDataSet calDataSet) {
        // A null set is ignored, keeping whatever calibration data the compensator already holds.
        if (calDataSet != null) {
            calibration.setCalDataSet(calDataSet);
        }
    }

    public CarmaCalDataSet getCalibrationDataSet() {
        return calibration.getCalDataSet();
    }

    public CalibrationCompensator getCalibration() {
        return calibration;
    }

    public DnxSettings getDnxSettings() {
        return dnxSettings;
    }

    public void setDnxSettings(DnxSettings dnxSettings) {
        this.dnxSettings = dnxSettings;
    }

    /**
     * if DNX Module was used with EQ "on"
     */
    public boolean isDnxMeasWithEqOn() {
        // False when no DNX settings are attached.
        boolean dnxMeasWithEqOn = false;
        if (dnxSettings != null) {
            dnxMeasWithEqOn = dnxSettings.isEqOn();
        }
        return dnxMeasWithEqOn;
    }

    /**
     * Besides building the file object, this stores the file and writes its name to FILENAME so
     * getName follows it; a null file clears the stored file but leaves FILENAME unchanged.
     */
    public CarmaMeasFile getCarmaMeasFile(File file) {
        this.file = file;
        if (file != null) {
            measInfo.put("FILENAME", file.getName());
        }
        return new CarmaMeasFile(fs, measInfo, channelList, calibration.getCalDataSet(), dnxSettings);
    }

    public HashMap getMeasInfo() {
        return measInfo;
    }

    /**
     * The map is kept by reference, not copied. The MAGNITUDE_DATA_ONLY flag is set when the key
     * is present, whatever its value, but a map without the key does not clear a flag set earlier.
     */
    public void setMeasInfo(HashMap measInfo) {
        this.measInfo = measInfo;
        if (measInfo.containsKey("MAGNITUDE_DATA_ONLY")) {
            setMagnitudeDataOnly(true);
        }
        splMode = new SplModeSettings(this.measInfo);
    }

    /**
     * Parses the first whitespace-separated token of DYNAMIC_RANGE, so "96.5 dB" yields 96.5; a
     * missing key or an unparsable token yields Double.MAX_VALUE.
     */
    public double getDynamicRange() {
        double dynamicRange = Double.MAX_VALUE;
        if (measInfo.containsKey("DYNAMIC_RANGE")) {
            String dR = (String) measInfo.get("DYNAMIC_RANGE");
            String[] drs = dR.split("\\s+");
            try {
                dynamicRange = Double.parseDouble(drs[0]);
            } catch (NumberFormatException nfe) {

            }
        }
        return dynamicRange;
    }

    /**
     * Empties every channel's cached spectrum and the shared overplot cache, and raises the flag
     * so getFreqData recomputes.
     */
    @Override
    public void fftSettingsChanged() {
        for (int i = 0; i < channelList.size(); i++) {
            freqDataList.set(i, new double[0]);
        }
        overplotFreqDataHash.clear();
        fftSettingsChanged = true;
    }

    @Override
    public void sfftSettingsChanged() {
        fftSettingsChanged = true;
    }

    @Override
    public void setChanged(boolean v) {
        // The listener fires only on the false-to-true transition, so repeated setChanged(true)
        // calls notify once and setting false never notifies.
        if (v == true && measChanged == false && measChangedListener != null) {
            measChanged = v;
            measChangedListener.onMeasChanged(this);
        } else {
            measChanged = v;
        }
    }

    public boolean viewChanged() {
        return fftSettingsChanged;
    }

    /**
     * Clears the flag, after which getFreqData reuses cached spectra again until the next settings
     * callback.
     */
    public void setViewChanged(boolean b) {
        fftSettingsChanged = false;
    }

    public String getName() {
        return getName(true, true);
    }

    public String getName(boolean clipName) {
        return getName(clipName, false);
    }

    /**
     * Strips a ".amf" ending (checked case-insensitively) only when clipName is true. cutHard then
     * compares the length before stripping: a 60-character file name becomes 56 characters, then
     * its first 50 characters plus "...". A 53-character name is left at 49.
     */
    public String getName(boolean clipName, boolean cutHard) {
        String name = (String) getMeasInfo().get("FILENAME");
        if (name == null) {
            name = Localizer.translate("UNTITLED");
        }
        if (name.toLowerCase().endsWith(".amf") && clipName) {
            int len = name.length();
            name = name.substring(0, len - 4);
            if (cutHard) {
                if (len > 53) {
                    name = name.substring(0, Math.min(len, 50)) + "...";
                }
            }
        }
        return name;
    }

    public void setName(String newName) {
        measInfo.put("FILENAME", newName);
    }

    /**
     * Returns the name to be used for the tab
     */
    public String getTabTitle() {
        // Uses the clipped and hard-cut name and appends "*" while there are unsaved changes.
        String title = getName();
        if (hasChanged()) {
            title += "*";
        }
        return title;
    }

    public String getFullFilename() {
        // Empty string when no file is associated.
        String returnValue = "";
        if (file != null) {
            returnValue = file.getAbsolutePath();
        }
        return returnValue;
    }

    public File getFile() {
        return file;
    }

    /*
     * correct wrong channel names
     */

    public void validateVersion() {
        // Only measurements from versions below 420 with more than five channels have their "SUB"
        // channels renamed to "LFE".
        int version = getCarmaVersion();
        if (version < 420 && channelList.size() > 5) {
            for (CarmaChannel ch : (List<CarmaChannel>) channelList) {
                if (ch.getName().equals("SUB")) {
                    ch.setName("LFE");
                }
            }
        }
    }

    /**
     * Parsed once and cached. The fixed prefix and all dots are removed, so a remainder of "4.1.0"
     * becomes 410. A missing key gives 100 and an unparsable string gives 1; later edits to the
     * metadata are not reflected.
     */
    public int getCarmaVersion() {
        if (carmaVersion != -1) {
            return carmaVersion;
        } else {
            int version = 100;
            String measVersion = (String) getMeasInfo().get("SOFTWARE_VERSION");
            if (measVersion != null) {
                try {
                    measVersion = measVersion.replaceAll("Torratix CARMA ", "");
                    measVersion = measVersion.replaceAll("\\.", "");
                    version = Integer.valueOf(measVersion);
                } catch (NumberFormatException nfe) {
                    version = 1;
                }
            }
            carmaVersion = version;
            return version;
        }
    }

    public boolean isMagnitudeDataOnly() {
        return magnitudeDataOnly;
    }

    public void setMagnitudeDataOnly(boolean onlyFreqData) {
        this.magnitudeDataOnly = onlyFreqData;
    }

    public boolean isExternal() {
        HashMap measInfo = getMeasInfo();
        String signalGen = (String) measInfo.get("SIGNAL_GENERATION");
        // Matches case-insensitively, so a value such as "External" counts as external signal
        // generation.
        if (signalGen != null && signalGen.toLowerCase().contains("extern")) {
            return true;
        }
        return false;
    }

    public void addCarmaChannel(List channelList) {
        Iterator it = channelList.iterator();
        while (it.hasNext()) {
            // Every element must be a CarmaChannel, otherwise the cast throws.
            CarmaChannel ch = (CarmaChannel) it.next();
            addCarmaChannel(ch);
        }
    }

    public void addCarmaChannel(CarmaChannel ch) {
        // Appends to all three lists under the lock so indices stay aligned. The new spectrum slot
        // starts empty (stale). The distortion analyser is built from the current fs, isExternal
        // and splMode, so those must be set before channels are added.
        synchronized (lock) {
            channelList.add(ch);
            freqDataList.add(new double[0]);
            distortionDataList.add(new DistortionAnalyser(ch, fs, isExternal(), splMode));
        }
    }

    public void removeCarmaChannel(CarmaChannel ch) {
        synchronized (lock) {
            // indexOf matches by equals; an unknown channel leaves all lists untouched.
            int index = channelList.indexOf(ch);
            if (index >= 0) {
                channelList.remove(index);
                freqDataList.remove(index);
                distortionDataList.remove(index);
            }
        }
    }

    public int getChannelCount() {
        return channelList.size();
    }

    public CarmaChannel getChannel(int i) {
        CarmaChannel retValue = null;
        // Out-of-range indices return null instead of throwing.
        if (i >= 0 && i < channelList.size()) {
            retValue = (CarmaChannel) channelList.get(i);
        }
        return retValue;
    }

    /**
     * returns a CarmaChannel by the channel name
     *
     * @param linkCha
     * @return
     */
    public CarmaChannel getChannelByName(String linkCha) {
        // Returns the first channel whose name matches exactly, or null when none does.
        CarmaChannel returnCha = null;
        for (int i = 0; i < channelList.size(); i++) {
            if (((CarmaChannel) channelList.get(i)).getName().equals(linkCha)) {
                returnCha = (CarmaChannel) channelList.get(i);
                break;
            }
        }
        return returnCha;
    }

    /**
     * copies data of a linked channel
     *
     * @param chaNumber
     * @param eqId
     */
    public void updateEqLinkChannel(int chaNumber, int eqId) {
        // Copies gain, type, Q and frequency of band eqId from this channel to the channel whose
        // name the factory maps this channel's name to, then selects that band there. Nothing is
        // copied when no channel carries the mapped name.
        CarmaChannel inputCha = getChannel(chaNumber);
        CarmaChannel linkCha = getEqLinkChannel(chaNumber);
        CarmaChannel linkSourceCha = getChannelByName(TorratixChannelFactory
                .getEqLinkChannel(inputCha.getName()));

        if (inputCha != null) {
            if (linkSourceCha != null) {
                CarmaEqBand linkBand = (CarmaEqBand) linkSourceCha.getEq()
                        .getEqBands().get(eqId);
                CarmaEqBand inputBand = (CarmaEqBand) inputCha.getEq()
                        .getEqBands().get(eqId);

                linkBand.setGain(inputBand.getGain());
                linkBand.setType(inputBand.getType());
                linkBand.setQ(inputBand.getQ());
                linkBand.setFreq(inputBand.getFreq());

                linkSourceCha.getEq().setSelectedEqBand(eqId);
            }
        }
    }

    public CarmaChannel getEqLinkChannel(int chaId) {
        // Resolves the link partner by name through the factory mapping; null when no channel has
        // that name.
        CarmaChannel currentCha = getChannel(chaId);
        CarmaChannel linkCha = getChannelByName(TorratixChannelFactory
                .getEqLinkChannel(currentCha.getName()));
        return linkCha;
    }

    public static ClipBoardDataInfo getClipBoardData() {
        return clipBoardData;
    }

    public static void setClipBoardData(ClipBoardDataInfo clipBoardData) {
        CarmaMeasurement.clipBoardData = clipBoardData;
    }

    public void pasteAndMixClipBoardData(int channelNumber, boolean mixData) {
        CarmaChannel selectedCha = getChannel(channelNumber);

        // Before any change, a snapshot of the channel's raw data, IR length, start index and
        // distance is pushed as an undo entry keyed by the channel index.
        if (selectedCha != null && clipBoardData != null) {
            Hashtable h = new Hashtable();

            ClipBoardDataInfo cData = new ClipBoardDataInfo(
                    selectedCha.getIrRawMeasData(), selectedCha.getIrLength(),
                    selectedCha.getIrStartIndex(), selectedCha.getDistance());

            h.put(channelNumber, cData);

            addUndoData(new PluginConfig(null, h));

            // Mixing adds the clipboard IR sample by sample over the shorter length and keeps the
            // channel's own length. With 8 old samples and 5 clipboard samples, samples 0 to 4 are
            // summed and 5 to 7 stay as they were. Without mixing, the clipboard data replaces the
            // channel's measurement data.
            if (mixData) {
                double[] old = selectedCha.getImpulseResponse();
                double[] selectedChaClipBoardData = clipBoardData
                        .getImpulseResponse();
                double[] result = Arrays.copyOf(old, old.length);
                int shorterLength = Math.min(old.length, selectedChaClipBoardData.length);
                for (int o = 0; o < shorterLength; o++) {
                    result[o] = old[o]
                            + selectedChaClipBoardData[o];
                }
                selectedCha.setImpulseResponse(result);
            } else {
                selectedCha.setMeasurementData(clipBoardData);
            }
            // Marks the channel's cached spectrum stale so the next getFreqData call uses the new
            // data.
            resetFreqData(channelNumber);
        }
    }

    public double[] getClipBoardFirResponse(int fftSize) {
        double[] clipBoardFIRResponse = null;
        if (clipBoardData != null && clipBoardData.getImpulseResponse() != null) {
            double[] clipBoardImpulseReponse = clipBoardData.getImpulseResponse();
            // Truncated to fftSize but not padded: a 10000-sample IR with fftSize 8192 gives 8192
            // samples, while a 3000-sample IR stays 3000.
            clipBoardFIRResponse = Arrays.copyOf(clipBoardImpulseReponse, Math.min(fftSize, clipBoardImpulseReponse.length));
        }
        return clipBoardFIRResponse;
    }

    public void onUndoProcess() {
        // Pops the newest entry: each channel in it gets its snapshot back, its distortion ranges
        // are recalculated and its spectrum is marked stale. An empty stack does nothing.
        int currentStatePos = pluginUndoHistory.size() - 1;
        if (currentStatePos >= 0) {
            PluginConfig undoData = (PluginConfig) pluginUndoHistory.get(currentStatePos);
            Hashtable prop = undoData.getProperties();

            for (Iterator iterator = prop.entrySet().iterator(); iterator
                    .hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();

                int channelNumber = (Integer) entry.getKey();
                ClipBoardDataInfo data = (ClipBoardDataInfo) entry.getValue();
                CarmaChannel cha = getChannel(channelNumber);

                cha.setMeasurementData(data);
                getDistortionData(channelNumber).calculateRanges(cha, fs, isExternal(), getSplMode());

                // reset channel f-data
                resetFreqData(channelNumber);

            }
        }

        // update pluginUndoHistory
        synchronized (lock) {
            // The entry is removed only after its data has been restored.
            if (currentStatePos >= 0) {
                pluginUndoHistory.remove(currentStatePos);
            }
        }
    }

    public void addUndoData(PluginConfig undoInfo) {
        synchronized (lock) {
            pluginUndoHistory.add(undoInfo);
        }
    }

    public boolean isUndoSet() {
        if (pluginUndoHistory.size() > 0) {
            return true;
        }
        return false;
    }

    public double[] getImpulseResponse(int c) {
        return getImpulseResponse(c, true);
    }

    public double[] getImpulseResponse(int c, boolean applySplGain) {
        double[] returnValue = null;
        // Indices at or past the channel count return null. SPL scaling is applied only for SPL
        // measurements and only when requested.
        if (c < channelList.size()) {
            CarmaChannel chan = (CarmaChannel) channelList.get(c);
            returnValue = chan.getImpulseResponse();
            if (isSplMeasurement() && applySplGain) {
                returnValue = splMode.scaleSamples(returnValue);
            }

        }
        return returnValue;
    }

    public double[] getImpulseResponseWithEq(int c) {
        // The EQ is applied to the SPL-scaled response.
        double[] tData = getImpulseResponse(c);
        if (tData != null) {
            tData = Analyser.applyEqBands(tData, ((CarmaChannel) channelList.get(c)).getEq().getEqBands(), fs);
        }
        return tData;
    }

    public double[] applyEqResponse(double impulseResponse[], int channelNumber) {
        double[] data = null;
        // Filters a caller-supplied IR with the given channel's EQ bands; null input returns null.
        if (impulseResponse != null) {
            data = Analyser.applyEqBands(impulseResponse, ((CarmaChannel) channelList.get(channelNumber))
                    .getEq().getEqBands(), fs);
        }
        return data;
    }

    public void resetFreqData(int c) {
        if (c < channelList.size()) {
            // An empty array never matches the FFT size, so getFreqData recomputes this channel on
            // its next call.
            freqDataList.set(c, new double[0]);
        }
    }

    public double[] getFreqData(int c) {
        if (c >= channelList.size()) {
            return null;
        }
        // The spectrum is recomputed when its length differs from the current FFT size or while
        // the settings flag is set. Until setViewChanged clears the flag, every call recomputes;
        // the result replaces the cached entry.
        double[] returnValue = (double[]) freqDataList.get(c);
        Analyser a = Analyser.getInstance();
        if (returnValue.length != a.getFftSize()
                || fftSettingsChanged) {
            double[] d = getImpulseResponse(c);
            if (d == null) {
                return null;
            }
            returnValue = a.applyWindow(d);
            freqDataList.set(c, returnValue);
        }
        return returnValue;
    }

    public double[] getFreqDataWithEq(int c) {
        if (c >= channelList.size()) {
            return null;
        }
        double[] returnValue = null;
        // Not cached: the EQ-filtered response is windowed and transformed again on every call.
        Analyser a = Analyser.getInstance();
        double[] d = getImpulseResponseWithEq(c);
        if (d != null) {
            returnValue = a.applyWindow(d);
        }
        return returnValue;
    }

    public double[] getLog20MagSmoothed(int ch) {
        return getLog20MagSmoothed(ch, true);
    }

    public double[] getLog20MagSmoothed(int ch, boolean applySplGain) {
        double[] freqData = getFreqData(ch);
        Analyser a = Analyser.getInstance();
        CalibrationCompensator c = null;
        // Without SPL gain, no compensator is passed, so the smoothing gets no calibration data.
        if (applySplGain) {
            c = calibration;
        }
        return a.smoothWithCorrection(freqData, c, fs);
    }

    public double[] getLog20MagSmoothed(double[] freqData) {
        return getLog20MagSmoothed(freqData, true);
    }

    public double[] getLog20MagSmoothed(double[] freqData, boolean applySplGain) {
        Analyser a = Analyser.getInstance();
        CalibrationCompensator c = null;
        if (applySplGain) {
            c = calibration;
        }
        return a.smoothWithCorrection(freqData, c, fs);
    }

    /**
     * frequency response with active equalizer
     *
     * @param logMagSmoothed
     * @param eqResponse
     * @return
     */

    public double[] getLog20MagSmoothedWithEq(double[] logMagSmoothed,
            double[] eqResponse) {
        double returnValue[] = Arrays.copyOf(logMagSmoothed, logMagSmoothed.length);
        if (returnValue != null) {
            if (eqResponse != null) {
                returnValue = Analyser.multiplyComplex(returnValue, eqResponse);
                Analyser a = Analyser.getInstance();
                return a.smoothWithCorrection(returnValue, calibration, fs);
            }
        }
        return returnValue;
    }

    /**
     * Builds a cumulative spectral decay (spectrogram) from the channel IR, optionally
     * EQ-filtered; null when the channel has no response.
     */
    public double[][] getCSD(int ch, boolean applyEq, RangeMaxFinder rangeMaxFinder) {
        double impulse[] = null;
        if (applyEq) {
            impulse = getImpulseResponseWithEq(ch);
        } else {
            impulse = getImpulseResponse(ch);
        }
        if (impulse == null) {
            return null;
        }
        Analyser a = Analyser.getInstance();
        return a.computeSpectrogram(impulse, rangeMaxFinder, calibration, fs);
    }

    /**
     * Gets the list with the EQs of ALL channels
     *
     * @return
     */
    public List getEqChannelList() {
        // Holds the channels' EQ objects in channel order, not copies.
        List eqChannelList = new ArrayList();
        for (int i = 0; i < channelList.size(); i++) {
            eqChannelList.add(((CarmaChannel) channelList.get(i)).getEq());
        }
        return eqChannelList;
    }

    public double[] getEqResponse(int c) {
        double[] returnValue = null;
        // Computed fresh on every call from the channel's current EQ bands.
        if (c < channelList.size()) {
            List ebl = ((CarmaChannel) channelList.get(c)).getEq()
                    .getEqBands();
            Analyser a = Analyser.getInstance();
            returnValue = a.computeEqResponse(ebl, fs);
        }
        return returnValue;
    }

    public double[] getEqImpulseResponse(int c, int fftSize) {
        double[] returnValue = null;
        if (c < channelList.size()) {
            // A unit impulse of fftSize samples filtered through the EQ bands yields the EQ's
            // impulse response; fftSize 4096 gives 4096 samples.
            double[] d = new double[fftSize];
            d[0] = 1;
            returnValue = Analyser.applyEqBands(d, ((CarmaChannel) channelList.get(c)).getEq()
                    .getEqBands(), fs);
        }
        return returnValue;
    }

    public double[] getPhaseResponse(double[] freqData, AnalyserMath.PhaseType type,
            boolean unwrap) {
        Analyser analyser = Analyser.getInstance();
        return analyser.computePhaseResponse(freqData, type,
                calibration, fs, unwrap);
    }

    public double[] getGroupDelay(double[] freqData, AnalyserMath.PhaseType phaseType) {
        Analyser a = Analyser.getInstance();
        return a.computeGroupDelay(freqData, phaseType, calibration, fs);
    }

    /**
     * frequency response without active equalizer
     *
     * @param c
     * @return
     */
    public double[] getNoEqResponseLogMag(int c, double response[]) {
        double[] chanelnoEqImpulse = getFreqData(c);
        if (chanelnoEqImpulse != null) {
            if (response != null) {
                double[] invertEq = new double[response.length];

                for (int i = 0; i < response.length / 2; i++) {
                    // invert Eq
                    invertEq[i << 1] = 1 / response[i << 1];
                }
                double[] noEqResponse = Analyser.multiplyComplex(chanelnoEqImpulse, invertEq);
                Analyser a = Analyser.getInstance();
                noEqResponse = a.smoothWithCorrection(noEqResponse, calibration, fs);
                return noEqResponse;
            }
        }
        return chanelnoEqImpulse;
    }

    public DistortionAnalyser getDistortionData(int c) {
        // Null for indices at or past the channel count.
        if (c >= channelList.size()) {
            return null;
        }
        return (DistortionAnalyser) distortionDataList.get(c);
    }

    /**
     * Calculates a distortion measurement of the given channel (index) and
     * harmonic (order).
     *
     * @param channelIndex
     * @param order
     * @return a {@link DistortionInfo} object containing the data, or
     * <i>null</i> if the channel index is out of bounds or the range is empty.
     */
    public DistortionInfo.Spectrum getDistortion(int channelIndex, int order) {
        if (channelIndex >= channelList.size()) {
            return null;
        }
        double[] smoothed;
        DistortionAnalyser distData = (DistortionAnalyser) distortionDataList.get(channelIndex);
        Analyser a = Analyser.getInstance();
        int fft = a.getFftSize();
        distData.calculateSpectra(fft);
        double[] s = distData.getSpectrum(order);
        smoothed = a.smoothWithCorrectionFft(s, calibration, fs);
        int len = distData.getRangeLength(order);
        if (len == 0) {
            return null;
        }
        int startbin = 0;
        int endbin = WindowFunction.WindowType.binsForSpan(startbin, len, fft);

        DistortionInfo.Spectrum data = new DistortionInfo.Spectrum(order, len, endbin, smoothed);
        return data;
    }

    public double[] getAcousticalParameter(int c, AcousticalParameter ap) {
        return getAcousticalParameter(c, ap, false);
    }

    public double[] getAcousticalParameter(int c, AcousticalParameter ap,
            boolean enableEq) {
        // Parameters are computed from the SPL-scaled IR, EQ-filtered only when enableEq is set;
        // null when the channel has no response.
        double[] impulse;
        if (enableEq) {
            impulse = getImpulseResponseWithEq(c);
        } else {
            impulse = getImpulseResponse(c);
        }

        if (impulse == null) {
            return null;
        }
        Analyser a = Analyser.getInstance();
        double[] returnValue = a.computeAcousticalParameter(ap, impulse, fs);
        return returnValue;
    }

    /**
     * Returns the minimum of all channel positions (absolute position plus
     * virtual offset), but never more than 0.
     *
     * @return
     */
    public int getMinimumDistance() {
        int minimum = 0;
        for (CarmaChannel ch : (List<CarmaChannel>) channelList) {
            minimum = Math.min(minimum, ch.getAbsolutePosition() + ch.getVirtualOffset());
        }
        return minimum;
    }

    private String getOverplotName(int channelNumber) {
        String name = getName();
        // With the suffix setting on, the localized channel name is appended in parentheses and
        // made unique. Dual Mono measurements, and a disabled setting, return the plain name
        // without any uniqueness check.
        if (Carma4Settings.overplotChannelNameSuffix) {
            if (measInfo.containsKey("SIGNAL_CHANNELS")) {
                String signalChannels = (String) measInfo.get("SIGNAL_CHANNELS");
                if (signalChannels.equals("Dual Mono")) {
                    return name;
                }
            }
            String channelName = ((CarmaChannel) channelList.get(channelNumber)).getName();
            name = checkOverplotName(name + " (" + Localizer.translate(channelName) + ")");
        }
        return name;
    }

    public void addOverplot(int channelNumber) {
        addOverplot(channelNumber, false);
    }

    public void addOverplot(int channelNumber, boolean applyEq) {
        double[] data = getImpulseResponse(channelNumber);
        if (data != null) {
            // The channel EQ is applied only when requested and the DNX measurement did not
            // already run with its EQ on, so the EQ is not applied twice.
            if (!(isDnxMeasWithEqOn()) && applyEq) {
                data = Analyser.applyEqBands(data, ((CarmaChannel) channelList.get(channelNumber))
                        .getEq().getEqBands(), fs);
            }
            addOverplot(getOverplotName(channelNumber), data);
        }
    }

    /**
     * Raises the suffix while the candidate name is taken and rescans the list, so the result does
     * not exist yet: with "A" and "A[2]" present, the result is "A[3]".
     */
    private String checkOverplotName(String name) {
        String checked = name;
        int append = 1;
        List<CarmaOverplot> ol = getOverplotList();
        for (int i = 0; i < ol.size(); i++) {
            CarmaOverplot overplot = ol.get(i);
            String candidate = append > 1 ? name + "[" + append + "]" : name;
            if (overplot.getName().equals(candidate)) {
                append++;
                // Resetting to -1 restarts the scan after the loop increment, because the raised
                // candidate may match an entry already passed.
                i = -1;
            }
        }
        if (append > 1) {
            checked += "[" + append + "]";
        }
        return checked;
    }

    public void addOverplot(int channelNumber, List eqBandList) {
        double[] data = getImpulseResponse(channelNumber);
        if (data != null) {
            // only apply overplot selected eq if dnx eq was not applied
            if (!(isDnxMeasWithEqOn()) && eqBandList != null) {
                data = Analyser.applyEqBands(data, eqBandList, fs);
            }
            addOverplot(getOverplotName(channelNumber), data);
        }
    }

    public void addOverplot(String name, double impulse[]) {
        CarmaCalDataSet calDataSet = calibration.getCalDataSet();
        // The overplot gets its own set object built from the current mic and soundcard
        // calibration data.
        addOverplot(name, impulse, new CarmaCalDataSet(
                calDataSet.getMicCalData(),
                calDataSet.getSoundcardCalData()));
    }

    public void addOverplot(String name, double impulse[], CarmaCalDataSet calDataSet) {
        addOverplot(name, impulse, calDataSet, true);
    }

    public void addOverplot(String name, double impulse[], CarmaCalDataSet calDataSet, boolean resizeIr) {
        CarmaOverplot overplot;
        Color color = getOverplotColor();
        overplot = new CarmaOverplot(fs, impulse, name, color);
        // The stroke comes from the configured line-type index into CarmaLineType.values().
        overplot.setStroke(CarmaLineType.values()[Carma4Settings.overplotLineType].createStroke());
        overplot.setCalDataSet(calDataSet);
        // With resizing, the overplot takes the analyser's current window range. The lower plot
        // limit is the frequency of the window-length bin, rounded and raised to at least 20, and
        // exactly 20 maps to 0: 11.7 Hz gives 0, while 46.4 Hz gives 46. The upper limit is fs/2
        // in integer division, e.g. 24000 for 48000. Without resizing, the window covers the whole
        // IR.
        if (resizeIr) {
            Analyser a = Analyser.getInstance();
            int[] resizeRange = a.getRange();
            overplot.setWindowRange(resizeRange);
            double binFreq = a.binToFreq(a.getWindowLength(), fs);
            binFreq = Math.rint(binFreq);
            binFreq = Math.max(20, binFreq);
            int lpCorner = (int) binFreq;
            if (lpCorner == 20) {
                lpCorner = 0;
            }
            overplot.setPlotRange(lpCorner, fs / 2);
        } else {
            overplot.setWindowRange(new int[]{0, impulse.length});
        }
        addOverplot(overplot);
    }

    /**
     * Synchronized and static because the cache is shared. A cached spectrum is reused only when
     * the overplot is unchanged and its length matches the current FFT size.
     */
    public synchronized static double[] getOverplotFreqData(CarmaOverplot overplot) {
        double[] freqData = null;
        if (overplotFreqDataHash.containsKey(overplot) && !overplot.isChanged()) {
            freqData = (double[]) overplotFreqDataHash.get(overplot);
        }
        if (freqData == null || freqData.length != Analyser.getInstance().getFftSize()) {
            // overplot changed, FFT length has changed or no FFT data available
            Analyser a = Analyser.getInstance();
            // Graphic overplots have no IR: their magnitude is interpolated from the mic
            // calibration data, and the overplot's scaling is added to every bin as an offset.
            if (overplot.isGraphicOverplot()) {
                int fft = a.getFftSize();
                CarmaCalData magnitudeCalData = overplot.getCalDataSet().getMicCalData();
                freqData = CalibrationCompensator.interpolateMagnitude(
                        magnitudeCalData, false, fft, overplot.getFs());
                double scaling = overplot.getScaling();
                for (int i = 0; i < freqData.length; i++) {
                    freqData[i] += scaling;
                }
            } else {
                double[] src = overplot.getScaledImpulseResponse();
                int[] range = overplot.getWindowRange();
                // With enableAutoSave and a stored range, the IR is multiplied by window
                // coefficients for that range before the FFT; otherwise the analyser's current
                // window is applied.
                if (Carma4Settings.enableAutoSave && range != null) {
                    freqData = Analyser.multiplyThenFft(src, a.getWindowCoefficients(range[0], range[1]));
                } else {
                    freqData = a.applyWindow(src);
                }
            }
            // cache values
            overplot.resetChanged(false);
            overplotFreqDataHash.put(overplot, freqData);
        }
        return freqData;
    }

    public static double[] getOverplotImpulseResponse(Analyser.IrType ir, CarmaOverplot overplot) {
        Analyser a = Analyser.getInstance();
        double[] time = overplot.getScaledImpulseResponse();
        int[] range = overplot.getWindowRange();
        double[] returnValue = null;
        // With enableAutoSave and a stored range, the windowed IR is shaped by type: LINEAR is
        // scaled to a peak of 100, LOG becomes normalized dB, and STEP takes the cumulative sum
        // before windowing and scaling to 100. Other types return null. Otherwise an unwindowed
        // copy of the scaled IR is returned.
        if (Carma4Settings.enableAutoSave && range != null) {
            double[] win = a.getWindowCoefficients(range[0], range[1]);
            if (ir == Analyser.IrType.LINEAR) {
                double[] monotonic = Analyser.multiply(time, win);
                int limit = 100;
                returnValue = Analyser.scaleToPeak(monotonic, limit);
            } else if (ir == Analyser.IrType.LOG) {
                double[] monotonic = Analyser.multiply(time, win);
                returnValue = Analyser.normalizedAmplitudeDb(monotonic);
            } else if (ir == Analyser.IrType.STEP) {
                double[] step = Analyser.cumulativeSum(time);
                double[] monotonic = Analyser.multiply(step, win);
                int limit = 100;
                returnValue = Analyser.scaleToPeak(monotonic, limit);
            }
        } else {
            returnValue = new double[time.length];
            System.arraycopy(time, 0, returnValue, 0, time.length);
        }
        return returnValue;
    }

    public static double[] getOverplotLogMag(CarmaOverplot overplot) {
        double[] f = getOverplotFreqData(overplot);
        // Graphic overplots are already magnitudes and are returned unsmoothed; others are
        // smoothed with the overplot's own calibration and sample rate.
        if (!overplot.isGraphicOverplot()) {
            Analyser a = Analyser.getInstance();
            f = a.smoothWithCorrection(f, overplot.getCalibration(), overplot.getFs());
        }
        return f;
    }

    public static double[] getOverplotPhaseResponse(CarmaOverplot overplot, AnalyserMath.PhaseType phaseType, boolean unwrap) {
        double[] p = null;
        // Graphic overplots take the phase interpolated from mic calibration data and unwrap it in
        // place; others derive the phase from the cached overplot spectrum.
        if (overplot.isGraphicOverplot()) {
            int fft = Analyser.getInstance().getFftSize();
            CarmaCalData phaseCalData = overplot.getCalDataSet().getMicCalData();
            p = CalibrationCompensator.interpolatePhase(phaseCalData, false, fft, overplot.getFs());
            if (unwrap) {
                Analyser.unwrapPhase(p, null);
            }
        } else {
            double[] f = getOverplotFreqData(overplot);
            Analyser a = Analyser.getInstance();
            p = a.computePhaseResponse(f, phaseType, overplot.getCalibration(), overplot.getFs(), unwrap);
        }
        return p;
    }

    public static double[] getOverplotGroupDelay(CarmaOverplot overplot, AnalyserMath.PhaseType phaseType) {
        // Uses the overplot's own calibration and sample rate, not this measurement's.
        double[] f = getOverplotFreqData(overplot);
        Analyser a = Analyser.getInstance();
        return a.computeGroupDelay(f, phaseType, overplot.getCalibration(), overplot.getFs());
    }

    public static double[] getOverplotAcousticalParameter(CarmaOverplot overplot, AcousticalParameter ap) {
        // Computed from the overplot's scaled IR at the overplot's sample rate.
        Analyser a = Analyser.getInstance();
        double[] returnValue = a.computeAcousticalParameter(ap, overplot.getScaledImpulseResponse(),
                overplot.getFs());
        return returnValue;
    }

    public static Input getSelectedDnxInput() {
        return selectedDnxInput;
    }

    public static void setSelectedDnxInput(Input selectedDnxInput) {
        CarmaMeasurement.selectedDnxInput = selectedDnxInput;
    }

}
