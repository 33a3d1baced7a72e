/*
 * Holds the Hashtable given to the constructor and returns it from getTable.
 */
package de.torratix.carma4.core.plugin;

import java.util.Hashtable;

public final class PluginMap {

   private Hashtable table;

   public PluginMap(Plugin p, Hashtable t) {
      this.table = t;
   }

   public Hashtable getTable() {
      return table;
   }
}
