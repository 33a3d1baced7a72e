/*
 * Runs a sweep measurement against a DNx renderer. The dialog builds a panel whose mode, channel,
 * length, level and averaging choices are saved to preferences, then turns a record or calibration
 * request into generated sweeps and a device selection. The end of the record countdown calls
 * onMeasurementError(0), which builds the sweep stream, opens the player line and hands the device
 * upload to a RecordingWorker on a background thread. The worker's done step runs back on the
 * event thread and starts the timer and the playback or recording; in front-and-sub mode,
 * onMeasurementTimeout sends a second SUB step. Stop, and closing after a selection was accepted,
 * send mode -1 to put the device back to idle.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.Carma4Defaults;
import de.torratix.carma4.core.audio.CarmaRecording;
import de.torratix.carma4.core.audio.CarmaSweepDnx;
import de.torratix.carma4.core.audio.CarmaSweepDnx.SweepTypeDnx;
import de.torratix.carma4.core.audio.SoundPlayer;
import de.torratix.carma4.core.data.DnxSettings;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.component.CarmaToolBarDNxRecording;
import de.torratix.rcp.core.CoreMessage;
import de.torratix.rcp.core.MessageDispatcher;
import de.torratix.rcp.core.MessageListener;
import de.torratix.rcp.core.remote.Input;
import de.torratix.rcp.core.upnp.RendererListener;
import de.torratix.rcp.core.upnp.RendererManager;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.util.DebugFlags;
import de.torratix.rcp.core.util.FormatUtils;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.gui.TorratixFrame;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The constructor registers this dialog with the recording, the message dispatcher and the
 * renderer manager; closeDialog removes the last two.
 */
