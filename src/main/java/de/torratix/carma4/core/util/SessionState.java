/*
 * Groups two lists of user-defined points with enabled, active and changed flags and a preferences
 * object made along with the state. A new state starts enabled, inactive and unchanged, with two
 * empty lists. hasData is true as soon as either list holds an entry.
 */
package de.torratix.carma4.core.util;

import de.torratix.tools.TorratixPrefs;

import java.util.ArrayList;

/**
 * Holds a session state: the user-defined points of the primary and of the secondary
 * plot region as two array lists, flags for whether the state is enabled, active and
 * changed, and the preferences.
 */
public class SessionState {
    private ArrayList primaryList = null;
    private ArrayList secondaryList = null;
    private boolean changed = false;
    private boolean active;
    private boolean enabled;
    
    private TorratixPrefs prefs = new TorratixPrefs();
    
    public SessionState() {
        primaryList = new ArrayList();
        secondaryList = new ArrayList();
        enabled = true;
    }
    
    public final ArrayList getPrimaryList() {
        return primaryList;
    }
    
    /**
     * Empties the old list before storing the caller's one as given. Anyone still holding the old
     * reference from getPrimaryList then sees it empty. After passing null, the next call to this
     * setter or to hasData throws NullPointerException.
     */
    public final void setPrimaryList(ArrayList list) {
        primaryList.clear();
        primaryList = list;
    }
    
    public final ArrayList getSecondaryList() {
        return secondaryList;
    }
    
    /**
     * Swaps the secondary list in the same way as setPrimaryList, emptying the old list first.
     */
    public final void setSecondaryList(ArrayList list) {
        secondaryList.clear();
        secondaryList = list;
    }
    
    public final boolean hasData() {
        int size = secondaryList.size();
        int size2 = primaryList.size();
        return (size > 0 || size2 > 0);
    }
    
    public final boolean isEnabled() {
        return enabled;
    }
    
    public final void setEnabled(boolean tf) {
        enabled = tf;
    }
    
    public final boolean isActive() {
        return active;
    }
    
    public final void setActive(boolean value) {
        active = value;
    }
    
    public final TorratixPrefs getPrefs() {
        return prefs;
    }
    
    public final boolean isChanged() {
        return changed;
    }
    
    public final void setChanged(boolean value) {
        changed = value;
    }
}
