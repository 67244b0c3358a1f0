package com.zennotec.cp.app.philipshue;

/**
 * The Philips Hue bridges of the panel (CP-PHILIPSH): the configured bridges with their light
 * bulbs, and the manual search for bridges on the network.
 */
public interface PhilipsHueBridgeApp {

    /**
     * @return the configured bridges, in the order of their configuration
     */
    public PhilipsHueBridge[] getConfiguredBridges();

    /**
     * Puts a found bridge in the place of a configured one.
     */
    public void overwriteBridge(PhilipsHueBridge oldBridge, PhilipsHueBridge newBridge);

    /**
     * Searches the network for bridges and hands the bridges found to the handler.
     */
    public void performManualBridgeSearch(SearchResultHandler handler);
}
