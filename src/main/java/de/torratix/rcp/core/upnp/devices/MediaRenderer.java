/*
 * Wraps one UPnP media renderer device: it drives the device's AVTransport and RenderingControl
 * services, keeps a local model of playback (playState, transportActive, trackStarted,
 * currentItem, volume) and reports every change to the RendererManager singleton. User actions
 * such as play, stop, next and seek change that model and send requests to the device. Device
 * events arrive through handleEvent, which splits them by subscription id into volume and mute
 * handling or transport handling. In the transport path, onTransportState maps device states to
 * PlayState and advances the active playlist when a track ends. The queue takes precedence over
 * the playlist whenever it is non-empty. The inner PositionTracker counts seconds on a timer
 * thread between device polls; only the Device constructor creates it and the service wrappers
 * that most methods use.
 */
package de.torratix.rcp.core.upnp.devices;

import de.torratix.rcp.core.AppSettings;
import de.torratix.rcp.core.upnp.AvTransport;
import de.torratix.rcp.core.upnp.ConnectionMonitor;
import de.torratix.rcp.core.upnp.MediaControlPoint;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.upnp.VolumeControl;
import de.torratix.rcp.core.upnp.objects.CDItem;
import de.torratix.rcp.core.upnp.objects.ItemDetails;
import de.torratix.rcp.core.upnp.objects.Playlist;
import de.torratix.rcp.core.upnp.objects.Playlist.RepeatMode;
import de.torratix.rcp.core.util.FormatUtils;
import de.torratix.rcp.core.util.MediaXmlParser;
import de.torratix.rcp.core.util.VolumeController;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cybergarage.upnp.AllowedValueRange;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;

public class MediaRenderer {

    /**
     * Tracks position and duration between device polls. The one-second tick adds 1, so
     * positions are counted in seconds. -1 means unknown.
     */
    public final class PositionTracker {

        private Timer timer;

        PlayState lastState;
        
		/**
		 * Written both by the timer thread's tick and by update callers; both values stay -1 until
		 * updatePosition accepts a device reading.
		 */
		int position, duration;

        /**
         * Holds the last position sent to the UI; updatePosition uses it as the fallback when the
         * device returns no RelTime.
         */
        String positionText = "0:00:00";
        /**
         * "99:99:99" marks a duration that is unknown or streaming, and updatePosition asks the
         * device for TrackDuration only while this marker is set.
         */
        public String durationText = "0:00:00";

        private boolean debug = AppSettings.debug;

