/*
 * Holds a bookmark's object id, title and search criteria, all set by the constructor; only the id
 * has a getter.
 */
package de.torratix.rcp.core.upnp.objects;

public final class Bookmark
{
	public Bookmark(String objectId, String title, String searchCritera) {
		this.id = objectId;
		this.title = title;
		this.searchCritera = searchCritera;
	}

	public final String getId() { return this.id; }

	private String id;
	private String title;
	private String searchCritera;
}
