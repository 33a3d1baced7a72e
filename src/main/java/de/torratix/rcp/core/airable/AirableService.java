package de.torratix.rcp.core.airable;

import de.torratix.rcp.core.airable.objects.AirableParseContainer;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.upnp.objects.CDItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the Airable streaming services (a sign-in service) of a Torratix renderer.
 * The code names no Airable host and holds no sign-in, so this service has no logged-in account
 * and offers no servers: the server list stays empty, no item's server is ready and no request
 * is sent.
 */
public final class AirableService {
    /** service id to display name; no services are known */
    public static Map serviceNames = new HashMap();

    private TorratixRenderer renderer;
    private List servers = new ArrayList();

    public AirableService(TorratixRenderer renderer) {
        this.renderer = renderer;
        ensureServers();
    }

    /**
     * Without an account there are no servers to add.
     */
    public final void ensureServers() {
    }

    public final List getServers() {
        return servers;
    }

    public final boolean isServerReady(CDItem item) {
        return false;
    }

    /**
     * Without an account no request is sent; the caller treats null as "no answer".
     */
    public final AirableParseContainer sendRequest(String url) {
        return null;
    }
}
