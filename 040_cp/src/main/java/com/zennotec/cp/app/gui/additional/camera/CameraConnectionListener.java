/*
 * Hands a camera's broken-connection notice to the owning CameraPlayer, running its
 * connectionBroken handler on a new Activator thread instead of the notifying thread.
 */
package com.zennotec.cp.app.gui.additional.camera;

import com.zennotec.cp.app.gui.activator.Activator;
import com.zennotec.cp.sys.ncc.ConnectionStatusListener;

/**
 * It is listens the camera connection
 */
class CameraConnectionListener implements ConnectionStatusListener, Runnable {
  private CameraPlayer player;

  CameraConnectionListener(final CameraPlayer player) {
    this.player = player;
  }

  public void connectionBroken() {
    // The notifier returns at once; the stop and listener callback happen later in run().
    Activator.exec(this, "CameraPlayer.ConnectionStatusListener Thread");
  }

  public void run() {
    player.connectionBroken();
  }
}
