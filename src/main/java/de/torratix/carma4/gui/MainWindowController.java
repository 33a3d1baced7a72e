package de.torratix.carma4.gui;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.Carma4Settings;
import de.torratix.carma4.core.CarmaController;
import de.torratix.carma4.core.audio.CarmaSweep;
import de.torratix.carma4.core.measurement.CarmaMeasurement;
import de.torratix.carma4.core.update.FileUpdate;
import de.torratix.carma4.core.util.TargetCurve;
import de.torratix.carma4.gui.component.CarmaFrame;
import de.torratix.carma4.gui.component.CarmaInputTabPanel;
import de.torratix.carma4.gui.component.CarmaTab;
import de.torratix.carma4.gui.dialog.CarmaOsXUpdaterDialog;
import de.torratix.carma4.gui.dialog.CarmaUpdaterDialog;
import de.torratix.carma4.gui.dialog.FileChooserDialogs;
import de.torratix.carma4.gui.dialog.FirstStartDialog;
import de.torratix.carma4.gui.images.ImageLoader;
import de.torratix.carma4.gui.util.KeyStrokeDispatcher;
import de.torratix.rcp.core.AppSettings;
import de.torratix.rcp.core.CoreMessage;
import de.torratix.rcp.core.MessageDispatcher;
import de.torratix.rcp.core.MessageListener;
import de.torratix.rcp.core.remote.RemoteInputInfo;
import de.torratix.rcp.core.remote.devices.TorratixDeviceInfo;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.upnp.UpnpController;
import de.torratix.rcp.core.upnp.MediaControlPoint;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer.OperationMode;
import de.torratix.rcp.core.upnp.devices.MediaRenderer;
import de.torratix.rcp.core.upnp.objects.MediaObject;
import de.torratix.rcp.core.util.DebugFlags;
import de.torratix.rcp.core.util.localization.Localizer;
import de.torratix.rcp.java.AppConfig;
import de.torratix.rcp.java.action.shared.RescanNetworkAction;
import de.torratix.rcp.java.action.upnp.SelectRendererAction;
import de.torratix.rcp.java.gui.dialog.shared.DeviceSetupDialog;
import de.torratix.rcp.java.gui.dialog.shared.SyncErrorDialog;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.SystemTools;
import de.torratix.tools.SystemTools.OS_LIST;
import de.torratix.tools.gui.TorratixDebugFrame;
import de.elbevan.gui.upnp.TrackInfoDialog;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Main window controller and receiver of core messages. One instance is kept in a static field,
 * and the constructor overwrites it, so building a second controller directly replaces the one
 * getInstance() returns.
 */
