/*
 * Keeps discovered UPnP media renderers in an insertion-ordered map keyed by UDN, tracks which one
 * is selected and which UDN is waiting to be selected, and passes renderer events on to two
 * listener lists. Discovery calls addOrUpdateRenderer. For a new Device it wraps the device in a
 * renderer subclass chosen by manufacturer URL or device type; for a known one it refreshes the
 * stored renderer and may complete a pending selection. The notify methods drop any event whose
 * UDN differs from selectedUdn, so only the selected renderer reaches listeners. selectRenderer
 * subscribes the chosen renderer, while deselectRenderer and onDeviceDisconnected clear the
 * selection.
 */
package de.torratix.rcp.core.upnp;

import de.torratix.rcp.core.CoreEventBus;
import de.torratix.rcp.core.Message;
import de.torratix.rcp.core.Settings;
import de.torratix.rcp.core.util.FormatUtil;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.upnp.devices.DefaultMediaRenderer;
import de.torratix.rcp.core.upnp.devices.MediaRenderer;
import de.torratix.rcp.core.upnp.objects.CDItem;
import de.torratix.rcp.core.upnp.objects.ItemDetails;
import de.torratix.rcp.core.upnp.objects.Playlist;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.cybergarage.upnp.Device;

/**
 * Containes a map of all found UPnP media renderers and notifies listeners
 * about changes to the current playlist etc. This class is a singleton which
 * fires events whenever some event was received.
 * 
 */
public final class RendererRegistry {

	/**
	 * Holds PlaybackListener objects, reached by onDeviceRemoved, notifyPlayState, notifyStatus,
	 * notifyMetadata and notifyPlaylistChanged.
	 */
	private ArrayList observers;
	/**
	 * Holds UpnpEventListener objects, reached only by notifyStateChange and
	 * notifyVariableChanged.
	 */
	private ArrayList eventListeners;
	/**
	 * Maps UDN strings to MediaRenderer objects in insertion order; selectRenderer relies on that
	 * order when it falls back to the first key. getOnlineRenderers, addRenderer,
	 * propagatePlaylist and the insertion in addOrUpdateRenderer synchronize on this map.
	 */
	private LinkedHashMap renderers;

	/**
	 * The empty string means nothing is selected; getSelectedRenderer and
	 * getSelectedTorratixRenderer return null for it.
	 */
	private String selectedUdn = "";
	/**
	 * UDN of a device expected to be announced again; addOrUpdateRenderer selects it on its next
	 * sighting. It must belong to a TorratixRenderer because of the cast there.
	 */
	private String pendingUdn = "";

	/**
	 * When non-null, renderers newly stored by addOrUpdateRenderer load their playlist from this
	 * folder.
	 */
	private static File downloadFolder = null;

	private static RendererRegistry instance = null;

	/**
	 * Sets the downloadFolder for playlist deserialization
	 */
	public static void setDownloadFolder(File f) {
		downloadFolder = f;
	}

	/**
	 * Returns an instance of RendererRegistry
	 */
	public static RendererRegistry getInstance() {
		// Created lazily without locking; the public constructor can still make separate instances
		// that share no state with this one.
		if (instance == null) {
			instance = new RendererRegistry();
		}
		return instance;
	}

	// //////////////////////////////////////////////
	// Constructor
	// //////////////////////////////////////////////

	public RendererRegistry() {
		observers = new ArrayList();
		eventListeners = new ArrayList();
		renderers = new LinkedHashMap();
	}

	public final void addEventListener(UpnpEventListener listener) {
		eventListeners.add(listener);
	}

	public final void removeEventListener(UpnpEventListener listener) {
		eventListeners.remove(listener);
	}

	public final void addPlaybackListener(PlaybackListener listener) {
		observers.add(listener);
	}

	// //////////////////////////////////////////////
	// Notifications
	// //////////////////////////////////////////////

	public final void onDeviceRemoved(Device dev) {
		// Each playback listener gets onPlay, and only then is the device handed to the UPnP
		// stack's deviceRemoved.
		Iterator iter = observers.iterator();
		while (iter.hasNext()) {
			PlaybackListener observer = (PlaybackListener) iter.next();
			dev.getFriendlyName();
			observer.onPlay();
		}
		UpnpController.getInstance();
		UpnpController.getUpnpStack().deviceRemoved(dev);
	}

	public final void notifyPlayState(MediaRenderer.PlayState state, CDItem item, String rendererUdn) {
		// Events from any renderer other than the selected one are dropped; a null rendererUdn
		// throws NullPointerException here.
		if (!rendererUdn.equals(selectedUdn)) {
			return;
		}
		Iterator iter = observers.iterator();
		while (iter.hasNext()) {
			PlaybackListener observer = (PlaybackListener) iter.next();
			observer.onTrackChanged(state, item);
		}
	}

