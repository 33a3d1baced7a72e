/*
 * Recovers a lost renderer subscription with a timer task that first runs after 5 seconds and then
 * every 5 seconds. startRecovery allows one task at a time, guarded by recovering, and each run
 * escalates according to retryCount while trying to resubscribe the renderer. Once retryCount
 * passes 3, the renderer is flagged with onError, removed, and the control point's device list is
 * logged. reset() ends recovery after both success and give-up.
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

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;

public final class ConnectionMonitor {

    /**
     * Volatile because the timer thread reads and increments it while other threads may call
     * reset().
     */
    private volatile int retryCount = 0;
    private static Logger logger;
    /**
     * A cancelled java.util.Timer cannot schedule again, which is why reset() replaces it.
     */
    private Timer timer;
    private volatile boolean recovering;

    public ConnectionMonitor() {
        ConnectionMonitor.logger = Logger.getLogger(super.getClass().getName());
        this.timer = new Timer();
        this.recovering = false;
    }

    /**
     * Cancelling the timer drops every task scheduled on it. The fresh Timer lets a later
     * startRecovery schedule again.
     */
    public final synchronized void reset() {
        retryCount = 0;
        recovering = false;
        timer.cancel();
        timer = new Timer();
    }

    public final synchronized void startRecovery(final MediaRenderer renderer) {
        // Ignores repeat calls while a recovery is running, so only one retry task exists.
        if (recovering) return;

        ConnectionMonitor.logger.log(Level.SEVERE,
            "UPnP Connection lost -> Starting ResubscriptionTimer\n");
        recovering = true;
        // Logs reachability once at the start of recovery. The same check runs again on the fourth
        // pass.
        checkInternetConnection();

        timer.schedule(new TimerTask() {

            @Override
            public final void run() {

                if (renderer == null) {
                    // ResubscriptionTimer gets rid of itself
                    this.cancel();
                    reset();
                }

                RendererManager.getInstance().notifyRefresh();

                // retryCount goes 0, 1, 2, 3 over the first four runs. The fifth run sees 4 and
                // gives up.
                if (retryCount > 3) { // 4 attempts failed, stop retrying
                    this.cancel(); // ResubscriptionTimer gets rid of itself

                    if (renderer != null) {
                        renderer.onError();

                        RendererManager.getInstance().onDeviceRemoved(
                            renderer.getDevice());

                        // Builds an HTML-style summary of every device the control point knows,
                        // with its lease time and elapsed time.
                        String subscriptionInfo = new String();
                        final MediaControlPoint sc =
                            UpnpController.getInstance().getSearcher();
                        final DeviceList activeDevices = sc.getDeviceList();
                        final int deviceNumber = activeDevices.size();
                        subscriptionInfo +=
                            "<b>Device Num = " + deviceNumber + "</b><br/>";
                        for (int i = 0; i < deviceNumber; i++) {
                            final Device adevice = activeDevices.getDevice(i);
                            subscriptionInfo +=
                                "[" + i + "] " + adevice.getFriendlyName()
                                    + ", " + adevice.getLeaseTime() + ", "
                                    + adevice.getElapsedTime() + "<br/>";
                        }
                        ConnectionMonitor.logger
                            .log(
                                Level.SEVERE,
                                "ResubscriptionTimer failed 4 times, displaying Device not reachalbe\n");
                        ConnectionMonitor.logger.log(Level.SEVERE,
                            "SubscriptionInfo: " + subscriptionInfo + " \n");
                    }

                    // reset() clears recovering, so the increment at the end of this run is
                    // skipped.
                    reset();
                }
                else {
                    final MediaControlPoint sc =
                        UpnpController.getInstance().getSearcher();

                    // Escalation: pass 0 only resubscribes, pass 1 also restarts the control
                    // point, pass 2 refreshes the device lists, and pass 3 checks internet reachability.
                    if (retryCount == 1) {
                        sc.start();
                        ConnectionMonitor.logger.log(Level.SEVERE,
                            "ResubscriptionTimer (attempt: " + retryCount
                                + ") -> Restarting UpnpControlPoint");
                    }

                    if (retryCount == 2) {
                        sc.refreshDeviceLists();
                    }

                    if (retryCount == 3) {
                        checkInternetConnection();
                    }

                    // Each pass, including pass 0, ends with a resubscription attempt when a
                    // renderer was given.
                    if (renderer != null) {
                        final String deviceName = renderer.getDisplayName();
                        if (renderer.subscribe(sc)) {
                            ConnectionMonitor.logger.log(Level.SEVERE,
                                "ResubscriptionTimer -> Connection to "
                                    + deviceName + " recovered\n");
                            // Success stops this task and resets, so the next recovery starts
                            // counting from 0 again.
                            this.cancel();
                            reset();
                        }
                        else {
                            ConnectionMonitor.logger.log(Level.SEVERE,
                                "ResubscriptionTimer (attempt: " + retryCount
                                    + ") -> Failed to recover connection to "
                                    + deviceName + "\n");
                        }
                    }
                }
                // Counts only while still recovering. After a reset on this run, the count stays
                // at 0.
                if (recovering) retryCount++;

            }
        }, 5000, 5000);
    }

    /**
     * Tries a TCP connect to a fixed host on port 80 with a 3000 ms timeout. It only logs the
     * outcome and returns nothing.
     */
    public static void checkInternetConnection() {
        final Socket socket = new Socket();
        final InetSocketAddress socketAddress =
            new InetSocketAddress("vendor.example", 80);
        try {
            try {

                socket.connect(socketAddress, 3000);
                ConnectionMonitor.logger.log(Level.SEVERE,
                    "ResubscriptionTimer -> Testing Online Status: OK => www.vendor.example reachable\n");
            }
            catch (final IOException e) {
                ConnectionMonitor.logger.log(Level.SEVERE,
                    "ResubscriptionTimer -> Testing Online Status: no internet connection => www.vendor.example not reachable\n");
            }
        }
        finally {
            try {
                // Closing in finally releases the socket whether the connect succeeded or failed.
                // Errors from close are ignored.
                socket.close();
            }
            catch (final IOException e) {

            }
        }

    }
}
