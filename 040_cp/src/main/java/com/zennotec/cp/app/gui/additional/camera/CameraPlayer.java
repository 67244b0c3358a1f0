package com.zennotec.cp.app.gui.additional.camera;

import com.zennotec.cp.app.gui.activator.Activator;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.dialogs.SoundManager;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraException;
import com.zalnoren.mgui.nativewm.NComponent;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Camera Player
 */
public final class CameraPlayer implements Runnable, PlayerListener {

  /**
   * One native component shared by every player created without its own; freed only by
   * disposeNative.
   */
  private static NComponent reusedNComponent;

  // to be used if there is no rtsp protocol on device
  // as a workaround will be used http protocol instead
  private final boolean NO_RTSP =
    System.getProperty("bje.cp.cam.rtsp", "true").equalsIgnoreCase("false");

  private static final String RESOURCE_KEY_ERROR_START = "Error.Camera.Start";
  private static final String RESOURCE_KEY_ERROR_SIGNAL_LOST = "Error.Camera.Signal.Lost";

  // to be informed when player starts or stops
  private CameraListener listener;

  private NetworkCameraControl camera;

  private CameraConnectionListener cameraConnectionListener;

  private String cameraName;

  private String cameraURL; // network camera player URL

  private Player mediaPlayer; // network camera player

  private VolumeControl mediaVolumeControl;

  private KPanel videoPanel; // the panel on which camera will be shown

  private NComponent nComponent; // the native component used for displaying video

  // set when camera not have microphone
  private boolean noAudio;

  // it sets defaultIsMute if this field is true,
  // otherwise it get the current value of mute
  private boolean setDefaultMute;

  // if true the camera is muted, non muted otherwise
  private boolean defaultIsMute;

  // the default volume of this camera
  private int defaultVolume;

  private boolean isVideoVisible;

  // it serializes the access of the camera player
  private Object lock;
  private boolean isStopped;
  private boolean isStarted;
  private boolean isDisposed;

  /**
   * Constructs CameraPlayer
   * @param listener camera listener
   * @param width the width of the videoPanel
   * @param height the height of the videoPanel
   */
  public CameraPlayer(final CameraListener listener, final int width, final int height, final Object lock) {
    this(listener, null, width, height, lock);
  }

  /**
   * Constructs CameraPlayer
   * @param listener camera listener
   * @param nComponent the reused native component
   * @param width the width of the videoPanel
   * @param height the height of the videoPanel
   */
  public CameraPlayer(final CameraListener listener, final NComponent nComponent, final int width, final int height, final Object lock) {
    this.listener = listener;
    this.lock = lock;
    videoPanel = new KPanel(null, "Camera Player Video Panel " + width + "x" + height);
    videoPanel.setSize(width, height);

    // Callers that pass no component share the static one, so two such players cannot display
    // video at once.
    this.nComponent = (nComponent != null) ? nComponent : getReusedNComponent();

    noAudio = false;
    isStopped = false;
    isStarted = false;
    isDisposed = false;
    isVideoVisible = true;

    cameraConnectionListener = new CameraConnectionListener(this);
  }

  private static NComponent getReusedNComponent() {
    final NComponent component;
    // Not synchronized; callers must create players from one thread.
    if (reusedNComponent == null) {
      reusedNComponent = new NComponent();
    }
    component = reusedNComponent;
    return component;
  }

  /**
   * Gets the video panel
   * @return the video panel
   */
  public KPanel getVideoPanel() {
    return videoPanel;
  }

  /**
   * Gets the camera
   * @return the camera
   */
  public NetworkCameraControl getCamera() {
    return camera;
  }

  /**
   * Show the camera when there is no audio
   * @param camera the camera
   * @param cameraName the camera name
   */
  public void showCameraNoAudio(final NetworkCameraControl camera, final String cameraName) {
    showCamera(camera, cameraName, true, false, false, 0);
  }

  /**
   * Show the camera
   * @param camera the camera
   * @param cameraName the camera name
   */
  public void showCamera(final NetworkCameraControl camera, final String cameraName, final int defaultVolume) {
    showCamera(camera, cameraName, false, false, false, defaultVolume);
  }

