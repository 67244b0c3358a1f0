package com.zennotec.cp.sys.bc;

import java.util.Properties;

/**
 * A broadcast message read from the network: the properties parsed from the message, with the
 * sender address added under the "snd" key.
 */
public class BroadcastEvent {

    /**
     * The properties object is kept as passed in, not copied, so later changes to it show through
     * every getter.
     */
    private Properties properties;

    /**
     * Creates an event from the parsed message properties.
     * 
     * @param properties
     *            key/value pairs of the message, keyed as in BroadcastManager
     */
    public BroadcastEvent(Properties properties) {
        // properties must not be null, because each getter dereferences it.
        this.properties = properties;
    }

    /**
     * @return the topic of the message
     */
    public String getTopic() {
        return getProperty(BroadcastManager.TOPIC_KEY);
    }

    /**
     * @return the command of the message
     */
    public String getCommand() {
        return getProperty(BroadcastManager.COMMAND_KEY);
    }

    /**
     * @return the IP address of the sending panel
     */
    public String getSenderAddress() {
        return getProperty(BroadcastManager.SENDER_ADDRESS_KEY);
    }

    /**
     * @return the serial number of the sending panel, or null if it sent none
     */
    public String getSerialNumber() {
        return getProperty(BroadcastManager.SERIAL_NUMBER_KEY);
    }

    /**
     * @return the friendly name of the sending panel, or null if it sent none
     */
    public String getPanelName() {
        return getProperty(BroadcastManager.PANEL_NAME_KEY);
    }

    /**
     * Gets a property of the message
     * 
     * @param key
     *            the property key
     * @return the value, or null if the message has no such property
     */
    public String getProperty(String key) {
        // Properties.getProperty also returns null for a value that is not a String, and falls
        // back to the object's default properties when the key is absent.
        return properties.getProperty(key);
    }
}
