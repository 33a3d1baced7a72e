package de.torratix.carma4.core.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import de.torratix.carma4.core.audio.CarmaSweep.SweepGeneration;
import de.torratix.carma4.core.measurement.AudioMeasurement;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.sound.sampled.TargetDataLine;

/**
 * A CarmaRecording class handles the audio recording in an own thread
 * <p>
 * Registered listeners receive the level data of every buffer read from the input line.
 * The recording loop ends with markFinished() or abort().
 */
public class CarmaRecording  implements Runnable {
    /**
     * Defines the possible states of this CarmaRecording object
     */
    public static enum RecordState {
        /**
         * Recording stopped and no calibration period;
         * next state: CALIBRATING or ARMED (recording starts) or ABORTED (if stopped forcibly)
         */
        IDLE,
        /**
         * Sound level detecting mode; next state: IDLE or ABORTED
         */
        CALIBRATING,
        /**
         * Waits for the sound level to go up 3fold above the recorded level during calibration period;
         * next state: RECORDING or
         * ABORTED (no sound);
         */
        ARMED,
        /**
         * Now recording mode; 
         * the recorded stream grows so long until the state changes to FINISHED
         */
        RECORDING,
        /**
         * No recording mode enabled (normal stop), the recorded sound stream is not expanded any longer
         * 
         */
        FINISHED,
        /**
         * Recording aborted before it was finished
         */
        ABORTED;
    }
    
    private Thread   thread;
    private volatile boolean  resetRequested = false;
    private volatile RecordState	 state = RecordState.IDLE;
    /**
     * Shared by every instance and kept across recordings; MIN_VALUE marks "not calibrated yet",
     * so the first measured peak always replaces it.
     */
    private static double calibrationLeft  = Integer.MIN_VALUE;
    private static double calibrationRight = Integer.MIN_VALUE;
    private SweepGeneration  sweepGeneration = SweepGeneration.INTERNAL;
    /**
     * Holds AudioDeviceRegistry.maxSampleValue as a marker that run() should derive the read
     * length from the line; any other value is used as a byte count.
     */
    private int              bufferSize;
    /**
     * Full-scale magnitude for normalising samples, e.g. 16 bit gives 2^15 = 32768.
     */
    private int              maxSampleValue;
    private int		         mixerIndex = -1;
    private AudioFormat		 audioFormat;
    private TargetDataLine   targetLine;
    private ByteArrayOutputStream recordBuffer;
    private String           errorMsg = "";
    private ArrayList 		 listeners = new ArrayList();
	private Object 			 listenersLock = new Object();
    private int              recChannel = 0;
    
    /**
     * Adding and removing are serialised on listenersLock; a listener may be added more than once
     * and is then called once per entry.
     */
    public final void addListener(MeasurementListener rl) {
		synchronized(listenersLock) {
			listeners.add(rl);
		}
	}
	
	public final void removeListener(AudioMeasurement rl) {
		synchronized(listenersLock) {
			listeners.remove(rl);
		}
	}

	/**
	 * Calls setActive(true) on every registered listener.
	 */
	private void  notifyRecordingStarted(boolean b) {
		Iterator it;
		synchronized(listenersLock) { it = new ArrayList(listeners).iterator(); }
		
		while(it.hasNext()) {
			MeasurementListener rl = (MeasurementListener)it.next();
			rl.setActive(true);
		}
	}
	
    // ==============================================================================================================================
    //              CONSTRUCTORS
    // ==============================================================================================================================

	public CarmaRecording(AudioFormat inputFormat, SweepGeneration sweepGeneration) {
		audioFormat =  inputFormat;
		this.sweepGeneration = sweepGeneration;
	    // Divides decoded samples in run() so that levels fall in [-1, 1).
	    maxSampleValue = (int)Math.pow(2, inputFormat.getSampleSizeInBits() - 1);
	    bufferSize =  AudioDeviceRegistry.maxSampleValue;
	    recChannel = 0;
	}
	
	/**
	 * recChannel 0 selects the left channel for level checks and triggering; any other value
	 * selects the right one when the input is stereo.
	 */
	public CarmaRecording(AudioFormat inputFormat, SweepGeneration sweepGeneration, int recChannel){
		this(inputFormat, sweepGeneration);
		this.recChannel = recChannel;
	}

