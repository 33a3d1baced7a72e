/*
 * Drives a networked audio device through two channels: UPnP AVTransport for playback, and a
 * tunnel command connection for device control and settings. On subscription,
 * onSubscriptionChanged connects the tunnel to the host in the presentation URL and runs a
 * two-step handshake, polling responseCode through waitStep. It then calls deviceBase.initialize
 * and sets up the streaming services. deviceBase is built by reflection in setDeviceClass from the
 * firmware version and must exist before that call. Setters fed with device data update the shared
 * settings objects and dispatch CoreMessages only while active, which is false during sync.
 */
package de.torratix.rcp.core.upnp.devices;

import de.torratix.rcp.core.AppSettings;
import de.torratix.rcp.core.CoreMessage;
import de.torratix.rcp.core.MessageDispatcher;
import de.torratix.rcp.core.airable.AirableAccount;
import de.torratix.rcp.core.airable.AirableParser;
import de.torratix.rcp.core.airable.AirableService;
import de.torratix.rcp.core.airable.objects.AirableParseContainer;
import de.torratix.rcp.core.remote.TunnelCommandHandler;
import de.torratix.rcp.core.remote.DeviceSettings;
import de.torratix.rcp.core.remote.Input;
import de.torratix.rcp.core.remote.NetworkConfig;
import de.torratix.rcp.core.remote.RemoteInputInfo;
import de.torratix.rcp.core.remote.RemoteSettings;
import de.torratix.rcp.core.remote.RemoteText;
import de.torratix.rcp.core.remote.UserSettings;
import de.torratix.rcp.core.remote.devices.TorratixDeviceBase;
import de.torratix.rcp.core.remote.devices.TorratixDeviceInfo;
import de.torratix.rcp.core.remote.devices.DevicePlaceholder;
import de.torratix.rcp.core.upnp.MediaControlPoint;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.upnp.objects.CDItem;
import de.torratix.rcp.core.upnp.objects.ItemDetails;
import de.torratix.rcp.core.upnp.objects.Playlist;
import de.torratix.rcp.core.util.DebugFlags;
import de.torratix.rcp.core.util.FormatUtils;
import de.torratix.rcp.core.util.VolumeController;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.core.vtuner.VTunerService;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cybergarage.upnp.Device;

/**
 * Playback overrides skip or stop items with an airable id whose server isn't ready; every tunnel
 * send failure goes through notifyDefaultError.
 */
public class TorratixRenderer extends MediaRenderer
{
    /**
     * Holds firmware version, operation mode and MAC; filled by setDeviceClass through
     * parseDeviceString.
     */
    private TorratixDeviceInfo deviceInfo;

    /**
     * Target handed to dispatchDevice for the unknown-command and bootloader messages.
     */
    private DevicePlaceholder placeholder = null;

    private UserSettings userSettings;

    private DeviceSettings deviceSettings;

    private RemoteInputInfo inputInfo;

    private RemoteSettings remoteSettings;

    /**
     * Built eagerly and only handed out through getNetworkConfig.
     */
    private NetworkConfig networkConfig = new NetworkConfig();

    /**
     * Read by onSubscriptionChanged when it connects, so setPort only takes effect if it runs
     * before sync.
     */
    private int port;

    /**
     * Every send* method goes through this handler; its tunnel is null until connect has run.
     */
    private TunnelCommandHandler connection;

    /**
     * Last response code; the handshake and upload loops poll it and set it back to 0 after each
     * wait, so an old code can't end the next wait.
     */
    private int responseCode;

    /**
     * Time accumulated by waitStep; reset before each handshake step and whenever a wait times
     * out.
     */
    private int elapsedMs;

    /**
     * Written by setMainsPhaseError and by showError.
     */
    private boolean mainsPhaseError;

    /**
     * Created on the first successful sync only, together with sending its language text.
     */
    private VTunerService vtunerService = null;

    /**
     * Stays null until a sync sees valid device info; later syncs call ensureServers on the
     * existing instance.
     */
    private AirableService airableService = null;

    private AirableAccount airableAccount = new AirableAccount();

    /**
     * Firmware-specific helper loaded by reflection; null until setDeviceClass succeeds, and most
     * sync, input and upload methods dereference it.
     */
    private TorratixDeviceBase deviceBase;

    /**
     * Shared by all instances and assigned in the device constructor.
     */
    private static Logger logger;

    /**
     * Starts at 2, a value setBootloaderResult treats as neither of its two outcomes.
     */
    private int bootloaderResult = 2;

    /**
     * Leaves deviceInfo, the settings objects and connection null, so only the Device constructor
     * yields a renderer that can sync.
     */
    public TorratixRenderer()
    {
    }

