package de.torratix.carma4.core.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CarmaEqChannel implements Serializable {

	private static final long serialVersionUID = 2291630643432360896L;

	/**
	 * Band numbers given to CarmaEqBand start at 1, while positions in this list start at 0.
	 */
	private List eqBandList = new ArrayList();

	private int selectedIndex;

	public CarmaEqChannel(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public CarmaEqChannel(int selectedIndex, double[] freqs, double[] bws) {
		this(selectedIndex);

		for (int i = 0; i < freqs.length; i++) {
			// bws must be at least as long as freqs, or this throws.
			eqBandList.add(new CarmaEqBand(i+1, freqs[i], bws[i]));
		}
	}
	
	public CarmaEqChannel(int selectedIndex, double[] freqs, double[] bws, boolean isQ) {
		this(selectedIndex);

		for (int i = 0; i < freqs.length; i++) {
			eqBandList.add(new CarmaEqBand(i+1, freqs[i], bws[i], isQ));
		}
	}

	
	public CarmaEqChannel(int selectedIndex, double[] freqs, double[] bws, double[] gains, CarmaEqBand.EqType[] types) {
		this(selectedIndex);
		for (int i = 0; i < freqs.length; i++) {
			eqBandList.add(new CarmaEqBand(i+1, freqs[i], bws[i], gains[i], types[i]));
		}
	}

	/**
	 * Resets the channel by resetting all eq bands.
	 */
	public void resetChannel() {
		// This locks the list object itself; the other methods in this class access it without the
		// lock.
		synchronized (eqBandList) {
			for (Iterator itr = eqBandList.iterator(); itr.hasNext();) {
				((CarmaEqBand) itr.next()).resetBand();
			}
		}

	}
	
	public void resetSelectedEqBand() {
		resetEqBand(selectedIndex);
	}

	/**
	 * Resets the given Eq band.
	 * 
	 * @param index
	 *            the index of the band to reset.
	 */
	public void resetEqBand(int index) {
		// Only the upper bound is checked; a negative index still throws.
		if (index < eqBandList.size())
			((CarmaEqBand) eqBandList.get(index)).resetBand();
	}

	/**
	 * gets the selected element
	 * 
	 */

	public CarmaEqBand getSelectedEqBand() {
		return getPoint(selectedIndex);
	}

	public CarmaEqBand getPoint(int index) {
		CarmaEqBand band = null;

		// Returns null when index is past the end of the list.
		if (index < eqBandList.size())
			band = (CarmaEqBand) eqBandList.get(index);
		return band;
	}

	/**
	 * sets a CarmaEqBand at the selceted position.
	 * 
	 * @param dt -
	 *            the CarmaEqBand to set.
	 */
	public void setEqBand(CarmaEqBand dt) {
		// Unlike setEqBand(int, CarmaEqBand), there is no bounds check, so an out-of-range
		// selectedIndex throws.
		eqBandList.set(selectedIndex, dt);
	}
	
	/**
	 * sets a CarmaEqBand at the given position.
	 */
	public void setEqBand(int index, CarmaEqBand dt) {
		if(index < eqBandList.size()){
			eqBandList.set(index, dt);
		}
	}

	/**
	 * gets the index of the selected Eq band.
	 * 
	 * @return the index of the selected Eq band.
	 */
	public int getSelectedEqBandIndex() {
		return selectedIndex;
	}

	/**
	 * sets the index of the selceted band.
	 * 
	 * @param selectedIndex
	 *            the index of the selected band.
	 */
	public void setSelectedEqBand(int selectedIndex) {
		// An out-of-range index is silently ignored. The constructor does no such check.
		if (selectedIndex < eqBandList.size())
			this.selectedIndex = selectedIndex;
	}

	/**
	 * gets a list of all Eq Bands.
	 * 
	 * @return a list of all Eq Bands.
	 */
	public List getEqBands() {
		// Returns the live list, so changes made by callers alter this channel.
		return eqBandList;
	}

	/**
	 * sets the Eq band list.
	 * 
	 * @param eqBandList
	 *            the list of Eq bands.
	 */
	public void setEqBands(List eqBandList) {
		// selectedIndex is kept and may now lie past the end of the new list.
		this.eqBandList = eqBandList;
	}

	/**
	 * Returns the number of availible Eq bands.
	 * 
	 * @return the number of available Eq bands.
	 */
	public int getAvailibleEqBandCount() {
		int ret = 0;
		CarmaEqBand band;
		for (Iterator itr = eqBandList.iterator(); itr.hasNext();) {
			band = (CarmaEqBand) itr.next();
			// Only bands whose gain is exactly 0 are counted.
			if (band.getGain() == 0)
				ret++;
		}
		return ret;

	}
}
