/*
 * Turns the tunnel's raw character stream into complete replies and applies each one to a
 * TorratixRenderer. connect() creates one TunnelClient on first use and registers this handler as
 * its listener. onData() then runs on the client's reader thread and collects chars from 0x02
 * through 0x03 in a buffer that spans reads. It hands each complete reply to dispatchCommand(),
 * which picks a renderer call from the command char at index 1. sendCommand() and sendText()
 * forward to the same client.
 */
package de.torratix.rcp.core.remote;

import de.torratix.rcp.core.MessageDispatcher;
import de.torratix.rcp.core.upnp.devices.TorratixRenderer;
import de.torratix.rcp.core.util.LogConfig;

public final class TunnelCommandHandler implements TunnelListener {
	
	private TunnelClient tunnel;
	private TorratixRenderer renderer;
	/**
	 * Subtracted from single-char arguments, so a received 0x10 becomes 10 and 0x06 becomes 0.
	 */
	private static int commandOffset = 0x06;
	// received bytes of a reply whose 0x03 has not arrived yet; a reply may be split over reads
	private final StringBuffer buffer = new StringBuffer(1);

// -- Construction ------------------------------------------------------------

	public TunnelCommandHandler() {
	}
	public TunnelCommandHandler(TorratixRenderer renderer) {
		this.renderer = renderer;
	}

// -- API ---------------------------------------------------------------------

	public final boolean connect(String host, int port) {
		// The client is created once and reused, so this handler is never registered on it twice.
		if (tunnel == null) {
			tunnel = new TunnelClient();
			tunnel.addListener(this);
		}
		
		// already active ?
		if (tunnel.isActive()) {
			// While the reader thread is alive, a different host or port is ignored and true is
			// returned.
			return true;
		}
		
		tunnel.setEndpoint(host, port);
		return tunnel.connect();
	}

// -- Getter Methods ----------------------------------------------------------
	
	public final TunnelClient getTunnel() {
		return tunnel;
	}
	
// ************ TUNNEL LISTENER ****************************
	
	@Override
	public final void onData(char[] data) {
		// A chunk is taken only if it starts a reply with 0x02 or continues one already buffered.
		// For example, the chunk 02 25 10 03 02 5B dispatches 02 25 10 03 and keeps 02 5B until a
		// later chunk brings its 0x03.
		if ((data[0] == 0x02) || (buffer.length() > 0)) {
			for (int i = 0; i < data.length; i++) {
				buffer.append(data[i]);
				if (data[i] == 0x03) {
				
					if ((LogConfig.logLevel & LogConfig.LEVEL_16) != 0) { 
						logReceived(buffer.toString());
					}
					// The whole reply, including 0x02 and 0x03, is passed on. The buffer is
					// cleared only afterwards, so later chars of the same chunk begin a new reply.
					dispatchCommand(buffer.toString().toCharArray());
					buffer.delete(0, buffer.length());
				}
			}
		} else {
			if ((LogConfig.logLevel & LogConfig.LEVEL_16) != 0) { 
				MessageDispatcher.getInstance().log("No Valid TunnelData Received");
			}
		}
	}
	
