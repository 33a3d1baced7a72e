/*
 * Plays the sweep audio of a CarmaSweep through a Java Sound SourceDataLine on its own thread.
 * openLine stops any earlier play thread and takes the sweep stream. Unless bTestTone is set it
 * builds a lead-in signal, then it opens and starts the line on the chosen or default mixer; start
 * then launches run. run plays the lead-in, repeats the sweep repeatCount times, and then closes
 * and nulls the line. The volatile stopRequested flag, set by stop, abort and setLooping(false),
 * ends playback early.
 */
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

public class SoundPlayer implements Runnable, LineListener {
	private Thread thread;
	private AudioInputStream inputStream;
	private SourceDataLine line;
	private boolean looping;

	private CarmaSweep carmaSweep;
	private FloatControl masterGain;

	private int mixerIndex = -1;
	private String errorMsg;
	private int repeatCount = 1;
	private volatile boolean stopRequested;
	private AudioInputStream testSignal;
	private int bufferSize;

	private long startTime = 0;

	public SoundPlayer() {
		super();
		looping = false;
		// maxSampleValue acts as a marker telling run to size its buffer from the open line.
		bufferSize = AudioDeviceRegistry.maxSampleValue;	// use dynamic buffer if possible
	}

	public SoundPlayer(CarmaSweep carmaSweep) {
		this();
		this.carmaSweep = carmaSweep;
	}

	/**
	 * run uses the line and inputStream set by openLine, so openLine must have returned true
	 * first. repeatCount is the averaging count, or unbounded when looping.
	 */
	public final void start() {
		if (looping) {
			repeatCount = Integer.MAX_VALUE;
		} else {
			repeatCount = carmaSweep.getAveraging();
		}
		thread = new Thread(this);
		thread.setName("PlayThread");
		stopRequested = false;
		thread.start();
	}

	public final void stop() {
		stopRequested = true;
	}

	public final void setLooping(boolean looping) {
		this.looping = looping;
		if (looping) {
			start();
		} else {
			stopRequested = true;
		}
	}

	public final boolean isLooping() {
		return looping;
	}

	public final void setMixerIndex(int idx) {
		mixerIndex = idx;
	}

	public final boolean openLine(boolean bTestTone) {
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
		boolean ok = false;
		inputStream = carmaSweep.getInputStream();
		testSignal = null;
		// With no input stream, false is returned and errorMsg is left as it was.
		if (inputStream != null) {
			AudioFormat format = inputStream.getFormat();
			if (!bTestTone) {
				// create test signal
				final float offsetTime = carmaSweep.getPreDelaySeconds() + 0.25f;
				final float sampleRate = format.getSampleRate();
				// The lead-in lasts the pre-delay plus 0.25 s: 0.5 s at 48000 Hz gives 36000
				// frames alternating 0 and -1. Each value is written as the same little-endian
				// 16-bit value in both halves of a 4-byte frame.
				final int nSamples = Math.round((offsetTime * sampleRate));
				int[] sBuffer = new int[nSamples];
				for (int i = 0; i < nSamples; i++) {
					sBuffer[i] = -1 * (i % 2);
				}
				byte[] data = new byte[sBuffer.length << 2];
				int idx, iBuffer, iTemp;
				for (int i = 0; i < sBuffer.length; i++) {
					idx = i << 2;
					iBuffer = sBuffer[i];
					data[idx] = (byte) iBuffer; // LSB1
					iTemp = iBuffer >>> 8;
					data[idx + 1] = (byte) iTemp; // MSB1
					data[idx + 2] = (byte) iBuffer; // LSB2
					iTemp = iBuffer >>> 8;
					data[idx + 3] = (byte) iTemp; // MSB2
				}

				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				testSignal = new AudioInputStream(bis, format, data.length
						/ format.getFrameSize());
			}
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
			try {
				// A chosen mixer must exist and must not offer Port lines; otherwise
				// WRONG_MIXER_SELECTED is set and false returned. Index -1 uses the default line
				// for the format.
				if (mixerIndex != -1) {
					Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();
					if (mixerIndex < mixerInfos.length) {
						Mixer mixer = AudioSystem.getMixer(mixerInfos[mixerIndex]);
						Line.Info[] infos = mixer.getSourceLineInfo();
						if (infos.length > 0) {
							boolean bMixerIsMusicPort = false;
							for (int i = 0; i < infos.length; i++) {
								if (infos[i] instanceof Port.Info) {	// do not allow port mixers
									bMixerIsMusicPort = true;
									break;
								}
							}
							if (bMixerIsMusicPort) {
								errorMsg = "WRONG_MIXER_SELECTED";
								return ok;
							}
						}
						line = AudioSystem.getSourceDataLine(format, mixerInfos[mixerIndex]);
					}
					else {
						errorMsg = "WRONG_MIXER_SELECTED";
						return ok;
					}
				} else {
					line = (SourceDataLine) AudioSystem.getLine(info);
				}
				line.open(format);
				try {
					// Master gain is set to 0 dB where the line offers it. A line without that
					// control throws IllegalArgumentException, which is ignored.
					masterGain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
					masterGain.setValue(0f);
				} catch (IllegalArgumentException e) {
				}
				line.addLineListener(this);
				line.start();
				ok = true;
			} catch (LineUnavailableException e) {
				errorMsg = "SOUNDCARD_IN_USE";
			}
		}
		return ok;
	}

	@Override
	public void run() {
		byte[] data = null;
		int n = 0;
		int repCount = 0;
		boolean first = true;
		int bufSize = bufferSize;
		if (bufferSize == AudioDeviceRegistry.maxSampleValue) {
			final int frameSize = inputStream.getFormat().getFrameSize();
			// An eighth of the line buffer, times the frame size: a 16384-byte buffer with 4-byte
			// frames gives 2048 * 4 = 8192 bytes.
			bufSize = ((line.getBufferSize() / 8) * frameSize);
		}
		data = new byte[bufSize];
		// first play test signal if available
		if (testSignal != null) {
			while (!stopRequested && n != -1) {
				try {
					n = testSignal.read(data, 0, data.length);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (n >= 0) {
					line.write(data, 0, n);
				}
			}
		}
		// drain waits until the lead-in has played before the sweep starts.
		line.drain();
		line.flush();
		// now play carma signal
		startTime = 0;
		first = true;
		// A stop request takes effect at the next loop check, after the current write.
		while (!stopRequested && repCount < repeatCount) {
			try {
				n = inputStream.read(data, 0, data.length);
				// End of stream counts one repetition, and reset() is called before the next pass.
				// startTime records the time of the first sweep write.
				if (n < 0) {
					repCount++;
					inputStream.reset();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (n >= 0) {
				if (first) {
					startTime = System.nanoTime();
					first = false;
				}
				line.write(data, 0, n);
			}
		}
		line.flush();
		line.stop();
		line.close();
		line = null;
	}

	public final void abort() {
		stopRequested = true;
	}

	@Override
	public void update(LineEvent event) {
		// line state changes need no handling
		if (event.getType().equals(LineEvent.Type.STOP)) {
		} else if (event.getType().equals(LineEvent.Type.CLOSE)) {
		} else if (event.getType().equals(LineEvent.Type.START)) {
		}
	}

	public final String getErrorMessage() {
		return errorMsg;
	}
}
