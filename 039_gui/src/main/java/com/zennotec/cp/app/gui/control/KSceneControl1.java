package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.core.QTimer;

/**
 * The <code>KSceneControl1</code> is a push button extension showing additional information when the touch screen is being pressed.
 * A colored filling relative to the pressure period elapsed will be shown indicating for how long the button
 * should be pressed until the executed scene set will be persisted.
 * The states of the scene control element are {@link #setInactiveState() inactive}, {@link #setActiveState() active},
 * {@link #setSavingState() saving} and {@link #setSavedState() saved}.
 * <p>
 * In addition to the commonly used text and icon elements, the {@link KSceneControl1} allows via {@link #setIconAnimation(boolean)} to display
 * animated or static scene indication icons.
 * </p>
 */
public class KSceneControl1 extends KPushButton1 {

    /**
     * The curve is read once from a system property and defaults to linear.
     */
    public static final int ANIMATION_CURVE = Integer.getInteger("bje.cp.cf.scene.saving.curve",
            QEasingCurve.Type.Linear.value());

    private QTimeLine saveTimer;

    // delay to persist the current set of scenes
    private int saveDelayTime = 3000;
    // systems sets the scene control to inactive state after this amount of time
    private int confDelayTime = 1000;

    private QTimer restoreTimer;

    public KSceneControl1(int columns, boolean iconAnimation) {
        // Animated icons select mode 0x01 and static icons 0x02.
        super(columns, iconAnimation ? 0x01 : 0x02, KSkinManager.getColor("ControlFrame", "Function Line Scene"),
                0x03);

        setProgressFill(KSkinManager.getColor("ControlFrame", "Progress Color"));

        if (iconAnimation) {
            setDefaultIconAnimation();
        }

        setInactiveState();
    }

    /**
     * Sets the animation flag.
     * 
     * @param value <code>true</code> icons will be shown animated, otherwise static icons.
     */
    public void setIconAnimation(boolean value) {
        if (iconAnimation != value) {
            iconAnimation = value;
            if (value)
                setDefaultIconAnimation();
        }
    }

    /**
     * Internal helper to assign predefined icons to the composite push button.
     */
    protected final void setDefaultIconAnimation() {
        String idScene = "100";
        String idSave = "101";
        // The subclass uses its own icon ids but the same frame layout.
        if (this instanceof KSceneControl2) {
            idScene = "063";
            idSave = "064";
        }

        KMultipartImage imageScene = KSkinManager.getImage("03", idScene);

        // Inactive shows the last frame of the scene image, active its first frame, saved frame 1
        // of the save image, which needs at least two frames.
        setInactiveStateIcon(new KMultipartImage(imageScene.getFrame(imageScene.frameCount() - 1)));
        setActiveStateIcon(new KMultipartImage(imageScene.getFrame(0)));

        KMultipartImage saveIcon = KSkinManager.getImage("03", idSave);

        setSavedStateIcon(new KMultipartImage(saveIcon.getFrame(1)));
    }

    /**
     * Replacement for inactive state icon.
     * 
     * @param icon the icon which is set
     */
    public void setInactiveStateIcon(KMultipartImage icon) {
        super.button.setIcon(0, icon);
    }

    /**
     * Replacement for active state icon.
     * 
     * @param icon the icon which is set
     */
    public void setActiveStateIcon(KMultipartImage icon) {
        super.button.setIcon(1, icon);
    }

    /**
     * Replacement for the saved state icon
     * 
     * @param icon the icon which is set
     */
    public void setSavedStateIcon(KMultipartImage icon) {
        super.button.setIcon(2, icon);
    }

    /**
     * Sets the scene control in its initial state - the default mode
     */
    public void setInactiveState() {
        // Stopping first keeps a pending save or restore from overriding the state set here.
        stopSavingAnimation();
        super.setActivated(false);
    }

    /**
     * Sets the scene control into its active state.
     */
    public void setActiveState() {
        stopSavingAnimation();
        super.setActivated(true);
    }

