/*
 * Clears the current renderer selection without blocking the Swing event thread. The glass pane is
 * shown first, then a SwingWorker calls RendererManager.deselectRenderer in the background, and
 * done() tells the controller and hides the pane again on the event thread.
 */
package de.torratix.rcp.java.action.upnp;

import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.rcp.core.upnp.RendererManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingWorker;

/**
 * Aktion zum Abwählen des aktuellen Renderers (Streamers).
 */
public class UnselectRendererAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Erzeugt eine neue UnselectRendererAction mit lokalisiertem Text
	 */
	public UnselectRendererAction() {
		super(Localizer.translate("DESELECT_TORRATIX_STREAMING_CLIENT"));
	}

	
	@Override
	public void actionPerformed(ActionEvent e) {
		deselectRenderer();
	}


	public final void deselectRenderer() {
		final MainWindowController controller = MainWindowController.getInstance();
		
		// The glass pane is shown before the worker starts, so the window is covered for as long
		// as the background deselect runs.
		controller.setGlassPaneVisible(true);

		SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
			@Override
			protected Object doInBackground() throws Exception {
				RendererManager.getInstance().deselectRenderer();
				return null;
			}
			@Override
			public final void done() {
				controller.onSelectRenderer();
				// SwingWorker calls done() after doInBackground ends, even when it threw, so the
				// glass pane is hidden in both cases.
				controller.setGlassPaneVisible(false);
			}
		};
		worker.execute();
	}
	
}
