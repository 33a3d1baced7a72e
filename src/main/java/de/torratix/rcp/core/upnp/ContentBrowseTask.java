/*
 * Runs one UPnP ContentDirectory request against a device and packs the reply into a String array.
 * It finds a ContentDirectory service, then posts either a Browse of an object's direct children
 * or a Search, both using the given start index and requested count. The Result, NumberReturned
 * and TotalMatches output arguments are returned together with the requested start. A null device,
 * no matching service or action, a failed post, or a missing Result all yield null.
 */
package de.torratix.rcp.core.upnp;

import java.util.concurrent.Callable;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

/**
 * Callable for parallel Upnp browsing
 */
public final class ContentBrowseTask implements Callable
{
	private final String objectId;
	private final Device device;
	private final int start;
	private final int requestedCount;
	/**
	 * Null selects Browse; a non-null value selects Search.
	 */
	private String searchCriteria = null;

	private ContentBrowseTask(String objectId, Device device, int start, int requestedCount){
		this.objectId = objectId;
		this.device = device;
		this.start = start;
		this.requestedCount = requestedCount;
	}
	
	/**
	 * @param objectId
	 * @param device
	 * @param start Starting Index
	 * @param requestedCount RequestedCount
	 * @param searchCriteria SearchCriteria; bei null wird Browse statt Search verwendet
	 */
	public ContentBrowseTask(String objectId, Device device, int start,	int requestedCount, String searchCriteria) {
		this(objectId, device, start, requestedCount);
		this.searchCriteria  = searchCriteria;
	}
	
	/**
	 * Fuehrt Browse bzw. Search auf dem ContentDirectory-Service des Geraets aus.
	 * @return {Result, StartingIndex, NumberReturned, TotalMatches} oder null
	 */
	@Override
	public final Object call() throws Exception {
		if (device == null){
			return null;
		}

		Action list;
		final Argument item, count, totalCount;
		final ArgumentList argumentList;
		Service ctdService = null;
		int s = 1;
		// Tries service types ContentDirectory:1 through :4 in order and keeps the first one
		// found, so a device offering both versions 1 and 2 uses version 1.
		while (s <= 4) {
			if ((ctdService = device.getService(new StringBuilder("urn:schemas-upnp-org:service:ContentDirectory:").append(s).toString())) != null) {
				break;
			}
			++s;
		}
		if (ctdService == null ){
			return null;
		}
		
		if (searchCriteria == null) {
			if ((list = ctdService.getAction("Browse")) == null) {
				list = null;
			} else {
	            list.setArgumentValue("ObjectID", objectId);
	            list.setArgumentValue("BrowseFlag", "BrowseDirectChildren");
	            list.setArgumentValue("Filter", "*");
	            list.setArgumentValue("StartingIndex", Integer.toString(start));
	            list.setArgumentValue("RequestedCount", Integer.toString(requestedCount));
	            list.setArgumentValue("SortCriteria", "");
	          // postControlAction returns false when the control request fails; list then becomes
	          // null and the method returns null.
	          if (!list.postControlAction())
	            list = null;
			}
		} else if ((list = ctdService.getAction("Search")) == null) {
			list = null;
		} else {
            // Search always runs under container "0", whatever objectId was given.
            list.setArgumentValue("ContainerID", "0");
            list.setArgumentValue("SearchCriteria", searchCriteria);
            list.setArgumentValue("Filter", "*");
            list.setArgumentValue("StartingIndex", Integer.toString(start));
            list.setArgumentValue("RequestedCount", Integer.toString(requestedCount));
            list.setArgumentValue("SortCriteria", "");
          if (!list.postControlAction())
            list = null;
		}
					
		if (list == null) {
			return null;
		}

		final String[] keys;
		item = (argumentList = list.getOutputArgumentList()).getArgument("Result");
		count = argumentList.getArgument("NumberReturned");
		totalCount = argumentList.getArgument("TotalMatches");
		if (item == null) {
			return null;
		}
		// Element 1 echoes the requested start index rather than a response value; for example,
		// start 20 gives {result, "20", "10", "57"}.
		keys = new String[] { item.getValue(), String.valueOf(start), count.getValue(), totalCount.getValue() };
		// A Result argument without a value also yields null.
		if (keys[0] == null) {
			return null;
		}
		return keys;
	}

}
