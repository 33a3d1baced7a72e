/*
 * Swing action shared by the load, save and apply profile buttons of a network setup panel, which
 * it tells apart by comparing the event's action command with the translated button labels.
 * Loading and saving run the renderer's network config calls on a SwingWorker, then refresh the
 * panel or report back on the event thread in done(). Applying asks for confirmation and sends a
 * command built from the combobox index. If that command succeeds, it hides the dialog and starts
 * a network restart behind the glass pane and a progress bar. The combobox and panel handed to the
 * public constructor are the state that all three paths read.
 */
package de.torratix.rcp.java.action.shared;

import de.torratix.carma4.gui.MainWindowController;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.java.gui.remote.devices.NetworkSetupPanelDNA;
import de.torratix.tools.gui.TorratixBaseWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class NetworkProfileActionDNA extends AbstractAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Its selected index picks the profile slot in every path; the save path treats index 0 as a
	 * slot it must not write.
	 */
	private JComboBox combobox;

	private NetworkSetupPanelDNA networkSetupPanel;
	
	private NetworkProfileActionDNA(String name, String shortDescription) {
		super(Localizer.translate(name));
		putValue(Action.SHORT_DESCRIPTION, Localizer.translate(shortDescription));
	}
	
	public NetworkProfileActionDNA(String name, String shortDescription, JComboBox cb, NetworkSetupPanelDNA networkSetupPanel) {
		this(name, shortDescription);
		combobox = cb;
		this.networkSetupPanel = networkSetupPanel;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// A button's action command defaults to its text, so matching on translated labels assumes
		// the buttons carry exactly those labels in the current locale; any other command falls
		// through and does nothing.
		final String action = e.getActionCommand();
		if (action.equals(Localizer.translate("NETWORK_BTN_LOAD_PROFILE"))) {
			loadProfile();
		} else if (action.equals(Localizer.translate("NETWORK_BTN_SAVE_PROFILE"))) {
			final NetworkProfileActionDNA outer = this;
			// Runs on the event thread before the worker is created, so it happens ahead of the
			// background saveProfile call.
			networkSetupPanel.saveSettings();
			
			final SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {

				// The index is captured when the worker is constructed, still on the event thread,
				// so a combobox change made while the save runs does not change the slot.
				private int selectedIndex = outer.combobox.getSelectedIndex();
				
				@Override
				protected final Object doInBackground() throws Exception {
					final TorratixRenderer renderer = (TorratixRenderer) RendererManager.getInstance().getSelectedRenderer();
					// Index 0 skips the save entirely, and done() then shows the save error as an
					// info message instead.
					if (selectedIndex != 0) {
						renderer.getNetworkConfig().saveProfile(selectedIndex);
					}
					return null;
				}
				
				@Override
				protected final void done() {
					
					if (selectedIndex == 0) {
						MainWindowController.getInstance().showInfo(Localizer.translate("NETWORK_BTN_SAVE_ERROR"), Localizer.translate("INFO"));
					}
				}
			};
			worker.execute();
		} else if (action.equals(Localizer.translate("NETWORK_BTN_APPLY_PROFILE"))) {
			final TorratixBaseWindow abw = MainWindowController.getInstance();
			final int dialogResult = abw.showConfirm(Localizer.translate("NETWORK_BTN_APPLY_CONFIRM_PROFILE"), Localizer.translate("INFO"));
			if (dialogResult == JOptionPane.YES_OPTION) {
				final TorratixRenderer renderer = (TorratixRenderer) RendererManager.getInstance().getSelectedRenderer();
				// The argument is the combobox index offset by 6, so index 2 sends 8. The dialog
				// hiding, mode change and restart happen only when sendCommand returns true.
				if (renderer.sendCommand(85, combobox.getSelectedIndex() + 6)) {
					networkSetupPanel.getDialog().setVisible(false);
					renderer.setOperationMode(TorratixRenderer.OperationMode.ApplyNetworkProfile);
					abw.setGlassPaneVisible(true);
					abw.setProgress(true, Localizer.translate("PROGRESSBAR_APPLY_NETWORK_SETTINGS"));
					RendererManager.getInstance().setPendingUdn(renderer.getUdn());
					renderer.getNetworkConfig().restart();
					abw.getFrame();
				}
			}
		} else {
			return;
		}
	}
	
	/**
	 * Reads the combobox index on the worker thread, loads that profile into the selected
	 * renderer's network config in the background, then has the panel reload its settings on the
	 * event thread in done().
	 */
	public final void loadProfile() {
		final NetworkProfileActionDNA outer = this;
		final SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {

			@Override
			protected final Object doInBackground() throws Exception {
				final int index = outer.combobox.getSelectedIndex();
				final TorratixRenderer renderer = (TorratixRenderer) RendererManager.getInstance().getSelectedRenderer();
				renderer.getNetworkConfig().loadProfile(index);
				return null;
			}
			
			@Override
			protected final void done() {
				outer.networkSetupPanel.loadSettings();
			}
		};
		worker.execute();
	}

}
