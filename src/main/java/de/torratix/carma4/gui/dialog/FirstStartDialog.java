/*
 * Asks at first start which of three modes to use through a radio-button group and hands back the
 * chosen button's action command. The constructor is private, so callers must go through
 * chooseMode. chooseMode builds the dialog, shows it and reads the group's selection once
 * showDialog returns.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.tools.gui.TorratixDialog;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public class FirstStartDialog extends TorratixDialog
{

	private static final long serialVersionUID = 1L;
	/**
	 * Kept as a field so that chooseMode can read the selection after the dialog has closed.
	 */
	private ButtonGroup buttonGroup;

	private FirstStartDialog(JFrame frame) {
		super(frame, Localizer.translate("FIRST_START_TITLE"), true);

		GridBagConstraints gbc;

		JPanel buttonPanel = new JPanel( new BorderLayout(0,0));
		buttonPanel.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));

		JPanel helpPanel = new JPanel(new GridBagLayout());
		int gridy = 0;
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 10, 15);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridy = gridy;
		JLabel label = new JLabel(Localizer.translate("FIRST_START_TEXT"));
		label.setHorizontalAlignment(JLabel.RIGHT);
		helpPanel.add(label, gbc);
		gridy++;

		buttonGroup = new ButtonGroup();

		// The same constraints object is reused for every row, changing only gridy, so all rows
		// share the insets and west anchor.
		gbc.gridy = gridy;

		// The html wrapper makes Swing render the translated text as HTML, so markup in the
		// translation is honoured.
		JRadioButton button = new JRadioButton("<html>" + Localizer.translate("FIRST_START_DEFAULT") + "</html>");
		// Preselecting the first button means the group always has a selection, because a
		// ButtonGroup cannot be cleared by clicking. chooseMode relies on this when it calls
		// getSelection.
		button.setSelected(true);
		button.setActionCommand("DEFAULT_MODE");
		helpPanel.add(button, gbc);
		gridy++;
		buttonGroup.add(button);

		gbc.gridy = gridy;
		button = new JRadioButton("<html>" + Localizer.translate("FIRST_START_DNX") + "</html>");
		button.setActionCommand("DNX_MODE");
		helpPanel.add(button, gbc);
		buttonGroup.add(button);
		gridy++;

		gbc.gridy = gridy;
		button = new JRadioButton("<html>" + Localizer.translate("FIRST_START_KSD") + "</html>");
		button.setActionCommand("KSD_MODE");
		helpPanel.add(button, gbc);
		buttonGroup.add(button);

		buttonPanel.add(helpPanel);
		this.add(buttonPanel, BorderLayout.CENTER);

		JPanel jpanel_buttons = new JPanel();
		jpanel_buttons.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
		jpanel_buttons.setBorder(new EmptyBorder(10, 10, 10, 10));

		JButton jb_ok = new JButton(Localizer.translate("OK"));
		jb_ok.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				FirstStartDialog.this.closeDialog();
			}
		});
		jpanel_buttons.add(jb_ok);

		this.add(jpanel_buttons, BorderLayout.SOUTH);

	}

	public static String chooseMode(TorratixFrame frame) {
		FirstStartDialog dialog = new FirstStartDialog(frame);
		dialog.showDialog(); // modal, returns once the dialog is closed

		// The result comes only from the group, so it is DEFAULT_MODE, DNX_MODE or KSD_MODE; the
		// OK button contributes no result of its own.
		return dialog.buttonGroup.getSelection().getActionCommand();
	}
}
