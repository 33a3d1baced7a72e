/*
 * Repeats volume steps on the selected renderer while a control is held down, first at a slow rate
 * and then at a fast one. startPeriodicSend begins steps 250 ms after the call, one every 150 ms.
 * On the eighth run it swaps in a new Timer running every 50 ms through startFastSend. reset and
 * stopSending end the hold and send the final volume. The count, the running flag and the last
 * send time are static, so all instances share them.
 */
package de.torratix.rcp.core.util;

import de.torratix.rcp.core.upnp.RendererRegistry;
import de.torratix.rcp.core.upnp.devices.MediaRenderer;

import java.util.Timer;
import java.util.TimerTask;

public final class RendererCommandTimer {
    private Timer timer = new Timer();
    /**
     * Counts the slow-rate runs since the last start. The switch to the fast rate happens when it
     * reaches 8.
     */
    private static volatile int count = 0;
    
    private static volatile boolean running = false;
    
    public static boolean isRunning() {
        return running;
    }
    
    /**
     * Time of the last step that also updated the GUI. The value -1 makes the next step update it.
     */
    private static volatile long lastSendTime = -1;
    
    public static void sendCommand(int direction, String channel) {
        
        MediaRenderer renderer = RendererRegistry.getInstance().getSelectedRenderer();
        
        if ( renderer == null ) {
            return;
        }
        
        // The GUI is updated at most once per 500 ms, and a lastSendTime of -1 makes the first
        // step update it. A direction of 0 lowers the volume, and any other value raises it.
        boolean updateGui = (System.currentTimeMillis() - lastSendTime) > 500;
        
        if ( direction == 0 ) {
            renderer.volumeDown(channel, updateGui);
        } else {
            renderer.volumeUp(channel, updateGui);
        }
        
        // The time is stored only for steps that update the GUI, so the 500 ms window starts from
        // the last GUI update.
        if ( updateGui ) {
            lastSendTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Clears the running flag and sends the current volume once. It does not cancel the timer;
     * reset does that.
     */
    public static void stopSending(boolean decrease, String channel) {
        running = false;
        
        sendToRenderer(channel);
    }
    
    private static void sendToRenderer(String channel) {
        
        MediaRenderer renderer = RendererRegistry.getInstance().getSelectedRenderer();
        
        if ( renderer == null ) {
            return;
        }
        
        renderer.sendVolume(channel);
    }
    
    /**
     * Cancels any repeat, slow or fast, by replacing the Timer, clears the shared state, and sends
     * the final "Master" volume.
     */
    public final void reset() {
        count = 0;
        running = false;
        // The lock makes the swap atomic with respect to the slow task's switch to the fast rate,
        // which replaces the timer under the same lock.
        synchronized (this) {
            timer.cancel();
            timer = new Timer();
        }
        lastSendTime = -1;
        
        sendToRenderer("Master");
    }

    /**
     * The first step runs 250 ms after the call and then every 150 ms. The eighth step comes at
     * 250 + 7 × 150 = 1300 ms, and the fast timer takes over from there.
     */
    public final void startPeriodicSend(final int direction) {
        count = 0;
        running = true;
        lastSendTime = -1;
        final Timer periodicTimer = this.timer;
        
        // after 8 slow repeats, switch over to the fast repeat rate
        this.timer.schedule(new TimerTask() {
            
            @Override
            public void run() {
                count++;
                
                if ( count == 8 ) {
                    synchronized (RendererCommandTimer.this) {
                        periodicTimer.cancel();
                        // If reset has already replaced the timer, the fast rate is not started,
                        // so a released control does not keep sending.
                        if ( timer == periodicTimer ) {
                            timer = new Timer();
                            startFastSend(direction);
                        }
                    }
                }
                
                sendCommand(direction, "Master");
                
            }
        }, 250, 150);
        
    }
    
    /**
     * Runs on whichever Timer is current when called. Steps begin at once and repeat every 50 ms
     * until that Timer is cancelled.
     */
    public final void startFastSend(final int direction) {
        
        this.timer.schedule(new TimerTask() {
            
            @Override
            public void run() {
                sendCommand(direction, "Master");
            }
        }, 0, 50);
    }
    
    /**
     * Single steps for one press: 0 lowers the volume and 1 raises it, both on the "Master"
     * channel.
     */
    public static void sendStepDown() {
        sendCommand(0, "Master");
    }
    
    public static void sendStepUp() {
        sendCommand(1, "Master");
    }

}
