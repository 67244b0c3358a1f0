package com.zennotec.cp.app.gui.additional.camera;

/**
 * It is listening the camera start/stop state.
 * All user interface action (repaint panel for example) when the stopped/started state of the
 * camera changes must be in this listener.
 */
public interface CameraListener {

  /**
   * The camera is started
   * @param player the player
   * @param hasAudio has audio
   */
  public void cameraStartPerformed(final CameraPlayer player, final boolean hasAudio, final boolean isMute, final int defaultVolume);

  /**
   * The camera is stopped
   * @param player the player
   * @param error the error message
   */
  public void cameraStopPerformed(final CameraPlayer player, final CameraError error);
}
