/*
 * Holds the metadata of one media object: ids, class, title, creator, album art and label fields,
 * plus flags for icon display, item class, child nodes and search. The constructors set defaults
 * and the setters fill in the rest. getPropertyMap turns the non-empty title and creator into an
 * ordered key/value map, and subclasses can add their own keys through putIfNotEmpty.
 */
package de.torratix.rcp.core.upnp.objects;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class DidlObject {
	
	protected Node node;
	protected String id;
	protected String parentId;
	protected String upnpClass;
	protected String title;
	protected String creator;
	protected String albumArtUri;
	protected String albumArtProfileID;
	protected String labelValue;
	protected String labelIconURL;
	protected boolean upnpIconVisible;
	protected boolean upnpItemClass;
	protected boolean childnodes;
	protected boolean searchObject;
	
	private String searchCritera = null;
	
	/**
	 * Class and title start as empty strings rather than null, so their getters return "" until a
	 * setter stores something else. childnodes starts true and the other flags start false.
	 */
	public DidlObject() {
		childnodes = true;
		upnpIconVisible = false;
		upnpItemClass = false;
		searchObject = false;
		upnpClass = "";
		title = "";
	}

	/**
	 * this() runs first so the defaults are set before the class is overridden; a null argument is
	 * stored as null.
	 */
	public DidlObject(String upnpClass) {
		this();
		this.upnpClass = upnpClass;
	}

	public final boolean isUpnpIconVisible() {
		return upnpIconVisible;
	}

	public final void setUpnpIconVisible(boolean upnpIconVisible) {
		this.upnpIconVisible = upnpIconVisible;
	}

	public final boolean isUpnpItemClass() {
		return upnpItemClass;
	}

	public final void setUpnpItemClass(boolean itemClass) {
		this.upnpItemClass = itemClass;
	}

	public String toString() {
		return labelValue;
	}

	public final void setLabelIconURL(String uri) {
		labelIconURL = uri;
	}

	public final String getId() {
		return id;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setUpnpClass(String upnpClass) {
		this.upnpClass = upnpClass;
	}

	public final String getUpnpClass() {
		return upnpClass;
	}

	public final String getTitle() {
		return title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getCreator() {
		return creator;
	}

	public final void setCreator(String creator) {
		this.creator = creator;
	}

	public final String getAlbumArtUri() {
		return albumArtUri;
	}

	/**
	 * Also copies the URI into labelIconURL, so the two stay equal until setLabelIconURL is called
	 * on its own.
	 */
	public final void setAlbumArtUri(String albumArtUri) {
		this.albumArtUri = albumArtUri;
		this.setLabelIconURL(albumArtUri);
	}

	public final String getAlbumArtProfileID() {
		return albumArtProfileID;
	}

	public final void setAlbumArtProfileID(String albumArtProfileID) {
		this.albumArtProfileID = albumArtProfileID;
	}

	/**
	 * The LinkedHashMap keeps insertion order, TITLE before CREATOR. For example, title "" and
	 * creator null give an empty map.
	 */
	public Map getPropertyMap() {
		Map map = new LinkedHashMap();
		putIfNotEmpty(map, "TITLE", title);
		// Mapping null to "" gives the same outcome as passing null, because putIfNotEmpty skips
		// both.
		putIfNotEmpty(map, "CREATOR", (creator != null) ? creator : "");
		return map;
	}

	/**
	 * Skips null and zero-length values; a key that is already present is overwritten.
	 */
	protected static void putIfNotEmpty(Map map, String key, String value) {
		if (value != null && value.length() > 0)
			map.put(key, value);
	}

	public final boolean hasSearchCriteria() {
		if (searchCritera != null)
			return true;
		else
			return false;
	}
}
