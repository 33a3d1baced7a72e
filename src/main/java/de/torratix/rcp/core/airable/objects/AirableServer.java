package de.torratix.rcp.core.airable.objects;

import de.torratix.rcp.core.upnp.objects.CDServer;

import java.util.LinkedHashMap;
import java.util.Map;

public class AirableServer extends CDServer {
	private static final long serialVersionUID = 1L;
    private boolean loginState = false;
    private int listPosition;

    /**
     * Derived names use the lowercased imageRef: Foo gives class de.torratix.airable.foo and icon
     * airable_service_foo, while the title keeps Foo. The serverUDN argument becomes the id, not
     * the serverUDN field.
     */
    public AirableServer(AirableId airableId, String imageRef, String serverUDN, int listPosition) {
        super(airableId);
        setUpnpClass("de.torratix.airable." + imageRef.toLowerCase());
        this.serverUDN = "audn_"+ imageRef.toLowerCase();
        setTitle(imageRef);
        setId(serverUDN);
        setIconVisible(true);
        setLabelIconUrl("airable_service_" + imageRef.toLowerCase());
        this.listPosition = listPosition;
        // Starts as logged in only when the id begins with airable.
        this.loginState = airableId.getId().startsWith("airable");
    }

    @Override
    public final Map getMetadataMap() {
        LinkedHashMap m = new LinkedHashMap();
        putIfNotEmpty(m, "MODEL_DESCRIPTION", title);
        return m;
    }

    public final boolean isLoggedIn() {
        return loginState;
    }

    public final void setLoggedIn(boolean loginState) {
        this.loginState = loginState;
    }
}
