package com.zennotec.cp.sys.bc;

/**
 * Receives the outcome of a search for live panels; the array holds RemoteCP entries.
 */
public interface ActivePanelsCallback {
    /**
     * Method called when all active CP's have been found.
     * 
     * @param panels
     *            Array of RemoteCP objects found active
     */
    public void activePanels(RemoteCP[] panels);

}
