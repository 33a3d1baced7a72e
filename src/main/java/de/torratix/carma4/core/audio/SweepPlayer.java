package de.torratix.carma4.core.audio;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays the sweep on a SourceDataLine on its own thread. open() or openWithPreroll() must succeed
 * before start(), because run() uses sourceStream and sourceLine.
 */
public final class SweepPlayer implements Runnable, LineListener {
	private Thread thread;
	private AudioInputStream sourceStream;		// signal
	private AudioInputStream silenceStream;		// preroll
	private SourceDataLine sourceLine;
	private boolean looping = false;
	private CarmaSweep carmaSweep;
	private FloatControl masterGain;
	private int mixerIndex = -1;
	private String errorMsg;
	// number of times the signal is played (averaging count, or unlimited when looping)
	private int repeatCount = 1;
	private volatile boolean stopRequested;
	private int bufferSize = AudioDeviceRegistry.maxSampleValue;
	
	public SweepPlayer(){
		super();
	}
	
	public SweepPlayer(CarmaSweep carmaSweep){
		this();
		this.carmaSweep = carmaSweep;
	}
	
	public final void start(){
		// Integer.MAX_VALUE repetitions means playback runs until stop() is called.
		if (looping)
			repeatCount = Integer.MAX_VALUE;
		else
			repeatCount = carmaSweep.getAveraging();
		// Each call creates a new thread, and the repeat count is fixed at that moment.
		thread = new Thread(this);
		thread.setName("PlayThread");
		stopRequested = false;
		thread.start();
	}
	
	public final void stop(){
		// Only sets a flag, which run() checks between chunk writes, so the write in progress
		// completes.
		stopRequested = true;
	}
	
	public final void setLooping(boolean loop){
		looping = loop;
		// Enabling looping starts playback immediately.
		if (looping)
			start();
		else
			stop();
	}
	
	public final boolean isLooping(){
		return looping;
	}
	
	public final void setMixerIndex(int mixerIndex){
		this.mixerIndex = mixerIndex;
		return;
	}
	
	public final boolean open(){
		return openWithPreroll(false);
	}
	
