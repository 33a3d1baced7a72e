/*
 * Wraps a device's RenderingControl:1 service to read and set volume and mute, always for instance
 * "0". bindDevice must have found the service before the other methods are used, since they
 * dereference renderingService directly. Each action method looks up the action by name, fills its
 * arguments and posts it; a missing action or a failed post yields false or "-1".
 */
package de.torratix.rcp.core.upnp;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.AllowedValueRange;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

public final class VolumeControl {
	
	private Service renderingService;
	private String instanceId;
	private static Logger logger;
	
	public VolumeControl(){
	    VolumeControl.logger = Logger.getLogger(super.getClass().getName());
	    this.instanceId = "0";
	}
	
	public VolumeControl(final Device device){
		this();
		bindDevice(device);
	}

	/**
	 * Replaces any previous binding. A false result leaves renderingService null.
	 */
	public final boolean bindDevice(final Device device){
	    renderingService =
	        device.getService("urn:schemas-upnp-org:service:RenderingControl:1");
		
		if (renderingService != null) {
			return true;
		}
		return false;
	}
	
	public final Service getService() {
		return renderingService;
	}
	
	public final String getServiceId()
	{
	    return renderingService.getSID();
	}

	/**
	 * desiredMute is sent as given on the Master channel. Returns true only when the post
	 * succeeded.
	 */
	public final boolean setMute(final String desiredMute) {
		Action action = null;

		if ((action = renderingService.getAction("SetMute")) == null) {
			VolumeControl.logger.log(Level.INFO, "SETMUTE action not found");
			return false;
		}
		
		action.setArgumentValue("InstanceID", this.instanceId);
		action.setArgumentValue("Channel", "Master");
		action.setArgumentValue("DesiredMute", desiredMute);

		if (!action.postControlAction()) return false;

		return true;
	}

	/**
	 * Returns "-1" when the action is missing or the post fails. Otherwise it returns the
	 * CurrentVolume output string unparsed.
	 */
	public final String getVolume() {
		Action action = null;
		final String channel = "Master";

		if ((action = this.renderingService.getAction("GetVolume")) == null) {
			VolumeControl.logger.log(Level.INFO, "GETVOLUME action not found");
			return "-1";
		}
		
		action.setArgumentValue("InstanceID", this.instanceId);
		action.setArgumentValue("Channel", channel);

		// try to execute
		if (!action.postControlAction()) return "-1";

		final ArgumentList outArgList = action.getOutputArgumentList();
		final String volume =
			outArgList.getArgument("CurrentVolume").getValue();

		return volume;
	}

	/**
	 * Unlike getVolume, the caller picks the channel. volume is sent as given.
	 */
	public final boolean setVolume(final String volume, final String channel) {
		Action action = null;
		
		if ((action = this.renderingService.getAction("SetVolume")) == null) {
			VolumeControl.logger.log(Level.INFO, "SETVOLUME action not found");
			return false;
		}

		action.setArgumentValue("InstanceID", this.instanceId);
		action.setArgumentValue("Channel", channel);
		action.setArgumentValue("DesiredVolume", volume);

		if (!action.postControlAction()) return false;

		return true;
	}

	/**
	 * Returns null when the service declares no Volume state variable. Otherwise it returns that
	 * variable's allowed range.
	 */
	public final AllowedValueRange getVolumeRange() {
	    AllowedValueRange range = null;
	    if (renderingService.getStateVariable("Volume") != null)
	        range =
	            renderingService.getStateVariable("Volume")
                    .getAllowedValueRange();
		return range;
	}
	
}
