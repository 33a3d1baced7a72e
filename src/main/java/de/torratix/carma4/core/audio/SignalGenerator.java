/*
 * Generates a test waveform sample by sample on its own thread and writes it to a SourceDataLine
 * as interleaved 16 bit little-endian stereo. openLine must succeed before start, because run
 * writes to the line opened there and closes it when it finishes. stop only sets a volatile flag,
 * which the loop checks once per stereo frame. The frequency, amplitude, balance, channel mode and
 * waveform are plain fields that the running loop reads on every frame. Pink noise comes from a
 * static PinkNoise instance that is shared by all instances and recreated by start.
 */
package de.torratix.carma4.core.audio;

import de.torratix.carma4.core.math.PinkNoise;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays a generated test signal (sine, square, triangle, sawtooth,
 * pink or white noise) on a 16 bit stereo source data line.
 */

public final class SignalGenerator implements Runnable {
	private SignalForm signalForm = SignalForm.SINE;
	private float freq;
	private double amplitude;
	private double balanceScale = 1.0;
	private double balanceDb = 0.0;
	/**
	 * 65536 ints hold 32768 stereo frames, sent as 131072 bytes per write; at 44100 Hz that is
	 * about 0.74 s of audio.
	 */
	private static final int bufferSize = (int) Math.pow(2,16);
	private Thread thread;
	private SourceDataLine dataLine;
	private FloatControl gainControl;
	private int mixerIndex = -1;
	private String errorMsg;
	private volatile boolean stopRequested;
	private AudioFormat audioFormat;
	private int channelMode = 0;

	public enum SignalChannel {
		LEFT, RIGHT, DUAL_MONO
	}

	public enum SignalForm {
		SINE, SQUARE, TRIANGLE, SAWTOOTH, PINKNOISE, WHITENOISE
	}

	// Length of the precomputed pink noise buffer, -1 generates the samples on the fly
	private static int pinkBufferLength;
	private static double[] pinkBuffer;
	private static int pinkBufferPos;

	/**
	 * Shared pink noise source
	 */
	private static PinkNoise pinkNoise = new PinkNoise(1.0, 1024);

	public SignalGenerator(AudioFormat audioFormat) {
		super();
		this.audioFormat = audioFormat;
		// This resets the static length for every instance, so pink noise is generated on the fly
		// unless the length is changed later.
		pinkBufferLength = -1;
	}

	public final void setSignalForm(final SignalForm signalForm) {
		this.signalForm = signalForm;
	}

	public final void setChannelMode(final int channelMode) {
		this.channelMode = channelMode;
	}

	public final void setFreq(final float freq) {
		this.freq = freq;
	}

	public final void setAmplitudeDb(final double amplitudeDb) {
		// The dB value is relative to full scale: e.g. -6 dB with 16 bit samples gives 10^(-0.3) *
		// 32767, about 16420.
		this.amplitude = Math.pow(10, amplitudeDb
		/ 20.0)
		* (Math.pow(2, audioFormat.getSampleSizeInBits() - 1) - 1);
	}

	public final void setBalanceDb(double balanceDb) {
		this.balanceDb = balanceDb;
		// e.g. +6 dB gives about 1.995, so scaleSample divides the amplitude of the channel at
		// offset 0 by that factor.
		this.balanceScale = Math.pow(10, balanceDb / 20.0);
	}

	public final void start() {
		if (signalForm == SignalForm.PINKNOISE) {
			// A fresh PinkNoise on every start restarts the noise state.
			pinkNoise = new PinkNoise(1.0, 1024);
			if (signalForm == SignalForm.PINKNOISE && pinkBufferLength != -1) {
				pinkBufferPos = 0;
				pinkBuffer = new double[pinkBufferLength];
				for (int i = 0; i < pinkBuffer.length; i++) {
					pinkBuffer[i] = pinkNoise.nextSample();
				}
			}
		}
		// Each start creates a new thread; stopRequested is cleared first so that the new loop
		// runs.
		thread = new Thread(this);
		thread.setName("PlayThread");
		stopRequested = false;
		thread.start();
	}

	public final void stop() {
		stopRequested = true;
	}

	public final void setMixerIndex(int mixerIndex) {
		this.mixerIndex = mixerIndex;
	}

