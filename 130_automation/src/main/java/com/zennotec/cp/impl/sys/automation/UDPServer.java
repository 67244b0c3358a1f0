/*
 * Binds a datagram socket when constructed and runs itself on a pooled or daemon thread. That
 * thread receives each datagram into one reused buffer, cuts off the preamble and postamble byte
 * counts, and splits the rest into messages. The split uses delimiter bytes (type 2), a fixed
 * block size (type 3) or no split at all. Each non-empty piece goes to postData. release clears
 * listening before closing the socket, so the receive failure that follows is not reported.
 */
package com.zennotec.cp.impl.sys.automation;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * IP condition server for UDP: each datagram, without its preamble and postamble bytes, is one
 * message, split further by the delimiter bytes or the block size when configured. It listens on
 * the address of the system property bje.cp.logic.server.address (default loopback).
 */
public class UDPServer extends IPServer {

	public static final String SERVER_ADDRESS = "bje.cp.logic.server.address";

	private DatagramSocket socket;

	public UDPServer(String appId, IPConditionProviderImpl cp, ConfigNode connectionConfig) {
		super(appId, cp, connectionConfig);
		try {
			socket = new DatagramSocket(new InetSocketAddress(getBindAddress(), getPort()));
		} catch (IOException e) {
			// A bind failure ends construction here, so listening is never set and no thread
			// starts.
			throw new IllegalArgumentException("Cannot listen on UDP port " + getPort() + ": " + e);
		}
		listening = true;
		start(this, "UDP condition server " + appId + "$" + getId());
	}

	static InetAddress getBindAddress() {
		try {
			return InetAddress.getByName(System.getProperty(SERVER_ADDRESS, "127.0.0.1"));
		} catch (IOException e) {
			// A value that cannot be resolved falls back to loopback instead of failing the
			// server.
			return InetAddress.getLoopbackAddress();
		}
	}

	static void start(Runnable r, String name) {
		if (Activator.tpoolMan != null) {
			Activator.tpoolMan.execute(r, name);
		} else {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			t.start();
		}
	}

	public void run() {
		// 65536 bytes holds any UDP payload; because the buffer is reused, each payload is copied
		// out before the next receive.
		byte[] buf = new byte[65536];
		while (listening) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				int from = getPreambleByteSize();
				int to = packet.getLength() - getPostambleByteSize();
				// With preamble 2, postamble 1 and a 10-byte datagram, from is 2 and to is 9, so 7
				// bytes are copied; a datagram no longer than both ambles is dropped.
				if (to > from) {
					byte[] data = new byte[to - from];
					System.arraycopy(buf, packet.getOffset() + from, data, 0, data.length);
					postMessages(data);
				}
			} catch (Exception e) {
				if (listening) {
					postError(e);
				}
			}
		}
	}

	/**
	 * Posts each message of the payload.
	 */
	private void postMessages(byte[] data) {
		int type = getDelimiterType();
		if (type == 2 && getDelimiterBytes() != null && getDelimiterBytes().length > 0) {
			byte[] delim = getDelimiterBytes();
			int start = 0;
			for (int i = 0; i <= data.length - delim.length; i++) {
				if (matches(data, i, delim)) {
					post(data, start, i);
					start = i + delim.length;
					// Setting i to start - 1 makes the loop resume right after the delimiter, so
					// matches never overlap; "a;;b" with ";" posts "a" and "b", and post skips the
					// empty piece.
					i = start - 1;
				}
			}
			post(data, start, data.length);
		} else if (type == 3 && getDelimiterBlockSize() > 0) {
			int size = getDelimiterBlockSize();
			// Trailing bytes shorter than a block are dropped: 10 bytes in blocks of 4 post two
			// blocks and lose 2.
			for (int i = 0; i + size <= data.length; i += size) {
				post(data, i, i + size);
			}
		} else {
			post(data, 0, data.length);
		}
	}

	private static boolean matches(byte[] data, int at, byte[] delim) {
		for (int k = 0; k < delim.length; k++) {
			if (data[at + k] != delim[k]) {
				return false;
			}
		}
		return true;
	}

	private void post(byte[] data, int from, int to) {
		if (to > from) {
			byte[] message = new byte[to - from];
			System.arraycopy(data, from, message, 0, message.length);
			postData(message);
		}
	}

	protected void release() {
		listening = false;
		socket.close();
	}
}
