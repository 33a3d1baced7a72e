/*
 * Discovers UPnP media servers and renderers and browses server content page by page. run performs
 * the discovery on a background thread started by startSearch, then registers renderers with
 * RendererManager and rebuilds the synthetic "serverlist" source. deviceAdded and deviceRemoved
 * keep that list and the renderer registry current. browse resolves a container to a cached
 * MediaSource in serverSet, keyed by root id, or fetches it through BrowseCallable tasks in a
 * small thread pool. The volatile cancelled and loading flags let a new browse stop and wait for a
 * running fetch, and breadcrumb records the navigation path that the direction codes add to, trim
 * or clear.
 */
package de.torratix.rcp.core.upnp;

import de.torratix.rcp.core.AppSettings;
import de.torratix.rcp.core.CoreMessage;
import de.torratix.rcp.core.MessageDispatcher;
import de.torratix.rcp.core.airable.AirableService;
import de.torratix.rcp.core.airable.objects.AirableParseContainer;
import de.torratix.rcp.core.airable.objects.AirableServer;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.upnp.devices.MediaRenderer;
import de.torratix.rcp.core.upnp.objects.Bookmark;
import de.torratix.rcp.core.upnp.objects.BookmarkGroup;
import de.torratix.rcp.core.upnp.objects.BookmarkStore;
import de.torratix.rcp.core.upnp.objects.Breadcrumb;
import de.torratix.rcp.core.upnp.objects.CDServer;
import de.torratix.rcp.core.upnp.objects.MediaObject;
import de.torratix.rcp.core.upnp.objects.MediaRef;
import de.torratix.rcp.core.upnp.objects.MediaSource;
import de.torratix.rcp.core.util.DebugFlags;
import de.torratix.rcp.core.util.MediaXmlParser;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.core.vtuner.VTunerService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;

public final class UpnpController implements Runnable {

	private static boolean started = false;
	/**
	 * Pool threads per fetch, futures allowed to pile up before they are drained, and the sleep in
	 * milliseconds used by polling loops.
	 */
	private static int threadPoolSize = 2;
	private static int maxPendingFutures = 6;
	private static int pollDelayMs = 50;
	/**
	 * Items requested per Browse call; public and mutable, read when each fetch starts.
	 */
	public static int pageSize = 150;
	public static int smallPageSize = 20;
	/**
	 * Set by every constructor call, so constructing a second controller replaces the one
	 * getInstance returns.
	 */
	private static UpnpController instance;
	private static MediaControlPoint searcher;
	private static Thread searchThread;
	private static ThreadFactory threadFactory;
	/**
	 * Read by deviceAdded to skip incremental list rebuilds while a rescan is running.
	 */
	private static volatile boolean searching = false;
	private MediaSource currentServer = null;
	/**
	 * Cached MediaSource objects, at most one per root id; all access goes through its own
	 * monitor.
	 */
	private HashSet serverSet;
	/**
	 * Set by browseInternal to stop the page-submission loop of a fetchPages call already running.
	 */
	private volatile boolean cancelled;
	/**
	 * True while fetchPages runs; browseInternal polls it until the earlier fetch has ended.
	 */
	private volatile boolean loading;
	private List listeners = new ArrayList();
	private List pendingFutures = new ArrayList();
	private Breadcrumb breadcrumb = new Breadcrumb();
	private int offset = 0;
	/**
	 * Prepended to container ids to form the cache root id.
	 */
	private String idPrefix = "";
	private boolean firstRun = true;
	private static Logger logger;
	private MediaRenderer renderer = null;

	public static enum UPNP_IP_ADDRESS_MODES {
		UPNP_ADDRESS_IPV4, UPNP_ADDRESS_IPV4_AND_IPV6, UPNP_ADDRESS_IPV6
	}

	public static UpnpController getInstance() {
		if (instance == null) {
			instance = new UpnpController();
		}
		return instance;
	}

