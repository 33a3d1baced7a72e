package de.torratix.rcp.core.upnp;

import de.torratix.rcp.core.upnp.devices.MediaRenderer;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

/**
 * Wraps the AVTransport:1 service of one device. Every action targets instance id "0".
 */
public class AvTransport {
	private String instanceId = "0";
	private Service service;
	private MediaRenderer.PlayState playState = MediaRenderer.PlayState.STOPPED;
	private static Logger logger = Logger.getLogger(AvTransport.class.getName());

	public AvTransport() {

	}

	public AvTransport(Device device) {
		this();
		// The logger must be set before attach, which logs a missing service.
		logger = Logger.getLogger(this.getClass().getName());
		attach(device);
	}
	
	/**
	 * Returns false when the device lacks the service. Apart from getSid and setNextUri, every
	 * action requires a successful attach.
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
		return (service != null)? service.getSID() : "";
	}

	public final Service getService() {
		return service;
	}

	public boolean setUri(String currentUri, String xmlString) {
		Action Action = service.getAction("SetAVTransportURI");
		if (Action == null) {
			logger.log(Level.INFO,"SetAVTransportURI action not found");
			return false;
		}

		Action.setArgumentValue("InstanceID", instanceId );
		Action.setArgumentValue("CurrentURI", currentUri);
		Action.setArgumentValue("CurrentURIMetaData", xmlString);

		return Action.postControlAction();
	}

	/**
	 * In async mode, waits 500 ms on the calling thread before sending, and ignores interrupts.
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
		Action Action = service.getAction("SetNextAVTransportURI");
		if (Action == null) {
			logger.log(Level.INFO,"SetNextAVTransportURI action not found");
			return false;
		}

		Action.setArgumentValue("InstanceID", instanceId);
		Action.setArgumentValue("NextURI", nextUri);
		Action.setArgumentValue("NextURIMetaData", xmlString);


		return Action.postControlAction();
	}

	public boolean play() {
		Action Action = service.getAction("Play");
		if (Action == null) {
			logger.log(Level.INFO,"PLAY action not found");
			return false;
		}

		Action.setArgumentValue("InstanceID", instanceId );
		Action.setArgumentValue("Speed", "1");

		return Action.postControlAction();
	}
	
	/**
	 * Waits 2500 ms between SetAVTransportURI and Play. An interrupt during the wait returns false
	 * and Play is never sent.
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
		Action Action = service.getAction("Stop");
		if (Action == null) {
			logger.log(Level.INFO,"STOP action not found");
			return false;
		}

		Action.setArgumentValue("InstanceID", instanceId);

		return Action.postControlAction();
	}

	public boolean pause() {
		Action Action = service.getAction("Pause");
		if (Action == null) {
			return false;
		}
		Action.setArgumentValue("InstanceID", instanceId);

		return Action.postControlAction();
	}

	/**
	 * Reports only whether the post succeeded; output arguments are not read.
	 */
	public boolean getTransportInfo() {
		Action Action = service.getAction("GetTransportInfo");
		if (Action == null) {
			return false;
		}
		Action.setArgumentValue("InstanceID", instanceId);

		return Action.postControlAction();
	}
	
	/**
	 * Returns null both when the action is missing and when the post fails.
	 */
	public ArgumentList getPositionInfo() {
		Action Action = service.getAction("GetPositionInfo");
		if (Action == null) {
			return null;
		}
		Action.setArgumentValue("InstanceID", instanceId);

		if (!Action.postControlAction()) {
			logger.log(Level.INFO,"GetPositionInfo action not found");
			return null;
		}
		else {
			return Action.getOutputArgumentList();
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
		
		// The target is read as a relative time within the current track in the AVTransport
		// format, for example "0:01:30".
		String control = "REL_TIME";
		Action Action = service.getAction("Seek");
		if (Action == null) {
			logger.log(Level.INFO,"SetAVTransportURI action not found");
			return false;
		}

		Action.setArgumentValue("InstanceID", instanceId);
		Action.setArgumentValue("Unit", control);
		Action.setArgumentValue("Target", value);

		return Action.postControlAction();
	}
	
	/**
	 * Setzt den Abspielmodus
	 * 
	 * @param value
	 *            neuer Abspielmodus
	 * @return true, wenn die Aktion erfolgreich ausgeführt wurde
	 */
	public final boolean setPlayMode(final String value) {

		Action Action = service.getAction("SetPlayMode");
		if (Action == null) {
			logger.log(Level.INFO,"SetPlayMode action not found");
			return false;
		}

		Action.setArgumentValue("InstanceID", instanceId);
		Action.setArgumentValue("NewPlayMode", value);
		return Action.postControlAction();
	}
}
