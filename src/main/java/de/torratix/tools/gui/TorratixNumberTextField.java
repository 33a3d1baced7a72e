/*
 * A text field holding a double bounded by min and max, with the last accepted number kept in
 * backupValue. getValue commits the text first: commas become points, unparsable text is replaced
 * by the backup, and only in-range numbers replace the backup. With the no-argument constructor
 * min, max and backup are all 0.
 */
package de.torratix.tools.gui;

import javax.swing.JTextField;

public class TorratixNumberTextField extends JTextField {

	private static final long serialVersionUID = 1L;
	
    private double min;
    private double max;
    private String errorMsg;
    private double backupValue;
	private boolean allowEditing = true;

    public TorratixNumberTextField() {}

    public TorratixNumberTextField(final double minVal, final double maxVal) {
        this.min = minVal;
        this.max = maxVal;
        backupValue = min;
    }

    public TorratixNumberTextField(double min, double maxVal, boolean allowEditing) {
    	this(min, maxVal);
    	this.allowEditing  = allowEditing;
	}

	/**
	 * Editing can only be switched on when allowEditing is true.
	 */
	public void setEditable(boolean b) {
    	super.setEditable(b && allowEditing);
    }
    
    public final double getValue() {
        commitValue();
        return backupValue;
    }

    
    public final void setValue(final double value) {
        // Out-of-range values leave the text and backup unchanged; an accepted value reaches
        // backupValue only on the next commit.
        if (value < min || value > max) {
        	return;
        }
        if (!allowEditing)
        	setEditable(false);
        setText(String.valueOf(value));
    }

    
    public final void commitValue() {
        double val;

        try {

            String text = getText();

            if (text != null && text.contains(",")) {
            	text = text.replace(",", ".");
            	this.setText(text);
            }

            val = (Double.parseDouble(text));
        } catch (final NumberFormatException nfe) {
            val = backupValue;
            this.setText(String.valueOf(val));
        }

        // E.g. with range 0 to 10, "12,5" becomes "12.5" and parses, but the backup keeps its old
        // value while the text still shows 12.5.
        if (!(val < min || val > max))
        	backupValue = val;

    }

    
}
