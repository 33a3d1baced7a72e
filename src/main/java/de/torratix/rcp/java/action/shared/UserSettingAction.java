/*
 * Action shared by four buttons of an input tab: load, save and copy a user setting, and edit the
 * setting names. It tells them apart by comparing the action command with translated labels. Load,
 * save and copy each let the user pick an entry from a dialog filled from the selected renderer's
 * input info, turn the pick into a numeric argument and send a device command. Save first pushes
 * the current input's settings, like SyncChannelDataAction does, inside an invokeLater with the
 * glass pane shown. Cancelling any picker returns without sending anything.
 */
package de.torratix.rcp.java.action.shared;

import de.torratix.carma4.gui.component.CarmaInputTabPanel;
import de.torratix.rcp.core.remote.Input;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.java.gui.component.RcpInputPanel;
import de.torratix.rcp.java.gui.dialog.shared.EditSettingsNamesDialog;
import de.torratix.tools.gui.TorratixBaseWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class UserSettingAction extends AbstractAction {

	private static final long serialVersionUID = 1L;
	
	private RcpInputPanel inputTabPanel = null;
	private TorratixBaseWindow torratixGUI = null;

	public UserSettingAction(final String actionName, final TorratixBaseWindow torratixGUI, final CarmaInputTabPanel inputTabPanel) {
		super(Localizer.translate(actionName));
		this.torratixGUI = torratixGUI;
		// The cast requires an RcpInputPanel, because the save path calls commitInput on it.
		this.inputTabPanel = (RcpInputPanel) inputTabPanel;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
 		final String action = e.getActionCommand();
		if (action.equals(Localizer.translate("BTN_LOAD_SETTING"))) {
			final TorratixRenderer renderer = RendererManager.getInstance().getSelectedTorratixRenderer();
			final String[] items = renderer.getInputInfo().getSettingNames();

			final String message = "<html><body>" + Localizer.translate("SETTING_LOAD_TEXT") + "</body></html>";
	        // The first name is preselected, and a null result means the user cancelled.
	        final String selection = (String) JOptionPane.showInputDialog(torratixGUI.getFrame(), message, Localizer.translate("BTN_LOAD_SETTING"),
	        		JOptionPane.QUESTION_MESSAGE, null, items, items[0]);
	        
	        if (selection != null) {
	        	// A match at position i maps to i + 7, so the second name (i = 1) sends 8. The
	        	// loop breaks at the first match, so with duplicate names the earliest one wins.
	        	int s = 0;
		        for (int i = 0; i < items.length; i++) {
					if (selection.equals(items[i])) {
						s = i + 1 + 6;
						break;
					}
				}
		        // Command 18 carries the slot. On success the status appears after a 1000 ms delay
		        // and the glass pane is shown.
		        if (renderer.sendCommand(18, s)) {
		        	torratixGUI.showStatusDelayed(Localizer.translate("SYNC_COMPLETE"), 1000);
		        	torratixGUI.setGlassPaneVisible(true);
		        }
	        } else {
	        	return;
	        }
        } else if (action.equals(Localizer.translate("BTN_SAVE_SETTING"))) {
			final TorratixRenderer selectedRenderer = RendererManager.getInstance().getSelectedTorratixRenderer();
			final String[] items = selectedRenderer.getInputInfo().getSettingNames();

			final String message = "<html><body>" + Localizer.translate("SETTING_SAVE_TEXT") + "</body></html>";
			final String selection = (String) JOptionPane.showInputDialog(torratixGUI.getFrame(), message, Localizer.translate("BTN_SAVE_SETTING"),
	        		JOptionPane.QUESTION_MESSAGE, null, items, items[0]);
	        if (selection != null) {
	        	int s = 0;
		        // The same mapping as load applies: position i becomes i + 7.
		        for (int i = 0; i < items.length; i++) {
					if (selection.equals(items[i])) {
						s = i + 1 + 6;
						break;
					}
				}
		        // The anonymous Runnable can only capture effectively final locals, and s is
		        // reassigned in the loop, so a final copy is needed.
		        final int selected = s;
		        
		        torratixGUI.setGlassPaneVisible(true);
		        
		        SwingUtilities.invokeLater(new Runnable() {
		            public final void run() {
		            	// Commits the panel before reading the current input, so the settings that
		            	// get encoded include what the panel holds.
		            	inputTabPanel.commitInput();
		            	final Input input = selectedRenderer.getInputInfo().getCurrentInput();
		            	final int chId = input.getProtocolId();
		            	// Command 8 pushes the settings first, and command 19 with the slot is
		            	// sent only if that push succeeded. This way a failed push never triggers
		            	// the save command.
		            	boolean result = selectedRenderer.sendCommandArgs(8, chId, input.encodeSettings());
		            	if (result) {
		            		result &= selectedRenderer.sendCommand(19, selected);
		            	}
		            	// The glass pane is hidden whether or not the commands succeed, and the
		            	// status message appears only on success.
		            	torratixGUI.setGlassPaneVisible(false);
		    			if (result) {
		        			torratixGUI.showStatusDelayed(Localizer.translate("SYNC_COMPLETE"), 1000);
		    			}
		            }
		        });
	        } else {
	        	return;
	        }
        } else if (action.equals(Localizer.translate("BTN_COPY_SETTING"))) {
			final TorratixRenderer renderer = (TorratixRenderer) RendererManager.getInstance().getSelectedRenderer();
			final String[] copyItems = renderer.getInputInfo().getCopyItemNames();

			// The translated "copy all" entry is put at position 0, which moves every copy item up
			// by one.
			final String[] items = new String[copyItems.length + 1];
			items[0] = Localizer.translate("SETTING_COPY_ALL");
			for (int i = 0; i < copyItems.length; i++) {
				items[i + 1] = copyItems[i];
			}
			final String message = "<html><body>" + Localizer.translate("SETTING_COPY_TEXT") + "</body></html>";
	        final String selection = (String) JOptionPane.showInputDialog(torratixGUI.getFrame(), message, Localizer.translate("BTN_COPY_SETTING"),
	        		JOptionPane.QUESTION_MESSAGE, null, items, items[0]);
	        if (selection != null) {
	        	// There is no extra +1 here, so "copy all" sends 6 and the first copy item sends
	        	// 7. The value -1 marks no match, and then nothing is sent.
	        	int s = -1;
		        for (int i = 0; i < items.length; i++) {
					if (selection.equals(items[i])) {
						s = i + 6;
						break;
					}
				}
		        if (s != -1) {
			        // Command 9 carries the copy choice. Only success shows the delayed status,
			        // and the glass pane is not touched here.
			        if (renderer.sendCommand(9, s)) {
			        	torratixGUI.showStatusDelayed(Localizer.translate("SYNC_COMPLETE"), 1000);
			        }
		        }
	        } else {
	        	return;
	        }
		} else if (action.equals(Localizer.translate("BTN_EDIT_SETTING_NAMES"))) {
			final TorratixRenderer renderer = (TorratixRenderer) RendererManager.getInstance().getSelectedRenderer();
			final String[] items = renderer.getInputInfo().getSettingNames();

			// The dialog is created modal (true) with the current setting names and shown through
			// the main window.
			final EditSettingsNamesDialog dialog = new EditSettingsNamesDialog(torratixGUI.getFrame(), true, items);
			torratixGUI.showDialog(dialog, true);
		}
	}
}
