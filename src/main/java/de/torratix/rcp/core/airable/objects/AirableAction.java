/*
 * Serializable holder for an AirableId with a display title and a URL; only the three-argument
 * constructor sets them, and the no-argument constructor leaves all three null.
 */
package de.torratix.rcp.core.airable.objects;

import java.io.Serializable;

public class AirableAction implements Serializable {
	private static final long serialVersionUID = 1L;
	private AirableId airableId;
    private String title;
    private String url;
    private int actionID;
    
    public AirableAction() {
	}

    public AirableAction(AirableId id, String title, String url) {
        this.airableId = id;
    	this.title = title;
    	this.url = url;
    }

    public final AirableId getAirableId() {
        return airableId;
    }

    public final String getTitle() {
        return title;
    }

    public final String getUrl() {
        return url;
    }
}
