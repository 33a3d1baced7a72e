/*
 * Models a loudspeaker driven over a serial port with a text protocol. sendData writes commands of
 * the form "#0 <NAME><index> [values]". Replies arrive through the jSerialComm data listener;
 * serialEvent cuts them into lines, which are parsed into the EQ bands of channel 0, the shelf
 * gains, delay, volume, gain and version strings. syncLoudspeakerValues registers this object on
 * the port and queries every value; the first software-version reply marks the speaker CONNECTED
 * and starts a polling thread that re-queries the version about every two seconds. softwareVersion
 * is shared: the serial event thread sets it, while the polling thread clears and checks it.
 * Connection changes are pushed to KsdListener instances.
 */
package de.torratix.carma4.core.data.ksd;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.data.TorratixChannelFactory;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.util.LoudspeakerManager;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Model class for a KSD loudspeaker connected via a serial port. Holds its EQ
 * bands, levels and delay.
 */
public class KsdLoudspeaker extends CarmaMeasurement implements SerialPortDataListener, Runnable
{
  // ***************************************************************************
  // STATIC CONSTANTS
  // ***************************************************************************
  public static final double SHELF_GAIN_MIN = -6.0;
  /**
   * Shelf gains from EQ10 and EQ11 replies are clamped to this range and rounded to 0.5 steps.
   */
  public static final double SHELF_GAIN_MAX = 6.0;
  /**
   * DELAY0 replies are clamped to this millisecond range but not rounded.
   */
  public static final double DELAY_MS_MIN = 0.0;
  public static final double DELAY_MS_MAX = 10.6;
  /**
   * Limits for the VOLUME1 reply, stored as gain; the VOLUME limits below apply to the VOLUME0
   * reply, stored as dcaVolume.
   */
  public static final double GAIN_MIN = -31.0;
  public static final double GAIN_MAX = 6.0;
  public static final double VOLUME_MIN = -75.0;
  public static final double VOLUME_MAX = 0.0;
 
  
 
  
  /**
   * NO_PORT_FOUND is the initial state and the state after a port-disconnect event. setComPort, or
   * a polling round without reply while the port is still present, gives NOT_CONNECTED. The first
   * VERSION0 reply while no polling thread runs gives CONNECTED.
   */
  public enum KsdConnectionState
  {
    NO_PORT_FOUND, NOT_OPEN, NOT_CONNECTED, CONNECTED
  }
  
  // ***************************************************************************
  // MEMBERS
  // ***************************************************************************
  /** Connection state of this class. For notifying the observers */
  private KsdConnectionState ksdConnectionState;
  /** The com port the KSD is connected to */
  private SerialPort comPort;
  /** A String variable for buffering a partly received setting response */
  private String lastReceivedSettingPart;
  /** Software version as String response from the KSD */
  private volatile String softwareVersion;
  /** Fpga version as String response from the KSD */
  private String fpgaVersion;
  /** Holding the current EQ settings of this KSD. */
  private KsdTableModelEq ksdTableModelEq;
  /** Loudspeaker specific levels and delay */
  private double gain;
  /**
   * Like gain, these hold values parsed from replies; the setters store any value as given, and
   * only the reply parsers clamp it.
   */
  private double dcaVolume;
  private double delayMs;
  private double delayMeter;
  
  private double lowShelfGain;
  private double highShelfGain;
  
  // ***************************************************************************//
  // Private Members
  // ***************************************************************************//
  private List ksdListeners;
  /**
   * Polling thread; readSoftwareVersion checks it so that no second poller starts while one is
   * alive, and run sets it back to null on exit.
   */
  private Thread thread;
  /**
   * Volatile because stop() and start() write it from other threads while the polling loop reads
   * it; the loop also sets it itself when a round gets no reply.
   */
  private volatile boolean stop;
  
  /**
   * Static, yet every constructor call assigns it again, each time to the logger named after this
   * class.
   */
  private static Logger logger;
  /**
   * Only gates the INFO logging of sent and received lines.
   */
  private boolean isDebugMode;

