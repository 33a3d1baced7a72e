/*
 * Holds a JTable that subclasses assign and getTable exposes.
 */
package de.elbevan.gui.upnp;

import javax.swing.JTable;

public class TableHolder {
	protected JTable jtable;

	public final JTable getTable() {
		return jtable;
	}
}
