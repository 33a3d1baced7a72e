package de.torratix.carma4.gui.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Zeichnet einen {@link CarmaLineType} als Linie in Listen und Tabellen.
 */
public class LineRenderer extends JPanel implements ListCellRenderer, TableCellRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * One panel is returned for every cell, so each render call overwrites this; anything but a
	 * CarmaLineType clears it so no line from an earlier cell is drawn.
	 */
	private CarmaLineType value;

	/**
	 * Rendert eine Zeile
	 * @param list unter anderem zu rendernde Liste
	 * @param value ein Objekt
	 * @param index Reihennummer
	 * @param isSelected Ist diese ausgewaehlt
	 * @param cellHasFocus Hat diese Zelle den Fokus
	 * @return diese Zelle aber jetzt neu gerendert
	 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList,
	 *      java.lang.Object, int, boolean, boolean)
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		if (value instanceof CarmaLineType) {
			this.value = (CarmaLineType) value;
		} else {
			this.value = null;
		}
		return this;
	}

	/**
	 * Rendert eine Reihe
	 * @param table unter anderem zu rendernde Liste
	 * @param value ein Objekt
	 * @param isSelected Ist diese ausgewaehlt
	 * @param hasFocus Hat diese Zelle den Fokus
	 * @param row Reihennummer
	 * @param column Spaltennummer
	 * @return diese Zelle aber jetzt neu gerendert
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
	 *      java.lang.Object, boolean, boolean, int, int)
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		if (value instanceof CarmaLineType) {
			this.value = (CarmaLineType) value;
		} else {
			this.value = null;
		}
		return this;
	}

	/**
	 * Zeichnet dieses Panel und die Linie
	 * 
	 * @param g Graphics Objekt
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	@Override
	protected void paintComponent(Graphics g) {
		// Paints the background first; with a null value only the empty panel shows.
		super.paintComponent(g);

		Graphics2D g2d = (Graphics2D) g;
		if (value != null) {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setStroke(value.createStroke());
			// Draws across the full width at half the height, e.g. y = 10 for the preferred height
			// of 20 pixels.
			g.drawLine(0, this.getHeight() / 2, this.getWidth(), this.getHeight() / 2);
		}
	}

	/**
	 * @return die bevorzugte Groesse
	 * 
	 * @see java.awt.Component#getPreferredSize()
	 */
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(50, 20);
	}

}
