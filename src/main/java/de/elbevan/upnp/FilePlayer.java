/*
 * Plays audio on a background thread, either from the shared currentFile or, with line-in enabled,
 * by copying a capture line straight to an output line. start launches run on a new thread. run
 * picks a decoder by extension: FLAC becomes a temporary WAV, ALAC m4a is decoded into memory and
 * MP3 becomes 16-bit PCM. It then opens the output line, applies any pending seek and pumps
 * buffers through the EQ analyzer, the VU meter and the line. Pause and seek work through the
 * state field, which the loop polls; a seek ends the thread, and run then calls start again.
 */
package de.elbevan.upnp;

import com.beatofthedrum.alacdecoder.AlacContext;
import com.beatofthedrum.alacdecoder.AlacUtils;

import de.torratix.carma4.core.audio.AudioDeviceRegistry;
import de.torratix.carma4.core.audio.AudioEqProcessor;
import de.torratix.carma4.core.audio.ResponseData;
import de.torratix.carma4.gui.MainWindowController;
import de.torratix.carma4.gui.component.CarmaVuMeter;
import de.torratix.tools.TorratixPrefs;
import de.torratix.tools.SystemTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.SwingUtilities;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.tag.TagException;
import org.tritonus.share.sampled.file.TAudioFileFormat;

public class FilePlayer extends MediaPlayer implements Runnable {
	private Thread thread;
	/**
	 * Both playback loops poll this flag. start clears it before launching the thread, and setting
	 * it ends the loop so that run falls through to releasing the lines.
	 */
	private boolean stopRequested;
	/**
	 * Static, so every FilePlayer shares one current file. run replaces it with the temporary WAV
	 * after converting a FLAC file, so a restart after a seek reopens the WAV instead of decoding
	 * the FLAC again.
	 */
	private static File currentFile = null;
	private AudioFormat audioFormat;
	private DataLine.Info lineInfo;
	private SourceDataLine sourceLine;
	private TargetDataLine targetLine;
	/**
	 * Set by openOutputLine for non-stream playback. 362439 is the marker value compared there,
	 * and the size-based fallback is in seconds.
	 */
	private int trackLength;
	private AudioEqProcessor audioAnalyzer;
	/**
	 * Seek offset in milliseconds, or -1 for none. While it is not -1, run holds back listener
	 * notifications, and at the end of run it calls start again to replay from this offset.
	 */
	private int seekPosition;
	private AudioInputStream audioStream;
	/**
	 * Byte count the file stream reports as available when the output line opens. It is set only
	 * for non-stream file playback.
	 */
	private int availableBytes;
	private TorratixPrefs prefs;
	/**
	 * Selects the line-in path in start and run, where capture input is copied to the output
	 * instead of reading currentFile.
	 */
	private boolean bLineInEnabled;
	private CarmaVuMeter carmaVuMeter;
	/**
	 * 2^(bits-1), the divisor that scales samples in computeLevels to roughly -1..1.
	 */
	private int maxSampleValue;
	/**
	 * When true, openOutputLine skips both the available-byte count and the track-length
	 * calculation.
	 */
	private boolean isStream;

	@Override
	public final void start() 
	{
		// Only a STOPPED player starts a new thread, and only when it has a file or line-in is
		// enabled. Any other call resumes a PAUSED player by switching state to PLAYING, which the
		// run loop picks up on its next pass, and otherwise does nothing.
		if (((currentFile == null) && (!this.bLineInEnabled)) || (this.state != MediaPlayer.PlayerState.STOPPED))
	    {
	      if (this.state == MediaPlayer.PlayerState.PAUSED) {
	        this.state = MediaPlayer.PlayerState.PLAYING;
	      }
	      return;
	    }
	    
	    // Each launch gets a fresh thread, since a finished Thread cannot be started again.
	    // stopRequested is cleared first so that a stop left over from the previous run does not
	    // end the new one at once.
	    this.thread = new Thread(this);
	    this.thread.setName("PlayThread");
	    this.stopRequested = false;
	    this.thread.start();
	}
	
