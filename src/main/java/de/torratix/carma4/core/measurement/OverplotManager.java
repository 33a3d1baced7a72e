/*
 * Serves as a base for objects that keep a list of overplots supplied by the subclass, giving them
 * palette colors and a line style and removing them. Adds and removes on that list synchronize on
 * one static lock shared by every manager, and removals also drop the overplot's entry from a
 * static cache shared across all managers.
 */
package de.torratix.carma4.core.measurement;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.gui.util.CarmaLineType;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class OverplotManager
{
    /**
     * This class only removes entries from the cache, which is keyed by overplot.
     */
    protected static Hashtable cache = new Hashtable();

    /**
     * Static and shared by all managers. Only addOverplot, removeOverplot and the clear in clearAll
     * hold it.
     */
    public static Object lock = new Object();

    public abstract List getOverplotList();

    public final Color nextColor() {
        // For example, with 8 palette colors and 9 overplots the index is 1; if the last overplot
        // already uses that color, index 2 is taken instead.
        int ci = getOverplotList().size() % Carma4Defaults.colorPalette.length;
        Color color = Carma4Defaults.colorPalette[ci];

        CarmaOverplot lastOverplot = null;

        int lastIndex = getOverplotList().size() - 1;
        if ((0 <= lastIndex) && (lastIndex < getOverplotList().size()))
            lastOverplot = (CarmaOverplot)getOverplotList().get(lastIndex);
        // avoid giving two consecutive overplots the same color
        if ((lastOverplot != null) && (lastOverplot.getColor().equals(color))) {
            ci = (ci + 1) % Carma4Defaults.colorPalette.length;
            color = Carma4Defaults.colorPalette[ci];
        }
        return color;
    }

    public final void addWithDefaults(CarmaOverplot o) {
        Color color = nextColor();

        // The color is chosen before adding, so it depends on the list without o; the line style
        // is the CarmaLineType at index Carma4Settings.overplotLineType.
        o.setStroke(CarmaLineType.values()[Carma4Settings.overplotLineType].createStroke());
        o.setColor(color);

        addOverplot(o);
    }

    public final void addOverplot(CarmaOverplot o) {
        synchronized (lock) {
            getOverplotList().add(o);
        }
    }

    public final void removeOverplot(CarmaOverplot o) {
        synchronized (lock) {
            removeFromCache(o);
            getOverplotList().remove(o);
        }
    }

    public final void clearAll() {
        // Cache entries are dropped outside the lock, working on a copy of the list.
        clearCache();
        synchronized (lock) {
            getOverplotList().clear();
        }
    }

    public final void clearCache() {
        List overplots = new ArrayList(getOverplotList());

        for (Object overplot : overplots)
            removeFromCache((CarmaOverplot) overplot);
    }

    private static void removeFromCache(CarmaOverplot o)
    {
        if (cache.containsKey(o))
            cache.remove(o);
    }

    public final void removeAllExcept(CarmaOverplot exception) {
        // Iterates over a copy because removeOverplot modifies the list.
        List l = new ArrayList(getOverplotList());
        for (int i = 0; i < l.size(); ++i) {
            CarmaOverplot o = (CarmaOverplot)l.get(i);
            // Removal goes by equals, so every overplot equal to exception is kept.
            if (!o.equals(exception))
                removeOverplot(o);
        }
    }
}
