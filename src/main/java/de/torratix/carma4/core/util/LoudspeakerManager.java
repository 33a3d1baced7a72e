package de.torratix.carma4.core.util;

import com.fazecast.jSerialComm.SerialPort;

import de.torratix.carma4.core.data.ksd.KsdLoudspeaker;
import de.torratix.tools.SystemTools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This class is responsible for finding all active loudspeakers so that they can
 * be identified by the front-end and communicated with via the program.
 */
public final class LoudspeakerManager {

	private LinkedHashMap loudspeakers;
	/**
	 * 0x1c200 is 115200 baud; together with the other values this gives 115200 8N1.
	 */
	private static int baudRate = 0x1c200, dataBits = 0x8, stopBits = 1, parity = 0;
	private static Logger logger;
	private boolean isDebugMode;
        
	private static LoudspeakerManager instance = null;
	
	/**
	 * The first call constructs the manager, which scans all ports.
	 */
	public static LoudspeakerManager getInstance() {
		if(instance == null) {
			instance = new LoudspeakerManager();
		} 
		return instance;
	}
			
	 /**
	  * Each construction replaces the shared instance and scans the ports again.
	  */
	 public LoudspeakerManager() {
		logger = Logger.getLogger(getClass().getName());
		this.loudspeakers = new LinkedHashMap<String,KsdLoudspeaker>();
		instance = this;
		
		// always have a default speaker
		KsdLoudspeaker dummySpeaker = new KsdLoudspeaker();
		// The "-" key matches the placeholder name that getConnectedPortNames returns when no port
		// has a speaker.
		loudspeakers.put("-", dummySpeaker);
		scanPorts();
	}
	
	/**
	 * Port parameters are set before opening; true if the port is open afterwards.
	 */
	private boolean testConnection(SerialPort commPort) {
		commPort.setComPortParameters(baudRate, dataBits, stopBits, SerialPort.NO_PARITY);
		commPort.openPort();
		return commPort.isOpen();
	}
	
	/**
	 * Keys must stay the same from one scan to the next, because scanPorts finds known speakers by
	 * them. Returns null for ports to skip.
	 */
	private String describePort(SerialPort port) {

		// first look for port types and make sure which are serial
		String serialId = port.toString();
		String portName = port.getSystemPortName(); // tty200, serial etc, needed for mac
		
		if (SystemTools.getOperatingSystem().equals(SystemTools.OS_LIST.MAC) && ((!portName.contains("serial")) || portName.startsWith("tty"))) {
			// if mac, ignore ports not containing "serial" or beginning with tty
			return null;
		}
			
		
		// show the dongle's USB-COM232 adapter under a readable name
		if(serialId.contains("USB-COM232 Plus2")) {
			serialId = serialId.replace("USB-COM232 Plus2", "KSD-Dongle COM-Port");
		}
		serialId = port.getSystemPortName() + " (" + serialId + ")";
		return serialId;
	}

	/**
	 * New ports get a speaker, and known speakers without a port get theirs back. Entries are
	 * never removed, even when their port is gone.
	 */
	public final void scanPorts() {

		// fetch the available ports using jSerialComm lib function
		SerialPort[] ports = SerialPort.getCommPorts();
		if(ports.length > 0) {
		for(SerialPort port : ports) {
			
			String serialId = describePort(port);
			if(serialId == null ) {
				continue;
			}
			KsdLoudspeaker loudspeaker = (KsdLoudspeaker) loudspeakers.get(serialId); // returns null if not found
			if(loudspeaker == null) { // then open the port and add a speaker for it to the map
				testConnection(port);
				KsdLoudspeaker k1600 = new KsdLoudspeaker(port);
				// the linked map preserves the order in which the speakers were added
				loudspeakers.put(serialId, k1600);
			} else if(loudspeaker.getConnectionState() == KsdLoudspeaker.KsdConnectionState.NO_PORT_FOUND) {
				// attempt to open the port
				testConnection(port);
				loudspeaker.setComPort(port);
			}
		}
		
		// This is the same map, not a copy; the loop fails if the map changes while it runs.
		LinkedHashMap speakersCopy = loudspeakers;
		
		// after all ports have been added, each speaker with a communication port
		// syncs its own values
		for(Object key : speakersCopy.keySet()) { 
	    	KsdLoudspeaker speaker = (KsdLoudspeaker) (loudspeakers.get(key));
			if(speaker.getConnectionState() != KsdLoudspeaker.KsdConnectionState.NO_PORT_FOUND) {
	    		speaker.syncLoudspeakerValues();
	    	}
		}
	  }
	}
	
	/**
	 * Returns null for unknown keys; "-" gives the placeholder speaker.
	 */
	public final KsdLoudspeaker getLoudspeaker(Object key) {
		// only return a loudspeaker if it is found within the container
		if(loudspeakers.containsKey(key)) {
			return (KsdLoudspeaker) loudspeakers.get(key);
		}
		return null;
	}
	
	/**
	 * This also reaches the placeholder and speakers without a port.
	 */
	public final void stopAll() {
		for(Object key : loudspeakers.keySet()) {
			KsdLoudspeaker speaker = (KsdLoudspeaker) loudspeakers.get(key);
			speaker.stop();
		}
	}
	
	/**
	 * Never returns an empty array: "-" stands in when no speaker has a port.
	 */
	public final String[] getConnectedPortNames() {
		
		SerialPort[] ports = SerialPort.getCommPorts();
	
		if(ports.length > 0) {
	
			ArrayList<String> actualPorts = new ArrayList<String>();
			for(String key : (Set<String>) loudspeakers.keySet()) {
				KsdLoudspeaker speaker = (KsdLoudspeaker) loudspeakers.get(key);
				if(speaker.getConnectionState() != KsdLoudspeaker.KsdConnectionState.NO_PORT_FOUND)  {
					actualPorts.add(key);
				}
			}
			// only return keys of speakers with a port
			String[] deviceList;
			if(actualPorts.size() > 0) {
				deviceList = actualPorts.toArray(new String[actualPorts.size()]);
			} else {
				deviceList = new String[]{"-"};
			}
			return deviceList;
		} else {
			// no devices found
			return new String[]{"-"};
		}
	}
	
	public final void syncAll() {
		for(Object key : loudspeakers.keySet()) {
			KsdLoudspeaker speaker = (KsdLoudspeaker) (loudspeakers.get(key));
			if(speaker.getConnectionState() != KsdLoudspeaker.KsdConnectionState.NO_PORT_FOUND) {
				speaker.syncLoudspeakerValues();
			}
		}
	}
	
}
