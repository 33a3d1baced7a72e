package stubs.device;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the maker's network audio device, for tries and tests on a machine without one:
 * the TCP tunnel, one client at a time. The program sends {@code [0x20|0x21] 0x02 CMD [ARG] DATA
 * 0x03}, the device answers {@code 0x02 CMD ARGS 0x03}; numbers travel as value + 6, names, texts
 * and serial digits as they are. It answers the sync sequence (0x20, 0x75 device info, 0x10 the
 * 24 global values, 0x07 an input's 112 values, 0x14 the label, 0x40 the user-setting names,
 * 0x34 Room2 mute), volume and mute commands, text and selection requests, and keeps what it is
 * sent (globals, inputs, user settings and their names, texts, language, network profile).
 * Values are kept as they travel (+ 6). Each frame received is printed.
 */
final class TunnelServer {

	private static final int OFFSET = 6;

	private final DeviceStandIn standIn;
	private final ServerSocket server;
	/** model, firmware, bootloader, MAC, unused, mode 'D' (normal) */
	private final String info;
	/** volume -40 dB, bypass (CARMA) input 1, headphones off, balance 0 dB, flags 0, distances
	 * 300 cm, delays 0, sub mode 0, input 1 selected, serial 10001, brightness 3, flags 0 */
	private final int[] globals = { 46, 7, 6, 24, 6, 6, 66, 66, 66, 66, 6, 6, 6, 6, 6, 7, '1', '0', '0', '0', '1', 9, 6, 6 };
	/** the 112 values of each input the program asked for or sent, by input number */
	private final Map<Integer, int[]> inputs = new TreeMap<>();
	private final String[] names = { "Setting 1", "Setting 2", "Setting 3", "Setting 4", "Setting 5" };
	private final int[][] settings = new int[names.length][];
	/** the two texts (0x18, 0x19) of each input */
	private final Map<Integer, String[]> texts = new TreeMap<>();
	private String label = "Stand-in";
	private String language = "";
	private int room2Volume = 40;
	private boolean muted = false;
	private boolean room2Muted = false;
	private int currentSetting = 0;
	private int profile = 0;
	private int[] selection = {};
	private boolean restart = false;
	private OutputStream out;

	TunnelServer(DeviceStandIn standIn, String address, int port, String model) throws IOException {
		this.standIn = standIn;
		server = new ServerSocket(port, 5, InetAddress.getByName(address));
		info = String.format("%-10s%-10s%-10s%-17s%-8sD", model, "1.01.00.00", "1.00.00.00", "02:00:00:00:00:01", "");
	}

	void run() throws IOException, InterruptedException {
		while (true) {
			try (Socket client = server.accept()) {
				System.out.println("tunnel: connected from " + client.getRemoteSocketAddress());
				synchronized (this) {
					out = client.getOutputStream();
				}
				InputStream in = new BufferedInputStream(client.getInputStream());
				StringBuilder frame = null;
				for (int c; (c = in.read()) != -1;) {
					if (c == 0x02) {
						frame = new StringBuilder();
					} else if (c == 0x03 && frame != null) {
						if (!handle(frame.toString())) {
							break;
						}
						frame = null;
					} else if (frame != null) {
						frame.append((char) c);
					}
				}
			}
			synchronized (this) {
				out = null;
			}
			System.out.println("tunnel: closed");
			if (restart) {
				restart = false;
				standIn.restart();
			}
		}
	}

