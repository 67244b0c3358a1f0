package com.zennotec.cp.impl.sys.automation;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * IP condition server for TCP. Each connection skips its preamble bytes, then reads messages:
 * up to the delimiter bytes, or blocks of the delimiter block size, or (no delimiter) the bytes of
 * the KNX data type, where text (type 127) runs to its terminating zero byte. It listens on the
 * address of the system property bje.cp.logic.server.address (default loopback).
 */
public class TCPServer extends IPServer {

	private ServerSocket serverSocket;
	private Vector connections = new Vector();

	public TCPServer(String appId, IPConditionProviderImpl cp, ConfigNode connectionConfig) {
		super(appId, cp, connectionConfig);
		try {
			serverSocket = new ServerSocket();
			// Address reuse lets a new server bind the port right after an earlier one closed it.
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(UDPServer.getBindAddress(), getPort()));
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot listen on TCP port " + getPort() + ": " + e);
		}
		// Set only after a successful bind, so a failed bind never starts the thread.
		listening = true;
		UDPServer.start(this, "TCP condition server " + appId + "$" + getId());
	}

	public void run() {
		while (listening) {
			try {
				final Socket socket = serverSocket.accept();
				// Connections are kept so that release() can close sockets blocked in a read.
				connections.addElement(socket);
				UDPServer.start(new Runnable() {
					public void run() {
						read(socket);
					}
				}, "TCP condition connection " + appId + "$" + getId());
			} catch (IOException e) {
				// Once release() has closed the socket, accept fails; that error is not posted.
				if (listening) {
					postError(e);
				}
			}
		}
	}

	private void read(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			// The preamble is skipped once per connection, not once per message.
			for (int i = getPreambleByteSize(); i > 0; i--) {
				if (in.read() == -1) {
					return;
				}
			}
			byte[] message;
			while ((message = readMessage(in)) != null) {
				// Empty messages, such as two delimiters in a row, are not posted.
				if (message.length > 0) {
					postData(message);
				}
			}
		} catch (Exception e) {
			if (listening) {
				postError(e);
			}
		} finally {
			connections.removeElement(socket);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The next message, or null at the end of the stream.
	 */
	private byte[] readMessage(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int type = getDelimiterType();
		byte[] delim = getDelimiterBytes();
		if (type == 2 && delim != null && delim.length > 0) {
			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
				// For example, delimiter 0D 0A with the bytes 41 42 0D 0A gives the message 41 42.
				byte[] sofar = out.toByteArray();
				if (endsWith(sofar, delim)) {
					return copy(sofar, sofar.length - delim.length);
				}
			}
			// Bytes after the last delimiter at the end of the stream form a final message.
			return out.size() > 0 ? out.toByteArray() : null;
		}
		// A count of -1 for text means the message ends at a zero byte, which stays in the
		// message.
		int count = type == 3 ? getDelimiterBlockSize() : getKNXDataType() == 127 ? -1 : getDataByteCount(getKNXDataType());
		int b;
		while ((b = in.read()) != -1) {
			out.write(b);
			if (count > 0 ? out.size() == count : b == 0) {
				return out.toByteArray();
			}
		}
		// A partial fixed-size message at the end of the stream is dropped.
		return null;
	}

	private static boolean endsWith(byte[] data, byte[] end) {
		if (data.length < end.length) {
			return false;
		}
		for (int k = 0; k < end.length; k++) {
			if (data[data.length - end.length + k] != end[k]) {
				return false;
			}
		}
		return true;
	}

	private static byte[] copy(byte[] data, int length) {
		byte[] result = new byte[length];
		System.arraycopy(data, 0, result, 0, length);
		return result;
	}

	protected void release() {
		listening = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		for (int i = connections.size() - 1; i >= 0; i--) {
			try {
				((Socket) connections.elementAt(i)).close();
			} catch (Exception e) {
			}
		}
	}
}
