package de.torratix.rcp.core.util;

import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.upnp.devices.MediaRenderer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Sendet bei gedrückter Taste fortlaufend Lautstärkeänderungen an den
 * ausgewählten Renderer. Der erste Timer startet nach 250ms und sendet dann
 * alle 150ms. Nach 8 Wiederholungen wird auf einen Timer mit 50ms Intervall umgeschaltet.
 */
public class VolumeController
{
    /**
     * State is static and shared by every instance, so the throttle in sendVolume also covers the
     * single steps from sendStepDown and sendStepUp, which each use a new instance.
     */
    private static volatile int repeatCount = 0;
    private static volatile long lastSendTime = -1;
    private static volatile boolean active = false;
    
    private Timer timer = new Timer();
    
    public static boolean isActive() {
        return active;
    }
    
    public static void stopSending(boolean includePlaylist, String target) {
        active = false;
        notifyRenderer(target);
    }
    
    // Bricht alle laufenden Timer ab und setzt den Zustand zurück
    public final void resetState() {
        repeatCount = 0;
        active = false;
        // A cancelled Timer cannot schedule again, so a fresh one is created for the next
        // startRepeating.
        synchronized (this) {
            timer.cancel();
            timer = new Timer();
        }
        lastSendTime = -1;
        
        notifyRenderer("Master");
    }
    
    private static void notifyRenderer(String target) {
        // With no selected renderer nothing is sent.
        MediaRenderer renderer = RendererManager.getInstance().getSelectedRenderer();
        
        if(renderer == null) return;
        
        renderer.sendVolume(target);
    }
    
    /**
     * Initiiert das kontinuierliche Senden von Lautstärkeänderungen. 
     * 
     * Erster Timer: 250ms Verzögerung, danach alle 150ms.
     * Bei der 8. Wiederholung: Wechsel auf den Timer mit 50ms Intervall.
     */
    public final void startRepeating(int direction) {
        
        VolumeController.repeatCount = 0;
        VolumeController.active = true;
        VolumeController.lastSendTime = -1;
        final Timer repeatTimer = this.timer;
        
        this.timer.schedule(new TimerTask()
        {
            @Override
            public final void run()
            {
                VolumeController.repeatCount++;
                
                // The eighth tick comes 250 + 7 × 150 = 1300 ms after the start. This task stops
                // and the 50 ms sender takes over, and this tick still sends below.
                if(VolumeController.repeatCount == 8)
                {
                    synchronized (VolumeController.this) {
                        repeatTimer.cancel();
                        // After a resetState the fast sender is not started.
                        if (VolumeController.this.timer == repeatTimer) {
                            VolumeController.this.timer = new Timer();
                            VolumeController.this.scheduleSend(direction);
                        }
                    }
                }
                
                VolumeController.this.sendVolume(direction, "Master");
            }
        }, 250L, 150L);
    }
    
    /**
     * Der schnelle Timer für Lauter/Leiser mit 50ms Intervall.
     */
    public final void scheduleSend(int direction)
    {
        this.timer.schedule(new TimerTask()
        {
            @Override
            public final void run()
            {
                VolumeController.this.sendVolume(direction, "Master");
            }
        }, 0L, 50L);
    }
    
    public final void sendVolume(int direction, String target)
    {
        MediaRenderer renderer = RendererManager.getInstance().getSelectedRenderer();
        
        if(renderer != null)
        {
            // Ob seit dem letzten Senden mehr als 100ms vergangen sind
            boolean canSend = (System.currentTimeMillis() - VolumeController.lastSendTime) > 100L;


            // Direction 0 lowers the volume and any other value raises it.
            if(direction == 0)
            {
                renderer.volumeDown(target, canSend);
            }
            else
            {
                renderer.volumeUp(target, canSend);
            }


            // The renderer gets every step, but the timestamp only moves when canSend was true.
            if(canSend)
            {
                VolumeController.lastSendTime = System.currentTimeMillis();
            }
        }
    }
    
    // Externe Aufruf-Punkte für einzelne Lautstärkeschritte
    public static void sendStepDown() {
        VolumeController controller = new VolumeController();
        controller.sendVolume(0, "Master");
        controller.timer.cancel();
    }
    
    public static void sendStepUp() {
        VolumeController controller = new VolumeController();
        controller.sendVolume(1, "Master");
        controller.timer.cancel();
    }
}