public class RecordingDialogDnx extends RecordingDialog
  implements MessageListener, RendererListener
{
  private static final long serialVersionUID = -8292486417918798873L;
  private JComboBox jcobx_sweepLength;
  private JSpinner jsp_sweepLevel;
  /**
   * Selected length label, such as "64k", kept in step with the SWEEP_LENGTH preference.
   */
  private String sweepLength;
  /**
   * Selected level label, such as "-3 dB", kept in step with the SWEEP_LEVEL preference.
   */
  private String sweepLevel;
  private CarmaToolBarDNxRecording rcpToolBar;
  private JComboBox jcobx_carmaDNxMode;
  private TorratixRenderer renderer;
  /**
   * Most recently started worker; each stop, step or close replaces it with a new one.
   */
  private RecordingWorker carmaWorker;
  private JPanel jp_recording;
  private static boolean measuring = false;
  /**
   * True while the calibration signal plays instead of a recording sweep.
   */
  private static boolean playCalibration = false;
  /**
   * Created in the constructor and handed to the sweep; applyDnxSettings fills it from the
   * renderer before a recording.
   */
  private DnxSettings dnxSettings;
  /**
   * Offset added to the mode number just before each upload to the renderer.
   */
  private int carmaRefMeas = 0;
  /**
   * Set once the device has accepted a non-idle selection, and cleared after an idle one;
   * closeDialog uses it to decide whether an idle selection must still be sent.
   */
  private boolean dnxCmdSend = false;
  /**
   * True only for a log level above 0 and below LEVEL_ALL; it gates the worker's mode logging.
   */
  private boolean isDebugMode;
  
  /**
   * The mode combo's selected index is compared with these ordinals, so the crossover mode list
   * must be in this order.
   */
  private enum DnxRecMode
  {
	FULLRANGE,
	FRONT,
	SUB,
	FRONT_AND_SUB;
  }  
  /**
   * Bass manager configuration of the current input: 0 locks the mode to FULLRANGE, and 1 maps sub
   * channels past SUB_LEFT to the 2.1 stereo sub sweep.
   */
  private int speakerConfig = 0;
  
  public RecordingDialogDnx(TorratixFrame mainFrame, TorratixPrefs prefs, CarmaRecording carmaRecording, CarmaSweepDnx carmaSweep, SoundPlayer cp)
  {
	super(mainFrame, Localizer.translate("RECORDING_DNX"), prefs, carmaRecording, carmaSweep, cp);
	isDebugMode = ( ( DebugFlags.logLevel > 0 ) && ( DebugFlags.logLevel < DebugFlags.LEVEL_ALL ) );
	buildContent();
	carmaRecording.addListener(this);
	pack();
	// Deferred through invokeLater, so it runs on the event thread after the constructor has
	// returned.
	refreshRendererState();
	this.dnxSettings = new DnxSettings();
	((CarmaSweepDnx)this.carmaSweep).setDnxSettings( dnxSettings );
	setupVuMeter();
	// Keeps the width from the first pack and fixes the meter height at 74; the second pack lays
	// out the dialog again with that size.
	int w = this.carmaVuMeter.getWidth();
	this.carmaVuMeter.setPreferredSize( new Dimension( w, 74 ) );
	pack();
	
	MessageDispatcher.getInstance().addListener(this);
	RendererManager.getInstance().addListener(this);
	focusRecordButton();
  }

  @Override
public final void onCoreMessage(CoreMessage message)
  {
    // Only codes 0 and 2 refresh the renderer state; any other code is ignored.
    switch ( message.getCode() )
    {
	  case 0:
	  case 2: {
        refreshRendererState();
	  }
    }
  }

  /**
   * Nothing to do: buildContent of RecordingDialog creates the VU meter and this dialog's
   * buildContent places it.
   */
  private void setupVuMeter()
  {
  }

  private void refreshRendererState()
  {
    SwingUtilities.invokeLater( new Runnable()
    {
      @Override
	public final void run()
      {
        // Replaces the renderer field on each refresh; the instanceof test also skips a null
        // renderer.
        renderer = RendererManager.getInstance().getSelectedTorratixRenderer();
        if ( renderer instanceof TorratixRenderer )
        {
          String devString = renderer.getDeviceInfo().getFirmwareVersionNumeric();
          // For firmware strings starting with "DNA1", the volume text is blanked and the volume
          // panel disabled.
          boolean setVisible = !devString.startsWith( "DNA1" );
          rcpToolBar.setVolumeText( setVisible ? renderer.getVolumeText() : "" );
          rcpToolBar.setVolumePanelEnabled( setVisible );
          rcpToolBar.setVisibleForDevice( devString );
          rcpToolBar.setRoomVolumeVisible( renderer.isBassManagerInput() );
          // Restores the stored mode; setSelectedIndex fires the mode listener, which writes the
          // index back to the preference.
          int carmaMode = prefs.getInt("CARMA_DNX_MODE", 0);
          jcobx_carmaDNxMode.setSelectedIndex(carmaMode);
          speakerConfig = renderer.getInputInfo().getCurrentInput().getBassManagerConfig();
          // With config 0 the mode is forced to index 0, which also overwrites CARMA_DNX_MODE with
          // 0 through the listener.
          if (speakerConfig==0) {
	          jcobx_carmaDNxMode.setSelectedIndex(0);
	          jcobx_carmaDNxMode.setEnabled(false);
          }
        }
      }
    } );
  }


  @Override
public final void onMessage( String text )
  {
    rcpToolBar.setVolumeText(text);
  }


  @Override
public final void onStateChange( String message, int thread, String player )
  {
    rcpToolBar.setVolumeStatus( message, player );
  }


  @Override
protected final void buildContent()
  {
    // Must come first: the panel places the VU meter, buttons and progress bar that this class
    // never creates.
    super.buildContent();
    rcpToolBar = new CarmaToolBarDNxRecording();
    add(rcpToolBar, "North");
    add(buildRecordingPanel(), "Center");
  }
  
  private JPanel buildRecordingPanel()
  {
    // Rows: 0 meter, 1 mode, 2 channel and length, 3 level and sweep count, 4 buttons, 5 progress
    // bar.
    jp_recording = new JPanel( new GridBagLayout() );
    jp_recording.setBorder(new EmptyBorder(10, 10, 10, 10));
    
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridy = 0;
    c.gridwidth = 4;
    c.weightx = 1.0D;
    c.insets = new Insets(0, 0, 10, 0);
    jp_recording.add(carmaVuMeter, c);
    
    JLabel jlb_signalType = new JLabel(Localizer.translate("MEASUREMENT"));
    c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 0;
    c.gridy = 1;
    c.weightx = 0.25D;
    c.insets = new Insets(0, 1, 10, 10);
    jp_recording.add(jlb_signalType, c);
    
    String[] carmaDnxModeStr = Localizer.translateAll( Carma4Defaults.crossoverModes );
    jcobx_carmaDNxMode = new JComboBox( carmaDnxModeStr );
    jcobx_carmaDNxMode.addItemListener(new ItemListener()
    {
      @Override
	public final void itemStateChanged( ItemEvent evt )
      {
        // 1 is ItemEvent.SELECTED; deselect events are skipped, so each change writes the
        // preference once.
        if ( evt.getStateChange() == 1 )
        {
          prefs.putInt( "CARMA_DNX_MODE", jcobx_carmaDNxMode
              .getSelectedIndex() );
        }
      }
    } );
    setupComponents.add( jcobx_carmaDNxMode );
    c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 1;
    c.gridy = 1;
    c.gridwidth = 1;
    c.weightx = 0.5D;
    c.insets = new Insets(0, 0, 10, 5);
    jp_recording.add(jcobx_carmaDNxMode, c);
    
    JLabel jlb_signalTypeInt = new JLabel(Localizer.translate("CHANNEL"));
    c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 0;
    c.gridy = 2;
    c.weightx = 0.25D;
    c.insets = new Insets(0, 1, 5, 5);
    jp_recording.add(jlb_signalTypeInt, c);
    
    SweepTypeDnx[] sweepTypes = CarmaSweepDnx.SweepTypeDnx.values();
    // The array length is SUB_LEFT's ordinal, so only the types before SUB_LEFT are offered; sub
    // types are reached later by adding that ordinal.
    String[] signalTypes = new String[SweepTypeDnx.SUB_LEFT
                                             .ordinal()];
    
    for (int i = 0; i < signalTypes.length; i++) {
      signalTypes[i] = Localizer.translate(sweepTypes[i].name());
    }
    
    // The stored index must lie inside the list, since JComboBox.setSelectedIndex throws
    // IllegalArgumentException for an index out of range.
    int lastUsedSignalType = prefs.getInt( "SIGNAL_TYPE_INTERNAL", 2 );
    jcobx_signalType = new JComboBox( signalTypes );
    jcobx_signalType.setSelectedIndex( lastUsedSignalType );
    jcobx_signalType.addItemListener( new ItemListener()
    {
      @Override
	public final void itemStateChanged( ItemEvent evt )
      {
        // With no state check, this fires on both the deselect and the select event, and each
        // writes the current index.
        prefs.putInt( "SIGNAL_TYPE_INTERNAL", 
            jcobx_signalType.getSelectedIndex() );
      }
    } );
    setupComponents.add( jcobx_signalType );
    c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1.0D;
    c.gridx = 1;
    c.gridy = 2;
    c.weightx = 0.25D;
    c.insets = new Insets(0, 0, 5, 5);
    jp_recording.add(jcobx_signalType, c);
    
    JLabel jlb_sweepLength = new JLabel(Localizer.translate("SWEEP_LENGTH"));
    c = new GridBagConstraints();
    c.anchor = GridBagConstraints.EAST;
    c.gridx = 2;
    c.gridy = 2;
    c.weightx = 0.25D;
    c.insets = new Insets(0, 10, 5, 5);
    jp_recording.add(jlb_sweepLength, c);
    
    sweepLength = prefs.getString("SWEEP_LENGTH", "64k");
    // Index order matters: startSweep turns index i into 2^(15+i) samples.
    jcobx_sweepLength = new JComboBox(new String[] { "32k",
        "64k", "128k", "256k", "512k" });
    jcobx_sweepLength.addItemListener(new ItemListener()
    {
      @Override
	public final void itemStateChanged(ItemEvent e) {
        sweepLength = (String)jcobx_sweepLength
          .getSelectedItem();
        prefs.put("SWEEP_LENGTH", sweepLength);
      }
    });
    // The listener is already attached, so restoring the value rewrites the preference; a stored
    // string not in the list leaves the selection unchanged.
    jcobx_sweepLength.setSelectedItem(sweepLength);
    c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 3;
    c.gridy = 2;
    c.weightx = 0.25D;
    c.insets = new Insets(0, 0, 5, 0);
    jp_recording.add(jcobx_sweepLength, c);
    setupComponents.add(jcobx_sweepLength);
    
    JLabel jlb_sweepLevel = new JLabel(Localizer.translate("SWEEP_LEVEL"));
    c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 0;
    c.gridy = 3;
    c.insets = new Insets(0, 1, 15, 10);
    jp_recording.add(jlb_sweepLevel, c);
    
    sweepLevel = prefs.getString("SWEEP_LEVEL", "-3 dB");
    
    ArrayList<String> levels = FormatUtils.buildLabels( -40.0D, -3.0D, 1.0D, " dB", 
        true, "%.0f" );
    
    jsp_sweepLevel = new JSpinner();
    // startSweep parses these labels after cutting off their three-character suffix.
    jsp_sweepLevel.setModel( new SpinnerListModel( levels ) );
    
    ( ( JSpinner.DefaultEditor ) jsp_sweepLevel.getEditor() )
      .getTextField().setEditable( false );
    ( ( JSpinner.DefaultEditor ) jsp_sweepLevel.getEditor() )
      .getTextField().setHorizontalAlignment( JTextField.RIGHT );
    jsp_sweepLevel.addChangeListener( new ChangeListener()
    {
      @Override
	public final void stateChanged( ChangeEvent evt )
      {
        sweepLevel = ( ( String ) jsp_sweepLevel.getValue() );
        prefs.put( "SWEEP_LEVEL", sweepLevel );
      }
    } );
    // The stored level must be one of the labels; SpinnerListModel.setValue throws
    // IllegalArgumentException for any other value.
    jsp_sweepLevel.setValue( sweepLevel );
    setupComponents.add( jsp_sweepLevel );
    c = new GridBagConstraints();
    c.anchor = GridBagConstraints.EAST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 1;
    c.gridy = 3;
    c.insets = new Insets(0, 0, 15, 5);
    jp_recording.add(jsp_sweepLevel, c);
    
    JLabel jlb_averaging = new JLabel( Localizer.translate( "SWEEPS" ) );
    c = new GridBagConstraints();
    c.anchor = GridBagConstraints.EAST;
    c.gridx = 2;
    c.gridy = 3;
    c.insets = new Insets( 0, 10, 15, 5 );
    jp_recording.add( jlb_averaging, c );
    
    averaging = prefs.getInt( "AVERAGING", 1 );
    // Range 1 to 5; a stored value outside it makes SpinnerNumberModel throw
    // IllegalArgumentException.
    jsp_averaging = new JSpinner( new SpinnerNumberModel( averaging, 1, 5, 
        1 ) );
    ( ( JSpinner.DefaultEditor ) jsp_averaging.getEditor() )
         .getTextField().setEditable( false );
    jsp_averaging.addChangeListener( new ChangeListener()
    {
      @Override
	public final void stateChanged( ChangeEvent e )
      {
        averaging = ( ( SpinnerNumberModel ) jsp_averaging
          .getModel() ).getNumber().intValue();
        prefs.putInt( "AVERAGING", averaging );
      }
    } );
    setupComponents.add( jsp_averaging );
    c = new GridBagConstraints();
    c.anchor = GridBagConstraints.EAST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 0, 15, 0);
    c.gridx = 3;
    c.gridy = 3;
    jp_recording.add( jsp_averaging, c );
    
    jb_record.addActionListener( new ActionListener()
    {
      @Override
	public void actionPerformed( ActionEvent e )
      {
        // & binds tighter than &&, so this reads renderer != null && (USB input & averaging > 1):
        // only USB input with more than one sweep is refused, and a null renderer passes.
        boolean notOK = renderer != null && ( renderer.getInputInfo().getCurrentInput().getInputType() == Input.InputType.USB )
                        & averaging > 1;
        
        if ( notOK )
        {
          MainWindowController.getInstance().showInfo(
              Localizer.translate( "ERROR_USB_AUDIO_AVERAGING" ), 
              Localizer.translate( "ERROR" ) );
        }
        else
        {
          // Cleared so that startSweep applies the DNX settings and done switches the recording
          // on.
          RecordingDialogDnx.playCalibration = false;
          setState(RecDialogState.RECORD);
          // The end of the countdown arrives at onCountdownFinished, which starts the sweep and
          // the worker.
          startCountdown();
        }
      }
    } );
    c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.gridy = 4;
    jp_recording.add( jb_record, c );
    
    jb_playCal.addActionListener( new ActionListener()
    {
      @Override
	public void actionPerformed( ActionEvent evt )
      {
        if (!renderer.isInputAvailable())
        {
          MainWindowController.getInstance().showInfo(
              Localizer.translate( "ERROR_NO_CARMA_INPUT" ), 
              Localizer.translate( "ERROR" ) );
        }
        else
        {
          // Calibration skips the countdown and goes straight to the sweep and the worker.
          RecordingDialogDnx.playCalibration = true;
          onCountdownFinished();
          setState(RecDialogState.SYNC);
        }
      }
    } );
    c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 1;
    c.gridy = 4;
    jp_recording.add( jb_playCal, c );
    
    jb_stop.addActionListener( new ActionListener() {
      @Override
	public void actionPerformed( ActionEvent e )
      {
        // During calibration only the player is aborted; during a recording, capture is switched
        // off and the player stopped.
        if ( RecordingDialogDnx.playCalibration )
        {
          cp.abort();
          RecordingDialogDnx.playCalibration = false;
        }
        else
        {
          cr.setRecording(false);
          cp.stop();
        }
        
        setGlassPaneVisible(true);
        resetProgress();
        // Mode -1 sends the idle selection; the worker's done step then clears dnxCmdSend and
        // returns to IDLE.
        carmaWorker = new RecordingWorker( -1, 0.0F, 0 );
        carmaWorker.execute();
      }
    } );
    c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 2;
    c.gridy = 4;
    jp_recording.add( jb_stop, c );
    
    c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 3;
    c.gridy = 4;
    c.ipadx = 20;
    jp_recording.add( jb_cancel, c );
    
    c = new GridBagConstraints();
    c.gridwidth = 4;
    c.weightx = 1.0D;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridy = 5;
    c.insets = new Insets(5, 0, 0, 0);
    jp_recording.add(jpb_recordingTime, c);
    
    return jp_recording;
  }


  @Override
