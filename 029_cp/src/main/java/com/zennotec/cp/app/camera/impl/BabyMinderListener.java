/*
 * Callbacks that BabyMinder implements for subscription, deactivation and peak-level events, each
 * naming a source address.
 */
package com.zennotec.cp.app.camera.impl;

/**
 * Baby minder client's listener
 */
public interface BabyMinderListener {

    public void subscribedFrom(String sourceAddress);

    public void deactivated(String address);

    public void peakLevelReachead(String sourceAddress);

}