	/**
	 * Pass true to skip the silence track. Returns false when there is no sweep stream or the line
	 * cannot be opened; errorMsg is set only in the second case.
	 */
	public final boolean openWithPreroll(boolean noPreroll){
		DataLine.Info info;
		AudioFormat format;
		float sampleRate;
		int prerollFrames;
		int[] prerollData;
		byte[] prerollBuffer;
		
		boolean result = false;
		// A play thread that still runs closes and clears the line when it ends, so it is stopped
		// and waited for before a new line is opened.
		if (thread != null && thread.isAlive()) {
			stopRequested = true;
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		
		sourceStream = carmaSweep.getInputStream();
		silenceStream = null;
		if (sourceStream != null){
			format = sourceStream.getFormat();
			//set up the source line
			
			// create a near-silent preroll track of the pre-delay length plus 250 ms
			if (!noPreroll) {
				sampleRate = format.getSampleRate();
				// Example: 48000 Hz with 0.5 s pre-delay gives round(48000 * 0.75) = 36000 frames.
				prerollFrames = Math.round(sampleRate * (carmaSweep.getPreDelaySeconds() + 0.250F));
				prerollData = new int[prerollFrames];
				
				// Values alternate 0 and -1, not pure zero.
				for (int i = 0; i < prerollFrames; i++)
					prerollData[i] = -1 * (i % 2);
				
				// expand it to 16-bit Stereo (4 times):
				prerollBuffer = new byte[prerollData.length << 2];
				for (int i = 0; i < prerollData.length; i++) {
					int idx = i << 2;
					// Each value is written low byte first into both channels; -1 becomes 0xFF
					// 0xFF.
					prerollBuffer[idx] = (byte)(prerollData[i]);
					prerollBuffer[idx + 1] = (byte)(prerollData[i] >>> 8);
					prerollBuffer[idx + 2] = (byte)(prerollData[i]);
					prerollBuffer[idx + 3] = (byte)(prerollData[i] >>> 8);
				}
				ByteArrayInputStream bais = new ByteArrayInputStream(prerollBuffer);
				// The frame count is derived from the format's frame size, so it equals
				// prerollFrames only for 4-byte frames.
				silenceStream = new AudioInputStream(bais, format, prerollBuffer.length / format.getFrameSize());
			}
			//set up line
			info = new DataLine.Info(SourceDataLine.class,format);
			try {
				if (mixerIndex!=-1){
					Mixer.Info[] mixInfos;
					Mixer mixer;
					Line.Info[] mixSLInfos;		// Mixer Source Line Info
					int mixSLInfoLen;			// Mixer Source Line Info Length
					int portInfoPresent;
					
					mixInfos = AudioSystem.getMixerInfo();
					// The index refers to the full AudioSystem.getMixerInfo() array, the same
					// index space AudioDeviceRegistry.getMixerIndex returns.
					if (mixerIndex>=mixInfos.length) {
						errorMsg = "WRONG_MIXER_SELECTED";
						return false;
					}
					mixer = AudioSystem.getMixer(mixInfos[mixerIndex]);
					mixSLInfos = mixer.getSourceLineInfo();
					mixSLInfoLen = mixSLInfos.length;
					
					if (mixSLInfoLen>0){
						portInfoPresent = 0;		// Init
						// check all source line infos for port lines
						for (int j=0;j<mixSLInfoLen;j++){
							if (mixSLInfos[j] instanceof Port.Info) {
								portInfoPresent = 1;
								break;
							}
						}
						if (portInfoPresent != 0){
							errorMsg = "WRONG_MIXER_SELECTED";
							return false;
						}
					}
					sourceLine = AudioSystem.getSourceDataLine(format,mixInfos[mixerIndex]);
				} else {
					sourceLine = (SourceDataLine) AudioSystem.getLine(info);
				}
				sourceLine.open(format);
				
				//adjust level
				try
				{
					// Lines without a MASTER_GAIN control throw IllegalArgumentException; playback
					// then continues at the line's current level.
					masterGain = (FloatControl) sourceLine.getControl(FloatControl.Type.MASTER_GAIN);		
					masterGain.setValue(0.0F);
				}
				catch (IllegalArgumentException e) {}
				sourceLine.addLineListener(this);
				//start the line
				sourceLine.start();
				//line opened successfully
				result = true;
			} catch (LineUnavailableException e) {
				// Only LineUnavailableException is mapped to a message, and result stays false.
				errorMsg = "SOUNDCARD_IN_USE";
			}
		}
		return result;
	}
	/**
	 * writes the preroll and the signal/sweep to the line
	 */
	@Override
	public final void run() {
		byte[] buffer;
		int bytesRead = 0;
		int loopNumber = 0;
		int chunkSize;
		
		// Example: a 32768-byte line buffer with 4-byte frames gives (32768 / 8) * 4 = 16384 bytes
		// per chunk.
		if (bufferSize == AudioDeviceRegistry.maxSampleValue)
		{
			AudioFormat frmt = sourceStream.getFormat();
			// bytes per frame
			int frameSize = frmt.getFrameSize();
			// chunk of (line buffer size / 8) frames, aligned with frame boundaries
			chunkSize  = (sourceLine.getBufferSize() / 8) * frameSize;
		}
		else chunkSize = bufferSize;

		buffer = new byte[chunkSize];
		// send some silence
		if (silenceStream != null) {
			// Ends at end of stream (-1) or on stop.
			while ((!stopRequested) && (bytesRead != -1)) {
				try {
					bytesRead = silenceStream.read(buffer, 0,  buffer.length);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (bytesRead >= 0) 
					sourceLine.write(buffer, 0, bytesRead);
			}
		}
		// drain() blocks until the preroll has been played, so the signal starts after the whole
		// silence.
		sourceLine.drain();
		sourceLine.flush();
			
		// send the signal
		boolean first = true;
		while (!stopRequested && loopNumber < repeatCount) {
			try {
				bytesRead = sourceStream.read(buffer, 0,  buffer.length);
				if (bytesRead < 0) {
					// Each end of stream counts one repetition and rewinds the stream; nothing is
					// written on that pass.
					loopNumber++;
					// try to reset the stream to start from the begining
					sourceStream.reset();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (bytesRead >= 0){
				// timestamp at the first write; the value is not used
				if (first) {
					System.nanoTime();
					first = false;
				}
				sourceLine.write(buffer, 0, bytesRead);
			}
		}
		
		sourceLine.flush();
		sourceLine.stop();
		sourceLine.close();
		// The line is closed and cleared, so it must be opened again before another start().
		sourceLine = null;
	}
	
	public final void finish(){
		stopRequested = true;
		return;
	}
	
	/** 
	 * Listening to LineEvents
	 */
	@Override
	public final void update(LineEvent e){
		if (e.getType().equals(LineEvent.Type.STOP))
		{

		} else if (e.getType().equals(LineEvent.Type.CLOSE))
		{

		} else if (e.getType().equals(LineEvent.Type.START))
		{

		}
	}

	/**
	 * Returns the error message if play failed
	 * @return the error message
	 */
	public final String getErrorMessage()
	{
		return errorMsg;
	}

}