	   /**
	    * A constructor that uses a fixed read buffer length of 8192 bytes instead of the line-dependent default
	    * @param inputFormat
	    * @param sweepGeneration
	    * @param recChannel
	    * @param i not used
	    */
		public CarmaRecording(AudioFormat inputFormat, SweepGeneration sweepGeneration, int recChannel, int i){
		this(inputFormat, sweepGeneration, recChannel);
		this.bufferSize = 8 * 1024;
	}

	
	// ==============================================================================================================================
    //              API
    // ==============================================================================================================================

    // ==============================================================================================================================
    //              to control Recording from outside, start(), setRecording(), abort()
    public final void setRecording(boolean b){
        // Returning to IDLE also asks the loop to drop all bytes recorded so far at the end of its
        // next read.
        if ( !b ) {
            state      	   = RecordState.IDLE;
            resetRequested = true;
        } else if ( sweepGeneration == SweepGeneration.EXTERNAL) {
             // external sweep generation: wait until the incoming signal level rises
             state = RecordState.ARMED;
        } else {
             // With internal playback, recording starts at once, without waiting for the level
             // trigger.
             state = RecordState.RECORDING;
             notifyRecordingStarted(true);
        }
   }
   
   public final RecordState getState() {
        return state;
   }

    // returns - 0: ok, 1: recorded level above -35 dB, 2: other channel more than 20 dB above the recorded one
    public final int checkCalibration(boolean startNew) {
          // Starting only switches state; the running loop then keeps the highest peak per channel
          // until the next call with false.
          if ( startNew ) {
              state = RecordState.CALIBRATING;
              return 0;
          } else {
              state = RecordState.IDLE;
          }
        
          // Peak to dBFS, e.g. a peak of 0.0178 gives about -35 dB.
          double levLeftDB  = 20 * Math.log10(calibrationLeft);
          double levRightDB = 20 * Math.log10(calibrationRight);
          double recLevDB   = (recChannel == 0) ? levLeftDB : levRightDB;
          int 	 type = -1;
          
          // A channel imbalance (code 2) takes priority over a level that is too high (code 1).
          if ( recChannel == 0 && levRightDB > recLevDB + 20  ){
              type = 2; 
      	  } else if ( recChannel != 0 && levLeftDB > recLevDB + 20  ){
            type = 2;
          } else if  ( recLevDB > -35) 
              type = 1;
        
        return  (type != -1) ?  type : 0;
    }
    
    public static void resetCalibration() {calibrationLeft = Integer.MIN_VALUE; calibrationRight = Integer.MIN_VALUE; }
	public static void zeroCalibration(double level) { calibrationLeft = 0; calibrationRight = 0; }
	public final double getCalibrationLevel() { return (recChannel == 0) ? calibrationLeft : calibrationRight; }
	public final String getErrorMsg() { return errorMsg; }
    public final AudioFormat getAudioFormat() { return audioFormat; }
    public final void setMixerIndex(int i) { mixerIndex = i; }
    /**
     * Lets the loop finish normally so that listeners get onComplete().
     */
    public final void markFinished() { state = RecordState.FINISHED; }   // ends the recording loop of the thread
    /**
     * A finished recording is never turned into ABORTED, so its onComplete() still fires.
     */
    public final void abort() {  if (state != RecordState.FINISHED) state = RecordState.ABORTED;  }

 
    // =======================================================================
    //    private methods
    // ==============================================================================================================================
    private boolean supportsFormat(Line.Info[] targetLineInfo) {
        // True if any data line in the array lists a format that audioFormat matches; lines that
        // are not DataLine.Info are skipped.
        boolean found = false;
        for (int i = 0; i < targetLineInfo.length; i++) {
            if(targetLineInfo[i] instanceof DataLine.Info) {
                DataLine.Info dli = (DataLine.Info)targetLineInfo[i];
                AudioFormat[] formats = dli.getFormats();
            
                // Check format support according to format properties
                for (int j = 0; j < formats.length; j++) {
                    if (audioFormat.matches(formats[j])) {
                        found = true;
                        break;
                    }
                } 
            }
        }
        return found;
    }
    
