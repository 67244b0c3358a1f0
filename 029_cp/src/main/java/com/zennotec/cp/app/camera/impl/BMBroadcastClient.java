package com.zennotec.cp.app.camera.impl;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.osgi.framework.BundleContext;

/**
 * A client supporting BabyMinder functionality. The client 
 * set up connection to existing server, e.g. BabyMinder server,  
 * and listens for incoming messages.
 */
public class BMBroadcastClient implements Runnable {
    public static final int LOG_LEVEL = 4;

    /**
     * BabyMinder manager receiving the messages
     */
    private BabyMinderManager manager = null;

    /**
     * OSGi bundle context instance
     */
    private BundleContext bc = null;


    /**
     * Client listens for requests for specific socket address
     */
    private MulticastSocket socket = null;


    /**
     * UDP address the client is listening
     */
    private String multicastAddress = null;

    /**
     * UDP port number the client is listening
     */
    private int    multicastPort;

    /**
     * Internet address the client is listening
     */
    private InetAddress inetAddress = null;

    /**
     * Flag indicating if the client is activated for listening
     */
    private boolean activated = false;

    /**
     * Client listening thread
     */
    private Thread thread = null;



    /**
     * Constructs client listener
     */
    public BMBroadcastClient(BundleContext bc, BabyMinderManager manager) {
        // The group address and port are fixed here and must match those in BMBroadcastServer, or
        // no messages arrive.
        this.bc = bc;
        this.manager = manager;
        multicastAddress = "235.0.0.1";
        multicastPort = 5000;
        activated  = false;
    }

    /**
     * Releases all resources allocated by the client instance
     */
    public void release() {
        deactivate();
        bc = null;
    }

    /**
     * Tests if client is activated
     */
    public boolean isActive() {
        return activated;
    }

    /* ---------------------------------------------------------------------------------
     * Client control
     * --------------------------------------------------------------------------------- */

    /**
     * Activates client
     */
    public void activate() throws Exception {
        if (activated) return;

        Logger.info(LOG_LEVEL, new StringBuffer().append("Activating BM client ").append(multicastAddress).append(":").append(multicastPort).toString());
        // Binding the port and joining the group must both succeed before the flag is set; if
        // either throws, the client stays inactive and no thread is started.
        socket = new MulticastSocket(multicastPort);
        inetAddress = InetAddress.getByName(multicastAddress);
        socket.joinGroup(inetAddress);
        activated = true;

        thread = new Thread(this,
                            new StringBuffer().append("BabyMinder broadcast client [")
                             .append(multicastAddress).append(":")
                             .append(multicastPort).append("]")
                             .toString());
        thread.start();
    }

    public void deactivate() {
        if (!activated) return;

        Logger.info(LOG_LEVEL, new StringBuffer().append("Deactivating BM client ").append(multicastAddress).append(":").append(multicastPort).toString());

        // The flag is cleared before the socket is closed, so the receive call that fails on the
        // closed socket ends the loop instead of repeating it. The join below then waits for the
        // thread to finish.
        activated = false;
        try {
            socket.leaveGroup(inetAddress);
            socket.close();
        } catch (Exception e) {}
        socket = null;
        inetAddress = null;

        if (thread != null) {
            try { thread.join(); } catch (Exception e) {}
        }
        thread = null;
    }


    public void run() {
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "BM client thread started");
        }

        // Datagrams longer than 1024 bytes are cut to the buffer size. Bytes are decoded with the
        // platform default charset, which is also how the server encodes them.
        byte[] buffer = new byte[1024];
        DatagramPacket dp = null;
        String prevMessage = null;
        String message = null;
        while (activated) {
            try {
                dp = new DatagramPacket(buffer, buffer.length);
                socket.receive(dp);
                message = new String(dp.getData(), 0, dp.getLength());
            } catch (Exception e) {
                System.out.println("FAILED TO RECEIVE: " + e.getMessage());
                e.printStackTrace();
            }

            // Nothing is delivered until a first message arrives. A message equal to the last
            // delivered one is dropped, so repeated broadcasts reach the manager once. After a
            // receive failure, message keeps its old value and is dropped the same way.
            if (message == null || message.equals(prevMessage)) continue;

            // message to manager
            manager.messageReceived(dp.getAddress().getHostAddress(), message);
            prevMessage = message;
        }

        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "BM client thread stoped.");
        }
    }
}
