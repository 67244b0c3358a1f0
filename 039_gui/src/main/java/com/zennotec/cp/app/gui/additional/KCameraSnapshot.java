/*
 * Keeps a push button's icon showing the latest snapshot from a network camera and refreshes it on
 * a repeating cycle. startSnapshot calls timeout, which hands this runnable to Activator.exec. Its
 * safeRun then calls updateSnapshot, which asks the camera for its status and a snapshot. The icon
 * change is posted to the Qt GUI thread through invokeLater, and that callback starts the
 * single-shot update timer, whose timeout starts the next round. A second single-shot timer shows
 * a wait cursor over the button if a round takes longer than five seconds, and the running flag
 * and component reference tell pending callbacks whether to act.
 */
package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.activator.Activator;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraException;
import com.trolltech.qt.QSignalEmitter;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPixmap;

import java.io.ByteArrayInputStream;

public class KCameraSnapshot extends QTRunnable {

    /**
     * Placeholder image shared by all instances; it is loaded on first use and loaded again once
     * it has been disposed.
     */
    private static KMultipartImage IMAGE_CAMERA_NOT_AVAIL = null;
    KPushButton component;
    private KAnimatedCursor waitAnimation;
    /**
     * Delay in milliseconds between the end of one refresh and the start of the next; zero or less
     * stops rescheduling after the current round.
     */
    private int updateInterval;
    private QTimer updateTimer;
    private QTimer animationTimer;
    private NetworkCameraControl cameraControl;
    /**
     * Written while a round runs and read by the GUI callback that round posts; 0 is the only
     * value that leads to a captured snapshot.
     */
    int cameraStatus;
    boolean running;

    // <editor-fold defaultstate="collapsed" desc=" Setup ">
    public KCameraSnapshot(KPushButton component) {
        this.component = component;
        component.setIcon(getCameraNotAvailableImage());
    }

