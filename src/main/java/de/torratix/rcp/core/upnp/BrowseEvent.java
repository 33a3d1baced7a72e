/*
 * Carries one browse step's direction code, start index, page size and total match count, and
 * renders them as a single pipe-separated text line.
 */
package de.torratix.rcp.core.upnp;

import de.torratix.rcp.core.upnp.objects.MediaContainer;

public final class BrowseEvent
{
	private int direction;
	private int start;
	private int pageSize;
	private int totalMatches;

	public BrowseEvent(MediaContainer currentLst, int direction, int start, int pageSize, int totalMatches){
		this.direction = direction;
		this.start = start;
		this.pageSize = pageSize;
		this.totalMatches = totalMatches;
	}

	/**
	 * Here start, pageSize and totalMatches keep Java's default 0, so toString prints "0 | 0 | 0"
	 * after the command name.
	 */
	public BrowseEvent(MediaContainer currentLst, int direction){
		this.direction = direction;
	}
	
	@Override
	public final String toString()
	{
		String eventString = "BrowseEvent: ".concat(String.valueOf(UpnpController.getCommandName(direction)));
		eventString += " | ";
		eventString += start;
		eventString += " | ";
		eventString += pageSize;
		eventString += " | ";
		eventString += totalMatches;
		return eventString;
	}
}
