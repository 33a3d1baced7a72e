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

/**
 * Decodes a FLAC file into a WAV file by receiving the decoder's callbacks.
 */
public final class FlacToWavConverter implements PCMProcessor {
	private WavWriter wavWriter;
	
	public final void convert(File flacFile, File wavFile)
			throws IOException {
		FileInputStream inputStream = new FileInputStream(flacFile);
		FileOutputStream outputStream = new FileOutputStream(wavFile);
		this.wavWriter = new WavWriter(outputStream);
		
		FLACDecoder decoder = new FLACDecoder(inputStream);
		decoder.addPCMProcessor(this);
		// Decodes synchronously. The decoder calls processStreamInfo for the header and then
		// processPCM for each block.
		decoder.decode();
	}
	
	public final void processStreamInfo(StreamInfo streamInfo) {
		try {
			// The header is built from the FLAC stream info, so it must be written before any PCM.
			this.wavWriter.writeHeader(streamInfo);
		} catch (IOException e) {
			// A failed write is only printed, and decoding continues.
			e.printStackTrace();
		}
	}
	
	public final void processPCM(ByteData pcm) {
		try {
			this.wavWriter.writePCM(pcm);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