	/**
	 * Also replaces the static logger, searcher and threadFactory, which getSearcher and
	 * fetchPages use.
	 */
	public UpnpController() {
		logger = Logger.getLogger(this.getClass().getName());
		instance = this;
		searcher = new MediaControlPoint();
		serverSet = new HashSet();

		threadFactory = new ThreadFactory() {
			public final Thread newThread(Runnable r) {
				Thread thread = new Thread(r);
				// Page-fetch threads run at minimum priority so the application's other threads
				// are served first.
				thread.setPriority(Thread.MIN_PRIORITY);
				return thread;
			}
		};
	}

	public static MediaControlPoint getSearcher() {
		return searcher;
	}

	
	/**
	 * Führt eine UPNP Suche in einem separaten Thread aus
	 */
	public final void startSearch() {
		// Does nothing while a rescan is in progress. Locks the class, not this controller, whose
		// lock a running page fetch holds.
		synchronized (UpnpController.class) {
			if (!UpnpController.searching) {
				UpnpController.searching = true;
				// The rescan runs this controller's run method on a new thread; the dispatched
				// message announces that it has started.
				searchThread = new Thread(this,"UPnpSearchThread");
				searchThread.start();
				MessageDispatcher.getInstance().dispatch(
						new CoreMessage(256));
			}
		}
	}