        public PositionTracker() {
            // The timer runs as a daemon thread, so it does not keep the JVM alive.
            timer = new Timer(true);
            // With both at -1 the tick condition (position >= 0, duration > 0) fails, so nothing
            // is counted until a device reading arrives.
            position = duration = -1;
            lastState = PlayState.UNKNOWN;
            // Fires at once and then every 1000 ms on the timer's own thread. It counts only while
            // playState is PLAYING or UPNP_PLAYING, and it stops near duration.
            timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Example: duration 180, position 178 gives 179. After that 180 < 180 fails and
					// the tick stops.
					if ((playState == PlayState.PLAYING || playState == PlayState.UPNP_PLAYING)
							&& position >= 0 && duration > 0 && position + 1 < duration) {
						if (debug) {
							System.out.println("tick: " + position + "/" + duration + ", runState=" + (playState == PlayState.PLAYING));
						}
						position += 1;
						position = Math.min(position, duration);
						positionText = FormatUtils.formatTimeShort(position);
						// active belongs to the enclosing renderer; while it is false the position
						// still advances, but the UI is not told.
						if (active) {
							RendererManager.getInstance().notifyPlayPosition(positionText, MediaRenderer.this);
						}
						else {
							if (debug) {
								System.out.println("device is inactive: tick ignored");
							}
						}
					}
				}
			}, 0, 1000);
        }

        /**
         * Passing no position makes updatePosition take the position from the device's RelTime.
         */
        public final void update(CDItem item, PlayState state) {
            update(item, state, null);
        }

		/**
		 * The tick reads the renderer's playState, not newState. Any non-playing newState
		 * therefore leaves position and duration as they were, and the tick pauses because
		 * playState is not a playing state.
		 */
		public final void update(CDItem item, PlayState newState, String position) {
			updateDuration(item);
			
			if (newState == PlayState.PLAYING || newState == PlayState.UPNP_PLAYING) {
				updatePosition(position);
			}
			lastState = newState;
		}

        /**
         * A null item sets the unknown-duration marker, so the next updatePosition call may fill
         * in the device's TrackDuration.
         */
        public final void updateDuration(CDItem item) {
            durationText = "99:99:99";
            if (item != null) durationText = item.getDuration();
        }

        /**
         * Re-polls the device so that position and duration match what the device reports.
         */
        public final void refresh() {
        	updatePosition(null);
        }
        
        /**
         * A non-null initPosition (seekTo passes the seek target) overrides the polled RelTime,
         * but the device is still polled for TrackDuration. The positionText field itself is not
         * written here; only the tick writes it.
         */
        private void updatePosition(String initPosition) {
            // get play position from device
            String positionText = this.positionText;
            ArgumentList posInfo = avTransport.getPositionInfo();
            if (posInfo != null) {
                Argument relTime = posInfo.getArgument("RelTime");
                if (relTime != null) {
                    positionText = relTime.getValue();
                }
            }
            int newPos = FormatUtils.parseTime(initPosition == null ? positionText : initPosition);

        	// poll duration if not already known
            // if current item is streaming, set duration to 99:99:99
            if (currentItem != null && currentItem.isStreamable()) {
            	durationText = "99:99:99";
            }
            else if (durationText.equals("99:99:99") && posInfo != null) {
            	Argument trackDuration = posInfo.getArgument("TrackDuration");
                if (trackDuration != null) {
                    durationText = trackDuration.getValue();
                    if (durationText.equals("NOT_IMPLEMENTED")) durationText = "99:99:99";
                }
            }

            int newDur = FormatUtils.parseTime(durationText);
            // Rejects readings that are negative or at or past the duration. For example, newPos
            // 200 with newDur 180 returns early and keeps the previous position and duration.
            if (newPos >= newDur || newPos < 0) {
                return;
            }
            position = newPos;
            duration = newDur;
        }
    }

    /**
     * Shared by all instances; each constructor assigns it again.
     */
    private static Logger logger;

    /**
     * Static, so one mode applies to every renderer at once; setPlaylistMode changes it for all of
     * them.
     */
    protected static PlaylistMode playlistMode = PlaylistMode.GAPLESS;

    protected Device device;
    protected String udn;
    protected AvTransport avTransport;
    protected VolumeControl renderingControl;
    /**
     * Set true by onSubscriptionChanged and false by deactivate; it only decides whether the tick
     * notifies the UI.
     */
    protected boolean active;
    /**
     * In this class only GAPLESS and SINGLE_TRACK are tested by name. GAPLESS preloads the next
     * URI on the device, SINGLE_TRACK stops after the current track, and DISABLE_GAPLESS and
     * FORCE_NEXT behave alike.
     */
    public enum PlaylistMode {
        GAPLESS, DISABLE_GAPLESS, FORCE_NEXT, SINGLE_TRACK
    };

    /**
     * The user playlist, which can be restored from a saved .apl file; getActivePlaylist prefers
     * the queue over it whenever the queue has items.
     */
    protected Playlist playlist;

    protected CDItem currentItem = null;
	/**
	 * The order of these constants matters. play() treats ordinals from STOPPED upward as stopped,
	 * halt() skips ordinals from SEEKING upward, and seeking can only start at ordinals up to
	 * PAUSED. The UPNP_ variants are states the device reached without a local request.
	 */
	public enum PlayState {
        PLAYING, UPNP_PLAYING, PAUSED, FASTFORWARD, REWIND, SEEKING, UPNP_CONNECTING, STOPPED, UPNP_STOPPED, UNKNOWN
    };

    protected PlayState playState = PlayState.STOPPED;
    /**
     * The state to return to when a fast-forward or rewind is released.
     */
    private PlayState savedPlayState = PlayState.STOPPED;

    /**
     * Set true when the device reports PLAYING; cleared by stop, halt, onError and by a stop that
     * the device makes on its own.
     */
    protected boolean transportActive = false;
    protected boolean trackStarted = false; // true, if playback has been requested

    protected boolean subscribed = false;
    /**
     * Changed only by rendering events from the device; setMute does not change it.
     */
    protected boolean muted = false;

    /**
     * These defaults (0 to 100, step 1) apply until readVolumeRange reads the device's allowed
     * range.
     */
    protected int volume = 0, minVolume = 0, maxVolume = 100, volumeStep = 1;

    protected String channel = "Master";

    public PositionTracker positionTracker;

    /**
     * Created on the first reconnect and reused after that.
     */
    private ConnectionMonitor reconnector;

    /**
     * Held by volumeUpBy, volumeDownBy and getVolume while they read or change volume.
     */
    protected final Object volumeLock = new Object();

    /**
     * Kodi quirk flag: it shortens pollInterval, makes transport ERROR_OCCURRED events be ignored,
     * and is passed to setNextUri.
     */
    private boolean kodi = false;

    int pollInterval = 30;

    protected Playlist queue;

    /**
     * The first update for AVTransport does not imply a state change for the UPNP/Gena device.
     * So it can be ignored
     */
    private boolean firstUpdate = true;

	/**
	 * Kodi is detected case-insensitively, from "xbmc" in the manufacturer or "kodi.tv" in the
	 * manufacturer URL. Building the PositionTracker starts its timer at once. subscribed is set
	 * true before any subscription has been made.
	 */
	public MediaRenderer(Device device) {
		super();
		logger = Logger.getLogger(getClass().getName());
		this.device = device;
		
		// check for quirks
        String manufacturer = device.getManufacture().toLowerCase();
        String manufacturerUrl = device.getManufactureURL().toLowerCase();
        kodi = manufacturer.contains("xbmc") || manufacturerUrl.contains("kodi.tv");
		if (kodi) pollInterval = 2;
		
		avTransport = new AvTransport(device);
		renderingControl = new VolumeControl(device);
		playlist = new Playlist();
		queue = new Playlist();
		udn = device.getUDN();
		positionTracker = new PositionTracker();
		subscribed = true;
	}

	/**
	 * Only queue and logger are set here. device, avTransport, renderingControl, playlist and
	 * positionTracker stay null, and most methods use them directly.
	 */
	public MediaRenderer() {
		queue = new Playlist();
		logger = Logger.getLogger(getClass().getName());
	}

	@Override
	public String toString() {
        return device.getFriendlyName();
    }

    public final String getDisplayName() {
        String displayName = device.getFriendlyName();
        String host;
        // The host is appended only when one can be extracted from the device location, giving
        // "Name (host)".
        if ((host = FormatUtils.extractHost(device.getLocation())) != null
                && !host.equals("")) {
            displayName += " (" + host + ")";
        }
        return displayName;
    }

    public final boolean isConnected() {
        // Both services are required; a device that has only one of them counts as not connected.
        return avTransport.getService() != null
                && renderingControl.getService() != null;
    }

    public final void setSubscribed(boolean b) {
        subscribed = b;
    }

    public final boolean isSubscribed() {
        return subscribed;
    }

    public final boolean isAvTransportReady() {
        if (avTransport.getService() == null)
            return false;
        // When the service exists, the result is whatever getTransportInfo returns.
        return avTransport.getTransportInfo();
    }

    /**
     * @return The new subscribed state.
     */
    public boolean onSubscriptionChanged(MediaControlPoint ssdpControlPoint) {
        // The renderer is marked active even if subscribing failed. The refresh polls the device
        // so the UI gets a current position.
        boolean subscribed = subscribe(ssdpControlPoint);
        active = true;

        // trigger updates on UI
        positionTracker.refresh();
        if (playState == PlayState.PLAYING || playState == PlayState.UPNP_PLAYING) {
            RendererManager.getInstance().notifyPlayState(playState, currentItem, udn);
        }
        notifyState();
        return subscribed;
    }

    public boolean subscribe(MediaControlPoint coPo) {
        // The result is true only when both services exist and both subscriptions succeed.
        // Example: RenderingControl succeeds but AVTransport fails, giving true & false = false.
        // Without a RenderingControl service the result stays false.
        boolean subscribed = false;
        if (renderingControl.getService() != null) {
            subscribed = coPo.subscribe(renderingControl.getService());
            if (subscribed) {
            	// The volume range is read only after RenderingControl subscription succeeds.
            	readVolumeRange();
            }
            logger.log(Level.INFO, "subscribe RenderingControlService: " + (subscribed ? "ok" : "failed"));
        }
        if (avTransport.getService() != null) {
            boolean sub = coPo.subscribe(avTransport.getService());
            if (sub) {
                positionTracker.updateDuration(currentItem);
            }
            logger.log(Level.INFO, "subscribe AvTransportService: " + (sub ? "ok" : "failed"));
            subscribed &= sub;
            
            // device specific presets
			String manufacturerUrl = device.getManufactureURL().toLowerCase();
	        String friendlyName = device.getFriendlyName().toLowerCase();
	        // For one specific device, matched by manufacturer URL and friendly name, the play
	        // mode is forced to NORMAL.
	        boolean whd = manufacturerUrl.contains("whd") && friendlyName.contains("hifizimmer");
	        if (whd) {
	        	avTransport.setPlayMode("NORMAL");
	        }
        }

        return subscribed;
    }

    public final Device getDevice() {
        return device;
    }

    /**
     * Needs avTransport and renderingControl from the Device constructor; it rebinds both to the
     * new device and takes its UDN.
     */
    public void setDevice(Device dev) {
        device = dev;
        avTransport.attach(dev);
        renderingControl.bindDevice(dev);
        udn = dev.getUDN();
    }

    public void markUnsubscribed() {
        subscribed = false;
    }

    public final Playlist getPlaylist() {
        return playlist;
    }

    public void loadPlaylist(File playlistDir) {
    	loadSavedPlaylist(playlistDir, false);
    }

	public final void loadSavedPlaylist(File playlistDir, boolean restoreSelection) {
		// The file name is the part after the first colon. For example, udn "uuid:abc-123" gives
		// "abc-123.apl". A UDN without a colon loads nothing.
		if (udn.contains(":")) {
        	// load previously saved playlist
        	String uuid = udn.split(":")[1];
			String filename = uuid + ".apl";
			File saved = new File(playlistDir, filename);
			if (saved.exists()) {
				Playlist loaded = MediaXmlParser.getInstance().loadPlaylist(saved, true, restoreSelection);
				// A missing file or a failed parse keeps the current playlist.
				if (loaded != null) {
					playlist = loaded;
				}
			}
        }
	}

    public final String getUdn() {
        return udn;
    }

    public void deactivate() {
        // Only the UI is reset to STOPPED; playState and the transport flags keep their values.
        active = false;

        // clear state;
        RendererManager.getInstance().notifyPlayState(PlayState.STOPPED, null, udn);
    }

    protected void readVolumeRange() {
        AllowedValueRange allowedVolumes = renderingControl.getVolumeRange();
        if (allowedVolumes != null) {
        	// The values are parsed in order, so a bad maximum keeps the newly parsed minimum and
        	// the earlier maximum and step.
        	try {
				minVolume = Integer.parseInt(allowedVolumes.getMinimum());
				maxVolume = Integer.parseInt(allowedVolumes.getMaximum());
				volumeStep = Integer.parseInt(allowedVolumes.getStep());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			logger.log(Level.INFO, "Renderer VolumeRange: Min=" + minVolume + " | Max=" + maxVolume + " | Step=" + volumeStep);
		}
        // The current volume is read even when no range is available.
        parseVolume(renderingControl.getVolume());
    }

    public final void setChannel(String channel) {
        this.channel = channel;
        notifyState();
    }

    /**
     * Send current state of renderer to UI.
     */
    public void notifyState() {
        // Muted state goes through notifyStateChange, unmuted state through notifyEvent; the play
        // state is always sent afterwards.
        if (muted) {
            RendererManager.getInstance().notifyStateChange(
            		muted ? "1" : "0", volume, String.valueOf(volume), udn);
        }
        else {
        	RendererManager.getInstance().notifyEvent(volume, String.valueOf(volume), udn);
        }
        RendererManager.getInstance().notifyPlayState(playState, currentItem, udn);
    }

    public String getVolumeText() {
        return String.valueOf(volume);
    }

    /**
     * Non-numeric input, including null (parseInt throws NumberFormatException for it), leaves
     * volume unchanged.
     */
    private void parseVolume(String volumeString) {
        try {
            int v = Integer.parseInt(volumeString);
            volume = v;
        } catch (NumberFormatException e) {
        }
    }

    public void toggleMute() {
        // It toggles from the last muted state the device reported, so it depends on rendering
        // events having arrived.
        setMute(!muted);
    }

    /**
     * Send the mute state to the renderer.
     */
    public void setMute(boolean mute) {
        // RenderingControl takes the mute flag as "1" or "0".
        String state = mute ? "1" : "0";
        renderingControl.setMute(state);
    }

    /**
     * Increase volume by volumeStep and notify renderer manager
     */
    public void volumeUp(final String channelId, boolean send) {
    	volumeUpBy(channelId, send, volumeStep);
    }
    
    /**
     * Increase volume by amount and notify renderer manager
     */
    public void volumeUpBy(final String channelId, boolean send, int amount) {
        synchronized (volumeLock) {
        	// Clamping first pulls a volume above the maximum back to it, and a renderer already
        	// at the maximum returns without any notification.
        	volume = Math.min(maxVolume, volume);
            if (volume == maxVolume) return;

            // Example: max 100, volume 97, amount 5 gives 100, not 102.
            if (volume + amount > maxVolume) volume = maxVolume;
            else {
            	volume += amount;
            }
            final String volumeText = String.valueOf(volume);
            RendererManager.getInstance().notifyEvent(volume, volumeText, udn);
            if (send) {
                    // The UI is updated at once while the lock is held; the network call runs on
                    // its own thread, so the lock is not held while the device answers.
                    new Thread(new Runnable() {

                        @Override
                        public final void run() {
                            renderingControl.setVolume(volumeText, channelId);
                        }
                    }).start();
            }

        }
    }

    /**
     * Decrease volume by volumeStep and notify renderer manager
     */
    public void volumeDown(final String channelId, boolean send) {
    	volumeDownBy(channelId, send, volumeStep);
    }

    /**
     * Decrease volume by amount and notify renderer manager
     */
    public void volumeDownBy(final String channelId, boolean send, int amount) {
        synchronized (volumeLock) {
        	// Mirrors volumeUpBy. Example: min 0, volume 3, amount 5 gives 0.
        	volume = Math.max(minVolume, volume);
            if (volume == minVolume) return;

            if (volume - amount < minVolume) volume = minVolume;
            else {
            	volume -= amount;
            }
            final String volumeText = String.valueOf(volume);
            RendererManager.getInstance().notifyEvent(volume, volumeText, udn);
            if (send) {
                    new Thread(new Runnable() {

                        @Override
                        public final void run() {
                            renderingControl.setVolume(volumeText, channelId);
                        }
                    }).start();
            }

        }
    }

    public void sendVolume(final String channelId) {
        // Nothing is sent while muted.
        if (muted)
            return;
        // The text is captured before the thread starts, but the later notifyEvent reads volume
        // again when it runs.
        final String volumeText = String.valueOf(volume);
        // send asynchronously
        new Thread(new Runnable() {
            @Override
            public final void run() {
                renderingControl.setVolume(volumeText, channelId);
                RendererManager.getInstance().notifyEvent(volume, volumeText, udn);
            }
        }).start();

    }

    public int getVolume() {
        synchronized (volumeLock) {
            return volume;
        }
    }

    public final Playlist getActivePlaylist() {
        // An empty queue falls back to the playlist.
        if (queue.getItemCount() == 0)
            return playlist;

        return queue;
    }

    public final CDItem getNowPlaying() {
        // When not playing and the playlist is empty or there is no current item, it returns the
        // active playlist's current item; otherwise it returns currentItem, which may be null.
        if ((playState != PlayState.PLAYING && playState != PlayState.UPNP_PLAYING) && (playlist.getItemCount() <= 0 || currentItem == null)) {
            return getActivePlaylist().getCurrentItem();
        }

        return currentItem;
    }

    public void play() {
        // Resuming from pause sends Play; a failed request starts recovery and leaves trackStarted
        // unchanged.
        if (playState == PlayState.PAUSED) {
            // resume after pause
            if (!avTransport.play()) {
                reconnect();
                return;
            }
            trackStarted = true;
        } 
        else if (playState.ordinal() >= PlayState.STOPPED.ordinal() && !transportActive) {
            // start from scratch
        	playlist.refreshSelection();
        	// A fresh start always uses the playlist, not the queue, and playCurrent(true) stops
        	// the device first. States not handled here (playing, seeking, connecting, or stopped
        	// while transportActive) do nothing.
        	currentItem = playlist.getCurrentItem();
            trackStarted = true;
            playCurrent(true);
        } 
        else if (playState == PlayState.FASTFORWARD || playState == PlayState.REWIND) {
            // Releasing a seek state sends a plain Play request.
            if (!avTransport.play()) {
                reconnect();
                return;
            }
            trackStarted = true;
        }
    }    

    public void stop() {
        // The flags are cleared before the device call so that the STOPPED event the device sends
        // back is not taken as a track end that should advance.
        transportActive = false;
        trackStarted = false;
        if (!avTransport.stopPlayback()) {
            reconnect();
        }
        // STOPPED is set even when the stop request failed and recovery has started.
        playState = PlayState.STOPPED;
        currentItem = getNowPlaying();
        positionTracker.update(currentItem, playState);
        // Because trackStarted is now false, in GAPLESS mode this clears the device's next URI; in
        // other modes it does nothing.
        setTrack(null);

        RendererManager.getInstance().notifyPlayState(PlayState.STOPPED, currentItem, udn);
		RendererManager.getInstance().notifyMetadata("", udn);
    }

    public void halt() {
        // transportActive is always cleared, but the device is stopped only for ordinals below
        // SEEKING; playState is not changed.
        transportActive = false;
        if (playState.ordinal() >= PlayState.SEEKING.ordinal())
            return;

        if (!avTransport.stopPlayback())
            reconnect();
        positionTracker.update(currentItem, PlayState.STOPPED);
    }
    
    public final boolean playPreviousTrack() {
        // It refuses (returns false) when the transport is idle but the state is anything other
        // than STOPPED. It sends no play request itself; it only selects the previous item and
        // reports UPNP_CONNECTING.
        if (!transportActive && (playState != PlayState.STOPPED))
            return false;
        halt();
        Playlist playlist = getActivePlaylist();
        currentItem = playlist.previous(true);
        playState = PlayState.UPNP_CONNECTING;
        RendererManager.getInstance().notifyPlayState(playState, currentItem, udn);
        return true;
    }

    public boolean playNextTrack() {
        // Same rule as playPreviousTrack, but it moves forward through the active playlist.
        if (!transportActive && (playState != PlayState.STOPPED))
            return false;
        halt();
        Playlist playlist = getActivePlaylist();
        currentItem = playlist.next(true);
        playState = PlayState.UPNP_CONNECTING;
        RendererManager.getInstance().notifyPlayState(playState, currentItem, udn);
        return true;
    }

    public synchronized void playCurrent(boolean sendStop) {
        // Without an item the renderer is marked UPNP_STOPPED and nothing is sent to the device.
        if (currentItem == null) {
            transportActive = false;
            trackStarted = false;
            playState = PlayState.UPNP_STOPPED;
            RendererManager.getInstance().notifyPlayState(playState, null, udn);
            return;
        }

        trackStarted = true;
        notifyTransitioning();

        String trackUri = currentItem.getUri();
        String didl = currentItem.getDidlXml();
        // The URI and DIDL are read before halt, which may trigger recovery, so the item that is
        // sent is the one that was current on entry.
        if (sendStop) {
            halt();
        }
        positionTracker.updateDuration(currentItem);
        RendererManager.getInstance().notifyPlayState(playState, currentItem, udn);
        
        // On success, the following item (a peek with next(false)) is preloaded for gapless
        // playback, except in repeat-track mode. On failure, onError resets everything.
        if (avTransport.setUriAndPlay(trackUri, didl)) {
        	CDItem nextItem = getActivePlaylist().next(false);
            if (getActivePlaylist().getRepeatMode() != RepeatMode.REPEAT_TRACK) {
                setTrack(nextItem);
            }
        }
        else {
        	onError();
        }
    }

    public final boolean seekForward(boolean on) {
        boolean changed = false;

        if (currentItem != null) {
            // Fast-forward starts only from PLAYING, UPNP_PLAYING or PAUSED and never for
            // broadcasts. Only local state and UI change, no device request is made, and the tick
            // stops because the state is no longer a playing state.
            if (on && !currentItem.isBroadcast() && playState.ordinal() <= PlayState.PAUSED.ordinal()) {
                savedPlayState = playState;
                playState = PlayState.FASTFORWARD;
                RendererManager.getInstance().notifyMetadata(
                		"SEEKING >", udn);
                changed = true;
            } else if (on && playState == PlayState.REWIND) {
                // switch direction
                savedPlayState = PlayState.PLAYING;
                playState = PlayState.FASTFORWARD;
				RendererManager.getInstance().notifyMetadata(
						"", udn);
				RendererManager.getInstance().notifyMetadata(
						"SEEKING >", udn);
                changed = true;
            } else if (on && playState == PlayState.FASTFORWARD) {
            	RendererManager.getInstance().notifyMetadata(
            			"SEEKING >", udn);
                changed = true;
            } else if (!on && !currentItem.isBroadcast() && playState == PlayState.FASTFORWARD) {
                playState = savedPlayState;
                RendererManager.getInstance().notifyMetadata(
                		"", udn);
                changed = true;
            }
        }
        // The tracker update and the play-state notification happen even when nothing changed.
        positionTracker.update(currentItem, playState);
        RendererManager.getInstance().notifyPlayState(playState, currentItem, udn);

        return changed;
    }

    public final boolean seekBackward(boolean on) {
        boolean changed = false;

        if (currentItem != null) {

            // Mirrors seekForward with the directions swapped.
            if (on && !currentItem.isBroadcast() && playState.ordinal() <= PlayState.PAUSED.ordinal()) {
                savedPlayState = playState;
                playState = PlayState.REWIND;
				RendererManager.getInstance().notifyMetadata(
						"SEEKING <", udn);
                changed = true;

            } else if (on && playState == PlayState.FASTFORWARD) {
                // switch direction
                savedPlayState = PlayState.PLAYING;
                playState = PlayState.REWIND;
				RendererManager.getInstance().notifyMetadata(
						"", udn);
				RendererManager.getInstance().notifyMetadata(
						"SEEKING <", udn);
                changed = true;

            } else if (on && playState == PlayState.REWIND) {
            	RendererManager.getInstance().notifyMetadata(
            			"SEEKING <", udn);
                changed = true;

            } else if (!on && !currentItem.isBroadcast() && playState == PlayState.REWIND) {
                changed = true;
                playState = savedPlayState;
				RendererManager.getInstance().notifyMetadata(
						"", udn);
            }
        }
        positionTracker.update(currentItem, playState);
        RendererManager.getInstance().notifyPlayState(playState, currentItem, udn);
        return changed;
    }

    public boolean seekTo(int time) {
        // SEEKING is not a playing state, so this refreshes only the duration.
        positionTracker.update(currentItem, PlayState.SEEKING);
        String position = FormatUtils.formatTimeShort(time);

        boolean success = avTransport.seek(position);

        // On success, and only if playState is a playing state, the seek target becomes the
        // tracked position; on failure the device's RelTime is used.
        positionTracker.update(currentItem, playState, success ? position : null);
        return success;
    }

    public void setTrack(CDItem newItem) {
        // GAPLESS with a started track sends the next URI and marks the item in the UI; other
        // modes only mark it.
        if (newItem != null && playlistMode == PlaylistMode.GAPLESS && trackStarted) {
            avTransport.setNextUri(newItem.getUri(), newItem.getDidlXml(), kodi);

            // notify UI of new current track to be indicated in the current playlist
            RendererManager.getInstance().notifyItemSelected(newItem, udn);
            
        } else if (newItem != null && playlistMode != PlaylistMode.GAPLESS && trackStarted) {
            // notify UI of new current track to be indicated in the current playlist
            RendererManager.getInstance().notifyItemSelected(newItem, udn);
            
        } else if (playlistMode == PlaylistMode.GAPLESS) {
            avTransport.setNextUri("", "", false);

            // notify UI
            RendererManager.getInstance().notifyItemSelected(null, udn);
        }
    }

    /**
     * Determine active playlist and track status after track change.
     */
    public void advanceIfCurrent(String nextTrackUri) {
        // advance if given uri is the next item
        CDItem nextItem = getActivePlaylist().next(false);
        // When there is no next item, only the playing state is sent to the UI again.
        if (nextItem == null) {
        	RendererManager.getInstance().notifyPlayState(PlayState.PLAYING, currentItem,
					udn);
        	return;
        }
        // notify renderer manager if the current track has changed
        if (nextItem.getUri().equals(nextTrackUri)) {
            // The device has moved to the preloaded URI, so the playlist follows it and the item
            // after it is preloaded in turn.
            currentItem = getActivePlaylist().next(true);

            // notify UI of new current track (e.g. for play/playlist/next)
			RendererManager.getInstance().notifyPlayState(PlayState.PLAYING, currentItem,
					udn);
            positionTracker.update(currentItem, PlayState.PLAYING);
            
            // load next item into device
            setTrack(getActivePlaylist().next(false));
        }
    }

    /**
     * Called when events arrive
     */
	public void handleEvent(ItemDetails command) {
        // The AVTransport id comes from getSid and the RenderingControl id from getServiceId;
        // events with any other id are ignored.
        if (command.getSid().equals(avTransport.getSid())) {
            handleAvEvent(command);
        } else if (command.getSid().equals(renderingControl.getServiceId())) {
            handleRenderingEvent(command);
        }
    }

	protected void handleRenderingEvent(ItemDetails command) {
        // check mute state
        String mute = command.getMute();
        // Mute changes are reported even while local volume control is active; volume changes are
        // not.
        if (mute != null) {
            muted = mute.equals("1");
            String volumeText = getVolumeText();
            RendererManager.getInstance().notifyStateChange(mute, volume, volumeText, udn);
        }

        // no notifications if local volume control is active
        if (VolumeController.isActive()) {
        	return;
        }
        
        // update controls
        String vol = command.getVolume();
        if (vol != null) {
            parseVolume(vol);
            if (!muted) {
            	RendererManager.getInstance().notifyEvent(volume, vol, udn);
            }
        }
    }
	
	private void setCurrentTrack(CDItem track) {
	    // The first item event is dropped unless the renderer is playing, and firstUpdate is
	    // cleared after that first call either way.
	    if ((!firstUpdate || playState == PlayState.PLAYING || playState == PlayState.UPNP_PLAYING)) {
	        currentItem = track;
	        positionTracker.update(currentItem, playState);

	        RendererManager.getInstance().notifyPlayState(playState, currentItem, udn);
	    }
	    firstUpdate = false;
	}
	

	protected void handleAvEvent(ItemDetails command) {
        String transportStatus = command.getTransportStatus();
        String state = command.getTransportState();
        
        if (transportStatus != null) {
            // For Kodi, ERROR_OCCURRED ends handling entirely, so the state and item in that same
            // event are ignored.
            boolean isError = kodi && transportStatus != null && transportStatus.equals("ERROR_OCCURRED");
            if (isError) return;

            if (!kodi && transportStatus.equals("ERROR_OCCURRED")) {
                onError();
            } else {
                RendererManager.getInstance().notifyMetadata(transportStatus, udn);
            }
        }

        if (state != null) {
            // The transport state is handled before the item, so a track end may already have
            // moved to a new currentItem when the item checks below run.
            onTransportState(state);
        }

        CDItem avItem = command.getItem();
        if (currentItem != null && avItem != null) {
            // For a broadcast, the station's artwork, class and resource are kept on the device's
            // item, and the duration marker makes the tracker treat it as unknown length.
            if (currentItem.getUpnpClass().equals("object.item.audioItem.audioBroadcast")) {
                // keep the metadata of the current broadcast item
                avItem.setAlbumArtUri(currentItem.getAlbumArtUri());
                avItem.setUpnpClass(currentItem.getUpnpClass());
                avItem.setResourceValue(currentItem.getResourceValue());
                avItem.setDuration("99:99:99");
                setCurrentTrack(avItem);
            } else if (!trackStarted && transportActive) {
                // track has been changed externally
            	setCurrentTrack(avItem);
            } else {
                currentItem.hasAirableId();
            } 
        } else if (avItem != null) {
            setCurrentTrack(avItem);
        }

        // Checks the playlist's repeat mode, not the queue's; a non-empty queue enables gapless
        // advancing even when repeat-track is set.
        boolean useGapless = (playlistMode == PlaylistMode.GAPLESS) && ((playlist.getRepeatMode() != RepeatMode.REPEAT_TRACK) || (queue.size() > 0));
        if (command.getNextUri() != null && transportActive && useGapless) {
            command.consumeNext();
            advanceIfCurrent(command.getNextUri());
        }
    }

    public void onTransportState(String newState) {
		// A stop the renderer asked for advances playback. REPEAT_TRACK replays the track, except
		// on NO_MEDIA_PRESENT. Otherwise the next item plays, unless the mode is SINGLE_TRACK or
		// the list has ended, in which case stop() runs. If trackStarted is set but
		// transportActive is not, the state stays UPNP_STOPPED and nothing is reported.
		if (newState.equals("STOPPED") || newState.equals("NO_MEDIA_PRESENT")) {
            playState = PlayState.UPNP_STOPPED;

            if (transportActive && trackStarted) {
            	RepeatMode repeatMode = getActivePlaylist().getRepeatMode();
                if (repeatMode == RepeatMode.REPEAT_TRACK && !newState.equals("NO_MEDIA_PRESENT")) {
                    playCurrent(true);
                } else {
                    CDItem item = getActivePlaylist().next(true);
                    if (item != null && (playlistMode != PlaylistMode.SINGLE_TRACK)) {
                        currentItem = item;
                        playCurrent(true);
                    } else {
                        stop();
                        positionTracker.update(currentItem, playState);
                    }
                }
			}
			else if (!trackStarted) {
				// device has autonomously stopped playback
				playState = PlayState.STOPPED;
				// An external stop clears the transport so that play() can start from scratch.
				transportActive = false;
				positionTracker.update(currentItem, playState);

				RendererManager.getInstance().notifyPlayState(PlayState.STOPPED, currentItem,
						udn);
			}
		}

		if (newState.equals("PLAYING")) {
			// Playback the renderer did not request is tagged UPNP_PLAYING and shown as "external
			// track".
			if (trackStarted) {
				playState = PlayState.PLAYING;
			} else {
				playState = PlayState.UPNP_PLAYING;
			}
			transportActive = true;

			positionTracker.update(currentItem, playState);
			RendererManager.getInstance().notifyPlayState(playState, currentItem, udn);
			if (trackStarted) {
				RendererManager.getInstance().notifyMetadata("", udn);
			} else {
				RendererManager.getInstance().notifyMetadata("external track", udn);
			}
		}

        if (newState.equals("PAUSED_PLAYBACK")) {
            playState = PlayState.PAUSED;
            // The tracker does not advance while PAUSED, because the tick only counts while a
            // playing state is set.
            positionTracker.update(currentItem, PlayState.PAUSED);
            RendererManager.getInstance().notifyPlayState(PlayState.PAUSED, currentItem, udn);
        }

        // report TRANSITIONING unless seeking is in progress
        if (newState.equals("TRANSITIONING") && playState != PlayState.FASTFORWARD && playState != PlayState.REWIND)
        	RendererManager.getInstance().notifyMetadata(newState, udn);
    }
	
	public void onError() {
		// Clears the item as well, so getNowPlaying falls back to the active playlist's current
		// item.
		transportActive = false;
		trackStarted = false;
		playState = PlayState.STOPPED;
		currentItem = null;
		positionTracker.update(currentItem, PlayState.STOPPED);
		
		RendererManager.getInstance().notifyMetadata(
				"ERROR_OCCURRED", udn);
		RendererManager.getInstance().notifyPlayState(PlayState.STOPPED, null, udn);
	}

    protected void reconnect() {
        if (reconnector == null)
            reconnector = new ConnectionMonitor();
        reconnector.startRecovery(this);

    }

	public void notifyTransitioning() {
    	RendererManager.getInstance()
			.notifyMetadata("TRANSITIONING", udn);
	}

    public static void setPlaylistMode(int modeIndex) {
        // The index follows the declaration order, 0 for GAPLESS to 3 for SINGLE_TRACK; an index
        // out of range throws ArrayIndexOutOfBoundsException.
        playlistMode = PlaylistMode.values()[modeIndex];
    }

	/**
	 * Detect stopped state during playback.
	 * 
	 * @return true, if playback has stopped.
	 */
    public final synchronized boolean checkEnded() {
    	// It shares its monitor with playCurrent, so a poll and a track start cannot interleave;
    	// the reentrant lock lets onTransportState call playCurrent from here.
    	boolean stopped = false;
    	
        ArgumentList posInfo = avTransport.getPositionInfo();
        if (posInfo != null) {
            Argument relTimePosition = posInfo.getArgument("RelTime");
            if (relTimePosition != null) {
            	String relTime = relTimePosition.getValue();
                int relPos = FormatUtils.parseTime(relTime);
                // A RelTime of 0 while the renderer still counts a track as running is treated as
                // the end of the track and handled like a STOPPED event, which may start the next
                // item.
                if (transportActive && trackStarted && relPos == 0) {
                    // renderer has stopped (END case)
                    System.out.println("\nSetting PlayState to STOPPED\n");
                    onTransportState("STOPPED");
                    stopped = true;
                }
            }
        }
        
        return stopped;
    }
}
