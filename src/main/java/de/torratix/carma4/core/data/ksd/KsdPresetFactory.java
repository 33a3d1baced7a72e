/*
 * Keeps the list of EQ presets behind a lazily created shared instance. addDefaultPresets appends
 * six read-only presets built from the default band edges and weights, and addPreset stores user
 * presets as editable ones. User band lists are deep-copied with CarmaEqBand.copy, so later edits
 * to the live EQ leave the preset alone. The preset names are translated once, when the class
 * loads, and their array order must match the switch cases in addDefaultPresets.
 */
package de.torratix.carma4.core.data.ksd;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.data.CarmaEqChannel;
import de.torratix.carma4.core.util.localization.Localizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KsdPresetFactory
{
  // ***************************************************************************//
  // CLASS CONSTANTS
  // ***************************************************************************//
  private static String[] DEFAULT_SETTING_NAMES = { Localizer.translate("FLAT"), Localizer.translate("EQ_PRESET_KSD_CORNER"), Localizer.translate("EQ_PRESET_KSD_CAR_HIFI"),
      Localizer.translate("EQ_PRESET_KSD_NEARFIELD"), Localizer.translate("EQ_PRESET_KSD_OVERDAMP"), Localizer.translate("EQ_PRESET_KSD_SMALL_MONITOR") };
  
  // ***************************************************************************//
  // MEMBERS
  // ***************************************************************************//
  private ArrayList ksdPresetList;
  
  // ***************************************************************************//
  // GETTER / SETTER
  // ***************************************************************************//
  public static KsdPresetFactory getInstance()
  {
    // Created on first use; the constructor is public, so separately built factories do not share
    // this list.
    if (instance == null)
    {
      instance = new KsdPresetFactory();
    }
    return instance;
  }
  
  // ***************************************************************************//
  // STATIC VARIABLES
  // ***************************************************************************//
  public static KsdPresetFactory instance = null;
  
  // ***************************************************************************//
  // CONSTRUCTOR
  // ***************************************************************************//
  public KsdPresetFactory()
  {
    // Starts empty; defaults appear only after addDefaultPresets.
    ksdPresetList = new ArrayList();
  }
  
  /**
   * Each call appends all six defaults again; nothing checks for duplicate names.
   */
  public void addDefaultPresets()
  {
    double[] freqTemp = Carma4Defaults.bandEdges;
    double[] qTemp = Carma4Defaults.bandWeights;
    for (int i = 0; i < DEFAULT_SETTING_NAMES.length; i++)
    {
      // A fresh channel per preset keeps presets from sharing band objects, which matters because
      // KsdPreset copies only the list, not the bands.
      CarmaEqChannel tempChannel = new CarmaEqChannel(1, freqTemp, qTemp, true);
      
      switch (i)
      {
        case 0: // FLAT:
          break;
        // updateBand takes frequency, Q and gain, as readEqSetting also passes them, so Corner
        // sets band 0 to 20 Hz, Q 1, -9 dB.
        case 1: // Corner
          ((CarmaEqBand) tempChannel.getEqBands().get(0)).updateBand(20, 1, -9, CarmaEqBand.EqType.PEAK_FILTER);
          break;
        case 2: // KFZ/HiFi
          ((CarmaEqBand) tempChannel.getEqBands().get(0)).updateBand(20, 3, -8, CarmaEqBand.EqType.PEAK_FILTER);
          ((CarmaEqBand) tempChannel.getEqBands().get(1)).updateBand(75, 2, 4, CarmaEqBand.EqType.PEAK_FILTER);
          ((CarmaEqBand) tempChannel.getEqBands().get(2)).updateBand(201, 2, -3, CarmaEqBand.EqType.PEAK_FILTER);
          ((CarmaEqBand) tempChannel.getEqBands().get(5)).updateBand(8000, 1, 3, CarmaEqBand.EqType.PEAK_FILTER);
          break;
        case 3: // Nahfeld
          ((CarmaEqBand) tempChannel.getEqBands().get(3)).updateBand(1400, 0.9, -4, CarmaEqBand.EqType.PEAK_FILTER);
          ((CarmaEqBand) tempChannel.getEqBands().get(5)).updateBand(20000, 0.6, -2.5, CarmaEqBand.EqType.PEAK_FILTER);
          break;
        case 4: // gedämpft/overdamped
          ((CarmaEqBand) tempChannel.getEqBands().get(5)).updateBand(16359, 0.6, -3.5, CarmaEqBand.EqType.PEAK_FILTER);
          break;
        case 5: // SmallMonitor
          ((CarmaEqBand) tempChannel.getEqBands().get(0)).updateBand(29, 2, -12, CarmaEqBand.EqType.PEAK_FILTER);
          ((CarmaEqBand) tempChannel.getEqBands().get(3)).updateBand(937, 1, 1, CarmaEqBand.EqType.PEAK_FILTER);
          ((CarmaEqBand) tempChannel.getEqBands().get(5)).updateBand(18379, 0.4, -6.5, CarmaEqBand.EqType.PEAK_FILTER);
          break;
      }
      // Default presets are marked not editable.
      ksdPresetList.add(new KsdPreset(DEFAULT_SETTING_NAMES[i], tempChannel.getEqBands(), false));
    }
  }
  
  public void addPreset(String pPresetName, List EqBandList)
  {
    // Deep copy, so later edits of the source bands do not change the preset.
    ArrayList tempArrayList = copyEqBands(EqBandList);
    
    KsdPreset tempKsd = new KsdPreset(pPresetName, tempArrayList, true);
    ksdPresetList.add(tempKsd);
  }
  
  public void updatePreset(KsdPreset pPreset, List EqBandList)
  {
    // Replaces the bands with fresh copies; the editable flag is not checked here.
    pPreset.setPresetEq(copyEqBands(EqBandList));
  }
  
  private ArrayList copyEqBands(List eqBands)
  {
    ArrayList tempArrayList = new ArrayList();
    for (Iterator iterator = eqBands.iterator(); iterator.hasNext();)
    {
      CarmaEqBand carmaEqBand = (CarmaEqBand) iterator.next();
      tempArrayList.add(CarmaEqBand.copy(carmaEqBand));
    }
    return tempArrayList;
  }
  
  public void addPreset(ArrayList pKsdPresets)
  {
    // Appends the given presets as they are, without copying or checking names.
    ksdPresetList.addAll(pKsdPresets);
  }
  
  public ArrayList getKsdPresetList()
  {
    // Returns the live list; callers that change it change the factory's presets.
    return ksdPresetList;
  }
  
  public void setKsdPresetList(ArrayList ksdPresetList)
  {
    // Replaces the list reference, so the caller's list is used directly.
    this.ksdPresetList = ksdPresetList;
  }
  
  /**
   * Returns the first preset whose name matches exactly, case-sensitive, or null when none does.
   */
  public KsdPreset isPresetAlreadyInList(String pNewPresetName)
  {
    KsdPreset result = null;
    for (Iterator iterator = ksdPresetList.iterator(); iterator.hasNext();)
    {
      KsdPreset tmpKsdPreset = (KsdPreset) iterator.next();
      if (tmpKsdPreset.toString().equals(pNewPresetName))
      {
        result = tmpKsdPreset;
        break;
      }
    }
    
    return result;
  }
  
  // *************************************************************************//
  /**
   * Removes a preset
   */
  // *************************************************************************//
  public void removePreset(KsdPreset presetToBeRemoved)
  {
    // List.remove uses equals, which KsdPreset inherits from Object, so only this very object is
    // removed, first occurrence only; a preset not in the list is ignored.
    ksdPresetList.remove(presetToBeRemoved);
    
  }
  
}
