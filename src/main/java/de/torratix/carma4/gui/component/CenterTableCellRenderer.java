/*
 * Renders table cells with the Substance look-and-feel's default styling, but centers each cell's
 * content horizontally.
 */
package de.torratix.carma4.gui.component;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;

import org.pushingpixels.substance.api.renderers.SubstanceDefaultTableCellRenderer;

public class CenterTableCellRenderer extends SubstanceDefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {
        // The Substance renderer first applies the value, colors and selection state to this
        // instance, so its returned component is not needed.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                row, column);
        // Centering is set afterwards on every call.
        setHorizontalAlignment(SwingConstants.CENTER);

        return this;
    }
    
	private static final long serialVersionUID = 1L;
}
