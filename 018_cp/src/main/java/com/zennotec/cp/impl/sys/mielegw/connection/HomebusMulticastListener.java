package com.zennotec.cp.impl.sys.mielegw.connection;

import com.zennotec.cp.impl.sys.mielegw.HomebusProtocolHandler;
import com.zennotec.cp.impl.sys.mielegw.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

import org.osgi.service.event.Event;

/**
 * Receives multicast datagrams on a background thread and passes each non-empty packet to the
 * handler, along with the sender's IP address.
 */
public class HomebusMulticastListener implements Runnable {
	private MulticastSocket socket = null;
	private DatagramPacket packet;

	/** the ip for multicast */
	public static final String MCAST_ADDR = "239.255.68.139"; // class D

	/** Port number for the multicast bind */
	public static final int MCAST_PORT = 2810;

	/** A reference to the Miele protocol handler */
	private HomebusProtocolHandler handler;
	private boolean running;
	private Thread runner;

	public HomebusMulticastListener(HomebusProtocolHandler handler)
			throws IOException {
		this.handler = handler;
		this.running = true;
		initSocket();
	}

	/**
	 * This 1024-byte buffer is reused for every packet, so longer datagrams are truncated to 1024
	 * bytes.
	 */
	byte[] data = new byte[1024];

	InetAddress address = null;

	/**
	 * Initializes the multicast socket and joins the multicast group.
	 * 
	 * @throws IOException
	 */
	private void initSocket() throws IOException {
		try {
			address = InetAddress.getByName(MCAST_ADDR);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		try {
			// If binding or joining fails, the listener is stopped and the exception is rethrown
			// to the caller.
			socket = new MulticastSocket(MCAST_PORT);
			socket.joinGroup(address);
			socket.setTimeToLive(200);
		} catch (IOException ex) {
			if (Logger.isDebugOn()) {
				Logger.error("Exception in initSocket()!", ex);
			}
			stop();
			throw ex;
		}
	}

	/**
     * Class main loop.
     */
	public void run() {
		while (running) {
			try {
				packet = new DatagramPacket(data, data.length, address,
						MCAST_PORT);
				// receive blocks; stop() closing the socket is what unblocks it, and the resulting
				// exception is not logged once running is false.
				socket.receive(packet);
				// don't process packets if BA is being updated!
				if (!Boolean.getBoolean("com.zennotec.update")) {
					if (packet.getLength() > 0) {
						// do stuff with the packet
						String str = new String(packet.getData(), 0, packet
								.getLength());

						// get the ip address of the sender of the packet
						String remoteAddress = packet.getAddress().toString();
						// InetAddress.toString gives "hostname/ip", or "/ip" when no hostname is
						// known. Only the leading slash is removed.
						if (remoteAddress.startsWith("/")) {
							remoteAddress = remoteAddress.substring(1);
						}

						// pass to the handler
						handler.packetReceived(remoteAddress, str);
					}
				}
			} catch (Throwable t) {
				if (running) {
					Logger.error(t.getMessage(), t);
				}
			}
		}
	}

	/**
	 * Stops this handler.
	 */
	public void stop() {
		running = false;
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (Throwable t) {
				// swallow
			}
		}
		// join waits for run() to exit. This would deadlock if stop() were called from the
		// listener thread itself.
		if (runner != null && runner.isAlive()) {
			try {
				runner.join();
			} catch (InterruptedException ie) {
				// swallow
			}
			runner = null;
		}
	}

	/**
	 * Starts this handler.
	 */
	public void start() {
		runner = new Thread(this,
				"Miele Homebus Gateway Multicast Server Socket Thread");
		runner.start();
	}

	/**
     * Restarts the listener on events other than language change events;
     * update events only once the update has completed.
     *
     * @param event the event
     * @throws IOException
     */
	public void handleEvent(Event event) throws IOException {
		if (!running) {
			return;
		}

		// don't do anything if BA is being updated
		if (Boolean.getBoolean("com.zennotec.update")) {
			return;
		}

		// language change events are ignored
		if (!event.getTopic().equals("com/zennotec/settings/USER_LANGUAGE")) {
			// for update events react only when the id is 2
			if (event.getTopic().equals("com/zennotec/update")) {
				Integer val = (Integer) event.getProperty("id");
				if (val == null || val.intValue() != 2) {
					return;
				}
			}
			// Any topic other than the language one triggers a full restart of the socket and the
			// thread. For update events this happens only when id is 2.
			stop();
			running = true;
			initSocket();
			start();
			return;
		}
	}
}