  /**
   * Shows the camera
   * @param camera the camera
   * @param cameraName the camera name
   * @param defaultIsMute indicates if the camera has to be initially muted
   */
  public void showCamera(final NetworkCameraControl camera,
                         final String cameraName,
                         final boolean defaultIsMute, final int defaultVolume) {
    showCamera(camera, cameraName, false, true, defaultIsMute, defaultVolume);
  }

  private void showCamera(final NetworkCameraControl camera,
                          final String cameraName,
                          final boolean noAudio, final boolean setMuteDefault, final boolean defaultIsMute, final int defaultVolume) {
    synchronized (lock) {
      if (isDisposed) {
        return;
      }

      // A previous camera is fully stopped and its listener removed before the new one is taken
      // over.
      if (this.camera != null) {
        stopPlayer();
      }

      isStopped = false;
      isStarted = false;
      this.camera = camera;
      this.cameraName = cameraName;
      this.noAudio = noAudio;
      this.setDefaultMute = setMuteDefault;
      this.defaultIsMute = defaultIsMute;
      this.defaultVolume = defaultVolume;

      // Registered even when video is hidden, so signal loss is still reported.
      camera.addConnectionStatusListener(cameraConnectionListener);

      if (isVideoVisible) {
        startCurrent();
      }
    }
  }

  private void startCurrent() {
    String urlForPlayer = null;
    try {
      urlForPlayer = camera.getVideoURL(noAudio);
    } catch (NetworkCameraException e) {
      final String msg = "Cannot get camera URL, camera: " + cameraName;
      LoggerEx.error(msg, e);
      final CameraError error = new CameraError(msg, RESOURCE_KEY_ERROR_START);
      stopPlayerAndNotifyListener(error);
      return;
    }

    if (urlForPlayer == null || urlForPlayer.length() == 0) {
      String message = "Invalid URL: " + (urlForPlayer == null ? "null" : "the length is 0");
      message += ", camera: " + cameraName;
      final CameraError error = new CameraError(message, RESOURCE_KEY_ERROR_START);
      stopPlayerAndNotifyListener(error);
      return;
    }

    if (NO_RTSP && urlForPlayer.startsWith("rtsp://")) {
      final String URL = "rtsp://";
      final String shortURL = urlForPlayer.substring(URL.length());

      String cameraIP;
      // Host is cut at the first ':' (port), else at the first '/'. With neither, indexOf gives -1
      // and substring throws, which the caller does not catch.
      int colonIndex = shortURL.indexOf(":");
      int slashIndex = (colonIndex != -1) ? colonIndex : shortURL.indexOf("/");
      cameraIP = shortURL.substring(0, slashIndex);

      urlForPlayer =
        "http://" + cameraIP + "/mjpg/video.mjpg -demuxer lavf";
    }

    isStarted = true;
    cameraURL = urlForPlayer;

    // Matched by exitLevel(6) in stopPlayer; each start must reach one stop or the sound level
    // stays entered.
    SoundManager.enterLevel(6); // it enters till camera stopping

    // starts the player in a separate thread
    Activator.exec(this, "CameraPlayer Thread - " + cameraName);
  }

