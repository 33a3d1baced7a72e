package de.torratix.carma4.gui.util;

import de.torratix.carma4.core.data.CarmaCalPoint;
import de.torratix.carma4.core.util.localization.Localizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for calibration data.
 * 
 */
public class CarmaTableModelCal extends AbstractTableModel {
	private static final long serialVersionUID = -5019023262836615203L;

	private List calPointList;

	public CarmaTableModelCal() {
		// Starts empty, with room for 25 points.
		calPointList = new ArrayList(25);
	}
	
	/**
	 * Keeps the given list itself, so edits change the caller's points.
	 */
	public CarmaTableModelCal(List calPointList) {
		this.calPointList = calPointList;		
	}
	
	/**
	 * All cells are editable.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}
	
	/**
	 * Number of rows in the table
	 * @return Number of rows
	 */
	public int getRowCount() {
		return calPointList.size();
	}
	
	/**
	 * Number of columns in the table
	 * @return Number of columns
	 */
	public int getColumnCount() {
		return 3;
	}	
	
	/**
	 * Returns the column heading (matched with localised strings)
	 */
	public String getColumnName(int column) {
		String result =  null;
		switch (column) {			
			case 0:
				result = Localizer.translate("FREQUENCY_HZ");
				break;
			case 1:
				result = Localizer.translate("MAGNITUDE_DB");
				break;
			case 2:
				result = Localizer.translate("PHASE_DEGREE");
				break;	
			default:
		}
		return result;
	}	
	
	public Class getColumnClass(int column) {
		return String.class;
	}
	
	public Object getValueAt(int rowIndex, int columnIndex) {
		Float result = null;
		CarmaCalPoint cp = (CarmaCalPoint) calPointList.get(rowIndex);
		switch (columnIndex) {
		case 0:
			result = cp.getFreq();
			break;			
		case 1:
			result = cp.getMag();
			break;
		case 2:
			result = cp.getPhase();
			break;
		default:
		}
		return result;
	}
	
	/**
	 * Updates the calibration point with an edited string value.
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		CarmaCalPoint cp = (CarmaCalPoint) calPointList.get(rowIndex);
		switch (columnIndex) {
		case 0:
			// Non-numeric text throws NumberFormatException before the point or the event changes.
			// Non-String values are ignored.
			if (aValue instanceof String) cp.setFreq(Float.valueOf((String)aValue));
			break;
		case 1:
			if (aValue instanceof String) cp.setMag(Float.valueOf((String)aValue));
			break;
		case 2:
			if (aValue instanceof String) cp.setPhase(Float.valueOf((String)aValue));
			break;
		default:
		}
		
		fireTableCellUpdated(rowIndex, columnIndex);
	}

	/**
	 * Sets the calibration point list 
	 * @param calPoints the list of points
	 */
	public final void setCalPoints(List calPoints) {
		// Fires no table event, so the caller must tell the table to reload.
		calPointList = calPoints;
	}
	
	public final void clearPoints() {
		// The size is read before clearing. No event fires for an empty list, since a deletion
		// event needs rows 0 to size - 1.
		int lastRow = calPointList.size(); 
		calPointList.clear();
		if (lastRow > 0) fireTableRowsDeleted(0, lastRow - 1); 
	}
	
	public final void removeRow(int rowNr) {
		calPointList.remove(rowNr);
		fireTableRowsDeleted(rowNr, rowNr);
	}
	
	/**
	 * Inserts a new point after the given row, halfway between its neighbours' frequencies.
	 * @param rowNr
	 */
	public final void insertRow(int rowNr) {
		// rowNr -1 inserts at the top.
		float prevFreq = 0;
		float nextFreq = 0;
		float newFreq = 0;
		if (rowNr >= 0) {
			CarmaCalPoint cp = (CarmaCalPoint) calPointList.get(rowNr);
			prevFreq = cp.getFreq();
		}
		// No next neighbour after the last row.
		if (rowNr < (calPointList.size() - 1)) {
			CarmaCalPoint cp = (CarmaCalPoint) calPointList.get(rowNr + 1);
			nextFreq = cp.getFreq();
		}
		
		// Between neighbours at 100 and 200 Hz the new point gets 150. After a last row at 1000 it
		// gets 2000. With no positive previous frequency it gets 0.
		if (prevFreq > 0 && nextFreq > 0) {
			newFreq = prevFreq + (nextFreq - prevFreq) / 2;
		} else if (prevFreq > 0) {
			newFreq = 2 * prevFreq;
		}
		
		CarmaCalPoint cp = new CarmaCalPoint(newFreq, 0);
		calPointList.add(rowNr + 1, cp);
		fireTableRowsInserted(rowNr + 1, rowNr + 1);
	}
	
	/**
	 * Flips the sign of every magnitude in place, so +3 becomes -3. One data-changed event fires,
	 * and none when the list is empty.
	 */
	public final void invertMagnitudes() {
		int rowCount = calPointList.size(); 
		if (rowCount > 0) {
			for (Iterator it = calPointList.iterator();
				it.hasNext();) {

				CarmaCalPoint cp = (CarmaCalPoint) it.next();
				cp.setMag(-1 * cp.getMag());
			}				
			fireTableDataChanged();
		}
	}
		
}