  // ***************************************************************************
  // CONSTRUCTOR
  // ***************************************************************************
  public KsdLoudspeaker()
  {
    gain = 0.0;
    // Volume starts at the lowest level until a VOLUME0 reply arrives.
    dcaVolume = VOLUME_MIN;
    this.delayMs = 0.0;
    this.delayMeter = 0.0;
    this.lowShelfGain = 0.0;
    this.highShelfGain = 0.0;
    
    // No listener can be registered yet, so this initial state is never fired.
    ksdConnectionState = KsdConnectionState.NO_PORT_FOUND;
    lastReceivedSettingPart = "";
    softwareVersion = null;
    fpgaVersion = null;
    
    ksdListeners = new ArrayList();
    stop = false;
    
    // The single channel added here is channel 0, which every EQ method reads; it must exist
    // before the table model below is built from its bands.
    this.addCarmaChannel(TorratixChannelFactory.getCarmaChannel("LOUDSPEAKER"));
    ksdTableModelEq = new KsdTableModelEq(this, getChannel(0).getEq().getEqBands());
    
    logger = Logger.getLogger(this.getClass().getName());
  }
  
  public KsdLoudspeaker(SerialPort pcomPort)
  {
    this();
    // setComPort fires NOT_CONNECTED from inside the constructor, before any listener can be
    // added, so only the state field records it.
    setComPort(pcomPort);
  }
  
  public void addKsdListener(KsdListener listener)
  {
    // Duplicates are allowed; a listener added twice is notified twice.
    ksdListeners.add(listener);
  }
  
  public void removeKsdListener(KsdListener listener)
  {
    // List.remove drops only the first occurrence, so a listener added twice needs two calls.
    if (ksdListeners.contains(listener))
    {
      ksdListeners.remove(listener);
    }
  }
  
  /**
   * Runs synchronously on whichever thread changes the state: the caller, the serial event thread
   * or the polling thread.
   */
  private synchronized void fireconnectionStateChanged(KsdConnectionState connectionState)
  {
    for (KsdListener listener : (List<KsdListener>) ksdListeners)
    {
      listener.connectionStateChanged(this, connectionState);
    }
  }
  
  public SerialPort getComPort()
  {
    return comPort;
  }
  
  /**
   * Any port, even null, resets the state to NOT_CONNECTED and notifies listeners; the data
   * listener is attached later by syncLoudspeakerValues.
   */
  public void setComPort(SerialPort pcomPort)
  {
    this.comPort = pcomPort;
    setConnectionState(KsdConnectionState.NOT_CONNECTED);
  }
  
  public KsdConnectionState getConnectionState()
  {
    return ksdConnectionState;
  }
  
  public void setConnectionState(KsdConnectionState pconnectionState)
  {
    // Listeners are notified on every call, even when the state does not change.
    this.ksdConnectionState = pconnectionState;
    fireconnectionStateChanged(pconnectionState);
  }
  
  public KsdTableModelEq getKsdTableModelEq()
  {
    return ksdTableModelEq;
  }
  
  public void setKsdTableModelEq(KsdTableModelEq pksdTableModelEq)
  {
    this.ksdTableModelEq = pksdTableModelEq;
  }
  
  public double getGain()
  {
    return gain;
  }
  
  public void setGain(double pgain)
  {
    this.gain = pgain;
  }
  
  public double getDcaVolume()
  {
    return dcaVolume;
  }
  
  public void setDcaVolume(double pdcaVolume)
  {
    this.dcaVolume = pdcaVolume;
  }
  
  public double getDelayMs()
  {
    return delayMs;
  }
  
  public void setDelayMs(double pdelayMs)
  {
    this.delayMs = pdelayMs;
  }
  
  public double getDelayMeter()
  {
    return delayMeter;
  }
  
  public void setDelayMeter(double pdelayMeter)
  {
    this.delayMeter = pdelayMeter;
  }
  
  public double getLowShelfGain()
  {
    return lowShelfGain;
  }
  
  public void setLowShelfGain(double plowShelfGain)
  {
    this.lowShelfGain = plowShelfGain;
  }
  
  public double getHighShelfGain()
  {
    return highShelfGain;
  }
  
  public void setHighShelfGain(double phighShelfGain)
  {
    this.highShelfGain = phighShelfGain;
  }
  
  /**
   * @return the softwareVersion
   */
  public String getSoftwareVersion()
  {
    return softwareVersion;
  }
  
  /**
   * @return the fpgaVersion
   */
  public String getFpgaVersion()
  {
    return fpgaVersion;
  }
  
