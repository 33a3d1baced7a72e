/*
 * Walks the user through a soundcard level calibration in steps held in calStep. In INIT the user
 * reads instructions, and pressing Next starts a looping tone on the recording channel and moves
 * to REFSIGNAL. Recording results drive a VU meter and, in REFSIGNAL, enable Next only while the
 * level lies in the accepted window. A second Next stops the loop and waits 1.5 s off the Swing
 * thread. onCountdownFinished then builds the stream of carmaSweep and starts playback with
 * recording. The dialog registers itself with the CarmaRecording to receive onResult and
 * onComplete, and closeDialog aborts player and recorder before closing.
 */
package de.torratix.carma4.gui.dialog;

import de.torratix.carma4.core.audio.CarmaRecording;
import de.torratix.carma4.core.audio.CarmaSweepInt;
import de.torratix.carma4.core.audio.SoundPlayer;
import de.torratix.carma4.core.audio.ResponseData;
import de.torratix.carma4.core.util.localization.Localizer;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.component.CarmaVuMeter;
import de.torratix.tools.TorratixPrefs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

public class CalibrationSoundcardDialog extends RecordingDialog{

	private static final long serialVersionUID = -8292486417918798873L;

	enum CalSteps{INIT, REFSIGNAL, MEASUREMENT, DONE};
	

	private JTextArea jta_comment;

	JButton jb_next;

	/**
	 * Only the Next handler advances this; updateInstructions and onResult both branch on it.
	 */
	CalSteps calStep = CalSteps.INIT;
	
	/**
	 * Ordinal of SweepTypeInt LEFT or RIGHT, taken from the REC_INPUT_CHANNEL preference. It
	 * selects the channel for the tone and for the configured stream, and picks which measured
	 * level counts.
	 */
	int recChannel;
	private String recChannelString = "";

	public CalibrationSoundcardDialog(CalibrationDialog parent, TorratixPrefs prefs, CarmaRecording cr, CarmaSweepInt carmaSweep, SoundPlayer cp) {
		super(parent, Localizer.translate("SOUNDCARD_CALIBRATION"), prefs, cr, carmaSweep, cp);
		
		buildContent();

		cr.addListener(this);
		
		int micInputChannel = prefs.getInt("REC_INPUT_CHANNEL", 0);
		// A preference value of 0, which is also the default, selects the left channel; any other
		// value selects the right.
		if (micInputChannel == 0){
			recChannel = CarmaSweepInt.SweepTypeInt.LEFT.ordinal();
			recChannelString = Localizer.translate("LEFT").toUpperCase(Locale.getDefault());
		} else {
			recChannel = CarmaSweepInt.SweepTypeInt.RIGHT.ordinal();
			recChannelString = Localizer.translate("RIGHT").toUpperCase(Locale.getDefault());
		}
				
		// The first pack gives the VU meter its laid-out width. Its height is then set to a fifth
		// of that width, so 400 px wide gives 80 px, and the second pack applies the new size.
		pack();
		int width = carmaVuMeter.getWidth();
		int height = width/5;
		carmaVuMeter.setPreferredSize(new Dimension(width, height));	
		this.pack();
		
		updateInstructions();		
		
	}

