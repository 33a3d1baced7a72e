package de.torratix.rcp.java.action.upnp;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.upnp.devices.MediaRenderer;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.java.AppConfig;
import de.torratix.rcp.java.gui.dialog.SelectRendererDialog;
import de.torratix.tools.TorratixPrefs;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

/**
 * Aktion zum Auswählen eines Media Renderers.
 */
public class SelectRendererAction extends AbstractAction {

	private static final long serialVersionUID = 1L;


	/**
	 * Erzeugt eine neue SelectRendererAction mit lokalisiertem Text und dem Tastenkürzel F6
	 */
	public SelectRendererAction() {
		super(Localizer.translate("SELECT_TORRATIX_STREAMING_CLIENT"));
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
	}

	
	@Override
	public void actionPerformed(ActionEvent e) {
		Point p;
		boolean undecorated=false;
		// A button source anchors the dialog just below and right of the button, without a title
		// bar. For a button at (200,50) sized 80x24, p becomes (283,77).
		if (e.getSource() instanceof JButton) {
			JButton btn = (JButton)e.getSource();
			p = btn.getLocationOnScreen();
			p.x += btn.getWidth() + 3;
			p.y += btn.getHeight() + 3; 
			undecorated=true;
		} else {
			JFrame frame = MainWindowController.getInstance().getFrame();
			p = frame.getLocationOnScreen();
			// Otherwise the anchor is right of the frame centre. A 1000x600 frame at (0,0) gives p
			// = (600,225). showDialog then moves the dialog left by its own width.
			p.x += (frame.getWidth() / 2) + 100;
			p.y += (frame.getHeight() / 2) - 75;
		}
		chooseRenderer(p,undecorated);
	}

	/**
	 * Zeigt den SelectRendererDialog relativ zum Hauptfenster (MainWindowController)
	 */
	public static void selectRendererFromFrame() {
		JFrame frame = MainWindowController.getInstance().getFrame();
		Point p = frame.getLocationOnScreen();
		p.x += (frame.getWidth() / 2) + 100;
		p.y += (frame.getHeight() / 2) - 75;
		chooseRenderer(p,false);
	}
	
	
	/**
	 * The dialog preselects the currently selected renderer first, then the stored default if it
	 * is ready, then the first ready renderer.
	 */
	private static void chooseRenderer(Point p,boolean undecorated) {
		final RendererManager rm = RendererManager.getInstance();
		final ArrayList<MediaRenderer> readyRenderer = rm.getReadyRenderers();
		if (rm.countReadyRenderers() == 0) {
			boolean debug = Carma4Defaults.DEBUG;
			MainWindowController.getInstance().showNoRenderersDialog();
		} else {
			/* Renderer auswählen (default Renderer oder den ersten aus der Liste) */
			final String defaultUDN = AppConfig.getInstance().getApplicationPrefs().getString("DefaultUDN", ""); /* UDN des bevorzugten Renderers (default: leerer String) */
			final MediaRenderer[] rendererArray = readyRenderer.toArray(new MediaRenderer[readyRenderer.size()]);
			MediaRenderer selRenderer = RendererManager.getInstance().getSelectedRenderer();
			if (selRenderer == null) {
				selRenderer = RendererManager.getInstance().getRendererIfReady(defaultUDN); /* versuche den bevorzugten Renderer zu nehmen */
			}
			if (selRenderer == null) {
				// rendererArray has at least one entry here, because this branch runs only when
				// ready renderers exist.
				selRenderer = rendererArray[0]; /* Falls kein bevorzugter Renderer vorhanden oder dieser nicht bereit ist, nehme den ersten */
			}

			String curUDN = selRenderer.getUdn();

			/* Dialog zur Auswahl des Renderers anzeigen */
			final Object[] returnObjects = SelectRendererDialog.showDialog(MainWindowController.getInstance().getFrame(), selRenderer, rendererArray, defaultUDN,p,undecorated);
			// null means the user pressed Cancel, so nothing is stored or switched.
			if(returnObjects!=null){
				String udn = ((MediaRenderer)returnObjects[0]).getUdn();
				TorratixPrefs prefs = AppConfig.getInstance().getApplicationPrefs();
			    // A cleared checkbox removes the stored default only if it named this renderer.
			    // Another renderer's default is kept.
			    if (returnObjects[1].equals(Boolean.TRUE)) {
			    	prefs.put("DefaultUDN", udn);
			    } else if (returnObjects[1].equals(Boolean.FALSE)) {
			    	if (udn.equals(defaultUDN)) {
			    		prefs.remove("DefaultUDN");
			    	}
			    }
			    // changed is false when the same renderer is picked again. selectRenderer is still
			    // called, but the current renderer is not deselected first.
			    boolean changed= !curUDN.equals(udn);
			    switchRenderer(udn, changed);
				}	
			
		}
	}
	
		
	
	/**
	 * Wählt den Renderer mit der gegebenen UDN im Hintergrund aus.
	 * @param udn UDN des auszuwählenden Renderers
	 * @param changed soll der bisherige Renderer vorher abgewählt werden?
	 */
	public static void switchRenderer(final String udn,final boolean changed) {
		// Shows the glass pane, then does deselect and select off the event thread. done() runs on
		// the event thread after doInBackground, also when it threw.
		final MainWindowController controller= MainWindowController.getInstance();
		controller.setGlassPaneVisible(true);
		SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
			@Override
			protected Object doInBackground() throws Exception {
				RendererManager rm = RendererManager.getInstance();
				if (changed) {
					// The old renderer is deselected before the new one is selected.
					rm.deselectRenderer();
				}
				TorratixRenderer aRend= rm.getTorratixRenderer(udn);
				if(aRend!=null){
					// The port is set before selectRenderer, and only for renderers that
					// getTorratixRenderer returns.
					aRend.setPort(AppConfig.getInstance().getPort(udn));
				}
				rm.selectRenderer(udn);	
				
				return null;
			}
			@Override
			public final void done() {
				controller.onSelectRenderer();
			}
		};
		worker.execute();
	}


}
