/*
 * Names an item by the triple service/type/id and answers classification questions about it by
 * comparing those strings. Equality and hashing use all three parts, so ids with the same triple
 * are interchangeable as map keys, and toKey joins them with slashes. The adding-supported flag is
 * computed once in the three-argument constructor from the type and the Deezer check, and nothing
 * here changes it later.
 */
package de.torratix.rcp.core.airable.objects;

import java.io.Serializable;

public class AirableId implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String[] TYPE_NAMES = { "directory", "listing", "place",
    	"language", "genre", "filter", "album", "playlist", "sorting", "artist"
    	, "program", "feed" };
    private String id;
    private String service;
    private String type;
    private boolean addingSupported;

	/**
	 * Default id for the app's own actions: torratix/action/torratix.
	 */
	public AirableId() {
    	service = "torratix";
    	type = "action";
    	id = "torratix";
    }
    
    public AirableId(String service, String type, String id) {
    	this.service = service;
    	this.type = type;
    	this.id = id;
		// Deezer flow or program ids are excluded first; otherwise only album, program, playlist
		// or service types qualify, so deezer/program/x gives false while foo/album/x gives true.
		// Service, type and id must be non-null here, since each is dereferenced.
		addingSupported = isDeezerFlowOrProgram() ? false :
				(type.equals("album") || type.equals("program") || type.equals("playlist") || type.equals("service"));
    }

    public final String getService() {
        return service;
    }

    public final String getType() {
        return type;
    }

    public final String getId() {
        return id;
    }

    public final boolean isRootListing() {
		return service.equals("airable") && type.equals("listing") && id.equals("index");
	}

    public final boolean isForm() {
        return type.equals("form");
    }

    public final boolean isRadio() {
        return type.startsWith("radio");
    }

    public final boolean isLoginForm() {
        return isForm() && id.equals("login");
    }
    
    public final boolean isSearchForm() {
        return isForm() && id.equals("search");
    }

    public final boolean isPlaylistChooseForm() {
        return isForm() && id.startsWith("playlist.choose");
    }

    public final boolean isPlaylistForm() {
        // Also true for every id that isPlaylistChooseForm accepts, because "playlist.choose"
        // starts with "playlist"; callers that need the distinction must test the narrower check
        // first.
        return isForm() && id.startsWith("playlist");
    }

    public final boolean isMessage() {
        return type.equals("message");
    }

    public final boolean isError() {
        return service.equals("airable") && type.equals("error");
    }

    public final String toKey() {
        return service + "/" + type + "/" + id;
    }

	public final boolean isDeezerFlowOrProgram() {
		if (service.equals("deezer")) {
			if (id.equals("flow"))
				return true;
			if (type.equals("program"))
				return true;
		}
		return false;
	}
	
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        AirableId other = (AirableId) obj;
        // Fields are compared by calling equals on the other object's values, so a null field in
        // obj throws NullPointerException, while hashCode maps null fields to 0.
        if (!other.service.equals(this.service)) return false;
        if (!other.type.equals(this.type)) return false;
        if (!other.id.equals(this.id)) return false;
        return true;
    }
 
    @Override
    public int hashCode() {
        final int prime = 31;
        int hash = 1;
        hash = prime * hash + nullSafeHash(service);
        hash = prime * hash + nullSafeHash(type);
        hash = prime * hash + nullSafeHash(id);
        return hash;
    }
 
    private static int nullSafeHash(String string) {
        return string != null ? string.hashCode() : 0;
    }
}