    // ==============================================================================================================================
    //              start / stop / abort
    // ==============================================================================================================================
    public final boolean start() {
        // Cleared first so a failed start leaves no stale line behind.
        targetLine = null;
        
        // Obtain and open the line.
        try {
            Line.Info[] targetLineInfo = AudioSystem.getTargetLineInfo(new Line.Info(TargetDataLine.class));
            // Check the target line support
            if (targetLineInfo.length == 0)  { // No target lines available
                 errorMsg = "NO_INPUT_AVAILIBLE";
                 return false;
            }
        
            if(mixerIndex == -1) {
                // Find a matching line according to default mixer
                if (!supportsFormat(targetLineInfo)) {
                        // Falls back to mono, signed, little-endian at the same rate and sample
                        // size.
                        audioFormat = new AudioFormat(audioFormat.getSampleRate(), audioFormat.getSampleSizeInBits(), 1, true, false);
                }
                targetLine = AudioSystem.getTargetDataLine(audioFormat);
            } else {                
                Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();

                // Perform some plausibility checks
                if(mixerIndex >= mixerInfo.length) {
                    errorMsg = "WRONG_MIXER_SELECTED";
                    return false;
                }
            
                Mixer mixer = AudioSystem.getMixer(mixerInfo[mixerIndex]);
                Line.Info[] mixerLineInfo = mixer.getTargetLineInfo();
    
                if(mixerLineInfo.length > 0) {
                    boolean portConnect = false;
                    for (int i = 0; i < mixerLineInfo.length; i++) {
                        // A mixer that offers Port lines is rejected here, even if it also has
                        // data lines.
                        if (mixerLineInfo[i] instanceof Port.Info) {
                            portConnect = true;
                            break;
                        }
                    }
                    if(portConnect) {
                            errorMsg = "WRONG_MIXER_SELECTED";
                            return false;
                    }
                    else {
                        if (!supportsFormat(mixerLineInfo)) {
                            audioFormat = new AudioFormat(audioFormat.getSampleRate(), audioFormat.getSampleSizeInBits(), 1, true, false);
                            System.out.println("CarmaRecording in Mono");
                        }
                    }
                }
                // Checked after a possible mono fallback, so the format tested is the one that
                // will be opened.
                if(!mixer.isLineSupported(new DataLine.Info(TargetDataLine.class, audioFormat))) {
                    errorMsg = "SAMPLING_RATE_NOT_SUPPORTED";
                    return false;
                }
                targetLine = AudioSystem.getTargetDataLine(audioFormat, mixerInfo[mixerIndex]);
            }
            
            // Try initializing the target line
            targetLine.open(audioFormat);
        } 
        catch (LineUnavailableException ex) { // The target line cannot be opened with the requested format
                // Every failure returns false and leaves a key in errorMsg; the thread is only
                // started once the line is open.
                errorMsg = "SOUNDCARD_IN_USE";
                return false;
        } 
        catch (IllegalArgumentException ex) { // The system cannot handle that format.
                errorMsg = "SAMPLING_RATE_NOT_SUPPORTED";
                return false;
        }
    
        thread = new Thread(this);
        thread.setName("RecordThread");
        thread.start();
        return true;
        
    }