    public TorratixRenderer(Device device)
    {
        super(device);
        // super.getClass() returns the runtime class, so the logger is named after the actual
        // renderer class.
        logger = Logger.getLogger(super.getClass().getName());
        deviceInfo = new TorratixDeviceInfo();
        userSettings = new UserSettings(this);
        deviceSettings = new DeviceSettings();
        // Built on the same userSettings instance, so input info and user settings share one
        // state.
        inputInfo = new RemoteInputInfo(userSettings);
        remoteSettings = new RemoteSettings();
        // The handler is given this renderer at construction.
        connection = new TunnelCommandHandler(this);
        // Default tunnel port, used unless setPort runs before sync.
        port = 54321;
        elapsedMs = 0;

    }

    @Override
    public String toString()
        {
            // Appends the firmware version in parentheses unless it is empty or already part of
            // the friendly name, e.g. "Living Room" with "1.23" becomes "Living Room (1.23)".
            String _deviceName = device.getFriendlyName();
            if ((!deviceInfo.getFirmwareVersion().equals(""))
                    && (!_deviceName.contains(deviceInfo.getFirmwareVersion())))
            {
                _deviceName = _deviceName + " (" + deviceInfo.getFirmwareVersion() + ")";
            }

            return _deviceName;
        }
    
    public final int getConnectionStatus()
    {
    	// Returns the tunnel's last error, or -1 when no tunnel exists yet.
    	if (connection.getTunnel() != null)
    		return connection.getTunnel().getLastError();
    	else
    		return -1;
    }

    @Override
    public final boolean subscribe(MediaControlPoint controller)
    {
        boolean success = false;

        // The assignment inside the condition runs only when the AVTransport service exists;
        // without it the method returns false and no subscribe is tried.
        if ((avTransport.getService() != null) && (success = controller.subscribe(avTransport.getService())))
        {
            // Refreshes the duration only after a successful subscribe.
            positionTracker.updateDuration(currentItem);
        }

        return success;
    }

    @Override
    public final void setDevice(Device device)
    {
        // Swaps the UPnP device and reattaches AVTransport; the tunnel connection is not touched.
        this.device = device;
        avTransport.attach(device);
        udn = device.getUDN();
    }
    
    @Override
    public final boolean onSubscriptionChanged(MediaControlPoint controller)
    {
        // Cleared for the whole sync, so the setters the device triggers meanwhile update state
        // without dispatching UI messages.
        active = false;
        boolean proceed = true;
        int step = 0;

        String syncInProgressMessage = Localizer.translate("PROGRESSBAR_SYNCHRONIZING");

        // Progress message 64 with the translated sync text.
        MessageDispatcher.getInstance().dispatch(new CoreMessage(64, syncInProgressMessage));

        if ((DebugFlags.logLevel & DebugFlags.LOGGER) != 0)
        {
            logger.log(Level.INFO, "Starting Sync with Torratix DNx\n");
        }

        // The tunnel host comes from the UPnP presentation URL, not from the device description.
        String ip = FormatUtils.extractHost(device.getPresentationURL());
        connection.connect(ip, port);
        
        // Runs the handshake steps in order; step++ in the switch advances even on failure, and
        // the loop ends as soon as proceed turns false.
        while (proceed && (step < 2))
        {
            switch (step++)
            {
                case 0:
                {
                    int retry = 0;
                    elapsedMs = 0;
                    // Each attempt sends command 32 and waits for response 33; a timeout sets
                    // proceed false and the next attempt resends. After three timeouts proceed
                    // stays false and the sync fails.
                    while (retry++ < 3)  // up to three attempts
                    {
                        // A failed send skips the wait loop entirely.
                        proceed = sendCommand(32, -1);
                        while (proceed && (responseCode != 33))
                        {
                            proceed = waitStep();
                        }
                        if (proceed == true)
                        {
                            break;
                        }
                    }
                    // Cleared so an old 33 can't end the next step's wait.
                    responseCode = 0;
                }
                    break;
                case 1:
                {
                    elapsedMs = 0;
                    // Single attempt: command 117 must be answered by 118 within the waitStep
                    // timeout.
                    proceed = sendCommand(117, -1);
                    while (proceed && (responseCode != 118))
                    {
                        proceed = waitStep();
                    }
                    responseCode = 0;
                }
                    break;
                // The loop condition keeps step below 2, so the loop as written never reaches this
                // branch.
                default:
                    proceed = false;
                    break;
            }
        }
        
        // Relies on enum declaration order: only Default, BypassMode and Sync come before
        // FirmwareUpdate. Update modes, SyncError and Undefined skip device initialization.
        if (proceed && (deviceInfo.getOperationMode().ordinal() < OperationMode.FirmwareUpdate.ordinal()))
        {    
           if ((DebugFlags.logLevel & DebugFlags.LOGGER) != 0)
            {
                logger.log(Level.INFO, "DeviceInfo: " + deviceInfo.toString() + "\n");
            }

            // deviceBase must already have been set by setDeviceClass; its result gates the rest
            // of the sync.
            proceed = deviceBase.initialize();
            
        }
        
        // Checked again because proceed now carries the result of initialize.
        if (proceed && (deviceInfo.getOperationMode().ordinal() < OperationMode.FirmwareUpdate.ordinal()))
        {
            deviceInfo.setExtraInfo(ip);
            // Done once per renderer: the service is keyed by the raw MAC, its language is sent as
            // text command 54, then a 100 ms pause.
            if (vtunerService == null)
            {
                vtunerService = new VTunerService(deviceInfo.getMacAddressRaw());
                sendTextCommand(54, -1, vtunerService.getLang());
                deviceBase.pause(100);
            }
            
            // Streaming services are set up only when device info is valid.
            if(deviceInfo.isValid()){
                if (airableService == null)
                {
                    airableService = new AirableService(this);
                }
                else
                {
                    airableService.ensureServers();
                }
            }
            int currentInput = deviceBase.getSelectedInput();
            // Command 68 is sent only when the selected input equals the default input.
            if (currentInput == deviceBase.getDefaultInput())
            {
                sendCommand(68, -1);
                deviceBase.pause(100);
            }
        }

        if (proceed)
        {
            // On success command 81 is sent, then 0x26 after a 100 ms pause.
            sendCommand(81, -1);
            if ((DebugFlags.logLevel & DebugFlags.LOGGER) != 0)
            {
                logger.log(Level.INFO, "Sync complete without errors\n");
            }
            deviceBase.pause(100);
            sendCommand(0x26, -1);
        }
        else
        {
            if ((DebugFlags.logLevel & DebugFlags.LOGGER) != 0)
            {
                logger.log(Level.INFO, "Sync ERROR\n");
            }
            // A failed sync marks the device as SyncError.
            setOperationMode(OperationMode.SyncError);
        }

        // The superclass method always runs first; the non-short-circuit & makes the result true
        // only when both it and the sync succeeded.
        return (super.onSubscriptionChanged(controller) & proceed);
    }

