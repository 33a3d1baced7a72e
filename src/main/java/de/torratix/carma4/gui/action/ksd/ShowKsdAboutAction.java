package de.torratix.carma4.gui.action.ksd;

import de.torratix.carma4.gui.component.ksd.KsdFinalFrFrame;
import de.torratix.carma4.gui.dialog.ksd.AboutKsdDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * This action is used to show the about dialog.
 */
public class ShowKsdAboutAction extends AbstractAction {

	private static final long serialVersionUID	=	1L;

	private JFrame				frame;

	/**
	 * @param icon
	 *            icon of the action
	 * @param parentFrame
	 *            parent frame for the dialog
	 */
	public ShowKsdAboutAction(ImageIcon icon, KsdFinalFrFrame parentFrame) {
		// The action carries no name, only the icon.
		super(null, icon);
		frame = parentFrame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A new dialog is created each time, parented to the frame passed at construction.
		AboutKsdDialog	dialog	=	new AboutKsdDialog(frame);
		dialog.showDialog();
	}

}
