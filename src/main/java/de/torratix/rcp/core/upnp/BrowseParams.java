/*
 * Holds the paging window of one browse request: the target container, a level, and optionally the
 * start index, requested count and total count.
 */
package de.torratix.rcp.core.upnp;

import de.torratix.rcp.core.upnp.objects.MediaSource;

public final class BrowseParams {
	private int startIndex;
	private int requestedCount;
	private int totalCount;
	private MediaSource container;
	private int level;
	
	/**
	 * Leaves startIndex, requestedCount and totalCount at zero.
	 */
	public BrowseParams(final MediaSource container, final int level) {
	    this.container = container;
	    this.level = level;
	}
	
	public BrowseParams(final MediaSource container, final int level, final int startIndex,
		final int requestedCount, final int totalCount) {
	    this.container = container;
	    this.level = level;
	    this.startIndex = startIndex;
	    this.requestedCount = requestedCount;
	    this.totalCount = totalCount;
	}
}
