package de.torratix.carma4.core.measurement;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.gui.util.CarmaLineType;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * handles all overplot lists and provides functions to add/remove overplots
 *
 */
public abstract class OverplotHolder {

    /**
     * Static, so shared by every holder; CarmaOverplot does not override equals or hashCode, so
     * keys match by identity.
     */
    protected static Hashtable overplotFreqDataHash = new Hashtable();
    /**
     * One lock for all holders; it guards list add, remove and clear, while getOverplot and
     * getOverplotColor read without it.
     */
    public static Object lock = new Object();
 
    public abstract List getOverplotList();

    public Color getOverplotColor() {
	final int numColors = Carma4Defaults.colorPalette.length;
	// Cycles through the palette by overplot count. Example: 8 colors and 10 overplots give index
	// 2.
	int newColorIndex = getOverplotList().size() % numColors;
	Color newColor = Carma4Defaults.colorPalette[newColorIndex];

	// check for matching last used color, try next color if same color is used
	final CarmaOverplot ovp = getOverplot(getOverplotList().size() - 1);
	// Steps one color further if the last overplot already uses the chosen one; on an empty list
	// ovp is null and no check is done.
	if ((ovp != null) && ovp.getColor().equals(newColor)) {
	    newColorIndex = (newColorIndex + 1) % numColors;
	    newColor = Carma4Defaults.colorPalette[newColorIndex];
	}

	return newColor;
    }

    public void addGraphicalOverplot(final CarmaOverplot overplot) {
	final Color newColor = getOverplotColor();
	// Stroke comes from the global line-type setting, used as an index into CarmaLineType.
	overplot.setStroke(CarmaLineType.values()[Carma4Settings.overplotLineType].createStroke());
	overplot.setColor(newColor);
	addOverplot(overplot);
    }

    public CarmaOverplot getOverplot(final int index) {
	CarmaOverplot ovp = null;
	// Out-of-range indexes, including -1 on an empty list, give null.
	if ((index >= 0) && (index < getOverplotList().size())) {
	    ovp = (CarmaOverplot) getOverplotList().get(index);
	}
	return ovp;
    }

    /**
     * Add overplot to list of overplots.
     *
     * @param overplot
     *            - overplot object that is to be added
     */
    public void addOverplot(final CarmaOverplot overplot) {
	synchronized (lock) {
	    getOverplotList().add(overplot);
	}
    }

    /**
     * Remove overplot from list of overplots.
     *
     * @param overplot
     *            - overplot object that is to be removed
     */
    public void removeOverplot(final CarmaOverplot overplot) {
	synchronized (lock) {
	    removeOverplotFromFreqDataHash(overplot);
	    getOverplotList().remove(overplot);
	}
    }

    /** Remove all the overplots from the overplot holder */
    public void removeAllOverplots() {
	// Hash entries are removed outside the lock; only clearing the list holds it.
	removeAllOverplotsFromFreqDataHash();
	synchronized (lock) {
	    getOverplotList().clear();
	}
    }

    /** Removes all the overplots from the "overplotFreqDataHash" */
    public void removeAllOverplotsFromFreqDataHash() {
	// Iterates a copy so the live list can change meanwhile.
	final ArrayList old = new ArrayList<CarmaOverplot>(getOverplotList());
	for (final Iterator iterator = old.iterator(); iterator.hasNext();) {
	    final CarmaOverplot overplot = (CarmaOverplot) iterator.next();
	    removeOverplotFromFreqDataHash(overplot);
	}
    }

    /**
     * Removes a particular overplot from the "overplotFreqDataHash"
     * 
     * @param overplot
     */
    public void removeOverplotFromFreqDataHash(final CarmaOverplot overplot) {
	if (overplotFreqDataHash.containsKey(overplot)) {
	    overplotFreqDataHash.remove(overplot);
	}
    }

    /**
     * Remove all the overplots from the list other than the given overplot
     * 
     * @param overplot
     *            - overplot to keep
     */
    public void removeOtherOverplot(final CarmaOverplot overplot) {
	// Iterates a copy because removeOverplot shrinks the live list; equals is identity, so only
	// that exact object is kept.
	final List old = new ArrayList<CarmaOverplot>(getOverplotList());
	for (int i = 0; i < old.size(); ++i) {
	    final CarmaOverplot ovp = (CarmaOverplot) old.get(i);
	    if (!ovp.equals(overplot)) {
		removeOverplot(ovp);
	    }
	}
    }

}
