package stubs.device;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.control.ActionListener;

/**
 * Stand-in for the maker's network audio device, for tries and tests on a machine without one.
 * A UPnP MediaRenderer (served cybergarage stack; descriptions in
 * {@code src/main/resources/stubs/device}) whose manufacturerURL makes the program take it for
 * the maker's device, with AVTransport and RenderingControl answering from the state kept here
 * and a presentationURL on its own address, where {@link TunnelServer} answers the TCP tunnel.
 * Volume (the master volume index, 0 = -80 dB ... 80 = 0 dB) and mute are the tunnel's; a change
 * from either side goes out as a RenderingControl LastChange event, transport changes as an
 * AVTransport one. Tracks do not end by themselves. Each request is printed.
 * <p>
 * Usage: {@code java stubs.device.DeviceStandIn ADDRESS [TUNNEL-PORT [MODEL]]} (defaults 54321,
 * DNP). The cybergarage stack skips loopback interfaces and SSDP needs multicast, so ADDRESS must
 * be on another interface: run.sh makes one in a private network namespace.
 */
public final class DeviceStandIn implements ActionListener {

	private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
	private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";

	private final Device device = new Device();
	private final TunnelServer tunnel;
	/** sends the events after the action's answer, in order */
	private final ExecutorService events = Executors.newSingleThreadExecutor();
	private String transportState = "NO_MEDIA_PRESENT";
	private String uri = "";
	private String metaData = "";
	private String nextUri = "";
	private String nextMetaData = "";
	private String playMode = "NORMAL";
	/** play position in ms up to playingSince; while playing the time since then counts on */
	private long positionMs = 0;
	private long playingSince = 0;

	public static void main(String[] args) throws Exception {
		HostInterface.setInterface(args[0]);
		new DeviceStandIn(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 54321, args.length > 2 ? args[2] : "DNP");
	}

	private DeviceStandIn(String address, int port, String model) throws Exception {
		device.loadDescription(read("description.xml"));
		device.getService(AVT).loadSCPD(read("AVTransport.xml"));
		device.getService(RC).loadSCPD(read("RenderingControl.xml"));
		device.setModelName(model);
		device.setPresentationURL("http://" + address + "/");
		device.setActionListener(this);
		tunnel = new TunnelServer(this, address, port, model);
		setTransportState(transportState);
		renderingChanged(tunnel.getVolume(), tunnel.isMuted());
		device.start();
		System.out.println("stand-in " + model + ": http://" + address + ":" + device.getHTTPPort() + "/description.xml, tunnel " + address + ":" + port);
		tunnel.run();
	}

	private static String read(String name) throws IOException {
		return new String(DeviceStandIn.class.getResourceAsStream(name).readAllBytes(), StandardCharsets.UTF_8);
	}

	@Override
	public synchronized boolean actionControlReceived(Action action) {
		ArgumentList in = action.getInputArgumentList();
		StringBuilder line = new StringBuilder("UPnP " + action.getName());
		for (int i = 0; i < in.size(); i++) {
			line.append(' ').append(in.getArgument(i).getName()).append('=').append(in.getArgument(i).getValue());
		}
		System.out.println(line);
		switch (action.getName()) {
		case "GetVolume":
			action.setArgumentValue("CurrentVolume", tunnel.getVolume());
			break;
		case "SetVolume":
			tunnel.setVolume(action.getArgumentIntegerValue("DesiredVolume"));
			break;
		case "GetMute":
			action.setArgumentValue("CurrentMute", tunnel.isMuted() ? "1" : "0");
			break;
		case "SetMute":
			tunnel.setMuted(action.getArgumentValue("DesiredMute").matches("1|true"));
			break;
		case "SetAVTransportURI":
			uri = action.getArgumentValue("CurrentURI");
			metaData = action.getArgumentValue("CurrentURIMetaData");
			positionMs = 0;
			setTransportState(transportState.equals("NO_MEDIA_PRESENT") ? "STOPPED" : transportState);
			break;
		case "SetNextAVTransportURI":
			nextUri = action.getArgumentValue("NextURI");
			nextMetaData = action.getArgumentValue("NextURIMetaData");
			break;
		case "Play":
			setTransportState("PLAYING");
			break;
		case "Pause":
			setTransportState("PAUSED_PLAYBACK");
			break;
		case "Stop":
			setTransportState("STOPPED");
			positionMs = 0;
			break;
		case "Seek":
			positionMs = 1000L * seconds(action.getArgumentValue("Target"));
			playingSince = System.currentTimeMillis();
			break;
		case "SetPlayMode":
			playMode = action.getArgumentValue("NewPlayMode");
			break;
		case "GetTransportInfo":
			action.setArgumentValue("CurrentTransportState", transportState);
			action.setArgumentValue("CurrentTransportStatus", "OK");
			action.setArgumentValue("CurrentSpeed", "1");
			break;
		case "GetPositionInfo":
			long s = position() / 1000;
			String time = String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
			Matcher duration = Pattern.compile("duration=\"([0-9:.]+)\"").matcher(metaData);
			action.setArgumentValue("Track", uri.isEmpty() ? 0 : 1);
			action.setArgumentValue("TrackDuration", duration.find() ? duration.group(1) : "NOT_IMPLEMENTED");
			action.setArgumentValue("TrackMetaData", metaData);
			action.setArgumentValue("TrackURI", uri);
			action.setArgumentValue("RelTime", time);
			action.setArgumentValue("AbsTime", time);
			action.setArgumentValue("RelCount", Integer.MAX_VALUE);
			action.setArgumentValue("AbsCount", Integer.MAX_VALUE);
			break;
		default:
			return false;
		}
		return true;
	}

	private long position() {
		return positionMs + (transportState.equals("PLAYING") ? System.currentTimeMillis() - playingSince : 0);
	}

	/** "H:MM:SS" (fractions dropped) to seconds */
	private static int seconds(String time) {
		int s = 0;
		for (String part : time.split("\\.")[0].split(":")) {
			s = s * 60 + Integer.parseInt(part);
		}
		return s;
	}

	private void setTransportState(String state) {
		positionMs = position();
		playingSince = System.currentTimeMillis();
		transportState = state;
		lastChange(AVT, "AVT", "<TransportState val=\"" + state + "\"/><TransportStatus val=\"OK\"/>");
	}

	/** Called by the tunnel whenever volume or mute change. */
	void renderingChanged(int volume, boolean muted) {
		lastChange(RC, "RCS", "<Volume channel=\"Master\" val=\"" + volume + "\"/><Mute channel=\"Master\" val=\"" + (muted ? 1 : 0) + "\"/>");
	}

	private void lastChange(String service, String kind, String values) {
		String event = "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/" + kind + "/\"><InstanceID val=\"0\">" + values + "</InstanceID></Event>";
		events.execute(() -> device.getService(service).getStateVariable("LastChange").setValue(event));
	}

	/** Restart after a new network profile: leave the network and announce anew. */
	void restart() throws InterruptedException {
		device.byebye();
		Thread.sleep(3000);
		device.announce();
	}
}
