/*
 * A plain-text document that silently drops any insertion that would push its length past
 * maxLength.
 */
package de.torratix.tools.gui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class JTextFieldLimit extends PlainDocument {

	private static final long serialVersionUID = 1L;
	private int maxLength;

	public JTextFieldLimit(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public void insertString(int offset, String str, AttributeSet attr)
			throws BadLocationException {

		if (str == null)
			return;

		// Whole strings are dropped, not trimmed: with maxLength 5 and 3 characters present,
		// inserting 4 adds nothing.
		if ((this.getLength() + str.length()) <= maxLength) {
			super.insertString(offset, str, attr);
		}
	}
}
