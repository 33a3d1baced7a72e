package de.torratix.rcp.java.gui.component;

import javax.swing.JPanel;

/**
 * Ein Panel, welches zur Eingabe von Informationen durch den Nutzer dient.
 */
public abstract class RcpInputPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Übernimmt die geänderten Eingaben.
	 */
	public abstract void commitInput();

	/**
	 * Entfernt die letzten Zeichen (den Suffix) vom String-Wert des Objektes.
	 * 
	 * @param obj das Objekt (ein String)
	 * @param suffixlen Länge des zu entfernenden Suffixes
	 * @return der Objektwert ohne Suffix
	 * @throws ClassCastException if the specified object is not of type String and is not null
	 */
	protected static String trimSuffix(Object obj, int suffixlen) {
		// A null obj throws NullPointerException. suffixlen must be between 0 and the length. For
		// "12 MB" with suffixlen 3 the result is "12".
		String s = (String) obj;
		return s.substring(0, s.length() - suffixlen);
	}
}