	/** Returns false when the connection is to end. */
	private synchronized boolean handle(String frame) {
		int cmd = frame.charAt(0);
		int arg = frame.length() > 1 ? frame.charAt(1) : 0;
		String data = frame.length() > 2 ? frame.substring(2) : "";
		int current = globals[15] - OFFSET;
		StringBuilder line = new StringBuilder(String.format("tunnel: got 0x%02X", cmd));
		for (int i = 1; i < frame.length(); i++) {
			line.append(' ').append((int) frame.charAt(i));
		}
		System.out.println(line);
		switch (cmd) {
		case 0x20:
			send(0x21, OFFSET); // no mains phase error
			break;
		case 0x75:
			send(0x76, info);
			break;
		case 0x10:
			send(0x11, globals);
			break;
		case 0x11:
			for (int i = 1; i < frame.length() && i <= globals.length; i++) {
				globals[i - 1] = frame.charAt(i);
			}
			standIn.renderingChanged(getVolume(), muted);
			break;
		case 0x07:
			send(0x08, arg, input(arg - OFFSET));
			break;
		case 0x08:
			int[] values = input(arg - OFFSET);
			for (int i = 0; i < data.length() && i < values.length; i++) {
				values[i] = data.charAt(i);
			}
			break;
		case 0x09: // copy the current input's values but its name to one input (input + 6) or all (6)
			for (int target : arg == OFFSET ? inputs.keySet().toArray(new Integer[0]) : new Integer[] { arg - OFFSET }) {
				if (target != current) {
					int[] to = input(target);
					System.arraycopy(input(current), 0, to, 0, 99);
					to[111] = input(current)[111];
					send(0x08, target + OFFSET, to);
				}
			}
			break;
		case 0x12: // load user setting (index + 7) into the current input
			if (settings[arg - 7] != null) {
				System.arraycopy(settings[arg - 7], 0, input(current), 0, 99);
			}
			input(current)[111] = arg;
			send(0x08, current + OFFSET, input(current));
			send('B', arg);
			break;
		case 0x13: // store the current input as user setting (index + 7)
			input(current)[111] = arg;
			settings[arg - 7] = input(current).clone();
			break;
		case 0x14:
			send(0x15, label);
			break;
		case 0x15:
			currentSetting = arg - OFFSET;
			break;
		case 0x16:
		case 0x17:
			send(cmd + 2, arg, text(arg - OFFSET)[cmd - 0x16]);
			break;
		case 0x18:
		case 0x19:
			text(arg - OFFSET)[cmd - 0x18] = data;
			if (cmd == 0x18) {
				send(0x17, arg);
			}
			break;
		case 0x23:
			globals[15] = arg;
			break;
		case 0x34:
			send(0x35, OFFSET + (room2Muted ? 1 : 0));
			break;
		case 0x36:
			language = frame.substring(1);
			break;
		case 0x40:
			StringBuilder all = new StringBuilder();
			for (String name : names) {
				all.append(String.format("%-12.12s", name));
			}
			send('A', all.toString());
			break;
		case 0x43:
			names[arg - 7] = data.trim();
			break;
		case 0x52:
		case 0x53:
			setVolume(getVolume() + (cmd == 0x53 ? 1 : -1));
			break;
		case 0x56:
		case 0x57:
			room2Volume = Math.max(0, Math.min(80, room2Volume + (cmd == 0x57 ? 1 : -1)));
			send(0x33, OFFSET + room2Volume);
			break;
		case 0x54:
			setMuted(!muted);
			break;
		case 0x55: // apply network profile (profile + 6): the device restarts
			profile = arg - OFFSET;
			restart = true;
			return false;
		case 0x63:
			selection = new int[] { arg, frame.charAt(2) };
			send(0x64);
			break;
		default: // 0x26, 0x29, 0x31, 0x44, 0x51, 0x59 (the program closes), 0x78, 0x79: nothing to answer or keep
			break;
		}
		return true;
	}

	private int[] input(int number) {
		return inputs.computeIfAbsent(number, n -> {
			// config, speaker size, volume offset 0 dB, sub offsets 0 dB, flags; 23 EQ bands
			// (frequency index 66, 0 dB, Q index 7, type 0), of which the first three (the bass
			// manager's) cross over at 102 Hz (index 30) with Q 0.7 (index 5); the name; no user
			// setting
			int[] block = new int[112];
			Arrays.fill(block, OFFSET);
			block[2] = OFFSET + 18;
			block[3] = block[4] = OFFSET + 48;
			for (int i = 7; i < 99; i += 4) {
				block[i] = OFFSET + (i < 19 ? 30 : 66);
				block[i + 1] = OFFSET + 24;
				block[i + 2] = OFFSET + (i < 19 ? 5 : 7);
			}
			String name = String.format("%-12s", "Input " + n);
			for (int i = 0; i < 12; i++) {
				block[99 + i] = name.charAt(i);
			}
			return block;
		});
	}

	private String[] text(int input) {
		return texts.computeIfAbsent(input, n -> new String[] { "", "" });
	}

	synchronized int getVolume() {
		return globals[0] - OFFSET;
	}

	synchronized void setVolume(int volume) {
		globals[0] = OFFSET + Math.max(0, Math.min(80, volume));
		send(0x25, globals[0]);
		standIn.renderingChanged(getVolume(), muted);
	}

	synchronized boolean isMuted() {
		return muted;
	}

	synchronized void setMuted(boolean muted) {
		this.muted = muted;
		send(0x27, OFFSET + (muted ? 1 : 0));
		standIn.renderingChanged(getVolume(), muted);
	}

	private void send(int cmd, int arg, int[] values) {
		int[] all = new int[values.length + 1];
		all[0] = arg;
		System.arraycopy(values, 0, all, 1, values.length);
		send(cmd, all);
	}

	private void send(int cmd, int arg, String text) {
		send(cmd, (char) arg + text);
	}

	private void send(int cmd, int... values) {
		StringBuilder text = new StringBuilder();
		for (int value : values) {
			text.append((char) value);
		}
		send(cmd, text.toString());
	}

	/** Sends one frame to the connected program, if any; a lost connection ends the read loop. */
	private void send(int cmd, String text) {
		try {
			if (out != null) {
				out.write(((char) 0x02 + "" + (char) cmd + text + (char) 0x03).getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
		} catch (IOException e) {
			System.out.println("tunnel: " + e);
		}
	}
}
