/*
 * Drives the AVTransport:1 service of a UPnP media renderer through the CyberLink for Java control
 * point API. attach looks up the service on a device and stores it. Each command then fetches its
 * named action from that service, fills InstanceID with the fixed instance plus its own arguments,
 * and posts the request synchronously, returning whether it succeeded. Callers must attach
 * successfully first, because most commands use the stored service without checking it.
 */
package de.torratix.rcp.core.upnp;

import de.torratix.rcp.core.upnp.devices.MediaRenderer;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

public class AvTransport {
	/**
	 * Sent as the InstanceID argument of every action this class posts.
	 */
	private String instanceId = "0";
	private Service service;
	private MediaRenderer.PlayState playState = MediaRenderer.PlayState.STOPPED;
	private static Logger logger = Logger.getLogger(AvTransport.class.getName());

	public AvTransport() {

	}

	public AvTransport(Device device) {
		this();
		// The logger is static, so this replaces it for every instance, named after the runtime
		// class.
		logger = Logger.getLogger(this.getClass().getName());
		attach(device);
	}
	
	/**
	 * Returns false and leaves service null when the device has no AVTransport:1 service; a later
	 * successful call overwrites any earlier service.
	 */
	public boolean attach(Device device) {
		service = device.getService("urn:schemas-upnp-org:service:AVTransport:1");
		if (service == null) {
			logger.log(Level.INFO,"SERVICE_TYPE_AVTRANSPORT action not found");
			return false;
		}
		return true;
	}

	public final String getSid() {
		// Yields an empty string rather than null before a service is attached.
		return (service != null)? service.getSID() : "";
	}

	public final Service getService() {
		return service;
	}

	public boolean setUri(String currentUri, String xmlString) {
		Action action = service.getAction("SetAVTransportURI");
		if (action == null) {
			logger.log(Level.INFO,"SetAVTransportURI action not found");
			return false;
		}

		action.setArgumentValue("InstanceID", instanceId );
		action.setArgumentValue("CurrentURI", currentUri);
		action.setArgumentValue("CurrentURIMetaData", xmlString);

		// Blocks until the device answers; false covers both transport errors and a fault
		// response.
		return action.postControlAction();
	}

	/**
	 * async only adds a 500 ms pause before sending, and an interrupt during that pause is
	 * ignored; unlike setUri, this checks for a missing service and returns false.
	 */
	public boolean setNextUri(String nextUri, String xmlString, boolean async) {
		if (async) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		if (service == null) {
			return false;
		}
		Action action = service.getAction("SetNextAVTransportURI");
		if (action == null) {
			logger.log(Level.INFO,"SetNextAVTransportURI action not found");
			return false;
		}

		action.setArgumentValue("InstanceID", instanceId);
		action.setArgumentValue("NextURI", nextUri);
		action.setArgumentValue("NextURIMetaData", xmlString);


		return action.postControlAction();
	}

	public boolean play() {
		Action action = service.getAction("Play");
		if (action == null) {
			logger.log(Level.INFO,"PLAY action not found");
			return false;
		}

		action.setArgumentValue("InstanceID", instanceId );
		// Speed "1" requests normal-rate playback.
		action.setArgumentValue("Speed", "1");

		return action.postControlAction();
	}
	
	/**
	 * Sends the URI, waits 2.5 s, then plays, so the caller blocks at least 2.5 s plus two round
	 * trips; play is skipped if setUri fails or the pause is interrupted.
	 */
	public boolean setUriAndPlay(String currentUri, String xmlString){
		boolean retValue = setUri(currentUri, xmlString);
		if (!retValue) return false;
		
		try {
			Thread.sleep(2500);
		} catch (InterruptedException e) {
			return false;
		}
		return play();
	}

	public boolean stop() {
		Action action = service.getAction("Stop");
		if (action == null) {
			logger.log(Level.INFO,"STOP action not found");
			return false;
		}

		action.setArgumentValue("InstanceID", instanceId);

		return action.postControlAction();
	}

	public boolean pause() {
		Action action = service.getAction("Pause");
		if (action == null) {
			return false;
		}
		action.setArgumentValue("InstanceID", instanceId);

		return action.postControlAction();
	}

	/**
	 * Only success is reported; the output arguments stay on the action object and are not
	 * returned.
	 */
	public boolean getTransportInfo() {
		Action action = service.getAction("GetTransportInfo");
		if (action == null) {
			return false;
		}
		action.setArgumentValue("InstanceID", instanceId);

		return action.postControlAction();
	}
	
	/**
	 * Returns the action's output arguments, or null when the action is missing or the request
	 * fails.
	 */
	public ArgumentList getPositionInfo() {
		Action action = service.getAction("GetPositionInfo");
		if (action == null) {
			return null;
		}
		action.setArgumentValue("InstanceID", instanceId);

		if (!action.postControlAction()) {
			logger.log(Level.INFO,"GetPositionInfo action not found");
			return null;
		}
		else {
			return action.getOutputArgumentList();
		}
	}

	public boolean stopPlayback() {
		return stop();
	}

	public boolean pausePlayback() {
		return pause();
	}
	
	/**
	 * Legt den Startpunkt innerhalb eines Items fest
	 * 
	 * @param value
	 *            Zeitpunkt
	 * @return true, wenn die Aktion erfolgreich ausgeführt wurde
	 */
	public final boolean seek(final String value) {
		
		// REL_TIME makes Target a time offset from the start of the current track, in the H:MM:SS
		// form the AVTransport standard uses.
		String control = "REL_TIME";
		Action action = service.getAction("Seek");
		if (action == null) {
			logger.log(Level.INFO,"SetAVTransportURI action not found");
			return false;
		}

		action.setArgumentValue("InstanceID", instanceId);
		action.setArgumentValue("Unit", control);
		action.setArgumentValue("Target", value);

		return action.postControlAction();
	}
	
	/**
	 * Setzt den Abspielmodus
	 * 
	 * @param value
	 *            neuer Abspielmodus
	 * @return true, wenn die Aktion erfolgreich ausgeführt wurde
	 */
	public final boolean setPlayMode(final String value) {

		Action action = service.getAction("SetPlayMode");
		if (action == null) {
			logger.log(Level.INFO,"SetPlayMode action not found");
			return false;
		}

		action.setArgumentValue("InstanceID", instanceId);
		// The mode string is passed to the renderer unchecked; the renderer decides whether it is
		// valid.
		action.setArgumentValue("NewPlayMode", value);
		return action.postControlAction();
	}
}
