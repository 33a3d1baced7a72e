/*
 * Stores an id, a title and a criteria string given at construction; only the id is readable.
 */
package de.torratix.rcp.core.upnp.objects;

public final class SearchCriteria {
	
	private String id;
	private String title;
	private String searchCritera;

	public SearchCriteria(String id, String title, String searchCritera) {
		this.id = id;
		this.title = title;
		this.searchCritera = searchCritera;
	}

	public final String getId() {
		return id;
	}
	
}
