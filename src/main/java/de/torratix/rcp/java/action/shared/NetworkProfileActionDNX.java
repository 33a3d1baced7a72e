/*
 * Swing action for the load-default and apply buttons of a network setup panel, dispatching on the
 * translated action command. Load default runs loadProfile(0) on a SwingWorker and has the panel
 * reload its settings in done(). Apply asks for confirmation, then writes the panel into profile
 * 1, saves that slot and sends a command with argument 7. If that command succeeds, it hides the
 * setup dialog and starts a network restart behind the glass pane and a progress bar, as the DNA
 * variant does.
 */
package de.torratix.rcp.java.action.shared;

import de.torratix.carma4.gui.MainWindowController;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.java.gui.remote.devices.NetworkSetupPanelDNX;
import de.torratix.tools.gui.TorratixBaseWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class NetworkProfileActionDNX extends AbstractAction {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Only the public constructors set this; both paths of actionPerformed and loadDefault
	 * dereference it.
	 */
	private NetworkSetupPanelDNX networkSetupPanel;
	
	private NetworkProfileActionDNX(String name) {
		super(Localizer.translate(name));
	}
	
	private NetworkProfileActionDNX(String name, String shortDescription) {
		super(Localizer.translate(name));
		putValue(Action.SHORT_DESCRIPTION, Localizer.translate(shortDescription));
	}
	
	public NetworkProfileActionDNX(String name, NetworkSetupPanelDNX networkSetupPanel) {
		this(name);
		this.networkSetupPanel = networkSetupPanel;
	}
	
	public NetworkProfileActionDNX(String name, String shortDescription, NetworkSetupPanelDNX networkSetupPanel) {
		this(name, shortDescription);
		this.networkSetupPanel = networkSetupPanel;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		final String action = e.getActionCommand();
		if (action.equals(Localizer.translate("NETWORK_BTN_LOAD_DEFAULT"))) {
			loadDefault(0);
		} else if (action.equals(Localizer.translate("NETWORK_BTN_APPLY"))) {
			final TorratixBaseWindow abw = MainWindowController.getInstance();
			final int dialogResult = abw.showConfirm(Localizer.translate("NETWORK_BTN_APPLY_CONFIRM"), Localizer.translate("INFO"));
			if (dialogResult == JOptionPane.YES_OPTION) {
				final TorratixRenderer renderer = (TorratixRenderer) RendererManager.getInstance().getSelectedRenderer();
				
				// The panel writes into the profile 1 object taken from the renderer's config; the
				// saveProfile call and the command that follow use that same slot.
				networkSetupPanel.saveSettings(renderer.getNetworkConfig().getProfile(1));
				
				final int profile = 1;
				
				renderer.getNetworkConfig().saveProfile(profile);
				// The profile number gets the same offset of 6 as in the DNA apply path, so 1
				// becomes 7. Nothing below runs unless sendCommand returns true.
				if (renderer.sendCommand(85, profile + 6)) {
					networkSetupPanel.getDeviceSetupDialog().setVisible(false);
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
	 * The caller chooses the profile index, and actionPerformed always passes 0. loadProfile runs
	 * on the worker thread, while the panel refresh waits for done() on the event thread.
	 */
	public final void loadDefault(final int index) {
		final NetworkProfileActionDNX outer = this;
		final SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {

			@Override
			protected final Object doInBackground() throws Exception {
				final TorratixRenderer renderer = (TorratixRenderer) RendererManager.getInstance().getSelectedRenderer();
				renderer.getNetworkConfig().loadProfile(index);;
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
