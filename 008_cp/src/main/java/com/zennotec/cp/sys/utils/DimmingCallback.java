/*
 * Receives each new absolute level, 0 to 100, during a dimming run.
 */
package com.zennotec.cp.sys.utils;

public interface DimmingCallback {

    public void handleNewValue(int relativeValue);
}
