package de.torratix.rcp.core.remote;

import java.util.ArrayList;

/**
 * Enthält die Frequenzen bzw. Presets für FM-Radio.
 */
public final class FmPresets {

  /**
   * selectedIndex -1 means no preset matches the current station.
   */
  private ArrayList presets = new ArrayList();
  private FmStationInfo currentStation;
  private int selectedIndex = -1;
  
  /**
   * Konstruktor.
   */
  public FmPresets() {
    this.currentStation = new FmStationInfo(8750, "");
  }
  
  /**
   * Setter-Methode für {@link #selectedIndex}.
   * 
   * @param selectedIndex
   *            neuer Wert für Index des aktuellen Presets
   */
  public final void setSelectedIndex(int selectedIndex) {
    this.selectedIndex = selectedIndex;
  }
  
  /**
   * Übernimmt Frequenz und Name des gewählten Presets in {@link #currentStation}.
   * 
   * @return aktuelle Station
   */
  public final FmStationInfo getSelectedStation() {
    FmStationInfo fmStationInfo;
    
    // versuche auf das gewählte Preset zuzugreifen; wenn fehlgeschlagen, dann erstes Preset verwenden
    int exceptionCount = 2;
    // The first attempt reads selectedIndex. On an out-of-range index, selectedIndex is set to 0,
    // the loop ends, and the lookup below fetches preset 0. With an empty list, that lookup throws
    // IndexOutOfBoundsException.
    do {
      try {
        exceptionCount--;
        fmStationInfo = (FmStationInfo) presets.get(selectedIndex);
        exceptionCount = 0;
      } catch (IndexOutOfBoundsException ex) {
        if (exceptionCount > 0) {
          exceptionCount--;
          selectedIndex = 0; // ungültigen Index zurücksetzen
        } else {
          exceptionCount = 0;
        }
        fmStationInfo = null;
      }
    } while(exceptionCount > 0);
    if (fmStationInfo == null) {
      fmStationInfo = (FmStationInfo) presets.get(selectedIndex);      
    }
    
    // The preset's values are copied into the shared currentStation, so callers always receive the
    // same object.
    currentStation.setFreq(fmStationInfo.getFreq());
    currentStation.setName(fmStationInfo.getName());
    currentStation.parseLine(FmStationInfo.stationLine);
    return this.currentStation;
  }
  
  /**
   * Setter-Methode von {@link #currentStation}. Nimmt Wert als Hexadezimal entgegen
   * 
   * @param currentStationHexText 
   * 								aktueller Wert hexadezimal 
   */
  public final void setCurrentFrequencyHex(String currentStationHexText) {
    try {
      // Text that is not hexadecimal leaves the frequency unchanged. For example, "222E" sets
      // 8750.
      int tmp = Integer.parseInt(currentStationHexText, 16);
      currentStation.setFreq(tmp);
    } catch (NumberFormatException ex) {}
  }
  
  /**
   * Sucht das Preset zur aktuellen Frequenz und setzt {@link #selectedIndex}.
   *
   * @return Index des Presets oder -1
   */
  public final int findSelectedIndex() {
    int idx = -1;
    int freq = currentStation.getFreq();
    
    // The first preset with the same frequency wins and supplies its name. With no match, the name
    // is cleared and -1 is stored.
    for (int i = 0; i < presets.size(); i++) {
      if (freq == ((FmStationInfo)presets.get(i)).getFreq()) {
        currentStation.setName( ((FmStationInfo)presets.get(i)).getName() );
        idx = i;
        break;
      }
    }
    
    if (idx == -1) {
      currentStation.clearName();
    }
    
    this.selectedIndex = idx;
    return idx;
  }
  
  /**
   * Setter-Methode der aktuellen Station.
   * 
   * @param string zu übernehmender Senderstring
   */
  public final void setCurrentStationName(String string) {
    currentStation.setName(string);
  }
  
  /**
   * Übergibt den empfangenen String an {@link FmStationInfo}.
   * 
   * @param receivedString empfangener String
   */
  public final void applyStationString(String receivedString) {
	  currentStation.parseLine(receivedString);
  }
  
  /**
   * Setter-Methode des Presets
   * 
   * @param index des Presets, das geändert werden soll
   * @param presetStationString neuer Wert des Presets
   */
  public final void setPresetAt(int index, String presetStationString) {
    FmStationInfo p = new FmStationInfo(presetStationString);
    // Replaces an existing entry only; the index must lie within the loaded presets.
    presets.set(index, p);
  }
  
  /**
   * Parst den Stationsstring in {@link #presets} ein
   * 
   * @param presetString
   *            Daten, die flach (alle hintereinander, je 12 Zeichen)
   *            übergeben werden
   */
  public final void loadPresets(final String presetString) {
    presets.clear();
    FmStationInfo p;
    
    // Each preset takes 12 characters. For example, 30 characters give two presets, and the
    // trailing 6 fail in substring and are skipped. Any skipped chunk moves later presets down one
    // index.
    for (int i = 0; i < presetString.length(); i += 12) {
      try {
        p = new FmStationInfo(presetString.substring(i, i + 12));
        presets.add(p);
      } catch (Exception ex) {
        System.out.println("FM-Presets invalid");
      }
    }
  }
  
}