  public void sendData(String pdata)
  {
    // Writes nothing when there is no port or it is not open, and the caller gets no error.
    if (comPort != null && comPort.isOpen())
    {
      // getBytes uses the platform default charset, while replies are decoded as UTF-8.
      byte[] data = pdata.getBytes();
      comPort.writeBytes(data, data.length);
      // VERSION commands stay out of the log because the polling thread sends one every round.
      if (isDebugMode && !pdata.contains("VERSION"))
      {
        String debugData = pdata.replaceAll("(\\r|\\n)", "");
        logger.log(Level.INFO, "sendData: " + debugData);        
      }
    }
  }
  
  /**
   * Builds one EQ write command "#0 EQ<band index - 1> <on> <freq> <gain> <Q>" ended by "\n\r",
   * whereas the query commands end with "\r\n". For band index 3 at 1000 Hz, -3 dB, Q 1.41 it
   * yields "#0 EQ2 1 1000 -3.0 1.4\n\r".
   */
  private String getEqSettingString(CarmaEqBand eqBand)
  {
    // US locale so that a point is used as decimal separator
    DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
    // Gain and Q get one decimal and frequency none; DecimalFormat rounds half-even, so the
    // speaker receives these rounded values.
    DecimalFormat gainQFormat = new DecimalFormat("0.0");
    gainQFormat.setDecimalFormatSymbols(dfs);
    DecimalFormat freqFormat = new DecimalFormat("0");
    freqFormat.setDecimalFormatSymbols(dfs);
    
    StringBuffer settings = new StringBuffer();
    settings.append("#0 EQ");
    settings.append("" + (eqBand.getBandIndex() - 1) + " ");
    // The on flag is 0 only when the gain is exactly 0, so a flat band is sent as switched off.
    if (eqBand.getGain() == 0)
    {
      settings.append("0 ");
    }
    else
    {
      settings.append("1 ");
    }
    
    settings.append(freqFormat.format(eqBand.getFreq())).append(" ");
    settings.append(gainQFormat.format(eqBand.getGain())).append(" ");
    settings.append(gainQFormat.format(eqBand.getQ())).append("\n\r");
    return settings.toString();
  }
  
  /**
   * Resets the model's EQ first, then sends every band of channel 0, of any type, in one write.
   */
  public void resetEqChannel()
  {
    getChannel(0).getEq().resetChannel();
    List eqBands = getChannel(0).getEq().getEqBands();
    StringBuffer eqSettings = new StringBuffer();
    for (Iterator iterator = eqBands.iterator(); iterator.hasNext();)
    {
      CarmaEqBand eqBand = (CarmaEqBand) iterator.next();
      eqSettings.append(getEqSettingString(eqBand));
    }
    sendData(eqSettings.toString());
  }
  
  /**
   * Only PEAK_FILTER bands are sent; with none, an empty string is written.
   */
  public void setEqSettings(List eqSettingsList)
  {
    StringBuffer eqSettings = new StringBuffer();
    for (Iterator iterator = eqSettingsList.iterator(); iterator.hasNext();)
    {
      CarmaEqBand eqBand = (CarmaEqBand) iterator.next();
      if (eqBand.getType() == CarmaEqBand.EqType.PEAK_FILTER)
      {
        eqSettings.append(getEqSettingString(eqBand));
      }
    }
    sendData(eqSettings.toString());
  }
  
  public void setEqSettings(CarmaEqBand pEqBand)
  {
    // Sends the single band regardless of its type.
    sendData(getEqSettingString(pEqBand));
  }
  
  public void syncLoudspeakerValues()
  {
    // Without a port, the queries below still go to sendData, which drops them.
    if (comPort != null)
    {
      // Removing first lets this object replace any listener already on the port, since
      // jSerialComm keeps one data listener per port.
      comPort.removeDataListener();
      boolean dataListenerAdded = comPort.addDataListener(this);
      if(isDebugMode)
      {
        logger.log(Level.INFO,  "syncLoudspeakerValues() -> " + comPort.getPortDescription() + 
            " | isOpen = " + comPort.isOpen() +
            " | DataListenerAdded = " + dataListenerAdded);
      }
    }
    StringBuffer syncString = new StringBuffer();
    // One query per default band edge, from EQ0 upward, then EQ10 and EQ11, which readEqSetting
    // maps to the low and high shelf; queries carry no values.
    for (int i = 0; i < Carma4Defaults.bandEdges.length; i++)
    {
      syncString.append("#0 EQ" + i + "\r\n");
    }
    syncString.append("#0 EQ10\r\n");
    syncString.append("#0 EQ11\r\n");
    sendData(syncString.toString());
    sendData("#0 DELAY0\r\n");
    sendData("#0 VOLUME0\r\n");
    sendData("#0 VOLUME1\r\n");
    sendData("#0 VERSION1\r\n");
    // VERSION0 goes last; its reply is what sets CONNECTED and starts polling.
    sendData("#0 VERSION0\r\n");
  }
  
