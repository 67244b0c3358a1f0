/*
 * Plays a camera stream through a media Player on a background thread and draws its video into one
 * native component that all instances share and place in the given panel. run creates, realizes,
 * attaches video to and starts the player. playerUpdate reports the player's stop and failure
 * events to the GUI as errors; on a start event it applies the default volume and tells the GUI
 * whether volume can be controlled. All state sits behind a lock object from the caller:
 * stopPlayer sets a stopped flag under it, and each later step of run and playerUpdate checks that
 * flag before touching the GUI. disposeNative releases the shared component, and the next
 * constructor call creates a new one.
 */
package com.zennotec.cp.app.camera.impl.gui;

import com.zennotec.cp.app.camera.impl.Logger;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.nativewm.NComponent;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * This class is responsible for all player operations on camera.
 */
public class CameraPlayer implements Runnable, PlayerListener {

    /**
     * Created by the first constructor call and released only by disposeNative.
     */
    private static NComponent nComponent;
    private BaseCameraGUI cameraGUI;
    private String cameraURL;
    /**
     * Assigned under the lock so that stopPlayer can reach and close the player while run is still
     * working on it outside the lock.
     */
    private Player mediaPlayer;
    /**
     * Set only when a STARTED event arrives; until then setMute and setLevel do nothing.
     */
    private VolumeControl mediaVolumeControl;
    private KPanel videoPanel;
    private int defaultVolume;
    private Object lock;
    /**
     * Set to true only by stopPlayer and never reset, so a stopped instance cannot be restarted.
     */
    private boolean isStopped;

    /**
     * Constructor.
     *
     * @param cameraGUI Application GUI.
     * @param cameraURL URL of the camera.
     * @param videoPanel Panel for video.
     * @param defaultVolume Default volume level.
     * @param lock Lock object.
     */
    public CameraPlayer(final BaseCameraGUI cameraGUI, String cameraURL,
            KPanel videoPanel, int defaultVolume, Object lock) {
        this.cameraGUI = cameraGUI;
        this.cameraURL = cameraURL;
        this.videoPanel = videoPanel;
        this.defaultVolume = defaultVolume;
        this.lock = lock;
        isStopped = false;
        // create native component for video only once
        if (nComponent == null) {
            nComponent = new NComponent();
        }
    }

