/*
 * Receives the new value of one area of a value display.
 */
package com.zennotec.cp.app.cf;

public interface CFValueDisplayListener extends CFControlFrameListener {
  public void valueUpdated(CFValueDisplay valueDisplay, int area, Object value);
}
