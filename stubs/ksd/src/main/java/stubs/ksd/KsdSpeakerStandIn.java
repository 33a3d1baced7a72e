package stubs.ksd;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a KSD loudspeaker on a serial port, for tries and tests on a machine without one.
 * It answers on the far end of a pseudo-terminal pair whose near end jSerialComm lists as a port
 * (see run.sh), in the text protocol of {@code KsdLoudspeaker}: a query {@code "#0 KEY"} is
 * answered with {@code "#0 KEY values\r\n"}; a setting {@code "#0 KEY values"} is kept, printed,
 * answered the same way (so the program's table shows what the speaker now holds) and given back
 * by later queries. Requests end in "\r\n" or "\n\r".
 * <p>
 * Usage: {@code java stubs.ksd.KsdSpeakerStandIn /tmp/ksd-speaker}
 */
public final class KsdSpeakerStandIn {

	/** A flat speaker: peak bands 0-5 at the program's band edges with 0 dB and Q 1, shelves and levels at 0 dB, no delay. */
	private static Map<String, String> startState() {
		Map<String, String> state = new LinkedHashMap<String, String>();
		int[] freqs = { 20, 50, 200, 750, 3000, 10000 };
		for (int i = 0; i < freqs.length; i++) {
			state.put("EQ" + i, "0 " + freqs[i] + " 0.0 1.0");
		}
		state.put("EQ10", "2 100 0.0");
		state.put("EQ11", "3 10000 0.0");
		state.put("DELAY0", "0.0");
		state.put("VOLUME0", "0.0");
		state.put("VOLUME1", "0.0");
		state.put("VERSION0", "1.0");
		state.put("VERSION1", "1.0");
		return state;
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> state = startState();
		try (InputStream in = new FileInputStream(args[0]); OutputStream out = new FileOutputStream(args[0])) {
			StringBuilder line = new StringBuilder();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				// all replies to one read go out in one write, so that the program sees whole lines
				StringBuilder replies = new StringBuilder();
				for (int i = 0; i < n; i++) {
					char c = (char) buf[i];
					if (c != '\r' && c != '\n') {
						line.append(c);
						continue;
					}
					String request = line.toString().trim();
					line.setLength(0);
					if (!request.startsWith("#0 ")) {
						continue;
					}
					String[] keyAndValues = request.substring(3).trim().split(" ", 2);
					if (keyAndValues.length == 2) {
						state.put(keyAndValues[0], keyAndValues[1].trim());
						System.out.println("kept: " + keyAndValues[0] + " " + keyAndValues[1].trim());
					}
					if (state.containsKey(keyAndValues[0])) {
						replies.append("#0 ").append(keyAndValues[0]).append(' ').append(state.get(keyAndValues[0])).append("\r\n");
					}
				}
				out.write(replies.toString().getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		}
	}
}
