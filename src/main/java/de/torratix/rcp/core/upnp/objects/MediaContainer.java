/*
 * Collects the children, both items and containers, of one browsed object, together with a cursor
 * that seekTo moves within totalCount. A cursor value of -1 means finished. Additions and
 * getItemList lock on the children list. The boolean constructor builds a localized server-list
 * root that starts out finished.
 */
package de.torratix.rcp.core.upnp.objects;

import de.torratix.rcp.core.vtuner.VTunerService;
import de.torratix.rcp.core.util.localization.Localizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaContainer {
	
	private List children = new ArrayList();
	private DidlObject object = null;
	private boolean upnpIconVisible;
	private String containerId;
	private int totalCount = 0;
	private int currentIndex = 0;

	public MediaContainer() {
	}

	public MediaContainer(boolean serverContextNode) {
		CDContainer threeRoot = new CDContainer();
		threeRoot.setTitle(Localizer.getValue("SERVER_LIST"));
		threeRoot.setId("serverlist");

		object = threeRoot;
		containerId = "serverlist";
		setUpnpIconVisible(true);
		// totalCount is still 0, so the test -1 < -1 fails, currentIndex becomes -1 and isFinished
		// is true from the start.
		seekTo(-1);
	}

	public MediaContainer(DidlObject object, String containerId) {
		this.containerId = containerId;
		this.object = object;
	}

	public final DidlObject getObject() {
		return object;
	}

	public final boolean isFinished() {
		if (currentIndex == -1)
			return true;
		else
			return false;
	}

	public final int getCurrentIndex() {
		return currentIndex;
	}

	public final void setTotalCount(int count) {
		totalCount = count;
	}

	/**
	 * Returns true once finished. With totalCount 10, seekTo(5) sets 5 and returns false, while
	 * seekTo(9) sets -1 and returns true. After that, every call keeps -1.
	 */
	public final boolean seekTo(int itemIndex) {
		if ((itemIndex < totalCount - 1) && (currentIndex != -1)) {
			currentIndex = itemIndex;
			return false;
		} else {
			currentIndex = -1;
			return true;
		}
	}

	public final String getContainerId() {
		return containerId;
	}

	public final String getObjectIdForBrowse() {
		String requestId;
		if (object instanceof VTunerService)
			requestId = object.getId();
		else if (object instanceof CDServer) {
			// Server objects are browsed from "0"; every other object uses its own id.
			requestId = "0";
		} else {
			requestId = object.getId();
		}
		return requestId;
	}

	public final void addItem(CDItem item) {
		item.isAudioBroadcast();
		item.isAudioItem();

		synchronized (children) {
			children.add(item);
		}
	}
	
	/**
	 * Filters on the isUpnpItemClass flag rather than on runtime type, so flagged objects must be
	 * CDItem instances or the cast throws. The copy is built under the lock, so callers iterate it
	 * without holding the lock.
	 */
	public List getItemList() {
		List list = new ArrayList();
		synchronized (children) {

			for (Iterator iter = children.iterator(); iter.hasNext();) {
				DidlObject tmp = (DidlObject) iter.next();
				if (tmp.isUpnpItemClass())
					list.add((CDItem) tmp);
			}
		}
		return list;
	}

	public final void addContainer(CDContainer container) {
		synchronized (children) {
			children.add(container);
		}
	}


	public int size() {
		return children.size();
	}

	public final int getChildCount() {
		return children.size();
	}

	/**
	 * The OR-assignment means that once the flag is true it stays true, and passing false never
	 * clears it.
	 */
	public final void setUpnpIconVisible(boolean visible) {
		upnpIconVisible |= visible;
	}
}
