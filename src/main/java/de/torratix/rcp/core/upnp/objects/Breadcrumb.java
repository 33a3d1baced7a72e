/*
 * Keeps a navigation path of MediaRef entries. addRef reuses the remembered last child when object
 * ids match, and trimAfterSearch cuts the path at the first search entry.
 */
package de.torratix.rcp.core.upnp.objects;

import java.util.ArrayList;

public class Breadcrumb extends ArrayList {
	
	private static final long serialVersionUID = 1L;
	private final Object mLock = new Object();
	private MediaRef lastChild;
	
	public Breadcrumb() {
		lastChild = new MediaRef();
	}
	
	public final void addRef(MediaRef mediaRef) {
		if (lastChild.getObjectId().equals(mediaRef.getObjectId())) {
			add(lastChild);
		} else {
			add(mediaRef);
		}
	}
	
	public final void trimAfterSearch() {
		synchronized (mLock) {
			int searchPos = -1;
			for (int i = 0; i < size(); i++) {
				MediaRef mediaRef = (MediaRef) get(i);
				MediaObject mediaObject = mediaRef.getMediaObject();
				if (mediaObject.hasSearchCriteria()) {
					searchPos = i;
					break;
				}
			}
			// Index 0 is never trimmed, so a search at the root leaves the path and lastChild
			// unchanged.
			if (searchPos > 0) {
				subList(searchPos, size()).clear();
				lastChild = (MediaRef) get(size() - 1);
			}
		}
	}
}