	/**
	 * Opens the capture line for audioFormat, which run sets before calling. The
	 * INPUT_MIXERINFO_INDEX preference picks a mixer by its position in
	 * AudioSystem.getMixerInfo(), and -1 means the system default line. Each handled failure shows
	 * a localized message under the key Error and returns false.
	 */
	private boolean openInputLine()
	{
		String errorKey = "Error";
		boolean inputOk = false;
		
		int lineInIndex = this.prefs.getInt("INPUT_MIXERINFO_INDEX", -1);
		try
		{
			this.targetLine = null;
			
			DataLine.Info lineInInfo = new DataLine.Info(TargetDataLine.class, this.audioFormat);
			
			if (lineInIndex != -1)
			{
				Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();
				// A stored index can point past the current mixer list, e.g. index 5 when only 4
				// mixers exist, so it is checked before indexing.
				if (lineInIndex >= mixerInfos.length) 
				{
					MainWindowController.getInstance().showInfo("WRONG_MIXER_SELECTED", errorKey);
					return false;
				}
				
				Mixer.Info mixerInfo = mixerInfos[lineInIndex];
				
				Mixer mixer = AudioSystem.getMixer(mixerInfo);
				
				// A mixer that offers any Port among its target lines is refused.
				Line.Info[] aLInfo = mixer.getTargetLineInfo();
				if (aLInfo.length > 0)
				{
					boolean bLineIsPort = false;
					for (int n = 0; n < aLInfo.length; n++) 
					{
						if ((aLInfo[n] instanceof Port.Info))
						{
							bLineIsPort = true;
							break;
						}
					}
					if (bLineIsPort)
					{
						MainWindowController.getInstance().showInfo("WRONG_MIXER_SELECTED", errorKey);
						return false;
					}
				}
				// Checks that the mixer can supply a capture line in audioFormat, so an
				// unsupported sample rate is reported by name.
				if (!mixer.isLineSupported(lineInInfo)) 
				{
					MainWindowController.getInstance().showInfo("SAMPLING_RATE_NOT_SUPPORTED", errorKey);
					return false;
				}
				
				this.targetLine = AudioSystem.getTargetDataLine(this.audioFormat, mixerInfos[lineInIndex]);
			}
			else
			{
				this.targetLine = AudioSystem.getTargetDataLine(this.audioFormat);
			}
			
			this.targetLine.open(this.audioFormat);
			
			inputOk = true;
		}
		catch (LineUnavailableException ex)
		{
			MainWindowController.getInstance().showInfo("SOUNDCARD_IN_USE", errorKey);
		}
		
		return inputOk;
	}

