package de.torratix.rcp.core.upnp;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.AllowedValueRange;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

/**
 * Wrapper around the UPnP RenderingControl service of a device, used for
 * mute and volume control.
 * 
 */
public final class RenderingControlService {

	/**
	 * This is null when the device lacks RenderingControl:1. All actions dereference it, so
	 * bindDevice must have succeeded first.
	 */
	private Service renderingService;
	private String instanceId;

	private static Logger logger;

	// //////////////////////////////////////////////
	// Constructor
	// //////////////////////////////////////////////

	public RenderingControlService() {
		super();
		// The logger is static but is reassigned by every construction.
		logger = Logger.getLogger(getClass().getName());
		// instance 0
		instanceId = "0";
	}

	/**
	 * Constructor containing a reference to the according device
	 * 
	 * @param dev
	 *            Device
	 */
	public RenderingControlService(Device dev) {
		this();
		bindDevice(dev);
	}

	/**
	 * Binds a Device to the current media renderer instance
	 * 
	 * @param dev
	 *            Device to bind
	 * @return Whether the device was successfully bound
	 */
	public final boolean bindDevice(Device dev) {

		renderingService = dev
				.getService("urn:schemas-upnp-org:service:RenderingControl:1");

		if (renderingService != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the Service according to the RenderingControllService UPnP
	 * standard
	 * 
	 * @return Service
	 */
	public final Service getService() {
		return renderingService;
	}

	/**
	 * Returns the services subscriptionId
	 * 
	 * @return String
	 */
	public final String getSID() {
		return renderingService.getSID();
	}

	// //////////////////////////////////////////////
	// Mute
	// //////////////////////////////////////////////

	public final boolean setMute(String desiredMute) {

		Action setMuteAction = renderingService.getAction("SetMute");
		if (setMuteAction == null) {
			logger.log(Level.INFO,
					"SETMUTE action not found");
			return false;
		}

		setMuteAction.setArgumentValue("InstanceID", instanceId);
		setMuteAction.setArgumentValue("Channel", "Master");
		// The value is passed to the device as given, without conversion.
		setMuteAction.setArgumentValue("DesiredMute", desiredMute);
		return setMuteAction.postControlAction();
	}
	


	// //////////////////////////////////////////////
	// Volume
	// //////////////////////////////////////////////

	public final String getVolume() {

		Action getVolumeAction = renderingService.getAction("GetVolume");
		if (getVolumeAction == null) {
			logger.log(Level.INFO,
					"GETVOLUME action not found");
			// "-1" signals a missing action or a failed request. Callers must check for it before
			// parsing the result as a number.
			return "-1";
		}
		getVolumeAction.setArgumentValue("InstanceID", instanceId);
		getVolumeAction.setArgumentValue("Channel", "Master");
		if (getVolumeAction.postControlAction() == false) {
			return "-1";
		}
		ArgumentList outArgList = getVolumeAction.getOutputArgumentList();
		String volume = outArgList.getArgument("CurrentVolume").getValue();

		return volume;
	}
	

	/**
	 * The channel is supplied by the caller, whereas setMute and getVolume always use "Master".
	 */
	public final boolean setVolume(String desiredVolume, String channel) {

		Action setVolumeAction = renderingService.getAction("SetVolume");

		if (setVolumeAction == null) {
			logger.log(Level.INFO,
					"SETVOLUME action not found");
			return false;
		}

		setVolumeAction.setArgumentValue("InstanceID", instanceId);
		setVolumeAction.setArgumentValue("Channel", channel);
		setVolumeAction.setArgumentValue("DesiredVolume", desiredVolume);

		return setVolumeAction.postControlAction();
	}

	public final AllowedValueRange getVolumeRange() {
		AllowedValueRange range = null;
		// Returns null when the service declares no Volume state variable.
		if (renderingService.getStateVariable("Volume") != null) {
			range = renderingService.getStateVariable("Volume")
					.getAllowedValueRange();
		}
		return range;
	}
}
