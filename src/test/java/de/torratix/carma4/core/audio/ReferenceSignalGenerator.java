package de.torratix.carma4.core.audio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * One-off generator of the reference signals the program loads from its classpath, made with the
 * program's own sweep code: ref_carma3.wav (external-mode sweep, 48 kHz), ref_carma2_intern.wav and
 * ref_carma2_extern.wav (time-reversed sweep, the inverse filter the CARMA 2.0 import convolves
 * with, 44.1 kHz) and ref_carma2_mls.wav (order-16 MLS, whose sign carries the bit). All are 16-bit
 * mono. Run by hand with the target folder as argument, e.g.
 * src/main/resources/de/torratix/carma4/core/audio.
 */
public final class ReferenceSignalGenerator {

	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]);
		int[] carma3 = sweep(48000);
		write(carma3, 48000, new File(dir, "ref_carma3.wav"));
		int[] carma2 = sweep(44100);
		int[] reversed = new int[carma2.length];
		for (int i = 0; i < carma2.length; i++)
			reversed[i] = carma2[carma2.length - 1 - i];
		write(reversed, 44100, new File(dir, "ref_carma2_intern.wav"));
		write(reversed, 44100, new File(dir, "ref_carma2_extern.wav"));
		write(mls(23197), 44100, new File(dir, "ref_carma2_mls.wav"));
	}

	/**
	 * The internal sweep, 10 Hz to fs/2 at -3 dB, 65536 samples without its silent tail.
	 */
	private static int[] sweep(int fs) {
		CarmaSweepInt sweep = new CarmaSweepInt(new AudioFormat(fs, 16, 2, true, false), 0, 10, fs / 2);
		sweep.configure(CarmaSweepInt.SweepTypeInt.LEFT.ordinal(), 65536, -3.0, 1);
		int[] samples = new int[65536];
		System.arraycopy(sweep.generateSamples(), 0, samples, 0, samples.length);
		return samples;
	}

	/**
	 * 65535 values of the LFSR x^16 + x^14 + x^13 + x^11 + 1: bit 0 gives +amplitude, bit 1
	 * -amplitude (23197 is -3 dB at 16 bit, as for the sweeps).
	 */
	private static int[] mls(int amplitude) {
		int[] samples = new int[65535];
		int reg = 1;
		for (int i = 0; i < samples.length; i++) {
			int bit = ((reg >> 0) ^ (reg >> 2) ^ (reg >> 3) ^ (reg >> 5)) & 1;
			samples[i] = (reg & 1) == 0 ? amplitude : -amplitude;
			reg = (reg >> 1) | (bit << 15);
		}
		return samples;
	}

	private static void write(int[] samples, int fs, File file) throws IOException {
		byte[] data = new byte[2 * samples.length];
		for (int i = 0; i < samples.length; i++) {
			data[2 * i] = (byte) samples[i];
			data[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		AudioFormat format = new AudioFormat(fs, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, samples.length),
				AudioFileFormat.Type.WAVE, file);
	}
}
