/*
 * Media renderer that keeps the inherited transport-state handling and also reports pauses to the
 * shared renderer registry.
 */
package de.torratix.rcp.core.upnp.devices;

import de.torratix.rcp.core.upnp.RendererRegistry;

import org.cybergarage.upnp.Device;

public final class DefaultMediaRenderer extends MediaRenderer{

	public DefaultMediaRenderer(){
		super();
		
	}
	
	public DefaultMediaRenderer(Device device){
		super(device);
		
	}
	
	@Override
	public final void onTransportState(String state){
		super.onTransportState(state);
		// A null state throws here; only PAUSED_PLAYBACK notifies, sending an empty status with
		// this renderer's udn.
		if (state.equals("PAUSED_PLAYBACK")){
			RendererRegistry.getInstance().notifyStatus("", this.udn);
		}
	}
}