    // =====================================================================================================
    //          the main run method for all the recording thread activity
    // =====================================================================================================
    public void run() {
    	recordBuffer = new ByteArrayOutputStream();
        
        // default: an eighth of the line buffer, in whole frames; otherwise the fixed buffer size
        int bufLen = (bufferSize == AudioDeviceRegistry.maxSampleValue) ? audioFormat.getFrameSize() * (targetLine.getBufferSize() / 8 / audioFormat.getFrameSize()) : bufferSize;
        byte data[] = new byte[bufLen];

        int numBytesRead = 0;
        // Index into {leftMax, rightMax} used for the ARMED trigger.
        int ind = (recChannel == 0 || audioFormat.getChannels() == 1) ? 0 : 1; // defines which channel is to check, if different from Left/Right Both
       
        // ====================================================================================================
        //  record main loop
        targetLine.start();
        // Runs while the state is IDLE, CALIBRATING, ARMED or RECORDING; FINISHED and ABORTED must
        // stay the last enum constants for this test.
        while ( state.ordinal() < RecordState.FINISHED.ordinal()  && numBytesRead != -1)  {   
        	numBytesRead = targetLine.read(data, 0, bufLen);
           
            // =============================================================
            // here all the calculations according to the level of the incoming signal
            // computes samples (2 bytes for 16 bit) taking the amplitude up to 1.0
            {
                int numChannels = audioFormat.getChannels();
                // The decoding below assumes 16-bit samples whatever the line format says.
                int frameSize = 2 * numChannels; // frame size for 16 bit
                double leftLev[], rightLev[];
                // Sized from the full buffer; entries past the bytes actually read stay 0.0.
                leftLev     = new double[data.length/frameSize];
                rightLev    = new double[data.length/frameSize];

                double leftMax = 0, rightMax = 0;
                
                // A read of -1 gives no iterations, and the loop condition then ends the loop.
                for (int i = 0; i < numBytesRead / frameSize; i++) {
                    // LEFT channel
                    leftLev[i] = (int)data[i*frameSize] & 0xff | (int)data[i*frameSize+1] << 8;
                    leftLev[i] /= maxSampleValue;
                    leftMax =  Math.max(Math.abs(leftLev[i]), leftMax);

                    // RIGHT channel - is the same in case of a single channel
                    if ( numChannels == 1) 
                            rightLev[i] = leftLev[i];
                    else {
                        rightLev[i] = (int)data[i*frameSize+2] & 0xff | (int)data[i*frameSize+3] << 8;
                        rightLev[i] /= maxSampleValue;
                    }
                    rightMax =  Math.max(Math.abs(rightLev[i]), rightMax);
                }
 
               ResponseData rpDt = new ResponseData(leftLev, rightLev, leftMax, rightMax);
   
    			Iterator it;
    			synchronized(listenersLock) { it = new ArrayList(listeners).iterator(); }
    			while(it.hasNext()) {
    				((MeasurementListener)it.next()).onResult(rpDt);
    			}
                double[] dMax = {leftMax, rightMax};
                
               	// The trigger fires when the peak of the selected channel exceeds three times its
               	// calibration peak.
               	if ( state == RecordState.ARMED 
                       && dMax[ind] > 3 * getCalibrationLevel() ) {
                      state= RecordState.RECORDING;
                  	  notifyRecordingStarted(true);
                }
               
                if ( state == RecordState.RECORDING 
                        || state == RecordState.ARMED ) {
                      // The buffer that set off the trigger is already written in the ARMED state,
                      // so the signal onset is kept.
                      recordBuffer.write(data, 0, numBytesRead);
                }  
                else if  ( state == RecordState.CALIBRATING ) {   
                	// Keeps the largest peak seen over the whole calibration period.
                	calibrationLeft   = Math.max(dMax[0], calibrationLeft);
                	calibrationRight  = Math.max(dMax[1], calibrationRight);
                }
            }
            // end in place level calculation
            // =============================================================
            
            if (resetRequested) {  	
                // Runs after the write above, so the bytes of the current read are discarded too.
                recordBuffer.reset();
                resetRequested = !resetRequested;
            }
         }
        
       // =====================================================================================================
       //  here the shell after the while loop is entered
       targetLine.stop();
       // Stopped and closed on every exit, including ABORTED; only a FINISHED run notifies
       // onComplete().
       targetLine.close();
       targetLine = null;

       try {
            recordBuffer.flush();
            recordBuffer.close();
       } catch (IOException e) { e.printStackTrace(); }
      
	   if (state == RecordState.FINISHED) {

	   		Iterator it;
	   		synchronized(listenersLock) { it = new ArrayList(listeners).iterator(); }
	   		while(it.hasNext()) {
	   			MeasurementListener rl = (MeasurementListener)it.next(); 
	   			rl.onComplete();
	   		}
	   }
    }

    public final ByteArrayOutputStream getAudioData() {
        
        // Stereo data is returned as the live buffer; mono data is returned as a new, expanded
        // copy.
        if ( audioFormat.getChannels() == 2 ) 
            return recordBuffer;
        else {
            // In order to write the stereo wav-file the Mono data have to be duplicated in both channels
            byte[] recData = recordBuffer.toByteArray();
            byte[] duplicatedData = new byte[2*recData.length];
                
            for (int i = 0; i<recData.length; i+=2) {
                // Each 2-byte mono sample fills both halves of a 4-byte stereo frame: bytes a b
                // become a b a b.
                duplicatedData[2*i] =       recData[i];
                duplicatedData[2*i+1] =     recData[i+1];
                duplicatedData[2*i+2] =     recData[i];
                duplicatedData[2*i+3] =     recData[i+1];
            }
                
            ByteArrayOutputStream outputData = new ByteArrayOutputStream(duplicatedData.length);
            outputData.write(duplicatedData, 0, duplicatedData.length);
               
            return outputData;
        }
    }
	
}
