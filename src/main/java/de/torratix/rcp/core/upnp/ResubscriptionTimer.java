/*
 * Retries the UPnP subscription of a renderer that lost its connection, using one repeating task
 * every five seconds. The running flag lets only one retry sequence run at a time. Each tick
 * escalates by attempt number (restart the control point, refresh the device lists, probe internet
 * reachability) and then tries subscribeServices. Success, or giving up after the fourth try,
 * calls reset, which cancels the Timer and creates a new one for the next sequence. Giving up also
 * reports the renderer as removed through RendererRegistry.
 */
package de.torratix.rcp.core.upnp;

import de.torratix.rcp.core.upnp.devices.MediaRenderer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Timer for UPnP subscription and connectivity checks
 * 
 */
public final class ResubscriptionTimer {

	private Timer timer;
	/**
	 * Attempt counter read by the timer thread; it starts at 0, so the first tick only tries to
	 * subscribe.
	 */
	private volatile int count = 0;
	private volatile boolean running;

	private static Logger logger;

	public ResubscriptionTimer() {
		logger = Logger.getLogger(getClass().getName());
		timer = new Timer();
		running = false;
	}

	public final synchronized void reset() {
		count = 0;
		running = false;
		timer.cancel();
		// A cancelled java.util.Timer cannot schedule tasks again, so a new one is created;
		// clearing running lets startResubscription begin a new sequence.
		timer = new Timer();
	}

	public final synchronized void startResubscription(final MediaRenderer renderer) {

		if (running) {
			return;
		}

		logger.log(Level.SEVERE,
				"UPnP Connection lost -> Starting ResubscriptionTimer\n");

		running = true;
		// The reachability probe runs on the caller's thread and can block up to its three-second
		// connect timeout while the monitor is held.
		checkOnlineStatus();

		timer.schedule(new TimerTask() {
			@Override
			public final void run() {

				if (renderer == null) {
					cancel();
					reset();
					return;
				}

				// Ticks with count 0 to 3 try to subscribe. count reaches 4 on the fifth tick,
				// about 25 seconds after start, and this branch then gives up.
				if (count > 3) {

					// Give up after four failed attempts
					cancel();

					if (renderer != null) {

						// Cut closed connection
						renderer.onError();

						// Report the device as removed
						RendererRegistry.getInstance().onDeviceRemoved(
								renderer.getDevice());

						UpnpController.getInstance();
						String info = UpnpController.getUpnpStack()
								.describeDevices();

						logger.log(
								Level.SEVERE,
										"ResubscriptionTimer failed 4 times, displaying Device not reachalbe\n");
						logger.log(
								Level.SEVERE,
										"SubscriptionInfo: "
												+ info
												+ " \n");
					}

					// reset runs inside the timer's own task; cancelling that Timer there prevents
					// any further ticks.
					reset();
					return;

				} else {

					UpnpController.getInstance();
					MediaControlPoint uPnPStack = UpnpController.getUpnpStack();

					// Try to resubscribe after 5 seconds
					if (count == 1) {
						uPnPStack.start();
						logger.log(
								Level.SEVERE,
										"ResubscriptionTimer (attempt: "
												+ count
												+ ") -> Restarting UpnpControlPoint");
					}
					if (count == 2) {
						uPnPStack.refreshDeviceLists();
					}
					if (count == 3) {
						checkOnlineStatus();
					}

					if (renderer != null) {

						String devName = renderer.getDisplayName();

						if (renderer.subscribeServices(uPnPStack)) {
							logger.log(Level.SEVERE,
									"ResubscriptionTimer -> Connection to " + devName
											+ " recovered\n");
							// On success reset clears count and running, so a later connection
							// loss starts again from attempt 0.
							cancel();
							reset();
							return;
						} else {
							logger.log(Level.SEVERE,
									"ResubscriptionTimer (attempt: " + count
											+ ") -> Failed to recover connection to "
											+ devName
											+ "\n");
						}
					}
				}
				count++;
			}
		}, 5000, 5000);
	}

	/**
	 * Only logs the outcome of a TCP connect to port 80 with a three-second timeout; nothing is
	 * returned to the caller.
	 */
	public static void checkOnlineStatus() {
		Socket socket = null;
		try {
			socket = new Socket();
			InetSocketAddress remote = new InetSocketAddress("vendor.example", 80);
			socket.connect(remote, 3000);

			logger.log(Level.SEVERE,
							"ResubscriptionTimer -> Testing Online Status: OK => www.vendor.example reachable\n");
		} catch (IOException e) {
			logger.log(
					Level.SEVERE,
							"ResubscriptionTimer -> Testing Online Status: no internet connection => www.vendor.example not reachable\n");
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
