package de.torratix.rcp.core.upnp;

import de.torratix.rcp.core.AppSettings;
import de.torratix.rcp.core.CoreMessage;
import de.torratix.rcp.core.MessageDispatcher;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.upnp.devices.MediaRenderer;
import de.torratix.rcp.core.upnp.devices.PausedStateRenderer;
import de.torratix.rcp.core.upnp.objects.CDItem;
import de.torratix.rcp.core.upnp.objects.ItemDetails;
import de.torratix.rcp.core.upnp.objects.Playlist;
import de.torratix.rcp.core.util.FormatUtils;
import de.torratix.rcp.core.util.localization.Localizer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.cybergarage.upnp.Device;

/**
 * @class RendererManager
 * 
 * Holds all renderer devices and manages updates
 * 
 */
public final class RendererManager {

	/**
	 * The notify methods cast these entries to PlaybackListener, so any other type stored here
	 * throws ClassCastException.
	 */
	private ArrayList deviceListeners;
	private ArrayList eventListeners;
	private ArrayList airableSources;
	/**
	 * Keyed by UDN. Insertion order matters because selectRenderer falls back to the first key.
	 */
	private LinkedHashMap renderers;
	/**
	 * An empty string means no renderer is selected. Notifications for any other UDN are dropped.
	 */
	private String selectedUdn = "";
	/**
	 * UDN of a device expected to reappear. registerDevice selects it when it registers again.
	 */
	private String pendingUdn = "";
	private static File cacheDirectory = null;
	
	public static void setCacheDirectory(File f)
	{
		cacheDirectory = f;
	}
	private static RendererManager instance = null;
	
	/**
	 * Created on first call. The public constructor does not go through this, so other instances
	 * can exist.
	 */
	public static RendererManager getInstance(){
		if(instance == null){
			instance = new RendererManager();
		}
		
		return instance;
	}
	
	/**
	 * Constructor
	 */
	public RendererManager() {
		
		deviceListeners = new ArrayList();
		eventListeners = new ArrayList();
		airableSources = new ArrayList();
		renderers = new LinkedHashMap();
		
	}

	public final void addListener(final RendererListener listener){
		eventListeners.add(listener);
	}
	
	public final void removeListener(final RendererListener listener){
		eventListeners.remove(listener);
	}
	
	public final void addPlaybackListener(final PlaybackListener listener){
		deviceListeners.add(listener);
	}
	
	/**
	 * callback when a network device is removed
	 * 
	 * @param device
	 * 			the removed device
	 */
	public final void onDeviceRemoved(final Device device) {
		final Iterator lIterator = deviceListeners.iterator();
		
		while (lIterator.hasNext()) {
			lIterator.next();
			device.getFriendlyName();
		}
		// unregister device in search result
		UpnpController.getInstance().getSearcher().deviceRemoved(device);
	}
	
	/**
	 * notification channel to update ui player
	 * 
	 * @param state
	 * 			PlayState enum
	 * @param currentItem
	 * 			currently playing item
	 * @param udn
	 * 			rendering device uuid
	 */
	public final void notifyPlayState(final MediaRenderer.PlayState state, final CDItem currentItem, final String udn){
		// only notify for currently selected renderer
		if(!udn.equals(selectedUdn)) return;

		// pass forward current media info (duration) and notify listeners
		final Iterator lIterator = deviceListeners.iterator();
		while (lIterator.hasNext()) {
			PlaybackListener listener = (PlaybackListener) lIterator.next();
			listener.onStateChanged(state, currentItem);
		}
	}
	
	/**
	 * Like the other udn-filtered notify methods, a null udn throws NullPointerException.
	 */
	public final void notifyMetadata(final String title, final String udn){
		if(!udn.equals(selectedUdn)) return;
		
		final Iterator lIterator = deviceListeners.iterator();
		while (lIterator.hasNext()) {
		    PlaybackListener listener = (PlaybackListener) lIterator.next();
			listener.onTitleChanged(title);
		}
	}
	