public class MainWindowController extends CarmaMainWindow implements 
MessageListener
{
	//init and assemble the main parts of the GUI

	private static MainWindowController instance = null;

	/**
	 * Lazy creation is unsynchronized, so the first call is expected from a single thread.
	 */
	public static MainWindowController getInstance()
	{
		if (instance == null)
			instance = new MainWindowController();

		return instance;
	}
	
	public static boolean	initialized = false;

	private CarmaInputTabPanel	inputTabPanel;

	private Hashtable			mCache = new Hashtable();

	public MainWindowController()
	{
		logger = Logger.getLogger(getClass().getName()); 
		
		// Set before the rest of the setup so that code reached from the constructor can already
		// use getInstance().
		instance = this;

		KeyboardFocusManager man = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		KeyEventDispatcher eventDispatcher = new KeyStrokeDispatcher(this);
		man.addKeyEventDispatcher(eventDispatcher);

		// load preferences = restore GUI settings
		TorratixPrefs prefs = Carma4Settings.getInstance().getApplicationPrefs();
		
		inputTabPanel = new CarmaInputTabPanel(this);
		
		((CarmaFrame)this.frame).getSplitPane().setRightComponent(inputTabPanel);

		// restore window state, position and size (at least 1000 x 755, centered by default)
		Dimension screenSize = this.frame.getToolkit().getScreenSize();
		// Default top-left corner centering a 1000 x 755 window; with integer division a 1920 x
		// 1080 screen gives (460, 163).
		Point centered = new Point(screenSize.width / 2 - 1000 / 2, screenSize.height / 2 - 755 / 2);
		// Stored sizes below the minimum are raised to it, so the window never opens smaller than
		// 1000 x 755.
		int width = Math.max(prefs.getInt("app_width", 1000), 1000);
		int height = Math.max(prefs.getInt("app_height", 755), 755);
		Point location = new Point(prefs.getInt("app_pos_x", centered.x), prefs.getInt("app_pos_y", centered.y));
		Dimension size = new Dimension(width, height);
		// Maximized or normal state is restored before location and size are applied.
		this.frame.setExtendedState(prefs.getInt("app_extendedState", 0));
		this.frame.setLocation(location);
		this.frame.setSize(size);

		TargetCurve.loadPrefs(prefs);
		FileChooserDialogs.loadViewPrefs(prefs);
		
		// The debug frame opens only for levels strictly between 0 and the full debug level.
		if ((DebugFlags.logLevel > 0) && (DebugFlags.logLevel < DebugFlags.LEVEL_ALL))
		{
			Image img = null;
			// No frame icon is loaded on macOS, so the debug frame gets null there.
			if (SystemTools.getOperatingSystem() != OS_LIST.MAC)
			    img = new ImageLoader().loadImage("carma_app_icon_small.png");
					
			debugFrame = new TorratixDebugFrame(img);
			debugFrame.setVisible(true);
		}

		// Registered last, so message handlers that use inputTabPanel or the frame find them
		// already built.
		MessageDispatcher.getInstance().addListener(this);
	}
	
	/**
	 * @param meas
	 * @param newTab true: show the frequency panel afterwards
	 */
	@Override
	public final void onMeasurementUpdate(final CarmaMeasurement meas, final boolean newTab)
	{
		// Tab creation and insertion run on the Swing event thread, whatever thread delivers the
		// measurement.
		SwingUtilities.invokeLater(new Runnable()
		{
			public final void run()
			{
				CarmaTab tab = new CarmaTab(MainWindowController.this, meas);

				// on measurement returned, start the plots for this tab and add tab to the pane
				CarmaTab cTab = getCurrentTab();
				// A new tab inherits the current tab's settings. Without a current tab and with an
				// Torratix renderer connected, it starts on main panel 0 with the DNX magnitude
				// option.
				if (cTab != null)
					tab.copySettingsFrom(cTab);
				else if (cTab == null && torratixConnected)
				{
					mainPanelIndex = 0;
					tab.selectOption("MAGNITUDE_AND_EQ_DNX", mainPanelIndex);
				}
				
				tab.applyToAllPanels(selectedChannnel, true);
				
				// Option 1 of main panel 0 is only available while an Torratix renderer is
				// connected.
				tab.getMainPanel(0).setDisabledOptions(torratixConnected ? null : new int[]{1});

				// re-apply selected main and sub panel option to new tab also
				tab.selectMainPanel(mainPanelIndex);

				tabbedPane.addTab(meas.getName(), tab);
				// The tab just added is always the last one, so it becomes the selected tab.
				tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1); // select new tab

				meas.setOnMeasChangedListener(MainWindowController.this);

				if (newTab)
					setFrequencyPanelVisible(true);

				// Busy state ends only after the tab is in place.
				endBusy(false);
			}
		});
	}
	
	@Override
	public final void onLogMessage(String message)
	{
		if (debugFrame != null)
			debugFrame.appendText(message);
	}
	
	@Override
	public final void onCoreMessage(CoreMessage msg)
	{
		switch (msg.getCode())
		{
		
		case 0:
		{
			TorratixRenderer torratixRenderer = RendererManager.getInstance().getSelectedTorratixRenderer();
			if (torratixRenderer != null) applyRenderer(torratixRenderer);
			break;
		}
		case 1:
		{
			// do nothing for this time
			break;
		}
		case 2:
		{
			selectInput(true);
			setGlassPaneVisible(false);
			break;
		}
		case 256:
		{
			// Shows the glass pane with a scanning progress message while the network is searched.
			getInstance().setGlassPaneVisible(true);
			getInstance().setProgress(true, Localizer.translate("PROGRESSBAR_SCANNING_NETWORK"));
			break;
		}

		case 512:
		{
			RendererManager rendrMan = RendererManager.getInstance();
			String selectedUdm = rendrMan.getSelectedUdn();
			
			// before the first selection, take the first renderer found
			if (!initialized)
			{
				UpnpController.getInstance();
				selectedUdm = MediaControlPoint.hasRenderer() ? MediaControlPoint.getFirstRendererUdn() : "";
			}
				
			// switch only if enough renderers are ready and an Torratix renderer is among them
			if (rendrMan.countReadyRenderers() > AppSettings.readyRendererThreshold &&
				rendrMan.hasTorratixRenderer())
				SelectRendererAction.switchRenderer(selectedUdm, true);
			else
				showNoRenderersDialog();

			break;
		}
		
		case 1024:
			// The payload must be the device name as a String; any other type throws
			// ClassCastException here.
			final String deviceName = (String) msg.getPayload();
			
			// Guard flag so repeated removal messages do not stack dialogs. It is cleared only
			// after the modal dialog closes.
			if (!renderRemovedShown)
			{
				renderRemovedShown = true;
				
				clearProgress();

				SwingUtilities.invokeLater(new Runnable()
				{
					public final void run()
					{
						if (DebugFlags.logLevel == DebugFlags.LEVEL_ALL || DebugFlags.verbose)
							logger.log(Level.INFO, "onRendererRemoved -> Show MsgDialog | Device="+
									   deviceName + "\n");
						
						frame.setTitle("Torratix CARMA 4");
						
						// setup the button text
						final Object[] options = {Localizer.translate("RESCAN"), Localizer.translate("CANCEL")};						
						// show a modal confirm dialog
	    				int answer= JOptionPane.showOptionDialog(frame,
						    							"<html>" + 
						    							deviceName + " " +
						    							Localizer.translate("ERROR_SELECTED_RENDERER_REMOVED") + 
						    							"</html>",
						    							Localizer.translate("INFO"),
						    							JOptionPane.YES_NO_OPTION,
						    							JOptionPane.QUESTION_MESSAGE,
						    							UIManager.getIcon("OptionPane.errorIcon"),
						    							options,
						    							options[0]);
						// With custom options the returned value is the chosen index, so
						// YES_OPTION (0) means the first button, Rescan. Cancel or closing the
						// dialog hides the glass pane instead.
						if (answer == JOptionPane.YES_OPTION)
						{
							RescanNetworkAction rescanNet = new RescanNetworkAction();
							rescanNet.rescanNetwork();							
						}
						else setGlassPaneVisible(false);	
						
						renderRemovedShown = false; // show next time
					}
				});
			}
			break;
			
		case 536870912:
			String nextRendUdn = (String) msg.getPayload();
			SelectRendererAction.switchRenderer(nextRendUdn, true);
			break;

		case 2048:
			showMessage(( String ) msg.getPayload(), Localizer.translate("INFO"), JOptionPane.INFORMATION_MESSAGE);
			break;

		case 128:
			showStatus(( String ) msg.getPayload());
			break;

		case 16:
			showMessage((String) msg.getPayload(), Localizer.translate("ERROR"), JOptionPane.ERROR_MESSAGE);
			break;

		case 64:
			setProgress(true, ( String ) msg.getPayload());
			break;
		}
	}
	
	/**
	 * Ends the busy state at once, then queues a modal dialog offering a rescan. Unlike the
	 * removal dialog, Cancel leaves the glass pane as it is.
	 */
	public final void showNoRenderersDialog()
	{
		endBusy(false);
		
		SwingUtilities.invokeLater(new Runnable()
		{
    		public final void run()
    		{
    			if (DebugFlags.logLevel == DebugFlags.LEVEL_ALL || DebugFlags.verbose)
    				logger.log(Level.INFO, "onNoRendersFound -> Show MsgDialog\n");
    			
    			// setup the button text
    			final Object[] options = {Localizer.translate("RESCAN"), Localizer.translate("CANCEL")};
    			// show a modal confirm dialog
    			int answer = JOptionPane.showOptionDialog(frame,
	    					"<html>" + 
							de.torratix.carma4.core.util.localization.Localizer.translate("ERROR_NO_TORRATIX_STREAMING_CLIENT") +
							de.torratix.carma4.core.util.localization.Localizer.translate("ERROR_NO_TORRATIX_STREAMING_CLIENT1") +
							"</html>",
	    					Localizer.translate("INFO"),
	    					JOptionPane.YES_NO_OPTION,
	    					JOptionPane.QUESTION_MESSAGE,
	    					UIManager.getIcon("OptionPane.errorIcon"),
	    					options,
	    					options[0]);
    			if (answer == JOptionPane.YES_OPTION)
    			{
    				RescanNetworkAction rescanNet = new RescanNetworkAction();
    				rescanNet.rescanNetwork();							
    			}
    		}
		});
	}

	public static String getWindowTitle()
	{
		String res = "Torratix CARMA 4";
		
		if (Carma4Settings.KSD_MODE)
		    res += " - " + de.torratix.carma4.core.util.localization.Localizer.translate("KSD_BM_MODE");
		
		return res;
	}

	public final void updateTitle()
	{
		frame.setTitle(getWindowTitle());
	}
	
	/**
	 * Applies the selected renderer to menu, toolbar, title, input panel and tabs on the event
	 * thread. Only an TorratixRenderer counts as connected; null or any other renderer is handled
	 * as disconnected.
	 */
	private void applyRenderer(final MediaRenderer renderer)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public final void run()
			{
				boolean isTorratixMR = (renderer != null) && (renderer instanceof TorratixRenderer);
				// setPanelEnabled(true) is called only on the change from disconnected to connected.
				if (isTorratixMR && !torratixConnected)
					inputTabPanel.setPanelEnabled(true);

				torratixConnected  = isTorratixMR;
				
				String fwVersion = (renderer == null || !(renderer instanceof TorratixRenderer))
						? "" : ((TorratixRenderer) renderer).getDeviceInfo().getFirmwareVersionNumeric();

				// Firmware versions starting with "DNA1" are treated as first generation; DNX on
				// the toolbar also requires a connected Torratix renderer.
				boolean dna2 = !fwVersion.startsWith("DNA1");

				getMenuBar().setRendererSelected(isTorratixMR, dna2);
				getToolBar().setVolumeControlsEnabled(isTorratixMR && dna2);

				if (renderer != null && (renderer instanceof TorratixRenderer))
				{
					String name = renderer.getDisplayName();
					
					frame.setTitle(getWindowTitle() + " | " + name);

					if (renderer instanceof TorratixRenderer)
					{
						TorratixRenderer ar = ( TorratixRenderer ) renderer;
						RemoteInputInfo ic = ar.getInputInfo();
						
						inputTabPanel.updateForDeviceType(fwVersion);
						if (ic != null)
						{
							inputTabPanel.loadInput(ic);
							inputTabPanel.setInputNames(ic.getCopyItemNames());
							// Input ids count from 1 and tabs from 0, so input id 3 selects tab 2.
							inputTabPanel.setInputIndex(ic.getInputId() - 1, true);
						}
						
						((CarmaFrame)frame).resetSplitPaneSizes();
						
						// no option is disabled while an Torratix renderer is connected
						int[] options = null;

						for (int i = 0; i < tabbedPane.getTabCount(); ++i)
							((CarmaTab) tabbedPane.getComponentAt(i)).getMainPanel(0).setDisabledOptions(options);

						CarmaTab cTab = getCurrentTab();
						if (cTab != null && cTab.isSecondOptionSelected() && options != null)
							setPanelOption(0, 0);
					}
					
					selectInput(false);
				}
				else
				{
					frame.setTitle(getWindowTitle());
					inputTabPanel.setPanelEnabled(false);
					
					// Without an Torratix renderer, option 1 is disabled on every open tab; a tab
					// currently showing it is moved back to option 0.
					int[] options = new int[]{1};

					for (int i = 0; i < tabbedPane.getTabCount(); ++i)
						((CarmaTab) tabbedPane.getComponentAt(i)).getMainPanel(0).setDisabledOptions(options);
					
					CarmaTab cTab = getCurrentTab();
					if (cTab != null && cTab.isSecondOptionSelected() && options != null)
						setPanelOption(0, 0);
				}
			}
		});
	}
	
	/**
	 * runOnce also pushes the renderer's input info to the input panel. The selected DNX input is
	 * updated whenever input info exists; a non-Torratix renderer changes nothing.
	 */
	public final void selectInput(final boolean runOnce)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public final void run()
			{
				RendererManager rmgr = RendererManager.getInstance();
				MediaRenderer r = rmgr.getSelectedRenderer();
				
				if (r instanceof TorratixRenderer)
				{
					TorratixRenderer ar = ( TorratixRenderer ) r;
					RemoteInputInfo ic = ar.getInputInfo();
					
					if (runOnce && ic != null)
					{
						inputTabPanel.loadInput(ic);
						inputTabPanel.setInputIndex(ic.getInputId() - 1, false);
					}
					
					if (ic != null)
						CarmaMeasurement.setSelectedDnxInput(ic.getDnxInput());
				}
			}
		});			
	}

	public final void onSelectRenderer()
	{
		if (DebugFlags.logLevel == DebugFlags.LEVEL_ALL || DebugFlags.verbose)
			logger.log(Level.INFO, "onSelectRenderer (normal operation) -> Build and Show UI\n");
					
		MediaRenderer selRenderer = RendererManager.getInstance().getSelectedRenderer();
		
		// Returns early, so initialized stays false and the progress bar is not cleared for a null
		// selection.
		if (selRenderer == null)
		{
			applyRenderer(selRenderer);
			return;
		}

		if (selRenderer instanceof TorratixRenderer)
		{
			TorratixRenderer torratixRenderer = ( TorratixRenderer ) selRenderer;
			OperationMode omode = torratixRenderer.getOperationMode();
			// Relies on enum order: every mode declared up to BypassMode counts as normal
			// operation.
			if (omode.ordinal() <= OperationMode.BypassMode.ordinal())
			{
				applyRenderer(torratixRenderer);
				setGlassPaneVisible(false); // progressbar was active during Scan Devices
											// Hide Progressbar
			}
			else if (omode == OperationMode.FirmwareUpdate ||
					 omode == OperationMode.BootloaderUpdate)
			{
			}
			else if (omode == OperationMode.SyncError)
			{
				if (DebugFlags.logLevel == DebugFlags.LEVEL_ALL || DebugFlags.verbose)
					logger.log(Level.INFO, "onSyncError [Sync Error with Torratix Client] -> Show MsgDialog\n");
				
				clearProgress();
				setGlassPaneVisible(false); // progressbar was active during Scan Devices
				// Show Sync Error Dialog
				new SyncErrorDialog(frame, true, torratixRenderer);
			}
			
			// Device info is logged for every Torratix operation mode, including update and sync
			// error.
			TorratixDeviceInfo devInfo = torratixRenderer.getDeviceInfo();
			String devVersion = "Firmware: " + devInfo.getFirmwareVersion() + " | Bootloader: " + devInfo.getBootloaderVersion();
			
			AppConfig.getInstance().logMessage("Mac=" + devInfo.getMacAddress(), devVersion);
		}
		else 
		{
			applyRenderer(null);
			setGlassPaneVisible(false); // Progressbar visible at time of Scan Devices
										// Hide Progressbar
		}
			
		// remember that the first device selection has happened
		if (!initialized)
		{
			// From now on, case 512 of onCoreMessage uses the selected renderer instead of the
			// first one found.
			initialized = true;
		}
		clearProgress(); // hide progressbar that was set visible at time of device loading
	}
	
	public final void showDeviceSetup()
	{
		DeviceSetupDialog dlg = new DeviceSetupDialog(frame, Carma4Defaults.darkColor);
		dlg.refreshView();
		dlg.showDialog();
	}

	public final void showDebugWarning(String msg)
	{
		JOptionPane.showMessageDialog(frame, "<html>" + Localizer.translate("DEBUG_MODE_WARNING_1")
			+ msg + Localizer.translate("DEBUG_MODE_WARNING_2") + "</html>", Localizer.translate("WARNING"),
			JOptionPane.WARNING_MESSAGE);
	}

	public static boolean	torratixConnected  = false;
	private boolean renderRemovedShown = false;

	public final void handleStartMode()
	{
		String mode = FirstStartDialog.chooseMode(frame);
		
		// A switch on a String throws NullPointerException if chooseMode returns null; unknown
		// strings change nothing.
		switch (mode)
		{
		case "DEFAULT_MODE": //Default Mode				
			break;

		case "KSD_MODE":
			Carma4Settings.KSD_MODE = true;
			getInstance().getMenuBar().setKsdFinalFrEnabled(true);
			getInstance().updateTitle();
			System.out.println("KSD_MODE");
			break;

		case "DNX_MODE":
			CarmaController.getInstance().setOnlineMode(true);
			getInstance().getMenuBar().setNetworkActionsEnabled(true);
			TorratixPrefs prefs = Carma4Settings.getInstance().getApplicationPrefs();
			// The enum ordinal is stored, so reordering SweepGeneration changes what the saved
			// preference means.
			prefs.putInt("SIGNAL_GENERATION", CarmaSweep.SweepGeneration.INTERNAL_DNX.ordinal());
			break;
		}
	}

	public final void showUpdateDialog(final FileUpdate update)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public final void run()
			{
				// A null update means no update is available; the Mac build uses its own updater
				// dialog.
				if (update == null)
				{
					JOptionPane.showMessageDialog(frame, "<html>" +
							de.torratix.carma4.core.util.localization.Localizer.translate("UPDATE_NOT_AVAILABLE")
							+ "</html>",
							de.torratix.carma4.core.util.localization.Localizer.translate("INFO"),
							JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					if (SystemTools.getOperatingSystem() == OS_LIST.MAC)
						new CarmaOsXUpdaterDialog(frame, true, update);
					else
						new CarmaUpdaterDialog(frame, true, update);
				}
			}
		});
	}

	public final void showTrackInfo(final MediaObject trackObject)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public final void run()
			{
				new TrackInfoDialog(frame, true, trackObject);
			}
		});
	}
}