	public final void notifyStatus(String status, String rendererUdn) {
		if (!rendererUdn.equals(selectedUdn)) {
			return;
		}
		Iterator iter = observers.iterator();
		while (iter.hasNext()) {
			PlaybackListener observer = (PlaybackListener) iter.next();
			observer.onUriChanged(status);
		}
	}

	public final void notifyMetadata(String title, String metadata,
			String rendererUdn) {
		if (!rendererUdn.equals(selectedUdn)) {
			return;
		}
		// With Settings.showHints on, title and metadata both pass through
		// FormatUtil.stripLeadingZeros before listeners see them.
		if (Settings.showHints) {
			title = FormatUtil.stripLeadingZeros(title);
			metadata = FormatUtil.stripLeadingZeros(metadata);
		}
		Iterator iter = observers.iterator();
		while (iter.hasNext()) {
			PlaybackListener observer = (PlaybackListener) iter.next();
			observer.onMetaDataChanged(title, metadata);
		}
	}

	public final void notifyPlaylistChanged(CDItem item, String rendererUdn) {
		if (!rendererUdn.equals(selectedUdn)) {
			return;
		}
		// Playlist changes reach playback listeners as onStop, and the item argument is not passed
		// on.
		Iterator iter = observers.iterator();
		while (iter.hasNext()) {
			PlaybackListener observer = (PlaybackListener) iter.next();
			observer.onStop();
		}
	}

	public final void notifyStateChange(int transportState, String newState,
			String rendererUdn) {
		if (!rendererUdn.equals(selectedUdn)) {
			return;
		}
		// transportState is not passed on; listeners receive only the newState string.
		Iterator iter = eventListeners.iterator();
		while (iter.hasNext()) {
			UpnpEventListener listener = (UpnpEventListener) iter.next();
			listener.onStateChanged(newState);
		}
	}

	public final void notifyVariableChanged(String serviceId, int cur_trk,
			String metadata, String device_udn) {
		if (!device_udn.equals(selectedUdn)) {
			return;
		}
		Iterator iter = eventListeners.iterator();
		while (iter.hasNext()) {
			UpnpEventListener listener = (UpnpEventListener) iter.next();
			listener.onVariableChanged(serviceId, cur_trk, metadata);
		}
	}

	// //////////////////////////////////////////////
	// Renderer List
	// //////////////////////////////////////////////

	public final boolean hasTorratixRenderer() {
		
		boolean onlineAvailable = false;
		
		// Looks at every stored renderer regardless of connection state and stops at the first
		// TorratixRenderer.
		for (Iterator iter = renderers.values().iterator(); iter.hasNext();) {
			MediaRenderer ren = (MediaRenderer) iter.next();
			if (ren instanceof TorratixRenderer) {
				onlineAvailable = true;
				break;
			}
		}
		return onlineAvailable;
	}
	
	public final ArrayList getOnlineRenderers() {
		ArrayList onlineRenderers = new ArrayList();
		// Connected renderers are copied into a new list while holding the map lock, so callers
		// iterate a snapshot rather than the map itself.
		synchronized (renderers) {
			Collection unsorted = renderers.values();
			Iterator iter = unsorted.iterator();
			while (iter.hasNext()) {
				MediaRenderer renderer = (MediaRenderer) iter.next();
				if (renderer.isConnected()) {
					onlineRenderers.add(renderer);
				}
			}
		}
		return onlineRenderers;
	}

	/**
	 * Uses the same isConnected filter as getOnlineRenderers but only counts the matches.
	 */
	public final int countOnlineRenderers() {
		int def = 0;
		Collection unsorted = renderers.values();
		Iterator iter = unsorted.iterator();
		while (iter.hasNext()) {
			MediaRenderer dmr = (MediaRenderer) iter.next();
			if (dmr.isConnected()) {
				def++;
			}
		}
		return def;
	}

	public final void addRenderer(MediaRenderer renderer) {
		String udn = renderer.getUdn();
		synchronized (renderers) {
			// The first renderer registered for a UDN is kept; a later one with the same UDN is
			// ignored rather than replacing it.
			if (!renderers.containsKey(udn)) {
				renderers.put(udn, renderer);
			}
		}
	}

	public final void setPendingUdn(String udn) {
		pendingUdn = udn;
	}