    /**
     * Performs camera playing in a separate thread.
     */
    public void run() {
        try {
            Player player;
            // If stopPlayer already ran, no player is created at all.
            synchronized (lock) {
                if (isStopped) {
                    return;
                }
                // create player and add listener
                player = Manager.createPlayer(cameraURL);
                player.addPlayerListener(this);
                mediaPlayer = player;
            }
            // realize the player
            player.realize();
            Control control = ((Controllable) player).getControl(
                    VideoControl.class.getName());
            if (control instanceof VideoControl) {
                VideoControl mediaVideoControl = (VideoControl) control;
                synchronized (lock) {
                    if (isStopped) {
                        return;
                    }
                    // A hidden panel stops the current camera instead of attaching video.
                    if (!videoPanel.isVisible()) {
                        cameraGUI.stopCurrent();
                        return;
                    }
                    // initializes and adds the native component
                    nComponent.setBounds(100, 0, 320, 240);
                    // The component gets its bounds before it is added and is placed at the origin
                    // afterwards, then hidden and shown so that it is displayed again.
                    videoPanel.add(nComponent);
                    // set real size
                    nComponent.setBounds(0, 0, 320, 240);
                    // re-show native component
                    nComponent.setVisible(false);
                    nComponent.setVisible(true);
                    // Binding the video while holding the lock keeps stopPlayer's removeAll from
                    // interleaving with the add above.
                    mediaVideoControl.initDisplayMode(1, nComponent);
                }
                // prefetch the player
                player.prefetch();
                // Start is skipped if the player already reports STARTED; the STARTED event then
                // reaches playerUpdate, which reports the start to the GUI.
                int state = player.getState();
                if (Player.STARTED != state) {
                    // start playing
                    player.start();
                }
            } else {
                // error occurs
                String message = "Invalid VideoControl: " + control;
                // Reached when the control is null or of another type; the message carries its
                // string form.
                synchronized (lock) {
                    if (isStopped) {
                        return;
                    }
                    cameraGUI.stopCurrent();
                    cameraGUI.cameraErrorPerformed(message);
                }
            }
        } catch (Throwable t) {
            // Catches every failure, including a bad URL in createPlayer, but reports it only if
            // no stop was requested; a null message is replaced by a default text.
            synchronized (lock) {
                if (!isStopped) {
                    String message = t.getMessage();
                    message = message != null ? message
                            : "Camera player can not be started";
                    Logger.error(message, t);
                    cameraGUI.stopCurrent();
                    cameraGUI.cameraErrorPerformed(message);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        // Any of these six events stops the current camera and signals an error, including a plain
        // STOPPED; after stopPlayer the flag check keeps this silent.
        if (event.equals(PlayerListener.STOPPED)
                || event.equals(PlayerListener.STOPPED_AT_TIME)
                || event.equals(PlayerListener.END_OF_MEDIA)
                || event.equals(PlayerListener.DEVICE_UNAVAILABLE)
                || event.equals(PlayerListener.ERROR)
                || event.equals(PlayerListener.CLOSED)) {
            synchronized (lock) {
                if (!isStopped) {

                    cameraGUI.stopCurrent();
                    cameraGUI.cameraErrorPerformed();

                }
            }
        } else if (event.equals(PlayerListener.STARTED)) {
            VolumeControl volumeControl = null;
            // The field is read once into a local because stopPlayer may clear it at any time; the
            // volume lookup runs outside the lock.
            Player player1 = mediaPlayer;
            if (player1 != null) {
                try {
                    Control vcontrol = ((Controllable) player1).getControl(
                            VolumeControl.class.getName());
                    if (vcontrol instanceof VolumeControl) {
                        volumeControl = (VolumeControl) vcontrol;
                        // Any exception here is ignored, and volumeControl keeps whatever it held
                        // before.
                        volumeControl.setLevel(defaultVolume);
                    } else if (vcontrol != null) {
                        Logger.error("Invalid VolumeControl: " + vcontrol);
                    }
                } catch (Throwable e) {
                }
            }
            synchronized (lock) {
                if (!isStopped) {
                    mediaVolumeControl = volumeControl;
                    // Without a volume control the GUI is told the camera is muted, e.g.
                    // cameraStarted(false, true, defaultVolume).
                    boolean isMuted = mediaVolumeControl == null
                            || mediaVolumeControl.isMuted();
                    cameraGUI.cameraStarted(mediaVolumeControl != null, isMuted, defaultVolume);
                }
            }
        }
    }

    /**
     * Stops the player.
     */
    public void stopPlayer() {
        synchronized (lock) {
            // Set first, so any callback waiting on the lock sees it and returns without touching
            // the fields cleared below.
            isStopped = true;
            // release streams
            if (mediaPlayer != null) {
                if (Player.CLOSED != mediaPlayer.getState()) {
                    mediaPlayer.removePlayerListener(this);
                }
                try {
                    // Close failures are ignored and the field is cleared anyway.
                    mediaPlayer.close();
                } catch (Throwable e) {
                }
                mediaPlayer = null;
            }
            mediaVolumeControl = null;
            if (videoPanel != null) {
                // Removes the native component along with everything else in the panel; later
                // callbacks never use the nulled GUI or panel because each checks isStopped first.
                videoPanel.removeAll();
            }
            videoPanel = null;
            cameraGUI = null;
        }
    }

    /**
     * Sets mute on camera.
     *
     * @param mute <code>true</code> to set mute <code>false</code>
     * otherwise.
     */
    public void setMute(boolean mute) {
        if (mediaVolumeControl != null) {
            mediaVolumeControl.setMute(mute);
        }
    }

    /**
     * Sets volume of camera.
     *
     * @param volume Volume to set.
     */
    public void setLevel(int volume) {
        if (mediaVolumeControl != null) {
            mediaVolumeControl.setLevel(volume);
        }
    }

    /**
     * Releases native component.
     */
    public static void disposeNative() {
        // Repeated calls do nothing once the component is released.
        if (nComponent != null) {
            nComponent.dispose();
            nComponent = null;
        }
    }
}
