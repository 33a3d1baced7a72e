/*
 * Loads an audio resource from the classpath and returns its contents as raw bytes or as scaled
 * 16-bit samples. The URL is set by the constructor or setUrl. openStream must succeed before
 * readBytes, which reads the whole stream and closes it. readSamples runs both steps itself.
 */
package de.torratix.carma4.core.audio;

import java.io.DataInputStream;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class AudioFileReader {

  private URL url;
  private AudioFormat audioFormat;
  private AudioInputStream audioStream;

  public AudioFileReader() {}

  public AudioFileReader(final String resourcePath) {

    url = getClass().getResource(resourcePath);
  }

  public final void setUrl(final String resourcePath) {

    url = getClass().getResource(resourcePath);
  }

  /**
   * Returns false and leaves audioStream null when the URL cannot be opened as audio; audioFormat
   * is updated only on success.
   */
  public final boolean openStream() {

    audioStream = null;

    try {
      audioStream = AudioSystem.getAudioInputStream(url);
    } catch (final Exception e) {
      e.printStackTrace();
      return false;
    }

    audioFormat = audioStream.getFormat();
    return true;
  }

  public final byte[] readBytes() {

    try {
      final int frameSize = audioFormat.getFrameSize();
      // The buffer holds every frame, e.g. 1000 frames of 4 bytes give 4000 bytes.
      final byte[] data = new byte[(int) (audioStream.getFrameLength() * frameSize)];
      final DataInputStream dis = new DataInputStream(audioStream);
      dis.readFully(data);
      dis.close();
      audioStream.close();
      return data;
    } catch (final Exception e) {
      e.printStackTrace();
      try {
        audioStream.close();
      } catch (final Exception closeException) {
        closeException.printStackTrace();
      }
      // Null signals failure; readSamples then returns an empty array.
      return null;
    }
  }

  public final double[] readSamples() {

    if (!openStream()) {
      return null;
    }

    final byte[] data = readBytes();
    final double maxAmplitude = 23_171.0;
    // Each pair of bytes makes one sample; a trailing odd byte is ignored.
    final double[] samples = new double[data == null ? 0 : data.length / 2];

    if (data != null) {
      for (int i = 0; i < samples.length; i++) {
        // Little endian
        final int ii = i << 1;
        // The low byte is masked to 0..255 while the high byte keeps its sign, giving a signed
        // 16-bit value; e.g. bytes 0x00, 0xFF give -256.
        samples[i] = (data[ii] & 0xFF | (data[ii + 1] << 8)) / maxAmplitude;
      }
    }

    return samples;
  }
}
