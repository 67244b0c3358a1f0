/*
 * Sends short text commands as UDP datagrams to one fixed multicast group and port. activate opens
 * a MulticastSocket on that port, joins the group and announces ACTIVATE; deactivate announces
 * DEACTIVATE before it leaves the group and closes the socket. subscribePanel, unsubscribePanel
 * and sendAlertToPannels build command strings and hand them to sendMessage, which needs the
 * socket that activate opens. The activated flag makes a repeated activate or deactivate do
 * nothing.
 */
package com.zennotec.cp.app.camera.impl;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.osgi.framework.BundleContext;

/**
 * A server supporting BabyMinder functionality. The server
 * broadcasts messages to the specified multicast address
 * and port number.
 */
public class BMBroadcastServer {
    public static final int LOG_LEVEL = 4;

    /**
     * Communication commands
     */
    public static final String BM_SERVER_ACTIVATED   = "ACTIVATE";
    /**
     * Sent by deactivate while the socket is still open.
     */
    public static final String BM_SERVER_DEACTIVATED = "DEACTIVATE";
    /**
     * Sent as "SUBSCRIBE <panel>"; for example, panel "kitchen" gives "SUBSCRIBE kitchen".
     */
    public static final String SUBSCRIBE_PANEL       = "SUBSCRIBE";
    public static final String UNSUBSCRIBE_PANEL     = "UNSUBSCRIBE";

    /**
     * Broadcasting commands!
     */
    public static final String ALERT_ON  = "ALERT_ON";
    public static final String ALERT_OFF = "ALERT_OFF";

    /**
     * OSGi bundle context instance
     */
    private BundleContext bc;

    /**
     * Broadcasting is done through socket
     */
    private MulticastSocket socket = null;

    /**
     * UDP address
     */
    private String multicastAddress = null;

    /**
     * UDP port number
     */
    private int    multicastPort;

    /**
     * Internet address
     */
    private InetAddress inetAddress = null;

    /**
     * Flag indicating if the server is started
     */
    private boolean activated = false;


    /**
     * Constructs server
     */
    public BMBroadcastServer(BundleContext bc) {
        this.bc = bc;
        // These are the same group and port that BMBroadcastClient joins, so its receive loop gets
        // these commands.
        multicastAddress = "235.0.0.1";
        multicastPort = 5000;
        activated  = false;
    }

    /**
     * Releases all resources allocated by BMServer instance
     */
    public void release() {
        deactivate();
        bc = null;
    }

    /**
     * Tests if server is activated
     */
    public boolean isActive() {
        return activated;
    }

    /* ---------------------------------------------------------------------------------
     * Server control
     * --------------------------------------------------------------------------------- */

    /**
     * Starts server
     */
    public void activate() throws Exception {
        if (activated) return;

        Logger.info(LOG_LEVEL, new StringBuffer().append("Activating BM server ").append(multicastAddress).append(":").append(multicastPort).toString());
        socket = new MulticastSocket(multicastPort);
        inetAddress = InetAddress.getByName(multicastAddress);
        socket.joinGroup(inetAddress);
        // If sending ACTIVATE fails, sendMessage logs the error and the exception is dropped here,
        // so the server still counts as active.
        activated = true;
        try {
            sendMessage(BM_SERVER_ACTIVATED);
        } catch (Exception e) {}
    }

    public void deactivate() {
        if (!activated) return;

        Logger.info(LOG_LEVEL, new StringBuffer().append("Deactivating BM server ").append(multicastAddress).append(":").append(multicastPort).toString());
        try {
            // DEACTIVATE has to go out before the socket is closed below, because sendMessage
            // needs an open socket.
            sendMessage(BM_SERVER_DEACTIVATED);
        } catch (Exception e) {}
        try {
            socket.leaveGroup(inetAddress);
            socket.close();
        } catch (Exception e) {}
        socket = null;
        inetAddress = null;
        // The flag is cleared last, even if leaving the group or closing the socket threw.
        activated = false;
    }

    public void subscribePanel(String panelName) throws Exception {
        sendMessage(new StringBuffer().append(SUBSCRIBE_PANEL).append(" ").append(panelName).toString());
    }

    public void unsubscribePanel(String panelName) throws Exception {
        sendMessage(new StringBuffer().append(UNSUBSCRIBE_PANEL).append(" ").append(panelName).toString());
    }

    /**
     * This parameter hides the field: it only picks ALERT_ON or ALERT_OFF and does not change
     * server state.
     */
    public void sendAlertToPannels(boolean activated) throws Exception{
        if (activated) sendMessage(ALERT_ON);
        else sendMessage(ALERT_OFF);
    }


    /**
     * Broadcasts a message to the multicast group
     */
    private void sendMessage(String message) throws Exception {
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, new StringBuffer().append("broadcast message '").append(message).append("'").toString());
        }

        try {
            // The text is encoded with the platform default charset.
            byte[] data = message.getBytes();
            // Before activate or after deactivate the socket is null, so the send fails; that
            // exception is logged and rethrown like any other.
            socket.send(new DatagramPacket(data, data.length, inetAddress, multicastPort));
        } catch (Exception e) {
            Logger.error(new StringBuffer().append("Failed to broadcast message '")
                                           .append(message).append("'. Reason: ")
                                           .append(e.getMessage()).toString());
            // The exception is rethrown so callers of the subscribe and alert methods see the
            // failure.
            throw e;
        }
    }

}