public final void onComplete()
  {
    setVisible( false );
    // A busy indicator is shown while results are produced after the dialog is hidden and closed.
    MainWindowController.getInstance().showBusy( true, 
        Localizer.translate( "GENERATING_RESULTS" ), true );
    closeDialog();
  }
  
  @Override
public final void onCountdownFinished()
  {
    // Step 0 starts a fresh measurement, so the worker uploads without the idle reset first.
    onMeasurementError(0);
  }
  
  /**
   * Starts a measurement step: it builds the sweeps, opens the player line and launches the
   * worker; errorCode becomes the worker's step.
   */
  @Override
protected final void onMeasurementError(int errorCode)
  {
    setState(RecDialogState.SYNC);
    setGlassPaneVisible( true );
    
    startSweep();
    
    // If the line can't be opened, the error is logged and shown, the dialog goes back to IDLE and
    // no worker starts.
    if ( !cp.openLine( false ) )
    {
      String errMsg = Localizer.translate( cp.getErrorMessage() );
      logger.log( Level.SEVERE, 
          "RecordingDialogInt Recording Error: " + errMsg );
      setGlassPaneVisible( false );
      setState(RecDialogState.IDLE);
      MainWindowController.getInstance().showInfo( errMsg, 
          Localizer.translate( "ERROR" ) );
      return;
    }
    
    int audiodmMode = jcobx_carmaDNxMode.getSelectedIndex();
    // Front-and-sub needs two sweep parts: with a part 0 of 3000 ms, the timeout is 2 * 3000 =
    // 6000 ms.
    int numSteps = audiodmMode == DnxRecMode.FRONT_AND_SUB.ordinal() ? 
        2 : 1;
    float timeout = numSteps * carmaSweep.getPartMs(0);
    carmaWorker = new RecordingWorker( audiodmMode, timeout, errorCode );
    carmaWorker.execute();
  }

  /**
   * Second phase of front-and-sub: step 1 makes the worker send idle before switching the device
   * to SUB for the part 1 length.
   */
  @Override
