package com.zennotec.cp.sys.ncc;

/**
 * Listener listening for connection status events.
 *
 */
public interface ConnectionStatusListener {
    /**
     * Called if a connection is broken
     */
    public void connectionBroken();
}