    /**
     * <b>For internal usage only</b>
     * <p>
     * Sets the scene control into the state which triggers its saving timer.
     * </p>
     * 
     * @see #setSavedState()
     */
    public void setSavingState() {
        // Drawn as released so the progress fill replaces the pressed look.
        renderReleaseStyle(super.button);
        startSavingAnimation();
    }

    private void stopSavingAnimation() {
        if (saveTimer != null) {
            saveTimer.stop();
            animateSaving(0);
        }
        if (restoreTimer != null && restoreTimer.isActive()) {
            restoreTimer.stop();
        }
    }

    private void startSavingAnimation() {
        if (saveTimer == null) {
            // The timeline runs one frame per pixel of width, so progress is the filled width; it
            // calls setSavedState when it ends.
            saveTimer = new QTimeLine(saveDelayTime);
            saveTimer.setEasingCurve(new QEasingCurve(KUtils.getQEasingCurve(ANIMATION_CURVE)));
            saveTimer.setFrameRange(0, (int) getWidth());

            saveTimer.frameChanged.connect(this, "animateSaving(int)");
            saveTimer.finished.connect(this, "setSavedState()");
        } else {
            saveTimer.stop();
            // A reused timeline restarts from zero and takes any changed delay.
            saveTimer.setDuration(saveDelayTime);
        }

        saveTimer.start();
    }

    @SuppressWarnings("unused")
    // Qt method
    protected void animateSaving(int value) {
        // Repaints only the strip between the old and new fill edge, below the function line if
        // one is shown; zero clears the fill with a full repaint.
        if (progress != value) {
            int newProgress = progress;
            progress = value;

            QRectF rect = null;

            if (value > 0) {
                int y = getFunctionLineColor() != null ? getFunctionLineHeight() : 0;

                rect = new QRectF(newProgress, y, value, getHeight() - y);
                repaint(rect);

                KUtils.refQObject(rect);
            } else {
                repaint();
            }
        }
    }

    @SuppressWarnings("unused")
    // Qt method
    void setSavedState() {
        animateSaving(0);

        // State 2 shows the saved icon until the restore timer fires.
        super.button.setState(2);

        if (restoreTimer == null) {
            restoreTimer = new QTimer();
            restoreTimer.setSingleShot(true);
            // Single shot: returns to inactive once, confDelayTime after saving.
            restoreTimer.timeout.connect(this, "setInactiveState()");
        } else {
            restoreTimer.stop();
        }

        restoreTimer.setInterval(confDelayTime);
        restoreTimer.start();
    }

    /**
     * {@inheritDoc}
     */
    protected void release() {
        // Timers are disposed and cleared so a later use builds them anew.
        if (saveTimer != null) {
            saveTimer.stop();
            saveTimer.dispose();
            saveTimer = null;
        }

        if (restoreTimer != null) {
            restoreTimer.stop();
            restoreTimer.dispose();
            restoreTimer = null;
        }

        super.release();
    }

    /**
     * {@inheritDoc}
     */
    protected KAction mapActionEvent(int type, KAction e) {
        // Presses are swallowed while the fill runs or the saved icon shows, so a save cannot
        // start a scene action.
        boolean isSaving = (saveTimer != null && QTimeLine.State.Running.equals(saveTimer.state()))
                || super.button.getState() == 2;

        return isSaving ? null : new KAction(this, KAction.ACTION_PUSH);
    }

    /**
     * Determines the time to fill the button with color for saving the current set of scenes.
     * 
     * @param value the delay time in msec
     */
    public void setSaveDelayTime(int value) {
        // Applies from the next start of the save animation.
        this.saveDelayTime = value;
    }

    /**
     * Determines the time to set the button back to its inactive state after the scene set persist.
     * 
     * @param value the delay time in msec
     */
    public void setConfDelayTime(int value) {
        this.confDelayTime = value;
    }

    /**
     * @return the delay to persist the current set of scenes
     */
    public int getSaveDelayTime() {
        return saveDelayTime;
    }

    /**
     * @return the button scene configuration save delay time
     */
    public int getConfDelayTime() {
        return confDelayTime;
    }

}
