/*
 * Keeps one TCP connection to a tunnel endpoint, with a background thread that reads from it and
 * reconnects after a loss. connect() opens the socket with a 3 s timeout, wraps its input in one
 * ISO-8859-1 reader and starts the thread once. run() then blocks reading up to 255 chars at a
 * time and hands each chunk to every listener. While no socket exists, run() calls connect()
 * again, waiting up to 8 s between attempts. sendCommand() and sendText() write framed messages on
 * the caller's thread, and close() sets the flag that ends the loop.
 */
package de.torratix.rcp.core.remote;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import de.torratix.rcp.core.MessageDispatcher;
import de.torratix.rcp.core.util.LogConfig;

public final class TunnelClient implements Runnable {
	private Socket socket;
	private String host;
	private int port;
	private ArrayList listeners = new ArrayList();
	/**
	 * Set by close() and checked by run() on every pass; once it is true the loop ends and read
	 * errors are no longer logged.
	 */
	private boolean closed;
	private Thread thread;
	private InputStream inputStream;
	private BufferedReader reader;
	
	/**
	 * Static, so the alternating first frame byte is shared by every TunnelClient instance rather
	 * than kept per connection.
	 */
	private static byte sequenceCounter = 0;
	private int lastError = -1;

	private static Logger logger;
	
	
// -- Construction ------------------------------------------------------------
	public TunnelClient() {
		logger = Logger.getLogger(this.getClass().getName());
		this.closed = false;
	}
	