	public final void notifyInfo(String position, String duration,String udn){
	    
       // only notify for currently selected renderer
        if(!udn.equals(selectedUdn)) return;
        
        // When AppSettings.stripLeadingZeros is set, both strings pass through
        // FormatUtils.stripLeadingZeros before listeners see them.
        if (AppSettings.stripLeadingZeros) {
            position = FormatUtils.stripLeadingZeros(position);
            duration = FormatUtils.stripLeadingZeros(duration);
        }
        
        final Iterator lIterator = deviceListeners.iterator();
        while (lIterator.hasNext()) {
            final PlaybackListener listener = (PlaybackListener) lIterator.next();
            listener.onMetadataChanged(position, duration);
        }
    }
	
	/**
	 * Passes the ticked play position and the renderer's duration on as position info.
	 */
	public final void notifyPlayPosition(final String position, final MediaRenderer renderer){
		notifyInfo(position, renderer.positionTracker.durationText, renderer.getUdn());
	}
	
	public final void notifyItemSelected(final CDItem item, final String udn){
		if(!udn.equals(selectedUdn)) return;
		
		final Iterator lIterator = deviceListeners.iterator();
		while (lIterator.hasNext()){
			lIterator.next();
		}
	}
	
	public final void notifyRefresh(){
		final Iterator lIterator = deviceListeners.iterator();
		while (lIterator.hasNext()){
			lIterator.next();
		}
	}
	
	public final void notifyEvent(final int volume, final String volumeText, final String udn){
		if(!udn.equals(selectedUdn)) return;
		
		final Iterator lIterator = eventListeners.iterator();
		while (lIterator.hasNext()){
			RendererListener listener = (RendererListener) lIterator.next();
			listener.onMessage(volumeText);
		}
	}
	
	public final void notifyStateChange(final String mute, final int volume, final String volumeText, final String udn){
		// only notify for selected device
		if(!udn.equals(selectedUdn)) return;
		
		final Iterator lIterator = eventListeners.iterator();
		while(lIterator.hasNext()){
			RendererListener listener = (RendererListener) lIterator.next();
			listener.onStateChange(mute, volume, volumeText);
		}
	}
	
	public final void notifyAirable(final CDItem item, final String uri){
		final Iterator lIterator = airableSources.iterator();
		while(lIterator.hasNext()){
			lIterator.next();
		}
	}
	
	
	/**
	 * return ready renderer devices
	 * @return
	 */
	public final ArrayList getReadyRenderers() {
		// Ready here means isSubscribed() is true; connection state is not checked.
		final Collection lRenderers = renderers.values();
		ArrayList ready = new ArrayList();
		MediaRenderer lRenderer;
		synchronized(renderers){
			for (final Iterator it = lRenderers.iterator(); it.hasNext();){
				lRenderer = (MediaRenderer)it.next();
				if(lRenderer.isSubscribed()) ready.add(lRenderer);
			}
		}
		
		return ready;
	}
	
	/**
	 * Returns only subscribed TorratixRenderer instances, in registration order; selectRenderer
	 * takes index 0.
	 */
	private ArrayList getTorratixRenderers(){
		final Collection lRenderers = renderers.values();
		ArrayList ready = new ArrayList();
		MediaRenderer lRenderer;
		for (final Iterator i = lRenderers.iterator(); i.hasNext();){
			lRenderer = (MediaRenderer)i.next();
			if(lRenderer instanceof TorratixRenderer && lRenderer.isSubscribed())
				ready.add(lRenderer);
		}
		return ready;
	}
	
	/**
	 * Unlike getTorratixRenderers, this also counts unsubscribed devices.
	 */
	public final boolean hasTorratixRenderer(){
		final Collection lRenderers = renderers.values();
		boolean exists = false;
		for (final Iterator k = lRenderers.iterator(); k.hasNext();){
			MediaRenderer lRenderer = (MediaRenderer)k.next();
			if(lRenderer instanceof TorratixRenderer) {
				exists = true;
				break;
			}
		}
		return exists;
	}
	
	public final int countReadyRenderers(){
		int count = 0;
		for (final Iterator it = renderers.values().iterator(); it.hasNext();){
			MediaRenderer lRenderer = (MediaRenderer)it.next();
			
			if (lRenderer.isSubscribed()) count++;
		}
		return count;
	}
	