	/**
	 * data[0] is 0x02, data[1] is the command, and maxIndex points at the 0x03 terminator, so
	 * substring(2, maxIndex) yields the argument text without it.
	 */
	private void dispatchCommand(char[] data) {

		if (data.length < 2) {
			return;
		}
		
		final char command = data[1];
		// With no renderer only 'w' is handled, and the response-code step below is skipped as
		// well.
		if ((renderer == null) && (command != 'w')) {
			return;
		}
		final int minIndex = 2;
		final int maxIndex = data.length-1;
		
		int[] iArg;
		char[] cArg;
		switch (command) {
            case '\b': {
                if (data.length < 4) {
                    break;
                }
                // The input index comes from data[2] minus the offset, and the remaining argument
                // chars are copied raw. For example, 02 08 07 05 06 03 (length 6) gives input 1
                // and iArg {5, 6}.
                iArg = new int[data.length - 4];
                for (int i = minIndex + 1; i < maxIndex; i++) {
                    iArg[i - 3] = data[i];
                }
                renderer.setInputSettings(data[2] - commandOffset, iArg);
                break;
            }
            case '\t': {
                renderer.setInputIndex(data[2] - commandOffset);
                break;
            }
            case '\n': {
                if (data.length < 4) {
                    break;
                }
                renderer.setInputUserSetting(data[2] - commandOffset, data[3] - commandOffset);
                break;
            }
            case '\u0011': {
            	// Copies every argument char from data[2] up to the terminator without subtracting
            	// the offset.
            	iArg = new int[data.length - 3];
                for (int i = minIndex; i < maxIndex; i++) {
                    iArg[i - 2] = data[i];
                }
                renderer.setDeviceSettings(iArg);
                break;
            }
            case '\u0015': {
            	renderer.setInputLabel(new String(data).substring(2, maxIndex));
                break;
            }
            case '\u0018': {
                if (data.length < 4) {
                    break;
                }
                // Uses the same layout as 0x08 but keeps chars; 0x18 and 0x19 differ only in the
                // first applyText argument, 1 or 2.
                cArg = new char[data.length - 4];
                for (int i = minIndex + 1; i < data.length - 1; i++) {
                    cArg[i - 3] = data[i];
                }
                renderer.applyText(1, data[2] - commandOffset, cArg);
                break;
            }
            case '\u0019': {
                if (data.length < 4) {
                    break;
                }
                cArg = new char[data.length - 4];
                for (int i = minIndex + 1; i < data.length - 1; i++) {
                    cArg[i - 3] = data[i];
                }
                renderer.applyText(2, data[2] - commandOffset, cArg);
                break;
            }
            case '!': {
                // Any argument other than the offset value itself counts as true.
                renderer.setMainsPhaseError(data[2] - commandOffset != 0);
                break;
            }
            case '#': {
                renderer.selectInput(data[2] - commandOffset);
                break;
            }
            case '%': {
                renderer.applyVolume(data[2] - commandOffset, "Master");
                break;
            }
            case '\'': {
                renderer.setMute(data[2] - commandOffset != 0);
                break;
            }
            case ')': {
                renderer.seekBackward(true);
                break;
            }
            case '1': {
                renderer.seekForward(true);
                break;
            }
            case '3': {
                renderer.applyVolume(data[2] - commandOffset, "Room2");
                break;
            }
            case '5': {
                renderer.setMute2(data[2] - commandOffset != 0);
                break;
            }
            case 'A':
            case 'B':
            case 'C':
            case 'E':
            case 'F':
            case 'G': {
                renderer.applyUserSetting(command, new String(data).substring(2, maxIndex));
                break;
            }
            case 'X': {
            	renderer.notifySettingsChanged();
                break;
            }
            case '[': {
                renderer.play();
                break;
            }
            case '\\': {
                renderer.stop();
                break;
            }
            case ']': {
            	// Endless mode is turned off only when the track change succeeded.
            	if (renderer.playNextTrack()) {
            		renderer.setEndless(false);
            	}
                break;
            }
            case '^': {
            	if (renderer.playPreviousTrack()) {
            		renderer.setEndless(false);
            	}
                break;
            }
            case 'a': {
            	renderer.showInfoMessage(new String(data).substring(2, maxIndex));
                break;
            }
            case 'k': {
                renderer.showError(data[2] - commandOffset);
                break;
            }
            case 'p': {
                renderer.setBootloaderResult(data[2] - commandOffset);
                break;
            }
            case 'v': {
            	 renderer.setDeviceClass(new String(data).substring(2, maxIndex));
                 break;
             }
            case 'w': {
                // answer with command 0x78, echoing the received argument
                sendCommand(120, data[2], new int[]{});
                break;
            }
            case '\u0081': {
                renderer.notifyUdn();
                break;
            }
            case '\u0082': {
            	renderer.handleUnknownCommand(new String(data).substring(2, maxIndex));
                break;
            }
            default:  {
                break;
            }
        }
		
		// Call notifyEvent for all commands except these
		boolean bNoEvent = ((command == '%') || (command == '3') ||
				   (command == 'w') || (command == '\'') );
		// setResponseCode runs for every command that reaches here, unknown ones included, except
		// '%', '3', 'w' and '\''. Excluding 'w' keeps a null renderer from being used.
		if (bNoEvent == false) {
			renderer.setResponseCode(command);
		}

	}

	/**
	 * Returns false without sending until connect() has created the client; otherwise it returns
	 * the client's result.
	 */
	public final boolean sendText(final int commandBYTE, int argBYTE, final String message) {
		boolean bResult = false;
		if (tunnel != null) {
			bResult = tunnel.sendText(commandBYTE, argBYTE, message);
		}
		return bResult;		
	}
	
	public final boolean sendCommand(final int commandBYTE, int argBYTE, final int[] data) {
		boolean bResult = false;
		if (tunnel != null) {
			bResult = tunnel.sendCommand(commandBYTE, argBYTE, data);
		}
		return bResult;		
	}
	
	/**
	 * Hex dump of a received reply; index 1 holds the command because a buffered reply begins with
	 * 0x02.
	 */
	private static void logReceived(String data) {
		final StringBuffer buffer = new StringBuffer(0);
		String sCMD = "0x00";
		
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			buffer.append("0x" + Integer.toHexString(0x100 + (c & 0xff)).substring(1).toUpperCase() + " ");
			if (i==1) {
				sCMD = "0x" + Integer.toHexString(0x100 + (c & 0xff)).substring(1).toUpperCase();
			}
			if ((i-1) % 10 == 0 || i == data.length()-2) {
				buffer.append("\n");
			}
		}
		 
		String logMessage = "Tunnel Data Received (CMD: " + sCMD+")\n\n" + buffer.toString() + "\n";
		logMessage += "-------------------------------------------------------------------" + "\n";
		
		// Commands 0x25 and 0x77 are logged only when LEVEL_32 is also set, and 0x4C is never
		// logged here.
		if 		 (sCMD.equals("0x25") && (LogConfig.logLevel & LogConfig.LEVEL_32) != 0) {
			MessageDispatcher.getInstance().log(logMessage);
		} else if (sCMD.equals("0x77") && (LogConfig.logLevel & LogConfig.LEVEL_32) != 0) {
			MessageDispatcher.getInstance().log(logMessage);
		} else if (!(sCMD.equals("0x25")) && !(sCMD.equals("0x77")) && !(sCMD.equals("0x4C"))) {
			MessageDispatcher.getInstance().log(logMessage);
		}
	}
}