	/**
	 * The returned renderer is not always stored: a new renderer without services, or one that is
	 * not connected, is returned but left out of the map.
	 */
	public final MediaRenderer addOrUpdateRenderer(Device dev) {
		MediaRenderer renderer;
		String udn = dev.getUDN();
		if (!renderers.containsKey(udn)) {
			// A matching manufacturer URL gives a TorratixRenderer, a device type containing
			// AiosDevice gives a DefaultMediaRenderer, and anything else gives the base
			// MediaRenderer. The URL test runs first, so a device matching both becomes a
			// TorratixRenderer.
			if (dev.getManufactureURL().equals("http://www.vendor.example")) {
				renderer = new TorratixRenderer(dev);
			} else if (dev.getDeviceType().indexOf("AiosDevice") >= 0) {
				renderer = new DefaultMediaRenderer(dev);
			} else {
				renderer = new MediaRenderer(dev);
			}

			if (renderer.hasServices()) {
				if (renderer.isConnected()) {
					synchronized (renderers) {
						renderers.put(udn, renderer);
					}
					// Only renderers that were actually stored load a playlist, and only after
					// setDownloadFolder has supplied a folder.
					if (downloadFolder != null) {
						renderer.loadPlaylist(downloadFolder);
					}
				}

			}
		} else {
			renderer = (MediaRenderer) renderers.get(udn);

			// The stored renderer keeps its own state but is rebound to the Device object from
			// this announcement.
			renderer.setDevice(dev);

			// Renew renderer connection state
			if (renderer.isTransportAlive()) {
				// Connected is set only when the transport answers; otherwise the previous flag is
				// left as it was.
				renderer.setConnected(true);
			}

			// Is device a pending selection?
			if (udn.equals(pendingUdn)) {
				// A pending UDN must belong to an TorratixRenderer, otherwise this cast throws.
				TorratixRenderer ardr = (TorratixRenderer) renderer;
				TorratixRenderer.OperationMode opMode = ardr.getOperationMode();

				// In NetmodulUpdate mode the old connection is closed before the renderer is
				// selected again.
				if (opMode == TorratixRenderer.OperationMode.NetmodulUpdate) {
					ardr.closeConnection();
				}

				// Inform user about scan
				String msg = Localizer.getValue("PROGRESSBAR_SCANNING_NETWORK");

				CoreEventBus.getInstance().dispatchEvent(
						new Message(64, msg));

				// Select the new found renderer
				selectRenderer(pendingUdn);

				// Only these three modes end the pending state. In any other mode pendingUdn stays
				// set, so every later sighting of this device repeats the selection and both
				// messages.
				if (opMode == TorratixRenderer.OperationMode.ApplyNetworkProfile
						|| opMode == TorratixRenderer.OperationMode.NetmodulUpdate
						|| opMode == TorratixRenderer.OperationMode.BootloaderUpdate) {
					ardr.setOperationMode(TorratixRenderer.OperationMode.Default);
					pendingUdn = "";
				}

				CoreEventBus.getInstance()
						.dispatchEvent(new Message(512));

			}
		}
		return renderer;
	}

	public final TorratixRenderer getTorratixRenderer(String udn) {
		MediaRenderer dmr = (MediaRenderer) renderers.get(udn);
		// Returns null for an unknown UDN as well as for a non-Torratix renderer, because
		// instanceof is false for null.
		if (!(dmr instanceof TorratixRenderer)) {
			return null;
		} else {
			return (TorratixRenderer) dmr;
		}
	}

	/**
	 * Called if subscription to a renderer was lost
	 * 
	 * @param dev
	 *            The disconnected device
	 */
	public final void onDeviceDisconnected(Device dev) {

		String udn = dev.getUDN();

		// Unknown UDNs are ignored. A known renderer that is not selected is only marked
		// disconnected.
		if (renderers.containsKey(udn)) {

			// Set host down
			MediaRenderer renderer = (MediaRenderer) renderers.get(udn);
			renderer.setDisconnected();

			if (selectedUdn.equals(udn)) {

				if (renderer instanceof TorratixRenderer) {

					TorratixRenderer aRenderer = (TorratixRenderer) renderer;
					// When the selected Torratix renderer is also the pending one, only its
					// connection is closed. selectedUdn stays set and no message is sent, so
					// addOrUpdateRenderer can select it again.
					if (udn.equals(pendingUdn)) {
						aRenderer.closeConnection();
						// No gui update needed now !
						return;
					}

					// With an incorrect mains phase, the renderer is deselected and reported as
					// not reachable, the same as a non-Torratix renderer.
					if (aRenderer.isMainsPhaseIncorrect()) {
						// fall through to the not-reachable notification below
					} else {

						// normal unsubscription, get rid of selected
						deselectRenderer();

						// Inform Gui about selection
						CoreEventBus.getInstance().dispatchEvent(
								new Message(0));

						return;
					}

				}

				// Reached for non-Torratix renderers and for Torratix ones with an incorrect mains
				// phase: the selection is cleared and a message carrying the device's friendly
				// name is dispatched.
				deselectRenderer();
				CoreEventBus.getInstance().dispatchEvent(
						new Message(1024, dev
								.getFriendlyName()));
			}
		}
	}