  /**
   * SerialPortDataListener-Stuff.
   */
  public int getListeningEvents()
  {
    // These are the only two event types serialEvent handles.
    return SerialPort.LISTENING_EVENT_DATA_RECEIVED | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
  }
  
  /**
   * SerialPortDataListener-Stuff.
   */
  public void serialEvent(SerialPortEvent event)
  {
    // Replies are read as lines split on "\n", each expected to end in "\r"; a last fragment
    // without that ending is held in lastReceivedSettingPart and prepended to the next chunk.
    // Example: the chunk "#0 VOLUME1 -3" is buffered, then ".5\r\n" completes it to the line "#0
    // VOLUME1 -3.5\r".
    if (event.getEventType() == SerialPort.LISTENING_EVENT_DATA_RECEIVED)
    {
      byte[] data = event.getReceivedData();
      
      // ACHTUNG: Wenn andere Encoding-Art verwendet wird, kann die Message
      // nicht korrekt geparst werden
      String tempData = new String(data, java.nio.charset.StandardCharsets.UTF_8);
      if (!lastReceivedSettingPart.equals(""))
      {
        tempData = lastReceivedSettingPart + tempData;
      }
      
      // Limit -1 keeps a trailing empty string, so input ending in "\n" yields an empty last part,
      // which counts as complete and is skipped.
      String splitted[] = tempData.split("\n", -1);
      String lastPart = splitted[splitted.length - 1];
      lastReceivedSettingPart = "";
      // A last part ending in "\r" counts as a finished line before its "\n" arrives; the lone
      // "\n" of the next chunk then produces only empty parts.
      if (!lastPart.endsWith("\r"))
      {
        lastReceivedSettingPart = lastPart;
      }
      
      boolean isLastMessageComplete = false;
      if (lastReceivedSettingPart.isEmpty())
      {
        isLastMessageComplete = true;
      }
      updateSpeakerSettings(splitted, isLastMessageComplete);
      
    }
    else if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED)
    {
      if (isDebugMode)
      {
        logger.log(Level.INFO, comPort.getSystemPortName() + " => Disconnected:\n");
      }
      // NO_PORT_FOUND is set before closing, so a polling round that then gets no reply ends the
      // loop without rescanning ports or setting NOT_CONNECTED.
      setConnectionState(KsdConnectionState.NO_PORT_FOUND);
      comPort.closePort();
      comPort.removeDataListener();
    }
  }
  
  /**
   * Dispatches each complete line by its command name and ignores unknown names; for names ending
   * in an index digit the +1 skips the space before the value.
   */
  private void updateSpeakerSettings(String splitted[], boolean isLastMessageComplete)
  {
    for (int i = 0; (i < splitted.length); i++)
    {
      // off the last element, if it was incomplete
      if(i == splitted.length - 1 && !isLastMessageComplete)
      {
        break;
      }
      
      String tempString = splitted[i];
      if (tempString.isEmpty())
      {
        continue;
      }
      // Drops a three-character prefix and the trailing "\r": "#0 EQ3 1 1000 -3.0 1.4\r" becomes
      // "EQ3 1 1000 -3.0 1.4", and readEqSetting then gets "3 1 1000 -3.0 1.4".
      tempString = tempString.substring(3, tempString.length() - 1);
      
      if (isDebugMode)
      {
        logger.log(Level.INFO,  "received: " + tempString);
      }
      
      if (tempString.startsWith("VERSION0"))
      {
        readSoftwareVersion(tempString.substring("VERSION0".length() + 1));
      }
      else if (tempString.startsWith("VERSION1"))
      {
        readFpgaVersion(tempString.substring("VERSION1".length() + 1));
      }
      else if (tempString.startsWith("EQ"))
      {
        readEqSetting(tempString.substring("EQ".length()));
      }
      else if (tempString.startsWith("DELAY0"))
      {
        readDelayMs(tempString.substring("DELAY0".length() + 1));
      }
      else if (tempString.startsWith("VOLUME0"))
      {
        readDcaVolume(tempString.substring("VOLUME0".length() + 1));
      }
      else if (tempString.startsWith("VOLUME1"))
      {
        readGain(tempString.substring("VOLUME1".length() + 1));
      }
    }
  }
  
  private void readSoftwareVersion(String pData)
  {
    // Every reply refreshes the version the polling loop checks.
    this.softwareVersion = pData;
    
    // Only when no polling thread is alive does a reply also set CONNECTED and start one.
    if (thread == null || !thread.isAlive())
    {
      setConnectionState(KsdConnectionState.CONNECTED);
      start();
    }
  }
  
  private void readFpgaVersion(String pData)
  {
    this.fpgaVersion = pData;
  }
  
  private void readEqSetting(String pData)
  {
    // Fields are index, on flag, frequency, gain and Q; a field that does not parse becomes 0.0.
    String[] splittedEqSettings = pData.split(" ");
    
    // splittedEqSetting[0] repräsentiert den Filter-Index
    double[] eqSettings = getAsDouble(splittedEqSettings);
    
    // Wenn filterId < 10
    if (eqSettings[0] < 10)
    {
      // Kommt mit einem Offset von 1.
      CarmaEqBand updateBand = getChannel(0).getEq().getPoint((int) eqSettings[0]);
      // Arguments go in as frequency, Q, gain; the peak gain is stored unclamped, unlike the
      // shelves.
      updateBand.updateBand(eqSettings[2], eqSettings[4], eqSettings[3], CarmaEqBand.EqType.values()[0]); // PEAK_FILTER
      // The table refresh is posted to the Swing event thread because this code runs on the serial
      // event thread.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          ksdTableModelEq.fireTableDataChanged();
        }
      });
    }
    // Wenn es sich um den Lowshelf handelt
    else if (eqSettings[0] == 10)
    {
      // Shelf gain is field 3, clamped and rounded: 2.3 becomes 2.5, 7 becomes 6.0.
      setLowShelfGain(validateRange(eqSettings[3], SHELF_GAIN_MIN, SHELF_GAIN_MAX));
    }
    // Wenn es sich um den Highshelf handelt
    else if (eqSettings[0] == 11)
    {
      setHighShelfGain(validateRange(eqSettings[3], SHELF_GAIN_MIN, SHELF_GAIN_MAX));
    }
  }
  
  private void readDelayMs(String pData)
  {
    double delay = getAsDouble(pData);
    
    // validate range of input
    delay = validateRange(delay, DELAY_MS_MIN, DELAY_MS_MAX, false);
    // Physical properties of sound (1000cm = 29.1ms) => 3.43cm = 0.1ms
    
    double delayMeter = delay * 3.43;
    // Gives meters at 0.1 m resolution: 2.9 ms times 3.43 is 9.947, rint gives 10, divided by 10
    // that is 1.0 m.
    delayMeter = Math.rint(delayMeter) / 10.0;
    
    setDelayMs(delay);
    setDelayMeter(delayMeter);
  }
  
  private void readDcaVolume(String pData)
  {
    // Unparsable input falls back to VOLUME_MIN here rather than 0.0; the value is then clamped
    // and rounded, e.g. -80 to -75 and -12.3 to -12.5.
    double dcaVolume = getAsDouble(pData, VOLUME_MIN);
    // validate range of input
    dcaVolume = validateRange(dcaVolume, VOLUME_MIN, VOLUME_MAX);
    setDcaVolume(dcaVolume);
  }
  
  private void readGain(String pData)
  {
    // Unparsable input becomes 0.0; -40 is clamped to -31.
    double gain = getAsDouble(pData);
    // validate range of input
    gain = validateRange(gain, GAIN_MIN, GAIN_MAX);
    setGain(gain);
  }
  
  private static double[] getAsDouble(String[] pDataArray)
  {
    // Converts element by element, so the result has the same length as the input.
    double[] resultArray = new double[pDataArray.length];
    for (int i = 0; i < pDataArray.length; i++)
    {
      resultArray[i] = getAsDouble(pDataArray[i]);
    }
    return resultArray;
  }
  
  private static double getAsDouble(String pData)
  {
    return getAsDouble(pData, 0.0);
  }
  
  private static double getAsDouble(String pData, double defaultvalue)
  {
    double result = defaultvalue;
    try
    {
      // Double.valueOf trims surrounding whitespace; an empty or malformed string prints the stack
      // trace and leaves the default.
      result = Double.valueOf(pData);
    }
    catch (NumberFormatException e)
    {
      e.printStackTrace();
    }
    return result;
  }
  
  private static double validateRange(double pInputValue, double pMinInput, double pMaxInput)
  {
    return validateRange(pInputValue, pMinInput, pMaxInput, true);
  }
  
  /**
   * Out-of-range values are clamped to the nearer bound and never rounded; in-range values are
   * rounded to the nearest 0.5 only when pSmooth is set. Math.rint breaks ties to even: 0.25 gives
   * 0.0, 0.75 gives 1.0.
   */
  private static double validateRange(double pInputValue, double pMinInput, double pMaxInput, boolean pSmooth)
  {
    double result = pInputValue;
    if ((pInputValue < pMinInput) || (pInputValue > pMaxInput))
    {
      if (pInputValue < pMinInput)
      {
        result = pMinInput;
      }
      else if (pInputValue > pMaxInput)
      {
        result = pMaxInput;
      }
      
    }
    else
    {
      if (pSmooth)
      {
        result = Math.rint(pInputValue * 2) / 2.0;
      }
    }
    return result;
  }
  
  public void startPolling()
  {
    // Sends one version query and only while CONNECTED; it starts no thread itself, though a reply
    // reaching readSoftwareVersion starts one if none is alive.
    if (ksdConnectionState == KsdConnectionState.CONNECTED)
    {
      sendData("#0 VERSION0\r\n");
    }
  }
  
  public void stop()
  {
    // Only raises the flag; the loop ends after its current round, which can take up to about 4.5
    // seconds.
    stop = true;
  }
  
  public void start()
  {
    // The flag is cleared before the new thread runs; each call creates a new thread and
    // overwrites the field.
    stop = false;
    thread = new Thread(this);
    thread.setName("Thread");
    thread.start();
  }
  
  /*** Implementiertung des Runnable-Interfaces ***/
  @Override
  public void run()
  {
    // Each round clears softwareVersion, queries it and waits 2 s for the serial thread to fill
    // it. Without a reply, and unless the port is gone, it has LoudspeakerManager rescan ports and
    // retries once after 0.5 s; a second miss sets NOT_CONNECTED. Any round that ends without a
    // reply ends the loop.
    while (!stop)
    {
      softwareVersion = null;
      sendData("#0 VERSION0\r\n");
      
      try
      {
        Thread.sleep(2000);
      }
      catch (final InterruptedException e)
      {
        // Restores the interrupt flag, so the remaining sleeps of this round throw at once and the
        // round finishes without waiting.
        Thread.currentThread().interrupt();
      }
      
      if (softwareVersion == null && getConnectionState() != KsdConnectionState.NO_PORT_FOUND)
      {
        LoudspeakerManager.getInstance().scanPorts();
        
        try
        {
          Thread.sleep(500);
        }
        catch (final InterruptedException e)
        {
          Thread.currentThread().interrupt();
        }
        
        sendData("#0 VERSION0\r\n");
        try
        {
          Thread.sleep(2000);
        }
        catch (final InterruptedException e)
        {
          Thread.currentThread().interrupt();
        }
      }
      
      if (softwareVersion == null && getConnectionState() != KsdConnectionState.NO_PORT_FOUND)
      {
        setConnectionState(KsdConnectionState.NOT_CONNECTED);
      }
      
      if (softwareVersion == null)
      {
        stop = true;
      }
    }
    thread = null;
    softwareVersion = null;
    // Detaches this object from the port, so later replies are not parsed until
    // syncLoudspeakerValues registers it again.
    comPort.removeDataListener();
  }
  
  /**
   * Callbacks run on the thread that changed the state, not necessarily the Swing event thread.
   */
  public interface KsdListener extends EventListener
  {
    public void connectionStateChanged(KsdLoudspeaker pKsd, KsdConnectionState connectionState);
    
  }

}
