/*
 * Base for views that show a call's video: one main player (352x288) and one player for extra
 * network cameras (320x240), held in static fields, so every instance shares them, built by the
 * first view constructed and torn down by any instance's dispose. showCamera(DESSession) starts
 * the main stream when the session changes, and showCamera(NetworkCameraControl) hides it and
 * plays the chosen camera without audio on the second player. Static flags isPlaying,
 * isShowingVideo and shouldShowVideo link these calls, so a showVideoWindow request made before
 * playback is applied at the next session start. Full screen is toggled by a mouse press, only
 * while the main player plays. A one-second countdown label calls guiListener.timeOver at zero,
 * and start/stop events from the main player go to registered camera listeners.
 */
package com.zennotec.cp.app.des.panels;

import com.zennotec.cp.app.des.Activator;
import com.zennotec.cp.app.des.GUIEventListener;
import com.zennotec.cp.app.des.Localizator;
import com.zennotec.cp.app.des.Logger;
import com.zennotec.cp.app.des.ViewManager;
import com.zennotec.cp.app.gui.additional.camera.CameraError;
import com.zennotec.cp.app.gui.additional.camera.CameraListener;
import com.zennotec.cp.app.gui.additional.camera.CameraPlayer;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.sys.des.DESSession;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.nativewm.NComponent;

import java.util.Vector;

/**
 * Subclasses supply only getVolumeLevel; every player, panel and playback flag is static, so all
 * subclass instances share one player pair and one full-screen state.
 */
public abstract class CameraView extends BasicView implements CameraListener {
    protected static CameraPlayer   player;
    protected static KPanel         videoPanel;
    protected static CameraPlayer   additionalCameraPlayer;
    protected static KPanel         additionalVideoPanel;
    private   static boolean        isFullScreen = false;
    private   static MouseListener  videoMouseListener;
    /**
     * Transparent 800x480 overlay placed on the palette layer in full screen, where it takes the
     * mouse presses instead of the native video component.
     */
    private   static KPanel         fullSizePanel = null;
    protected static DESSession     currentSession;
    protected static NetworkCameraControl currentCamera;
    private   KLabel                timerLabel;
    protected KLabel                imageLabel;
    protected boolean               hasAdditionalCameras;
    private   Timer                 timer;
    private   long                  remainingTime;
    private static final Object     lock = new Object();
    private static final Object     additionalLock = new Object();
    /**
     * Shared by all instances; duplicates are kept out by addCameraListener.
     */
    private static Vector           listeners = new Vector();
    private static final int        VIDEO_WIDTH = 352;
    private static final int        VIDEO_HEIGHT = 288;
    private static int              panelX;
    private static int              panelY;
    /**
     * Set by showCamera(DESSession) on a session change; cleared only when
     * stopPlayer(CameraPlayer) is given the main player.
     */
    private static boolean          isPlaying = false;
    private static boolean          isShowingVideo = false;
    /**
     * Pending request from showVideoWindow made while nothing plays; consumed at the next session
     * start.
     */
    private static boolean          shouldShowVideo = false;

    protected CameraView(GUIEventListener guiListener, Localizator localizator) {
        super(guiListener, localizator);

        // Only the first view built, or the first after a dispose, creates the main player, and
        // that instance becomes its CameraListener.
        if (player == null || videoPanel == null) {
            player = new CameraPlayer(this, ViewManager.getNComponent(), 
                    VIDEO_WIDTH, VIDEO_HEIGHT, lock);
            videoPanel = player.getVideoPanel();

            fullSizePanel = new KPanel(null, "DES-FullSizePanel");
            fullSizePanel.setBounds(0, 0, 800, 480);
            fullSizePanel.setOpaque(false);

            videoMouseListener = new MouseListener() {
                public void mouseEntered(MouseEvent e) {}
                public void mouseExited(MouseEvent e) {}
                public void mousePressed(MouseEvent e) {
                    // setFullScreen returns at once unless the main player is playing, so presses
                    // before playback do nothing.
                    setFullScreen(!isFullScreen);
                }
                public void mouseReleased(MouseEvent e) {}
                public void mouseClicked(MouseEvent e) {}
            };

            panelX = 191;
            panelY = 58;
            // Centres the video horizontally between x=191 and x=597: (597 - 191 - 352) / 2 + 191
            // = 27 + 191 = 218, giving (218, 58).
            videoPanel.setLocation((597 - panelX - VIDEO_WIDTH) / 2 + panelX, panelY);
        }
        
        if (additionalCameraPlayer == null || additionalVideoPanel == null) {
            // The second player gets no native component and starts hidden.
            additionalCameraPlayer = new CameraPlayer(this, null,
                    320, 240, additionalLock);
            additionalVideoPanel = additionalCameraPlayer.getVideoPanel();
            additionalCameraPlayer.setVideoVisible(false);
            additionalVideoPanel.setLocation(234, 80);
        }

        timerLabel = new KLabel("");
        timerLabel.setBounds(199, 27, 390, 27);
        timerLabel.setHorizontalAlignment(4);
        add(timerLabel);
        
        imageLabel = new KLabel();
        // Copies the video panel's bounds as they are at construction, so a still image covers the
        // same spot as the video.
        imageLabel.setBounds(videoPanel.getBounds());
        imageLabel.setBackgroundImageDrawStyle(3);
        imageLabel.setVisible(false);
        add(imageLabel);
    }
    