    private boolean waitStep()
    {
        boolean waitResult = true;

        try
        {
            // Sleeps 25 ms per call and returns false once the total exceeds
            // AppSettings.timeoutMs, e.g. with 1000 the 41st call (1025 ms) fails.
            Thread.sleep(25);
            elapsedMs += 25;
            if (elapsedMs > AppSettings.timeoutMs)
            {
                waitResult = false;
                // Reset so the next wait gets a full timeout.
                elapsedMs = 0;
            }
        }
        catch (InterruptedException e)
        {
            // waiting was interrupted
            waitResult = false;
            elapsedMs = 0;
        }
        return waitResult;
    }

    @Override
    public final void loadPlaylist(File playlistFile)
    {
        // Delegates with true as the second argument.
        loadSavedPlaylist(playlistFile, true);
    }

    @Override
    public final void markUnsubscribed()
    {
        // Only clears the flag; the tunnel stays open until deactivate.
        subscribed = false;
    }

    @Override
    public final void deactivate()
    {
        // Command 89 is sent before the tunnel closes, and the 500 ms sleeps around
        // releaseConnection space the steps before the superclass shuts down.
        sendCommand(89, -1);
        try
        {
            Thread.sleep(500);
        }
        catch (InterruptedException e)
        {
        }

        releaseConnection();

        try
        {
            Thread.sleep(500);
        }
        catch (InterruptedException e)
        {
        }

        super.deactivate();
    }

    @Override
    public final void play()
    {
        // Order matters: when seekForward(false) returns false, fast-forward falls through to the
        // later branch that resumes via AVTransport. Rewind works the same way with seekBackward.
        if ((playState == PlayState.FASTFORWARD) && seekForward(false))
        {
            // Command 49 with argument 6 (41 for rewind) is sent over the tunnel, not via
            // AVTransport.
            sendCommand(49, 6);
        }
        else if ((playState == PlayState.REWIND) && seekBackward(false))
        {
            sendCommand(41, 6);
        }
        else if (playState == PlayState.PAUSED)
        {
            if (avTransport.play())
            {
                trackStarted = true;
            }
            else
            {
                // A failed AVTransport play goes to onError instead of setting trackStarted.
                onError();
            }
        }
        else if (((playState == PlayState.STOPPED) || (playState == PlayState.UPNP_STOPPED))
                && (!transportActive))
        {
            getActivePlaylist().refreshSelection();
            currentItem = getActivePlaylist().getCurrentItem();
            trackStarted = true;
            playCurrent(true);
        }
        else if ((playState == PlayState.FASTFORWARD) || (playState == PlayState.REWIND))
        {
            if (avTransport.play())
            {
                trackStarted = true;
            }
            else
            {
                onError();
            }
        }
    }

