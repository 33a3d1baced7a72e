/*
 * Holds the fields of one browsable media entry: its UPnP class, title, creator, album art URIs
 * and the airable metadata such as id, actions, album, artist and release time. Every constructor
 * first runs the no-argument one, so the defaults are set before the argument is applied.
 * getMetadataMap turns title and creator into an ordered key map, and isAlbum, isPlayable and
 * isSorting derive flags from upnpClass and airableId. Actions are held in one list whose entries
 * are unique by title, and the release time is shown as a date string built from seconds.
 */
package de.torratix.rcp.core.upnp.objects;

import de.torratix.rcp.core.airable.objects.AirableAction;
import de.torratix.rcp.core.airable.objects.AirableId;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class MediaObject
{
	/**
	 * upnpClass starts as "", because isAlbum calls methods on it.
	 */
	public MediaObject() {
		// childnodes is the only flag that starts true; the icon, item-class and search flags
		// start false.
		this.childnodes = true;

		this.upnpIconVisible = false;
		this.upnpItemClass = false;
		this.searchObject = false;

		this.upnpClass = "";
		// With an empty title, getMetadataMap writes no TITLE key.
		this.title = "";
	}

	/**
	 * this() runs first, so the defaults are set before upnpClass is overwritten; isAlbum needs a
	 * non-null value here.
	 */
	public MediaObject(String upnpClass) {
		this();
		this.upnpClass = upnpClass;
	}

	/**
	 * upnpClass keeps its "" default, so isAlbum is false unless the class is set later.
	 */
	public MediaObject(AirableId airableId) {
		this();
		this.setAirableId(airableId);
	}

	public final boolean isIconVisible() { return this.upnpIconVisible; }
	public final void setIconVisible(final boolean visible) { this.upnpIconVisible= visible; }

	public final boolean isItemClass() { return this.upnpItemClass; }
	public final void setItemClass(final boolean itemClass) { this.upnpItemClass= itemClass; }

    @Override
    public String toString() {
        // labelValue has no setter in this class and may be null.
        return this.labelValue;
    }

	public final void setLabelIconUrl(final String iconUrl) { this.labelIconURL = iconUrl; }

	/**
	 * id and parentId have no default and stay null until set.
	 */
	public final String getId() { return this.id; }
	public final void setId(final String id) { this.id= id; }
	public final void setParentId(final String id) { this.parentId= id; }

	public void setUpnpClass(final String upnpClass) { this.upnpClass = upnpClass; }
	public final String getUpnpClass() { return this.upnpClass; }

    public final String getTitle() { return this.title; }
    public final void setTitle(final String title) { this.title = title; }

    public final String getCreator() { return this.creator; }
    public final void setCreator(final String creator) { this.creator = creator; }

    public final String getAlbumArtUri() { return this.albumArtUri; }
    /**
     * Also sets the label icon; a later setLabelIconUrl overrides it.
     */
    public final void setAlbumArtUri(final String uri) { this.albumArtUri = uri; this.labelIconURL = uri;}
    
    public final String getAlbumArtProfileId() { return this.albumArtProfileID; }
    public final void setAlbumArtProfileId(final String profileId) { this.albumArtProfileID = profileId; }

	public final String getDescription() { return this.description; }
    public final void setDescription(final String description) { this.description = description; }

    /**
     * LinkedHashMap keeps TITLE before CREATOR; null or empty values are left out.
     */
    public Map getMetadataMap() {
    	// A new map is built on each call, so changes to it don't reach this object.
    	LinkedHashMap map = new LinkedHashMap();
    
    	putIfNotEmpty(map, "TITLE", this.title);
    	String creator = this.creator != null ? this.creator : "";
    	putIfNotEmpty(map, "CREATOR", creator);
    	return map;
    }

    /**
     * A null or zero-length value writes nothing, so a key already in the map is kept rather than
     * cleared.
     */
    protected static void putIfNotEmpty(final Map map, final String key, final String value) {
    	if (value != null) {
	    	if (value.length() > 0)
	    		map.put(key, value);
    	}
    }

    /**
     * Example: "object.container.album.musicAlbum" matches the first test, and a class ending in
     * "airable.album" matches the second.
     */
    public final boolean isAlbum() { return this.upnpClass.contains("musicAlbum") || this.upnpClass.endsWith("airable.album"); }

    /**
     * Falls back to albumArtUri, which may itself be null.
     */
    public final String getBestAlbumArtUri() { return this.largeAlbumArtUri == null ? this.albumArtUri : this.largeAlbumArtUri; }
    public final void setLargeAlbumArtUri(final String largeArtUri) { this.largeAlbumArtUri = largeArtUri; }

    protected Node node;
    protected boolean childnodes;

    protected String id;
    protected String parentId;
    protected String upnpClass;
    protected String title;
    protected String creator;
    protected String albumArtUri;
    protected String largeAlbumArtUri;
    protected String albumArtProfileID;
    protected String labelValue;
    protected String labelIconURL;
    protected boolean upnpIconVisible;
    protected boolean upnpItemClass;
    protected boolean searchObject;
    private String searchCritera = null;
    /**
     * Insertion order is kept, and addAirableAction moves a replaced title to the end.
     */
    private List airableActionList = new ArrayList();
    protected String description;
    protected AirableId airableId;
    protected String slogan;
    protected String airableAlbum;
    protected String airalbeAlbumDescription;
    protected String airableArtist;
    protected String airalbeArtistDescription;
    protected String airalbePaginationUrl;
    /**
     * Long.MIN_VALUE marks an unknown release; other values are seconds since the epoch.
     */
    protected Long release = Long.MIN_VALUE;
    protected String deezerSkipUrl;
	protected String deezerFlowOrMixName;

    public final String getDeezerSkipUrl() { return this.deezerSkipUrl; }
    /**
     * Values of 3 characters or fewer count as no URL.
     */
    public final boolean hasDeezerSkipUrl() { return this.deezerSkipUrl != null && this.deezerSkipUrl.length() > 3; }

	/**
	 * Returns the list itself, so adding to it directly skips the title check in addAirableAction.
	 */
	public final List getAirableActions() { return this.airableActionList; }
    /**
     * Replaces any action with the same title and appends the new one at the end. The break is
     * required: continuing the for-each after remove throws ConcurrentModificationException.
     */
    public final void addAirableAction(final AirableAction airableAction) {
    	// Example: with [Play, Add], adding a new Add gives [Play, Add], and then adding a new
    	// Play gives [Add, Play].
    	for (AirableAction action: (List<AirableAction>) this.airableActionList) {
    		if (action.getTitle().equals(airableAction.getTitle())) {
        		this.airableActionList.remove(action);
        		break;
    		}
    	}
    	this.airableActionList.add(airableAction);
	}

	public final AirableId getAirableId() { return this.airableId; }
	public final void setAirableId(final AirableId airableId) { this.airableId = airableId; }

	public final String getSlogan() { return this.slogan; }
	public final void setSlogan(final String slogan) { this.slogan = slogan; }

	public final boolean hasAirableId() { return this.airableId != null; }
	/**
	 * False whenever airableId is null; otherwise the answer comes from isDeezerFlowOrProgram.
	 */
	public boolean isPlayable() { return hasAirableId() ? this.airableId.isDeezerFlowOrProgram() : false; }
	/**
	 * The null check on airableId comes first, so getType is only called on a present id.
	 */
	public final boolean isSorting() { return this.airableId != null && this.airableId.getType().equals("sorting"); }

	public final String getAirableAlbum() { return this.airableAlbum; }
	public final void setAirableAlbum(final String airableAlbum) { this.airableAlbum = airableAlbum; }

	public final String getAirableAlbumDescription() { return this.airalbeAlbumDescription; }
	public final void setAirableAlbumDescription(final String airalbeAlbumDescription) { this.airalbeAlbumDescription = airalbeAlbumDescription; }

	public final String getAirableArtist() { return this.airableArtist; }
	public final void setAirableArtist(final String airableArtist) { this.airableArtist = airableArtist; }

	public final String getAirableArtistDescription() { return this.airalbeArtistDescription; }
	public final void setAirableArtistDescription(final String airalbeArtistDescription) { this.airalbeArtistDescription = airalbeArtistDescription; }

	/**
	 * Seconds are scaled to milliseconds; 86400 gives "02.01.1970" in UTC, though the default time
	 * zone is used.
	 */
	public final String getReleaseDateString() { return this.release == Long.MIN_VALUE ? null : new SimpleDateFormat("dd.MM.yyyy").format(new Date(1000 * this.release)); }

	/**
	 * Passing Long.MIN_VALUE restores the unknown state, and getReleaseDateString then returns
	 * null; the == test there unboxes release, so values are compared, not references.
	 */
	public final void setRelease(final Long release) { this.release = release; }
	public final Long getRelease() { return this.release; }

	/**
	 * True for any non-null value, including "".
	 */
	public final boolean hasSearchCriteria()
	{
		// Only the null check decides the result; the length of the criteria string plays no part.
		if(this.searchCritera != null) {
			return true;
		}
		else {
			return false;
		}
	}
}