	public final boolean openLine() {
		boolean success = false;
		DataLine.Info info = new DataLine.Info(SourceDataLine.class,
				audioFormat);
		try {
			// -1 selects the system default line through AudioSystem.getLine.
			if (mixerIndex != -1) {
				Mixer.Info[] aInfos = AudioSystem.getMixerInfo();
				// An index past the end of the mixer array is reported through getErrorMessage
				// instead of throwing.
				if (mixerIndex >= aInfos.length) {
					errorMsg = "WRONG_MIXER_SELECTED";
					return false;
				}
				Mixer mixer = AudioSystem.getMixer(aInfos[mixerIndex]);
				final Line.Info[] lineInfos = mixer.getSourceLineInfo();
				if (lineInfos.length > 0) {
					boolean doFilter = false;
					for (int i = 0; i < lineInfos.length; i++) {
						if (lineInfos[i] instanceof Port.Info) {
							doFilter = true;
							break;
						}
					}
					if (doFilter) { // mixers offering port lines are rejected
						errorMsg = "WRONG_MIXER_SELECTED";
						return false;
					}
				}
				dataLine = AudioSystem.getSourceDataLine(audioFormat,
						aInfos[mixerIndex]);
			} else {
				dataLine = (SourceDataLine) AudioSystem.getLine(info);
			}
			dataLine.open(audioFormat);
			try {
				// Sets 0 dB master gain. A line without MASTER_GAIN makes getControl throw
				// IllegalArgumentException, which is caught so the line still starts.
				gainControl = (FloatControl) dataLine.getControl(FloatControl.Type.MASTER_GAIN);
				gainControl.setValue(0);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			dataLine.start();
			success = true;
		} catch (LineUnavailableException ex) {
			// The line could not be obtained or opened; the key is exposed through getErrorMessage
			// and false is returned.
			errorMsg = "SOUNDCARD_IN_USE";
		}
		return success;
	}

	/*
	 * A balance below 1 scales channel offset 2 down,
	 * a balance above 1 scales channel offset 0 down.
	 */
	private int scaleSample(double f, int channel) {
		double a = amplitude ;
		if(balanceScale < 1 && channel == 2) {
			a *= balanceScale ;
		} else if(balanceScale > 1 && channel == 0) {
			a *= 1/balanceScale ;
		}
		return (int) Math.round(f * a);
	}

	@Override
	public final void run() {
		int buffIndex = 0;
		double timer = 0;
		// The sample rate is cast to int before inverting, e.g. 44100 Hz gives dT of about 22.68
		// µs; timer advances once per stereo frame.
		double dT = 1.0 / (int) audioFormat.getSampleRate();
		// Interleaved left and right samples
		int[] frames = new int[bufferSize];
		// Put the converted buffer into the byte array
		// The byte order should be little endian
		// low byte at first
		byte[] buffer = new byte[2 * bufferSize];
		ByteBuffer byteBuffer = ByteBuffer.allocate(2 * bufferSize);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		while (!stopRequested) {
			double f = 0;
			switch (signalForm) {
			case SINE:
				f = Math.sin(2 * Math.PI * this.freq * timer);
				break;
			case SQUARE:
				if (freq != 0) {
					// A fractional phase below 0.5 gives +1, otherwise -1; a frequency of 0 yields
					// silence.
					double dS = timer * freq % 1;
					f = (0.5 - dS) > 0 ? 1 : -1.0;
				}
				break;
			case TRIANGLE:
				// The phase scaled to 0..4 is folded into a triangle: e.g. phase 0.875 gives 3.5,
				// then 2 - 3.5 = -1.5, then -2 + 1.5 = -0.5.
				f = 4 * ((timer * freq) % 1);
				f = (f > 1.0) ? 2 - f : f;
				f = (f < -1.0) ? -2 - f : f;
				break;
			case SAWTOOTH:
				// Phase 0 gives 0; the value rises to 1 and jumps to -1 at phase 0.5.
				f = 2 * ((timer * freq + 0.5) % 1) - 1;
				break;
			case PINKNOISE:
				if (pinkBufferLength == -1) {
					f = pinkNoise.nextSample();
				} else {
					f = pinkBuffer[pinkBufferPos++];
					if (pinkBufferPos > pinkBufferLength - 1)
						pinkBufferPos = 0;
				} break;
			case WHITENOISE:
				// Uniform in [-1, 1).
				f = 2 * (Math.random() - 0.5);
				break;
			}
			// channelMode 0 feeds only the left channel (offset 0), 1 only the right (offset 2),
			// and 2 both, since even values enable left and values above 0 enable right.
			frames[buffIndex++] = (channelMode % 2 == 0) ?
					scaleSample(f, 0) : 0;
			frames[buffIndex++] = (channelMode > 0) ?
					scaleSample(f, 2) : 0;
			// The byte buffer is encoded and written only when the int buffer is full, so the
			// first audio is delayed by one full buffer.
			if (buffIndex >= frames.length) {
				buffIndex = 0;
				int index = 0;
				byteBuffer.clear();
				for (int i = 0; i < frames.length; i++) {
					int val = frames[i];
					// put low byte at first
					buffer[index++] = (byte) (val);
					buffer[index++] = (byte) (val >>> 8);
				}

				try {
                    dataLine.write(buffer, 0, buffer.length);
				} catch (Exception ex) {
					System.out.println(ex);
				}
			}
			timer += dT;
		}
		// flush discards whatever has not been played yet. The line is then closed and cleared, so
		// openLine must run again before the next start.
		dataLine.flush();
		dataLine.stop();
		dataLine.close();
		dataLine = null;
	}

    public final String getErrorMessage() {
		return errorMsg;
	}
}
