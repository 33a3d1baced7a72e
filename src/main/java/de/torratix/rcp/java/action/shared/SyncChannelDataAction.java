/*
 * Action that pushes the current input's settings from the input panel to the selected renderer,
 * covering the window with the glass pane while it does so.
 */
package de.torratix.rcp.java.action.shared;

import de.torratix.carma4.gui.component.CarmaInputTabPanel;
import de.torratix.rcp.core.remote.Input;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.java.gui.component.RcpInputPanel;
import de.torratix.tools.gui.TorratixBaseWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

public class SyncChannelDataAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private TorratixBaseWindow torratixGUI = null;
	private RcpInputPanel inputPanel = null;
	
	public SyncChannelDataAction(TorratixBaseWindow torratixGUI, CarmaInputTabPanel inputPanel) {
		super(Localizer.translate("SYNC"));
		putValue(SHORT_DESCRIPTION, Localizer.translate("SYNC_TOOLTIP"));
		// The cast requires an RcpInputPanel; any other CarmaInputTabPanel throws
		// ClassCastException at construction.
		this.inputPanel = (RcpInputPanel) inputPanel;
		this.torratixGUI = torratixGUI;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The glass pane is shown right away, while the sync itself is queued with invokeLater and
		// runs later on the event thread.
		torratixGUI.setGlassPaneVisible(true);
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
            	try {
            	final TorratixRenderer renderer = RendererManager.getInstance().getSelectedTorratixRenderer();
            	final Input input = renderer.getInputInfo().getCurrentInput();
            	// The panel commits its input before the input's settings are encoded and sent as
            	// command 8 with the input's protocol id.
            	inputPanel.commitInput();
            	renderer.sendCommandArgs(8, input.getProtocolId(), input.encodeSettings());
        		torratixGUI.showStatusDelayed(Localizer.translate("SYNC_COMPLETE"), 1000);
            	} finally {
            	torratixGUI.setGlassPaneVisible(false);
            	}
            }
        });
	}
	
}
