package com.zennotec.cp.app.philipshue;

/**
 * Receives the bridges a manual search found (an empty array when none).
 */
public interface SearchResultHandler {

    /**
     * Called once per search, after every host has been tried.
     */
    public void searchResult(PhilipsHueBridge[] foundBridges);
}
