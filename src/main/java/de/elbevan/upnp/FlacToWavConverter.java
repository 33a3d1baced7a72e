/*
 * Converts a FLAC file to a WAV file by registering itself as the decoder's PCM processor.
 * processStreamInfo receives the stream header and writes it as the WAV header, and processPCM
 * writes each decoded block. The callbacks cannot throw IOException, so the first write failure is
 * stored, later blocks are skipped, and convert rethrows the failure after decoding.
 */
package de.elbevan.upnp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jflac.FLACDecoder;
import org.jflac.PCMProcessor;
import org.jflac.metadata.StreamInfo;
import org.jflac.util.ByteData;
import org.jflac.util.WavWriter;

public final class FlacToWavConverter implements PCMProcessor {
	private WavWriter wavWriter;
	private IOException writeError;
	
	public final void convert(File flacFile, File wavFile)
			throws IOException {
		// Cleared on each call so that an error from an earlier conversion is not rethrown.
		this.writeError = null;
		FileInputStream inputStream = new FileInputStream(flacFile);
		try {
			FileOutputStream outputStream = new FileOutputStream(wavFile);
			try {
				this.wavWriter = new WavWriter(outputStream);
				
				FLACDecoder decoder = new FLACDecoder(inputStream);
				decoder.addPCMProcessor(this);
				decoder.decode();
				if (this.writeError != null) {
					throw this.writeError;
				}
			} finally {
				// Both streams are closed in finally blocks, output before input, even when
				// decoding or the rethrow fails.
				outputStream.close();
			}
		} finally {
			inputStream.close();
		}
	}
	
	public final void processStreamInfo(StreamInfo streamInfo) {
		try {
			this.wavWriter.writeHeader(streamInfo);
		} catch (IOException e) {
			// A failed write is kept and rethrown by convert once decoding returns.
			this.writeError = e;
		}
	}
	
	public final void processPCM(ByteData pcm) {
		if (this.writeError != null) {
			return;
		}
		try {
			this.wavWriter.writePCM(pcm);
		} catch (IOException e) {
			this.writeError = e;
		}
	}
}
