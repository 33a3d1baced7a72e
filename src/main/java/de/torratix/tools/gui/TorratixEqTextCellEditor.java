package de.torratix.tools.gui;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Table cell editor for numbers that accepts a decimal comma as well as a point.
 */
public class TorratixEqTextCellEditor extends DefaultCellEditor {

    private static final long serialVersionUID = 2531153010254557198L;

    public TorratixEqTextCellEditor() {
        super(new JTextField()); //Unfortunately, the constructor expects a check box, combo box, or text field.
    }

    public boolean shouldSelectCell(EventObject anEvent) {
        JTextField jb = (JTextField) getComponent();
        // With the text selected, typing replaces the old value.
        jb.selectAll();
        return super.shouldSelectCell(anEvent);
    }
    
    /**
     * Checks whether the value parses as a double.
     * Keeps the editor open if it does not.
     */
    public boolean stopCellEditing() {
    	String s = ((String) getCellEditorValue()).replace(',', '.');
    	try {
    		Double.parseDouble(s);
    	}
    	catch(NumberFormatException nfe) {
    		return false;
    	}
        boolean superResult = super.stopCellEditing();
        return superResult;
    }

    //Returns the text with decimal commas replaced by points.
    public Object getCellEditorValue() {
        JTextField jb = (JTextField) getComponent();
        String s = jb.getText();
        // Every comma is replaced, e.g. "1,5" becomes "1.5" and "1,000,5" becomes "1.000.5".
        return s.replace(',', '.');
    }

    //Centers the text and selects it once the editor is shown.
    public Component getTableCellEditorComponent(JTable table,
            Object value,
            boolean isSelected,
            int row, 
            int column) {
        final JTextField jb = (JTextField) super.getTableCellEditorComponent(
                table, value, isSelected, row, column);   
        if (value != null) {
            jb.setText((value.toString()));
            jb.setHorizontalAlignment(JTextField.CENTER);
            // The selection is deferred until the current event has been handled, after the editor
            // has been placed in the table.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    jb.selectAll();
                }
            });
        }
        return jb;
    }
    }
