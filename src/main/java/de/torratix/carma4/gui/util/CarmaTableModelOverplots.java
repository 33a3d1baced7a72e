package de.torratix.carma4.gui.util;

import de.torratix.carma4.core.measurement.CarmaOverplot;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.dialog.OverplotListDialog;

import java.awt.Color;
import java.awt.Stroke;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * TableModel zum Anzeigen der Daten von {@link CarmaOverplot}
 * 
 */
public class CarmaTableModelOverplots extends AbstractTableModel implements OverplotListDialog.RowMover {

	private static final long serialVersionUID = 1L;

	private List overplotList;

	/**
	 * Default konstruktor
	 * @param overplotList der Overplots
	 */
	public CarmaTableModelOverplots(List overplotList) {
		super();
		this.overplotList = overplotList;
	}

	/**
	 * Nur die erste Spalte kann nicht editiert werden
	 * @param rowIndex Reihennummer
	 * @param columnIndex Spaltennummer
	 * @return Ob dieser TableModel Editierung unterstuetzt
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if (columnIndex != 0) {
			return true;
		}
		return false;
	}

	/**
	 * @return Anzahl der Reihen
	 */
	@Override
	public int getRowCount() {
		return overplotList.size();
	}

	/**
	 * @return Anzahl der Spalten
	 */
	@Override
	public int getColumnCount() {
		return 4;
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
			string = Localizer.getValue("NUMBER");
			break;
		case 1:
			string = Localizer.getValue("NAME");
			break;
		case 2:
			string = Localizer.getValue("COLOR");
			break;
		case 3:
			string = Localizer.getValue("LINE_TYPE");
			break;
		default:
			break;
		}
		return string;
	}

	/**
	 * @param column Spaltennummer
	 * @return Jeweilige Klasse der Zelle
	 */
	@Override
	public Class getColumnClass(int column) {
		// Asks row 0 for a sample value, so the list must hold at least one overplot when column
		// classes are queried; column 0 reports Integer.
		return this.getValueAt(0, column).getClass();
	}

	/**
	 * Liest die Zelle an {@link CarmaTableModelOverplots#getValueAt(int, int)}
	 * @param rowIndex Reihennummer
	 * @param columnIndex Spaltennummer
	 * @return Jeweiliges Objekt
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object object = null;
		CarmaOverplot overplot = (CarmaOverplot) overplotList.get(rowIndex);
		switch (columnIndex) {
		case 0:
			// One-based position in the list, so the number changes when rows move.
			object = rowIndex + 1;
			break;
		case 1:
			object = overplot.getName();
			break;
		case 2:
			object = overplot.getColor();
			break;
		case 3:
			Stroke stroke = overplot.getStroke();
			// The line type is found by comparing each type's newly created stroke with the stored
			// one; a stroke matching none shows as the first type.
			CarmaLineType[] allLines = CarmaLineType.values();
			int k = 0;
			for (int i = 0; i < allLines.length; i++) {
				if (allLines[i].createStroke().equals(stroke)) {
					k = i;
					break;
				}
			}
			object = allLines[k];
			break;
		default:
			break;
		}
		return object;
	}

	/**
	 * @param value Wert
	 * @param rowIndex Reihennummer
	 * @param columnIndex Spaltennummer
	 * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
	 */
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		CarmaOverplot overplot = (CarmaOverplot) overplotList.get(rowIndex);
		switch (columnIndex) {
		case 1:
			// Column 2 expects a Color and column 3 a CarmaLineType; other types throw
			// ClassCastException.
			overplot.setName(value.toString());
			break;
		case 2:
			overplot.setColor((Color) value);
			break;
		case 3:
			overplot.setStroke(((CarmaLineType) value).createStroke());
			break;
		default:
			break;
		}
		fireTableCellUpdated(rowIndex, columnIndex);
	}

	/**
	 * Bewegt eine Reihe
	 * @param from Reihennummer woher
	 * @param to Reihennummer wohin
	 * @see de.torratix.carma4.gui.dialog.OverplotListDialog.RowMover#moveRow(int, int)
	 */
	@Override
	public final void moveRow(int from, int to) {
		// Moving up: inserting at to shifts the old entry to from + 1, which is then removed. E.g.
		// from 2, to 0 on A,B,C,D gives C,A,B,D.
		if (to < from) {
			CarmaOverplot temp = (CarmaOverplot) overplotList.get(from);
			overplotList.add(to, temp);
			overplotList.remove(from + 1);
		} else {
			CarmaOverplot temp = (CarmaOverplot) overplotList.get(from);
			overplotList.add(to, temp);
			// Moving down: the old entry stays at from, so after removal the row lands at to - 1.
			// E.g. from 0, to 2 on A,B,C,D gives B,A,C,D.
			overplotList.remove(from);
		}
	}

}