public final void onMeasurementTimeout()
  {
    jpb_recordingTime.setString( "Preparing for Sub Measurement" );
    setState(RecDialogState.SYNC);
    setGlassPaneVisible(true);
    
    float timeout = carmaSweep.getPartMs(1);
    carmaWorker = new RecordingWorker( 
        DnxRecMode.SUB.ordinal(), 
        timeout, 
        1 );
    carmaWorker.execute();
  }
  
  private void startSweep()
  {
    int muxSignalType = jcobx_signalType.getSelectedIndex();
    int audiodmMode = jcobx_carmaDNxMode.getSelectedIndex();
    
    if ( audiodmMode == DnxRecMode.SUB.ordinal() )
    {
      // In sub mode, channel index i becomes the sweep type i places past SUB_LEFT; index 0 is
      // SUB_LEFT itself.
      muxSignalType += SweepTypeDnx.SUB_LEFT.ordinal();
    }
    
    // Length index to sample count: index 0 ("32k") gives 2^15 = 32768, and index 4 ("512k") gives
    // 2^19 = 524288.
    int nrOfSamples = (int) Math.pow( 2.0D, 15 + 
        jcobx_sweepLength.getSelectedIndex() );
    // The 3 passed to stripSuffix matches the " dB" suffix of the labels; the remaining text must
    // parse as a double or valueOf throws NumberFormatException.
    double lvldBFS = Double.valueOf( stripSuffix( jsp_sweepLevel.getValue(), 3) );

    // With speaker config 1, any sub channel past SUB_LEFT is replaced by the 2.1 stereo sub
    // sweep.
    if ((speakerConfig==1) && (audiodmMode == DnxRecMode.SUB.ordinal()) && (muxSignalType>SweepTypeDnx.SUB_LEFT.ordinal()))
    {
      muxSignalType = SweepTypeDnx.SUB_STEREO_TWO_DOT_ONE.ordinal();
    } 
    // Items are cleared only here; startSubSweep adds its item without clearing, so both sweeps
    // end up in one stream.
    carmaSweep.clearItems();
    carmaSweep.configure( muxSignalType,   nrOfSamples, lvldBFS, averaging );
    int channel = 0;
    carmaSweep.generate( channel );
    
    // front and sub mode needs a second sweep for the sub channel
    if ( audiodmMode == DnxRecMode.FRONT_AND_SUB.ordinal() )
    {
      startSubSweep();
    }
    // The stream is built only after every item has been generated.
    carmaSweep.buildStream();
    if(!playCalibration) applyDnxSettings();
  }
  
  /**
   * Adds the sub sweep as channel 1 for front-and-sub mode, with the same length, level and
   * averaging as the front sweep.
   */
  private void startSubSweep()
  {
    int muxSignalType = jcobx_signalType.getSelectedIndex();
    int audiodmMode = jcobx_carmaDNxMode.getSelectedIndex();
    muxSignalType += SweepTypeDnx.SUB_LEFT.ordinal();
    
    int nrOfSamples = (int) Math.pow( 2.0D, 15 + 
        jcobx_sweepLength.getSelectedIndex() );
    double lvldBFS = Double.valueOf( stripSuffix( jsp_sweepLevel.getValue(), 3) );
    
    if ((speakerConfig==1) && (audiodmMode == DnxRecMode.FRONT_AND_SUB.ordinal()) && (muxSignalType>SweepTypeDnx.SUB_LEFT.ordinal()))
    {
      muxSignalType = SweepTypeDnx.SUB_STEREO_TWO_DOT_ONE.ordinal();
    }  
    carmaSweep.configure( muxSignalType,   nrOfSamples, lvldBFS, averaging );
    int channel = 1;
    carmaSweep.generate( channel );
  }

  /**
   * Copies the renderer's raw device info, global settings and encoded input settings into the
   * sweep's DnxSettings; nothing is copied when no renderer is selected.
   */
  private void applyDnxSettings()
  {
    renderer = RendererManager.getInstance().getSelectedTorratixRenderer();
    if ( renderer instanceof TorratixRenderer )
    {
      String deviceInfo = renderer.getDeviceInfo().getRawInfo();
      int[] globalsSettings = renderer.getDeviceSettings().getGlobalsSettings();
      int[] inputSettings = renderer.getInputInfo().getCurrentInput().encodeSettings();
      DnxSettings settings = (( CarmaSweepDnx ) carmaSweep).getDnxSettings();
      settings.setDeviceInfoString( deviceInfo );
      settings.setGlobalsSettings( globalsSettings );
      settings.setInputSettings( inputSettings );
    }
  }

  
  /**
   * Uploads one device selection off the event thread; done then starts timing and audio on the
   * event thread, or reports a failure.
   */
  class RecordingWorker extends SwingWorker
  {
    private int step;
    private int recMode;
    private float durationMs;
    private RecordingDialogDnx dialog;
    
    public RecordingWorker(int recMode, float durationMs, int step)
    {
    	this.dialog = RecordingDialogDnx.this;
    	this.durationMs = durationMs;
    	this.recMode = recMode;
    	this.step = step;
    	// Puts the dialog in SYNC with a please-wait text as soon as the worker is created, before
    	// it runs.
    	RecordingDialogDnx.this.setState(RecDialogState.SYNC);
    	RecordingDialogDnx.this.jpb_recordingTime.setString( Localizer.translate( "PLEASE_WAIT" ) );
    }
    
    private Boolean performRecordStep()
    {
    	boolean ok = false;
    	// Seconds given to the device: idle gets 0, otherwise round(5 + ms/1000), so 6000 ms gives
    	// 11.
    	int duration = recMode == -1 ? 0
    			: Math.round(5.0F + this.durationMs / 1000.0F);
    	// Front-and-sub sends FRONT for every step but 1; step 1 keeps recMode, which
    	// onMeasurementTimeout sets to SUB.
    	int mode = recMode == DnxRecMode.FRONT_AND_SUB.ordinal() && step != 1 ? DnxRecMode.FRONT
    			.ordinal()
    			: recMode;
    	
    	// Mode -1 can't index the enum, so it is logged under a fixed idle name.
    	if ((recMode != -1) && (dialog.isDebugMode))
    	{
    		logger.log(Level.INFO, "Record Mode: " + DnxRecMode.values()[mode].toString() + " | Step: " + step);
    	}
    	else if (dialog.isDebugMode)
    	{
    		logger.log(Level.INFO, "Record Mode: " + "DNX_REC_MODE_IDLE" + " | Step: " + step);
    	}
    	
    	mode += dialog.carmaRefMeas;

    	// With no renderer, ok stays false and done shows the no-response error.
    	if (dialog.renderer != null)
    	{
    		// For later steps the device is first set to idle (-1, 0) and, only if that succeeds,
    		// given 200 ms before the new selection.
    		if (step > 0)
    		{
    			ok = dialog.renderer.uploadSelection(-1, 0);
    			if (ok)
    			{
    				try
    				{
    					Thread.sleep(200L);
    				}
    				catch (InterruptedException e) {
    				}
    				ok = dialog.renderer.uploadSelection(mode, duration);
    			}
    		}
    		else
    		{
    			ok = dialog.renderer.uploadSelection(mode, duration);
    		}
    	}
    	return Boolean.valueOf(ok);
    }

	@Override
	protected void done()
	{
	  dialog.setGlassPaneVisible(false);
      try
      {
        // get() wraps any exception thrown by the upload, which lands in the catch block below.
        boolean ok=(Boolean)get();
        dialog.jpb_recordingTime.setString("");
        if ((ok)||(false))
        {
          if (this.recMode == -1) {
        	// Idle was accepted, so there is nothing left to reset on close.
        	dialog.dnxCmdSend = false;
        	RecordingDialogDnx.this.setState(RecDialogState.IDLE);
          }
          else
          {
            dialog.dnxCmdSend = true;
        	// Step 0 gives channel 0: timing for durationMs, then playback starts from the first
        	// item. Step 1 gives channel 1: the running playback continues and the timer covers
        	// twice the duration.
        	int channel = this.step % 2;
            if ((channel == 0) || (channel == 2))
            {
              // The last flag tells the timer whether this run is front-and-sub.
              dialog.startTimerWithMode(0, Math.round(this.durationMs), null, (this.recMode == DnxRecMode.FRONT_AND_SUB
                .ordinal()));
              if (!RecordingDialogDnx.playCalibration)
              {
            	RecordingDialogDnx.this.setState(RecDialogState.RECORD);
                dialog.cr.setRecording(true);
              }
              else
              {
                RecordingDialogDnx.this.setState(RecDialogState.PLAYBACK);
              }
              // Rewinds the sweep to its first item before the player starts.
              dialog.carmaSweep.resetFirstItem(0, 0);
              dialog.cp.start();
            }
            else
            {
              dialog.startTimerWithMode(50, Math.round(2.0F * this.durationMs), null, false);
              RecordingDialogDnx.this.setState(RecDialogState.RECORD);
              if (!RecordingDialogDnx.playCalibration)
              {
                dialog.cr.setRecording(true);
              }
              else
              {
                RecordingDialogDnx.this.setState(RecDialogState.PLAYBACK);
              }
            }
            dialog.setGlassPaneVisible(false);
          }
        }
        else { 
        	//error, cancel
        	dialog.resetProgress();
        	RecordingDialogDnx.this.setState(RecDialogState.IDLE);
            MainWindowController.getInstance().showInfo(
                    Localizer.translate( "ERROR_NO_DNX_RESPONSE" ), 
                    Localizer.translate( "ERROR" ) );

        }
      }
      catch ( Exception e )
      {
        e.printStackTrace();
        dialog.resetProgress();
        RecordingDialogDnx.this.setState(RecDialogState.IDLE);
        MainWindowController.getInstance().showInfo(
                Localizer.translate( "ERROR_NO_DNX_RESPONSE" ), 
                Localizer.translate( "ERROR" ) );
      }
    }

	@Override
	protected Object doInBackground() throws Exception
	{
	    return performRecordStep();
	}
  }

  
  @Override
public final void closeDialog()
  {
    // Audio is aborted first; the idle selection is then sent only if the device was left in a
    // non-idle mode.
    cp.abort();
    cr.abort();
    if ( dnxCmdSend )
    {
      carmaWorker = new RecordingWorker( -1, 0.0F, 0 );
      carmaWorker.execute();
    }
    // Undoes the two registrations made in the constructor, so no refresh runs against a closed
    // dialog.
    MessageDispatcher.getInstance().removeListener( this );
    RendererManager.getInstance().removeListener( this );
    super.closeDialog();
  }

  
  @Override
public final void onLogMessage( String msg )
  {
  }


  @Override
public final void setSetupEnabled(boolean enabled)
  {
    // The toolbar's volume panel follows the enabled state of the other setup controls.
    super.setSetupEnabled(enabled);
    rcpToolBar.setVolumePanelEnabled(enabled);
  }
}