    /**
     * Disposes both timers and hides the wait cursor; clearing running and component afterwards
     * makes any callback still queued skip its icon update.
     */
    public void destroy() {
        if (updateTimer != null) {
            updateTimer.dispose();
            updateTimer = null;
        }
        if (animationTimer != null) {
            animationTimer.dispose();
            animationTimer = null;
        }
        if (waitAnimation != null) {
            waitAnimation.hideWaitIcon();
            waitAnimation = null;
        }
        running = false;
        component = null;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Animation Methods ">
    void startLoadingAnimation() {
        // The wait cursor is only shown while snapshots run and the button is alive and visible,
        // because the animation timer can fire after stopSnapshot or destroy.
        if (running && component != null && !component.isDisposed()
                && component.isVisible()) {
            if (waitAnimation == null) {
                waitAnimation = new KAnimatedCursor();
            }
            waitAnimation.showWaitIcon(component);
        }
    }

    void stopLoadingAnimation() {
        if (waitAnimation != null) {
            waitAnimation.hideWaitIcon();
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Public Snapshot Methods ">
    public void updateSnapshot(final NetworkCameraControl camControl) {
        // Starts as 3 so that a null control or a failing getStatus call leaves the placeholder on
        // screen.
        cameraStatus = 3;
        if (camControl != null) {
            // Blocks until the five-second animation timer is armed on the GUI thread, so a slow
            // getStatus or captureSnapshot call brings up the wait cursor.
            QCoreApplication.invokeAndWait(new QTRunnable() {
                @Override
                public void safeRun() {
                    if (running && component != null && !component.isDisposed()) {
                        startAnimationTimer();
                    }
                }
            });
            // Any Throwable from the status query is swallowed, and cameraStatus keeps the value
            // 3.
            try {
                cameraStatus = camControl.getStatus();
            } catch (Throwable e) {
            }
        }
        byte[] snapshotBytes = null;
        // Capturing only on status 0 also keeps captureSnapshot from being called on a null
        // control, because that path leaves the status at 3.
        if (cameraStatus == 0) {
            try {
                snapshotBytes = camControl.captureSnapshot();
            } catch (NetworkCameraException e) {
            }
        }
        // The bytes are wrapped here so the final reference can be captured by the GUI callback
        // below.
        final ByteArrayInputStream snapshotStream = snapshotBytes == null ? null
                : new ByteArrayInputStream(snapshotBytes);
        QCoreApplication.invokeLater(new QTRunnable() {
            @Override
            public void safeRun() {
                // The animation timer is stopped even when the component is gone, so it cannot
                // fire the wait cursor later.
                stopAnimationTimer();
                if (running && component != null && !component.isDisposed()) {
                    // Only transparent buttons are disabled when the camera is unusable; other
                    // buttons keep their enabled state.
                    if (component.isTransparent()) {
                        component.setEnabled(cameraStatus == 0);
                    }
                    QPixmap snapshot = null;
                    switch (cameraStatus) {
                        case 0:
                            if (snapshotStream == null) {
                                snapshot = getCameraNotAvailableImage();
                            } else {
                                snapshot = KSkinManager
                                        .loadPixmapFromStream(snapshotStream);
                                // Bytes that do not decode into an image fall back to the
                                // placeholder instead of showing an empty icon.
                                if (snapshot == null || snapshot.isNull()) {
                                    snapshot = getCameraNotAvailableImage();
                                } else {
                                    // The snapshot is stretched to exactly the button's current
                                    // width and height, so the camera's aspect ratio is not kept.
                                    snapshot = snapshot.scaled((int) component.getWidth(),
                                            (int) component.getHeight());
                                }
                            }
                            break;
                        case 3:
                            snapshot = getCameraNotAvailableImage();
                            break;
                        case 4:
                            snapshot = getCameraNotAvailableImage();
                            break;
                        default:
                            snapshot = getCameraNotAvailableImage();
                            break;
                    }
                    stopLoadingAnimation();
                    component.setIcon(snapshot);
                    // The next round is scheduled only after the icon is set, so rounds never
                    // overlap through the update timer.
                    startUpdateTimer();
                }
            }
        });
    }

    public void startSnapshot() {
        running = true;
        component.setVisible(true);
        // The wait cursor appears at once only while the button still shows the placeholder
        // object; a button already showing a snapshot keeps it until the new one arrives.
        if (component.getIcon() == getCameraNotAvailableImage()) {
            startLoadingAnimation();
        }
        // Runs the first round right away instead of waiting one update interval.
        timeout();
    }

    public void stopSnapshot() {
        running = false;
        if (updateTimer != null) {
            updateTimer.stop();
        }
        stopLoadingAnimation();
        stopAnimationTimer();
    }

    public void setUpdateInterval(int interval) {
        // The new interval takes effect the next time startUpdateTimer runs; a pending refresh
        // that was already scheduled is cancelled.
        updateInterval = interval;
        if (updateTimer != null) {
            updateTimer.stop();
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Timers ">
    protected void timeout() {
        // Called both by startSnapshot and by the update timer's timeout signal.
        Activator.exec(this, "Camera Snapshot updater");
    }

    final void startUpdateTimer() {
        if (updateInterval > 0) {
            if (updateTimer == null) {
                updateTimer = new QTimer();
                // Single-shot, because each round rearms the timer itself when it finishes.
                updateTimer.setSingleShot(true);
                updateTimer.timeout.connect(this, "timeout()");
            }
            updateTimer.setInterval(updateInterval);
            updateTimer.start();
        }
    }

    final void startAnimationTimer() {
        if (animationTimer == null) {
            animationTimer = new QTimer();
            animationTimer.setSingleShot(true);
            animationTimer.timeout.connect(this, "startLoadingAnimation()");
            animationTimer.setInterval(5000);
        } else {
            // A second call restarts the five-second countdown from zero.
            animationTimer.stop();
        }
        animationTimer.start();
    }

    final void stopAnimationTimer() {
        if (animationTimer != null) {
            animationTimer.stop();
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Getter/Setter ">
    @Override
    public void safeRun() {
        // The control is read again on each round, so setCameraControl applies to the next
        // refresh.
        updateSnapshot(getCameraControl());
    }

    public NetworkCameraControl getCameraControl() {
        return cameraControl;
    }

    public void setCameraControl(NetworkCameraControl cameraControl) {
        this.cameraControl = cameraControl;
    }

    public int getCameraStatus() {
        return cameraStatus;
    }

    public static final QPixmap getCameraNotAvailableImage() {
        // The image is looked up again through KSkinManager when the cached one has been disposed,
        // so callers never receive a frame of a disposed image.
        if (IMAGE_CAMERA_NOT_AVAIL == null || IMAGE_CAMERA_NOT_AVAIL.isDisposed()) {
            IMAGE_CAMERA_NOT_AVAIL = KSkinManager.getImage("06", "097");
        }
        return IMAGE_CAMERA_NOT_AVAIL.getFrame(0);
    }
    // </editor-fold>
}
