package com.zennotec.cp.sys.bc;

import java.util.Properties;
import java.util.Vector;

/**
 * This class connects control panels and application components together.
 * 
 */
public interface BroadcastManager {

    /**
     * Short property keys used in broadcast messages; each pair is written as key, colon, value.
     */
    public static final String TOPIC_KEY = "tpc";
    public static final String COMMAND_KEY = "cmd";
    public static final String SENDER_ADDRESS_KEY = "snd";
    public static final String SERIAL_NUMBER_KEY = "sn";
    public static final String PANEL_NAME_KEY = "nm";
    public static final String SEND_MULTIPLE_KEY = "mlp";
    public static final String TCP_SEND_KEY = "tcp";

    /**
     * Key and value are split by a colon and properties by a semicolon, so neither should appear
     * inside a key or value.
     */
    public static final String KEY_VALUE_SEPARATOR = ":";
    public static final String PROPERTY_SEPARATOR = ";";

    /**
     * Adds a new BroadcastListener to the manager - messages addressed to the
     * listener's topic will be handled here.
     * 
     * @param listener
     *            the broadcast listener
     */
    public void addBroadcastListener(BroadcastListener listener);

    /**
     * Removes the BroadcastListener from this manager.
     * 
     * @param listener
     *            the broadcast listener
     */
    public void removeBroadcastListener(BroadcastListener listener);

    /**
     * Broadcast a message to the specified topic with the
     * specified command and associated properties.
     * 
     * @param topic
     * @param command
     * @param properties
     */
    public void broadcastMessage(String topic, String command, Properties properties)
            throws Exception;

    /**
     * Searches for all active CPs, and returns the list in the callback
     * 
     * @param topic
     *            topic to search for
     * @param callback
     *            called when all active panels have been found
     */
    public void searchLivePanels(String topic, ActivePanelsCallback callback)
            throws Exception;

    /**
     * Gets the list of configured BroadcastListeners - Vector<BroadcastListener>
     *
     * @return the configured list of BroadcastListeners
     */
    public Vector getListeners();

    /**
     * Returns true if this is us, false if not
     * 
     * @return boolean if this is us
     */
    public boolean isMyPanel(String friendlyName);

    /**
     * Gets the name of this machine CP
     * 
     * @return this CP name
     */
    public String getMyPanelName();
}
