/*
 * Base listener that is told when a control frame's enabled flag changes.
 */
package com.zennotec.cp.app.cf;

public interface CFControlFrameListener {
  public void setEnabled(CFControlFrame controlFrame, boolean enabled);
}
