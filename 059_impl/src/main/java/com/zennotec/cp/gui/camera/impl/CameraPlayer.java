/*
 * Shows one network camera's live video in a panel, with a fullscreen toggle and a six-button pan,
 * tilt and zoom bar that drive the camera control. The calls must come in order. setCameraControl
 * sizes the video rectangles and asks the camera for a resolution. createPlayer builds and
 * realizes an MMAPI player from the camera's URL. showVideoPanel attaches the shared VideoPanel
 * and binds the player's video output to its native window. startPlayer starts playback.
 * hideVideoPanel closes the player and detaches the video panel. Player events that end the stream
 * show a message and send the main panel back to its overview.
 */
package com.zennotec.cp.gui.camera.impl;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.VideoPanel;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.bubbles.KButtonsControl;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraException;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPixmap;

import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public class CameraPlayer extends KPanel implements KActionListener, PlayerListener
{
    /**
     * These values are the button slots filled in the constructor, and releasedShort matches the
     * action type against them, so each index picks both an icon and a camera command.
     */
    private static final int INDEX_LEFT = 0;
    private static final int INDEX_RIGHT = 1;
    private static final int INDEX_UP = 2;
    private static final int INDEX_DOWN = 3;
    private static final int INDEX_ZOOM_OUT = 4;
    private static final int INDEX_ZOOM_IN = 5;
    
    private static final QBrush BLACK_BRUSH = new QBrush(QColor.black);
    
    VideoPanel videoPanel;
    private NetworkCameraControl camControl;
    private int aspectRatio;
    private Player player;
    private QSizeF size;
    private QPointF pos;
    private KButtonsControl controls;
    /**
     * Package-private and read by setFullScreen and toggleFullScreen; it flips only after the
     * panel has been moved.
     */
    boolean isFullScreen;
    /**
     * setCameraControl overwrites the width and height of normalBounds but keeps its position;
     * fullBounds always covers the whole scene.
     */
    QRectF normalBounds, fullBounds;
    /**
     * fullVideoBounds stays null until the first setCameraControl, which uses that null as its
     * "never computed" signal.
     */
    QRect normalVideoBounds, fullVideoBounds;
    private QPixmap fullScreenIcon = KSkinManager.getImage("06", "129").getFrame(1),
        minimizeIcon = KSkinManager.getImage("06", "175").getFrame(1);
    KPushButton fullScreenBtn;
    /**
     * Set by showVideoPanel and used by setFullScreen(false) to put the panel back, so leaving
     * fullscreen needs showVideoPanel to have run first.
     */
    private KComponent parent;
    CameraSurveillanceMainPanel mainPanel;

    /**
     * The panel starts at cell (0,0) and spans up to the last cell row plus one and the last
     * column. Its z-values are 15, controls 16 and the button 17, so the button draws on top. The
     * button stays hidden until setCameraControl has computed the bounds.
     */
    public CameraPlayer(CameraSurveillanceMainPanel mainPanel)
    {
        super("camera-player-panel");
        this.mainPanel = mainPanel;
        size = GUIConstants.getCellSize(GUIConstants.getLastCellRow() + 1, 
                GUIConstants.getLastCellColumn());
        pos = GUIConstants.getCellLocation(0, 0);
        normalBounds = new QRectF(pos, size);
        fullBounds = GUIConstants.getSceneBounds();
        setBounds(normalBounds);
        setZValue(15);
        
        videoPanel = VideoPanel.getInstance();
        fullScreenBtn = new KPushButton(fullScreenIcon, true);
        fullScreenBtn.setSize(CamGuiMetrics.getFullscreenButtonSize());
        fullScreenBtn.setBackground(KSkinManager.getColor("Camera", "Fullscreen Button Background"));
        fullScreenBtn.setZValue(17);
        fullScreenBtn.addKActionListener(this);
        fullScreenBtn.setVisible(false);
        add(fullScreenBtn);
        
        controls = new KButtonsControl(6, CamGuiMetrics.getFullscreenControlsWidth());
        controls.setPosition(CamGuiMetrics.getFullscreenControlsPos());
        controls.setButton(INDEX_LEFT, KSkinManager.getImage("05", "054").getFrame(1));
        controls.setButton(INDEX_RIGHT, KSkinManager.getImage("05", "055").getFrame(1));
        controls.setButton(INDEX_UP, KSkinManager.getImage("05", "052").getFrame(1));
        controls.setButton(INDEX_DOWN, KSkinManager.getImage("05", "053").getFrame(1));
        controls.setButton(INDEX_ZOOM_OUT, KSkinManager.getImage("05", "051").getFrame(0));
        controls.setButton(INDEX_ZOOM_IN, KSkinManager.getImage("05", "050").getFrame(0));
        controls.addKActionListener(this);
        controls.setZValue(16.0);
        add(controls);
    }

    /**
     * Drops the references this panel holds once the base class has released itself.
     */
    protected void release()
    {
        super.release();
        videoPanel = null;
        player = null;
        controls = null;
        fullScreenIcon = minimizeIcon = null;
        fullScreenBtn = null;
        parent = null;
        mainPanel = null;
    }
    
    /**
     * invokeAndWait runs the block on the Qt main thread and blocks until it is done, so
     * fullVideoBounds is set before the resolution string below reads it. aspectRatio == 1 selects
     * the other size variant from CamGuiMetrics. Example: a scene 800 wide with a fullscreen video
     * 640 wide gives x = (800 - 640) / 2 = 80, and the camera is asked for "640x<height>". A
     * failure there is only logged.
     */
    public void setCameraControl(final NetworkCameraControl camControl, final int aspectRatio)
    {
        // The camera control is replaced on every call, but the bounds are only recomputed when
        // the aspect ratio changes or have never been computed yet.
        this.camControl = camControl;
        if (this.aspectRatio != aspectRatio || fullVideoBounds == null) {
            this.aspectRatio = aspectRatio;
            // Adjust the size to proportion of the video resolution
            QCoreApplication.invokeAndWait(new QTRunnable() {
                public void safeRun() {
                    QSize sizeNormal = CamGuiMetrics.getNormalVideoSize(aspectRatio == 1);
                    QSize sizeFull = CamGuiMetrics.getFullscreenVideoSize(aspectRatio == 1);
                    normalVideoBounds = new QRect(0, 0, sizeNormal.width(), sizeNormal.height());
                    normalBounds.setWidth(sizeNormal.width());
                    normalBounds.setHeight(sizeNormal.height());
                    setBounds(normalBounds);
                    // The width difference is cast to int before halving, so an odd gap truncates:
                    // (801 - 640) / 2 = 80.
                    fullVideoBounds = new QRect((int)(fullBounds.width() - sizeFull.width()) / 2,
                            (int)(fullBounds.height() - sizeFull.height()) / 2, sizeFull.width(), sizeFull.height());
                    fullScreenBtn.setVisible(true);
                    updateFullscreenButton();
                }
            });
        }
            
        // In any case set prefered resolution.
        String resolution;
        resolution = String.valueOf(fullVideoBounds.width())
        + "x"
        + String.valueOf(fullVideoBounds.height());
        try {
            camControl.setPreferedResolution(resolution);
        } catch (NetworkCameraException nce) {
            Logger.error("Cannot set prefered resolution: " + resolution, nce);
        }
    }
    
    public void enableControls(boolean ptz)
    {
        controls.setVisible(ptz);
    }
    
    /**
     * A null or empty URL from the camera becomes a NetworkCameraException with code 0; otherwise
     * the prefix is prepended to the camera's URL.
     */
    private String getVideoUrl() throws NetworkCameraException
    {
        String url;
        url = camControl.getVideoURL();
        if (url == null || url.length() == 0) {
            throw new NetworkCameraException("Camera control returned null video URL", (byte) 0);
        }
        return "noid://" + url;
    }
    
    /**
     * If realize fails, the new player is closed and the field cleared before the MediaException
     * is rethrown. Errors from Manager.createPlayer propagate before the field is assigned.
     */
    public void createPlayer() throws IOException, NetworkCameraException, MediaException
    {
        String url = getVideoUrl();
        player = Manager.createPlayer(url);
        try {
            // Drop the mplayer environment property before realizing the player
            System.getProperties().remove("media.mplayer.env");
            player.realize();
            Logger.debug("Player realized: " + url);
        } catch (MediaException mse) {
            closePlayer(false);
            throw mse;
        }
    }
    
    /**
     * Requires createPlayer to have succeeded, because player is cast and queried here. Whether
     * the panel is fullscreen decides which video rectangle is used. If the player offers no
     * VideoControl, no native window is bound.
     */
    public void showVideoPanel()
    {
        parent = getParent();
        videoPanel.show();
        videoPanel.getTransparentPane().setParentItem(this);
        videoPanel.setBounds(isFullScreen ? fullVideoBounds : normalVideoBounds);
        // Get VideoControl, and initialize display mode
        VideoControl videoControl = (VideoControl)((Controllable)player).
            getControl(VideoControl.class.getName());
        if (videoControl != null) {
            try {
                Long nativeVideoComponentId = videoPanel.getDefaultNativeWindowId();
                Logger.debug("window id: " + nativeVideoComponentId);
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, 
                        nativeVideoComponentId);
            } catch (IllegalStateException ise) {
            }
        }
    }
    
    /**
     * The listener is added after prefetch and before start, so events caused by start reach
     * playerUpdate. Activity is reported only after start succeeds. On any failure the player is
     * closed without changing the activity state, and the exception is rethrown.
     */
    public void startPlayer() throws MediaException
    {
        try {
            player.prefetch();
            player.addPlayerListener(this);
            player.start();
            mainPanel.setActivityState(true);
        } catch (MediaException mse) {
            closePlayer(false);
            throw mse;
        } catch (RuntimeException rte) {
            closePlayer(false);
            throw rte;
        }    
    }
    
    /**
     * The field is copied into a local first, so the thread closes exactly this player even if the
     * field is replaced meanwhile. On the Qt main thread the close runs on a new thread and this
     * method returns at once. The activity flag is reported without waiting for the close to
     * finish.
     */
    private void closePlayer(boolean activity)
    {
        final Player player = this.player;
        if (KUtils.isQTMainThread()) {
            new Thread(new QTRunnable() {
                public void safeRun() {
                    closePlayer0(player);
                }
            }).start();
        } else {
            closePlayer0(player);
        }
        if (activity) {
            // mainPanel is null after release, so the check lets a late close skip reporting.
            if (mainPanel != null)
                mainPanel.setActivityState(false);
        }
    }
    
    /**
     * Skips a null or already closed player. The listener is removed before close so that the
     * resulting CLOSED event does not reach playerUpdate and report a lost signal. Failures in
     * either step are ignored, so close is still tried and the field still cleared.
     */
    final void closePlayer0(Player player)
    {
        if (player != null && player.getState() != Player.CLOSED) {
            try {
                player.removePlayerListener(this);
            } catch (Exception e) {}
            try {
                player.close();
            } catch (Exception e) {}
            // The field is cleared only if it still holds the player that was closed.
            if (this.player == player) {
                this.player = null;
            }
            player = null;
        }
    }
    
    /**
     * The player is closed first. The panel then leaves fullscreen so it is back under its parent
     * before the video pane is detached and hidden. Off the Qt thread, those steps run there and
     * the caller waits for them.
     */
    public void hideVideoPanel(final boolean activity)
    {
        closePlayer(activity);
        if (KUtils.isQTMainThread()) {
            setFullScreen(false);
            videoPanel.getTransparentPane().setParentItem(null);
            videoPanel.hide();
        } else {
            QCoreApplication.invokeAndWait(new QTRunnable() {
                public void safeRun() {
                    setFullScreen(false);
                    videoPanel.getTransparentPane().setParentItem(null);
                    videoPanel.hide();
                }
            });
        }
    }
    
    public boolean isShown()
    {
        return videoPanel.isShown();
    }
    
    /**
     * invokeLater queues the switch, so isFullScreen is read when the task runs, not when the
     * button was released.
     */
    private void toggleFullScreen()
    {
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                setFullScreen(!isFullScreen);
            }
        });
    }
    
    /**
     * A call with the current state returns at once. Entering fullscreen takes the panel out of
     * its parent, adds it directly to the scene over the whole scene area with a black background,
     * and sets its z-value again. Leaving does the reverse and re-adds it to the saved parent.
     */
    final void setFullScreen(boolean isFullScreen)
    {
        if (this.isFullScreen == isFullScreen) {
            return;
        }
        if (!isFullScreen) {
            setBackgroundBrush(QBrush.NoBrush);
            setBounds(normalBounds);
            KUtils.getScene().removeItem(this);
            parent.add(this);
            videoPanel.setBounds(normalVideoBounds);
        } else {
            setBackgroundBrush(BLACK_BRUSH);
            setBounds(fullBounds);
            parent.remove(this);
            KUtils.getScene().addItem(this);
            videoPanel.setBounds(fullVideoBounds);
            setZValue(15);
        }
        this.isFullScreen = isFullScreen;
        updateFullscreenButton();
    }
    
    /**
     * Puts the button in the top-right corner of the current bounds. Example: bounds at x 0 and
     * width 400 with a button 40 wide gives x = 360 at the bounds' top. The icon shows the action
     * the next press performs.
     */
    final void updateFullscreenButton()
    {
        QRectF bounds = isFullScreen ? fullBounds : normalBounds;
        fullScreenBtn.setPosition(
                bounds.x() + bounds.width() - fullScreenBtn.getWidth(),
                bounds.y());
        fullScreenBtn.setIcon(isFullScreen ? minimizeIcon : fullScreenIcon);    
    }

    public void risingEdge(KAction action)
    {
    }

    public void longPress(KAction action)
    {
    }

    /**
     * A long release is handled exactly like a short one.
     */
    public void releasedLong(KAction action)
    {
        releasedShort(action);
    }

    /**
     * The fullscreen button toggles the view. For the control bar, the action type is taken as the
     * button index, and types outside the six indices are ignored. A failing camera command is
     * logged and not rethrown.
     */
    public void releasedShort(KAction action)
    {
        KComponent source = action.getSource();
        if (source == fullScreenBtn) {
            toggleFullScreen();
        } else if (source == controls) {
            try {
                switch (action.getActionType()) {
                case INDEX_LEFT:
                    camControl.stepLeft();
                    break;
                case INDEX_RIGHT:
                    camControl.stepRight();
                    break;
                case INDEX_UP:
                    camControl.stepUp();
                    break;
                case INDEX_DOWN:
                    camControl.stepDown();
                    break;
                case INDEX_ZOOM_OUT:
                    camControl.zoomOut();
                    break;
                case INDEX_ZOOM_IN:
                    camControl.zoomIn();
                    break;
                }
            } catch (NetworkCameraException nce) {
                Logger.error("Cannot move or zoom in/out camera", nce);
            }
        }
    }

    public void playerUpdate(Player player, String event, Object eventData)
    {
        // Events from a player that is no longer current, such as one already replaced or closed,
        // are ignored.
        if (player != this.player) {
            return;
        }
        
        // Any event that ends playback shows the signal-lost message, and the return to the
        // overview is queued on the Qt thread.
        if (event.equals(PlayerListener.STOPPED) || 
                event.equals(PlayerListener.STOPPED_AT_TIME) || 
                event.equals(PlayerListener.END_OF_MEDIA) ||
                event.equals(PlayerListener.DEVICE_UNAVAILABLE) ||
                event.equals(PlayerListener.ERROR) ||
                event.equals(PlayerListener.CLOSED))
        {
            Activator.showInfo("Camera signal lost", null, "Error.Camera.Signal.Lost");
            QCoreApplication.invokeLater(new QTRunnable() {
                public void safeRun()
                {
                    mainPanel.showOverview();
                }
            });
        }
    }
}
