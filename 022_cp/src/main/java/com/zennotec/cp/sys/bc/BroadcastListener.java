package com.zennotec.cp.sys.bc;

/**
 * A listener is matched to incoming events by the string its getTopic returns.
 */
public interface BroadcastListener { 

    /**
     * Gets the topic that this listener listens for
     * 
     * @return the topic
     */
    public String getTopic();

    /**
     * When an event is read from the network, it is passed to this method.
     * 
     * @param event
     *            Event to process
     */
    public void broadcastMessageReceived(BroadcastEvent event);

}