	private void updateInstructions(){
		String textStr;
		switch (calStep){
		case INIT:
			textStr = Localizer.translate("SOUNDCARD_CALIBRATION_STEP_1");
			// replaceAll puts the upper-cased channel name wherever the step 1 text contains
			// REC_CHANNEL.
			textStr = textStr.replaceAll("REC_CHANNEL", recChannelString);
			jta_comment.setText(textStr);
			break;
		case REFSIGNAL:
			jta_comment.setText(Localizer.translate("SOUNDCARD_CALIBRATION_STEP_2"));
			break;
		case MEASUREMENT:
			jta_comment.setText(Localizer.translate("SOUNDCARD_CALIBRATION_STEP_3"));
			break;
		}	
	}
	
	
	@Override
	protected final void buildContent(){

		super.buildContent();
				
		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setBorder(new EmptyBorder(10,10,10,10));
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		
		carmaVuMeter = new CarmaVuMeter();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy = 0;		
		mainPanel.add(carmaVuMeter, gbc);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy = 1;
		gbc.insets = new Insets(5,0,5,0);			
		mainPanel.add(jpb_recordingTime, gbc);		
		
		jta_comment = new JTextArea();
		jta_comment.setWrapStyleWord(true);
		jta_comment.setLineWrap(true);
		jta_comment.setEditable(false);
		jta_comment.setBorder(new EmptyBorder(5,5,5,5));
	    jta_comment.setBackground(null);
	    jta_comment.setFocusable(false); 
	    jta_comment.setColumns(30);
	    jta_comment.setRows(8);
	    
	    gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy = 2;
		gbc.insets = new Insets(5,0,5,0);			
	    mainPanel.add(jta_comment, gbc);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		jb_cancel = new JButton(Localizer.translate("CANCEL"));
		jb_cancel.addActionListener(new ActionListener(){
            @Override
			public final void actionPerformed(ActionEvent event){
				closeDialog();
            }
        });
        buttonPanel.add(jb_cancel);
        
        jb_next = new JButton(Localizer.translate("NEXT"));
        jb_next.addActionListener(new ActionListener(){
            @Override
			public final void actionPerformed(ActionEvent event){
            	switch (calStep){
            	case INIT:
            		// Next stays disabled until onResult sees a level inside the accepted window.
            		jb_next.setEnabled(false);
            		carmaSweep.generateTone(recChannel, 1000);
	        		// If the line cannot be opened, the handler returns before calStep changes and
	        		// before updateInstructions runs, so the dialog stays in INIT.
	        		if (!cp.openLine(true)){
	        			String errorMsg = Localizer.translate(cp.getErrorMessage());
	        			MainWindowController.getInstance().showInfo(errorMsg, Localizer.translate("ERROR"));
	        			return;
	        		}
	        		// Looping keeps the tone playing while the user adjusts levels in REFSIGNAL.
	        		cp.setLooping(true);
	        		calStep = CalSteps.REFSIGNAL;            		
            		break;
            	case REFSIGNAL:
            		
            		calStep = CalSteps.MEASUREMENT;
            		cp.setLooping(false);
            		jb_next.setEnabled(false);
            		
            		jpb_recordingTime.setString("");
            		jpb_recordingTime.repaint();
            		// Sleeping in doInBackground keeps the 1500 ms pause off the event thread;
            		// done() runs on the event thread and then calls onCountdownFinished.
            		SwingWorker worker = new SwingWorker(){
            		       @Override
            		       protected Object doInBackground() throws Exception{
            		    	   try {
            		    		   Thread.sleep(1500);
            		            } catch (InterruptedException e) {
            		                e.printStackTrace();
            		            }
            		           return null;
            		       }
   
            		       @Override
            		       protected void done(){
            		           // this is executed when the doInBackground-method has finished
            		          onCountdownFinished();
            		       }
            		   }; // of anonymous SwingWorker class
            		   // fires worker.doInBackground()
            		   worker.execute(); 

            		
            		
            		break;
            	}
            	// Runs after every Next press, so the instructions already show the new step; the
            	// MEASUREMENT text appears while the countdown runs.
            	updateInstructions();
            }
        });		
        
		buttonPanel.add(jb_next);        
        		
		gbc = new GridBagConstraints();		
		gbc.insets = new Insets(0,0,0,0);
		gbc.gridy = 3;
		mainPanel.add(buttonPanel, gbc);

	}  
    
    @Override
	public final void onCountdownFinished(){
		 		
    	// (int)Math.pow(2, 18) evaluates to 262144; the channel is the same one the tone used.
    	carmaSweep.configure(recChannel, (int)Math.pow(2, 18), -6.0, 1);   
    	carmaSweep.buildStream();
    	
		if (!cp.openLine(false)){
			String errorMsg = Localizer.translate(cp.getErrorMessage());
			MainWindowController.getInstance().showInfo(errorMsg, Localizer.translate("ERROR"));
			return;
		}		
		
		// The timer length comes from carmaSweep.getLatency() after buildStream. Recording is
		// switched on before the player starts.
		int recLengthSamples = carmaSweep.getLatency();
		startTimer(0, recLengthSamples, null);
		
		cr.setRecording(true);
		
		cp.start();	
	}

	@Override
	public final void setActive(boolean param) {
		// nothing
	}
	
	@Override
	public final void onComplete() {
		closeDialog();
	}
	
	@Override
	public final void onResult(final ResponseData data) {
		
	    // Swing components are only updated inside invokeLater, on the event thread.
	    SwingUtilities.invokeLater(new Runnable() {  
	        @Override
			public void run() {
				
	    			double volumeDbLeft = data.getLeftGainDb();
	    			double volumeDbRight = data.getRightGainDb();
	    			double vdb;
					carmaVuMeter.setDecibelLevels(volumeDbLeft, volumeDbRight);
					// Only REFSIGNAL checks the level. For example, -5 dB on the chosen channel
					// shows the OK text and enables Next, while -1 dB shows HIGH.
					if (calStep == CalSteps.REFSIGNAL){
						
						vdb = (recChannel == CarmaSweepInt.SweepTypeInt.LEFT.ordinal() ? volumeDbLeft : volumeDbRight);	
						
						String levelStatus = "SOUNDCARD_CALIBRATION_LEVEL_LOW";
						// The window is exclusive: a level of -10 < level < -2 dB enables Next,
						// and above -2 disables it. At or below -10, or at exactly -2, the LOW
						// text shows and Next is disabled.
						if ((vdb < -2) && (vdb > -10)){
							levelStatus = "SOUNDCARD_CALIBRATION_LEVEL_OK";
							jb_next.setEnabled(true);							
						} else if (vdb > -2){
							levelStatus = "SOUNDCARD_CALIBRATION_LEVEL_HIGH";
							jb_next.setEnabled(false);
						} else {
							jb_next.setEnabled(false);
						}
						
						jpb_recordingTime.setString(Localizer.translate(levelStatus));
						jpb_recordingTime.repaint();
						jb_next.repaint();

					}

            }  
        });		
	}

	@Override
	public final void closeDialog() {
		// Player and recorder are aborted before the base class closes the dialog; Cancel and
		// onComplete both come through here.
		cp.abort();
		cr.abort();
		super.closeDialog();
	}	
	
	@Override
	public final void onMeasurementTimeout() {
		// nothing		
	}
}
