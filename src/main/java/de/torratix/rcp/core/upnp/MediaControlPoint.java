/*
 * Extends the UPnP library's ControlPoint and registers itself as its own notify, search-response,
 * event and device-change listener. When a device is added or removed, it sorts the device by its
 * type string, records removed UDNs, rebuilds the static media-server and renderer lists from the
 * library's device list, and then passes the device and its kind to UpnpController. The selected
 * renderer and server UDNs are static fields that lookups such as hasRenderer and getTargetDevice
 * compare against the last rebuilt lists. LastChange events are escaped, parsed into ItemDetails
 * and handed to RendererManager.
 */
package de.torratix.rcp.core.upnp;

import de.torratix.rcp.core.AppSettings;
import de.torratix.rcp.core.MessageDispatcher;
import de.torratix.rcp.core.upnp.objects.ItemDetails;
import de.torratix.rcp.core.util.LogConfig;
import de.torratix.rcp.core.util.MediaXmlParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

public final class MediaControlPoint extends ControlPoint implements DeviceChangeListener, NotifyListener, SearchResponseListener, EventListener {
	
	/**
	 * Device kinds passed to UpnpController: -1 ignored, 0 media server, 1 renderer.
	 */
	private static int				noDeviceKind				= -1;
	public static int				mediaServerKind				= 0;
	private static int				rendererKind				= 1;
	
	/**
	 * Static lists, so every instance and the static accessors share them; refreshDeviceLists
	 * clears and refills both on each device change.
	 */
	private static DeviceList		renderers					= new DeviceList();
	private static DeviceList		mediaServers				= new DeviceList();
	
	/** List of the removed UDNs */
	private List					removedUdns					= new ArrayList();
	
	/**
	 * UDN of the targeted media server.
	 */
	private String					targetUdn					= "";
	
	private Timer					searchTimer;
	/**
	 * 20 * 60 * 1000 = 1,200,000 ms, which is 20 minutes; it is both the initial delay and the
	 * period, so the first search runs one interval after construction.
	 */
	private long					searchInterval				= 20 * 60 * 1000;
	
	/** The selected Renderer */
	private static String			rendererUdn					= "";
	
	/** The selected MediaServer */
	private static String			serverUdn					= "";
	
	private static Logger			logger;
	
	public MediaControlPoint() {
		super();
		logger = Logger.getLogger(this.getClass().getName());
		addNotifyListener(this);
		addSearchResponseListener(this);
		addEventListener(this);
		addDeviceChangeListener(this);
		setNMPRMode(true);
		// search devices every 20 minutes.
		if (AppSettings.keepAlive) {
			// The periodic search and subscription renewal run only when AppSettings.keepAlive is set;
			// otherwise no timer exists.
			searchTimer = new Timer();
			searchTimer.schedule(new TimerTask() {
				public final void run() {
					searchAndRenewSubscriptions();
				}
			}, searchInterval, searchInterval);
		}
	}
	
	public final String getTargetUdn() {
		return serverUdn;
	}
	
	/**
	 * UDN of selected renderer.
	 */
	public static String getRendererUdn() {
		return rendererUdn;
	}
	
	
	public static void setRendererUdn(String rendererUdn) {
		MediaControlPoint.rendererUdn = rendererUdn;
	}
	
	public static void setServerUdn(String serverUdn) {
		MediaControlPoint.serverUdn = serverUdn;
	}
	
	/**
	 * Returns null when no listed media server has the UDN serverUdn.
	 */
	public final Device getTargetDevice() {
		// Returns the first server whose UDN equals serverUdn; with serverUdn empty, only a server
		// reporting an empty UDN would match.
		int size = mediaServers.size();
		for (int n = 0; n < size; n++) {
			Device ms = (Device) mediaServers.getDevice(n);
			if (ms.getUDN().equals(serverUdn)) {
				return (ms);
			}
		}
		return null;
	}

	public final void searchAndRenewSubscriptions() {
		// Sends a new search first, then renews event subscriptions for devices the library
		// already holds.
		search();
		renewSubscriberService();
	}
	
