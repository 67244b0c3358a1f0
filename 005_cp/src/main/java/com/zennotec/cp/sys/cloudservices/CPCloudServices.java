package com.zennotec.cp.sys.cloudservices;

/**
 * Contract for a connection to a managed service; state is reported as one of the STATUS_ int
 * constants below, and changes are pushed to registered ConnectionListener instances.
 */
public interface CPCloudServices {

    /**
     * Connection states to the managed service.
     */
    int STATUS_UNDEFINED = -1;
    
    /**
     * Zero means connected, so a zero or default int is not a "no state" value; STATUS_UNDEFINED
     * is -1.
     */
    int STATUS_CONNECTED = 0;
    
    int STATUS_CONNECTING = 1;
    
    int STATUS_DISCONNECTED = 2;
    
    /**
     * Return the connection status.
     * @return The connection status.
     */
    public int getStatus();
    
    /**
     * Add a connection listener to the list. 
     */
    public void addConnectionListener(ConnectionListener listener);
    /**
     * Remove a connection listener.
     */
    public void removeConnectionListener(ConnectionListener listener);
    
    /**
     * Open a connection to the service.
     */
    public void connect();
    
    /**
     * Disconnect from the service.
     */
    public void disconnect();
}
