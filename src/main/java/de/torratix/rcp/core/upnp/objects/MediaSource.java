/*
 * Collects the child items and containers loaded for a MediaObject, along with a total count and a
 * paging index. advanceTo moves the index until the source is finished, which is index -1. Adding
 * children also updates flags: a broadcast item marks restricted content, a non-music item clears
 * allSupported, and containers or bulk additions clear containsItemsOnly. The children list is
 * locked for adds and reads; the flags and index are not.
 */
package de.torratix.rcp.core.upnp.objects;

import de.torratix.rcp.core.airable.objects.AirableServer;
import de.torratix.rcp.core.upnp.UpnpController;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.core.vtuner.VTunerService;

import java.util.ArrayList;
import java.util.List;

public class MediaSource
{
	public MediaSource() {}
	public MediaSource(final boolean dummy)
	{
		final CDContainer sll = new CDContainer();
		sll.setTitle(Localizer.translate("SERVER_LIST"));
		sll.setId("serverlist");

		this.mediaObject = sll;
		this.rootId = "serverlist";
		showIcon(true);
		// totalCount is still 0 here, so advanceTo(-1) marks this server-list source finished at
		// once.
		advanceTo(-1);
	}

	public MediaSource(final MediaObject mediaObject, final String rootId)
	{
		this.rootId = rootId;
		this.mediaObject = mediaObject;
	}

	public final MediaObject getMediaObject() { return this.mediaObject; }
	public final boolean isFinished() { return this.currentIndex == -1; }
	public final int getCurrentIndex() { return this.currentIndex; }
	public final void setTotalCount(final int totalCount) { this.totalCount = totalCount; }
	/**
	 * An index is kept only if it is below totalCount - 1 and the source is not finished;
	 * otherwise the index becomes -1 and stays there. With totalCount 10, advanceTo(8) keeps 8 and
	 * returns false, while advanceTo(9) returns true.
	 */
	public final boolean advanceTo(final int index) {
		if (index < this.totalCount - 1 && this.currentIndex != -1) this.currentIndex = index;
		else this.currentIndex = -1;

		return this.currentIndex == -1;
	}

	public final String getRootId() { return this.rootId; }

	public final String getServerId() {
		if ((this.mediaObject instanceof VTunerService) || (this.mediaObject instanceof AirableServer)) return this.mediaObject.getId();
		// A CDServer source reports "0" rather than its own id.
		if (this.mediaObject instanceof CDServer) return "0";
		return this.mediaObject.getId();
	}

	public final void addItem(final CDItem item)
	{
		if (item.isBroadcast()) this.hasRestricted = true;
		if (!item.isMusicItem()) this.allSupported = false;
		synchronized (this.children) { this.children.add(item); }
	}

	/**
	 * Builds a new list under the lock holding only children whose isItemClass is true, so
	 * containers are left out.
	 */
	public List getItems()
	{
		final List items = new ArrayList();

		synchronized (this.children)
		{
			for (final MediaObject child : (List<MediaObject>) this.children) {
				if (child.isItemClass()) items.add((CDItem)child);
			}
		}

		return items;
	}

	public final void addContainer(final CDContainer container) { synchronized (this.children) { this.children.add(container); }  this.containsItemsOnly = false; }
	public final void addItems(final List items) { synchronized (this.children) { this.children.addAll(items); } this.containsItemsOnly = false; }
	public int getItemCount() { return this.children.size(); }
	public final int getTotalCount() { return this.totalCount; }
	/**
	 * The OR means that once the icon is shown, a later false does not hide it.
	 */
	public final void showIcon(final boolean visible) { this.upnpIconVisible |= visible; }

	private List children = new ArrayList();
	private MediaObject mediaObject = null;
	private boolean upnpIconVisible;
	private boolean containsItemsOnly = true;
	private boolean allSupported = true;
	private boolean hasRestricted = false;
	private String rootId;
	private int totalCount = 0;
	private int currentIndex = 0;
	private int pageSize = UpnpController.pageSize;
}