	/**
	 * Opens and starts the playback line for audioFormat. The mixer is chosen from
	 * OUTPUT_MIXERINFO_INDEX the same way as for input, and -1 falls back to lineInfo. The method
	 * also prepares the analyzer, maxSampleValue and, for non-stream playback, trackLength, which
	 * it computes even when the line failed to open.
	 */
	private boolean openOutputLine() 
	{
		boolean outputOk=false;
		String errorKey="Error";
		
		int lineOutIndex = this.prefs.getInt("OUTPUT_MIXERINFO_INDEX", -1);
		
		try 
		{
			if (lineOutIndex != -1)
			{
				Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();
				if (lineOutIndex >= mixerInfos.length) 
				{
					MainWindowController.getInstance().showInfo("WRONG_MIXER_SELECTED", errorKey);
					return false;
				}
				Mixer.Info mixerInfo = mixerInfos[lineOutIndex];
				
				Mixer mixer = AudioSystem.getMixer(mixerInfo);
				
				// Applies the same Port rule as for input, here to the mixer's source lines.
				Line.Info[] aLInfo = mixer.getSourceLineInfo();
				if (aLInfo.length > 0)
				{
					boolean bLineIsPort = false;
					for (int n = 0; n < aLInfo.length; n++) 
					{
						if ((aLInfo[n] instanceof Port.Info))
						{
							bLineIsPort = true;
							break;
						}
					}
					if (bLineIsPort)
					{
						MainWindowController.getInstance().showInfo("WRONG_MIXER_SELECTED", errorKey);
						return false;
					}
				}
				this.sourceLine = AudioSystem.getSourceDataLine(this.audioFormat, mixerInfos[lineOutIndex]);
			}
			else
			{
				this.sourceLine = (SourceDataLine)AudioSystem.getLine(this.lineInfo);
			}
			// The byte count is taken only for file playback, where audioStream is set.
			if ((!this.bLineInEnabled) && (!this.isStream))
			{
				try
				{
					this.availableBytes = this.audioStream.available();
				}
				catch (IOException ex) {}
			}
			// -1 is AudioSystem.NOT_SPECIFIED, which leaves the buffer size to the line. The line
			// is started right away so that later writes play as soon as they arrive.
			this.sourceLine.open(this.audioFormat, -1);
			this.sourceLine.start();
			
			this.audioAnalyzer.setAudioFormat(this.audioFormat);
			
			// For 16-bit audio this is 2^15 = 32768, the magnitude of the most negative sample.
			this.maxSampleValue = ((int)Math.pow(2.0D, this.audioFormat.getSampleSizeInBits() - 1));
			
			outputOk = true;
		} 
		catch (LineUnavailableException ex)
		{
			MainWindowController.getInstance().showInfo("SOUNDCARD_IN_USE", errorKey);
		}
		
		if (!this.isStream)
		{
			if (currentFile != null)
			{
				// Marker value: if it survives the lookup below, no duration was read and the
				// size-based estimate is used.
				this.trackLength = 362439;
				
				AudioFileFormat fileFormat;
				try
				{
					fileFormat = AudioSystem.getAudioFileFormat(currentFile);
					if ((fileFormat instanceof TAudioFileFormat))
					{
						// Only Tritonus file formats carry a duration property. Its value is
						// divided by 1,000,000, e.g. 215,000,000 gives 215.
						this.trackLength = (int)(((Long)((TAudioFileFormat)fileFormat).properties().get("duration")).longValue() / 1000000L);
					}
					
				}
				catch (UnsupportedAudioFileException ex)
				{
					ex.printStackTrace();
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
				
				// Fallback divides the file size by bytes per second. E.g. 10,584,000 bytes of
				// 44,100 Hz stereo 16-bit audio (4-byte frames, 176,400 bytes/s) gives 60.
				if (this.trackLength == 362439) {
					this.trackLength = Math.round((float)currentFile
						.length() / (this.audioFormat.getFrameSize() * this.audioFormat.getFrameRate()));
				}
			}
			else
			{
				this.trackLength = 362439;
			}
		}
		return outputOk;
		
	}

	/**
	 * Reads the buffer as 16-bit little-endian stereo, 4 bytes per frame with left before right.
	 * It scales each sample by maxSampleValue and tracks the peak magnitude per channel. The VU
	 * meter is updated through invokeLater because this runs on the playback thread, and Swing
	 * components belong to the event thread.
	 */
	private double[] computeLevels(int nBytesRead, byte[] audioData) 
	{
		double[] lResponse;
		double[] rResponse;
		double maxRightResponse;
		double maxLeftResponse;
		
		// Arrays are sized from the whole buffer, but only the first nBytesRead / 4 frames are
		// filled. Bytes of a trailing partial frame are ignored.
		rResponse = new double[audioData.length / 4];
		lResponse = new double[audioData.length / 4];
		
		maxLeftResponse = 0.0D;
		maxRightResponse = 0.0D;
		for (int ch = 0; ch < nBytesRead / 4; ch++)
		{
			int offset = ch * 4;
			// The low byte is masked to unsigned and the high byte keeps its sign. So bytes 0x00,
			// 0x80 give -32768, which scales to -1.0 for 16-bit audio.
			lResponse[ch] = (audioData[offset] & 0xFF | audioData[(offset + 1)] << 8);
			
			lResponse[ch] /= this.maxSampleValue;
			maxLeftResponse = Math.max(Math.abs(lResponse[ch]), maxLeftResponse);
			
			rResponse[ch] = (audioData[(offset + 2)] & 0xFF | audioData[(offset + 3)] << 8);
			
			rResponse[ch] /= this.maxSampleValue;
			maxRightResponse = Math.max(Math.abs(rResponse[ch]), maxRightResponse);
		}
		final ResponseData responseData = new ResponseData(lResponse, rResponse,
				maxLeftResponse, maxRightResponse);
		
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public final void run()
			{
				FilePlayer.this.carmaVuMeter.setDecibelLevels(responseData.getLeftGainDb(), responseData.getRightGainDb());
			}
		});
		