    /**
     * Because the players and panels are static, disposing any instance stops and frees them for
     * every view; nulling them lets the next constructor rebuild them. The mouse listener is
     * detached before the player stops.
     */
    public void dispose() {
        currentSession = null;
        currentCamera = null;

        this.stopTimer();
        timer = null;

        if (player != null) {
            ViewManager.getNComponent().removeMouseListener(videoMouseListener);
            stopPlayer(player);
            player.dispose();
            player = null;
        }

        if (videoPanel != null) {
            videoPanel.dispose();
            videoPanel = null;
        }
        
        if (fullSizePanel != null) {
            fullSizePanel.dispose();
            fullSizePanel = null;
        }

        if (additionalCameraPlayer != null) {
            additionalCameraPlayer.stopPlayer();
            additionalCameraPlayer.dispose();
            additionalCameraPlayer = null;
        }

        if (additionalVideoPanel != null) {
            additionalVideoPanel.dispose();
            additionalVideoPanel = null;
        }

        if (timerLabel != null) {
            timerLabel.dispose();
            timerLabel = null;
        }
        
        if (imageLabel != null) {
            imageLabel.dispose();
            imageLabel = null;
        }
        
        // Clears the shared list, so listeners registered through other instances are dropped too.
        listeners.clear();
        super.dispose();
    }

    public static synchronized void setFullScreen(boolean isFullScreen) {
        setFullScreen(isFullScreen, false);
    }

    /**
     * Returns without change if already in the requested mode or nothing plays. The flag is set
     * before the desktop check, so with no current desktop the mode flips without any layout
     * change. With isInit the panel and native component are not resized on entry and the mouse
     * listener is not re-attached.
     */
    public static synchronized void setFullScreen(boolean isFullScreen, boolean isInit) {
        if (CameraView.isFullScreen == isFullScreen || !isPlaying) {
            return;
        }
        CameraView.isFullScreen = isFullScreen;
        Env env = Env.getShared();
        Desktop desktop = env.getCurrentDesktop();
        if (desktop == null) {
            return;
        }
        NComponent ncomp = ViewManager.getNComponent();
        if (isFullScreen) {
            if (!isInit) {
                videoPanel.setBounds(-6, 0, 800, 480);
                Activator.switchFullScreenMode(false, false);
                ncomp.setBounds(0, 0, 800, 480);
            }
            desktop.getRootPane().getLayeredPane().add(fullSizePanel, 
                    PComponent.PALETTE_LAYER);
            desktop.getRootPane().setFlag(15, true);
        } else {
            desktop.getRootPane().getLayeredPane().remove(fullSizePanel);
            desktop.getRootPane().setFlag(15, false);
            // Restores the windowed position (218, 58) and size 352x288.
            videoPanel.setBounds((597 - panelX - VIDEO_WIDTH) / 2 + panelX, panelY, VIDEO_WIDTH, VIDEO_HEIGHT);
            // The native component is resized only while it is on screen.
            if (ncomp.isShowing()) {
                ncomp.setBounds(0, 0, VIDEO_WIDTH, VIDEO_HEIGHT);
            }
            Activator.switchFullScreenMode(true, true);
        }
        if (isInit) {
            return;
        }
        // Moves the press listener to whichever component is now in front: the overlay in full
        // screen, the native component otherwise.
        setMouseListener(true);
    }
    
    /**
     * Removes the listener from both targets first, so it is never attached twice or left on the
     * wrong one; with add false it is only detached.
     */
    public static synchronized void setMouseListener(boolean add) {
        if (!isPlaying) {
            return;
        }
        ViewManager.getNComponent().removeMouseListener(videoMouseListener);
        fullSizePanel.removeMouseListener(videoMouseListener);
        if (add) {
            if (isFullScreen) {
                fullSizePanel.addMouseListener(videoMouseListener);
            } else {
                ViewManager.getNComponent().addMouseListener(videoMouseListener);
            }
        }
    }
    