	public final void refreshDeviceLists() {
		// Works from the library's full device list; devices of other types are skipped.
		DeviceList devlist = getDeviceList();
		int size = devlist.size();
		// clear old lists
		mediaServers.clear();
		renderers.clear();
		// scan new list for new devices
		for (int i = 0; i < size; i++) {
			Device dev = devlist.getDevice(i);
			// Matches by substring, so a type such as "urn:schemas-upnp-org:device:MediaServer:1"
			// counts as a server; a type matching both names is treated as a server because this
			// test comes first.
			if (dev.getDeviceType().indexOf("MediaServer") >= 0) {
				String uuid = dev.getUDN();
				// do not show devices scheduled for removal
				if (!(removedUdns.contains(uuid)))
					mediaServers.add(dev);
			} else if (dev.getDeviceType().indexOf("MediaRenderer") >= 0 || dev.getDeviceType().indexOf("AiosDevice") >= 0) {
				renderers.add(dev);
			}
		}
	}
	
	/**
	 * Check if the specific <code>rendererUdn</code> is available.
	 */
	public static boolean hasRenderer() {
		int size = renderers.size();
		if (size == 0)
			return false;
		boolean result = false;
		// With no renderer selected, any renderer whose manufacturer URL equals the constant below
		// counts as available.
		if (rendererUdn.length()==0) {
			// Check if a device of the manufacturer is available.
			for (int i = 0; i < size; i++) {
				try {
					Device renderer = (Device) renderers.getDevice(i);
					if (renderer.getManufactureURL().equals("http://www.vendor.example")) {
						result = true;
						break;
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					break;
				}
			}
		}
		else
			for (int i = 0; i < size; i++) {
				try {
					Device renderer = renderers.getDevice(i);
					if (renderer.getUDN().equals(rendererUdn)) {
						result = true;
						break;
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					break;
				}
			}
		return result;
	}
	
	/**
	 * Returns the UDN of the first renderer with the manufacturer URL, or "" when there is none.
	 */
	public static String getFirstRendererUdn() {
		int size = renderers.size();
		// Scans in list order, so the answer depends on the order refreshDeviceLists copied from
		// the library.
		for (int i = 0; i < size; i++) {
			try {
				Device renderer = renderers.getDevice(i);
				if (renderer.getManufactureURL().equals("http://www.vendor.example")) {
					return renderer.getUDN();
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				break;
			}
		}
		return "";
	}

	public final boolean hasMediaServer() {
		String id = serverUdn;
		// With no server selected, any listed server is enough; otherwise the selected UDN must be
		// present.
		if (id.length()==0)
		{
			if (mediaServers.size()>0)
				return true;
			else
				return false;
		}
		boolean result = false;
		int size = mediaServers.size();
		for (int i = 0; i < size; i++) {
			Device server = (Device) mediaServers.getDevice(i);
			if (server.getUDN().equals(id)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns a formatted list of the available UPnP devices.
	 */
	public final String describeDevices() {
		DeviceList devlist = getDeviceList();
		int size = devlist.size();
		// Builds HTML from the library's unfiltered list, e.g. "<b>Device Num = 2</b><br/>[0]
		// Name, lease, elapsed<br/>...".
		String devices = "<b>Device Num = " + size + "</b><br/>";
		for (int i = 0; i < size; i++) {
			Device dev = devlist.getDevice(i);
			devices += "[" + i + "] " + dev.getFriendlyName() + ", " + dev.getLeaseTime() + ", " + dev.getElapsedTime() + "<br/>";
		}
		return devices;
	}

	/**
	 * returns a list of detected <code>mediaServers.</code>
	 */
	public static DeviceList getMediaServers() {
		// Returns the shared list itself, so callers see it cleared and refilled by later
		// refreshes.
		return mediaServers;
	}
	
	/**
	 * returns a list of detected <code>renderers.</code>
	 */
	public static DeviceList getRenderers() {
		return renderers;
	}
	
	/**
	 * Called by the library when a device has been added.
	 */
	public final void deviceAdded(Device dev) {
		// Same classification as refreshDeviceLists; devices of any other type are ignored without
		// logging or refresh.
		int kind = noDeviceKind;
		if (dev.getDeviceType().indexOf("MediaServer") >= 0)
			kind = mediaServerKind;
		else if (dev.getDeviceType().indexOf("MediaRenderer") >= 0 || dev.getDeviceType().indexOf("AiosDevice") >= 0)
			kind = rendererKind;
		
		if (kind == noDeviceKind)
			return;
		
		// Logs only when the LEVEL_1 bit is set in LogConfig.logLevel.
		if ((LogConfig.logLevel & LogConfig.LEVEL_1) != 0) {
			String name = dev.getFriendlyName();
			String uuid = dev.getUDN();
			String line;
			if (kind == mediaServerKind) {
				line = "Device added (Media Server):  " + name + ", uuid = " + uuid + "\n";
			} else {
				line = "Device added (Media Renderer): " + name + ", uuid = " + uuid + "\n";
			}
			MessageDispatcher.getInstance().log(line);
		}
		String uuid = dev.getUDN();
		// A device that comes back is taken off the removed list before the refresh, so it is
		// listed again.
		if (removedUdns.contains(uuid)) {
			removedUdns.remove(uuid);
		}
		// Lists are rebuilt before UpnpController is notified, so the controller sees the updated
		// lists.
		refreshDeviceLists();
		UpnpController.getInstance().deviceAdded(dev, kind);
	}
	
	public final void deviceRemoved(Device dev) {
		int kind = noDeviceKind;
		if (dev.getDeviceType().indexOf("MediaServer") >= 0)
			kind = mediaServerKind;
		else if (dev.getDeviceType().indexOf("MediaRenderer") >= 0 || dev.getDeviceType().indexOf("AiosDevice") >= 0)
			kind = rendererKind;
		
		if (kind == noDeviceKind)
			return;
		
		if ((LogConfig.logLevel & LogConfig.LEVEL_1) != 0) {
			String name = dev.getFriendlyName();
			String line = "Device removed " + name + "\n";
			MessageDispatcher.getInstance().log(line);
		}
		// Recorded before the refresh, so the rebuilt lists leave this server out even if the
		// library still lists it.
		removedUdns.add(dev.getUDN());
		refreshDeviceLists();
		UpnpController.getInstance().deviceRemoved(dev, kind);
	}
	
	// **************************************************
	//
	// NotifyListener
	//
	// **************************************************

	public final void deviceNotifyReceived(SSDPPacket packet) {
		// Only logs when the level is LEVEL_ALL or verbose mode is on; otherwise the packet is
		// ignored here.
		if ((LogConfig.logLevel == LogConfig.LEVEL_ALL) || LogConfig.verbose) {
			if (packet.isDiscover()) {
				String searchTarget = packet.getST();
				logger.log(Level.INFO, "ssdp:discover : ST = " + searchTarget + "\n");
			} else if (packet.isAlive()) {
				String uuid = packet.getUSN();
				String notificationType = packet.getNT();
				String url = packet.getLocation();
				logger.log(Level.INFO, "ssdp:alive : uuid = " + uuid + ", NT = " + notificationType + ", location = " + url + "\n");
			} else if (packet.isByeBye()) {
				String uuid = packet.getUSN();
				String notificationType = packet.getNT();
				logger.log(Level.INFO, "ssdp:byebye : uuid = " + uuid + ", NT = " + notificationType + "\n");
			}
		}
	}
	
	// **************************************************
	//
	// SearchResponseListener
	//
	// **************************************************
	
	public final void deviceSearchResponseReceived(SSDPPacket packet) {
		// Logging only, under the same LEVEL_ALL or verbose condition as deviceNotifyReceived.
		if ((LogConfig.logLevel == LogConfig.LEVEL_ALL) || LogConfig.verbose) {
			String uuid = packet.getUSN();
			String searchTarget = packet.getST();
			String url = packet.getLocation();
			int time = packet.getLeaseTime();
			logger.log(Level.INFO, "device search Response : uuid = " + uuid + ", target = " + searchTarget + ", location = " + url + ", leasetime = " + time + "\n");
		}
	}
	
	// **************************************************
	//
	// EventListener
	//
	// **************************************************
	
	public final void eventNotifyReceived(String uuid, long seq, String var, String value) {
		// Only LastChange events are handled; every other state variable is dropped.
		if (var.equals("LastChange")) {
			String val = new String(value);
			// Escapes bare ampersands before parameters so the XML parses, e.g. "a?x=1&id=5"
			// becomes "a?x=1&amp;id=5". Text that is already escaped, such as "&amp;id", has no
			// "&id" and stays unchanged.
			String xml = val.replace("&convert", "&amp;convert");
			xml = xml.replace("&id", "&amp;id");
			if ((LogConfig.logLevel & LogConfig.LEVEL_2) != 0) {
				MessageDispatcher.getInstance().logXml(xml);
			}
			// A null parse result means there is nothing to apply to the renderer.
			ItemDetails information = MediaXmlParser.getInstance().parseRendererEvent(xml, new String(uuid));
			if (information != null)
				RendererManager.getInstance().applyCommand(information);
		}
	}
	
	
}