		// Returns the left and right peaks, each between 0 and 1 for 16-bit input.
		return new double[] { maxLeftResponse, maxRightResponse };
	}
	
	/**
	 * Drops the meter to -100 dB on both channels, on the event thread.
	 */
	private void resetVuMeter()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public final void run()
			{
				FilePlayer.this.carmaVuMeter.setDecibelLevels(-100.0D, -100.0D);
			}
		});
	}
	
	@Override
	public void run()
	{
		// Line-in path: capture and playback both use 16-bit signed little-endian stereo at the
		// SAMPLING_RATE preference (default 48,000 Hz). Captured buffers can therefore be written
		// to the output unchanged, and they match the 4-byte frames computeLevels expects.
		if (this.bLineInEnabled)
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int sampleSizeInBits = 16;
			int internalBufferSize = AudioDeviceRegistry.maxSampleValue;
			
			int sampleRate = this.prefs.getInt("SAMPLING_RATE", 48000);
			
			this.audioFormat = new AudioFormat(sampleRate, sampleSizeInBits, 2, true, false);
			
			// Without an input line nothing is opened, and the thread ends at once without sending
			// a stop notification.
			if (!openInputLine()) {
				return;
			}
			openOutputLine();
			
			int nBytesRead = 0;
			byte[] audioData = new byte[internalBufferSize];
			
			this.targetLine.start();
			// Runs until a stop is requested or the capture line returns -1.
			while ((!this.stopRequested) && (nBytesRead != -1))
			{
				nBytesRead = this.targetLine.read(audioData, 0, internalBufferSize);
				if (nBytesRead >= 0)
				{
					this.audioAnalyzer.processBuffer(audioData, nBytesRead);
					
					computeLevels(nBytesRead, audioData);
					this.sourceLine.write(audioData, 0, nBytesRead);
				}
			}
			// The lines are flushed, stopped and closed so that the devices are free for the next
			// start.
			if (this.sourceLine != null){
				this.sourceLine.flush();
				this.sourceLine.stop();
				this.sourceLine.close();
				this.sourceLine = null;
			}
			
			this.targetLine.stop();
			this.targetLine.close();
			this.targetLine = null;
			try
			{
				bos.flush();
				bos.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			
			resetVuMeter();
			
			return;
		}
		try
		{
			// File path: the lower-cased extension picks the decoder.
			String fileName = currentFile.getName().toLowerCase();
			if (fileName.endsWith("flac"))
			{
				// The whole file is converted before any playback. Listeners hear BUFFERING only
				// when no seek restart is pending.
				this.state = MediaPlayer.PlayerState.BUFFERING;
				if ((this.listener != null) && (this.seekPosition == -1)) {
					this.listener.onStateChanged(this.state);
				}
				this.isStream = false;
				// The converted audio always goes to temp.wav in the system temporary directory,
				// overwriting any earlier conversion.
				File tempAudioFile = new File(System.getProperty("java.io.tmpdir"), "temp.wav");
				
				FlacToWavConverter converter = new FlacToWavConverter();
				converter.convert(currentFile, tempAudioFile);
				
				// From here on the WAV is the current file, so the extension checks below see .wav
				// and take the plain AudioSystem path.
				currentFile = tempAudioFile;
				fileName = tempAudioFile.getName().toLowerCase();
			}
			
			this.audioStream = null;
			
			// ALAC in m4a is decoded in full into memory before playback starts, and the resulting
			// byte array backs audioStream.
			if (fileName.endsWith("m4a"))
			{
				AlacContext alacContext = AlacUtils.AlacOpenFileInput(currentFile.getPath());
				if (alacContext.error)
				{
					System.err.println("Sorry an error has occured");
					System.err.println(alacContext.error_message);
					throw new UnsupportedAudioFileException(String.valueOf(alacContext.error_message));
				}
				else
				{
					int numChannels = AlacUtils.AlacGetNumChannels(alacContext);
					int sampleRate = AlacUtils.AlacGetSampleRate(alacContext);
					int sampleSizeInBits = AlacUtils.AlacGetBitsPerSample(alacContext);
					// Signed little-endian PCM at the decoder's rate, bit depth and channel count.
					this.audioFormat = new AudioFormat(sampleRate, sampleSizeInBits, numChannels, true, false);
					
					byte[] inputBuffer = new byte[65536];
					int[] result = new int[73728];
					
					// The bytes per sample select how each decoded int is packed into bytes below.
					// Other sizes leave the chunk zeroed.
					int n = AlacUtils.AlacGetBytesPerSample(alacContext);
					
					ByteArrayOutputStream fos = new ByteArrayOutputStream();
					int numFrames;
					// Decoding repeats chunk by chunk until the unpack call returns 0.
					do {
						// the unpack call returns the number of decoded bytes
						numFrames = AlacUtils.AlacUnpackSamples(alacContext, result);
						if (numFrames > 0)
						{
							inputBuffer = new byte[65536];
							int remaining = numFrames;
							int op = 0;
							int ip = 0;
							switch(n)
							{
							case 1:
								for (; remaining > 0; remaining--)
								{
									inputBuffer[op] = (byte) (0xff & result[op] + 128);
									op++;
								}
								break;
							case 2:
								// Each int becomes two little-endian bytes and remaining drops by
								// two, so an 8-byte chunk takes 4 ints and fills bytes 0 to 7.
								for (; remaining > 0; remaining -= 2)
								{
									int sample = result[ip];
									inputBuffer[op++] = (byte) sample;
									inputBuffer[op++] = (byte) (sample >>> 8);
									ip++;
								}
								break;
							case 3:
								for (; remaining > 0; remaining--)
								{
									inputBuffer[op++] = (byte) result[ip++];
								}
								break;
							default:
								break;
							}
							
							// Appends numFrames bytes of the packed chunk.
							fos.write(inputBuffer, 0, numFrames);
							
						}
						
					} while (numFrames != 0);
					
					byte[] audioData = fos.toByteArray();
					ByteArrayInputStream bais = new ByteArrayInputStream(audioData);
					// The frame count is the byte length divided by the frame size, e.g. 176,400
					// bytes of 4-byte frames gives 44,100 frames.
					this.audioStream = new AudioInputStream(bais, this.audioFormat, audioData.length / this.audioFormat.getFrameSize());
					

					AlacUtils.AlacCloseFile(alacContext);
					
				}	
			}
			else
			{
				if (fileName.endsWith("mp3"))
				{
					AudioInputStream sourceAIS = AudioSystem.getAudioInputStream(currentFile);
					AudioFormat sourceFormat = sourceAIS.getFormat();
					
					// Mono MP3 is decoded as two channels. The frame size is channels << 1, two
					// bytes per channel, so both mono and stereo sources yield the 4-byte frames
					// that computeLevels reads.
					int channels = sourceFormat.getChannels() == 1 ? 2	: sourceFormat.getChannels();
					AudioFormat targetFormat = new AudioFormat(
						AudioFormat.Encoding.PCM_SIGNED, sourceFormat.getSampleRate(), 16, channels, channels << 1, sourceFormat.getSampleRate(),
						false);
					
					this.audioStream = AudioSystem.getAudioInputStream(targetFormat, sourceAIS);
				}
				else
				{
					this.audioStream = AudioSystem.getAudioInputStream(currentFile);
				}
			}
			// openOutputLine opens its line in whatever format the chosen stream delivers.
			this.audioFormat = this.audioStream.getFormat();
			// A stop requested during decoding closes the stream and returns here. This skips the
			// line cleanup and the final state notification below.
			if (this.stopRequested) {
				this.audioStream.close();
				return;
			}
			// A failed output open sets -1, so the read loop is skipped but the cleanup below
			// still runs.
			int nBytesRead = openOutputLine() ? 0 : -1;
			// Reads 8,192 bytes at a time when the analyzer uses its long filter, and 2,048
			// otherwise.
			byte[] abData = new byte[this.audioAnalyzer.isLongFilter() ? 8192 : 2048]; 
			// A pending seek skips forward in the decoded stream before playback starts.
			if (this.seekPosition != -1)
			{
				if (fileName.endsWith("mp3"))
				{
					try
					{
						AudioFile mp3File = AudioFileIO.read(currentFile);
						AudioHeader audioHeader = mp3File.getAudioHeader();
						if ((audioHeader instanceof MP3AudioHeader))
						{
							MP3AudioHeader mp3AudioHeader = (MP3AudioHeader)audioHeader;
							
							long mp3StartByte = mp3AudioHeader.getMp3StartByte();
							long fileLength = currentFile.length() - mp3StartByte;
							long numberOfFrames = mp3AudioHeader.getNumberOfFrames();
							// Average bytes per frame and milliseconds per frame. The stream read
							// here is decoded PCM, so the jump counts decoded frames, e.g. a 2,000 ms
							// seek at 44,100 Hz with 4-byte frames skips 352,800 bytes.
							long byteCount = fileLength / numberOfFrames;
							double frameTime = mp3AudioHeader.getPreciseTrackLength() / numberOfFrames * 1000.0D;
							long jumpBytes = (long)(this.seekPosition / 1000.0D * this.audioFormat.getFrameRate()) * this.audioFormat.getFrameSize();
							
							this.audioStream.skip(jumpBytes);
						}
					}
					catch (CannotReadException ex)
					{
						ex.printStackTrace();
					}
					catch (TagException ex)
					{
						ex.printStackTrace();
					}
					catch (ReadOnlyFileException ex)
					{
						ex.printStackTrace();
					}
					catch (InvalidAudioFrameException ex)
					{
						ex.printStackTrace();
					}
				}
				else
				{
					int bytesPerSec = this.audioFormat.getFrameSize() * (int)this.audioFormat.getFrameRate();
					
					// The integer division truncates the offset to whole seconds. E.g. 2,500 ms at
					// 176,400 bytes/s skips 2 × 176,400 = 352,800 bytes.
					this.audioStream.skip(this.seekPosition / 1000 * bytesPerSec);
				}
				
				// Clearing the seek lets the PLAYING notification below fire and keeps run from
				// restarting itself at the end.
				this.seekPosition = -1;
			}
			
			
			this.state = MediaPlayer.PlayerState.PLAYING;
			if ((this.listener != null) && (this.seekPosition == -1)) {
				this.listener.onStateChanged(this.state);
			}
			int sleepTime = 50;
			// Each pass reads one buffer unless the player is paused or seeking. The loop ends on
			// a stop request or when nBytesRead is -1 at the end of the stream.
			while ((!this.stopRequested) && (nBytesRead != -1))
			{
				try
				{
					// Paused: sleeps 50 ms and silences the meter. -2 skips the write below
					// without ending the loop, so playback resumes from the same stream position
					// once state returns to PLAYING.
					if (this.state == MediaPlayer.PlayerState.PAUSED)
					{
						Thread.sleep(sleepTime);
						resetVuMeter();
						nBytesRead = -2;
						continue;
					}
					if (this.state == MediaPlayer.PlayerState.SEEKING)
					{
						
						// Seeking ends this thread. The state goes to STOPPED so that the start
						// call at the end of run passes its STOPPED check and launches a new
						// thread at seekPosition.
						this.state = MediaPlayer.PlayerState.STOPPED;
						resetVuMeter();
						
						nBytesRead = -1;
						continue;
					}
					nBytesRead = this.audioStream.read(abData, 0, abData.length);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				// Each buffer feeds the analyzer and the meter before it is written. The write
				// blocks until the line has taken the data, which paces the loop to playback
				// speed.
				if (nBytesRead >= 0)
				{
					this.audioAnalyzer.processBuffer(abData, nBytesRead);
					computeLevels(nBytesRead, abData);
					
					this.sourceLine.write(abData, 0, nBytesRead);
				}
			}
			
		}
		catch (UnsupportedAudioFileException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}	
		
		// This cleanup runs after normal end, stop, seek, a failed output open or a caught decode
		// error.
		if (this.sourceLine != null)
		{
			this.sourceLine.flush();
			this.sourceLine.stop();
			this.sourceLine.close();
			this.sourceLine = null;
		}
		if (this.audioStream != null)
		{
			try
			{
				this.audioStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		resetVuMeter();
		// A seek offset that is still set means a restart was requested. Otherwise listeners get
		// STOPPED on the event thread.
		if (this.seekPosition != -1)
		{
			start();
		}
		else if (this.listener != null)
		{
			this.state = MediaPlayer.PlayerState.STOPPED;
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public final void run()
				{
					FilePlayer.this.listener.onStateChanged(FilePlayer.this.state);
				}
			});
		}
	}
}
