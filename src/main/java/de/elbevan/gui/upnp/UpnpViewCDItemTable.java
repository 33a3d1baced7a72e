/*
 * Holds a JTable that subclasses assign; getTable exposes it.
 */
package de.elbevan.gui.upnp;

import javax.swing.JTable;

public class UpnpViewCDItemTable {

	protected JTable jtable;

	public final JTable getTable() {
		return jtable;
	}

}
