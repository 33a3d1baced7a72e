/*
 * Exposes a list of MeasurementAverager.AveragerEntry objects as a three-column Swing table: an
 * enable flag shown as a checkbox, the measurement's tab title, and the gain as text under a
 * weight heading. getValueAt reads the row's entry on every call, and setValueAt writes edits
 * straight back into that entry before firing a cell update, so the list is shared with whoever
 * passed it in.
 */
package de.torratix.carma4.gui.util;

import de.torratix.carma4.core.math.MeasurementAverager;
import de.torratix.carma4.core.util.localization.Localizer;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class CarmaTableModelAveraging extends AbstractTableModel {

	private static final long serialVersionUID = -5019023262836615203L;
	
	/**
	 * Held by reference, not copied; rows follow its current size, but the model fires no event
	 * when the caller changes it.
	 */
	private List averagerMeasDataList;
	private boolean isEditable = true;

	public CarmaTableModelAveraging(List list) {
		this(list, true);
	}
	
	private CarmaTableModelAveraging(List list, boolean isEditable) {
		this.averagerMeasDataList = list;
		this.isEditable = true;
	}
	
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// the measurement name column is read-only
		if (columnIndex == 1 || isEditable == false) return false;
		return true;
	}

	public int getRowCount() {
		return averagerMeasDataList.size();
	}

	public int getColumnCount() {
		return 3;
	}

	public String getColumnName(int column) {
		String result =  null;
		switch (column) {
		case 0:
			result = Localizer.translate("");
			break;
		case 1:
			result = Localizer.translate("MEASUREMENT");
			break;
		case 2:
			result = Localizer.translate("WEIGHT");
			break;
		default:
		}
		return result;
	}

	/**
	 * Boolean.class makes JTable render and edit column 0 as a checkbox; the other columns are
	 * plain text.
	 */
	public Class getColumnClass(int columnIndex) {
		if (columnIndex == 0) return Boolean.class;
		return String.class;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Object result = null;
		MeasurementAverager.AveragerEntry averagerMeasurement = 
			(MeasurementAverager.AveragerEntry) averagerMeasDataList.get(rowIndex);
		switch (columnIndex) {
		case 0:
			result = new Boolean(averagerMeasurement.isEnabled());
			break;
		case 1:
			result = (averagerMeasurement.getMeasurement()).getTabTitle();
			break;
		case 2:
			result = String.valueOf(averagerMeasurement.getGain());
			break;
		default:
		}
		
		return result;
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		MeasurementAverager.AveragerEntry aeMeas;
		aeMeas = (MeasurementAverager.AveragerEntry) averagerMeasDataList.get(rowIndex);
		switch (columnIndex) {
		case 0:
			if (aValue instanceof Boolean) aeMeas.setEnabled(((Boolean)aValue).booleanValue());
			break;
		case 2:
			// Text that Double.valueOf cannot parse throws NumberFormatException and leaves the
			// gain unchanged.
			if (aValue instanceof String) aeMeas.setGain(Double.valueOf((String)aValue).doubleValue());
			break;
		default:
		}
		
		// Fired for every column, including the title column or a value of the wrong type, where
		// nothing was changed.
		fireTableCellUpdated(rowIndex, columnIndex);
	}
	
}
