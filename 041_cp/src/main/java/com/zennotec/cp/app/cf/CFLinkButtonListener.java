/*
 * Asks the listener to go to the target a link button describes.
 */
package com.zennotec.cp.app.cf;

public interface CFLinkButtonListener extends CFControlFrameListener {
  public void goToLink(CFLinkButton linkButton);
}