	public final void setEndpoint(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	// add an event listener
	public final void addListener(TunnelListener listener) {
		listeners.add(listener);
	}

	// notify the listeners
	private void notifyListeners(char[] data) {
		for (final Iterator it = listeners.iterator(); it.hasNext();) {
			final TunnelListener next = (TunnelListener) it.next();
			next.onData(data);
		}
		
	}

	
	private boolean isConnected() {
		if (socket == null) {
			return false;
		}
		// Socket.isConnected stays true after the socket is closed, which is why close() also
		// checks isClosed().
		return socket.isConnected();
	}
	
	public final boolean isActive() {
		if (thread != null)	{
			return thread.isAlive();
		}
		return false;
	}
	
	public final int getLastError() {
		return lastError;
	}
	
/** Connect to the tunnel
 * 
 * @return true if connect was succesfull, false otherwise
 */
	public final boolean connect() {
		boolean bResult = true;
		
		try {
			
			// An existing socket is kept, so repeated calls do nothing until run() or a failure
			// has set socket back to null.
			if (socket == null) {
				socket = new Socket();
				socket.connect(new InetSocketAddress(host, port), 3000);
				// one reader per socket, so bytes it has read ahead are not lost between reads
				reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO_8859_1"));
				if ((LogConfig.logLevel & LogConfig.LEVEL_1) != 0) { 
					logger.log(Level.INFO, "New socket to " + host + ":" + port + "\n");	
				}
				
				// When run() calls connect() to reconnect, its own thread is alive, so no second
				// reader thread is started.
				if (!isActive()) {
					closed = false;
					thread = new Thread(this, "SocketThread: " + host + "_" + port); // Start Thread when calling connect function
					thread.start();
				}
			} else {
				if ((LogConfig.logLevel & LogConfig.LEVEL_1) != 0) {
					logger.log(Level.INFO, "Socket Already connected.\n");
				}
			}
		} catch (IOException e) {
				logger.log(Level.WARNING, "Socket Error! Unable to bind socket, retry in 5 seconds.\n", e);
				lastError = 1;
				bResult = false;
				// Clearing socket makes the next pass of run() try again after its wait.
				socket = null;
		
            e.printStackTrace();
		}
		
		return bResult;
	}
	
	public final void close() {
		// Set first so that the read loop treats the exception from the closing socket as expected
		// and exits instead of logging and reconnecting.
		closed = true;
		logger.log(Level.INFO, "Trying to close tunnel...");
		try {
			if (isConnected() && !socket.isClosed()) {
				socket.shutdownOutput();
				socket.close();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception trying to close socket to " + host + ":" + port , e);
		}
		if (thread != null) {
			// Interrupting also wakes run() from its wait between reconnect attempts, so it sees
			// closed and exits.
			thread.interrupt();  // nur Interrupten wenn Thread schon gestartet wurde
		}
		logger.log(Level.INFO, "..tunnel closed");
	}
	
	@Override
	public final void run() {
		while (closed == false) {
			try {
				if (socket == null) {
					// Schaltet Thread bis neue Verbindung besteht
					synchronized (thread) {
						connect();
						if ((LogConfig.logLevel & LogConfig.LEVEL_1) != 0) { 
							logger.log(Level.INFO, "socketThread calls connect");
						}
						// Waiting on the thread object paces reconnects: every attempt, even a
						// successful one, is followed by up to 8 s before the next pass.
						thread.wait(8000);  
					}
				}
				else if (socket.isClosed() == false && closed == false) {
					try {	
						// --- Read Data from Stream ---
						inputStream = socket.getInputStream();
						if (inputStream != null && closed == false) {
							final BufferedReader in = reader;
							final char[] buffer = new char[255];
							int count = 0;
							
							// blocking - read 
							count = in.read(buffer, 0, buffer.length);
							// The read blocks until at least one char arrives; -1 means the peer
							// ended the stream, so the socket is dropped and a later pass
							// reconnects.
							if (count != -1) {
									// pass on only the characters actually read
									char[] data = new char[count];
									System.arraycopy(buffer, 0, data, 0, count);
									notifyListeners(data);
							} else {
								socket.close();
								socket = null;
							}
						}
					} catch (IOException e) {
						// Any read failure discards the socket; closed then decides whether the
						// loop reconnects or exits.
						try {
							socket.close();
						} catch (IOException ignored) {
						}
						socket = null;
						if (!closed) {
							logger.log(Level.WARNING, "Exception reading from socket", e);	
							lastError = 0;
						}
					}
				}
			} catch (InterruptedException e) {
				logger.log(Level.WARNING, "Interrupted reading from socket", e);
			}
		}
		
		// Thread was stopped
		socket = null;
		if ((LogConfig.logLevel & LogConfig.LEVEL_1) != 0) { 
			logger.log(Level.INFO, "Socket closed --> Socket null" + "\n ");
		}
	}
	

	
	/**
	 * Frame layout: a sequence byte that alternates 0x21 and 0x20, then 0x02, commandBYTE, argBYTE
	 * unless it is -1, each data value, and 0x03. With the counter at 0, sendCommand(0x25, 0x10,
	 * {}) writes 21 02 25 10 03, and the next frame starts with 20. A write failure sets lastError
	 * to 2 and closes the tunnel.
	 */
	public final boolean sendCommand(final int commandBYTE, int argBYTE, final int[] data) {
		boolean bResult = false;
		if (isConnected()) {
			try {
				BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
				DataOutputStream os = new DataOutputStream(bos);
	
				final StringBuffer buffer = new StringBuffer(0);
				// sequenceCounter is a byte that wraps from 127 to -128; 127 % 2 is 1 and -128 % 2
				// is 0, so the alternation holds across the wrap.
				buffer.append(sequenceCounter++%2 == 0 ? (char) 0x21 : (char) 0x20);
				buffer.append((char) 0x02);
				buffer.append((char) commandBYTE);
				if (argBYTE != -1) {
					buffer.append((char) argBYTE);
				}
				for (int i = 0; i<data.length; i++) {
					buffer.append((char) data[i]);
				}
	
				buffer.append((char) 0x03);
				
				// writeBytes keeps only the low 8 bits of each char, so values above 0xFF are
				// truncated.
				os.writeBytes(buffer.toString());
				os.flush();
				
				if ((LogConfig.logLevel & LogConfig.LEVEL_8) != 0) { 
					logTraffic(buffer.toString());
				}
	
				bResult = true;
			} catch (Exception e) {
				logger.log(Level.WARNING, "Exception sending data to socket.", e);
				lastError = 2;
				close();
			}
		}
		
		return bResult;
	}

	/**
	 * Builds the same frame as sendCommand, with the message chars in place of the data values.
	 */
	public final boolean sendText(final int commandBYTE, int argBYTE, final String message) {
		boolean bResult = false;
		try {
			if (isConnected()) {
			
				BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
				DataOutputStream os = new DataOutputStream(bos);
	
				final StringBuffer buffer = new StringBuffer(0);
				buffer.append(sequenceCounter++%2 == 0 ? (char) 0x21 : (char) 0x20);
				buffer.append((char) 0x02);
				buffer.append((char) commandBYTE);
				if (argBYTE != -1) {
					buffer.append((char) argBYTE);
				}
				buffer.append(message);
				buffer.append((char) 0x03);
				
				os.writeBytes(buffer.toString());
				os.flush();
				
				if ((LogConfig.logLevel & LogConfig.LEVEL_8) != 0) { 
					logTraffic(buffer.toString());
				}
				bResult = true;
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception sending data to socket.", e);
			lastError = 2;
			close();
		}
		return bResult;
	}
	
	private static void logTraffic(String data) {
		final StringBuffer buffer = new StringBuffer(0);
		
		// Adding 0x100 gives three hex digits, and substring(1) keeps two with a leading zero:
		// 0x03 becomes 103, then 03.
		String sCMD = "0x" + Integer.toHexString(0x100 + (data.charAt(2) & 0xff)).substring(1).toUpperCase();
	
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			buffer.append("0x" + Integer.toHexString(0x100 + (c & 0xff)).substring(1).toUpperCase() + " ");
			// Breaks after indexes 1, 11, 21 and so on, and before the last char. For the frame 21
			// 02 25 10 03 the lines are 21 02, 25 10 and 03.
			if ((i-1) % 10 == 0 || i == data.length()-2) {
				buffer.append("\n");
			}
		}
		
		String logMessage = "Tunnel Data Send (CMD: " + sCMD+")\n\n" + buffer.toString() + "\n";
		logMessage += "-------------------------------------------------------------------" + "\n";
	
		// Commands 0x25 and 0x78 are logged only when LEVEL_32 is also set; every other command is
		// logged whenever this method runs.
		if 		 (sCMD.equals("0x25") && (LogConfig.logLevel & LogConfig.LEVEL_32) != 0) {
			MessageDispatcher.getInstance().log(logMessage);
		} else if (sCMD.equals("0x78") && (LogConfig.logLevel & LogConfig.LEVEL_32) != 0) {
			MessageDispatcher.getInstance().log(logMessage);
		} else if (!(sCMD.equals("0x25")) && !(sCMD.equals("0x78"))) {
			MessageDispatcher.getInstance().log(logMessage);
		}
	}
}
