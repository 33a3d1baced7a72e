/*
 * Enumerates the Java Sound mixers once, at construction. Mixers that have source lines go into
 * the output names, and mixers that have target lines go into the input names. Each name is mapped
 * to its position in AudioSystem.getMixerInfo(). A mixer whose line infos include any Port.Info is
 * only logged. Callers read the name arrays and convert between names and indices.
 * setDefaultMixers stores the indices of the first output and first input mixer in the application
 * preferences. All debug output goes through logDebug.
 */
package de.torratix.carma4.core.audio;

import de.torratix.carma4.Carma4Settings;
import de.torratix.rcp.core.util.DebugFlags;
import de.torratix.tools.TorratixPrefs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;

public class AudioDeviceRegistry
{
  /**
   * 2^15, the magnitude of the most negative 16 bit signed sample.
   */
  public static int maxSampleValue = 32768;
  private List inputMixerNames;
  private List outputMixerNames;
  /**
   * Output and input names share this one table, so a name put twice keeps the index of the later
   * put.
   */
  private Hashtable mixerIndexByName;
  private boolean isDebugMode = DebugFlags.logLevel > 0;
  private static Logger logger;

    public AudioDeviceRegistry() {
		logger = Logger.getLogger(getClass().getName());
		outputMixerNames = new ArrayList();
		inputMixerNames = new ArrayList();
		mixerIndexByName = new Hashtable();
		// The loop index i is the position in this array, and that position is the index stored
		// for each name.
		Mixer.Info[] aInfos = AudioSystem.getMixerInfo();
        logDebug("-------- Logging AudioDevices Start ---------\n");
        for (int i = 0; i < aInfos.length; i++)
        {
            Mixer mixer = AudioSystem.getMixer(aInfos[i]);
            final Line.Info[] lineInfos = mixer.getSourceLineInfo();
            // A mixer with source lines can play audio, so it is an output candidate; the same
            // mixer can also qualify as input below.
            if (lineInfos.length > 0)
            {
                String name = aInfos[i].getName();
                // An empty name gets a placeholder built from the index, e.g. mixer 3 becomes
                // "Output 3".
                if (name.equals("")) name = "Output " + i;
                boolean hasPortInfo = false;  // not relevant for our Lines
                for (int j = 0; j < lineInfos.length; j++)
                {
                    // A single Port.Info among the line infos is enough to exclude the whole
                    // mixer.
                    if (lineInfos[j] instanceof Port.Info)
                    {
                        hasPortInfo = true;
                        break;
                    }
                }
                if (hasPortInfo)
                {
                    logDebug("Output Mixer: " + name + " - (Port.Info Class)\n");
                    // continue also skips the target-line check, so a mixer rejected here is never
                    // listed as an input either.
                    continue;
                }
                else
                {
                    logDebug("Output Mixer: " + name + " | MixerIndex = " + i + "\n");
                    outputMixerNames.add(name);
                    // resolve index by name and vice-versa
                    mixerIndexByName.put(name, i);
                }
            }
            final Line.Info[] targetInfos = mixer.getTargetLineInfo();
            if (targetInfos.length > 0)
            {
                boolean hasPortInfo = false ;
                String name = aInfos[i].getName() ;
                // An empty name becomes e.g. "Input 3", which differs from the output placeholder,
                // so both names can map to the same index.
                if (name.equals("")) name = "Input " + i ;
                for (int j = 0; j < targetInfos.length; j++)
                {
                    if (targetInfos[j] instanceof Port.Info)
                    {
                        hasPortInfo = true;
                        break;
                    }
                }
                if (hasPortInfo)
                    logDebug ("Input Mixer: " + name + " - (Port.Info Class)\n");
                else
                {
                    logDebug("Input Mixer: " + name + " | MixerIndex = " + i + "\n");
                    inputMixerNames.add(name);
                    mixerIndexByName.put(name, i);
                }
            }
        }
        // The stored preferences are read here only for logging; -1 is logged when no index was
        // stored.
        if (isDebugMode)
        {
        TorratixPrefs torratixPrefs = Carma4Settings.getInstance().getApplicationPrefs();
        int outputMixerIndex = torratixPrefs.getInt("OUTPUT_MIXERINFO_INDEX", -1);
        logDebug("Selected OutputMixerIndex = " + outputMixerIndex + "\n");
        int inputMixerIndex = torratixPrefs.getInt("INPUT_MIXERINFO_INDEX", -1);
        logDebug("Selected InputMixerIndex = " + inputMixerIndex + "\n");
        }
        logDebug("-------- Logging AudioDevices Complete ---------\n");
    }

    private void logDebug(String message)
    {
        if (isDebugMode)
            logger.log(Level.INFO, message);
    }

    public final String[] getInputNames() {
		return (String[]) inputMixerNames.toArray(new String[inputMixerNames.size()]);
	}
	
	public final String[] getOutputNames() {
		return (String[]) outputMixerNames.toArray(new String[outputMixerNames.size()]);
	}

	/**
	 * Returns the index of a mixer name or -1 if mixerName is not present
	 * @param mixerName name of the mixer
	 * @return the mixer index or -1
	 */
	public final int getMixerIndex(String mixerName) {
		int ret = -1;
		if(mixerName != null && mixerIndexByName.containsKey(mixerName))
		    ret = ((Integer) mixerIndexByName.get(mixerName)).intValue() ;
        return ret ;
	}

	/**
	 * Reverse lookup by linear scan, returning null when no name maps to the index. When two names
	 * share an index, e.g. "Output 3" and "Input 3", the Hashtable's iteration order decides which
	 * one is returned.
	 */
	public final String getMixerName(int index) {
		String name = null ;
		// Autoboxed so that equals compares against the stored Integer values.
		Integer value = index;
		Iterator iterator = mixerIndexByName.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry entry = (Map.Entry) iterator.next();
			if (entry.getValue().equals(value)) {
				name = (String) entry.getKey();
				break;
			}
		}
		return name;
	}
    
    /**
     * If a name list is empty, the matching preference is left as it was.
     */
    public final void setDefaultMixers()
    {
      logDebug("First CARMA start -> set the Default Mixers:\n");
      TorratixPrefs torratixPrefs = Carma4Settings.getInstance().getApplicationPrefs();
      if (outputMixerNames.size() > 0)
      {
        logDebug("OUTPUT_MIXERINFO_INDEX: " + outputMixerNames.get(0));
        torratixPrefs.putInt("OUTPUT_MIXERINFO_INDEX", getMixerIndex((String)outputMixerNames.get(0)));
      }
      if (inputMixerNames.size() > 0)
      {
        logDebug("INPUT_MIXERINFO_INDEX: " + inputMixerNames.get(0) + " \n");
        torratixPrefs.putInt("INPUT_MIXERINFO_INDEX", getMixerIndex((String)inputMixerNames.get(0)));
      }
    }

}
