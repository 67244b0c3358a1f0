package com.zennotec.cp.sys.cloudservices;

/**
 * Receives state changes and exceptions from a CPCloudServices implementation; newState carries a
 * STATUS_ constant, not an enum, so unknown values must be tolerated.
 */
public interface ConnectionListener {

    /**
     * Called by the connection service provider when the connection state has 
     * changed.
     * @param newState  One of the STATUS_ values defined in CPCloudServices.
     */
    public void     connectionStateChanged(int newState);
    
    /**
     * Called when an exception occurs in the connection handling.
     * @param e  The exception.
     */
    public void     connectionStateException(Exception e);

}
