package de.torratix.carma4.gui.component;

import javax.swing.table.DefaultTableModel;

/**
 * Table model for read-only tables: a DefaultTableModel whose cells cannot be edited.
 */
public class CarmaTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;

    public CarmaTableModel(Object[][] data, Object[] columnNames) {
        super(data, columnNames);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