    public void showImage() {
        // The image shows only when the main video is not being shown.
        imageLabel.setVisible(!isShowingVideo);
    }
    
    public void hideImage() {
        imageLabel.setVisible(false);
    }
    
    public boolean hasAdditionalCameras() {
        return hasAdditionalCameras;
    }

    public void setAdditionalCameras(boolean val) {
        hasAdditionalCameras = val;
    }
    
    public void showCamera(DESSession session) {
        this.showCamera(session, getVolumeLevel());
    }

    /**
     * Identity comparison: a different session object restarts the main player even for the same
     * peer. The same session only matters when a network camera is active, in which case the view
     * switches back to the main video.
     */
    public void showCamera(DESSession session, int volume) {
        if (Logger.isDebugOn()) {
            Logger.debug("show main camera, player: " + player);
        }
        // The panel is shared, so it is added to this view only if it is not yet one of its
        // children.
        if (getComponentIndex(videoPanel) == -1) {
            add(videoPanel);
            if (Logger.isDebugOn()) {
                Logger.debug("move video panel");
            }
        }
        if (currentSession != session) {
            if (Logger.isDebugOn()) {
                Logger.debug("changed session, reinit player");
            }
            stopPlayer(player);
            // Applies and consumes any pending show request: isShowingVideo takes shouldShowVideo,
            // which is reset below.
            player.setVideoVisible(isShowingVideo = shouldShowVideo);
            if (Logger.isDebugOn()) {
                Logger.debug("camera volume: " + volume);
                Logger.debug("video visible: " + (isShowingVideo = shouldShowVideo));
            }
            player.showCamera(session.getDESMedia(), session.getPeerIP(), volume);
            currentSession = session;
            // The new session starts with no network camera selected.
            currentCamera = null;
            shouldShowVideo = false;
            isPlaying = true;
        } else {
            if (currentCamera == null) {
                if (Logger.isDebugOn()) {
                    Logger.debug("current session -> nothing to do");
                }
                return;
            }
            if (Logger.isDebugOn()) {
                Logger.debug("current session, changed camera to default");
            }
            // Restores the main video to whatever visibility it had before the network camera was
            // chosen.
            stopPlayer(additionalCameraPlayer);
            additionalCameraPlayer.setVideoVisible(false);
            player.setVideoVisible(isShowingVideo);
            currentCamera = null;
        }
    }

    /**
     * Needs currentSession to be set, since its peer IP is read. The main player is only hidden,
     * not stopped, so isPlaying stays true and the session overload can switch back.
     */
    public void showCamera(NetworkCameraControl camera) {
        if (Logger.isDebugOn()) {
            Logger.debug("show camera: " + camera + ", current camera: " + currentCamera + ", player: " + additionalCameraPlayer);
        }
        if (getComponentIndex(additionalVideoPanel) == -1) {
            add(additionalVideoPanel);
            if (Logger.isDebugOn()) {
                Logger.debug("move video panel");
            }
        }
        if (currentCamera == camera) {
            if (Logger.isDebugOn()) {
                Logger.debug("current camera -> nothing to do");
            }
            return;
        }
        player.setVideoVisible(false);
        additionalCameraPlayer.setVideoVisible(true);
        if (Logger.isDebugOn()) {
            Logger.debug("camera volume: " + getVolumeLevel());
            Logger.debug("video visible: " + true);
        }
        additionalCameraPlayer.showCameraNoAudio(camera, 
                currentSession.getPeerIP());
        currentCamera = camera;
    }

    public NetworkCameraControl getNetworkCamera() {
        return currentCamera;
    }
    
    /**
     * If nothing plays yet, only records the request for the next session start. While a network
     * camera is active the main video stays hidden, but isShowingVideo is set so switching back
     * shows it.
     */
    public static void showVideoWindow() {
        if (Logger.isDebugOn()) {
            Logger.debug("show video window");
        }
        if (isPlaying) {
            if (currentCamera == null) {
                player.setVideoVisible(true);
            }
            isShowingVideo = true;
        } else {
            shouldShowVideo = true;
        }
        // Re-applies full-screen bounds, since the native component may have been left at windowed
        // size.
        if (isFullScreen) {
            Activator.switchFullScreenMode(false, false);
            videoPanel.setBounds(-6, 0, 800, 480);
            ViewManager.getNComponent().setBounds(0, 0, 800, 480);
        }
    }

    public long getRemainingTime() {
        return remainingTime;
    }

    /**
     * The argument is not used; the label is only cleared.
     */
    public void initTimerLabel(long time) {
        timerLabel.setText("");
    }

