/*
 * Sends text messages to a MUC endpoint over a TCP socket that is opened lazily by the first send,
 * and reads inband replies back on a background thread. Each new connection starts its own reader
 * thread, which collects zero-terminated messages and passes them to the observer. The
 * isConnectionClosed flag is shared by sendData, the reader thread and connectionLost. When
 * connectionLost marks the connection closed, the reader ends and the next sendData reconnects.
 * stopThread clears running and closes the socket, which ends the reader without reporting a lost
 * connection.
 */
package com.zennotec.cp.app.energy.core.comm;

import com.zennotec.cp.app.energy.core.config.ConfigManager;
import com.zennotec.cp.app.energy.core.config.Settings;
import com.zennotec.cp.app.energy.core.error.ErrorHandler;
import com.zennotec.cp.app.energy.core.util.MyLogger;
import com.zennotec.cp.app.energy.core.util.StringFactory;
import com.zennotec.cp.app.energy.impl.Activator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class SQISender {

	MyLogger logger = MyLogger.getInstance();
	
	Socket socket;
	private byte[] buf;
	/**
	 * Starts true so that the first sendData connects. It is cleared once a connect succeeds and
	 * set again by connectionLost.
	 */
	boolean isConnectionClosed = true;
	/**
	 * Only a loss after a successful connect shows the dialog and reports an error. connectionLost
	 * resets this, so repeated failed connect attempts stay quiet.
	 */
	private boolean wasConnectedBefore = false;
	
	SQIObserver observer;
	
	/**
	 * Resolved with InetAddress.getByName on every connect, so a host name works as well as a
	 * numeric address.
	 */
	private String mucAddress = "";
	private int mucPort;
	
	/**
	 * The reader thread loops only while this is true. It is set on each connect and cleared in
	 * stopThread.
	 */
	volatile boolean running;

	/**
	 * Reads the address and port once, so later configuration changes do not reach this instance.
	 */
	public SQISender(SQIObserver observer, ConfigManager configManager) {
		this.observer = observer;
		this.mucAddress = configManager.getMUCIPAddress();
		this.mucPort = configManager.getMUCPort();
		MyLogger.getInstance().info("SQI Handler", "MUC IP Address/port: " + mucAddress + ":" + mucPort);
	}
	
	/**
	 * Leaves observer unset and does not log the target.
	 */
	public SQISender(String mucAddress, int mucPort) {
		this.mucAddress = mucAddress;
		this.mucPort = mucPort;
	}

	/**
	 * running is cleared before the close, so the IOException the reader gets from the closed
	 * socket is not reported as a lost connection.
	 */
	public void stopThread() {
		this.running = false;
		try {
			if (socket!=null && socket.isConnected()) socket.close();
		} catch (IOException e) {
			ErrorHandler.getInstance().reportError("Error while closing SQI connection. [" + e.getMessage() + "]");
		}
	}
	
	/**
	 * Synchronized so that two callers cannot both open a connection or interleave their frames on
	 * the stream.
	 */
	public synchronized void sendData(String data) {
		try {
			if (isConnectionClosed) {
				InetAddress addr = InetAddress.getByName(mucAddress);
				logger.finest("SQISender", "Connecting to " + addr + ":" + mucPort);
				socket = new Socket();
				socket.connect(new InetSocketAddress(addr, mucPort), Settings.MUC_CONNECT_TIMEOUT);
				// The reader is created before the flags are set. If getInputStream fails,
				// isConnectionClosed stays true and the next call retries the connect.
				final BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				isConnectionClosed = false;
				wasConnectedBefore = true;
				// Set on each connect, which re-enables reading after an earlier stopThread.
				running = true;
				Thread t = new Thread() {

					@Override
					public void run() {
						// keeps reading zero-terminated inband messages until the connection is closed
						while (running) {
							try {
								if (!isConnectionClosed) {
									logger.fine("SQISender", "Reading inband on connection: " + socket);
									int c, i = 0;
									boolean overflow = false;
									int[] buf = new int[Settings.INBAND_CONNECTION_RECEIVE_BUF_SIZE];
									// Reads until the 0 terminator or end of stream. Characters
									// past capacity are still consumed, so the next message starts
									// aligned. Example: a 1030-character message stores 1024
									// characters, sets overflow, and is discarded when its 0
									// arrives.
									while( (c=rd.read()) > 0 && running ) {
										if (i < buf.length) {
											buf[i] = c;
											i++;
										} else {
											overflow = true;
										}
									}
									// Only a real terminator delivers a message. End of stream
									// (-1) reports a lost connection and ends this reader.
									if (c == -1 && running) {
										connectionLost("Inband connection closed by MUC-C.");
										break;
									}
									if (c == 0 && running) {
										if (overflow) {
											logger.warning("SQISender", "Discarding inband message longer than " + buf.length + " characters.");
										} else {
											observer.handleInbandMessage(StringFactory.convertIntArrayToString(buf));
										}
									}
									continue;
								}
							} catch (IOException e) {
								// stopThread closes the socket on purpose; only a read failure while
								// running is a lost connection.
								if (running) {
									connectionLost("Unable to read on inband connection. [" + e.getMessage() + "]");
								}
								// After connectionLost has marked the connection closed, the next
								// pass skips the read block and reaches the break.
								continue;
							}
							// Reached only when the connection is marked closed, which ends this
							// reader thread.
							break;
						}
					}
					
				};
				t.setName("[EnergyCore] - SQISender");
				t.start();
			}
	
			buf = StringFactory.createZeroTerminatedString(data);
			OutputStream out = socket.getOutputStream();
			logger.finest("SQISender", "Sending \"" + data + "\" to " + socket.getInetAddress() + ":"+ socket.getPort());
			out.write(buf);
			out.flush();
			logger.finest("SQISender", "Data sent.");		
		} catch (Exception e) {
			// Socket and timeout errors mark the connection lost, so the next sendData reconnects.
			// Any other exception is only printed and leaves the connection state unchanged.
			if( e instanceof SocketException ) {
				connectionLost("Unable to connect to MUC-C. [" + e.getMessage() + "]");
			} else if ( e instanceof SocketTimeoutException ) {
				connectionLost("Unable to connect to MUC-C. [" + e.getMessage() + "]");
			} else if ( e instanceof ConnectException ) {
				connectionLost("Unable to connect to MUC-C. [" + e.getMessage() + "]");
			} else {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called from both sendData and the reader thread, and it is not synchronized. It always
	 * notifies Activator, and it reports to the user only once per successful connection.
	 */
	public void connectionLost(String msg) {
		try {
			logger.warning("SQISender", msg);
			Activator.getInstance().mucDisconnected();
			
			if( wasConnectedBefore ) {
				ErrorHandler.getInstance().showInfoMessageDialog(Settings.INFO_DIALOG_NO_CONNECTION);
				ErrorHandler.getInstance().reportError(msg);
			}
			
			wasConnectedBefore = false;
			isConnectionClosed = true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
