package de.torratix.tools.gui;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Input field for a dotted IPv4 address: four 3-digit fields separated by dots. The fields sit in
 * a nested panel, the first child of this one.
 */
public class IPField extends JPanel {

	private static final long serialVersionUID = 1L;

	private JTextField[] octets = new JTextField[4];

	public IPField() {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		JPanel fields = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		for (int i = 0; i < octets.length; i++) {
			if (i > 0) {
				fields.add(new JLabel("."));
			}
			octets[i] = new JTextField(3);
			octets[i].setDocument(new JTextFieldLimit(3));
			fields.add(octets[i]);
		}
		add(fields);
	}

	public String getAddress() {
		return octets[0].getText() + "." + octets[1].getText() + "." + octets[2].getText() + "."
				+ octets[3].getText();
	}

	/**
	 * Parts beyond the fourth are ignored, missing ones leave their field empty.
	 */
	public void setAddress(String address) {
		String[] parts = address.split("\\.");
		for (int i = 0; i < octets.length; i++) {
			octets[i].setText(i < parts.length ? parts[i] : "");
		}
	}
}
