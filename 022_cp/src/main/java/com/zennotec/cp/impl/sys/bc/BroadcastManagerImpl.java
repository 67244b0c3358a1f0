package com.zennotec.cp.impl.sys.bc;

import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.bc.ActivePanelsCallback;
import com.zennotec.cp.sys.bc.BroadcastEvent;
import com.zennotec.cp.sys.bc.BroadcastListener;
import com.zennotec.cp.sys.bc.BroadcastManager;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * BS manager
 */
public class BroadcastManagerImpl 
    implements BroadcastManager, Runnable, EventHandler
{

    public static final int LOG_LEVEL = 11;
    public static final String[] TOPIC = new String[] {
            "com/zennotec/fwh/wlan-up", 
            "com/zennotec/fwh/lan-up", 
            "com/zennotec/fwh/wlan-down",
            "com/zennotec/fwh/lan-down"
        };

    private BundleContext bc = null;

    /** List of listeners */
    private Vector listeners = null;

    private ServiceRegistration reg = null;

    /** Multicast functionality */
    private MulticastSocket socket = null;
    private String multicastAddress = null;
    private int multicastPort;
    private InetAddress inetAddress = null;
    private boolean activated = false;

    // Receive broadcast commands in separate thread
    private Thread thread = null;

    private PanelsManager panelsManager = null;

    private String mySerialNumber = null;

    // for BS events
    private ServiceRegistration eventHandlerReg = null;

    private CPConfigurable upnp = null;

    // Support for TCP connections
    private TCPChannel tcpChannel = null;

    /**
     * Constructor
     * @param bc this bundle context
     */
    public BroadcastManagerImpl(BundleContext bc, CPConfigurable upnp) {
        this.bc = bc;
        this.listeners = new Vector(3);
        this.upnp = upnp;
        // The default address is not in the multicast range, so activate() skips joinGroup for it.
        this.multicastAddress = System.getProperty("bje.cp.bs.address", "127.255.255.255");
        this.multicastPort = Integer.getInteger("bje.cp.bs.port", 45600).intValue();
        this.activated = false;
        // activate() is tried before PanelsManager is built. If it fails, activated stays false
        // and a later lan-up or wlan-up event tries again.
        activate();
        panelsManager = new PanelsManager(bc, this);
        registerEventHandler();
    }

    /**
     * Release resources for bc manager
     */
    public void release() {
         // The event handler is unregistered first, so a network-up event cannot reopen the socket
         // after deactivate().
         unregisterEventHandler();
         panelsManager.release();
         panelsManager = null;
         deactivate();
         listeners = null;
         upnp = null;
    }

    // ================================================================================
    // EVENTS
    private void registerEventHandler() {
        Hashtable props = new Hashtable(2);
        props.put(EventConstants.EVENT_TOPIC, TOPIC);
        eventHandlerReg = bc.registerService(EventHandler.class.getName(), this, props);
    }

    private void unregisterEventHandler() {
        if (eventHandlerReg != null) {
            eventHandlerReg.unregister();
            eventHandlerReg = null;
        }
    }

    // ==============================================================================
    // BroadcastManager
    // ==============================================================================

    public void addBroadcastListener(BroadcastListener listener) {

        // Prevent from listeners that are already added but forgot to removed
        if (!listeners.contains(listener)) {

            if (Logger.isDebugOn(LOG_LEVEL)) {
                Logger.debug(LOG_LEVEL, "Add listener " + 
                        listener.getClass().getName() + 
                        "(" + listener.hashCode() + ") with topic[" + listener.getTopic() + "]");
            }

            listeners.addElement(listener);
        }
    }

    public void removeBroadcastListener(BroadcastListener listener) {
        if (listeners != null) {
             if (Logger.isDebugOn(LOG_LEVEL)) {
                 Logger.debug(LOG_LEVEL, "Remove listener " + 
                     listener.getClass().getName() + 
                     "(" + listener.hashCode() + ")with topic[" + listener.getTopic() + "]");
             }

            listeners.removeElement(listener);
        }
    }

    /**
     * Send serial bc message.
     *
     * @param topic topic name
     * @param command command to send
     * @params properties any custom properties that you need to pass with this command.
     *              You can pass "mlp" property for multiple UDP sending and
     *              "tcp" property with comma separated receivers for sending over TCP.
     * @throws Exception when anything goes wrong
     */
    public void broadcastMessage(String topic, String command, Properties properties) throws Exception {

        // The wire format is key:value pairs, each ended by ';'. For example, topic "BS" and
        // command "UP" with no extra properties give "tpc:BS;cmd:UP;sn:<serial>;nm:<name>;". A
        // value containing ';' would be split on receipt.
        StringBuffer sb = new StringBuffer();

        // Topic
        sb.append("tpc").append(":").append(topic).append(";");

        // Command
        sb.append("cmd").append(":").append(command).append(";");

        // Panel serial number
        sb.append("sn").append(":").append(getPanelSerialNumber()).append(";");

        // Panel name
        sb.append("nm").append(":").append(getPanelFriendlyName()).append(";");

        // MLP (Run through this BS message properties)
        String key = null;
        // The first send is always made. A missing or non-numeric mlp leaves 1, and values of 0 or
        // below also send once.
        int trys = 1;
        String tpcSendProperty = null;
        if (properties != null) {

            // Save tcp property
            tpcSendProperty = properties.getProperty("tcp");

            // Keys are cast to String, so a non-String key in properties throws
            // ClassCastException. "mlp" and "tcp" control sending and are not copied into the
            // message.
            Enumeration e = properties.keys();
            while(e.hasMoreElements()) {
                key = (String)e.nextElement();

                // Parse MLP. Ignore values that are not numbers.
                if (key.equals("mlp")) {
                    try {
                        trys = Integer.parseInt(properties.getProperty(key));
                    } catch (Exception ex) {}
                } else if (key.equals("tcp")) {
                    // Continue
                } else {
                    sb.append(key).append(":").append(properties.get(key)).append(";");
                }
            }
        }

        String message = sb.toString();

        // If tcp is present, the message goes to the listed receivers over TCP, and over UDP only
        // when bje.cp.bs.udp is set.
        if (tpcSendProperty == null) {
            sendUDPMessage(message, trys);
        } else {
            sendTCPMessage(message, tpcSendProperty);
        }
    }

    public void searchLivePanels(String appType, ActivePanelsCallback callback) throws Exception {
        this.panelsManager.searchLivePanels(appType, callback);
    }

    public Vector getListeners() {
        return listeners;
    }

    public String getMyPanelName() {
        return getPanelFriendlyName();
    }

    /**
     * @return true if the given name is the friendly name of this panel
     */
    public boolean isMyPanel(String panelName) {
        if (panelName == null) {
            return false;
        }
        // Returns false when this panel's name cannot be read, since a non-null name never equals
        // null.
        String myPanel = getMyPanelName();
        return panelName.equals(myPanel);
    }

    // ==============================================================================
    // Runnable
    // ==============================================================================

    /** Receive thread */
    public void run() {
        // One buffer is reused for every packet. Data beyond 1024 bytes in a datagram is
        // discarded, and each message is copied into a String before the next receive.
        byte [] buffer = new byte[1024];
        DatagramPacket dp = null;
        String message = null;
        // deactivate() clears activated and then closes the socket. That makes receive() throw,
        // the catch swallows it, and the loop ends.
        while (activated) {
            message = null;
            try {
                dp = new DatagramPacket(buffer, buffer.length);
                socket.receive(dp);
                // Decoded with the platform default charset, matching getBytes() on the sending
                // side.
                message = new String(dp.getData(), 0, dp.getLength());
            } catch (Exception e) {}

            // If not activated or message is NULL, ignore the message
            if (activated && message != null) {
                messageReceived(dp.getAddress().getHostAddress(), message);
            }
        }
    }


    // ==============================================================================
    // EventHandler
    // ==============================================================================

    public void handleEvent(Event event) {
        String topic = event.getTopic();
        if (topic.equals("com/zennotec/fwh/wlan-up") || topic.equals("com/zennotec/fwh/lan-up")) {
            if (Logger.isDebugOn(LOG_LEVEL)) {
                Logger.debug(LOG_LEVEL, "Network UP event. Activate Broadcast service");
            }
            activate();
        } else if (topic.equals("com/zennotec/fwh/wlan-down") || topic.equals("com/zennotec/fwh/lan-down")) {
            if (Logger.isDebugOn(LOG_LEVEL)) {
                Logger.debug(LOG_LEVEL, "Network DOWN event. Deactivate Broadcast service");
            }
            deactivate();

        }
    }

    /**
     * Parses string of receivers and convert them to vector
     * @param hosts string of host exactly as they are from the bc message
     * @return parsed vector of panel names.
     */
    private Vector parseTCPReceivers(String hosts) {
        // First tokenize everything
        StringTokenizer st = new StringTokenizer(hosts, ",");
        int size = st.countTokens();

        Vector receivers = new Vector(size);
        String host = null;
        while (st.hasMoreTokens()) {
            host = st.nextToken();
            receivers.addElement(host);
        }

        return receivers;
    }

    /** Activate bc manager */
    private void activate() {
        // Repeated network-up events are harmless because activation is idempotent.
        if (activated) {
            // Already activated
            return;
        }

        // Activate multicast service
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Activating [" + multicastAddress + ":" + multicastPort + "]");
        }
        try {
            this.socket = new MulticastSocket(multicastPort);
            this.inetAddress = InetAddress.getByName(multicastAddress);
            if (this.inetAddress.isMulticastAddress()) {
                this.socket.joinGroup(inetAddress);
            }
        } catch (Exception e) {
            Logger.error(LOG_LEVEL, "BroadcastManager FAILED to activate [" + multicastAddress + ":" + multicastPort + "]", e);
            // On failure nothing is registered and activated stays false.
            return;
        }
        Logger.info(LOG_LEVEL, "BroadcastManager activated [" + multicastAddress + ":" + multicastPort + "]");
        // This must be set before the UP message, because sendUDPMessage throws when not
        // activated.
        this.activated = true;

        // Activate TCP
        this.tcpChannel = new TCPChannel(bc, this);

        // Broadcast the news
        try {
            broadcastMessage("BS", "UP", null);
        } catch (Exception e) {}

        // Create a service registration properties
        Hashtable props = new Hashtable();
        props.put("address", this.multicastAddress);
        props.put("port", new Integer(this.multicastPort));

        // Register the multicast support service in the framework
        this.reg = bc.registerService(BroadcastManager.class.getName(), this, props);

        // Start the message receiving thread
        thread = new Thread(this, "BroadcastManager [" + multicastAddress + ":" + multicastPort + "]");
        // A daemon thread, so the receive loop cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** Dectivate bc manager */
    private void deactivate() {
        if (!activated) {
            // Already de-activated
            return;
        }

        // Unregister service
        if (reg != null) {
            reg.unregister();
            reg = null;
        }

        // Close TCP connections
        if (tcpChannel != null) {
            tcpChannel.close();
            tcpChannel = null;
        }

        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Deactivating " + multicastAddress + ":" + multicastPort);
        }

        // Broadcast the news
        try {
            // The DOWN message is sent while activated is still true, since sending requires it.
            broadcastMessage("BS", "DOWN", null);
        } catch (Exception e) {}

        // activated is cleared before the socket is closed, so the receive thread's resulting
        // exception ends its loop instead of being dispatched.
        this.activated = false;
        try {
            this.socket.leaveGroup(inetAddress);
        } catch (Exception e) {
        } finally {
            try {
                this.socket.close();
            } catch (Exception e) {
                System.out.println("FIXME: FAILED to close multicast socket.");
                e.printStackTrace();
            }
        }
        this.socket = null;
        this.inetAddress = null;

        // Stop receive thread
        if (thread != null) {
            try {
                // Waits for the receive thread to leave its loop before the thread reference is
                // dropped.
                this.thread.join();
            } catch (Exception e) {}
        }
        this.thread = null;
        Logger.info(LOG_LEVEL, "BroadcastManager deactivated [" + multicastAddress + ":" + multicastPort + "]");
    }

    /**
     * Send multicast UDP serial bc message
     * @param message message to send
     * @param trys how many times to send the same message
     * @throws Exception when anything goes wrong
     */
    private void sendUDPMessage(String message, int trys) throws Exception {
        if (!activated) {
            throw new Exception("Not activated.");
        }

        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Broadcast '" + message + "'");
        }

        byte [] data = message.getBytes();
        DatagramPacket dp = new java.net.DatagramPacket(data, data.length, inetAddress, multicastPort);
        socket.send(dp);

        // Resend the message when more tries are requested, with a configurable
        // delay between the sends.
        int MULTIPLE_UDP_DELAY = Integer.getInteger("bje.cp.bs.delay", 100);
        if (trys > 1) {
            for (int i=1; i<trys; i++) {
                Thread.sleep(MULTIPLE_UDP_DELAY);
                socket.send(dp);
            }
        }
    }

    /**
     * Send TCP serial bc message
     * @param message message to send
     * @param tcpSendProperty string of receivers
     * @throws Exception when anything goes wrong
     */
    private void sendTCPMessage(String message, String tcpSendProperty) throws Exception {
        if (!activated) {
            throw new Exception("Not activated.");
        }

        // Empty entries are dropped, so "a,,b" gives [a, b]. An empty string gives no receivers
        // and no TCP sends.
        Vector receivers = parseTCPReceivers(tcpSendProperty);
        // Iterate list of receivers and send them bc
        String host = null;
        boolean ok = false;
        for (int i=0; i<receivers.size(); i++) {
            host = (String)receivers.elementAt(i);
            try {
                if (Logger.isDebugOn(LOG_LEVEL)) {
                    Logger.debug(LOG_LEVEL, "TCP Broadcast to [" + host + "] '" + message + "'"); 
                }
                tcpChannel.sendTCPMessage(host, message);
                ok = true;
            } catch (Exception e) {
                Logger.error(LOG_LEVEL, "FAILED TCP broadcast message to [" + host + 
                        "]'" + message + "'. Reason: " + e.getMessage(), e);
            }
        }

        // Optionally send the message over UDP multicast as well
        boolean sendUDP = Boolean.getBoolean("bje.cp.bs.udp");
        if (sendUDP) {
            sendUDPMessage(message, 1);
        }
    }

    /**
     * Handle a received broadcast message.
     *
     * @param senderAddress address of the sender. This is IP address.
     * @param message string message coming from the bc
     */
    protected void messageReceived(String senderAddress, String message) {
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Received [" + senderAddress + "] '" + message + "'");
        }

        // listeners is null after release(), and the packet is then dropped here.
        if (listeners == null || listeners.size() == 0) {
            // No listeners to notify. Silently ignore the UDP packages
            return;
        }

        if (!message.startsWith("tpc")) {
            // Not a broadcast message
            return;
        }

        Properties properties = parseMessage(message);
        if (properties == null) {
            return;
        }

        // Add sender address
        properties.put("snd", senderAddress);

        // Create BS event
        BroadcastEvent event = new BroadcastEvent(properties);
        notifyListeners(event);
    }

    private Properties parseMessage(String message) {
        Properties properties = new Properties();
        try {
            StringTokenizer st = new StringTokenizer(message, ";");
            while(st.hasMoreTokens()) {
                String prop = st.nextToken();

                if (prop.length() == 0) {
                    continue;
                }

                // Splits at the first ':' only, so "x:a:b" gives x="a:b". Tokens with no ':' are
                // skipped.
                int index = prop.indexOf(":");
                if (index != -1) {
                    // Add key
                    String key = prop.substring(0, index);
                    String value = prop.substring(index + 1, prop.length());
                    // Senders write a null serial or name as the text "null". Such keys are
                    // dropped, so the receiver sees no sn or nm.
                    if (value.equals("null")) {
                        // Here we just ignore all props with null value
                    } else {
                        properties.put(key, value);
                    }
                }
            }
            return properties;

        } catch (Exception e) {
            Logger.error(LOG_LEVEL, "Wrong broadcast message format '" + message + "'", e);
            return null;
        }
    }

    /**
     * Notify all listeners for the new bc event
     * @param event
     */
    private void notifyListeners(BroadcastEvent event) {
        String eventTopic = event.getTopic();
        BroadcastListener listener = null;
        String listenerTopic = null;

        // Iterate all listeners and notify those which listens
        // for the current topic
        for (int i = 0; i < listeners.size(); i++) {

            listener = (BroadcastListener) listeners.elementAt(i);
            try {
                listenerTopic = listener.getTopic();
                // Check is there any listener that listen for * topic
                if (eventTopic.equals(listenerTopic) || "*".equals(listenerTopic)) {

                    if (Logger.isDebugOn(LOG_LEVEL)) {
                        Logger.debug(LOG_LEVEL, "Notify listener " + listener.getClass().getName() + 
                            "(" + listener.hashCode() + ") with topic[" + eventTopic + "]");
                    }

                    listener.broadcastMessageReceived(event);
                }
            } catch (Exception e) {
                Logger.error(LOG_LEVEL, "Failed to notify BroadcastListener", e);
            }
        }
    }

    /**
     * Does this manager has a listener for the event with the given appType
     * @param appType valid appType - CP-FW, CP-UPNP, etc.
     * @return true if this manager has a listener for the event with the given appType
     */
    protected boolean hasListenerFor(String appType) {
        // A "*" query matches anything. A listener whose topic is "*" does not match a specific
        // appType here, since only exact equality is checked.
        if (appType.equals("*")) {
            return true;
        }
        String listenerTopic = null;
        for (int i = 0; i < listeners.size(); i++) {
            listenerTopic = ((BroadcastListener)listeners.elementAt(i)).getTopic();
            if (appType.equals(listenerTopic)) {
                return true;
            }
        }
        return false;
    }

    /** Get the panel serial number */
    private String getPanelSerialNumber() {
        // The serial number is cached only once it is non-null. A null result is looked up again
        // on the next call.
        if (this.mySerialNumber == null) {
            this.mySerialNumber = readPanelSerialNumber();
        }
        return this.mySerialNumber;
    }

    /** Return this panel friendly name obtained from the UPNP service */
    private String getPanelFriendlyName() {
        // Not cached, so a changed FRIENDLY_NAME shows up in the next message.
        return readPanelFriendlyName(upnp);
    }




    // ================================================================================
    // PRIVATE
    // ================================================================================

    /**
     * @return the panel serial number read from the Atmel handler service, or null if it is missing
     */
    private String readPanelSerialNumber() {
        ServiceReference ref = bc.getServiceReference(AtmelHandler.class.getName());
        if (ref == null) {
            return null;
        }

        AtmelHandler atmelHandler = (AtmelHandler)bc.getService(ref);
        return atmelHandler.getSerialNumber();
    }

    /**
     * Read the panel friendly name from the configurable
     * @param configurable configurable
     * @return the panel name
     */
    private String readPanelFriendlyName(CPConfigurable configurable) {
        try {
            if (configurable == null) {
                return null;
            }
            ConfigNode configNode = configurable.getConfig();
            if (configNode == null) {
                return null;
            }
            return (String) configNode.getProperty("FRIENDLY_NAME");

        } catch (Exception e) {
            // Any failure gives null, which appears as "null" in sent messages.
            return null;
        }
    }

}
