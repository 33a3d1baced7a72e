/*
 * Holds a named EQ preset as a list of band objects plus a flag telling whether it may be edited;
 * being Serializable, its stored bands must be serializable too.
 */
package de.torratix.carma4.core.data.ksd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class KsdPreset implements Serializable
{
  // ***************************************************************************//
  // Class Constants
  // ***************************************************************************//
  private static final long serialVersionUID = -5952089727560296570L;

  // ***************************************************************************//
  // Members
  // ***************************************************************************//
  private String presetName;
  private ArrayList eqBandList;
  private boolean editable;
  
  // ***************************************************************************//
  // CONSTRUCTOR
  // ***************************************************************************//
  public KsdPreset(String pPresetName, List pEqBandArray, boolean pEditable)
  {
    this.presetName = pPresetName;
    // The new ArrayList copies only the list; the band objects stay shared with the caller's list.
    this.eqBandList = new ArrayList(pEqBandArray);
    setEditable(pEditable);
  }
  
  public String toString()
  {
    // The name serves as display text and as the key that KsdPresetFactory.isPresetAlreadyInList
    // compares.
    return presetName;
  }
  
  // ***************************************************************************//
  // GETTER / SETTER
  // ***************************************************************************//
  public ArrayList getPresetEq()
  {
    // Returns the internal list itself, so changes made through it alter the preset.
    return eqBandList;
  }
  
  public void setPresetEq(ArrayList pKsdEqData)
  {
    this.eqBandList = new ArrayList(pKsdEqData);
  }

  public boolean isEditable()
  {
    return editable;
  }

  public void setEditable(boolean editable)
  {
    this.editable = editable;
  }

}
