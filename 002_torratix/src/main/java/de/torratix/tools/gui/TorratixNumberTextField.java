package de.torratix.tools.gui;

import javax.swing.JTextField;

/**
 * Represents a textfield containing a number. The value in this textfield can
 * get checked against an assigned range.
 * 
 */
public class TorratixNumberTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	/** Minimal value */
	private double min;

	/** Maximum value */
	private double max;

	/** Error message for this textfield */
	private String errorMsg;

	/**
	 * Constructs a <code>TorratixNumberTextField</code> object.
	 */
	public TorratixNumberTextField() {
	}

	/**
	 * Constructs a <code>TorratixNumberTextField</code> object with a min and a
	 * max value for the range check of the current value.
	 * 
	 * @param min
	 *            - the minimum value
	 * @param max
	 *            - the maximum value
	 */
	public TorratixNumberTextField(double min, double max) {
		// With this constructor, text that is no number yields min. That value passes the range
		// check whenever min <= max. The no-argument constructor leaves min, max and backupValue
		// at 0.
		this.min = min;
		this.max = max;
		this.backupValue = min;
	}

	/**
	 * Sets an error message for this textfield.
	 * 
	 * @param msg
	 *            - the error message
	 */
	public void setErrorMsg(String msg) {
		this.errorMsg = msg;
	}

	/**
	 * Gets the error message for this textfield.
	 * 
	 * @return the error message
	 */
	public String getErrorMsg() {
		return errorMsg;
	}

	@Override
	public void setEditable(boolean editable) {
		super.setEditable(editable);
	}

	/** The value used when the text is no valid number: the minimum value or zero. */
	private double backupValue;

	/**
	 * Returns a number value of the current text string in this field.
	 * Realizes an internal range check with the entered range, while
	 * constructing this object.
	 * 
	 * @return the value of the text string, or the backup value if the text
	 *         is no valid number
	 */
	public double getValue() {
		double val = Double.MAX_VALUE;

		try {
			String inputValue = this.getText();
			// A comma is taken as the decimal separator. The field text is rewritten with dots, so
			// "3,5" becomes "3.5". "1,2,3" becomes "1.2.3", which fails to parse.
			if (inputValue != null && inputValue.contains(",")) {
				inputValue = inputValue.replace(",", ".");
				this.setText(inputValue);
			}

			// Surrounding whitespace is trimmed. "NaN" parses but never passes the range check.
			val = Double.parseDouble(inputValue);

		} catch (NumberFormatException nfe) {
			// no valid number entered, so use the backup value
			val = backupValue;
		}

		// A value outside the range is still returned unchanged.
		return val;
	}

}
