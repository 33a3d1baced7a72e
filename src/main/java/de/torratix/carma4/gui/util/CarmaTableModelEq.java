package de.torratix.carma4.gui.util;

import de.torratix.carma4.core.data.CarmaEqBand;
import de.torratix.carma4.core.data.CarmaEqBand.EqType;
import de.torratix.carma4.core.util.localization.Localizer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.table.AbstractTableModel;

/**
 * TableModel zum Anzeigen der Daten von {@link CarmaEqBand}
 * 
 */
public class CarmaTableModelEq extends AbstractTableModel {

	private static final long serialVersionUID = -5019023262836615203L;
	private boolean isEditable = true;
	/**
	 * Every row maps one to one onto an entry of this list, in list order.
	 */
	private List eqBandList;

	/**
	 * Defaultkonstruktor
	 */
	public CarmaTableModelEq() {
		super();
		// Starts empty and editable until setEqBandList supplies bands.
		eqBandList = new ArrayList(5);
	}

	/**
	 * Kontruktor mit definierbarem eqBandList. Ein so erzeugtes Modell ist nie bearbeitbar.
	 * @param eqBandList Anzuzeigende Daten
	 * @param isEditable wird nicht ausgewertet
	 */
	public CarmaTableModelEq(List eqBandList, boolean isEditable) {
		super();
		this.eqBandList = eqBandList;
		this.isEditable = false;
	}

	/**
	 * Wenn dieser TableModel keine Editierung unterstuetzt, wird "false" zurueckgeliefert
	 * 
	 * @return ob dieser TableModel Editierung unterstuetzt
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Column 0 (band index) is never editable; the others only while isEditable is set.
		if (columnIndex != 0 && isEditable)
			return true;
		return false;
	}

	/**
	 * @return Anzahl der Reihen
	 */
	@Override
	public int getRowCount() {
		return eqBandList.size();
	}

	/**
	 * @return Anzahl der Spalten
	 */
	@Override
	public int getColumnCount() {
		return 5;
	}

	/**
	 * @param column Spaltennummer
	 * @return Jeweiliger Spaltentitel
	 */
	@Override
	public String getColumnName(int column) {
		String string = null;
		switch (column) {
		case 0:
			string = Localizer.getValue("EQ");
			break;
		case 1:
			string = Localizer.getValue("TYPE");
			break;
		case 2:
			string = Localizer.getValue("FREQUENCY_HZ");
			break;
		case 3:
			string = Localizer.getValue("EQ_Q");
			break;
		case 4:
			string = Localizer.getValue("GAIN_DB");
			break;
		default:
			break;
		}
		return string;
	}

	/**
	 * @param column Spaltennummer
	 * @return Jeweilige Klasse der Spalte
	 */
	@Override
	public Class getColumnClass(int column) {
		Class classReturn;
		if (column == 1)
			classReturn = JComboBox.class;
		else
			classReturn = String.class;
		return classReturn;
	}

	/**
	 * Liest die Zelle an {@link CarmaTableModelEq#getValueAt(int, int)}
	 * @param rowIndex Reihennummer
	 * @param columnIndex Spaltennummer
	 * @return Jeweiliges Objekt
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object object = null;
		// Throws for a row index outside the list.
		CarmaEqBand eqBand = (CarmaEqBand) eqBandList.get(rowIndex);
		switch (columnIndex) {
		case 0:
			object = eqBand.getBandIndex();
			break;
		case 1:
			object = Localizer.getValue(eqBand.getType().toString());
			break;
		case 2:
			// Frequency is shown cut to whole hertz, e.g. 99.7 becomes "99"; the band itself keeps
			// the fraction.
			object = String.valueOf((int) eqBand.getFreq());
			break;
		case 3:
			// Bands without Q show "-" in place of a number.
			object = eqBand.hasQ() ? eqBand.getQ() : "-";
			break;
		case 4:
			object = eqBand.getGain();
			break;
		default:
			break;
		}
		return object;
	}

	/**
	 * Setzt den Wert des Feldes
	 * @param value Wert
	 * @param rowIndex Reihennummer
	 * @param columnIndex Spaltennummer
	 * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
	 */
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		CarmaEqBand eqBand = (CarmaEqBand) eqBandList.get(rowIndex);
		switch (columnIndex) {
		case 1:
			// The type is found by comparing the text with each localized EqType name; if none
			// matches, the band keeps its old type.
			if (value instanceof String) {
				EqType[] eqTypeArray = EqType.values();
				for (int i = 0; i < eqTypeArray.length; i++) {
					if (value.equals(Localizer.getValue(eqTypeArray[i].toString()))) {
						eqBand.setType(EqType.values()[i]);
						break;
					}
				}
			}
			break;
		case 2:
			// Only String input is applied; Double.valueOf throws NumberFormatException on text
			// that is not a number.
			if (value instanceof String)
				eqBand.setFreq(Double.valueOf((String) value));
			break;
		case 3:
			if (value instanceof String)
				eqBand.setQ(Double.valueOf((String) value));
			break;
		case 4:
			if (value instanceof String)
				eqBand.setGain(Double.valueOf((String) value));
			break;
		default:
			break;
		}
		// Fired for every column, even when the value was no String and nothing changed.
		fireTableCellUpdated(rowIndex, columnIndex);
	}

	/**
	 * @param eqBandList the eqBandList to set
	 */
	public final void setEqBandList(List eqBandList) {
		// Keeps the given list itself; fireTableDataChanged is needed because the row count may
		// change.
		this.eqBandList = eqBandList;
		fireTableDataChanged();
	}

}
