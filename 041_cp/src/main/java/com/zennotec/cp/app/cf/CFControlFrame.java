/*
 * Base contract for controls: an enabled flag and listener registration.
 */
package com.zennotec.cp.app.cf;

public interface CFControlFrame {
  public boolean isEnabled();

  public void addListener(CFControlFrameListener cfListener);

  public void removeListener(CFControlFrameListener cfListener);
}