    @Override
    public final boolean playNextTrack()
    {
    	// Before skipping, items with a skip URL ask the service for the remaining skip count. A
    	// count of 0 notifies DEEZER_SKIP_LIMIT and refuses the skip. A null reply lets the skip
    	// go ahead.
    	if(currentItem!=null && currentItem.hasAirableId())
    	{
    		//check if deezer skip limit is exceeded
    	    if(currentItem.hasDeezerSkipUrl())
            {
                AirableParseContainer container = airableService.sendRequest(currentItem.getDeezerSkipUrl());
                if(container != null)
                {
                	boolean skipLeft = AirableParser.parseSkipCount(container) != 0;
                	if(!skipLeft)
                	{
                		RendererManager.getInstance().notifyAirable(currentItem, "DEEZER_SKIP_LIMIT");
                		return false;
                	}
                }
            }
    	}
        // Skips only while transport is active or stopped: halt, advance with next(true), report
        // UPNP_CONNECTING and return true; any other state returns false.
        if (transportActive || (playState == PlayState.STOPPED))
        {
            halt();
            currentItem = getActivePlaylist().next(true);
            playState = PlayState.UPNP_CONNECTING;
	        RendererManager.getInstance().notifyPlayState(playState, currentItem, udn);
            return true;
        }

        return false;
    }

    @Override
    public final synchronized void playCurrent(boolean haltFirst)
    {
        // A null current item reports UPNP_STOPPED with no item instead of playing.
        if (currentItem != null)
        {
            if (haltFirst)
            {
                halt();
            }
            positionTracker.updateDuration(currentItem);

            RendererManager.getInstance().notifyPlayState(playState, currentItem, udn);

            trackStarted = true;

            notifyTransitioning();

            String trackUri = currentItem.getUri();
            // Standard renderers get the item's own DIDL; others get XML built by toDidlXml(true).
            String itemXml = deviceInfo.isStandardRenderer() ? currentItem.getDidlXml() : currentItem.toDidlXml(true);

            // An item whose server isn't ready stops playback before AVTransport is touched and
            // reports AIRABLE_LOGIN_ERROR.
            if(currentItem.hasAirableId() && !airableService.isServerReady(currentItem)){
            	transportActive = false;
                trackStarted = false;
                playState = PlayState.STOPPED;
                positionTracker.update(currentItem, playState);
                RendererManager.getInstance().notifyPlayState(playState, currentItem, udn);
                RendererManager.getInstance().notifyAirable(currentItem, "AIRABLE_LOGIN_ERROR");
                return;
            }
            else if (!avTransport.setUriAndPlay(trackUri, itemXml))
            {
                onError();
                return;
            }

            // Once a non-playable item has been started, any queued items are dropped.
            if ((currentItem != null) && !currentItem.isPlayable() && (queue.size() > 0))
            {
                queue.clearItems();
            }

            // Called with false here, while playNextTrack passes true before playing.
            CDItem nextItem = getActivePlaylist().next(false);

            // The next item is preloaded unless repeat-track is on with an empty queue, in which
            // case the current track stays.
            if ((playlist.getRepeatMode() != Playlist.RepeatMode.REPEAT_TRACK) || (queue.size() > 0))
            {
                setTrack(nextItem);
            }
        }
        else
        {
            transportActive = false;
            trackStarted = false;
            playState = PlayState.UPNP_STOPPED;

            RendererManager.getInstance().notifyPlayState(playState, null, udn);
        }
    }

    @Override
    public final void setTrack(CDItem trackInfo)
    {
    	// skip airable items whose server is not ready
    	if(trackInfo!=null && trackInfo.hasAirableId()  && 
    			!airableService.isServerReady(trackInfo)){
    		return;
    	}
        if (deviceInfo.isStandardRenderer())
        {
            super.setTrack(trackInfo);
        }
        else if ((trackInfo != null) && (playlistMode == PlaylistMode.GAPLESS) && trackStarted)
        {
            avTransport.setNextUri(trackInfo.getUri(), trackInfo.toDidlXml(true), false);
            RendererManager.getInstance().notifyItemSelected(trackInfo, udn);
        }
        else if ((trackInfo != null) && (playlistMode != PlaylistMode.GAPLESS) && trackStarted)
        {
            RendererManager.getInstance().notifyItemSelected(trackInfo, udn);
        }
        else
        {
            // For a null item or an unstarted track, the next URI is cleared and no selection is
            // reported.
            avTransport.setNextUri("", "", false);
            RendererManager.getInstance().notifyItemSelected(null, udn);
        }
    }

    @Override
    public final void notifyState()
    {
        // Volume text uses this.channel, while getVolume picks channel or "Master" depending on
        // the input.
        String volumeText = deviceSettings.getVolumeText(this.channel);
        String muteText = deviceSettings.getOutputFlagText();

        RendererManager.getInstance().notifyEvent(getVolume(), volumeText, udn);
        RendererManager.getInstance().notifyStateChange(muteText, getVolume(), volumeText, udn);
        RendererManager.getInstance().notifyPlayState(playState, currentItem, udn);
    }

    @Override
    public final void handleEvent(ItemDetails event)
    {
        String sid = event.getSid();
        // Only events from the AVTransport subscription are handled; others are ignored.
        if (sid.equals(avTransport.getSid()))
        {
            handleAvEvent(event);
        }
    }

    @Override
    public final void toggleMute()
    {
        // sendCommand may already have dispatched message 32 when active in Default mode; this
        // dispatch happens in any mode.
        if (!sendCommand(84, -1))
        {
            MessageDispatcher.getInstance().dispatch(new CoreMessage(32));
        }
    }

