/*
 * Declares four no-argument callbacks for device, server, renderer and list changes.
 */
package de.torratix.rcp.core.upnp;

import java.util.EventListener;

public interface UpnpDeviceListener extends EventListener {
    
    void onDevicesChanged();
    void onServerChanged();
    void onRendererChanged();
    void onListUpdated();
}
