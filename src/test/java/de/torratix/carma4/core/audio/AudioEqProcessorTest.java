package de.torratix.carma4.core.audio;

import static org.junit.Assert.assertArrayEquals;

import javax.sound.sampled.AudioFormat;

import org.junit.Test;

/**
 * Playback through the processor before any setting is changed: no filter is built yet, so both
 * channels come out as they went in.
 */
public class AudioEqProcessorTest {

	@Test
	public void unsetProcessorPassesStereoThrough() {
		AudioEqProcessor processor = new AudioEqProcessor();
		processor.setAudioFormat(new AudioFormat(48000, 16, 2, true, false));
		// two frames: left 1000 / right -2000, left -32768 / right 32767 (little-endian)
		byte[] buffer = { (byte) 0xE8, 0x03, 0x30, (byte) 0xF8, 0x00, (byte) 0x80, (byte) 0xFF, 0x7F };
		byte[] expected = buffer.clone();
		processor.processBuffer(buffer, buffer.length);
		assertArrayEquals(expected, buffer);
	}
}