	/**
	 * adds a renderer if its UDN is not yet registered
	 * @param device
	 */
	public final void addRenderer(final MediaRenderer device) {
		// The first registration for a UDN wins. A duplicate is ignored and its playlist is not
		// loaded.
		final String lUdn = device.getUdn();
		
		synchronized(renderers){
			if (!renderers.containsKey(lUdn)) {
				renderers.put(lUdn, device);
				// The cached playlist is loaded only if setCacheDirectory was called before.
				if(cacheDirectory != null){
					device.loadPlaylist(cacheDirectory);
				}
			}
		}
	}
	
	public final void setPendingUdn(final String udn)
	{
		pendingUdn = udn;
	}
	
	/**
	 * register new device
	 * @param device
	 * 			UPnP Device
	 * @return
	 * 			MediaRenderer device
	 */
	public final MediaRenderer registerDevice(final Device device){
		final String lUdn = device.getUDN();
		MediaRenderer lRenderer;
		
		// For a new UDN, picks a subclass and stores it only if it is connected and subscribed.
		// Otherwise the renderer is returned but not kept, so the next call builds it again.
		if (!this.renderers.containsKey(lUdn)) {
		    // assign the correct device class
		    if(device.getManufactureURL().equals("http://www.vendor.example")){
		    	lRenderer = new TorratixRenderer(device);
		    }
			else if(device.getDeviceType().indexOf("AiosDevice") >= 0){
				lRenderer = new PausedStateRenderer(device);
			}
			else{
				lRenderer = new MediaRenderer(device);
			}
	
		    // register device if connected and subscribed
			if (lRenderer.isConnected() && lRenderer.isSubscribed()){
				synchronized(renderers){
					this.renderers.put(lUdn, lRenderer); 
				}
				
				if(cacheDirectory != null){
					lRenderer.loadPlaylist(cacheDirectory);
				
				}
			}
		}
		else {
			// For a known UDN, keeps the same MediaRenderer object and swaps in the rediscovered
			// Device.
			lRenderer = (MediaRenderer)this.renderers.get(lUdn);
			lRenderer.setDevice(device);
			
			if (lRenderer.isAvTransportReady()) {
				lRenderer.setSubscribed(true);
			}
			
			// The pending UDN must belong to an TorratixRenderer, because the cast below throws
			// ClassCastException otherwise.
			if(lUdn.equals(pendingUdn)){
				final TorratixRenderer anr = (TorratixRenderer)lRenderer;
				final TorratixRenderer.OperationMode mode =
						anr.getOperationMode();
				
				if(mode == TorratixRenderer.OperationMode.NetmodulUpdate)
				{
					anr.releaseConnection();
				}				
				
				// update UI to handle select device
				final String lMessage = Localizer.translate("PROGRESSBAR_SCANNING_NETWORK");
				MessageDispatcher.getInstance().dispatch(new CoreMessage(64, lMessage));

				// select the new registered device
				selectRenderer(pendingUdn);
				
				// reset operation mode
				if(mode == TorratixRenderer.OperationMode.ApplyNetworkProfile ||
				   mode == TorratixRenderer.OperationMode.NetmodulUpdate ||
				   mode == TorratixRenderer.OperationMode.BootloaderUpdate){
					anr.setOperationMode(TorratixRenderer.OperationMode.Default);
					pendingUdn = "";
				}
				
				MessageDispatcher.getInstance().dispatch( new CoreMessage(512));
			}
		}
		
		// return the device
		return lRenderer;
	}
	
	public final TorratixRenderer getTorratixRenderer(final String udn){
		final MediaRenderer lRenderer = (MediaRenderer)renderers.get(udn);
		if(lRenderer instanceof TorratixRenderer)
			return (TorratixRenderer)lRenderer;
		else
			return null;
	}
	/**
	 * A lost device stays in the map and is only marked unsubscribed, so registerDevice later
	 * reuses it.
	 */
	public final void onDeviceLost(final Device device){
		final String lUdn = device.getUDN();
		
		if (renderers.containsKey(lUdn)) {
			final MediaRenderer lRenderer = (MediaRenderer)this.renderers.get(lUdn);
			lRenderer.markUnsubscribed();
			
			if (selectedUdn.equals(lUdn)) {
				if(lRenderer instanceof TorratixRenderer){
					final TorratixRenderer anr = (TorratixRenderer)lRenderer;
	
					// update netmodul device
					if(lUdn.equals(pendingUdn)){
						anr.releaseConnection();
						return;
					}
					// An idle TorratixRenderer is deselected with message 0. A busy one falls
					// through to the lost-device message with its name.
					if(!anr.isMainsPhaseError()){
						deselectRenderer();
						MessageDispatcher.getInstance().dispatch(new CoreMessage(0));
						return;
					}
				}
	
				// unselect device & notify ui with the lost device name
				deselectRenderer();
				MessageDispatcher.getInstance().dispatch(new CoreMessage(1024, device.getFriendlyName()));
			}
		}
	}
	