	/**
	 * Wartet auf die Beendigung der Netzwerksuche durch den Stack
	 * 
	 * @param timeInMillis
	 *            maximale Wartezeit
	 * @param breakOnDeviceFound
	 *            (true): Abbruch, sobald die Abfrage true liefert
	 * 
	 * @return Ergebnis der letzten Statusabfrage
	 */
	private static boolean waitForSearch(final int timeInMillis,
			final boolean breakOnDeviceFound) {
		boolean retVal = false;
		// Polls every 250 ms, so 1000 ms gives at most four checks. The result is true only when
		// both a renderer and a media server are known, and the non-short-circuit & evaluates both
		// checks each time.
		for (int msWaited = 0; msWaited < timeInMillis; msWaited += 250) {
			retVal = MediaControlPoint.hasRenderer()
					& searcher.hasMediaServer();
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				// An interrupt is logged and the wait continues with the next poll.
				logger.log(Level.SEVERE, "", e);
			}
			if (retVal && breakOnDeviceFound) {
				break;
			}
		}
		return retVal;
	}

	/**
	 * Führt einen Rescan der Netwerkgeräte durch
	 */
	public final void run() {
		if (DebugFlags.logLevel == DebugFlags.LEVEL_ALL
				|| DebugFlags.verbose) {
			logger
					.log(
							Level.INFO,
							"Rescan Network called -> Starting UPnP Stack Search"
									+ "\n");
		}
		// Set again because run can also be called directly, without startSearch.
		UpnpController.searching = true;
		// Rescans wait half of pollMs; the first run raises this to the full pollMs.
		int suchwartezeit = AppSettings.pollMs / 2;

		if (firstRun) {
			// wahlweises Deaktivieren der IP Modi
			if (AppSettings.ipAddressMode == UpnpController.UPNP_IP_ADDRESS_MODES.UPNP_ADDRESS_IPV4
					.ordinal()) {
				UPnP.setEnable(9);
				UPnP.setDisable(1);
			} else if (AppSettings.ipAddressMode == UpnpController.UPNP_IP_ADDRESS_MODES.UPNP_ADDRESS_IPV6
					.ordinal()) {
				UPnP.setDisable(9);
				UPnP.setEnable(1);
			}
			AppSettings.loadBookmarks();
			suchwartezeit = AppSettings.pollMs;
			// The id of the active bookmark group's second entry becomes the server UDN; with
			// fewer than two entries an empty string is set.
			BookmarkGroup group = BookmarkStore.getInstance().getActiveEntry();
			if (group != null) {
				String address = "";
				List gruppenEntries = group.getEntries();
				if (gruppenEntries.size() > 1) {
					address = ((Bookmark) gruppenEntries.get(1)).getId();
				}
				MediaControlPoint.setServerUdn(address);
			}
		} else {
			// Bestehende Subscriptions auf Eintraege entfernen
			searcher.unsubscribe();
			
			searcher.stop();
		}

		// On a rescan the control point has been unsubscribed and stopped above, so this restarts
		// it.
		searcher.start();

		DeviceList rendererList = MediaControlPoint.getRenderers();

		// The first wait relies on discovery from start alone. An explicit search follows if
		// nothing was found or on every rescan, and that second wait ends early only on the first
		// run.
		boolean serverFound = waitForSearch(suchwartezeit, false);
		if (!serverFound || !firstRun) {
			searcher.search();
			waitForSearch(suchwartezeit, firstRun);
		}
		if (firstRun) {
			// Direction 0 is even, so the freshly built list is also browsed and becomes the
			// current view.
			buildServerList(0);
		}

		firstRun = false;

		/*
		 * Register the Searched renderers in RendererManager and
		 * add given renderer
		 */
		RendererManager rM = RendererManager.getInstance();
		for (int i = 0; i < rendererList.size(); i++) {
			rM.registerDevice(rendererList.getDevice(i));
		}

		if (renderer != null) {
			rM.addRenderer(renderer);
		}

		if (DebugFlags.logLevel == DebugFlags.LEVEL_ALL) {
			DeviceList mediaDeviceList = MediaControlPoint.getMediaServers();
			int rendererCount = rM.countReadyRenderers();
			int serverCount = mediaDeviceList.size();
			logger.log(Level.INFO, "Search complete: " + rendererCount
					+ " Media-Renderer | " + serverCount + " Media-Server"
					+ "\n");
		}

		// Direction 5 is odd and not below 5, so this only refreshes the cached list without
		// browsing or touching the breadcrumb.
		buildServerList(5);

		searching = false;
		MessageDispatcher.getInstance().dispatch(
				new CoreMessage(512));

	}

	/**
	 * Teilt mit, daß ein Gerät entdeckt wurde
	 * 
	 * @param device
	 *            Device, das dazugefügt wurde
	 * @param typ
	 *            Typ des Device
	 */
	public final void deviceAdded(final Device device, final int typ) {
		String message = Localizer.translate("INFO_DEVICE_ADDED") + ": "
				+ device.getFriendlyName();
		MessageDispatcher.getInstance().dispatch(
		                new CoreMessage(128, message));
		logger.log(Level.INFO, message + "\n");

		// During a search the device is only announced; run registers the renderers and rebuilds
		// the list when it finishes.
		if (searching) {
			return;
		}

		if (typ == MediaControlPoint.mediaServerKind) {
			if (currentServer == null) {
				return;
			}
			// When the list itself is shown, it is rebuilt in place and the view notified.
			// Otherwise the rebuild runs on a separate thread so the cached list stays current
			// without changing what is shown.
			if (currentServer.getRootId().equals("serverlist")) {
				currentServer = buildServerList(5);
				notifyBrowse(currentServer,5);
			}
			else {
				Thread thread = new Thread(new Runnable() {
					public void run() {
						buildServerList(5);
					}
				});
				thread.start();
			}
			return;
		} else {
			// Register Renderer
			RendererManager rM = RendererManager.getInstance();
			rM.registerDevice(device);
		}
	}

	/**
	 * Teilt mit, dass ein Gerät nicht mehr im Netzwerk erreichbar ist
	 * 
	 * @param device
	 *            Device, das entfernt wurde
	 */
	public final void deviceRemoved(final Device device, final int typ) {

		String udn = device.getUDN();

		if (typ == MediaControlPoint.mediaServerKind) {
			if (currentServer == null) {
				return;
			}
			if (currentServer.getRootId().equals("serverlist")) {
				currentServer = buildServerList(5);
				notifyBrowse(currentServer,5);
			} else {
				String targetUdn = searcher.getTargetUdn();
				// Losing the server being browsed rebuilds with direction 0, which browses back to
				// the list and clears the breadcrumb when an older list is replaced.
				if (targetUdn.equals(udn)) {
					currentServer = buildServerList(0);
					notifyBrowse(currentServer,5);
				} else {
					Thread thread = new Thread(new Runnable() {
						public void run() {
							buildServerList(5);
						}
					});
					thread.start();
				}
			}
		} else if (typ != MediaControlPoint.mediaServerKind) {
			RendererManager rM = RendererManager.getInstance();
			rM.onDeviceLost(device);
		}

		String message = Localizer.translate("INFO_DEVICE_REMOVED") + ": "
				+ device.getFriendlyName();
		MessageDispatcher.getInstance().dispatch(
		                new CoreMessage(128, message));
		logger.log(Level.INFO, message + "\n");
	}

	/**
	 * These notify methods synchronize on this, the lock fetchPages holds, so calls from device
	 * callbacks wait until a running fetch returns.
	 */
	private synchronized void notifyPage(final MediaSource server, final int direction,
			final int index, final int pageSize, final int totalCount) {

		new BrowseParams(server, direction, index,
				pageSize, totalCount);
		// the listeners are only iterated, no callback is invoked
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			UpnpDeviceListener listener = (UpnpDeviceListener) iterator.next();
		}
	}

	private synchronized void notifyUpdate(final MediaSource server, final int direction) {

		new BrowseParams(server, direction);
		// the listeners are only iterated, no callback is invoked
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			UpnpDeviceListener listener = (UpnpDeviceListener) iterator.next();
		}
	}

	private synchronized void notifyBrowse(final MediaSource server, final int direction) {

		new BrowseParams(server, direction);
		// the listeners are only iterated, no callback is invoked
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			UpnpDeviceListener listener = (UpnpDeviceListener) iterator.next();
		}
	}
	
	public final void fireListeners(){
		// the listeners are only iterated, no callback is invoked
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			UpnpDeviceListener listener = (UpnpDeviceListener) iterator.next();
		}
	}

	/**
	 * Baut die lokal im Bedienungskreis verfuegbare Serverliste auf. Bei
	 * Verwendung von CD Servern werden diese in der Verfuegbarkeit der lokalen
	 * Suche, sowie meinem Airable Anmeldestatus extendiert
	 * 
	 * @return "serverList", ein Mediaserver mit den CD Servern als Unterobjekten
	 */
	public final MediaSource buildServerList(int direction) {

		DeviceList serverList = MediaControlPoint.getMediaServers();

		MediaSource serverView = new MediaSource(true);
		String rootId = "serverlist";

		// One CDServer entry per discovered server; with none, a single placeholder titled with
		// the translated error text is shown instead.
		if (serverList.size() > 0) {
			for (int i = 0; i < serverList.size(); i++) {
				final Device device = serverList.getDevice(i);
				CDServer server = new CDServer(device);
				serverView.addContainer(server);
			}
		} else {
			CDServer server = new CDServer();
			server.setTitle(Localizer.translate("ERROR_NO_MEDIA_SERVER"));
			serverView.addContainer(server);
		}
		
		MediaRenderer curRenderer = RendererManager.getInstance()
				.getSelectedRenderer();
		if (curRenderer instanceof TorratixRenderer) {
			TorratixRenderer torratixRenderer = (TorratixRenderer) curRenderer;
			AirableService airableService = torratixRenderer.getAirableService();
			// Airable entries are added only for a logged-in Torratix renderer. The vTuner service
			// is added whenever it exists.
			if (torratixRenderer.getAirableAccount().isLoggedIn() && airableService != null) {
				List airableItems = airableService.getServers();
				String message = Localizer.translate("INFO_AIRABLE_ADDED_FAILED");
				if (airableItems.size() > 0) {
					serverView.addItems(airableItems);
				} else {
					MessageDispatcher.getInstance().dispatch(
							new CoreMessage(128, message));
				}
				if (DebugFlags.logLevel == DebugFlags.LEVEL_ALL) {
					logger.log(Level.INFO,"Adding Airable Service " + 
							(airableItems.size() > 0?"ok":"failed"));
				}
			}
			VTunerService service = ((TorratixRenderer) curRenderer)
					.getVtunerService();
			if (service != null) {
				serverView.addContainer(service);
			}
		}

		/*
		 * Add server list to serverSet, replacing the previous list if
		 * necessary
		 */

		synchronized (serverSet) {
			Iterator iterator = serverSet.iterator();
			MediaSource source;
			while (iterator.hasNext()) {
				source = (MediaSource) iterator.next();
				if (source.getRootId().equals(rootId)) {
					// Breaking right after the remove keeps the iterator from being advanced over
					// a modified set. Directions below 5 also reset the breadcrumb.
					serverSet.remove(source);
					if (direction < 5) {
						breadcrumb.clear();
					}
					break;
				}
			}
			serverSet.add(serverView);
		}

		// For example, 0 is even and browses the new list; 1 is odd and below 5, so it only
		// records the list in the breadcrumb; 5 does neither.
		if (direction % 2 == 0) { // browse request or switch
			serverView = browse(serverView.getMediaObject(),direction);
		} else { // update only
			if (direction < 5) {
				breadcrumb.add(new MediaRef(serverView.getMediaObject()));
			}
		}
		return serverView;
	}

	public final MediaSource browse(final MediaObject containerItem, final int direction) {
		return browseInternal(containerItem, direction, false, null, null);
	}

	private MediaSource browseInternal(final MediaObject containerItem,final int direction,
			                        boolean refresh, String searchCriteria, final AirableParseContainer container) {
		// Setting cancelled first makes a running fetchPages stop submitting pages. fireListeners
		// is called on a helper thread, and this thread then sleeps in 50 ms steps until loading
		// drops.
		cancelled = true;
		
		// laufenden Ladevorgang abbrechen und auf dessen Ende warten
		if (loading){
			Thread thread= new Thread(new Runnable() {
				public void run() {
					fireListeners();
				}
			});
			thread.start();		
		}
		while (loading) {
			try {
				Thread.sleep(pollDelayMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		cancelled = false;

		String rootId;
		// Root ids: the list keeps "serverlist", Airable servers use their own id, a CDServer maps
		// to prefix plus "0", and any other container to prefix plus its id; with an empty prefix,
		// container "17" gives "17".
		if (containerItem.getId().equals("serverlist")) {
			rootId = "serverlist";
		} else if (containerItem instanceof AirableServer) {
			rootId = containerItem.getId();
		} else {
			if (containerItem instanceof CDServer) {
				rootId = idPrefix + "0";
			} else {
				rootId = idPrefix + containerItem.getId();
			}
		}

		/*
		 * if not in cache fetch at least one page
		 */

		final boolean sorting = containerItem.isSorting();
		boolean needUpdate = sorting;
		boolean isVideo = false;
		MediaSource source = null;
		Iterator iterator;
		synchronized (serverSet) {
			iterator = serverSet.iterator();
			while (iterator.hasNext()) {
				source = (MediaSource) iterator.next();
				if (source.getRootId().equals(rootId)) {
					break;
				}
				source = null;
			}
			if (rootId != "serverlist") {
				if (!containerItem.hasSearchCriteria()) {
					needUpdate = needUpdate | isVideo;
				}
			}
			// A sorting container evicts its cached source so it is fetched again, except for
			// direction 8, which keeps the cache.
			if (needUpdate && source != null && direction != 8) {
				serverSet.remove(source);
				source = null;
			}
		}

		if (source == null) {
			source = new MediaSource(containerItem, rootId);
		}

		// A search with direction 0 or below trims the breadcrumb before the new entry is added.
		if (searchCriteria != null && direction <= 0) {
			breadcrumb.trimAfterSearch();
		}

		// don't add in case of re-sorting
		if (!sorting && (direction < 2 || direction == 16)) {
			breadcrumb.add(new MediaRef(containerItem));
		}

		if (direction % 2 == 0) {
			notifyUpdate(source, direction);
		}

		/*
		 * if all items in the cache are relevant return them for display
		 */

		if (direction % 2 == 0 && source.isFinished()) {
			currentServer = source;
			notifyPage(currentServer, direction, 0, pageSize, currentServer
					.getTotalCount());
			notifyBrowse(currentServer,direction);
		}

		/*
		 * not in cache: fetch the pages from the selected server device
		 */

		if (!source.isFinished()) {
			loading = true;
			source = fetchPages(source, searcher.getTargetDevice(), direction,
					searchCriteria);
		}
		loading = false;

		return source;
	}

	/**
	 * 
	 * @param server
	 *            MediaSource, das angezeigt wird
	 */
	private synchronized MediaSource fetchPages(final MediaSource server,
			                                                         final Device theDevice, 
			                                                         final int direction,
			                                                         final String browseCriteria) {

		// The first page is fetched synchronously to learn the totals. Result slots: [0] the item
		// XML, [1] start index, [2] items returned, [3] total matches. If parsing them fails,
		// totalMatches stays -1 and elementsInPage stays pageSize.
		int startIndex = server.getCurrentIndex();
		int elementsInPage = pageSize;
		int totalMatches = -1;
		// A new pool is created for each fetch and shut down before returning.
		ExecutorService pool = Executors.newFixedThreadPool(threadPoolSize,
				threadFactory);

		final Future f = pool.submit(new BrowseCallable(server.getServerId(),
				theDevice, startIndex, pageSize, browseCriteria));
		String[] result = null;
		try {
			result = (String[]) f.get();

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (result == null) {
			pool.shutdown();
			return null;
		}

		try {
			totalMatches = Integer.parseInt(result[3]);
			elementsInPage = Integer.parseInt(result[2]);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		server.setTotalCount(totalMatches);
		MediaXmlParser.getInstance().parseItemList(server, result[0]);

		if (direction % 2 == 0 && server != null) {
			currentServer = server;
			notifyPage(currentServer, direction, startIndex, elementsInPage,
					totalMatches);
		}
		if ((DebugFlags.logLevel & DebugFlags.SERVER_XML) != 0) {
			MessageDispatcher.getInstance().logXml(result[0]);
		}
		/*
		 * check if further calls are necessary
		 */
		if ((totalMatches - startIndex) >= elementsInPage - 1) {

			int pageIndex = startIndex;
			while (pageIndex < (totalMatches - elementsInPage)
					&& !cancelled && server != null) {

				/*
				 * if threading wait a little while
				 */
				if (threadPoolSize > 1) {
					try {
						Thread.sleep(pollDelayMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Once six futures are pending, collectPages blocks on all of them and empties the
				// list before more pages are submitted.
				while (pendingFutures.size() >= maxPendingFutures) {
					collectPages(pendingFutures, server, direction);
				}

				pageIndex += elementsInPage;
				server.advanceTo(pageIndex);
				pendingFutures.add(pool.submit(new BrowseCallable(server
						.getServerId(), theDevice, pageIndex, elementsInPage,
						browseCriteria)));
			}

			// Pending pages are drained even after a cancel, so their results are still parsed
			// into the source.
			while (pendingFutures.size() > 0 && server != null) {
				try {
					Thread.sleep(pollDelayMs);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				collectPages(pendingFutures, server, direction);
			}
		}
		if (server != null) {
			// Moves the cursor past the last requested page once all pages are parsed.
			server.advanceTo(server.getCurrentIndex() + elementsInPage);
			if (direction % 2 == 0) {
			    notifyPage(currentServer, direction, server.getCurrentIndex(),
						elementsInPage, totalMatches);
			    notifyBrowse(currentServer,direction);
			}
		}

		pool.shutdown();
		return server;
	}

	private void collectPages(final List futures, 
			                                  MediaSource server, 
			                                  final int direction) {
		// Futures are awaited in submission order, so pages are parsed in index order; a null
		// result stops parsing the remaining futures of this batch.
		Iterator iterator = futures.iterator();
		while (iterator.hasNext()) {
			Future future = (Future) iterator.next();

			try {
				final String[] result = (String[]) future.get();
				if (result == null) {
					server = null;
					break;
				}

				MediaXmlParser.getInstance().parseItemList(server, result[0]);

				if (direction % 2 == 0 && server != null) {
					currentServer = server;
					try {
						notifyPage(currentServer, direction,
								Integer.parseInt(result[1]), Integer
										.parseInt(result[2]), Integer
										.parseInt(result[3]));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				if ((DebugFlags.logLevel & DebugFlags.SERVER_XML) != 0) {
					MessageDispatcher.getInstance().logXml(result[0]);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		// Clearing the list lets the caller's size checks end even when pages failed.
		futures.clear();
	}
}