	// //////////////////////////////////////////////
	// Renderer Operation
	// //////////////////////////////////////////////

	public final String getSelectedUdn() {
		return selectedUdn;
	}

	public final MediaRenderer getSelectedRenderer() {
		if (selectedUdn.equals("")) {
			return null;
		}
		MediaRenderer renderer = (MediaRenderer) renderers.get(selectedUdn);
		return renderer;
	}

	/**
	 * Returns a renderer only if it is both an TorratixRenderer and connected.
	 */
	public final TorratixRenderer getSelectedTorratixRenderer() {
		TorratixRenderer selected = null;
		if (selectedUdn.equals("")) {
			return null;
		}
		MediaRenderer selRenderer = (MediaRenderer) renderers.get(selectedUdn);

		if (selRenderer instanceof TorratixRenderer) {
			if (selRenderer.isConnected()) {
				selected = (TorratixRenderer) selRenderer;
			}
		}

		return selected;
	}

	public final MediaRenderer getRendererIfOnline(String udn) {

		// Returns null for an empty map, an unknown UDN or a stored renderer that is not
		// connected, and otherwise the stored renderer.
		if (renderers.size() == 0) {
			return null;
		}

		MediaRenderer renderer = null;
		if (renderers.containsKey(udn)) {
			renderer = (MediaRenderer) renderers.get(udn);
			if (!renderer.isConnected()) {
				return null;
			}
		}
		return renderer;
	}

	/**
	 * For an unknown UDN, the first connected TorratixRenderer in discovery order is chosen;
	 * failing that, the first key regardless of connection. Returns true only when
	 * subscribeAndRefresh succeeds. An empty map returns false without browsing.
	 */
	public final boolean selectRenderer(String udn) {

		if (renderers.size() == 0) {
			return false;
		}

		if (!renderers.containsKey(udn)) {

			// Get online torratix renderers
			ArrayList torraTix = new ArrayList();
			Iterator iter = renderers.values().iterator();
			while (iter.hasNext()) {
				MediaRenderer ren = (MediaRenderer) iter.next();
				if (ren instanceof TorratixRenderer && ren.isConnected()) {
					torraTix.add(ren);
				}
			}
			// Example: the map holds A (plain, connected) and then B (Torratix, disconnected).
			// selectRenderer("X") finds no connected Torratix renderer and selects A, the first
			// key, even though A is not a Torratix renderer.
			if (torraTix.size() > 0) {
				TorratixRenderer auRenderer = (TorratixRenderer) torraTix.get(0);
				selectedUdn = auRenderer.getUdn();
			} else {
				// Take only first renderer on list
				Object ary[] = renderers.keySet().toArray();
				selectedUdn = (String) ary[0];
			}

		} else {
			selectedUdn = udn;
			MediaRenderer renderer = (MediaRenderer) renderers
					.get(udn);
		}

		// The map is read again here; on both paths selectedUdn was just set to a stored key, so
		// renderer is non-null unless another thread removed it.
		MediaRenderer renderer = getSelectedRenderer();
		boolean success = false;

		if (renderer != null) {
			UpnpController.getInstance();
			success = renderer.subscribeAndRefresh(UpnpController
					.getUpnpStack());
		}

		// Servers are browsed after every selection attempt on a non-empty map, whether or not
		// subscribing succeeded.
		UpnpController.getInstance().browseServers(0);

		return success;
	}

	public final void deselectRenderer() {
		MediaRenderer renderer = getSelectedRenderer();
		// selectedUdn is cleared only when it still maps to a renderer; a selected UDN missing
		// from the map is left in place.
		if (renderer != null) {
			renderer.unsubscribe();
			selectedUdn = "";
		}
	}

	// //////////////////////////////////////////////
	// Event Handling
	// //////////////////////////////////////////////

	public final void propagatePlaylist(ItemDetails details) {

		// iterate through registry and notifiy renderers about changes on
		// playlist
		synchronized (renderers) {
			// Every stored renderer receives the details under the map lock, whether it is
			// selected or not.
			Collection unsorted = renderers.values();
			Iterator iter = unsorted.iterator();
			while (iter.hasNext()) {
				((MediaRenderer) iter.next()).onServiceEvent(details);
			}
		}
	}

	public final Playlist getPlaylist() {

		// Three outcomes: null when no renderer is stored, a new empty Playlist when the selected
		// UDN is empty or absent, and otherwise the selected renderer's playlist.
		if (renderers.size() > 0) {
			MediaRenderer renderer = (MediaRenderer) renderers
					.get(selectedUdn);
			if (renderer != null) {
				return renderer.getPlaylist();
			} else {
				return new Playlist();
			}
		} else {
			return null;
		}
	}

}
