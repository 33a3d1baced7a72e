/*
 * Holds the state of a confirmation dialog: a content panel, the user's selection, and a
 * do-not-show-again flag with its checkbox. Closing the dialog just disposes the window.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.tools.gui.TorratixDialog;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class CarmaConfimDialog extends TorratixDialog {

	private static final long serialVersionUID = 1L;
	
	private JPanel contentPanel;

	private int userSelection;
	private boolean doNotShowAgain;
	private JCheckBox jcbx_showAgain;

    /**
     * Cancelling only disposes the dialog, and no selection is recorded.
     */
    @Override
	public final void closeDialog(){
    	dispose();
    }
    
    public static void main(String argv[]){

    }
}