	public final String getSelectedUdn() 	{ return this.selectedUdn; }
	public final MediaRenderer getSelectedRenderer() {
		if (this.selectedUdn.equals("")){
			return null;
		}
		return (MediaRenderer) this.renderers.get(this.selectedUdn);
	}
	
	public final TorratixRenderer getSelectedTorratixRenderer() {
		if (this.selectedUdn.equals(""))
			return null;
	
		MediaRenderer device = (MediaRenderer) this.renderers.get(this.selectedUdn);
		if(device instanceof TorratixRenderer && device.isSubscribed()) {
			return (TorratixRenderer)device;
		}
		return null;
	}
	
	/**
	 * Returns null for an unknown UDN or an unsubscribed renderer.
	 */
	public final MediaRenderer getRendererIfReady(final String udn){
		if(this.renderers.size() == 0)
			return null;
		else if (this.renderers.containsKey(udn)) {
			MediaRenderer lDevice = (MediaRenderer) this.renderers.get(udn);
			return (lDevice.isSubscribed()) ? lDevice : null;
		}
		else
			return null;
	}
	
	@SuppressWarnings("unused")
	public final boolean selectRenderer(final String selectedUrn) {
		MediaRenderer lDevice = null;
		
		// check if there are network devices
		if(renderers.size() == 0) return false;
		
		// An unknown UDN, including "", falls back to the first ready TorratixRenderer, otherwise
		// to the first registered renderer whatever its state.
		if (!renderers.containsKey(selectedUrn)) {
			// prefer a ready Torratix renderer, otherwise select the first renderer
			ArrayList list = getTorratixRenderers();
			if (list.size() > 0){
				selectedUdn = ((TorratixRenderer)list.get(0)).getUdn();
			}
			else{
				selectedUdn = (String) renderers.keySet().toArray()[0];
			}
		}
		else {
			selectedUdn = selectedUrn;
			lDevice  = (MediaRenderer)renderers.get(selectedUrn);
		}
		
		// subscribe new renderer with search controlpoint
		boolean success = false;
		// Reads the selection again so both branches subscribe the renderer that is now selected.
		if ((lDevice = getSelectedRenderer()) != null){
			success = lDevice.onSubscriptionChanged(UpnpController.getInstance().getSearcher());
		}
		
		// notify listeners and update ui
		UpnpController.getInstance().buildServerList(0);
		
		return success;
	}
	
	public final void deselectRenderer(){
		MediaRenderer lDevice;
		// Does nothing when nothing is selected. selectedUdn is cleared only after deactivate
		// returns.
		if ((lDevice = getSelectedRenderer()) != null){
			lDevice.deactivate();
			selectedUdn = "";
		}
	}

	
	public final void applyCommand(final ItemDetails rc){
		synchronized(renderers){
			for (final Iterator i = renderers.values().iterator(); i.hasNext();){
				MediaRenderer radio = (MediaRenderer)i.next();
				radio.handleEvent(rc);
			}
		}
	}
	
	/**
	 * Getter for the playlist belonging to the selected renderer
	 * @return playlist object
	 */
	public final Playlist getSelectedPlaylist(){
		// Returns null when no renderers are known. Returns a new empty Playlist, which is not
		// stored, when selectedUdn is not in the map, for example when nothing is selected.
		if(renderers.size() > 0){
			MediaRenderer r = (MediaRenderer)renderers.get(selectedUdn);
			if(r != null){
				return r.getPlaylist();
			}
			else return new Playlist();
		}
		else return null;
	}
}