    /**
     * Replaces any running timer. Example: 90500 ms shows "01:30"; after one tick 89500 ms shows
     * "01:29". When the value reaches zero or below the timer stops and timeOver fires once.
     */
    public void startTimer(long time) {
        if (timer != null && timer.isRunning()) {
            timer.stop();
        }
        if (Logger.isDebugOn()) {
            Logger.debug("start timer: " + time);
        }
        timerLabel.setText(formatTime(time));
        remainingTime = time;
        timer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                remainingTime -= 1000;
                // dispose nulls the label, so a tick arriving after it must not touch it.
                if (timerLabel != null) {
                    timerLabel.setText(formatTime(remainingTime));
                }
                if (remainingTime <= 0) {
                    timer.stop();
                    guiListener.timeOver();
                }
            }
        });
        timer.start();
    }

    /**
     * Integer division drops part seconds, and minutes wrap at 60: 3725000 ms is 3725 s, so 05
     * seconds and 62 % 60 = 02 minutes, shown as "02:05".
     */
    private String formatTime(long time) {
        int seconds = (int) (time / 1000L) % 60;
        int minutes = (int) (time / 1000L / 60) % 60;
        return asString(minutes) + ":" + asString(seconds);
    }

    private String asString(int value) {
        return (value < 10) ? "0" + value : String.valueOf(value);
    }

    public void stopTimer() {
        if (timer != null && timer.isRunning()) {
            if (Logger.isDebugOn()) {
                Logger.debug("stop timer in " + this.getClass().getName() + ".");
            }
            timer.stop();
        }
    }

    /**
     * Order matters: full screen is left first, because setFullScreen and setMouseListener do
     * nothing once stopping the main player clears isPlaying, which would leave the overlay in
     * place. The whole 800x480 screen is then repainted and any pending show request dropped.
     */
    public static void stopPlayer() {
        setFullScreen(false);
        setMouseListener(false);
        CameraView.stopPlayer(player);
        CameraView.stopPlayer(additionalCameraPlayer);
        Env.getShared().getCurrentDesktop().repaint();
        Env.getShared().updateDisplay(0, 0, 800, 480);
        shouldShowVideo = false;
    }
    
    /**
     * Accepts either player or null. Playback flags are cleared only when the argument is the main
     * player.
     */
    public static void stopPlayer(CameraPlayer player) {
        if (Logger.isDebugOn()) {
            Logger.debug("stop player: " + player);
        }
        if (player != null) {
            player.stopPlayer();
        }
        if (CameraView.player == player) {
            isShowingVideo = false;
            isPlaying = false;
        }
    }
    
    public static void setPlayerVolume(int level) {
        if (player != null) {
            player.setLevel(calculateRealVolumeLevel(level));
        }
    }

    /**
     * Maps a 0-100 level linearly into [min, max] from system properties, default 0 to 70.
     * Example: level 50 gives 0 + round(0.5 * 70) = 35. If min is not below max, the level passes
     * through unchanged.
     */
    private static int calculateRealVolumeLevel(int level) {
        final int volMin = getSystemPropValue("cp.linphone.PCM.min", 0);
        final int volMax = getSystemPropValue("cp.linphone.PCM.max", 70);
        if (volMin < volMax) {
            level = volMin + Math.round((level / 100.0f) * (volMax - volMin));
        }
        if (Logger.isDebugOn()) {
            Logger.debug("volume min: " + volMin + "; volume max: " + volMax);
            Logger.debug("calculated volume level: " + level);
        }
        return level;
    }
    
    /**
     * A missing property yields the default; a non-integer value is logged and also yields the
     * default.
     */
    private static int getSystemPropValue(String key, int defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Logger.error("", e);
            return defaultValue;
        }
    }
    
    public static void setPlayerMute(boolean isMute) {
        if (Logger.isDebugOn()) {
            Logger.debug("set mute: " + isMute);
        }
        if (player != null) {
            player.setMute(isMute);
        }
    }

    public abstract int getVolumeLevel();
    
    public void addCameraListener(CameraListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void removeCameraListener(CameraListener listener) {
        listeners.remove(listener);
    }

    /**
     * Events from the second player are not forwarded; only the main player's reach listeners.
     */
    public void cameraStopPerformed(CameraPlayer player, CameraError message) {
        if (additionalCameraPlayer == player) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((CameraListener) listeners.elementAt(i)).cameraStopPerformed(player, message);
        }
    }

    /**
     * Same filtering as for stop events: start events from the second player are dropped.
     */
    public void cameraStartPerformed(CameraPlayer player, boolean isVolume, boolean isMute, int volume) {
        if (additionalCameraPlayer == player) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((CameraListener) listeners.elementAt(i)).cameraStartPerformed(player, isVolume, isMute, volume);
        }
    }
}