  /**
   * Run for start the player.
   */
  public void run() {
    Player newMediaPlayer = null;

    try {
      synchronized (lock) {
        // Cancels a start that was stopped meanwhile or superseded by a player already running.
        if (isStopped || mediaPlayer != null) {
          return; // cancel starting
        }
        newMediaPlayer = Manager.createPlayer(cameraURL);
        newMediaPlayer.addPlayerListener(this);
        mediaPlayer = newMediaPlayer;
      }

      // realize runs outside the lock since it can block on the network; every later locked step
      // rechecks that this player is still current.
      newMediaPlayer.realize();

      final int cameraStatus = camera.getStatus();
      // Video setup is skipped when the status is 2.
      if (cameraStatus != 2) {
        Control cVideo = ((Controllable) newMediaPlayer).getControl(
            (videoControlClass == null ? (videoControlClass =
                    classForName("javax.microedition.media.control.VideoControl")) : videoControlClass).getName());

        if (!(cVideo instanceof VideoControl)) {
          final String message = "Invalid VideoControl: " + cVideo;
          synchronized (lock) {
            if (isStopped || mediaPlayer != newMediaPlayer) {
              return;
            }

            final CameraError error = new CameraError(message, RESOURCE_KEY_ERROR_START);
            stopPlayerAndNotifyListener(error);
          }
          return;
        }
        final VideoControl mediaVideoControl = (VideoControl) cVideo;

        synchronized (lock) {
          if (isStopped || mediaPlayer != newMediaPlayer) {
            return;
          }

          // a hidden panel stops the player but keeps the camera
          if (!videoPanel.isVisible()) {
            stopPlayer(false);
            return;
          }

          final int width = videoPanel.getWidth();
          final int height = videoPanel.getHeight();
          NComponent theNComponent = nComponent;
          // Bounds are set off by one and back, and visibility toggled, to make the native
          // component take the new position.
          theNComponent.setBounds(1, 0, width, height);
          videoPanel.add(theNComponent);
          theNComponent.setBounds(0, 0, width, height);
          theNComponent.setVisible(false);
          theNComponent.setVisible(true);

          mediaVideoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, theNComponent);
        }
      }

      newMediaPlayer.prefetch();

      final int state = newMediaPlayer.getState();
      // prefetch may already have started the stream; start is called only when it has not.
      if (state == Player.STARTED) {
        // the player is started
      } else {
        newMediaPlayer.start();
      }
    } catch (Throwable t) {
      synchronized (lock) {
        // Errors from a stale or cancelled start are dropped without notifying the listener.
        if (isStopped || mediaPlayer != newMediaPlayer) {
          return;
        }
        String message = t.getMessage();
        message = message != null ? message : "Camera player can not be started";
        LoggerEx.error(message, t);

        final CameraError error = new CameraError(message, RESOURCE_KEY_ERROR_START);
        stopPlayerAndNotifyListener(error);
      }
    }
  }

  // it is called from another thread
  protected void connectionBroken() {
    synchronized (lock) {
      // A lost connection after a stop must not report a second stop.
      if (isStopped) {
        return; // already stopped
      }

      stopPlayerAndNotifyListener(new CameraError("Camera signal lost", RESOURCE_KEY_ERROR_SIGNAL_LOST));
    }
  }

  private void stopPlayerAndNotifyListener(final CameraError errorMessage) {
    stopPlayer(true);
    listener.cameraStopPerformed(this, errorMessage);
  }

  /**
   * Stops the player
   */
  public void stopPlayer() {
    stopPlayer(true);
  }

  private void stopPlayer(final boolean toRemoveCamera) {
    synchronized (lock) {
      // A repeat call only detaches the camera if the first call kept it.
      if (isStopped) {
        // can be called two times
        if (camera != null && toRemoveCamera) {
          removeCamera();
        }
        return;
      }
      isStopped = true;
      final boolean wasStarted = isStarted;
      isStarted = false;

      if (mediaPlayer != null) {
        // The listener is removed first so close does not deliver CLOSED back into playerUpdate.
        if (mediaPlayer.getState() != Player.CLOSED) {
          mediaPlayer.removePlayerListener(this);
        }
        try {
          mediaPlayer.close();
        } catch (Throwable e) {
          // it is already stopped or unrealized
        }
        mediaPlayer = null;
      }

      mediaVolumeControl = null;
      videoPanel.removeAll();

      if (camera != null) {
        try {
          // Failures here are logged only; the rest of the stop still runs.
          camera.stopTransmitting();
        } catch (NetworkCameraException e) {
          LoggerEx.error(e.getMessage(), e);
        }
        if (toRemoveCamera) {
          removeCamera();
        }
      }

      if (wasStarted) {
        SoundManager.exitLevel(6);
      }
    }
  }

  private void removeCamera() {
    camera.removeConnectionStatusListener(cameraConnectionListener);
    camera = null;
  }

  /**
   * This way the player prepares to dispose.
   */
  public void dispose() {
    synchronized (lock) {
      // Later showCamera and setVideoVisible calls return early; the player itself is not stopped
      // here.
      isDisposed = true;
      videoPanel = null;
      nComponent = null;
    }
  }

  /**
   * Resumes the sounds.
   */
  public void resumeSound() {
    synchronized (lock) {
      if (isStopped) {
        return; // not should be resumed
      }
      // Reenters the sound level while running, presumably after it was left from outside.
      SoundManager.enterLevel(6);
    }
  }

  /**
   * Sets the mute
   * @param isMute the mute
   */
  public void setMute(final boolean isMute) {
    // Null until the STARTED event supplies a volume control; calls before that are ignored.
    if (mediaVolumeControl != null) {
      mediaVolumeControl.setMute(isMute);
    }
  }

  /**
   * Sets the volume level
   * @param level the level in range 0-100
   */
  public void setLevel(final int level) {
    if (mediaVolumeControl != null) {
      mediaVolumeControl.setLevel(level);
    }
  }

  /**
   * Disposes the common native component.
   */
  public static void disposeNative() {
    if (reusedNComponent != null) {
      reusedNComponent.dispose();
      reusedNComponent = null;
    }
  }

  public void playerUpdate(final Player player, final String event, final Object eventData) {
    if (event.equals(PlayerListener.STOPPED) ||
        event.equals(PlayerListener.STOPPED_AT_TIME) ||
        event.equals(PlayerListener.END_OF_MEDIA) ||
        event.equals(PlayerListener.DEVICE_UNAVAILABLE) ||
        event.equals(PlayerListener.ERROR) ||
        event.equals(PlayerListener.CLOSED)) {
      synchronized (lock) {
        // Events from a closed or replaced player are ignored.
        if (isStopped || player != mediaPlayer) {
          return; // not valid player
        }
        stopPlayerAndNotifyListener(new CameraError("Camera signal lost", RESOURCE_KEY_ERROR_SIGNAL_LOST));
      }
    } else if (event.equals(PlayerListener.STARTED)) {
      VolumeControl newMediaVolumeControl = null;
      // The volume control is fetched outside the lock; the result is used only if no stop
      // happened meanwhile.
      Player tmp = mediaPlayer;
      if (tmp != null && !noAudio) {
        try {
          Control cVolume = ((Controllable) tmp).getControl(
              (volumeControlClass == null ? (volumeControlClass =
                    classForName("javax.microedition.media.control.VolumeControl")) : volumeControlClass).getName());
          if (cVolume instanceof VolumeControl) {
            newMediaVolumeControl = (VolumeControl) cVolume;
            newMediaVolumeControl.setLevel(defaultVolume);
            if (setDefaultMute) {
              newMediaVolumeControl.setMute(defaultIsMute);
            }
          } else if (cVolume != null) {
            LoggerEx.error("Invalid VolumeControl: " + cVolume);
          }
        } catch (Throwable t) {
          // volume control isn't exist and can't be used
        }
      }

      synchronized (lock) {
        if (isStopped) {
          return; // the start is cancelled or player has been stopped during camera started
        }
        mediaVolumeControl = newMediaVolumeControl;
        // Without a requested default, a missing volume control counts as muted.
        final boolean isMute = (setDefaultMute) ? defaultIsMute : (mediaVolumeControl == null || mediaVolumeControl.isMuted());
        listener.cameraStartPerformed(this, mediaVolumeControl != null, isMute, defaultVolume);
      }
    }
  }

  public void setVideoVisible(final boolean isVisible) {
    synchronized (lock) {
      if (isDisposed || isVideoVisible == isVisible) {
        return;
      }

      isVideoVisible = isVisible;
      videoPanel.setVisible(isVisible);

      if (isVisible && videoPanel.isShowing() && !isStarted && camera != null) {
        // Start is attempted only when showing, not started and a camera is still held.
        isStopped = false; // reset isStopped if it was already set to true
        startCurrent();
      }
    }
  }

  static Class videoControlClass;

  static Class volumeControlClass;

  /**
   * Turns a missing class into an Error, so the callers' Throwable handlers catch it.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