    @Override
    public final int getVolume()
    {
        // Volume follows the channel only for a bass-manager input; otherwise it is the "Master"
        // value.
        return deviceSettings.getVolumeFor(isBassManagerInput() ? channel : "Master");
    }

    @Override
    public final String getVolumeText()
    {
        return deviceSettings.getVolumeText(isBassManagerInput() ? channel : "Master");
    }

    public final void applyVolume(int value, String room)
    {
        // Stores the value for the given room first, whatever the input.
        String text = deviceSettings.setVolumeFor(value, room);

        // With a bass-manager input, only changes to the current channel are reported.
        if (isBassManagerInput() && !room.equals(channel))
        {
            return;
        }

        // Without a bass-manager input, the reported text is the master text, not the room's.
        if (!isBassManagerInput())
        {
            text = getVolumeText();
        }

        if (!muted)
        {
            RendererManager.getInstance().notifyEvent(value, text, udn);
        }
        else if (value > 0)
        {
            setMute(false);
            RendererManager.getInstance().notifyEvent(value, text, udn);
        }
    }

    @Override
    public final void setMute(boolean isMuted)
    {
        muted = isMuted;
        // deviceSettings stores the flag and returns the text that goes into the state
        // notification.
        String muteText = deviceSettings.setOutputFlag(muted);
        String volumeText = deviceSettings.getVolumeText(this.channel);
        RendererManager.getInstance().notifyStateChange(muteText, getVolume(), volumeText, udn);
    }

    /**
     * Room2 mute state reported by the device (0x35); the program keeps no Room2 mute state.
     */
    public final void setMute2(boolean isMuted)
    {
    }

    /**
     * Called after a skip the device asked for; the program has no endless mode of its own.
     */
    public final void setEndless(boolean endless)
    {
    }

