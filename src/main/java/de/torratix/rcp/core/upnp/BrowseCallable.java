/*
 * Runs one ContentDirectory request against a UPnP device when call() is invoked: a Browse of one
 * object's direct children, or a Search when a search criteria string was given. The constructor
 * fixes every request field. call() finds the service, fills the action's arguments, posts it and
 * packs the reply into a four-element String array. A missing device, service or action, a failed
 * post or a missing Result yields null.
 */
package de.torratix.rcp.core.upnp;

import java.util.concurrent.Callable;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

public final class BrowseCallable implements Callable {
	private final String objectId;
    private final Device device;
    private final int startIndex;
    private final int requestedCount;
    private final String browseFlag = "BrowseDirectChildren";
    /**
     * A null value makes call() send Browse; any non-null value makes it send Search. Only the
     * public constructor sets it.
     */
    private String searchCriteria = null;

	private BrowseCallable(String objectId, Device device, int startIndex,
			int requestedCount) {
		this.objectId = objectId;
        this.device = device;
        this.startIndex = startIndex;
        this.requestedCount = requestedCount;
	}
	
    /**
     * Passing null for searchCriterea produces a plain Browse request.
     */
    public BrowseCallable(final String objectId, final Device device,
        final int startIndex, final int requestedCount, final String searchCriterea) {
        this(objectId,device,startIndex,requestedCount);
        searchCriteria = searchCriterea;
    }

	@Override
	public final Object call() throws Exception {
        if (device == null) return null;

		final StringBuilder b = new StringBuilder();
		final String serviceTypePrefix = "urn:schemas-upnp-org:service:ContentDirectory:";
        Service contentDirectory = null;
        // Tries service versions 1 to 4 in order and stops at the first one found. For example, a
        // device offering only version 2 is found on the second pass. Clearing b after each lookup
        // keeps the next type from being appended to the previous one.
        for (int i = 1; i <= 4 && contentDirectory == null; i++) {
            b.append(serviceTypePrefix).append(i);
            contentDirectory = device.getService(b.toString());
            b.setLength(0);
        }
		if (contentDirectory == null) return null;

		Action browseAction = null;
		if (searchCriteria == null) {
			browseAction = contentDirectory.getAction("Browse");
			if (browseAction == null) return null;
			browseAction.setArgumentValue("ObjectID", objectId);
			browseAction.setArgumentValue("BrowseFlag", browseFlag);
			browseAction.setArgumentValue("Filter", "*");
			browseAction.setArgumentValue("StartingIndex", Integer.toString(startIndex));
			browseAction.setArgumentValue("RequestedCount", Integer.toString(requestedCount));
			browseAction.setArgumentValue("SortCriteria", "");
			// A failed post turns into a null action, so the shared null check below returns null
			// for both branches.
			if (!browseAction.postControlAction())
				browseAction = null;
		} else {
			browseAction = contentDirectory.getAction("Search");
			if (browseAction == null) return null;
			// Search always starts at container "0"; objectId is not used on this path.
			browseAction.setArgumentValue("ContainerID", "0");
			browseAction.setArgumentValue("SearchCriteria", searchCriteria);
			browseAction.setArgumentValue("Filter", "*");
			browseAction.setArgumentValue("StartingIndex", Integer.toString(startIndex));
			browseAction.setArgumentValue("RequestedCount", Integer.toString(requestedCount));
			browseAction.setArgumentValue("SortCriteria", "");
			if (!browseAction.postControlAction())
				browseAction = null;
		}
		final Action action = browseAction;
		if (action == null) return null;

		final ArgumentList ol = action.getOutputArgumentList();

        final Argument oa_result = ol.getArgument("Result");
        final Argument oa_numberReturned = ol.getArgument("NumberReturned");
        final Argument oa_totalCount = ol.getArgument("TotalMatches");

        if (oa_result == null) return null;

        // Layout is [0] Result, [1] the requested startIndex, [2] NumberReturned, [3]
        // TotalMatches. For example, startIndex 20 puts "20" at index 1.
        final String[] result =
            new String[] { oa_result.getValue(), String.valueOf(startIndex),
                oa_numberReturned.getValue(), oa_totalCount.getValue() };

        // The Result argument can exist and still carry no value.
        if (result[0] == null) return null;

		return result;
	}
}