    @Override
    public final void volumeDownBy(final String channel, final boolean send, final int step)
    {
        final int commandCode;
        
        // The code is chosen from this.channel: Room2 with a bass-manager input uses 86, anything
        // else 82.
        if (this.channel.equals("Room2") && isBassManagerInput())
            commandCode = 86;
        else
            commandCode = 82;
        
        Thread sendThread;

        // The lock only covers creating and starting the thread; the tunnel send runs outside it,
        // so the caller is never blocked by the connection.
        synchronized (volumeLock)
        {
            sendThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    boolean result = sendCode(commandCode);

                    if (!result)
                    {
                        // On failure, sending stops for the channel parameter, not this.channel,
                        // and message 32 is dispatched.
                        VolumeController.stopSending(false, channel);
                        MessageDispatcher.getInstance().dispatch(new CoreMessage(32));
                    }
                }
            });
            sendThread.start();
        }
    }

    @Override
    public final void volumeUpBy(final String channel, final boolean send, final int step)
    {
        final int commandCode;
        
        // Same selection as volumeDownBy: 87 for Room2 with a bass-manager input, otherwise 83.
        if (this.channel.equals("Room2") && isBassManagerInput())
            commandCode = 87;
        else
            commandCode = 83;
        
        Thread sendThread;

        synchronized (volumeLock)
        {
            sendThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    boolean result = sendCode(commandCode);

                    if (!result)
                    {
                        VolumeController.stopSending(false, channel);
                        MessageDispatcher.getInstance().dispatch(new CoreMessage(32));
                    }
                }
            });
            sendThread.start();
        }
    }

    @Override
    public final void sendVolume(String room)
    {
        // not available for Torratix
    }

    public final void setPort(int port)
    {
        // Has an effect only if called before onSubscriptionChanged connects.
        this.port = port;
    }

    /**
     * The class must live in the remote.devices package with the prefix "Torratix" and be an
     * TorratixDeviceBase; deviceBase is left null when no such class can be created.
     */
    private boolean loadDeviceClass(String className)
    {
        Object device;
        // Builds the class name from the suffix, e.g. "210" gives
        // de.torratix.rcp.core.remote.devices.Torratix210.
        String dotClassName = "de.torratix.rcp.core.remote.devices.Torratix".concat(className);

        this.deviceBase = (TorratixDeviceBase) instantiate(dotClassName);

        // A class that loads but isn't a TorratixDeviceBase makes the cast throw
        // ClassCastException rather than return false.
        if ((device = instantiate(dotClassName)) != null)
        {
            deviceBase = (TorratixDeviceBase) device;
            return true;
        }

        return false;
    }

    public final TorratixDeviceBase getDeviceBase()
    {
        return deviceBase;
    }

    private static Object instantiate(String className)
    {
        Object result = null;

        try
        {
            // Needs an accessible no-argument constructor. The three listed failures are printed
            // and yield null; anything else the constructor throws propagates.
            Class classObj = Class.forName(className);
            result = classObj.newInstance();
        }
        catch (InstantiationException i)
        {
            System.out.println(i);
        }
        catch (IllegalAccessException i)
        {
            System.out.println(i);
        }
        catch (ClassNotFoundException i)
        {
            System.out.println(i);
        }
        return result;
    }

    public final int getInputIndex()
    {
        // The selected index depends on the loaded device class.
        return inputInfo.getSelectedIndex(deviceBase);
    }

    public final void setInputSettings(int index, int[] inputSettings)
    {
        Input readInput = inputInfo.getInput(index);
        // Decodes the raw settings array into the input at that index.
        readInput.decodeSettings(inputSettings, true);

        // Inputs of type USER_SETTING never trigger message 2.
        if (active && (readInput.getInputType() != Input.InputType.USER_SETTING))
        {
            MessageDispatcher.getInstance().dispatch(new CoreMessage(2));
        }
    }

    public final void setInputUserSetting(int index, int number)
    {
        Input readInput = inputInfo.getInput(index);
        // Stores the number on the input; the message follows the same USER_SETTING rule as
        // setInputSettings.
        readInput.setUserSettingNumber(number);

        if (active && (readInput.getInputType() != Input.InputType.USER_SETTING))
        {
            MessageDispatcher.getInstance().dispatch(new CoreMessage(2));
        }
    }

    public final void notifySettingsChanged()
    {
        if (active)
        {
            MessageDispatcher.getInstance().dispatch(new CoreMessage(0));
        }
    }

    public final void setInputIndex(int index)
    {
        inputInfo.setSelectedIndex(index);

        if (active)
        {
            MessageDispatcher.getInstance().dispatch(new CoreMessage(2));
        }
    }

    public final void setDeviceSettings(int[] deviceSettings)
    {
        // Applied before refresh so remote settings are rebuilt for the newly selected index.
        this.deviceSettings.applySettings(deviceSettings);
        remoteSettings.refresh(this.deviceSettings.getSelectedIndex());

        if (active)
        {

            MessageDispatcher.getInstance().dispatch(new CoreMessage(0));
        }
    }

    public final void setInputLabel(String newLabel)
    {
        inputInfo.setLabel(newLabel);
    }

    public final void setDeviceClass(String deviceId)
    {
        // The parsed firmware version picks the device class.
        deviceInfo.parseDeviceString(deviceId);
        String versionString = deviceInfo.getFirmwareVersionNumeric();

        // The full numeric version is tried first, then its first three characters, e.g. "2105"
        // tries Torratix2105 and then Torratix210. A version shorter than three characters throws
        // StringIndexOutOfBoundsException at the fallback.
        boolean success = loadDeviceClass(versionString);

        if (!success)
        {
            versionString = versionString.substring(0, 3);
            success = loadDeviceClass(versionString);
        }

        if (success)
        {
            // Links the loaded helper back to this renderer; on failure only a SEVERE log entry is
            // written.
            deviceBase.setRenderer(this);
        }
        else
        {
            logger.log(Level.SEVERE, "NO VALID TORRATIX CLASSNAME ".concat(versionString));
        }

    }

    public final synchronized void applyUserSetting(int command, String settingArg)
    {
        boolean notifyStateChange = true;
        switch (command)
        {
            case 0x41: // 'A'
                userSettings.parseNames(settingArg);
                break;
            case 0x42: // 'B'
            {
                // The first character's code minus 7 is the index, e.g. code 9 selects index 2.
                int selected = settingArg.charAt(0) - 6 - 1;
                userSettings.setSelectedIndex(selected);
                userSettings.applySelection();
            }
                break;
            case 0x43: // 'C'
            {
                int index = settingArg.charAt(0) - 6 - 1;
                // Uses the same index rule; the name drops the first and last characters, so
                // "XKitchen!" stores "Kitchen" at the index given by 'X'. An empty argument
                // throws.
                userSettings.setName(index, new String(settingArg).substring(1, settingArg.length() - 1));
            }
                break;
            case 0x45: // 'E'
            {
                userSettings.parseSettings(settingArg);
                userSettings.validateSettings();
                notifyStateChange = true;
            }
                break;
            case 0x46: // 'F'
                userSettings.parseInfo(settingArg);
                // F and G report with flag false; A, B, C, E and unknown commands keep true.
                notifyStateChange = false;
                break;
            case 0x47: // 'G'
            {
                notifyStateChange = false;
            }
                break;
            default:
                break;
        }
        if (active)
        {
            // The flag travels with message 4, dispatched only when active.
            MessageDispatcher.getInstance().dispatch(new CoreMessage(4, notifyStateChange));
        }
    }

    public final void selectInput(int input)
    {
        // Ignored entirely while not active. Otherwise deviceSettings and inputInfo are updated
        // together so both agree on the selection.
        if (active)
        {
            int oldInput = inputInfo.getSelectedInput();

            if (oldInput != input)
            {
                deviceSettings.setSelectedIndex(input);
                inputInfo.setSelectedInput(input);

                MessageDispatcher.getInstance().dispatch(new CoreMessage(2));
            }
        }
    }

    public final void setMainsPhaseError(boolean mainsPhaseError)
    {
        this.mainsPhaseError = mainsPhaseError;

        if (active)
        {
            // When the error is cleared, playback is stopped before message 1 goes out.
            if (!this.mainsPhaseError)
            {
                stop();
            }
            MessageDispatcher.getInstance().dispatch(new CoreMessage(1));
        }
    }

    public final boolean isMainsPhaseError()
    {
        return mainsPhaseError;
    }

    public final boolean isBassManagerInput()
    {
        boolean bassManagerInput = false;

        Input input;
        // True only while active, with a current input whose bass-manager config is 4; during sync
        // it is always false, so volume maps to "Master".
        if (active && ((input = inputInfo.getCurrentInput()) != null)
                && (input.getBassManagerConfig() == 4))
        {
            bassManagerInput = true;
        }

        return bassManagerInput;
    }

    public final OperationMode getMode()
    {
        OperationMode mode;

        // Reports Sync while not active, whatever mode deviceInfo holds; getOperationMode returns
        // the stored mode.
        if (active)
        {
            mode = deviceInfo.getOperationMode();
        }
        else
        {
            mode = OperationMode.Sync;
        }

        return mode;
    }

    public final OperationMode getOperationMode()
    {
        return deviceInfo.getOperationMode();
    }

    public final void setOperationMode(OperationMode mode)
    {
        deviceInfo.setOperationMode(mode);
    }

    public final void setBypass(boolean bypass)
    {
        if (bypass)
        {
            setOperationMode(OperationMode.BypassMode);
            // Unless the preset limit is reached, bypass selects the input at index presetCount;
            // selectInput does this only when active.
            if (!deviceSettings.isAtPresetLimit())
            {
                int defaultInput = deviceSettings.getPresetCount();
                selectInput(defaultInput);
            }
        }
        else
        {
            setOperationMode(OperationMode.Default);
        }
        if (active)
        {
            MessageDispatcher.getInstance().dispatch(new CoreMessage(2));
        }
    }

    public final String[] getInputNames()
    {
        return inputInfo.getInputNames(deviceBase);
    }

    public final String[] getInputLabels()
    {
        // Labels and availability are computed from the preset count.
        int input = deviceSettings.getPresetCount();
        return inputInfo.getInputLabels(input);
    }

    public final boolean isInputAvailable()
    {
        int input = deviceSettings.getPresetCount();
        return inputInfo.isInputAvailable(input);
    }

    public final DeviceSettings getDeviceSettings()
    {
        return deviceSettings;
    }

    public final RemoteInputInfo getInputInfo()
    {
        return inputInfo;
    }

    public final RemoteSettings getRemoteSettings()
    {
        return remoteSettings;
    }

    public final UserSettings getSettingsManager()
    {
        return userSettings;
    }

    public final NetworkConfig getNetworkConfig()
    {
        return networkConfig;
    }

    public final boolean sendCode(int command)
    {
        // Shorthand for a command with argument -1 and no extra arguments.
        return sendCommand(command, -1);
    }

    public final boolean sendCommand(int command, int argument)
    {
        int[] args = new int[0];
        return sendCommandArgs(command, argument, args);
    }

    public final boolean sendCommandArgs(int command, int argument, int[] args)
    {
        // Every failed send, text or numeric, goes through notifyDefaultError.
        boolean result = connection.sendCommand(command, argument, args);

        if (!result)
        {
            notifyDefaultError();
        }

        return result;
    }

    public final boolean sendTextCommand(int command, int argument, String argString)
    {
        boolean result = connection.sendText(command, argument, argString);

        if (!result)
        {
            notifyDefaultError();
        }

        return result;
    }
    
    public final void notifyUdn()
    {
        if (active)
        {
            // Message 536870912 carries the UDN.
            MessageDispatcher.getInstance().dispatch(new CoreMessage(536870912, getUdn()));
        }
    }

    private void notifyDefaultError(){
    	// Send failures are reported only when active and in Default mode, so they stay silent
    	// during sync and update modes.
    	if (active && (getMode() == OperationMode.Default))
        {
            MessageDispatcher.getInstance().dispatch(new CoreMessage(32));
        }
    }
    
    public final void showError(int errcode)
    {
        // deviceBase maps the code to text; "INVALID ERROR" is ignored, leaving mainsPhaseError
        // unchanged.
        String error = deviceBase.getErrorMessage(errcode);

        if (!error.equals("INVALID ERROR"))
        {
            // Any other error clears the flag unless its text is exactly "Mains Phase incorrect".
            mainsPhaseError = error.equals("Mains Phase incorrect");

            if (active)
            {
                String errorMessage = Localizer.translate("ERROR_HARDWARE_TEXT") + " " + error + "</b><br/><br/>";
                MessageDispatcher.getInstance().dispatch(new CoreMessage(16, errorMessage));
            }
        }
    }

    public final void showInfoMessage(String infoCode)
    {
        String errorMessage;
        if (active)
        {
            // Message 2048 carries the translated prefix and the info code.
            errorMessage = Localizer.translate("DNX_INFO_MESSAGE") + " " + infoCode + "</b><br/><br/>";
            MessageDispatcher.getInstance().dispatch(new CoreMessage(2048, errorMessage));
        }   
    }

    public final void releaseConnection()
    {
        // Does nothing when no tunnel was ever created.
        if (connection.getTunnel() != null)
        {
            connection.getTunnel().close();
        }
    }

    public final synchronized int getResponseCode()
    {
        return responseCode;
    }

    /**
     * Stores the code the handshake and upload wait loops compare against.
     */
    public final synchronized void setResponseCode(int responseCode)
    {
        this.responseCode = responseCode;
    }

    public final VTunerService getVtunerService()
    {
        return vtunerService;
    }

    public final AirableService getAirableService()
    {
        return airableService;
    }

    public final AirableAccount getAirableAccount()
    {
        return airableAccount;
    }
    
    public final TorratixDeviceInfo getDeviceInfo()
    {
        return deviceInfo;
    }

    public final void applyText(int type, int input, char[] text)
    {
        RemoteText transportText = remoteSettings.getText(input);
        // Type 1 sets the primary text, type 2 the secondary; other types are ignored.
        if (type == 1)
        {
            transportText.setPrimaryText(text);
        }
        else if (type == 2)
        {
            transportText.setSecondaryText(text);
        }
    }

    public final boolean uploadInput(int input)
    {
        boolean success = true;

        // The tunnel argument is the input plus 6, e.g. input 0 is sent as 6.
        sendCommand(22, input + 6);
        // Waits for 24, then sends 23 and waits for 25. If the first wait times out, 23 is still
        // sent but its wait is skipped, and refresh always runs.
        while (success && (responseCode != 24))
        {
            success = deviceBase.waitWithTimeout(1);
        }
        responseCode = 0;

        sendCommand(23, input + 6);
        while (success && (responseCode != 25))
        {
            success = deviceBase.waitWithTimeout(1);
        }
        remoteSettings.refresh(input);

        return success;
    }

    public final boolean uploadInputSettings(int input)
    {
        boolean success = true;

        RemoteText transportText = remoteSettings.getText(input);
        // Sends the primary text with command 24 and waits for 23; the secondary text goes with 25
        // without waiting for a reply.
        sendTextCommand(24, input + 6,
                transportText.getPrimaryText());
        while (success && (responseCode != 23))
        {
            success = deviceBase.waitWithTimeout(1);
        }
        responseCode = 0;

        sendTextCommand(25, input + 6,
                transportText.getSecondaryText());
        remoteSettings.refresh(input);

        return success;
    }

    public final boolean uploadSelection(int input, int inputIndex)
    {
        boolean success = true;

        // Input is offset by 7 and index by 6, e.g. input 2, index 0 sends {9, 6}.
        int[] args = { input + 6 + 1,
                inputIndex + 6 };
        sendCommandArgs(99, -1, args);
        // The elapsed counter is reset before and after the wait, so each call gets its own
        // timeout budget.
        deviceBase.resetElapsed();
        while (success && (responseCode != 100))
        {
            success = deviceBase.waitWithTimeout(2);
        }
        deviceBase.resetElapsed();
        responseCode = 0;

        return success;
    }

    public final boolean checkFirmware()
    {
        // Delegates to the loaded device class, so deviceBase must be set.
        return deviceBase.isFirmwareAtLeast2();
    }

    public final void handleUnknownCommand(String commandText)
    {
        // The exact text "?????" produces device message 255.
        if (commandText.equals("?????"))
        {
            CoreMessage message = new CoreMessage(255);
            MessageDispatcher.getInstance().dispatchDevice(message, placeholder);
        }
        else
        {
            String raw = commandText.substring(0, 1);
            String cmd = commandText.substring(1, commandText.length());
        }

    }

    public final void setBootloaderResult(int result)
    {
        // The result is always stored; messages are sent only in BootloaderUpdate mode.
        this.bootloaderResult = result;
        if (deviceInfo.getOperationMode() == OperationMode.BootloaderUpdate)
        {
            CoreMessage message = null;
            // Results 1 and 0 produce messages 1 and 0 with the same translated text and return
            // the mode to Default; other values leave the mode unchanged.
            if (result == 1)
            {
                message = new CoreMessage(1);
                message.setPayload(Localizer.translate("BOOTLOADER_UPDATE_COMPLETE"));
            }
            else if (result == 0)
            {
                message = new CoreMessage(0);
                message.setPayload(Localizer.translate("BOOTLOADER_UPDATE_COMPLETE"));
            }

            if (message != null)
            {
                setOperationMode(OperationMode.Default);
                MessageDispatcher.getInstance().dispatchDevice(message, placeholder);
            }
        }
    }

    /**
     * Declaration order matters: onSubscriptionChanged compares ordinals against FirmwareUpdate,
     * so reordering changes which modes run initialization.
     */
    public static enum OperationMode
    {
        Default, BypassMode, Sync, FirmwareUpdate, BootloaderUpdate, NetmodulUpdate, ApplyNetworkProfile, SyncError, Undefined;
    }

}
